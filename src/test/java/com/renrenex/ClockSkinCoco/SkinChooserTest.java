/*
 * Tests the skin chooser gallery and the skin scale dialog by making real skins on external
 * storage and driving MainActivity, ClockSelectActivity and SettingsActivity under Robolectric.
 * Skins are made either as folders holding clock_skin_model.png or as archives with one preview
 * entry, and the gallery's labels are read through its adapter. A chosen skin returns to
 * MainActivity as an activity result that the test delivers by hand; its effects are then checked
 * in the default shared preferences and in the "Lua" log lines, which lua joins in order. The main
 * looper is idled after each action so posted work finishes before the asserts.
 */
package com.renrenex.ClockSkinCoco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renrenex.myclockskinApp.widgetprovider.ClockSelectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Skins are made in <external storage>/ClockSkin, the folder the chooser scans. */
@RunWith(RobolectricTestRunner.class)
public class SkinChooserTest {
    /**
     * The launcher built by start; openChooser reads the chooser intent it started.
     */
    private MainActivity activity;
    /**
     * The ClockSkin folder in which every test skin is made.
     */
    private File skins;
    private SharedPreferences prefs;

    @Before
    public void grantStorage() {
        // Granted before each test, since the gallery reads its skins from external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        skins = new File(Environment.getExternalStorageDirectory(), "ClockSkin");
        // mkdirs also creates missing parents and does nothing when the folder already exists.
        skins.mkdirs();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aTappedSkinIsSetOnTheClock() throws IOException {
        start();
        folderSkin("alpha");
        zipSkin("beta.zip", "beta/clock_skin_model.png");
        File gamma = zipSkin("gamma.watch", "preview.jpg");
        // An old modification time, so the later check can tell that choosing the skin changed it.
        gamma.setLastModified(1000000000000L);

        ShadowActivity.IntentForResult opened = openChooser();
        ClockSelectActivity chooser = Robolectric.buildActivity(ClockSelectActivity.class, opened.intent).setup().get();
        ClickableViewPager gallery = chooser.findViewById(R.id.clock_gallery);
        // Three skins plus the built-in entry at position 0 give four pages.
        assertEquals(4, gallery.getAdapter().getCount());
        // Position 3 is gamma.watch, the third skin after the built-in one; false skips the scroll
        // animation.
        gallery.setCurrentItem(3, false);
        tap(gallery);

        assertTrue(chooser.isFinishing());
        // Robolectric does not route the chooser's result back by itself, so it is handed to the
        // launcher here with the chooser's code and intent.
        shadowOf(activity).receiveResult(opened.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
        assertEquals("gamma.watch", prefs.getString("watch_path", null));
        // Gallery position 3 is stored as index "4".
        assertEquals("4", prefs.getString("watch_index", null));
        // Choosing a skin updates its file's modification time.
        assertTrue(gamma.lastModified() > 1000000000000L);
        // The skin engine is told the skin's file name, not its full path.
        assertTrue(lua().contains("__G__SETSKIN__ gamma.watch\n"));
    }

    @Test
    public void aSkinDeletedInTheGalleryIsGoneWithItsFiles() throws IOException {
        start();
        File alpha = folderSkin("alpha");
        new File(alpha, "sub").mkdir();
        // A file in a subfolder checks that deletion removes the folder with everything inside it.
        write(new File(alpha, "sub/hand.png"));
        folderSkin("beta");
        ClickableViewPager gallery = gallery(openChooserActivity());
        // the first skin after the built-in one
        gallery.setCurrentItem(1, false);
        idle();
        // shownPage searches only the pages the gallery has attached, so the gallery is moved onto
        // alpha first.
        shownPage(gallery, "alpha").findViewById(R.id.delete_clock).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(alpha.exists());
        assertTrue(new File(skins, "beta/clock_skin_model.png").exists());
        // The deleted skin keeps its page, relabelled "deleted", so the other positions do not
        // shift.
        assertEquals(Arrays.asList("", "deleted", "beta"), names(gallery));
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp-round")
    public void theScaleDialogPreviewsAndSavesTheSkinSettings() {
        // A stored offset of 10 shows "Scale: 20 %" with progress 22: the percent is twice the
        // offset and the progress is the offset plus 12.
        prefs.edit().putString("sp_clock_skin_size_offset", "10").apply();
        start();
        Dialog dialog = openScaleDialog();
        // a finger reaches both toggles
        assertTrue(dialog.findViewById(R.id.display).getWidth() >= 48);
        assertTrue(dialog.findViewById(R.id.sort).getWidth() >= 48);
        TextView text = dialog.findViewById(R.id.scaleText);
        SeekBar bar = dialog.findViewById(R.id.scaleBar);
        assertEquals("Scale: 20 %", text.getText().toString());
        assertEquals(22, bar.getProgress());

        // Dragging to the start gives progress 0, so offset -12, "-24 %" and a previewed factor of
        // 1 - 0.24 = 0.76.
        drag(bar, false);
        assertEquals(0, bar.getProgress());
        assertEquals("Scale: -24 %", text.getText().toString());
        assertTrue(lua().endsWith("__G__SETSCALE__ 0.76\n"));
        // heart turns heart rate on, two fullscreen clicks save "2" and one display click saves
        // "2", all written only on save.
        dialog.findViewById(R.id.heart).performClick();
        dialog.findViewById(R.id.fullscreen).performClick();
        dialog.findViewById(R.id.fullscreen).performClick();
        dialog.findViewById(R.id.display).performClick();
        dialog.findViewById(R.id.save).performClick();
        idle();

        // Save closes the dialog and stores the offset -12 that the drag reached.
        assertFalse(dialog.isShowing());
        assertEquals("-12", prefs.getString("sp_clock_skin_size_offset", null));
        assertEquals("2", prefs.getString("sp_clock_skin_display", null));
        assertEquals("true", prefs.getString("sp_clock_skin_hr", null));
        assertEquals("2", prefs.getString("sp_clock_skin_fullscreen", null));
        // Display and fullscreen reach the engine only on save, in that order, after the scale
        // preview.
        assertTrue(lua().endsWith("__G__SETDISPLAY__ 2\n__G__SETFULLSCREEN__ 2\n"));
    }

    @Test
    public void skinsAreListedByNameOrNewestFirstAndOtherFilesSkipped() throws IOException {
        start();
        // Each skin gets a distinct modification time so the two sort orders differ.
        zipSkin("A.zip", "clock_skin_model.png").setLastModified(3000000000000L);
        folderSkin("b_folder").setLastModified(1000000000000L);
        zipSkin("C.watch", "preview.jpg").setLastModified(4000000000000L);
        zipSkin("d.face", "preview.png").setLastModified(2000000000000L);
        // A plain text file is not a skin and is left out of the list.
        write(new File(skins, "notes.txt"));
        // The default order is by name ignoring case, A, b, C, d, after the built-in entry.
        assertEquals(Arrays.asList("", "A.zip", "b_folder", "C.watch", "d.face"), names(gallery(openChooserActivity())));

        prefs.edit().putString("sp_clock_skin_sort", "2").apply();
        // Sort "2" lists newest first by the times set above: C, A, d, b.
        assertEquals(Arrays.asList("", "C.watch", "A.zip", "d.face", "b_folder"), names(gallery(openChooserActivity())));
    }

    @Test
    public void theGalleryStartsOnTheStoredSkinElseOnDefaultWatch() throws IOException {
        start();
        folderSkin("alpha");
        zipSkin("beta.watch", "preview.jpg");
        prefs.edit().putString("watch_path", "beta.watch").apply();
        // Built-in at 0, alpha at 1, beta.watch at 2, so the stored path selects position 2.
        assertEquals(2, gallery(openChooserActivity()).getCurrentItem());

        zipSkin("default.watch", "preview.jpg");
        prefs.edit().remove("watch_path").apply();
        ClickableViewPager gallery = gallery(openChooserActivity());
        // Once default.watch exists the list has no built-in empty entry.
        assertEquals(Arrays.asList("alpha", "beta.watch", "default.watch"), names(gallery));
        // With no stored path the gallery opens on default.watch.
        assertEquals(2, gallery.getCurrentItem());
    }

    @Test
    public void cancelAndScreenOffRestoreTheOldScale() {
        prefs.edit().putString("sp_clock_skin_size_offset", "10").apply();
        start();
        Dialog dialog = openScaleDialog();
        // Dragging to the end gives progress 24, "+24 %" and a previewed factor of 1.24.
        drag(dialog.findViewById(R.id.scaleBar), true);
        assertEquals("Scale: 24 %", ((TextView) dialog.findViewById(R.id.scaleText)).getText().toString());
        assertTrue(lua().endsWith("__G__SETSCALE__ 1.24\n"));
        dialog.findViewById(R.id.cancel).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Cancel sends the old factor 1.2 (offset 10, 20 %) again and leaves the stored offset
        // unchanged.
        assertTrue(lua().endsWith("__G__SETSCALE__ 1.2\n"));
        assertEquals("10", prefs.getString("sp_clock_skin_size_offset", null));

        dialog = openScaleDialog();
        drag(dialog.findViewById(R.id.scaleBar), false);
        assertTrue(lua().endsWith("__G__SETSCALE__ 0.76\n"));
        // A screen-off broadcast closes the dialog and restores 1.2 just as cancel does.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(lua().endsWith("__G__SETSCALE__ 1.2\n"));

        // Left by the skin button or by back, it no longer answers a screen off.
        openScaleDialog().findViewById(R.id.changeSkin).performClick();
        openScaleDialog().onBackPressed();
        idle();
        // Clearing the log after both dialogs have closed means any later Lua line can come only
        // from the broadcast.
        ShadowLog.clear();
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // An empty log shows that no closed dialog still reacts to the screen off.
        assertEquals("", lua());
    }

    @Test
    public void scaleDialogSortFullscreenResetAndChangeSkin() {
        // A stored Lua memory for the current skin lets the reset be seen clearing it.
        prefs.edit().putString("watch_path", "gamma.watch").putString("Lua_memory_gamma.watch", "score=3")
                .putString("sp_clock_skin_fullscreen", "2").apply();
        start();
        Dialog dialog = openScaleDialog();
        dialog.findViewById(R.id.sort).performClick();
        // The sort toggle is stored as soon as it is clicked, before any save.
        assertEquals("2", prefs.getString("sp_clock_skin_sort", null));
        dialog.findViewById(R.id.fullscreen).performClick();
        dialog.findViewById(R.id.save).performClick();
        idle();
        // From a stored "2", one fullscreen click saves "0".
        assertEquals("0", prefs.getString("sp_clock_skin_fullscreen", null));

        dialog = openScaleDialog();
        assertTrue(((android.widget.ToggleButton) dialog.findViewById(R.id.sort)).isChecked()); // by date, as saved
        // resetCache empties that skin's Lua memory and tells the engine to reset the skin by its
        // name.
        dialog.findViewById(R.id.resetCache).performClick();
        idle();
        assertEquals("", prefs.getString("Lua_memory_gamma.watch", null));
        assertTrue(lua().endsWith("__G__RESETSKIN__ gamma.watch\n"));

        dialog = openScaleDialog();
        dialog.findViewById(R.id.changeSkin).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Change skin closes the dialog and starts the chooser for a result.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ClockSelectActivity.class.getName(), chooser.getComponent().getClassName());
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ShadowActivity.IntentForResult openChooser() {
        // runSetSkin is static; the launcher starts the chooser for a result, which is then read
        // from the launcher's shadow.
        CocosClockFragment.runSetSkin();
        idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private ClockSelectActivity openChooserActivity() {
        return Robolectric.buildActivity(ClockSelectActivity.class, openChooser().intent).setup().get();
    }

    /** As the user opens it: the "skinprefs" setting. */
    private Dialog openScaleDialog() {
        // A fresh settings activity on each call, so each call opens a new settings screen and a
        // new dialog.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container))
                .findPreference("skinprefs").performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static ClickableViewPager gallery(ClockSelectActivity chooser) {
        return chooser.findViewById(R.id.clock_gallery);
    }

    private static View shownPage(ClickableViewPager gallery, String name) {
        for (int i = 0; i < gallery.getChildCount(); i++) {
            View page = gallery.getChildAt(i);
            if (name.contentEquals(((TextView) page.findViewById(R.id.folder_name)).getText())) {
                return page;
            }
        }
        throw new AssertionError("no page " + name);
    }

    private static View page(ClickableViewPager gallery, int position) {
        // instantiateItem on a throwaway container builds any page without scrolling, so names can
        // read pages the gallery has not attached.
        return (View) gallery.getAdapter().instantiateItem(new FrameLayout(gallery.getContext()), position);
    }

    private static List<String> names(ClickableViewPager gallery) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
            names.add(((TextView) page(gallery, i).findViewById(R.id.folder_name)).getText().toString());
        }
        return names;
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart form a tap on the pager.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        // Time is advanced by a second so work the tap posts with a delay also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Drags the scale bar's thumb to its start or its end. */
    private static void drag(SeekBar bar, boolean toEnd) {
        long now = SystemClock.uptimeMillis();
        // The thumb is pressed at the middle and moved to an edge, where the progress reaches its
        // minimum or maximum.
        float x = toEnd ? bar.getWidth() : 0;
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private File folderSkin(String name) throws IOException {
        File folder = new File(skins, name);
        folder.mkdirs();
        write(new File(folder, "clock_skin_model.png"));
        return folder;
    }

    private File zipSkin(String name, String preview) throws IOException {
        File file = new File(skins, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Each archive holds only the named entry with three bytes;
            // "beta/clock_skin_model.png" shows that an entry inside a folder also makes a listed
            // skin.
            zip.putNextEntry(new ZipEntry(preview));
            zip.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    private static void write(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
    }

    private static String lua() {
        StringBuilder calls = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Lua")) {
            // Each call becomes one line ending in a newline, so tests can match the latest calls
            // with endsWith.
            calls.append(item.msg).append('\n');
        }
        return calls.toString();
    }

    private static void idle() {
        // idle runs only tasks that are already due; tap uses idleFor to run delayed ones as well.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
