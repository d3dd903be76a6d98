/*
 * Hosts a Cocos2d-x GL view that renders a Lua watch face and keeps it fed with settings, time
 * names, battery, heart rate, steps, weather and calendar text. Static helpers called from outside
 * turn requests into broadcast intents, and the receiver created in init() routes each intent back
 * onto the UI thread or the GL thread. Every push to Lua goes through queueLuaCall, so it runs on
 * the GL thread only once onCreateView has created the view. Shared state lives in static fields
 * (skin path, display, sort and fullscreen modes, steps) and in default SharedPreferences, which
 * init() reads once per fragment instance.
 */
package com.renrenex.ClockSkinCoco;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.renrenex.myclockskinApp.widgetprovider.CalendarEvents;
import com.renrenex.myclockskinApp.widgetprovider.ClockSelectActivity;
import com.renrenex.myclockskinApp.widgetprovider.WeatherFetcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class CocosClockFragment extends Fragment {
    public static final String SP_CLOCK_SKIN_SORT = "sp_clock_skin_sort";
    public static final String SP_CLOCK_SKIN_HR = "sp_clock_skin_hr";
    public static final String SP_CLOCK_SKIN_FULLSCREEN = "sp_clock_skin_fullscreen";
    public static final String SP_CLOCK_SKIN_WEATHER = "sp_clock_skin_weather";
    /**
     * Static so the static helpers (getSkin, loadMemory, saveMemory) see the skin chosen by
     * whichever instance last set it; empty means no skin has been picked yet.
     */
    static String skinPath = "";
    static int displayMode = 1;
    static int sortMode = 1;
    /**
     * Stores the picker position plus one, so 0 means no stored choice; launchClockSelect
     * subtracts the one again.
     */
    private static int watchIndex = 0;
    static int fullscreenMode = 0;
    private static final String TAG = CocosClockFragment.class.getSimpleName();
    /**
     * Public static counter written from outside this class; updateSteps reads it both when
     * computing and again when the queued Lua call runs.
     */
    public static int steps = 0;
    // weather
    private String weatherData = "";
    private int heartRate = 0;
    private long calories;
    private double distance;
    private int stepTarget;
    /**
     * Milliseconds timestamp of the last touch or skin change; pushLuaState compares it with the
     * clock to decide whether to send the ambient display mode.
     */
    long lastTouchTime;
    /**
     * pushLuaState reads entries 0 to 3, so the array from weatherLocations.getLocations() must
     * hold at least four strings; entry 0 is also the location handed to the weather fetcher.
     */
    String[] weatherParts = new String[4];
    private WeatherFetcher weatherFetcher;
    private WeatherLocations weatherLocations;
    boolean heartRateEnabled = false;

    private HeartRateListener heartRateListener;
    private BroadcastReceiver receiver;
    private Cocos2dxGLSurfaceView glView = null;
    /**
     * Guards onResume against running its sensor registration twice when setUserVisibleHint calls
     * it on top of the lifecycle call; onPause clears it.
     */
    private boolean resumed = false;
    /**
     * Set by whichever of the onAttach overloads or onActivityCreated runs first; those callers
     * compare against it so init() is not entered again for the same activity.
     */
    private Context context;

    public CocosClockFragment() {
        Log.d("Cocos", "CocosClockFragment()");
    }

    /**
     * Builds Lua-style table text with the seven localized weekday names, Sunday first.
     * Calendar.DAY_OF_WEEK gives 1 for Sunday through 7 for Saturday, so (n - day) days from now
     * lands on weekday n of the current week; on a Wednesday (day 4) Sunday is now minus 3 days
     * and Saturday is now plus 3 days.
     */
    static public String getDays() {
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_WEEK);
        SimpleDateFormat weekDayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        long now = System.currentTimeMillis();
        String sunday = weekDayFormat.format(now + ((1 - day) * DateUtils.DAY_IN_MILLIS));
        String monday = weekDayFormat.format(now + ((2 - day) * DateUtils.DAY_IN_MILLIS));
        String tuesday = weekDayFormat.format(now + ((3 - day) * DateUtils.DAY_IN_MILLIS));
        String wednesday = weekDayFormat.format(now + ((4 - day) * DateUtils.DAY_IN_MILLIS));
        String thursday = weekDayFormat.format(now + ((5 - day) * DateUtils.DAY_IN_MILLIS));
        String friday = weekDayFormat.format(now + ((6 - day) * DateUtils.DAY_IN_MILLIS));
        String saturday = weekDayFormat.format(now + ((7 - day) * DateUtils.DAY_IN_MILLIS));
        return "dayList = {'" + sunday + "','" + monday + "','" + tuesday + "','" + wednesday + "','" + thursday + "','" + friday + "','" + saturday + "'}";
    }

    /**
     * Returns the fullscreen mode as decimal text, such as "0" when nothing is stored.
     */
    static public String getFullscreen() {
        return fullscreenMode + "";
    }

    /**
     * Fixing the day to 1 before changing the month keeps a day such as the 31st from rolling a
     * short month over into the next one. The loop leaves a trailing comma after the twelfth name,
     * so the result ends with "',}".
     */
    static public String getMonths() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        StringBuilder monthList = new StringBuilder("monthList = {");
        for (int i = 0; i < 12; i++) {
            cal.set(Calendar.MONTH, i);
            monthList.append("'").append(String.format(Locale.getDefault(), "%tB", cal)).append("',");
        }
        monthList.append("}");
        return monthList.toString();
    }

    static public String getPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Falls back to "default.watch" only while no skin is selected and that file exists under
     * ClockSkin; otherwise returns skinPath as is, which can still be empty.
     */
    static public String getSkin() {
        if (skinPath.equals("") && (new File(getPath() + "/ClockSkin/" + "default.watch")).exists()) {
            return "default.watch";
        } else {
            return skinPath;
        }
    }

    /**
     * initWatch, runSetScale, runSetSkin and updateWeather send system-wide broadcasts that init()
     * registers for; nothing is sent while WatchApp.getInstance() is null.
     */
    public static void initWatch() {
        Log.d("StaticReceiver", "initWatch");
        Intent i = new Intent("com.example.ClockSkinCoco.INIT.WATCH");
        Application app = WatchApp.getInstance();
        if (app != null) {
            app.sendBroadcast(i);
        }
    }

    /**
     * Unlike the other helpers, this one uses LocalBroadcastManager because init() registers
     * LAUNCH.ACTION only with the local manager, so a global send would not reach the receiver.
     */
    public static void launchAction(String action) {
        Log.d("launchAction", action);
        Intent i = new Intent("com.example.ClockSkinCoco.LAUNCH.ACTION");
        i.putExtra("action", action);
        Application app = WatchApp.getInstance();
        if (app != null) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(i);
        }
    }

    /**
     * Each skin keeps its own saved string under "Lua_memory_" plus the current skinPath; an
     * unknown skin gives an empty string.
     */
    public static String loadMemory() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        String memory = sp.getString("Lua_memory_" + skinPath, "");
        Log.d("loadMemory", "Lua_memory_" + skinPath + " " + memory);
        return memory;
    }

    public static void runSetScale(String scale) {
        Log.d("StaticReceiver", "runSetScale");
        Intent i = new Intent("com.example.ClockSkinCoco.SET.SCALE");
        i.putExtra("scale", scale);
        Application app = WatchApp.getInstance();
        if (app != null) {
            app.sendBroadcast(i);
        }
    }

    public static void runSetSkin() {
        Intent i = new Intent("com.example.ClockSkinCoco.SET.SKIN");
        Application app = WatchApp.getInstance();
        if (app != null) {
            app.sendBroadcast(i);
        }
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences change at once, so a
     * loadMemory call right afterwards already sees the new value.
     */
    public static void saveMemory(String memory) {
        Log.d("saveMemory", "Lua_memory_" + skinPath + " " + memory);
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance()).edit();
        edit.putString("Lua_memory_" + skinPath, memory);
        edit.apply();
    }

    public static void updateWeather() {
        Intent i = new Intent("com.example.ClockSkinCoco.UPDATE.WEATHER");
        Application app = WatchApp.getInstance();
        if (app != null) {
            app.sendBroadcast(i);
        }
    }

    /**
     * Unregisters the receiver from both the local manager and the context, matching the two
     * registrations made in init(); any exception is only logged.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            if (context != null) {
                if (receiver != null) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
                }
                context.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            Log.d("StaticReceiver", e.getMessage());
        }
    }

    /**
     * The early return makes this a one-time setup per fragment instance, even though both
     * onAttach overloads and onActivityCreated call it. Stored modes are kept as strings and
     * parsed with Integer.valueOf or Boolean.valueOf, so a non-numeric stored mode throws
     * NumberFormatException here.
     */
    private void init() {
        if (receiver != null) {
            return;
        }
        File createProjectFolder = new File(Environment.getExternalStorageDirectory() + "/ClockSkin/");
        if (!createProjectFolder.exists()) {
            // A failed mkdirs is only logged; later reads of skins under this folder simply find
            // nothing.
            if (!createProjectFolder.mkdirs()) {
                Log.d(TAG, "can't create clockskin dir");
            }
        }
        weatherLocations = new WeatherLocations(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        String value = sp.getString("watch_index", null);
        if (value == null) {
            watchIndex = 0;
        } else {
            watchIndex = Integer.valueOf(value);
        }
        value = sp.getString("watch_path", null);
        if (value == null) {
            skinPath = "";
        } else {
            skinPath = value;
        }
        value = sp.getString("sp_clock_skin_display", null);
        if (value == null) {
            displayMode = 1;
        } else {
            displayMode = Integer.valueOf(value);
        }
        value = sp.getString(SP_CLOCK_SKIN_SORT, null);
        if (value == null) {
            sortMode = 1;
        } else {
            sortMode = Integer.valueOf(value);
        }
        value = sp.getString(SP_CLOCK_SKIN_HR, null);
        if (value == null) {
            heartRateEnabled = false;
        } else {
            heartRateEnabled = Boolean.valueOf(value);
        }
        value = sp.getString(SP_CLOCK_SKIN_FULLSCREEN, null);
        if (value == null) {
            fullscreenMode = 0;
        } else {
            fullscreenMode = Integer.valueOf(value);
        }
        value = sp.getString(SP_CLOCK_SKIN_WEATHER, null);
        if (value == null) {
            weatherData = "";
        } else {
            weatherData = value;
        }
        weatherParts = weatherLocations.getLocations();
        // The fetcher is created only once and starts with the first location entry; later
        // location changes go through updateLocation instead.
        if (weatherFetcher == null) {
            weatherFetcher = new WeatherFetcher(weatherParts[0]);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents that arrive while the fragment has no activity are dropped.
                if (intent.getAction() == null || getActivity() == null) {
                    return;
                }
                // Only the fragment inside WatchApp's main activity acts on broadcasts; any other
                // activity that receives one finishes itself, so a stale second instance does not
                // keep driving the watch face.
                if (WatchApp.getMainActivity() != getActivity()) {
                    Log.d("StaticReceiver", "I'm not the main App this:" + this);
                    getActivity().finish();
                    return;
                }
                switch (intent.getAction()) {
                    case "com.example.ClockSkinCoco.INIT.WATCH":
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pushLuaState();
                            }
                        });
                        break;
                    case "com.example.ClockSkinCoco.UPDATE.WEATHER":
                        // Locations are reloaded on the receiver thread, and the fetch itself is
                        // started on the UI thread with the refresh flag set to true.
                        weatherParts = weatherLocations.getLocations();
                        if (weatherFetcher != null && isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    weatherFetcher.updateLocation(weatherParts[0], true);
                                }
                            });
                        }
                        break;
                    case "com.example.ClockSkinCoco.LAUNCH.ACTION":
                        final String action = intent.getStringExtra("action");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleLaunchAction(action);
                            }
                        });
                        break;
                    case "com.example.ClockSkinCoco.WEATHER.FOUND":
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshWeather();
                            }
                        });
                        break;
                    case "com.example.ClockSkinCoco.SET.SKIN":
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                launchClockSelect();
                            }
                        });
                        break;
                    case "com.example.ClockSkinCoco.SET.SCALE":
                        final String scale = intent.getStringExtra("scale");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ScaleDialogController ctrl = new ScaleDialogController(CocosClockFragment.this, getActivity());
                                ctrl.showScaleDialog(Float.valueOf(scale).intValue(), skinPath, displayMode, sortMode, heartRateEnabled, fullscreenMode);
                            }
                        });
                        break;
                    // A touch records its time and re-sends the normal display mode straight to
                    // the GL thread, undoing the ambient mode "3" that pushLuaState may have set.
                    case "com.renrenex.ClockSkinCoco.SCREENTOUCHED":
                        lastTouchTime = System.currentTimeMillis();
                        queueLuaCall(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETDISPLAY__", String.valueOf(displayMode));
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        };
        IntentFilter iFilter = new IntentFilter();

        iFilter.addAction("com.example.ClockSkinCoco.WEATHER.FOUND");
        iFilter.addAction("com.example.ClockSkinCoco.INIT.WATCH");
        iFilter.addAction("com.example.ClockSkinCoco.SET.SCALE");
        iFilter.addAction("com.example.ClockSkinCoco.SET.SKIN");
        iFilter.addAction("com.example.ClockSkinCoco.UPDATE.WEATHER");
        iFilter.addAction("com.renrenex.ClockSkinCoco.SCREENTOUCHED");
        // Registration needs an activity context, and init() runs only after one has been stored,
        // so a null context means no broadcasts are ever received.
        if (context != null) {
            context.registerReceiver(receiver, iFilter);
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                    new IntentFilter("com.example.ClockSkinCoco.LAUNCH.ACTION"));
        }
    }

    /**
     * Gathers every value on the calling thread and then queues one batch of Lua calls on the GL
     * thread. Values are copied into final locals so the queued Runnable sees a fixed snapshot,
     * though weatherData is read only when the Runnable runs.
     */
    final void pushLuaState() {
        if (context == null) {
            return;
        }
        if (weatherFetcher != null) {
            weatherFetcher.updateLocation(weatherParts[0], false);
        }
        // The location string is the city part of entry 0 (text before the first comma), a fixed
        // "0", then entries 1 to 3, all joined by backticks. With entries "Paris,FR", "", "48.8"
        // and "2.3" this gives "Paris`0``48.8`2.3", and the replace turns the empty field into
        // "Paris`0`0`48.8`2.3".
        String name = weatherParts[0].split(",")[0];
        StringBuilder fullPart = new StringBuilder(name + "`0");
        for (int i = 1; i < 4; i++) {
            fullPart.append("`").append(weatherParts[i]);
        }
        final String location = fullPart.toString().replace("``", "`0`");
        int batLevel = getBatteryLevel(context);
        boolean batCharging = isCharging(context);
        int hr = heartRate;
        // A zero live reading means the sensor has given nothing yet, so the last rate stored in
        // system settings is used, then "heart_rate"; 0 is sent if neither holds a value.
        if (hr == 0) {
            hr = Settings.System.getInt(context.getContentResolver(), "last_heart_rate", 0);
            if (hr == 0) {
                hr = Settings.System.getInt(context.getContentResolver(), "heart_rate", 0);
            }
        }
        final int heartRateNow = hr;
        String timeStr = DateFormat.is24HourFormat(context) ? "24H" : "12H";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        final boolean doubleTap = sp.getBoolean("selectdouble", true);
        final boolean longPress = sp.getBoolean("selectlong", true);
        CalendarEvents calEvents = new CalendarEvents();
        String events = calEvents.getNextEvents();
        // updateSteps queues its own Lua call here, so on the GL thread the step data reaches Lua
        // before the batch below.
        updateSteps();
        boolean alwaysOn = sp.getBoolean("alwayson", false);
        if (getActivity() != null) {
            // The keep-screen-on flag follows the "alwayson" preference on every push, so toggling
            // the preference takes effect at the next push.
            if (alwaysOn) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        // Ambient mode applies only with always-on enabled and more than 5000 ms since
        // lastTouchTime; for example, a push 6 seconds after the last touch sends display mode "3"
        // instead of displayMode.
        final boolean ambient = alwaysOn && (System.currentTimeMillis() - lastTouchTime) > 5000;
        queueLuaCall(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETSELECT__", (doubleTap ? "1" : "0") + "`" + (longPress ? "1" : "0"));
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETDISPLAY__", ambient ? "3" : String.valueOf(displayMode));
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETLOCATION__", location);
                // The infos field order is heart rate, "24H" or "12H", localized weekday name,
                // localized month name, battery percent and charging flag as "true" or "false".
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETINFOS__", heartRateNow + "`" + timeStr + "`"
                        + new SimpleDateFormat("EEEE", Locale.getDefault()).format(System.currentTimeMillis()) + "`"
                        + new SimpleDateFormat("MMMM", Locale.getDefault()).format(System.currentTimeMillis()) + "`"
                        + batLevel + "`" + batCharging);
                if (!weatherData.equals("")) {
                    // The weather payload always starts with the unit letter "C" or "F" taken from
                    // SettingsFragment, followed by the stored record.
                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETWEATHER__", (SettingsFragment.isCelsius() ? "C" : "F") + "`" + weatherData);
                } else {
                    // default weather data
                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETWEATHER__", (SettingsFragment.isCelsius() ? "C" : "F") + "`0`0`06:45`18:20`0`0`0`0`45.00`45.00`0`0`-`0`0`0`-`0`0`0`-`0`0`0`-`0`0`0`-`0`0`0`-`1");
                }
                // The calendar text from getNextEvents is sent through the "__G__SETMEMORY__"
                // global.
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETMEMORY__", events);
            }
        });
    }

    /**
     * Passing a null receiver reads the sticky battery broadcast without registering anything. The
     * percent comes from level * 100 / scale using integer division, so level 37 with scale 50
     * gives 74; 50 is returned when no battery intent exists.
     */
    private int getBatteryLevel(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) {
            return 50;
        }
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
        return level * 100 / scale;
    }

    /**
     * Request code 100 is the one onActivityResult checks. With no stored index, watchIndex is 0
     * and the picker receives -1.
     */
    final void launchClockSelect() {
        if (isAdded()) {
            Intent clockSelect = new Intent(context, ClockSelectActivity.class);
            clockSelect.putExtra("index", watchIndex - 1); // stored index is position + 1
            startActivityForResult(clockSelect, 100);
        }
    }

    /**
     * Builds weatherData as ten fields for today (current temperature, today's icon code, sunrise,
     * sunset, wind direction, wind speed, humidity, pressure, latitude, longitude), then four
     * fields per forecast day 1 to 6 (high, low, condition text, icon). A missing day becomes
     * "`0`0`-`1", so the record always has 10 + 6 * 4 = 34 fields.
     */
    final void refreshWeather() {
        if (weatherFetcher == null) {
            return;
        }
        int currentTemp = weatherFetcher.getCurrentTemp();
        StringBuilder fullWeather = new StringBuilder();
        WeatherFetcher.WeatherInfo weatherInfo = weatherFetcher.getForecast(0);
        int weatherCode = 0;
        String sunrise = "-";
        String sunset = "-";
        String windDirection = "0";
        String windSpeed = "0";
        String humidity = "0";
        String pressure = "0";
        String lat = "45.00";
        String lon = "45.00";
        // When today's forecast is missing, the placeholder values set above are used, so the
        // field count stays the same.
        if (weatherInfo != null) {
            sunrise = weatherInfo.sunrise;
            sunset = weatherInfo.sunset;
            windDirection = String.valueOf(weatherInfo.windDirection);
            windSpeed = String.valueOf(weatherInfo.windSpeed);
            humidity = String.valueOf(weatherInfo.humidity);
            pressure = String.valueOf(weatherInfo.pressure);
            lat = weatherInfo.latitude;
            lon = weatherInfo.longitude;
        }
        for (int i = 1; i < 7; i++) {
            weatherInfo = weatherFetcher.getForecast(i);
            if (weatherInfo != null) {
                fullWeather.append("`").append(weatherInfo.highTemp).append("`").append(weatherInfo.lowTemp).append("`").append(weatherInfo.conditionText).append("`").append(weatherInfo.icon);
            } else {
                fullWeather.append("`0`0`-`1");
            }
        }
        if (weatherFetcher.getForecast(0) != null) {
            weatherCode = weatherFetcher.getForecast(0).icon;
        }
        weatherData = currentTemp + "`" + weatherCode + "`" + sunrise + "`" + sunset + "`" + windDirection + "`" + windSpeed + "`" + humidity + "`" + pressure + "`" + lat + "`" + lon + fullWeather;
        // The record is saved so init() can restore it after a restart, and it is pushed to Lua
        // right away.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance()).edit();
        edit.putString(SP_CLOCK_SKIN_WEATHER, weatherData);
        edit.apply();
        pushLuaState();
    }

    /**
     * Any non-zero EXTRA_PLUGGED value counts as charging, whatever the power source; without a
     * battery intent the result is false.
     */
    private boolean isCharging(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return batteryIntent != null && batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Returns early when onAttach has already stored this activity, so init() is not entered
        // twice for the same host.
        if (context == getActivity()) {
            return;
        }
        context = getActivity();
        Log.d("Cocos", "onActivityCreated()" + context);
        init();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            WatchApp.setResumed(true);
        }
        if (getView() != null) {
            if (isVisibleToUser && isAdded() && context != null && ((MainActivity) context).isScreenOn()) {
                onResume();
            } else {
                onPause();
            }
        }
    }

    public void setHeartRateEnabled(boolean enabled) {
        heartRateEnabled = enabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * On newer API levels both onAttach overloads can run for one attach; comparing with the
     * stored context plus the guard in init() keeps the setup to one run.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("Cocos", "onAttach()" + this.context);
        // Only an Activity context is stored, since the receiver checks and the UI-thread calls in
        // init() rely on an activity.
        if (context instanceof Activity) {
            if (context == this.context) {
                return;
            }
            this.context = context;
            Log.d("Cocos", "onAttach() really" + this.context);
            init();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.d("Cocos", "onAttach()" + this.context);
        if (context == this.context) {
            return;
        }
        this.context = context;
        init();
    }

    /**
     * A display of -1 keeps the current displayMode, while sort, heart-rate and fullscreen values
     * are always overwritten. Nothing here writes them to preferences or pushes them to Lua.
     */
    public void applyScale(int display, int sort, boolean hr, int fullscreen) {
        if (display != -1) {
            displayMode = display;
        }
        sortMode = sort;
        heartRateEnabled = hr;
        fullscreenMode = fullscreen;
    }

    /**
     * Two keyword actions map to fixed components, any action containing the wearable settings
     * package opens system settings, "package/class" text launches that component, and any other
     * text is loaded as a class name in this app. A missing activity is ignored silently, and an
     * unknown class name is only printed.
     */
    private void handleLaunchAction(String action) {
        Log.d("LaunchAction", action);
        try {
            switch (action) {
                case "voice_search":
                    startComponent("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.VoiceSearchActivity");
                    break;
                case "w_agenda":
                    startComponent("com.google.android.calendar", "com.android.calendar.LaunchActivity");
                    break;
                default:
                    if (action.contains("com.google.android.apps.wearable.settings")) {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    } else {
                        // Only the first two parts of the split are used, so "a/b/c" launches
                        // component a/b.
                        String[] launch = action.split("/");
                        if (launch.length > 1) {
                            startComponent(launch[0], launch[1]);
                        } else {
                            startActivity(new Intent(getContext(), Class.forName(action)));
                        }
                    }
                    break;
            }
        } catch (ActivityNotFoundException activityNotFoundException) {
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The intent is built as a launcher start in a new task because it is started from the stored
     * context rather than through the fragment; an invalid component name is swallowed, and
     * nothing starts while the context is null.
     */
    private void startComponent(String packageName, String className) {
        try {
            ComponentName componentName = new ComponentName(packageName, className);
            Intent launchAppIntent = new Intent(Intent.ACTION_MAIN);
            launchAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchAppIntent.setComponent(componentName);
            launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
            if (context != null) {
                context.startActivity(launchAppIntent);
            }
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a cancelled picker, leaves the current skin unchanged.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            Bundle bd = data.getExtras();
            if (bd == null) {
                return;
            }
            final int position = bd.getInt("position", 0);
            final String path = bd.getString("path", "");
            RandomAccessFile raf;
            File file = new File(getPath() + "/ClockSkin/" + path);
            // grow and shrink the file so its modification time changes
            try {
                // A missing file throws FileNotFoundException, which is printed, and the new skin
                // is still applied below.
                raf = new RandomAccessFile(file, "rw");
                long length = raf.length();
                raf.setLength(length + 1);
                raf.setLength(length);
                raf.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            skinPath = path;
            // The position is stored plus one, so "watch_index" value 0 stays free to mean "no
            // choice yet", matching launchClockSelect.
            watchIndex = position + 1;
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance()).edit();
            edit.putString("watch_index", watchIndex + "");
            edit.putString("watch_path", path);
            edit.apply();
            Log.d("onActivityResult", path);
            // Counting the change as a touch keeps the next pushLuaState out of ambient mode.
            lastTouchTime = System.currentTimeMillis();
            queueLuaCall(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETSKIN__", path);
                }
            });
            // Forces the resume path so the GL view renders the new skin, provided the screen is
            // on.
            setUserVisibleHint(true);
        }
    }

    /**
     * Runnables run later on the GL render thread; calls made before onCreateView has created the
     * view are dropped without notice.
     */
    public void queueLuaCall(Runnable runnable) {
        if (glView != null) {
            glView.queueEvent(runnable);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A fresh GL view and renderer are made each time the view is created, replacing the one
        // queueLuaCall posts to.
        glView = new Cocos2dxGLSurfaceView(getActivity());
        glView.setCocos2dxRenderer(new Cocos2dxRenderer());
        return glView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag lets the next onResume register the heart-rate listener again.
        resumed = false;
        try {
            Log.d("StaticReceiver", "un registering");
            if (heartRateListener != null) {
                // The listener is unregistered from the application's sensor service, the same one
                // onResume registers it with; failures are ignored.
                SensorManager mSensorManager = (SensorManager) WatchApp.getInstance().getSystemService(Context.SENSOR_SERVICE);
                if (mSensorManager != null) {
                    Log.d("StaticReceiver", "un registering HR");
                    mSensorManager.unregisterListener(heartRateListener);
                }
            }
        } catch (Exception ignored) {
        }
        Cocos2dxHelper.onPause();
        if (glView != null) {
            glView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before the resumed guard, so the app is marked not visible on every resume call,
        // including the repeated ones.
        WatchApp.setVisible(false);
        if (resumed) {
            return;
        }
        resumed = true;
        try {
            // Sensor.TYPE_HEART_RATE exists from API level 20, so older devices skip registration;
            // a device without the sensor also skips it, and one listener object is reused across
            // resumes.
            if (heartRateEnabled && Build.VERSION.SDK_INT >= 20) {
                SensorManager mSensorManager = (SensorManager) WatchApp.getInstance().getSystemService(Context.SENSOR_SERVICE);
                if (mSensorManager != null) {
                    Sensor mHeartRateSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
                    if (mHeartRateSensor != null) {
                        if (heartRateListener == null) {
                            heartRateListener = new HeartRateListener();
                        }
                        mSensorManager.registerListener(heartRateListener, mHeartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    }
                }
            }
        } catch (Exception e) {
            Log.d("StaticReceiver", e.getMessage());
        }
        Cocos2dxHelper.onResume();
        if (glView != null) {
            glView.onResume();
        }
    }

    /**
     * Distance is height * 0.415 * steps / 100000 for body_gender 0 and uses 0.413 otherwise;
     * calories are distance * 3.3 * weight / 4.18, rounded. With the defaults (height 160, weight
     * 60, gender 0) and 10000 steps, distance is 6.64 and calories are round(314.5) = 315.
     * Calories are computed before the unit conversion, so they do not depend on the unit setting.
     */
    public void updateSteps() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        int height = sp.getInt("body_height", 160);
        int weight = sp.getInt("body_weight", 60);
        int sex = sp.getInt("body_gender", 0);
        stepTarget = sp.getInt("step_target", 10000);
        if (sex == 0) {
            distance = height * 0.415 * steps / 100000;
        } else {
            distance = height * 0.413 * steps / 100000;
        }
        double c = distance * 3.3 * weight / 4.18;
        calories = Math.round(c);
        // When SettingsFragment reports non-kilometre units, distance is multiplied by 0.621371,
        // so 6.64 becomes about 4.126, and the last Lua field becomes 1.
        if (!SettingsFragment.isKilometres()) {
            distance *= 0.621371;
        }
        Log.d("Steps", "steps:" + steps + " distance:" + distance + " target%:" + steps * 1.0 / stepTarget * 100.0 + " cal:" + calories);
        queueLuaCall(new Runnable() {
            @Override
            public void run() {
                // The values are read when the Runnable runs on the GL thread, so a later update
                // of steps or the fields before it runs is what Lua receives.
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETSTEPS__", steps + "`" + calories + "`" + distance + "`" + stepTarget + "`" + (!SettingsFragment.isKilometres() ? 1 : 0));
            }
        });
    }

    /**
     * Delivers live heart-rate readings while the fragment is resumed; onResume registers it and
     * onPause unregisters it.
     */
    class HeartRateListener implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.i(TAG, "HR listener = " + sensor.getName() + " " + accuracy);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_HEART_RATE) {
                // Zero readings and repeats of the stored whole-number rate are ignored. The float
                // is cut to an int, so 72.8 and 72.2 both count as 72 and cause no push.
                if (event.values[0] != 0 && heartRate != (int) event.values[0]) {
                    heartRate = (int) event.values[0];
                    Log.i(TAG, "HR listener = " + event.values[0] + " " + heartRate);
                    // The full state push already carries the new rate in the infos field, and the
                    // separate "__G__SETHEARTRATE__" call then sends the rate on its own.
                    pushLuaState();
                    queueLuaCall(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETHEARTRATE__", String.valueOf(heartRate));
                        }
                    });
                }
            }
        }
    }
}
