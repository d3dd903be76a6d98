/*
 * Drives MainActivity's five-page home ViewPager on a round 320 dp screen with native graphics, so
 * drawn pixels and measured sizes are real. Touch points are given on a 400 × 400 grid scaled to
 * the target view. tap sends them straight to the view, press sends them through the activity at
 * window coordinates, and turn presses a digit wheel and then draws frames. The clock page's
 * engine state is read back from "Cocos" log lines. Time advances on the main looper only through
 * run and settle, so scrolls, the timer and the ring move forward in fixed steps.
 */
package com.renrenex.ClockSkinCoco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renrenex.ClockSkinCoco.view.RoundImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The home pages, the timer, the calculator and the styled views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h320dp-round")
public class HomePagesTest {
    /**
     * The four digit wheels in display order (minute tens, minute units, second tens, second
     * units), so digits reads "mmss".
     */
    private static final int[] PICKERS = {R.id.numberpickerMin1, R.id.numberpickerMin2, R.id.numberpickerSec1, R.id.numberpickerSec2};
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void homePagesSwipeAndTellTheClock() {
        MainActivity activity = start();
        IdleFragment home = activity.getListFragment();
        ViewPager pages = home.getView().findViewById(R.id.viewpage);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pages.getAdapter();
        // Page order is notifications, clock, apps, timer, calculator; page 1 is the same clock
        // fragment the activity holds.
        assertTrue(adapter.getItem(0) instanceof NotificationPagerFragment);
        assertSame(activity.getClockFragment(), adapter.getItem(1));
        assertTrue(adapter.getItem(2) instanceof AppListFragment);
        assertTrue(adapter.getItem(3) instanceof ChronoFragment);
        assertTrue(adapter.getItem(4) instanceof CalcFragment);
        PageCircleIndicator dots = home.getView().findViewById(R.id.page_indicator);
        // One dot per page; assertShown expects the current dot at full alpha and the others at
        // half.
        assertEquals(5, dots.getChildCount());
        assertShown(pages, dots, 1);
        // The clock page is shown at start, so its engine view is resumed.
        assertEquals("GL view resumed", glView());

        // A leftward drag from x 300 to x 20 moves one page forward, and the engine view pauses as
        // the clock leaves the screen.
        swipe(activity, 300, 20); // to the apps
        assertShown(pages, dots, 2);
        assertEquals("GL view paused", glView());
        swipe(activity, 20, 300);
        assertShown(pages, dots, 1);
        assertEquals("GL view resumed", glView());

        // showAppPage and showClockPage jump to pages 2 and 1 from wherever the pager is; here the
        // clock is reached from page 4.
        home.showAppPage();
        settle();
        assertShown(pages, dots, 2);
        pages.setCurrentItem(4);
        activity.showClockPage();
        settle();
        assertShown(pages, dots, 1);
        assertEquals("GL view resumed", glView());
    }

    @Test
    public void pagingSignalsToTheClock() {
        MainActivity activity = start();
        ViewPager pages = activity.getListFragment().getView().findViewById(R.id.viewpage);

        // The pause and resume are already logged when setCurrentItem returns, so no settle is
        // needed before reading them.
        pages.setCurrentItem(3);
        assertEquals("GL view paused", glView());
        // Paging also sets the clock fragment's user visible hint.
        assertFalse(activity.getClockFragment().getUserVisibleHint());
        pages.setCurrentItem(1);
        assertEquals("GL view resumed", glView());
        assertTrue(activity.getClockFragment().getUserVisibleHint());

        // with the screen off the clock page stays paused
        pages.setCurrentItem(0);
        // The screen is reported as not interactive before the pager returns to the clock.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        pages.setCurrentItem(1);
        assertEquals("GL view paused", glView());
    }

