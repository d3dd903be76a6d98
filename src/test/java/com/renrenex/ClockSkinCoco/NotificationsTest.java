/*
 * Drives notifications through NotificationService under Robolectric. A test posts or removes
 * StatusBarNotification records, idles the main looper, and reads the result from the static
 * NotificationRegistry and the pager hosted inside the list fragment. Helpers build notifications
 * for this package with a chosen tag, id and post time, then find the NotificationPagerFragment
 * view and count or read its pages. The registry is shared static state, so it is emptied around
 * every test. The last tests exercise NotificationList ordering and matching and
 * SwipeDismissTouchListener's swipe decisions directly, without an activity.
 */
package com.renrenex.ClockSkinCoco;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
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
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Used as both package and op package of every test notification; NotificationList matches
     * entries on this package together with tag and id.
     */
    private static final String PKG = "com.renrenex.ClockSkinCoco";
    private MainActivity activity;
    private NotificationService service;

    @Before
    @After
    public void clearRegistry() {
        // NotificationRegistry is static and outlives a test.
        NotificationList list = NotificationRegistry.getEntries();
        // Each round takes the head entry and removes it by its own package, tag and id, which
        // shrinks the list until the loop ends at size zero.
        while (list.size() > 0) {
            StatusBarNotification sbn = list.getEntry(0).notification;
            list.removeEntry(sbn.getPackageName(), sbn.getTag(), sbn.getId(), 0);
        }
    }

    /**
     * Every notification goes on channel "chat" with a star icon, and its text is derived from the
     * title, so "photo" gets "text of photo".
     */
    private static Notification.Builder builder(String title) {
        return new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setSmallIcon(android.R.drawable.star_on).setContentTitle(title).setContentText("text of " + title);
    }

    /**
     * Posted under this test process's uid and user; tag, id and package are what the list matches
     * on, and postTime decides the newest-first order.
     */
    private static StatusBarNotification sbn(String tag, int id, long postTime, Notification n) {
        return new StatusBarNotification(PKG, PKG, id, tag, Process.myUid(), 0, 0, n, Process.myUserHandle(), postTime);
    }

    private static StatusBarNotification sbn(String tag, int id, long postTime, String title) {
        return sbn(tag, id, postTime, builder(title).build());
    }

    /**
     * The activity is set up before the service, so the pager already exists when the first
     * notification arrives.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = Robolectric.setupService(NotificationService.class);
    }

    /**
     * Idling after delivery lets any work the service queued on the main thread run before the
     * test asserts.
     */
    private void post(StatusBarNotification sbn) {
        service.onNotificationPosted(sbn);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the list fragment's child fragments, not the activity's, and fails the test if no
     * notification pager is among them.
     */
    private View pager() {
        for (Fragment f : activity.getListFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof NotificationPagerFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no notification page");
    }

    private int shown() {
        // The page count is the adapter count of the inner vpager, not of the main pager.
        return ((ViewPager) pager().findViewById(R.id.vpager)).getAdapter().getCount();
    }

    /** The page the pager shows for the notification at this place of the list. */
    private static View page(int position) {
        // Reads the fragment view straight from the registry entry, so positions follow the
        // registry's newest-first order.
        return NotificationRegistry.getEntries().getEntry(position).fragment.getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void postedNotificationIsShownNewestFirstWakesAndVibrates() {
        start();
        (activity.getSystemService(AudioManager.class)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // With the ringer in vibrate mode and nothing posted, the empty-state view no_items is
        // visible.
        assertEquals(View.VISIBLE, pager().findViewById(R.id.no_items).getVisibility());
        post(sbn(null, 1, 1000, "older"));
        // Cleared between the posts, so the wake lock checked below is the one the second post
        // took.
        ShadowPowerManager.clearWakeLocks();
        post(sbn(null, 2, 2000, "newer"));

        // Post time 2000 sorts before 1000, so "newer" is page 0, "older" page 1, and the pager
        // stays on item 0.
        assertEquals(2, shown());
        assertEquals("newer", text(page(0), R.id.title));
        assertEquals("older", text(page(1), R.id.title));
        assertEquals(0, ((ViewPager) pager().findViewById(R.id.vpager)).getCurrentItem());
        assertEquals(View.GONE, pager().findViewById(R.id.no_items).getVisibility());
        assertEquals("ClockSkinCoco:wakeScreen", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
        // A new notification in vibrate mode vibrates for 300 ms, the value the shadow vibrator
        // recorded.
        assertEquals(300, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void pageShowsIconTitleTextLinesAndPicture() {
        start();
        // A 40 by 20 big picture and a separate 8 by 8 large icon, so each can be told apart in
        // the views below.
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        Bitmap large = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Notification photo = builder("photo").setStyle(new Notification.BigPictureStyle().bigPicture(picture)).build();
        // A large icon as a Bitmap extra, the form NotificationRegistry reads.
        photo.extras.putParcelable(Notification.EXTRA_LARGE_ICON, large);
        post(sbn(null, 1, 1000, photo));
        // Posted later (2000 against 1000), the inbox notification becomes page 0 and the photo
        // moves to page 1.
        post(sbn(null, 2, 2000, builder("inbox").setStyle(new Notification.InboxStyle().addLine("one").addLine("two")).build()));

        // The inbox lines, joined by a newline, are shown in place of the content text "text of
        // inbox".
        assertEquals("one\ntwo", text(page(0), R.id.text));
        // Without a large icon, the posting app's icon.
        assertNotNull(((ImageView) page(0).findViewById(R.id.icon)).getDrawable());
        assertEquals(View.GONE, page(0).findViewById(R.id.picture).getVisibility());
        assertEquals("photo", text(page(1), R.id.title));
        assertEquals("text of photo", text(page(1), R.id.text));
        // The large icon is checked by identity, the bitmap put into the extras being the one the
        // icon view shows.
        assertSame(large, ((BitmapDrawable) ((ImageView) page(1).findViewById(R.id.icon)).getDrawable()).getBitmap());
        ImageView pictureView = page(1).findViewById(R.id.picture);
        assertEquals(View.VISIBLE, pictureView.getVisibility());
        // The big picture is compared by pixels with sameAs, not by identity as the large icon
        // was.
        assertTrue(((BitmapDrawable) pictureView.getDrawable()).getBitmap().sameAs(picture));
    }

    @Test
    public void removedNotificationLeavesThePager() {
        start();
        // Both use tag "a"; a removal matches on package, tag and id, so a fresh record with tag
        // "a" and id 1 removes only "first".
        post(sbn("a", 1, 1000, "first"));
        post(sbn("a", 2, 2000, "second"));
        service.onNotificationRemoved(sbn("a", 1, 1000, "first"));
        idle();
        assertEquals(1, shown());
        assertEquals("second", text(page(0), R.id.title));
        // Removing the last entry empties the pager and shows no_items again.
        service.onNotificationRemoved(sbn("a", 2, 2000, "second"));
        idle();
        assertEquals(0, shown());
        assertEquals(View.VISIBLE, pager().findViewById(R.id.no_items).getVisibility());
    }

    @Test
    public void swipeDismissSendsCancelWhichTheServiceHandles() {
        start();
        StatusBarNotification sbn = sbn("chat", 7, 1000, "swiped");
        // Registered as active in the shadow service, so the final check can see the cancel take
        // it out.
        shadowOf(service).addActiveNotification(sbn);
        post(sbn);
        // NotificationService cancels on a 5.x release only, as its code says.
        ShadowBuild.setVersionRelease("5.1.1");
        View page = page(0);
        // Rows are {action, time, x}, with y fixed at 100 in obtain; x runs from 40 to 220 in 40
        // ms, a fast rightward swipe of 180 px.
        int[][] gesture = {{MotionEvent.ACTION_DOWN, 0, 40}, {MotionEvent.ACTION_MOVE, 10, 60},
                {MotionEvent.ACTION_MOVE, 20, 120}, {MotionEvent.ACTION_MOVE, 30, 180}, {MotionEvent.ACTION_UP, 40, 220}};
        for (int[] e : gesture) {
            MotionEvent ev = MotionEvent.obtain(0, e[1], e[0], e[2], 100, 0);
            page.dispatchTouchEvent(ev);
        }
        // Advances the main looper by 500 ms, so delayed work started by the gesture, including
        // the cancel broadcast, has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Keeps the last CANCEL broadcast; if none was sent, cancel stays null and the assertion
        // below throws instead of failing cleanly.
        Intent cancel = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.renrenex.watchapp.NOTIFICATION_LISTENER.CANCEL".equals(intent.getAction())) {
                cancel = intent;
            }
        }
        // The broadcast carries the notification's key, and the service, on receiving it, cancels
        // the active notification, leaving none.
        assertEquals(sbn.getKey(), cancel.getStringExtra("key"));
        assertEquals(0, service.getActiveNotifications().length);
    }

    @Test
    public void wakeAndVibrateFollowTheAlertSettingRingerAndNotification() {
        start();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        // Alert off: neither wake nor vibrate.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("watch.notif.turnon", "false").commit();
        // Cleared so that a wake lock taken by an earlier post cannot be mistaken for one taken by
        // this post.
        ShadowPowerManager.clearWakeLocks();
        post(sbn(null, 1, 1000, "quiet"));
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        // Alert on: a new one wakes; one that vibrates by itself (default or pattern), or any in
        // normal ringer mode, gets no vibration.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("watch.notif.turnon", "true").commit();
        // A new id with alert on, so it wakes even though the notification's own default vibration
        // means the watch does not vibrate.
        post(sbn(null, 2, 2000, builder("buzz").setDefaults(Notification.DEFAULT_VIBRATE).build()));
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        post(sbn(null, 3, 3000, builder("pattern").setVibrate(new long[]{0, 100}).build()));
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        post(sbn(null, 4, 4000, "loud"));
        // Still 0 after posts 1 to 4: none of them vibrated the watch, each for its own reason.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        // An update vibrates in vibrate mode but does not wake.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ShadowPowerManager.clearWakeLocks();
        // Package, null tag and id 1 match the first post, so this is an update; its later post
        // time 5000 moves it to page 0.
        post(sbn(null, 1, 5000, "quiet again"));
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        // Four pages for ids 1 to 4; the update replaced its entry instead of adding a fifth.
        assertEquals(4, shown());
        assertEquals("quiet again", text(page(0), R.id.title));
    }

    private static NotificationList.NotificationEntry entry(String tag, int id, long postTime) {
        // A null fragment is enough here, since the list tests read only the notification.
        return new NotificationList.NotificationEntry(sbn(tag, id, postTime, "n"), null);
    }

    @Test
    public void listKeepsNewestFirstAndMatchesByPackageTagAndId() {
        NotificationList list = new NotificationList();
        // insertSorted returns the new index: 2000 goes to 0 in an empty list, 1000 after it to 1,
        // and 3000 before both to 0, giving t/1, null/1, null/2.
        assertEquals(0, list.insertSorted(entry(null, 1, 2000)));
        assertEquals(1, list.insertSorted(entry(null, 2, 1000)));
        assertEquals(0, list.insertSorted(entry("t", 1, 3000)));
        // Another tag or package is another notification.
        assertEquals(1, list.indexOf(PKG, null, 1, 0));
        // The same id 1 under tag "t" is a different entry, at index 0, while null tag and id 1 is
        // at index 1.
        assertEquals(0, list.indexOf(PKG, "t", 1, 0));
        assertEquals(-1, list.indexOf("other.app", null, 1, 0));
        // A null package matches no entry, so -1, like an unknown package.
        assertEquals(-1, list.indexOf(null, null, 1, 0));
        // An update replaces its entry and takes its place by post time.
        assertEquals(0, list.replace(entry(null, 2, 4000)));
        // Replacing id 2 with post time 4000 moves it from index 2 to 0 and keeps the size at 3.
        assertEquals(3, list.size());
        // The order is now 4000, 3000, 2000, so null tag and id 1 is the 2000 entry; a second
        // removal finds nothing and returns null.
        assertEquals(2000, list.removeEntry(PKG, null, 1, 0).notification.getPostTime());
        assertNull(list.removeEntry(PKG, null, 1, 0));
        // With two entries left, t/1 (3000) sits after the updated id 2 (4000) at index 1.
        assertEquals("t", list.getEntry(1).notification.getTag());
    }

    /** Feeds a gesture {action, time, x} as NotificationItemFragment does; returns the calls. */
    private static List<String> swipe(boolean dismissable, View view, int[][] gesture) {
        final List<String> calls = new ArrayList<>();
        // The callback reports the same view as touched and as its own content, and logs each
        // start, dismiss and restore with the translation at that moment.
        SwipeDismissTouchListener listener = new SwipeDismissTouchListener(LinearLayout.HORIZONTAL,
                new SwipeDismissTouchListener.SwipeDismissCallback() {
                    public View findTouchedView(MotionEvent ev) { return view; }
                    public boolean isDismissable(View v) { return dismissable; }
                    public View getContentView(View v) { return v; }
                    public void onSwipeStart(View v) { calls.add("start@" + (int) v.getTranslationX()); }
                    public void dismissView(View v) { calls.add("dismiss@" + (int) v.getTranslationX()); }
                    public void restoreView(View v) { calls.add("restore"); }
                }, 1f, 10f);
        for (int[] e : gesture) {
            MotionEvent ev = MotionEvent.obtain(0, e[1], e[0], e[2], 100, 0);
            // Every event goes to onTouchEvent; onInterceptTouchEvent also sees it when
            // onTouchEvent declines it, and always for ACTION_UP.
            if (!listener.onTouchEvent(ev) || e[0] == MotionEvent.ACTION_UP) {
                listener.onInterceptTouchEvent(ev);
            }
            // A fourth element in a row asks for a snapshot of translation and alpha after that
            // event.
            if (e.length > 3) {
                calls.add("x=" + Math.round(view.getTranslationX()) + " alpha=" + view.getAlpha());
            }
        }
        // 500 ms of main-looper time lets the view reach its resting translation before the last
        // entry is logged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        calls.add("x=" + (int) view.getTranslationX());
        return calls;
    }

    @Test
    public void swipeDecisionsSlopFlingDirectionAndRubberBand() {
        View view = new View(RuntimeEnvironment.getApplication());
        // Measured 400 px wide, which gives the dismiss position of 400 and the 15% limit of 60.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), 0);
        // First gesture: from down at 100, a move to 110 is within the slop (x=0, alpha 1.0); 120
        // starts the swipe at 0; at 220 the view is 100 out with alpha 0.5; the quick moves back
        // from 200 to 160 restore it to 0. Second gesture: 120, then 200, then up at 280 within 30
        // ms dismisses it at 400.
        int down = MotionEvent.ACTION_DOWN, move = MotionEvent.ACTION_MOVE, up = MotionEvent.ACTION_UP;
        // Within the 10 px slop nothing moves; past it the view follows and fades. A flick back
        // toward the centre restores it.
        assertEquals("[x=0 alpha=1.0, start@0, x=100 alpha=0.5, restore, x=0]", swipe(true, view, new int[][]{
                {down, 0, 100}, {move, 10, 110, 1}, {move, 20, 120}, {move, 30, 220, 1},
                {move, 300, 200}, {move, 310, 180}, {up, 320, 160}}).toString());
        // A fling to the side it moved to dismisses it once it has slid off.
        assertEquals("[start@0, dismiss@400, x=400]", swipe(true, view, new int[][]{
                {down, 0, 100}, {move, 10, 120}, {move, 20, 200}, {up, 30, 280}}).toString());
        // One that can't be dismissed moves at most 15% of its width, 60 * sin(pi/4) at half of
        // it, and comes back from a fling.
        view.setTranslationX(0);
        // Resets the view, which the previous gesture left dismissed at x=400.
        view.setAlpha(1);
        // The swipe starts at 70, so x=270 is 200 px of drag, half the 400 width: 60 * 0.7071 =
        // 42.4, shown as 42. At 700 the offset is capped at 60, and alpha stays 1.0 throughout.
        assertEquals("[start@0, x=42 alpha=1.0, x=60 alpha=1.0, restore, x=0]", swipe(false, view, new int[][]{
                {down, 0, 50}, {move, 10, 70}, {move, 20, 270, 1}, {move, 30, 700, 1}, {up, 40, 900}}).toString());
    }
}
