/*
 * Tests MainActivity's quick settings, status and launcher info pages and the raise-to-wake
 * service against Robolectric's shadow system services. A test starts the activity and finds a
 * page fragment by class. It then taps or long-presses buttons, or changes system state through
 * settings, broadcasts or shadows. After idling the main looper it reads back the drawable
 * resource id or text each view shows. Telephony tests put a proxy phone service into
 * TelephonyManager's static field, which removeSim clears after every test. Raise-to-wake tests
 * feed sensor events and poll for LOCK broadcasts with real Thread.sleep waits.
 */
package com.renrenex.ClockSkinCoco;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.*;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Kept so tests can drive further lifecycle steps such as pause, resume and destroy after
     * setup.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Looks only at the activity's top-level fragments and fails with the class's simple name if
     * none matches.
     */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    /** The drawable resource an ImageView shows. */
    private static int shown(View root, int id) {
        // Compares by the resource id the shadow drawable was created from, not by drawable
        // object.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void tap(View root, int id) {
        root.findViewById(id).performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles after sending, so receivers registered on the main thread have run before the test
     * asserts.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    @Test
    public void quickSettingsTapsChangeTheSystemAndOpenItsScreens() {
        start();
        View qs = page(QuickSettingsFragment.class).getView();
        // Brightness: five levels from the unset (lowest) one, wrapping round.
        int[][] steps = {{64, R.drawable.ic_bright_25}, {128, R.drawable.ic_bright_med}, {191, R.drawable.ic_bright_75},
                {255, R.drawable.ic_bright_high}, {1, R.drawable.ic_bright_low}};
        // Each tap sets screen_brightness to the next of 64, 128, 191 and 255, then wraps to 1,
        // and the button shows the matching icon.
        for (int[] step : steps) {
            tap(qs, R.id.bright_but);
            assertEquals(step[0], Settings.System.getInt(app.getContentResolver(), "screen_brightness", -1));
            assertEquals(step[1], shown(qs, R.id.bright_but));
        }
        // From the starting ringer mode, one tap on style_1 gives vibrate, as ringerAndAlertCycles
        // shows from normal.
        tap(qs, R.id.notify_send_style_1);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, app.getSystemService(AudioManager.class).getRingerMode());
        // One tap on style_2 moves the alert to its strong step, and the status text names ringer
        // and alert together.
        tap(qs, R.id.notify_send_style_2);
        assertEquals("Vibrate + strong alert", text(qs, R.id.notify_send_status_text));

        // The first tap starts ScreenSensorService and shows the on icon; the second tap stops the
        // same service.
        tap(qs, R.id.system_screenon_guesture);
        assertEquals(ScreenSensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(R.drawable.smart_watch_screenon_guesture_on, shown(qs, R.id.system_screenon_guesture));
        tap(qs, R.id.system_screenon_guesture);
        assertEquals(ScreenSensorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Bluetooth starts off, so the tap turns it on; the Wi-Fi tap, by contrast, leaves Wi-Fi
        // disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        tap(qs, R.id.bt_stat);
        assertEquals(BluetoothAdapter.STATE_ON, BluetoothAdapter.getDefaultAdapter().getState());
        assertEquals(R.drawable.bt_on, shown(qs, R.id.bt_stat));
        tap(qs, R.id.wifi_status);
        assertFalse((app.getSystemService(WifiManager.class)).isWifiEnabled());
        assertEquals(R.drawable.wifi_off, shown(qs, R.id.wifi_status));

        // Long presses and the other buttons open the system screens (latest first).
        qs.findViewById(R.id.bt_stat).performLongClick();
        qs.findViewById(R.id.wifi_status).performLongClick();
        tap(qs, R.id.system_airplane_mode);
        tap(qs, R.id.system_connected_device);
        tap(qs, R.id.mobile_data_settings);
        // getNextStartedActivity pops the newest first: mobile data opens data roaming, connected
        // device opens location, airplane opens airplane settings, then the Wi-Fi and Bluetooth
        // long presses.
        for (String action : new String[]{Settings.ACTION_DATA_ROAMING_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                Settings.ACTION_AIRPLANE_MODE_SETTINGS, Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_BLUETOOTH_SETTINGS}) {
            assertEquals(action, shadowOf(activity).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void iconsFollowTheSystemWithBrightnessAndWifiBands() {
        start();
        View qs = page(QuickSettingsFragment.class).getView();
        ContentResolver resolver = app.getContentResolver();
        // Airplane on, a non-zero location mode and mobile data off; their icons are checked after
        // the brightness loop, whose resumes refresh the page.
        Settings.Global.putInt(resolver, "airplane_mode_on", 1);
        Settings.Secure.putInt(resolver, "location_mode", 3);
        Settings.Global.putInt(resolver, "mobile_data", 0);
        // Band edges: below 60 low, 60 to 119 the 25 icon, 120 to 189 medium, 190 to 249 the 75
        // icon, 250 and up high.
        int[][] brightness = {{59, R.drawable.ic_bright_low}, {60, R.drawable.ic_bright_25}, {119, R.drawable.ic_bright_25},
                {120, R.drawable.ic_bright_med}, {189, R.drawable.ic_bright_med}, {190, R.drawable.ic_bright_75},
                {249, R.drawable.ic_bright_75}, {250, R.drawable.ic_bright_high}};
        for (int[] band : brightness) {
            Settings.System.putInt(resolver, "screen_brightness", band[0]);
            // A pause and resume makes the page read the brightness setting again, since nothing
            // is broadcast for it.
            controller.pause().resume();
            assertEquals("brightness " + band[0], band[1], shown(qs, R.id.bright_but));
        }
        assertEquals(R.drawable.smart_watch_airmode_on, shown(qs, R.id.system_airplane_mode));
        assertEquals(R.drawable.gps_on, shown(qs, R.id.system_connected_device));
        assertEquals(R.drawable.smart_watch_mobile_data_off, shown(qs, R.id.mobile_data_settings));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Sent without a state extra; the enabled flag was set on the adapter's shadow and the
        // icon turns on.
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertEquals(R.drawable.bt_on, shown(qs, R.id.bt_stat));
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Rows are {rssi, icon}: -54 gives 4 bars and -55 only 3, -70 gives 2, -85 and -99 give 1,
        // -100 gives none.
        int[][] rssi = {{-54, R.drawable.wifi_4}, {-55, R.drawable.wifi_3}, {-70, R.drawable.wifi_2},
                {-85, R.drawable.wifi_1}, {-99, R.drawable.wifi_1}, {-100, R.drawable.wifi_0}};
        for (int[] band : rssi) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setRssi(band[0]);
            shadowOf(wifi).setConnectionInfo(info);
            send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            assertEquals("rssi " + band[0], band[1], shown(qs, R.id.wifi_status));
        }
        // Disabling Wi-Fi shows the off icon whatever signal level was last reported.
        wifi.setWifiEnabled(false);
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertEquals(R.drawable.wifi_off, shown(qs, R.id.wifi_status));
    }

    @Test
    public void ringerAndAlertCycles() {
        start();
        View qs = page(QuickSettingsFragment.class).getView();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Starts from normal, so three taps walk vibrate, silent and normal and end back where
        // they began.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Object[][] ringer = {{AudioManager.RINGER_MODE_VIBRATE, "Vibrate + alert", R.drawable.smart_watch_notify_send_style1_selected},
                {AudioManager.RINGER_MODE_SILENT, "Silent + alert", R.drawable.smart_watch_notify_send_style2_selected},
                {AudioManager.RINGER_MODE_NORMAL, "Ring + alert", R.drawable.smart_watch_notify_send_style3_selected}};
        for (Object[] step : ringer) {
            tap(qs, R.id.notify_send_style_1);
            assertEquals(step[0], audio.getRingerMode());
            assertEquals(step[1], text(qs, R.id.notify_send_status_text));
            assertEquals(step[2], shown(qs, R.id.notify_send_style_1));
        }
        // Alert: on -> on with high contrast -> off -> on; NotificationPagerFragment reads turnon.
        Object[][] alert = {{"Ring + strong alert", "true", R.drawable.smart_watch_notification_on},
                {"Ring", "false", R.drawable.smart_watch_notification_off}, {"Ring + alert", "true", R.drawable.smart_watch_notification_on}};
        // The ringer is normal after the first loop, so every status text begins with "Ring"; the
        // strong step keeps turnon at "true".
        for (Object[] step : alert) {
            tap(qs, R.id.notify_send_style_2);
            assertEquals(step[0], text(qs, R.id.notify_send_status_text));
            assertEquals(step[1], prefs.getString("watch.notif.turnon", null));
            assertEquals(step[2], shown(qs, R.id.notify_send_style_2));
        }
    }

    /** A phone service that reports a SIM card. TelephonyManager keeps it in a static field. */
    private static void insertSim() {
        // The proxy answers asBinder with a new Binder and true for any method whose name starts
        // with hasIccCard; every other method gets Boolean false.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sITelephony", Proxy.newProxyInstance(
                ITelephony.class.getClassLoader(), new Class<?>[]{ITelephony.class}, (proxy, method, args) ->
                        method.getName().equals("asBinder") ? new Binder() : method.getName().startsWith("hasIccCard")));
    }

    /**
     * Runs after every test, so the proxy in the static field never reaches a later test.
     */
    @After
    public void removeSim() {
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sITelephony", null);
    }

    private static SignalStrength gsmSignal(int rssi) {
        // Only the GSM part carries a value: the given rssi, bit error rate 0 and timing advance
        // Integer.MAX_VALUE; the other technologies are default.
        return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(rssi, 0, Integer.MAX_VALUE),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr());
    }

    /**
     * Sets an in-service state through the shadow and idles, so listening pages have reacted
     * before the caller continues.
     */
    private TelephonyManager inService() {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(telephony).setServiceState(state);
        idle();
        return telephony;
    }

    /**
     * Depth-first search, children before the view itself; returns the first BatteryPercentageView
     * or null.
     */
    private static BatteryPercentageView battery(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BatteryPercentageView found = battery(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return view instanceof BatteryPercentageView ? (BatteryPercentageView) view : null;
    }

    /**
     * Sticky, so a receiver registered later still gets the latest level; level 150 of scale 200
     * shows as 75%.
     */
    private void sendBattery(int level, int scale) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale));
        idle();
    }

    @Test
    public void statusPageShowsSignalNetworkOperatorPhoneLinkDateAndBattery() {
        // The SIM, the bonded phone and the service state are set before start, so the status page
        // sees them when it first builds.
        insertSim();
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(phone));
        TelephonyManager telephony = inService(); // the first service state comes before the views
        start();
        View status = page(StatusIconFragment.class).getView();
        // At start the bonded device counts as connected; the ACL disconnect below switches the
        // icon.
        assertEquals(R.drawable.phone_connected, shown(status, R.id.bt_phone_stat));
        shadowOf(telephony).setNetworkOperatorName("Wrist Mobile");
        inService();
        // GSM at -95 dBm and LTE data connected give the signal_3 and 4G icons.
        shadowOf(telephony).setSignalStrength(gsmSignal(-95));
        shadowOf(telephony).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        idle();
        assertEquals("Wrist Mobile", text(status, R.id.sim_oprator));
        assertEquals(R.drawable.signal_3, shown(status, R.id.sim_status));
        assertEquals(R.drawable.network_4g, shown(status, R.id.network_stat));
        // Out of service shows no signal and clears the network icon; inService restores service
        // for the rest of the test.
        ServiceState lost = new ServiceState();
        lost.setState(ServiceState.STATE_OUT_OF_SERVICE);
        shadowOf(telephony).setServiceState(lost);
        idle();
        assertEquals(R.drawable.signal_no, shown(status, R.id.sim_status));
        assertNull(((ImageView) status.findViewById(R.id.network_stat)).getDrawable());
        inService();

        send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        assertEquals(R.drawable.phone_disconnect, shown(status, R.id.bt_phone_stat));
        // The expected date is built like the page's: the best pattern for weekday, month and day
        // in the default locale.
        assertEquals(DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEMMMd"), new Date()).toString(),
                text(status, R.id.dayOfWeek));
        sendBattery(150, 200);
        assertEquals("75%", battery(status).getText().toString());

        // Destroyed with the screen off, the pages let go of the phone and of their receivers.
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // After destroy a new operator name and service state are reported; the page still shows
        // the old name because it no longer listens.
        controller.pause().stop().destroy();
        shadowOf(telephony).setNetworkOperatorName("Gone");
        inService();
        assertEquals("Wrist Mobile", text(status, R.id.sim_oprator));
        // No receiver whose class name starts with QuickSettingsFragment's, inner and anonymous
        // classes included, may stay registered.
        for (org.robolectric.shadows.ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(receiver.broadcastReceiver.getClass().getName(), receiver.broadcastReceiver.getClass().getName()
                    .startsWith(QuickSettingsFragment.class.getName()));
        }
    }

    private static int signalLevel(StatusIconFragment status, int dbm, int asu) {
        // Calls the private computeSignalLevel by reflection with true as its first argument, then
        // dBm and asu.
        return ReflectionHelpers.callInstanceMethod(status, "computeSignalLevel", ClassParameter.from(boolean.class, true),
                ClassParameter.from(int.class, dbm), ClassParameter.from(int.class, asu));
    }

    @Test
    public void computeSignalLevelUsesPlatformLevelElseDbmAndAsuBands() {
        insertSim();
        start();
        StatusIconFragment status = page(StatusIconFragment.class);
        // Before any service state the result is 99 whatever the dBm and asu values.
        assertEquals(99, signalLevel(status, -95, 10)); // no service
        TelephonyManager telephony = inService();
        // Before the platform gives a level: the better of the dBm and asu bands.
        int[][] cases = {{-91, 99, 4}, {-98, 2, 3}, {-103, 0, 2}, {-110, 0, 1}, {-111, 0, 0}, {85, 0, 0},
                {-111, 12, 4}, {-111, 8, 3}, {-111, 5, 2}, {-111, 3, 1}, {-111, 2, 0}, {-111, 99, 0}, {-95, 10, 3}};
        // Rows are {dBm, asu, expected}: -91 gives 4, -98 3, -103 2, -110 1, -111 0, and a
        // positive 85 gives 0. Asu 12 gives 4, 8 gives 3, 5 gives 2, 3 gives 1, 2 gives 0, and 99
        // counts as 0. -95 with asu 10 gives 3.
        for (int[] c : cases) {
            assertEquals("dBm " + c[0] + " asu " + c[1], c[2], signalLevel(status, c[0], c[1]));
        }
        // Once the platform gives a level, it wins.
        shadowOf(telephony).setSignalStrength(gsmSignal(-105));
        // After the GSM signal at -105 dBm, the platform's level 1 is returned even for the strong
        // -50 dBm and asu 31, and the icon shows signal_1.
        idle();
        assertEquals(1, signalLevel(status, -50, 31));
        assertEquals(R.drawable.signal_1, shown(status.getView(), R.id.sim_status));
    }

    @Test
    public void batteryColourFollowsTheLevels() {
        start();
        BatteryPercentageView battery = battery(page(StatusIconFragment.class).getView());
        // Rows are {level, ARGB colour}: the text colour changes between 5 and 6 and again between
        // 15 and 16, and stays the same up to 100.
        int[][] levels = {{5, 0xFFF44336}, {6, 0xFFFF9800}, {15, 0xFFFF9800}, {16, 0xFFFFFFFF}, {100, 0xFFFFFFFF}};
        for (int[] level : levels) {
            sendBattery(level[0], 100);
            assertEquals(level[0] + "%", battery.getText().toString());
            assertEquals("level " + level[0], level[1], battery.getCurrentTextColor());
        }
    }

    @Test
    public void launcherInfoOpensSettings() {
        start();
        // Tapping the info page's icon starts SettingsActivity for a result.
        page(LauncherInfoFragment.class).getView().findViewById(R.id.icon).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * Stores the timeout as a string preference, adds a sensor of type 22 to the shadow sensor
     * manager, then creates and starts ScreenSensorService.
     */
    private void raiseToWake(String timeout) {
        prefs.edit().putString("turnOnTimeout", timeout).commit();
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(22));
        Robolectric.buildService(ScreenSensorService.class).create().startCommand(0, 1);
    }

    /** A tilt with the screen on or off; Android turns the screen on for a wake lock. */
    private void tilt(boolean screenOn, float value) {
        PowerManager power = app.getSystemService(PowerManager.class);
        shadowOf(power).setIsInteractive(screenOn);
        ShadowPowerManager.clearWakeLocks();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(22), new float[]{value}).build());
        // Marks the device interactive if it already was or if the sensor event took a wake lock,
        // so later tilts see the resulting state.
        shadowOf(power).setIsInteractive(screenOn || ShadowPowerManager.getLatestWakeLock() != null);
    }

    /** LOCK broadcasts sent so far, waiting up to maxMillis for the expected number. */
    private int locks(int expected, long maxMillis) throws InterruptedException {
        // Every 100 ms of real time it idles the looper and recounts all LOCK broadcasts since the
        // test began, stopping at the expected count or after maxMillis.
        int locks = 0;
        for (long waited = 0; waited <= maxMillis && locks < expected; waited += 100) {
            Thread.sleep(100);
            idle();
            locks = 0;
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                locks += "com.renrenex.ClockSkinCoco.LOCK".equals(intent.getAction()) ? 1 : 0;
            }
        }
        // A LOCK counted while it was being sent reaches its receivers now.
        Thread.sleep(100);
        idle();
        return locks;
    }

    @Test
    public void raiseToWakeLocksAfterTheTimeoutThroughDeviceAdmin() throws InterruptedException {
        start();
        // With timeout "1", a tilt of value 1 with the screen off wakes, and the test waits up to
        // 5 s for a LOCK broadcast.
        raiseToWake("1");
        tilt(false, 1f);
        assertEquals("ClockSkinCoco:wake", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
        assertEquals(1, locks(1, 5000));
        // Not yet a device admin: MainActivity's ScreenControl asks for the rights.
        Intent ask = shadowOf(activity).getNextStartedActivity();
        // The first lock attempt without admin rights starts the add-device-admin screen naming
        // LockAppDeviceAdmin.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        ComponentName admin = new ComponentName(app, ScreenControl.LockAppDeviceAdmin.class);
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // With the admin active, the next tilt leads to a second LOCK broadcast, and the keyguard
        // then reports the device locked.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        tilt(false, 1f);
        assertEquals(2, locks(2, 5000));
        assertTrue((app.getSystemService(KeyguardManager.class)).isDeviceLocked());
    }

    @Test
    public void wakeTimeoutIsCancelledByATouchOrOff() throws InterruptedException {
        start();
        raiseToWake("1");
        // The screen already on, or another tilt value, does not wake.
        tilt(true, 1f);
        assertNull(ShadowPowerManager.getLatestWakeLock());
        tilt(false, 0f);
        assertNull(ShadowPowerManager.getLatestWakeLock());
        // A touch within the timeout keeps the screen on.
        tilt(false, 1f);
        // A touch through the activity right after the wake cancels the pending lock, so no LOCK
        // arrives within 1.5 s.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        idle();
        assertEquals(0, locks(1, 1500));
        // Timeout 0 never locks.
        prefs.edit().putString("turnOnTimeout", "0").commit();
        tilt(false, 1f);
        // With timeout 0 the tilt still takes the wake lock; only the lock is left out.
        assertEquals("ClockSkinCoco:wake", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
        assertEquals(0, locks(1, 1500));
    }
}