    @Test
    public void timerCountsUpAndDownAndRings() {
        final List<MediaPlayer> players = new ArrayList<>();
        // The ring resource gets a 60 s duration and no preparation delay in the shadowed player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.sonnerie),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Every player the code creates is collected, so the ring can be checked on the first one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity activity = start();
        View chrono = page(activity, 3);
        View face = chrono.findViewById(R.id.Background);

        press(activity, face, 100, 100); // start, all digits 0: counts up
        // Counting up for 65 s shows 01:05.
        run(65000);
        assertEquals("0105", digits(chrono));
        press(activity, face, 300, 100); // stop
        run(5000);
        assertEquals("0105", digits(chrono));
        press(activity, face, 300, 300); // clear
        assertEquals("0000", digits(chrono));

        View seconds = chrono.findViewById(R.id.numberpickerSec2);
        turn(activity, seconds, 333); // a tap on the lower number: one more
        assertEquals("0001", digits(chrono));
        turn(activity, seconds, 67); // a tap on the upper number: one less, 0 is followed by 9
        assertEquals("0000", digits(chrono));
        turn(activity, seconds, 67);
        assertEquals("0009", digits(chrono));
        press(activity, face, 100, 100); // start from 00:09: counts down
        run(500); // 8.5 s are left
        assertEquals("0008", digits(chrono));
        press(activity, face, 100, 300); // restart
        assertEquals("0009", digits(chrono));
        // 9 s after the restart the timer reaches 00:00 and the first player created is ringing.
        run(10000);
        assertEquals("0000", digits(chrono));
        assertTrue(players.get(0).isPlaying());
        press(activity, face, 300, 100); // stop
        assertFalse(players.get(0).isPlaying());

        // the top of the face changes the skin; transparent corners let taps through
        assertEquals(0xFF212121, pixel(face));
        // The point at y 38 of 400 is the skin button; the next skin is stored as "1" under
        // chrono_skin.
        tap(face, 200, 38);
        assertEquals(0xFF0D47A1, pixel(face));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("chrono_skin", null));
        // A corner tap is not taken by the face, so dispatchTouchEvent returns false and the touch
        // is left to views behind it.
        assertFalse(tap(face, 1, 1));
    }

    @Test
    public void chronoHitTestAndCountdownArithmetic() {
        // The points (100,100), (300,100), (100,300) and (200,38) are the start, stop, restart and
        // skin points pressed in the timer test; the centre and (150,150) map to 'n'.
        ChronoFragment.ChronoSkin skin = new ChronoFragment.ChronoSkin();
        assertEquals('b', skin.hitTest(100, 100));
        assertEquals('b', skin.hitTest(80, 90));
        assertEquals('e', skin.hitTest(300, 100));
        assertEquals('c', skin.hitTest(390, 390));
        assertEquals('r', skin.hitTest(100, 300));
        assertEquals('s', skin.hitTest(200, 38));
        assertEquals('n', skin.hitTest(200, 200));
        assertEquals('n', skin.hitTest(150, 150));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("chrono_skin", "3").commit();
        View chrono = page(start(), 3);
        View face = chrono.findViewById(R.id.Background);
        // The stored skin "3" is applied when the page is built.
        assertEquals(0xFF4A148C, pixel(face));
        // Sets the wheels to 1, 2, 3 and 4, which is 12:34.
        for (int i = 0; i < 4; i++) {
            ((android.widget.NumberPicker) chrono.findViewById(PICKERS[i])).setValue(i + 1);
        }
        tap(face, 100, 100);
        assertEquals("1234", digits(chrono));
        // 61 s after starting, 12:34 − 1:01 = 11:33.
        run(61000);
        assertEquals("1133", digits(chrono));
        tap(face, 100, 300); // restart: the same 12:34 again
        assertEquals("1234", digits(chrono));
        tap(face, 200, 38); // the last skin is followed by the first
        assertEquals(0xFF212121, pixel(face));
    }

    @Test
    public void calculatorTopCyclesItsSkins() {
        View calc = page(start(), 4);
        View face = calc.findViewById(R.id.Background);
        // The calculator background for skin 0.
        assertEquals(0xFFE0E0E0, pixel(face));

        tap(face, 200, 38);

        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("roundcalc_skin", null));
        // Only the change of colour is checked, not the new value.
        assertTrue(pixel(face) != 0xFFE0E0E0);
    }

    @Test
    public void calculatorSkinCycleAndTextColours() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("roundcalc_skin", "4").commit();
        View calc = page(start(), 4);
        View face = calc.findViewById(R.id.Background);
        TextView number = calc.findViewById(R.id.EditText01);
        TextView recap = calc.findViewById(R.id.EditTextRecap);
        // Skin 4's text is black.
        assertEquals(Color.BLACK, number.getCurrentTextColor());

        // Skins 5 and 6, then 0 after wrapping, each with its own text colour set on both the
        // number field and the recap field.
        int[] colours = {Color.rgb(0xFF, 0xDD, 0x2E), Color.rgb(0x08, 0x46, 0x56), Color.BLACK};
        String[] stored = {"5", "6", "0"};
        for (int i = 0; i < 3; i++) {
            tap(face, 200, 38);
            assertEquals(stored[i], PreferenceManager.getDefaultSharedPreferences(app).getString("roundcalc_skin", null));
            assertEquals(colours[i], number.getCurrentTextColor());
            assertEquals(colours[i], recap.getCurrentTextColor());
        }
        tap(face, 200, 300); // no keys: nothing changes
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString("roundcalc_skin", null));
        assertEquals("", number.getText().toString());
    }

    @Test
    public void numberPickerAndRoundImageViewStyles() throws Exception {
        View chrono = page(start(), 3);
        // NumberPicker here is the app's own class in this package; the reflection below reads the
        // private divider field of its platform parent.
        NumberPicker minutes = chrono.findViewById(R.id.numberpickerMin2);
        int orange = 0xFFFF8800;
        // Minute wheels run from 0 to 9 and the second-tens wheel from 0 to 5, and the wheels wrap
        // round.
        assertEquals(0, minutes.getMinValue());
        assertEquals(9, minutes.getMaxValue());
        assertEquals(5, ((NumberPicker) chrono.findViewById(R.id.numberpickerSec1)).getMaxValue());
        assertTrue(minutes.getWrapSelectorWheel());
        // Blocking descendant focus keeps the inner EditText from taking focus.
        assertEquals(ViewGroup.FOCUS_BLOCK_DESCENDANTS, minutes.getDescendantFocusability());
        EditText input = (EditText) minutes.getChildAt(0);
        // 45 sp of text, converted to pixels by the scaled density.
        assertEquals(45f * app.getResources().getDisplayMetrics().scaledDensity, input.getTextSize(), 0.01f);
        assertEquals(orange, input.getCurrentTextColor());
        // The divider is reachable only by reflection, so this check depends on the platform field
        // name mSelectionDivider.
        Field divider = android.widget.NumberPicker.class.getDeclaredField("mSelectionDivider");
        divider.setAccessible(true);
        assertEquals(orange, ((android.graphics.drawable.ColorDrawable) divider.get(minutes)).getColor());

        // an app icon of the arc list is a circle of roundlist_app_icon_size
        View item = LayoutInflater.from(app).inflate(R.layout.applist_arc_item, null);
        RoundImageView icon = item.findViewById(R.id.app_icon);
        Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        icon.setImageBitmap(red);
        int size = app.getResources().getDimensionPixelSize(R.dimen.roundlist_app_icon_size);
        // Even when offered exactly three times the size, the icon measures to
        // roundlist_app_icon_size.
        icon.measure(View.MeasureSpec.makeMeasureSpec(3 * size, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3 * size, View.MeasureSpec.EXACTLY));
        assertEquals(size, icon.getMeasuredWidth());
        icon.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        icon.layout(0, 0, size, size);
        // The centre and the top middle lie inside the circle; (1,1) and (1,size/4) lie outside it
        // near the left edge, so they stay transparent.
        Bitmap drawn = draw(icon);
        assertEquals(Color.RED, drawn.getPixel(size / 2, size / 2));
        assertEquals(Color.RED, drawn.getPixel(size / 2, 1));
        assertEquals(0, drawn.getPixel(1, 1));
        assertEquals(0, drawn.getPixel(1, size / 4));

        // the round type gives a rounded rectangle with the border radius
        icon = new RoundImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.riv_type, "round").addAttribute(R.attr.riv_border_radius, "4px").build());
        icon.setImageBitmap(red);
        icon.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        icon.layout(0, 0, 20, 20);
        // On 20 × 20 with a 4 px radius, the corner pixel (0,0) is cut away while (1,5), below the
        // curve, and (19,10) stay red.
        drawn = draw(icon);
        assertEquals(0, drawn.getPixel(0, 0));
        assertEquals(Color.RED, drawn.getPixel(1, 5));
        assertEquals(Color.RED, drawn.getPixel(19, 10));
    }

    private static void assertShown(ViewPager pages, PageCircleIndicator dots, int page) {
        // Runs a second of looper time first, so any page scroll has finished before the page and
        // dots are read.
        settle();
        assertEquals(page, pages.getCurrentItem());
        for (int i = 0; i < dots.getChildCount(); i++) {
            assertEquals("dot " + i, i == page ? 1f : 0.5f, dots.getChildAt(i).getAlpha(), 0.01f);
        }
    }

    /** The last pause or resume the clock's engine view got. */
    private static String glView() {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos")) {
            if (item.msg.startsWith("GL view ")) {
                // Keeps the text before the first comma, the part that names pause or resume.
                last = item.msg.substring(0, item.msg.indexOf(','));
            }
        }
        return last;
    }

    private static void swipe(MainActivity activity, float fromX, float toX) {
        // All events share one down time. Ten moves 10 ms apart at y 160, half the 320 px height,
        // are followed by the up at 110 ms: a quick horizontal drag.
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 160, 0));
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 160, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, toX, 160, 0));
    }

    private static boolean tap(View view, float x, float y) {
        // Scales the 400 grid to the view; for example, on a 320 px view x 100 becomes 80.
        x = x * view.getWidth() / 400;
        y = y * view.getHeight() / 400;
        // Returns whether the down was taken; the up is sent either way.
        boolean taken = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        return taken;
    }

    /** Taps the screen where the point of the view, counted as 400 x 400, is, as a finger does. */
    private static void press(MainActivity activity, View view, float x, float y) {
        int[] at = new int[2];
        // Adds the view's window offset so the activity routes the touch through its whole
        // hierarchy, where the pager and overlapping views see it too.
        view.getLocationInWindow(at);
        x = at[0] + x * view.getWidth() / 400;
        y = at[1] + y * view.getHeight() / 400;
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps a digit wheel at the height y of 400 and lets the frames run: its parent scrolls it as it draws it. */
    private static void turn(MainActivity activity, View wheel, float y) {
        press(activity, wheel, 200, y);
        // 40 frames of 16 ms give 640 ms for the wheel to finish scrolling.
        for (int frame = 0; frame < 40; frame++) {
            run(16);
            draw((View) wheel.getParent());
        }
    }

    private static String digits(View chrono) {
        StringBuilder shown = new StringBuilder();
        for (int id : PICKERS) {
            shown.append(((android.widget.NumberPicker) chrono.findViewById(id)).getValue());
        }
        return shown.toString();
    }

    private static int pixel(View view) {
        // The centre pixel tells one skin's background from another.
        return draw(view).getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static Bitmap draw(View view) {
        // The view must already be laid out, since Bitmap.createBitmap throws for a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static View page(MainActivity activity, int page) {
        ViewPager pages = activity.getListFragment().getView().findViewById(R.id.viewpage);
        // Switches page without smooth scrolling; settle then lets the fragments be created and
        // laid out before getView is read.
        pages.setCurrentItem(page, false);
        settle();
        return ((FragmentPagerAdapter) pages.getAdapter()).getItem(page).getView();
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    private static void run(long millis) {
        // Moves the main looper's clock forward and runs every task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void settle() {
        // One second is the bound allowed for scrolls and posted work to finish.
        run(1000);
    }
}
