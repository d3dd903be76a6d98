package com.renrenex.ClockSkinCoco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private static final String PKG = "com.renrenex.ClockSkinCoco";
    private MainActivity activity;
    private NotificationService service;

    @Before
    @After
    public void clearRegistry() {
        // NotificationRegistry is static and outlives a test.
        NotificationList list = NotificationRegistry.getEntries();
        while (list.size() > 0) {
            StatusBarNotification sbn = list.getEntry(0).notification;
            list.removeEntry(sbn.getPackageName(), sbn.getTag(), sbn.getId(), sbn.getPostTime());
        }
    }

    private static Notification.Builder builder(String title) {
        return new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setSmallIcon(android.R.drawable.star_on).setContentTitle(title).setContentText("text of " + title);
    }

    private static StatusBarNotification sbn(String pkg, String tag, int id, long postTime, Notification n) {
        return new StatusBarNotification(pkg, pkg, id, tag, Process.myUid(), 0, 0, n, Process.myUserHandle(), postTime);
    }

    private static StatusBarNotification sbn(String tag, int id, long postTime, String title) {
        return sbn(PKG, tag, id, postTime, builder(title).build());
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = Robolectric.setupService(NotificationService.class);
    }

    private void post(StatusBarNotification sbn) {
        service.onNotificationPosted(sbn);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View pagerView() {
        for (Fragment f : activity.getListFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof NotificationPagerFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no notification page");
    }

    private int shownCount() {
        return ((ViewPager) pagerView().findViewById(R.id.vpager)).getAdapter().getCount();
    }

    /** The page of the notification at this place of the list, as the pager shows it. */
    private static View page(int position) {
        return NotificationRegistry.getEntries().getEntry(position).fragment.getView();
    }

    private static String title(View page) {
        return ((TextView) page.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void postedNotificationIsShownNewestFirstWakesAndVibrates() {
        start();
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        View pager = pagerView();
        assertEquals(View.VISIBLE, pager.findViewById(R.id.no_items).getVisibility());

        post(sbn(null, 1, 1000, "older"));
        ShadowPowerManager.clearWakeLocks();
        post(sbn(null, 2, 2000, "newer"));

        assertEquals(2, shownCount());
        assertEquals("newer", title(page(0)));
        assertEquals("older", title(page(1)));
        assertEquals(0, ((ViewPager) pager.findViewById(R.id.vpager)).getCurrentItem());
        assertEquals(View.GONE, pager.findViewById(R.id.no_items).getVisibility());
        assertEquals("ClockSkinCoco:wakeScreen", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void pageShowsIconTitleTextLinesAndPicture() {
        start();
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        Bitmap large = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Notification withPicture = builder("photo").setStyle(new Notification.BigPictureStyle().bigPicture(picture)).build();
        // The large icon as a Bitmap extra, the form NotificationRegistry reads.
        withPicture.extras.putParcelable(Notification.EXTRA_LARGE_ICON, large);
        post(sbn(PKG, null, 1, 1000, withPicture));
        post(sbn(PKG, null, 2, 2000, builder("inbox").setStyle(new Notification.InboxStyle().addLine("one").addLine("two")).build()));

        View inbox = page(0);
        assertEquals("inbox", title(inbox));
        assertEquals("one\ntwo", ((TextView) inbox.findViewById(R.id.text)).getText().toString());
        // Without a large icon the posting app's icon is shown.
        assertNotNull(((ImageView) inbox.findViewById(R.id.icon)).getDrawable());
        assertEquals(View.GONE, inbox.findViewById(R.id.picture).getVisibility());

        View photo = page(1);
        assertEquals("text of photo", ((TextView) photo.findViewById(R.id.text)).getText().toString());
        assertSame(large, ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.icon)).getDrawable()).getBitmap());
        ImageView pictureView = photo.findViewById(R.id.picture);
        assertEquals(View.VISIBLE, pictureView.getVisibility());
        assertTrue(((BitmapDrawable) pictureView.getDrawable()).getBitmap().sameAs(picture));
    }

    @Test
    public void removedNotificationLeavesThePager() {
        start();
        StatusBarNotification first = sbn("a", 1, 1000, "first");
        post(first);
        post(sbn("a", 2, 2000, "second"));

        service.onNotificationRemoved(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shownCount());
        assertEquals("second", title(page(0)));

        service.onNotificationRemoved(sbn("a", 2, 2000, "second"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shownCount());
        assertEquals(View.VISIBLE, pagerView().findViewById(R.id.no_items).getVisibility());
    }

    private static void touch(View view, int action, long time, float x) {
        MotionEvent ev = MotionEvent.obtain(0, time, action, x, 100, 0);
        view.dispatchTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void swipeDismissSendsCancelWhichTheServiceHandles() {
        start();
        StatusBarNotification sbn = sbn("chat", 7, 1000, "swiped");
        shadowOf(service).addActiveNotification(sbn);
        post(sbn);
        // NotificationService cancels only on a 5.x release, as its code says.
        ShadowBuild.setVersionRelease("5.1.1");

        View page = page(0);
        touch(page, MotionEvent.ACTION_DOWN, 0, 40);
        touch(page, MotionEvent.ACTION_MOVE, 10, 60);
        touch(page, MotionEvent.ACTION_MOVE, 20, 120);
        touch(page, MotionEvent.ACTION_MOVE, 30, 180);
        touch(page, MotionEvent.ACTION_UP, 40, 220);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        Intent cancel = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.renrenex.watchapp.NOTIFICATION_LISTENER.CANCEL".equals(intent.getAction())) {
                cancel = intent;
            }
        }
        assertEquals(sbn.getKey(), cancel.getStringExtra("key"));
        assertEquals(0, service.getActiveNotifications().length);
    }

    @Test
    public void wakeAndVibrateFollowTheAlertSettingRingerAndNotification() {
        start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        // Alert off: neither wake nor vibrate, even in vibrate mode.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("watch.notif.turnon", "false").commit();
        ShadowPowerManager.clearWakeLocks();
        post(sbn(null, 1, 1000, "quiet"));
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        // Alert on: a notification that vibrates by itself (default or pattern) gets no extra
        // vibration, and none in normal ringer mode; each new one wakes the screen.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("watch.notif.turnon", "true").commit();
        post(sbn(PKG, null, 2, 2000, builder("buzz").setDefaults(Notification.DEFAULT_VIBRATE).build()));
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        post(sbn(PKG, null, 3, 3000, builder("pattern").setVibrate(new long[]{0, 100}).build()));
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        post(sbn(null, 4, 4000, "loud"));
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        // An update of a shown notification vibrates in vibrate mode but does not wake.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ShadowPowerManager.clearWakeLocks();
        post(sbn(null, 1, 5000, "quiet again"));
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        assertEquals("quiet again", title(page(0)));
    }

    @Test
    public void listKeepsNewestFirstAndMatchesByPackageTagAndId() {
        NotificationList list = new NotificationList();
        StatusBarNotification middle = sbn(null, 1, 2000, "m");
        assertEquals(0, list.insertSorted(new NotificationList.NotificationEntry(middle, null)));
        assertEquals(1, list.insertSorted(new NotificationList.NotificationEntry(sbn(null, 2, 1000, "old"), null)));
        assertEquals(0, list.insertSorted(new NotificationList.NotificationEntry(sbn("t", 1, 3000, "new"), null)));

        // Same package and id but another tag, or another package, is another notification.
        assertEquals(1, list.indexOf(PKG, null, 1, 0));
        assertEquals(0, list.indexOf(PKG, "t", 1, 0));
        assertEquals(-1, list.indexOf("other.app", null, 1, 0));
        assertEquals(-1, list.indexOf(null, null, 1, 0));

        // An update replaces its entry and takes its place by post time.
        assertEquals(0, list.replace(new NotificationList.NotificationEntry(sbn(null, 2, 4000, "old updated"), null)));
        assertEquals(3, list.size());
        assertEquals(4000, list.getEntry(0).notification.getPostTime());

        assertSame(middle, list.removeEntry(PKG, null, 1, 0).notification);
        assertNull(list.removeEntry(PKG, null, 1, 0));
        assertEquals(2, list.size());
        assertEquals("t", list.getEntry(1).notification.getTag());
    }

    /** Records what the listener decides; the view is 400 px wide. */
    private static class Recorder implements SwipeDismissTouchListener.SwipeDismissCallback {
        final View view = new LinearLayout(RuntimeEnvironment.getApplication());
        final List<String> calls = new ArrayList<>();
        final boolean dismissable;

        Recorder(boolean dismissable) {
            this.dismissable = dismissable;
            view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 400, 400);
        }

        public View findTouchedView(MotionEvent ev) { return view; }
        public boolean isDismissable(View targetView) { return dismissable; }
        public View getContentView(View targetView) { return targetView; }
        public void onSwipeStart(View targetView) { calls.add("start"); }
        public void dismissView(View targetView) { calls.add("dismiss"); }
        public void restoreView(View targetView) { calls.add("restore"); }
    }

    private static boolean feed(SwipeDismissTouchListener listener, int action, long time, float x) {
        MotionEvent ev = MotionEvent.obtain(0, time, action, x, 100, 0);
        boolean swiping = listener.onTouchEvent(ev);
        if (!swiping || action == MotionEvent.ACTION_UP) {
            swiping = listener.onInterceptTouchEvent(ev);
        }
        ev.recycle();
        return swiping;
    }

    @Test
    public void swipeDecisionsSlopFlingDirectionAndRubberBand() {
        // Within the slop nothing starts; past it the swipe starts and the view follows the finger.
        Recorder r = new Recorder(true);
        SwipeDismissTouchListener listener = new SwipeDismissTouchListener(LinearLayout.HORIZONTAL, r, 1f, 10f);
        feed(listener, MotionEvent.ACTION_DOWN, 0, 100);
        assertFalse(feed(listener, MotionEvent.ACTION_MOVE, 10, 110));
        assertTrue(r.calls.isEmpty());
        assertTrue(feed(listener, MotionEvent.ACTION_MOVE, 20, 120));
        assertEquals("[start]", r.calls.toString());
        feed(listener, MotionEvent.ACTION_MOVE, 30, 220);
        assertEquals(100f, r.view.getTranslationX(), 0.01f);
        assertEquals(0.5f, r.view.getAlpha(), 0.01f);
        // A flick back toward the centre restores the view instead of dismissing it.
        feed(listener, MotionEvent.ACTION_MOVE, 300, 200);
        feed(listener, MotionEvent.ACTION_MOVE, 310, 180);
        feed(listener, MotionEvent.ACTION_UP, 320, 160);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("[start, restore]", r.calls.toString());
        assertEquals(0f, r.view.getTranslationX(), 0.01f);

        // A fling to the side the view moved to dismisses it once it has slid off.
        feed(listener, MotionEvent.ACTION_DOWN, 1000, 100);
        feed(listener, MotionEvent.ACTION_MOVE, 1010, 120);
        feed(listener, MotionEvent.ACTION_MOVE, 1020, 200);
        feed(listener, MotionEvent.ACTION_UP, 1030, 280);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("[start, restore, start, dismiss]", r.calls.toString());
        assertEquals(400f, r.view.getTranslationX(), 0.01f);

        // A view that can't be dismissed moves at most 15% of its width, and a fling restores it.
        Recorder fixed = new Recorder(false);
        listener = new SwipeDismissTouchListener(LinearLayout.HORIZONTAL, fixed, 1f, 10f);
        feed(listener, MotionEvent.ACTION_DOWN, 2000, 50);
        feed(listener, MotionEvent.ACTION_MOVE, 2010, 70);
        feed(listener, MotionEvent.ACTION_MOVE, 2020, 270);
        assertEquals(60f * (float) Math.sin(Math.PI / 4), fixed.view.getTranslationX(), 0.01f);
        assertEquals(1f, fixed.view.getAlpha(), 0.01f);
        feed(listener, MotionEvent.ACTION_MOVE, 2030, 700);
        assertEquals(60f, fixed.view.getTranslationX(), 0.01f);
        feed(listener, MotionEvent.ACTION_UP, 2040, 900);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("[start, restore]", fixed.calls.toString());
        assertEquals(0f, fixed.view.getTranslationX(), 0.01f);
    }
}
