/*
 * Robolectric tests of the launcher's widget pager. Widget providers are registered with the
 * shadow AppWidgetManager, and placements are written straight into the default preferences under
 * watchapp_widget_<slot> as package/class strings; a fresh MainActivity then reads them back.
 * Assertions go through pageNames, which describes the pager as Google, a provider's class suffix
 * or add, and through slot, which reads what the app stored. The tests cover the Google page and
 * its buttons, adding through the picker with and without bind permission, restoring, removal by
 * double tap, held press or direct call, and the widgetdouble setting.
 */
package com.renrenex.ClockSkinCoco;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Robolectric gives each test a fresh application, so these preferences start empty in every
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Replaced by each start(), so the helpers always look at the newest activity; earlier ones
     * are not destroyed.
     */
    private MainActivity activity;

    /** Installs a widget provider of another app, as Android lists it. */
    private AppWidgetProviderInfo install(String name) {
        // Every provider belongs to com.example.widgets, and its class name starts with the 20
        // characters "com.example.widgets.", which slot() and pageNames() cut off.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.example.widgets", "com.example.widgets." + name);
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = info.provider.getPackageName();
        info.providerInfo.name = info.provider.getClassName();
        info.providerInfo.nonLocalizedLabel = name;
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(info);
        return info;
    }

    private void store(int slot, String name) {
        // Writes the flattened package/class form the app reads: slot 2 with Steps gives
        // com.example.widgets/com.example.widgets.Steps. commit is synchronous, so the next start
        // sees the value.
        prefs.edit().putString("watchapp_widget_" + slot, "com.example.widgets/com.example.widgets." + name).commit();
    }

    private String slot(int slot) {
        String stored = prefs.getString("watchapp_widget_" + slot, null);
        // Gives null for an empty slot; otherwise it strips the prefix, so
        // com.example.widgets.Weather gives Weather.
        return stored == null ? null : WidgetInfo.deserialize(stored).className.substring(20);
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private WidgetFragment widgets() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof WidgetFragment) {
                return (WidgetFragment) f;
            }
        }
        throw new AssertionError("no widget page");
    }

    private Fragment page(int position) {
        return ((FragmentStatePagerAdapter) ((ViewPager) widgets().getView().findViewById(R.id.viewpage)).getAdapter()).getItem(position);
    }

    /** The pages as names: Google, the widget's provider class, or add. */
    private String pageNames() {
        StringBuilder names = new StringBuilder();
        int count = ((ViewPager) widgets().getView().findViewById(R.id.viewpage)).getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            View view = page(i).getView();
            // A GoogleNowFragment is named Google, a page whose view is a DoubleTapWidgetView is
            // named by its provider suffix, and anything else is named add, with names joined by
            // single spaces: the Google page, one Weather widget and the add page give "Google
            // Weather add".
            names.append(i == 0 ? "" : " ").append(page(i) instanceof GoogleNowFragment ? "Google" : view instanceof DoubleTapWidgetView
                    ? ((DoubleTapWidgetView) view).getAppWidgetInfo().provider.getClassName().substring(20) : "add");
        }
        return names.toString();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagesAreGoogleNowThenWidgetsThenAdd() {
        start();
        assertEquals("Google add", pageNames());
        View google = page(0).getView();
        // Each button starts one activity and getNextStartedActivity consumes it, so each
        // assertion sees only its own click.
        google.findViewById(R.id.google_now).performClick();
        assertEquals(new ComponentName("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.SearchActivity"),
                shadowOf(activity).getNextStartedActivity().getComponent());
        google.findViewById(R.id.google_voice).performClick();
        assertEquals("com.google.android.googlequicksearchbox.VoiceSearchActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A tap elsewhere returns to the clock.
        ViewPager main = activity.findViewById(R.id.main_pager);
        // Moves the main pager to item 3 and the list fragment to its app page, so the tap below
        // has both to undo; the assertions expect the clock at item 2.
        main.setCurrentItem(3, false);
        activity.getListFragment().showAppPage();
        idle();
        // The tap is on the Google page's root, not on a button, and idling runs what the tap
        // posts before the checks.
        google.performClick();
        idle();
        assertEquals(2, main.getCurrentItem());
        assertTrue(activity.getListFragment().isOnClockPage());

        // With google_Widget false, a fresh start leaves out the Google page and only add remains.
        prefs.edit().putBoolean("google_Widget", false).commit();
        start();
        assertEquals("add", pageNames());
    }

    @Test
    public void addPagePicksAWidgetAndBindsItOnceAllowed() {
        install("Weather");
        install("Steps");
        start();
        // While no widget is placed, page 1 is the add page; clicking it opens the provider list,
        // where item 1 gives Steps, as the assertions below show.
        page(1).getView().performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        // Not yet allowed: the system is asked, and the widget is added once the user allows it.
        ShadowActivity.IntentForResult ask = shadowOf(activity).peekNextStartedActivityForResult();
        // Binding is not yet allowed in the shadow manager, so the app asks for
        // ACTION_APPWIDGET_BIND with a result, and the pages stay unchanged until it is answered.
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, ask.intent.getAction());
        assertEquals("Google add", pageNames());
        // Delivers RESULT_OK for the bind request as if the user allowed it; Steps then takes slot
        // 1.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals("Google Steps add", pageNames());
        assertEquals("Steps", slot(1));

        // Once binding is allowed, a pick is added at once with no request: item 0, Weather, goes
        // into the next slot, 2.
        shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true);
        page(2).getView().performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals("Google Steps Weather add", pageNames());
        assertEquals("Weather", slot(2));
    }

    @Test
    public void storedWidgetsWithInstalledProvidersComeBackInOrder() {
        install("Weather");
        install("Steps");
        shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true);
        store(1, "Steps");
        // Slot 2 names a provider that is not installed. On start it is dropped and the gap
        // closes, so Weather moves from slot 3 to slot 2 and slot 3 is cleared.
        store(2, "Uninstalled");
        store(3, "Weather");
        start();
        assertEquals("Google Steps Weather add", pageNames());
        assertEquals("Steps", slot(1));
        assertEquals("Weather", slot(2));
        assertNull(slot(3));
        // The next start shows each of them once.
        start();
        assertEquals("Google Steps Weather add", pageNames());
    }

    private static void touch(View view, int action) {
        // Every event has down time and event time 0 at point (10,10), so all the touches of a
        // double tap share one timestamp; recycle hands the event back to the pool after dispatch.
        MotionEvent ev = MotionEvent.obtain(0, 0, action, 10, 10, 0);
        view.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private static void doubleTap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    @Test
    public void doubleTapConfirmedRemovesWidgetAndShiftsSlots() {
        install("Weather");
        install("Steps");
        shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true);
        store(1, "Weather");
        store(2, "Steps");
        start();
        // Confirming the removal of slot 1, Weather, moves Steps down into slot 1 and clears slot
        // 2.
        doubleTap(page(1).getView());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Google Steps add", pageNames());
        assertEquals("Steps", slot(1));
        assertNull(slot(2));
    }

    @Test
    public void slotsWithoutGooglePageStartAtOneAndShiftOnRemoval() {
        // With the Google page off, widget pages begin at pager index 0, so page(1) is the second
        // widget, Steps, while the slots still count from 1.
        prefs.edit().putBoolean("google_Widget", false).commit();
        install("Weather");
        install("Steps");
        install("Timer");
        shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true);
        store(1, "Weather");
        store(2, "Steps");
        store(3, "Timer");
        start();
        assertEquals("Weather Steps Timer add", pageNames());

        // Calls the removal directly on the fragment, with no dialog, to check the slot shift
        // alone.
        widgets().removeWidget((WidgetPageFragment) page(1));
        idle();
        assertEquals("Weather Timer add", pageNames());
        assertEquals("Weather", slot(1));
        assertEquals("Timer", slot(2));
        assertNull(slot(3));

        // A new widget goes after the others.
        page(2).getView().performClick();
        // The add page now sits at index 2, and picker item 1, Steps, is appended into slot 3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("Weather Timer Steps add", pageNames());
        assertEquals("Steps", slot(3));
    }

    @Test
    public void doubleTapTimingAndSetting() throws InterruptedException {
        install("Weather");
        shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true);
        store(1, "Weather");
        start();
        View widget = page(1).getView();

        // A single short tap asks nothing.
        touch(widget, MotionEvent.ACTION_DOWN);
        touch(widget, MotionEvent.ACTION_UP);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A press held over 300 ms on the widget's clickable content asks; "No" keeps the widget.
        // The view times with the wall clock.
        View content = new View(app);
        content.setClickable(true);
        ((ViewGroup) widget).addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        idle();
        // Real sleeps, because the hold is timed with the wall clock: 350 ms pass after the
        // earlier tap and 350 ms while pressed, more than the 300 ms limit.
        Thread.sleep(350);
        touch(widget, MotionEvent.ACTION_DOWN);
        // The press alone shows nothing; the question comes only when the finger is lifted.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Thread.sleep(350);
        touch(widget, MotionEvent.ACTION_UP);
        AlertDialog held = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button dismisses the question and the widget keeps its page.
        held.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Google Weather add", pageNames());

        // With the widgetdouble setting off, nothing is asked.
        prefs.edit().putBoolean("widgetdouble", false).commit();
        doubleTap(widget);
        // The latest dialog is still the earlier one, so the double tap created none.
        assertSame(held, ShadowAlertDialog.getLatestAlertDialog());
    }
}
