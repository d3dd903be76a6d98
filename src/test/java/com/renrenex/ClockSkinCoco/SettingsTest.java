/*
 * Drives the launcher's settings screen under Robolectric and checks what each setting does to the
 * stored preferences, the dialogs, the started activities and the calls sent to the clock's Lua
 * skin engine. Each test first calls start, which registers a step counter and builds
 * MainActivity, then opens the settings through TestLauncher helpers and closes them so changes
 * take effect. Lua calls are seen only as log lines tagged "Lua", read back by lastLua, and step
 * readings are injected with step. The main field always holds the controller of the latest
 * launcher, so restarted must replace it after every restart.
 */
package com.renrenex.ClockSkinCoco;

import static com.renrenex.ClockSkinCoco.TestLauncher.choose;
import static com.renrenex.ClockSkinCoco.TestLauncher.closeSettings;
import static com.renrenex.ClockSkinCoco.TestLauncher.idle;
import static com.renrenex.ClockSkinCoco.TestLauncher.openSettings;
import static com.renrenex.ClockSkinCoco.TestLauncher.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;
import android.widget.RadioButton;

import com.renrenex.myclockskinApp.widgetprovider.ClockSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Controller of the most recently built launcher; start and restarted overwrite it, and
     * openSettings works on whichever one it holds.
     */
    private ActivityController<MainActivity> main;
    /**
     * One shadow step-counter sensor shared by the whole test, so events sent through step reach
     * the listeners registered for this instance.
     */
    private final Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);

    @Test
    public void unitsFirstEntriesMeanCelsiusAndKilometresForTheClock() {
        start();
        PreferenceFragmentCompat settings = openSettings(main);
        choose(settings, "Skin_Weather_Temp", "false");
        choose(settings, "Skin_Distance_Unit", "false");
        closeSettings(settings, main);
        // With the first entries ("false") chosen, the weather argument starts with "F`" and the
        // step argument ends with "`1"; loadSkin and step(500) are the actions whose Lua calls are
        // captured.
        assertTrue(lastLua("__G__SETWEATHER__", this::loadSkin).startsWith("F`"));
        assertTrue(lastLua("__G__SETSTEPS__", () -> step(500)).endsWith("`1"));

        settings = openSettings(main);
        choose(settings, "Skin_Weather_Temp", "true");
        choose(settings, "Skin_Distance_Unit", "true");
        closeSettings(settings, main);
        // Choosing "true" for both flips the weather prefix to "C`" and the distance flag to "`0";
        // step(600) is a new reading, so the clock gets a fresh step call.
        assertTrue(lastLua("__G__SETWEATHER__", this::loadSkin).startsWith("C`"));
        assertTrue(lastLua("__G__SETSTEPS__", () -> step(600)).endsWith("`0"));
    }

    @Test
    public void weatherLocationsAndHealthOpenTheirDialogs() {
        start();
        PreferenceFragmentCompat settings = openSettings(main);
        settings.findPreference("launchSetting").performClick();
        Dialog locations = ShadowDialog.getLatestDialog();
        // The locations dialog is recognised by its main_text view.
        assertTrue(locations.isShowing() && locations.findViewById(R.id.main_text) != null);

        settings.findPreference("healthSetting").performClick();
        Dialog body = ShadowDialog.getLatestDialog();
        // Before any save the health dialog shows defaults of 160 for height and 10000 for the
        // step target.
        assertEquals("160", text(body, R.id.heigth_text));
        assertEquals("10000", text(body, R.id.steptarget_text));
        ((EditText) body.findViewById(R.id.heigth_text)).setText("182");
        ((EditText) body.findViewById(R.id.weight_text)).setText("75");
        ((EditText) body.findViewById(R.id.steptarget_text)).setText("8000");
        ((RadioButton) body.findViewById(R.id.gender_female)).setChecked(true);
        body.findViewById(R.id.save).performClick();
        // A valid save closes the dialog; the female button is stored as body_gender 1, and all
        // four values are stored as ints, not strings.
        assertFalse(body.isShowing());
        assertEquals("182 75 8000 1", prefs().getInt("body_height", 0) + " " + prefs().getInt("body_weight", 0)
                + " " + prefs().getInt("step_target", 0) + " " + prefs().getInt("body_gender", 0));
    }

    @Test
    public void skinSettingsOpenTheSkinChooserAndTheScaleDialogOnTheClock() {
        MainActivity activity = start();
        PreferenceFragmentCompat settings = openSettings(main);
        settings.findPreference("setskin").performClick();
        // idle lets the click's posted work run before the started activity is read.
        idle();
        assertEquals(new ComponentName(activity, ClockSelectActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());

        settings.findPreference("skinprefs").performClick();
        idle();
        Dialog scale = ShadowDialog.getLatestDialog();
        assertTrue(scale.isShowing() && scale.findViewById(R.id.linearLayout) != null);
    }

    @Test
    public void pedometerResetAndHeartRateReachTheClock() {
        Sensor heartRate = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
        // The heart-rate sensor is added before start, the same way start adds the step counter.
        sensors().addSensor(heartRate);
        start();
        // A reading of 500 before the reset; the reset makes it the new zero.
        step(500);
        PreferenceFragmentCompat settings = openSettings(main);
        settings.findPreference("resetpedometer").performClick();
        assertEquals("Step counter is reset.", ShadowToast.getTextOfLatestToast());
        choose(settings, "sp_clock_skin_hr", "true");
        closeSettings(settings, main);

        // Counted from the reset on: 10 steps.
        assertTrue(lastLua("__G__SETSTEPS__", () -> step(510)).startsWith("10`"));
        // Any registered listener may carry the heart-rate sensor, so every one is checked and the
        // results are ORed.
        boolean listening = false;
        for (SensorEventListener listener : sensors().getListeners()) {
            listening |= sensors().hasListener(listener, heartRate);
        }
        assertTrue(listening);
    }

    @Test
    public void restartAndDpiSettingsRestartTheLauncherWithTheDpi() {
        MainActivity activity = start();
        int standard = activity.getResources().getConfiguration().densityDpi;
        PreferenceFragmentCompat settings = openSettings(main);
        settings.findPreference("restart").performClick();
        // The restart setting finishes the launcher at once; restarted builds the new one from the
        // intent it started.
        assertTrue(activity.isFinishing());
        activity = restarted(settings);
        // WatchApp.getMainActivity must point at the new instance, not at the finished one.
        assertSame(activity, WatchApp.getMainActivity());

        settings.findPreference("app_dpi_override").performClick();
        // Turning the override on alone does not restart; picking a value does.
        assertFalse(activity.isFinishing());
        // choose returns the picked preference, whose summary shows the chosen dpi.
        assertEquals("240", choose(settings, "app_dpi_value", "240").getSummary().toString());
        assertTrue(activity.isFinishing());
        activity = restarted(settings);
        assertEquals(240, activity.getResources().getConfiguration().densityDpi);
        // A second click turns the override off and restarts again, back at the density read at
        // the first start.
        settings.findPreference("app_dpi_override").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(standard, restarted(settings).getResources().getConfiguration().densityDpi);
    }

    @Test
    public void exitAndUninstallActAfterAConfirm() {
        MainActivity activity = start();
        PackageManager pm = activity.getPackageManager();
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ComponentName launcher = new ComponentName(activity, MainActivity.class);
        // Registers the launcher as the preferred home activity so the exit path can be seen
        // clearing it.
        pm.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null, launcher);
        PreferenceFragmentCompat settings = openSettings(main);

        settings.findPreference("uninstall").performClick();
        // Negative on the uninstall confirm leaves the launcher component enabled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(launcher));
        settings.findPreference("exit").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // After a confirmed exit the package owns no preferred activities, so home is no longer
        // bound to the launcher.
        assertEquals(0, pm.getPreferredActivities(new ArrayList<>(), new ArrayList<>(), activity.getPackageName()));

        // Started again, from the home button.
        activity = start();
        settings.findPreference("uninstall").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A confirmed uninstall disables the launcher component and finishes the activity.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(launcher));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unitChecksReadTheStoredTextAndKeepTheLastValueWhenNoneIsStored() {
        String[] keys = {"Skin_Weather_Temp", "Skin_Distance_Unit"};
        BooleanSupplier[] checks = {SettingsFragment::isCelsius, SettingsFragment::isKilometres};
        for (int i = 0; i < keys.length; i++) {
            // "TRUE" counts as true, so the text check ignores case.
            prefs().edit().putString(keys[i], "TRUE").commit();
            assertTrue(checks[i].getAsBoolean());
            prefs().edit().remove(keys[i]).commit();
            // With the key removed the check returns the value it last read.
            assertTrue(checks[i].getAsBoolean());
            prefs().edit().putString(keys[i], "yes").commit();
            // Any other text, such as "yes", reads as false, and removing the key then keeps that
            // false.
            assertFalse(checks[i].getAsBoolean());
            prefs().edit().remove(keys[i]).commit();
            assertFalse(checks[i].getAsBoolean());
        }
        // The settings screen stores the first entries until another is chosen.
        start();
        openSettings(main);
        assertTrue(SettingsFragment.isCelsius() && SettingsFragment.isKilometres());
    }

    @Test
    public void bodySettingsWithAnEmptyEntryStoreNothing() {
        start();
        PreferenceFragmentCompat settings = openSettings(main);
        settings.findPreference("healthSetting").performClick();
        Dialog body = ShadowDialog.getLatestDialog();
        ((EditText) body.findViewById(R.id.heigth_text)).setText("170");
        ((EditText) body.findViewById(R.id.weight_text)).setText("");
        body.findViewById(R.id.save).performClick(); // refused: the dialog stays open
        assertTrue(body.isShowing());
        // With one field empty none of the three body values is stored, not even the valid height.
        assertFalse(prefs().contains("body_height") || prefs().contains("body_weight") || prefs().contains("step_target"));

        settings.findPreference("healthSetting").performClick();
        // Reopened, the dialog shows the default 160 again, not the refused 170.
        assertEquals("160", text(ShadowDialog.getLatestDialog(), R.id.heigth_text));
    }

    @Test
    public void storedDpiIsAppliedAtStartOnlyWhenOverridden() {
        int standard = start().getResources().getConfiguration().densityDpi;
        // A stored value alone is ignored while the override is off.
        prefs().edit().putString("app_dpi_value", "320").commit();
        assertEquals(standard, start().getResources().getConfiguration().densityDpi);
        // The override with no stored value also keeps the standard density.
        prefs().edit().putBoolean("app_dpi_override", true).remove("app_dpi_value").commit();
        assertEquals(standard, start().getResources().getConfiguration().densityDpi);
        prefs().edit().putString("app_dpi_value", "320").commit();
        MainActivity activity = start();
        assertEquals(320, activity.getResources().getConfiguration().densityDpi);
        // Both the configuration and the display metrics carry the overridden dpi.
        assertEquals(320, activity.getResources().getDisplayMetrics().densityDpi);
    }

    // --- helpers

    private MainActivity start() {
        // The step counter is added before the activity is built, so it already exists when the
        // activity starts.
        sensors().addSensor(stepCounter);
        // setup runs the activity through create, start and resume; idle then drains work posted
        // on the main looper.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    /** The launcher started again with the intent the settings started it with. */
    private MainActivity restarted(PreferenceFragmentCompat settings) {
        // The settings activity's next started intent is consumed here, so each restart intent can
        // be read only once.
        Intent intent = shadowOf(settings.getActivity()).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return main.get();
    }

    private static ShadowSensorManager sensors() {
        // Shadow of the application's sensor manager, where sensors are added and events are sent.
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    private void step(float count) {
        // A step-counter event carries the cumulative count in values[0], stamped with the current
        // nanoTime.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(stepCounter).setValues(new float[]{count}).setTimestamp(System.nanoTime()).build());
    }

    /** The skin engine asks for the clock's data when it has loaded a skin. */
    private void loadSkin() {
        // initWatch is static, so no fragment instance is needed to trigger the data calls.
        CocosClockFragment.initWatch();
    }

    /** The argument of the last call of that Lua function made by the action. */
    private static String lastLua(String function, Runnable action) {
        // The log is reset first, so only lines made by this action are scanned.
        ShadowLog.reset();
        action.run();
        idle();
        String last = null;
        // Each matching line is the function name, a space, then the argument; the loop keeps the
        // last match, so "__G__SETSKIN__ gamma.watch" with function "__G__SETSKIN__" yields
        // "gamma.watch".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Lua")) {
            if (item.msg.startsWith(function + " ")) {
                last = item.msg.substring(function.length() + 1);
            }
        }
        // Fails the test when the action made no such call, so callers never get null.
        assertNotNull(function + " was not called", last);
        return last;
    }

    private static String text(Dialog dialog, int id) {
        // Assumes the view with that id is an EditText and returns its current text.
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }
}
