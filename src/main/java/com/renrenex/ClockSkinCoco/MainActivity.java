/*
 * Sets up the launcher's process-wide pieces on create: the WatchApp link, a crash logger, the
 * shared AppState, a DPI override and the widget host. It then builds a five-page vertical pager
 * that opens on IdleFragment. It listens for its own LOCK broadcast, which turns the screen off
 * through ScreenControl, and for package changes, which reload the app list. Both receivers are
 * registered in onCreate and unregistered in onDestroy. The widget host listens only between
 * onStart and onStop.
 */
package com.renrenex.ClockSkinCoco;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;

/**
 * The launcher's home screen: a vertical pager of the status, quick settings, home (IdleFragment,
 * starting on its clock page), widget and launcher info pages.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static so that AppListBuilder can read the selected icon pack. It is replaced on each
     * onCreate and is null before the first.
     */
    public static AppState appState;

    private static final int WIDGET_HOST_ID = 1024;
    /**
     * Index of idleFragment in the pages array below.
     */
    private static final int HOME_PAGE = 2;

    private VerticalViewPager pager;
    private IdleFragment idleFragment;
    private ClockWidgetHost widgetHost;
    private ScreenControl screenControl;

    private final BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MainActivity", "lock");
            screenControl.turnScreenOff();
        }
    };

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            idleFragment.refreshAppFragment();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved fragments are not restored: the pages are always the new instances below, so
        // getListFragment and getClockFragment return the fragments that are shown.
        super.onCreate(null);
        WatchApp.setMainActivity(this);
        // Installed once per process: a recreated activity finds a CrashLogger already set and
        // keeps it.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogger)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(this));
        }
        appState = new AppState(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String dpi = prefs.getString("app_dpi_value", null);
        // Sets densityDpi, and with it density and scaledDensity, of the resources, which outlive
        // this activity: without the override the device's own DPI is put back.
        Configuration config = new Configuration(getResources().getConfiguration());
        // Example: with app_dpi_override true and app_dpi_value "240", densityDpi becomes 240.
        // Integer.valueOf throws NumberFormatException for a value that is not a number.
        config.densityDpi = prefs.getBoolean("app_dpi_override", false) && dpi != null
                ? Integer.valueOf(dpi) : Resources.getSystem().getConfiguration().densityDpi;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        // Created before the pages, since WidgetFragment takes it in its onCreate.
        widgetHost = new ClockWidgetHost(this, WIDGET_HOST_ID);
        screenControl = new ScreenControl(this);

        setContentView(R.layout.activity_main);
        idleFragment = new IdleFragment();
        final Fragment[] pages = {new StatusIconFragment(), new QuickSettingsFragment(), idleFragment,
                new WidgetFragment(), new LauncherInfoFragment()};
        pager = findViewById(R.id.main_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        // Keeps all five pages alive off screen, so no page has its view destroyed when swiped
        // away.
        pager.setOffscreenPageLimit(pages.length);
        // Opens on the home page without animation.
        pager.setCurrentItem(HOME_PAGE, false);

        // lockReceiver stays registered from onCreate to onDestroy, so LOCK is handled even while
        // the activity is stopped.
        registerReceiver(lockReceiver, new IntentFilter("com.renrenex.ClockSkinCoco.LOCK"));
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        packageFilter.addDataScheme("package");
        registerReceiver(packageReceiver, packageFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        widgetHost.startListening();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back to the front, e.g. from the settings: the list shows the chosen icon pack.
        idleFragment.refreshAppFragment();
    }

    @Override
    protected void onStop() {
        super.onStop();
        widgetHost.stopListening();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(lockReceiver);
        unregisterReceiver(packageReceiver);
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // ScreenSensorService keeps a raised-wrist wake-up on while the screen is touched.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Sent once per gesture, on the first finger down, not for each move.
            sendBroadcast(new Intent("com.renrenex.ClockSkinCoco.SCREENTOUCHED"));
        }
        return super.dispatchTouchEvent(ev);
    }

    public boolean isScreenOn() {
        // Interactive means the screen is on and ready for input.
        return ((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /**
     * Turns the screen on.
     */
    public void wakeScreen() {
        @SuppressWarnings("deprecation")
        PowerManager.WakeLock wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ClockSkinCoco:wakeScreen");
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. Releasing it at
        // once leaves the screen on under the normal timeout, and the 10 s limit would release it
        // anyway.
        wakeLock.acquire(10 * 1000L);
        wakeLock.release();
    }

    /**
     * Goes to the home page and, on it, to the clock.
     */
    public void showClockPage() {
        // Scrolls with animation to the home page, then IdleFragment moves its own pager to the
        // clock.
        pager.setCurrentItem(HOME_PAGE, true);
        idleFragment.showClockPage();
    }

    /**
     * Style of the app list: 0 matrix, otherwise list (arc where supported).
     */
    public void setListStyle(int style) {
        idleFragment.setAppStyle(style);
    }

    public IdleFragment getListFragment() {
        return idleFragment;
    }

    public CocosClockFragment getClockFragment() {
        return idleFragment.getClockFragment();
    }

    public ClockWidgetHost getWidgetHost() {
        return widgetHost;
    }

    /**
     * Disables this activity, so it is no longer a home screen or in the app list, and closes it.
     */
    public void disableLauncherAndFinish() {
        // DONT_KILL_APP keeps the process running so finish can complete. The activity stays
        // disabled until it is enabled again through the package manager.
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, MainActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        finish();
    }
}
