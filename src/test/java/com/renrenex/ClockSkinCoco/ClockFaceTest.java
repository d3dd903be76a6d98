/*
 * Starts MainActivity under Robolectric and checks what the clock fragment pushes to a loaded
 * skin, and what the skin's static calls on CocosClockFragment do in the launcher. The pushes are
 * read back from log lines tagged "Lua". Inputs come from default shared preferences, system
 * settings, a sticky battery broadcast, shadowed sensors and an in-memory calendar provider. After
 * each trigger the main looper is idled so that posted work has run before anything is asserted.
 * The default time zone and the provider's rows are shared by all tests, so restore puts both back
 * after each one.
 */
package com.renrenex.ClockSkinCoco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.renrenex.myclockskinApp.widgetprovider.CalendarEvents;
import com.renrenex.myclockskinApp.widgetprovider.ClockSelectActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The clock face gets the watch's state, and the skin's calls reach the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ClockFaceTest {
    /**
     * One hour in milliseconds, used to place calendar events relative to local midnight.
     */
    private static final long HOUR = 3600000L;
    /**
     * Captured when the test instance is built, before localNoon can replace the default, so
     * restore can put it back.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The shadowed sensor manager: sensors added to it through addSensor are the ones the activity
     * can register for.
     */
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

    @After
    public void restore() {
        // localNoon changes the process-wide default zone, which would otherwise shift every later
        // test's dates.
        TimeZone.setDefault(timeZone);
        // rows is static and read by every provider instance, so events from one test would
        // otherwise reach the next.
        Events.rows.clear();
    }

    @Test
    public void clockPagePushesTheWatchStateWhenTheSkinStarts() {
        // Display mode "2" is what the touch below wakes the face to, while alwayson makes it
        // begin in the ambient value.
        prefs().putString("sp_clock_skin_display", "2").putString("Skin_Weather_Temp", "true").putBoolean("alwayson", true)
                .putString("sp_clock_skin_weather", "21`32`07:01`19:02`180`12`60`1013`48.85`2.35`25`15`Sunny`32").commit();
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        Settings.System.putInt(app.getContentResolver(), "heart_rate", 64);
        // A level of 40 on a scale of 50 is the 80 that SETINFOS carries.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        MainActivity activity = start();
        assertTrue(activity.getListFragment().isOnClockPage());

        CocosClockFragment.initWatch(); // what a skin calls once it is loaded
        idle();

        assertEquals("1`1", lua("__G__SETSELECT__"));
        assertEquals("3", lua("__G__SETDISPLAY__")); // always on, untouched: ambient
        assertEquals("Paris`0`London`-1`New York`-6`Moscow`6", lua("__G__SETLOCATION__"));
        long now = System.currentTimeMillis();
        // The infos hold the heart_rate setting, the 24-hour setting, today's day and month names,
        // and the battery percentage. The names are formatted from a fresh now, so a run that
        // crosses midnight could see them differ.
        assertEquals("64`24H`" + new SimpleDateFormat("EEEE").format(now) + "`" + new SimpleDateFormat("MMMM").format(now)
                + "`80`true", lua("__G__SETINFOS__"));
        assertEquals("C`21`32`07:01`19:02`180`12`60`1013`48.85`2.35`25`15`Sunny`32", lua("__G__SETWEATHER__"));
        // No calendar provider holds events here, so the memory string starts with cex=false and
        // an empty first slot.
        assertTrue(lua("__G__SETMEMORY__").startsWith("cex=false  c1i=0 c1t=''"));
        // Only the count is checked, because it is compared with the static steps field, whatever
        // earlier sensing left there.
        assertTrue(lua("__G__SETSTEPS__").startsWith(CocosClockFragment.steps + "`"));
        // alwayson keeps the screen on through the window flag.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // a touch wakes the face from ambient to its display mode
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 160, 0));
        idle();
        assertEquals("2", lua("__G__SETDISPLAY__"));

        // weather found before any forecast came: the defaults
        activity.sendBroadcast(new Intent("com.example.ClockSkinCoco.WEATHER.FOUND"));
        idle();
        // Only the fixed default prefix is compared; whatever follows it is left open.
        assertTrue(lua("__G__SETWEATHER__").startsWith("C`0`0`-`-`0`0`0`0`45.00`45.00`0`0`-`1`"));
    }

    @Test
    public void skinCallsReachTheLauncher() throws Exception {
        // The stored "1" comes back unchanged from getFullscreen.
        prefs().putString("sp_clock_skin_fullscreen", "1").commit();
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity shadow = shadowOf(launcher.get());

        // The day and month lists are Lua table sources that begin with Sunday and January.
        assertTrue(CocosClockFragment.getDays().startsWith("dayList = {'Sunday','Monday','Tuesday',"));
        assertTrue(CocosClockFragment.getMonths().startsWith("monthList = {'January','February','March',"));
        // Skins are looked up under the external storage root, in its ClockSkin folder.
        assertEquals(Environment.getExternalStorageDirectory().getPath(), CocosClockFragment.getPath());
        assertEquals("1", CocosClockFragment.getFullscreen());
        // No .watch file exists yet, so the skin name is empty until default.watch is created.
        assertEquals("", CocosClockFragment.getSkin());
        assertTrue(new File(CocosClockFragment.getPath() + "/ClockSkin/default.watch").createNewFile());
        assertEquals("default.watch", CocosClockFragment.getSkin());

        // Memory is kept per skin: the string saved while default.watch is the skin is no longer
        // seen once other.watch is chosen.
        CocosClockFragment.saveMemory("alarm=7");
        assertEquals("alarm=7", CocosClockFragment.loadMemory());

        // runSetSkin opens the skin list; the skin picked there is loaded and has its own memory
        CocosClockFragment.runSetSkin();
        idle();
        ShadowActivity.IntentForResult select = shadow.getNextStartedActivityForResult();
        assertEquals(ClockSelectActivity.class.getName(), select.intent.getComponent().getClassName());
        // The result is delivered while the launcher is stopped, as when the picker covers it; the
        // skin change is checked only after the restart and resume.
        launcher.pause().stop(); // the skin list covers the launcher
        // The picker's result carries the chosen position and the file name under "path".
        shadow.receiveResult(select.intent, Activity.RESULT_OK, new Intent().putExtra("position", 2).putExtra("path", "other.watch"));
        launcher.restart().resume();
        idle();
        assertEquals("other.watch", lua("__G__SETSKIN__"));
        // Clears the log so the SETINFOS found below can only come from the new skin's initWatch.
        ShadowLog.clear();
        CocosClockFragment.initWatch(); // the new skin asks for the state
        idle();
        assertNotNull(lua("__G__SETINFOS__"));
        assertEquals("other.watch", CocosClockFragment.getSkin());
        assertEquals("", CocosClockFragment.loadMemory());

        CocosClockFragment.runSetScale("1.0");
        idle();
        // runSetScale shows a dialog; only its being shown is checked, not its content.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ShadowLog.clear();
        // A forced update shows up as a "weather" log line beginning with "update, force=true".
        CocosClockFragment.updateWeather();
        idle();
        // Any matching line passes; other weather lines may come before or after it.
        boolean forced = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("weather")) {
            forced |= item.msg.startsWith("update, force=true");
        }
        assertTrue(forced);
    }

    @Test
    public void launchActionForms() {
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);

        // A "package/class" action starts that component directly.
        assertEquals(new ComponentName("com.example.todo", "com.example.todo.Main"),
                launched(shadow, "com.example.todo/com.example.todo.Main").getComponent());
        // voice_search and w_agenda are names mapped to fixed components.
        assertEquals(new ComponentName("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.VoiceSearchActivity"),
                launched(shadow, "voice_search").getComponent());
        assertEquals(new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity"),
                launched(shadow, "w_agenda").getComponent());
        // This wearable settings component is replaced by the plain system settings action.
        assertEquals(Settings.ACTION_SETTINGS,
                launched(shadow, "com.google.android.apps.wearable.settings/com.google.android.clockwork.settings.MainSettingsActivity").getAction());
        assertEquals(SettingsActivity.class.getName(), launched(shadow, SettingsActivity.class.getName()).getComponent().getClassName());
        // An unknown class starts nothing, so the shadow's queue of started activities is empty
        // and null comes back.
        assertNull(launched(shadow, "no.such.Activity"));
    }

    @Test
    public void stepCounterStepsReachTheSkin() {
        Sensor counter = addSensor(Sensor.TYPE_STEP_COUNTER);
        // Skin_Distance_Unit "true" gives kilometres and a unit flag of 0 in the fifth field.
        prefs().putInt("body_height", 180).putInt("body_weight", 75).putInt("step_target", 8000)
                .putString("Skin_Distance_Unit", "true").commit();
        start();

        sense(counter, 1234);

        assertEquals(1234, CocosClockFragment.steps);
        // The fields are steps, kcal, distance, target and unit flag. 0.921798 km is 1234 steps of
        // 74.7 cm each, which is 0.415 of the 180 cm height.
        assertEquals("1234`55`0.921798`8000`0", lua("__G__SETSTEPS__")); // 180 cm, 75 kg: 0.92 km, 55 kcal
    }

    @Test
    public void stepsAcrossADayChangeAndACounterReset() {
        Sensor counter = addSensor(Sensor.TYPE_STEP_COUNTER);
        // The stored day is compared with the day of the month, so any other day number marks a
        // new day.
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        // Picks a day number that differs from today in every month.
        String otherDay = today.equals("1") ? "2" : "1";
        // a new day starts at the counter's first value
        prefs().putString("sp_clock_lastday", otherDay).putString("sp_clock_laststeps", "500")
                .putString("sp_clock_lastcurrent", "5000.0").commit();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // The first reading of a new day becomes the base: 5200 gives 0 steps, and 5300 then gives
        // 5300 − 5200 = 100.
        sense(counter, 5200);
        assertEquals(0, CocosClockFragment.steps);
        sense(counter, 5300);
        assertEquals(100, CocosClockFragment.steps);
        assertEquals(today, stored("sp_clock_lastday"));
        assertEquals("5200", stored("sp_clock_laststeps"));
        assertEquals("5300.0", stored("sp_clock_lastcurrent"));

        // after a restart the counter begins again at 0: the day's steps go on from 100
        first.pause().stop().destroy();
        start();
        // 10 is below the stored last reading of 5300, so the base becomes 5200 − 5300 = −100 and
        // 10 counts as 110. The stored −100 holds for later readings, so 20 gives 120.
        sense(counter, 10);
        assertEquals(110, CocosClockFragment.steps);
        sense(counter, 20);
        assertEquals(120, CocosClockFragment.steps);
        assertEquals("-100", stored("sp_clock_laststeps"));
    }

    @Test
    public void stepsDistanceAndCaloriesForBothGendersAndUnits() {
        Sensor counter = addSensor(Sensor.TYPE_STEP_COUNTER);
        prefs().putInt("body_height", 170).putInt("body_weight", 70).commit();
        // The same fragment is reused; only the preferences change between the four checks.
        CocosClockFragment clock = start().getClockFragment();
        // One reading of 10000 steps on a 170 cm, 70 kg body serves all four cases.
        sense(counter, 10000);

        // 7.055 km is 10000 steps of 70.55 cm (0.415 of the height) for gender 0, and 7.021 km is
        // 10000 steps of 70.21 cm (0.413) for gender 1. Calories follow the distance: 390 against
        // 388.
        assertSteps(clock, 0, "true", "390", 7.055, "0");
        assertSteps(clock, 1, "true", "388", 7.021, "0");
        // With "false" the distance is given in miles (km × 0.621371), the calories stay the same
        // and the unit flag becomes 1.
        assertSteps(clock, 0, "false", "390", 7.055 * 0.621371, "1");
        assertSteps(clock, 1, "false", "388", 7.021 * 0.621371, "1");
    }

    @Test
    public void heartRateReachesTheSkin() {
        Sensor heart = addSensor(Sensor.TYPE_HEART_RATE);
        prefs().putString("sp_clock_skin_hr", "true").commit();
        start();

        sense(heart, 72);

        assertEquals("72", lua("__G__SETHEARTRATE__"));
        // The sensed rate is also the first infos field, which the first test fills from the
        // heart_rate setting.
        assertTrue(lua("__G__SETINFOS__").startsWith("72`"));
    }

    @Test
    public void todaysCalendarEventsReachTheSkin() {
        // localNoon makes the local time noon now, so midnight is the start of the local day and
        // event hours below are local clock hours.
        long midnight = localNoon() - 12 * HOUR;
        // 06:00 to 18:00 today contains noon, so this is the first event.
        Events.rows.add(new Object[]{3, "Standup", midnight + 6 * HOUR, midnight + 18 * HOUR, "Room 1"});
        // Registered under the calendar authority, so the launcher's calendar queries reach
        // Events.
        Robolectric.setupContentProvider(Events.class, "com.android.calendar");
        start();

        CocosClockFragment.initWatch();
        idle();

        assertTrue(lua("__G__SETMEMORY__").startsWith("cex=true  c1i=3 c1t='Standup' c1b='06:00' c1e='18:00' c1iex=true  c1l='Room 1'"));
    }

    @Test
    public void nextEventsAreFilteredAndPadded() {
        long midnight = localNoon() - 12 * HOUR;
        // At noon this event ended at 02:00, so it is left out.
        Events.rows.add(new Object[]{1, "Gym", midnight + HOUR, midnight + 2 * HOUR, "Gym"}); // over
        // Began yesterday at 22:00 but is still on, so it is kept. The br and er values −30 and
        // 195 are −2 h and 13 h at 15 per hour; the bp and ep values −8 and 54 are those angles as
        // whole hundredths of 360.
        Events.rows.add(new Object[]{2, "Night", midnight - 2 * HOUR, midnight + 13 * HOUR, "Home"});
        Events.rows.add(new Object[]{3, "Party", midnight + 20 * HOUR, midnight + 26 * HOUR, "Club"}); // ends tomorrow
        // A null end is shown as the start time, 15:00.
        Events.rows.add(new Object[]{4, "Call", midnight + 15 * HOUR, null, "Desk"});
        Robolectric.setupContentProvider(Events.class, "com.android.calendar");

        String events = new CalendarEvents().getNextEvents();
        assertTrue(events.startsWith("cex=true  c1i=2 c1t='Night' c1b='22:00' c1e='13:00' c1iex=true  c1l='Home' c1c='ff0000'"
                + " c1br=-30 c1bp=-8 c1er=195 c1ep=54 c2i=4 c2t='Call' c2b='15:00' c2e='15:00' c2iex=true  c2l='Desk'"));
        // Slots with no event are filled with empty fields, up to slot 10.
        assertTrue(events.contains(" c3i=0 c3t='' c3b='' c3e='' c3iex=false  c3l='' c3c='ff0000' c3br=0 c3bp=0 c3er=0 c3ep=0"));
        assertTrue(events.endsWith(" c10er=0 c10ep=0"));

        Events.rows.clear();
        // Twelve current events, of which only the first ten get slots.
        for (int i = 1; i <= 12; i++) {
            Events.rows.add(new Object[]{i, "E" + i, midnight + 13 * HOUR, midnight + 14 * HOUR, ""});
        }
        events = new CalendarEvents().getNextEvents();
        assertTrue(events.contains(" c10i=10 c10t='E10'"));
        assertFalse(events.contains("c11"));
    }

    /** Sets the default time zone so that it is now about noon there; returns now. */
    private static long localNoon() {
        long now = System.currentTimeMillis();
        // now % day is the UTC time of day, so an offset of 12 h minus it puts local time at
        // 12:00; for example, 15:00 UTC gives −3 h. The offset lies in (−12 h, 12 h], which fits
        // an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * HOUR - now % (24 * HOUR)), "Noon"));
        return now;
    }

    /**
     * Sets gender and unit, makes the fragment push the steps again, and checks fields 1, 2 and 4.
     * The distance is compared as a number within 1e-9, so its string formatting does not matter.
     */
    private void assertSteps(CocosClockFragment clock, int gender, String metric, String calories, double distance, String unit) {
        prefs().putInt("body_gender", gender).putString("Skin_Distance_Unit", metric).commit();
        clock.updateSteps();
        idle();
        String[] pushed = lua("__G__SETSTEPS__").split("`");
        assertEquals(calories, pushed[1]);
        assertEquals(distance, Double.parseDouble(pushed[2]), 1e-9);
        assertEquals(unit, pushed[4]);
    }

    /**
     * Runs one launch action and returns the intent it started, or null if none. Each call takes
     * that intent off the shadow's queue, so an earlier launch never answers a later check.
     */
    private static Intent launched(ShadowActivity shadow, String action) {
        CocosClockFragment.launchAction(action);
        idle();
        return shadow.getNextStartedActivity();
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    /**
     * Delivers one reading to every listener registered for the sensor, then runs the main looper
     * so the resulting pushes are logged.
     */
    private void sense(Sensor sensor, float value) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{value})
                .setTimestamp(System.nanoTime()).build(), sensor);
        idle();
    }

    private static MainActivity start() {
        // Each call builds a fresh MainActivity through setup; static state in CocosClockFragment,
        // such as steps, carries over between activities.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs every task already queued on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private String stored(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
    }

    /** The last argument the launcher passed to a skin function. */
    private static String lua(String function) {
        // Log messages have the form "function argument". A later match replaces an earlier one,
        // and null means the function was not logged since the log was last cleared.
        String argument = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Lua")) {
            if (item.msg.startsWith(function + " ")) {
                argument = item.msg.substring(function.length() + 1);
            }
        }
        return argument;
    }

    /** The calendar provider: its rows are calendar_id, title, dtstart, dtend, eventLocation. */
    public static class Events extends ContentProvider {
        /**
         * Each row lists its values in the projection's column order, because MatrixCursor takes
         * them by position and rejects a row of another length.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The uri, selection, arguments and sort order are ignored and every row is returned,
            // so any filtering seen in the tests is done by the caller.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
