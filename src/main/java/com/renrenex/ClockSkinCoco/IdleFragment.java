/*
 * Hosts the watch home screen as a horizontal pager of five pages (notifications, clock, apps,
 * ChronoFragment and CalcFragment) and turns raw step-counter readings into a daily step count for
 * the clock. The app page can be swapped at runtime among three app-list fragments, and the chosen
 * style is kept in default shared preferences. Setup follows the fragment lifecycle: the
 * constructor reads the style and probes for curved-layout support, onCreateView captures the
 * pager, and onActivityCreated builds the pages, the step listener and the screen-state receiver,
 * which onDestroy unregisters. Step bookkeeping lives in fields that are mirrored to preferences
 * so it survives restarts.
 */
package com.renrenex.ClockSkinCoco;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.wearable.view.CurvedChildLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class IdleFragment extends Fragment {


    /**
     * Null until onCreateView runs, which is why every page-navigation method checks it first.
     */
    private HorizontalViewPager pager;
    private PagerAdapter pagerAdapter;

    /**
     * These are alternative fragments for page 2; only the one held in currentAppFragment is in
     * the adapter's page list.
     */
    private AppListFragment matrixFragment;
    private AppArcListFragment arcFragment;
    private AppGridFragment listFragment;
    private ChronoFragment chronoFragment;
    private CalcFragment calcFragment;


    // Fragment showing clock
    private CocosClockFragment clockFragment;
    // Fragment showing apps
    private Fragment currentAppFragment;
    /**
     * Set once by the constructor's probe and never changed afterwards.
     */
    private boolean arcSupported;
    /**
     * 0 selects the matrix layout; any other value selects the arc layout or the grid layout.
     */
    private int appStyle = 0;
    /**
     * Despite its name, this holds the raw counter value that is subtracted from each reading,
     * which is the day's baseline; -1 means it has not yet been loaded from preferences.
     */
    private int stepsToday=-1;
    /**
     * The raw reading recorded at a day change, a counter reset or a restart; a later reading
     * below it shows the hardware counter went backwards.
     */
    private int lastSensorValue=-1;
    /**
     * Day of month that the baseline belongs to; -1 makes the next computeSteps call load state
     * from preferences first.
     */
    private int lastDay=-1;


    private SensorManager sensorManager;
    private SensorEventListener sensorListener;
    /**
     * Converts the cumulative hardware counter into today's steps by returning val minus the
     * stored baseline: with a baseline of 1000 and a reading of 1500 it returns 500. Any parse or
     * preference failure is swallowed, and the subtraction still runs with whatever the fields
     * hold.
     */
    private int computeSteps(int val) {
        //if a new day started
        Calendar cal= Calendar.getInstance(TimeZone.getDefault());
        int day= cal.get(Calendar.DAY_OF_MONTH);
        try {
            //restore data on restart
            if (lastDay==-1)
            {
                SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
                String lastDayInternal = mSP.getString(lastDayKey, null);
                if (lastDayInternal == null) {
                    lastDay = day;
                } else {
                    lastDay = Integer.valueOf(lastDayInternal);
                }
                String lastStepsInternal = mSP.getString(lastStepsKey, null);
                if (lastStepsInternal == null) {
                    stepsToday=0;
                } else {
                    stepsToday = Integer.valueOf(lastStepsInternal);
                }
                String lastCurrentStatusInternal= mSP.getString("sp_clock_lastcurrent",null);
                if (lastCurrentStatusInternal==null) {
                    lastSensorValue=0;
                } else {
                    // The listener stores the reading as a float string such as "5000.0", so it is
                    // parsed as a float and truncated; Integer.valueOf would reject it.
                    lastSensorValue = Float.valueOf(lastCurrentStatusInternal).intValue();
                }
            }
            // Only the day of month is compared. On a new day the current reading becomes the
            // baseline, so the result restarts at 0, and the new day and baseline are saved at
            // once.
            if (day!=lastDay) {
                SharedPreferences mSP= PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
                stepsToday= val;
                lastDay=day;
                lastSensorValue=val;
                SharedPreferences.Editor editor = mSP.edit();
                editor.putString(lastDayKey, String.valueOf(lastDay));
                editor.putString(lastStepsKey, String.valueOf(stepsToday));
                editor.apply();
            }
            //phone restart or sensor 0
            else if (lastSensorValue>val){
                // A reading below the last recorded one means the counter restarted. Subtracting
                // the last raw value from the baseline carries the earlier steps forward: baseline
                // 1000, last value 5000 and new reading 20 give a baseline of -4000 and a result
                // of 4020.
                SharedPreferences mSP= PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
                stepsToday-=lastSensorValue;
                lastSensorValue=val;
                SharedPreferences.Editor editor = mSP.edit();
                editor.putString(lastStepsKey, String.valueOf(stepsToday));
                editor.apply();
            }
        }catch (Exception e){ }

        return val-stepsToday;
    }


    /**
     * Preference keys shared by computeSteps and restoreStepState; the raw reading itself is kept
     * under "sp_clock_lastcurrent" by the sensor listener.
     */
    String lastStepsKey="sp_clock_laststeps";
    String lastDayKey="sp_clock_lastday";

    /**
     * Runs before the fragment is attached. The closing setAppStyle call therefore only records
     * the style: the adapter does not exist yet and getActivity() is null, so nothing is swapped
     * or written back.
     */
    public IdleFragment() {
        Log.d("IdleFragment","IdleFragment()");
        SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        String appStyleInternal = mSP.getString("sp_launcher_appstyle", null);
        if (appStyleInternal != null) {
            this.appStyle = Integer.valueOf(appStyleInternal);
        }
        this.arcSupported= false;
        //Check if support for CurvedChildLayoutManager is available
        try {
            //Must throw the Exception to determine if available
            @SuppressWarnings("UnusedAssignment") CurvedChildLayoutManager clm = new CurvedChildLayoutManager(WatchApp.getInstance());
            // Reached only when the constructor exists; a missing method shows up at runtime as
            // NoSuchMethodError, which is an Error rather than an Exception and so needs its own
            // catch.
            this.arcSupported = true;
        }
        catch (NoSuchMethodError e) {
            Log.d("IdleFragment","Arc not available");
        }
        this.setAppStyle(this.appStyle);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getContext().unregisterReceiver(screenReceiver);
            sensorManager.unregisterListener(sensorListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Set the style of apps Fragment. Style=0 -> matrix style
    // style =! 0 -> list style (or circle style when curved layout manager is supported)
    public void setAppStyle(int style) {
        // Reload fragment in pager
        Log.d("IdleFragment","pointer:"+this+" mCurAppListFragment:"+this.currentAppFragment+" SetAppStyle old: "+this.appStyle+" new : "+style);

        // Once the adapter exists, the new fragment takes the old one's slot in the page list.
        // Before that, only the field changes, and onActivityCreated later builds the page from
        // appStyle.
        if (style==0) {
            if (this.pagerAdapter!=null){
                this.matrixFragment = new AppListFragment();
                ((PageAdapter) this.pagerAdapter).replaceFragment(this.currentAppFragment,this.matrixFragment, R.id.app_layout_matrix);
            }
            this.currentAppFragment = matrixFragment;
        } else {
            if(this.pagerAdapter!=null) {
                // The arc layout is used for any non-zero style whenever the curved layout probe
                // succeeded; otherwise the grid is used.
                if(arcSupported){
                    this.arcFragment = new AppArcListFragment();
                    ((PageAdapter) this.pagerAdapter).replaceFragment(this.currentAppFragment, this.arcFragment, R.id.app_layout_matrix);
                    this.currentAppFragment = arcFragment;
                }
                else{
                    this.listFragment = new AppGridFragment();
                    ((PageAdapter) this.pagerAdapter).replaceFragment(this.currentAppFragment,this.listFragment, R.id.app_layout_matrix);
                    this.currentAppFragment=listFragment;
                }
            }
        }

        // Writes only while attached, so the constructor's call does not save back the value it
        // has just read.
        if (getActivity() != null) {
            SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
            SharedPreferences.Editor editor = mSP.edit();
            editor.putString("sp_launcher_appstyle", String.valueOf(style));
            editor.apply();
        }
        this.appStyle = style;
        this.refreshPager();


    }

    /**
     * Page 1 is the clock in the order built by onActivityCreated; the check avoids starting a
     * smooth scroll to the page already shown.
     */
    public void showClockPage() {
        if (pager != null) {
            if (pager.getCurrentItem() != 1) {
                pager.setCurrentItem(1, true);
            }
        }
    }

    /**
     * Page 2 holds whichever app fragment is current.
     */
    public void showAppPage() {
        if (pager != null) {
            if (pager.getCurrentItem() != 2) {
                pager.setCurrentItem(2, true);
            }
        }
    }

    public int getAppStyle() {
        return this.appStyle;
    }



    /**
     * Reads page 1 back from the adapter rather than from the clockFragment field; the cast holds
     * only while the page order from onActivityCreated is kept.
     */
    public  CocosClockFragment getClockFragment(){
        if (pager != null) {
            return (CocosClockFragment)((PageAdapter)pager.getAdapter()).getItem(1);
        }
        return null;
    }
    // Returns true, if we are showing clock page
    public boolean isOnClockPage() {
        if (pager != null) {
            return (pager.getCurrentItem() == 1);
        }
        return false;
    }

    // Refresh apps fragment
    public void refreshAppFragment() {
        // Each app fragment type has its own refresh method, so the call is chosen by runtime
        // type; any other type is ignored.
        if (currentAppFragment == null) {
            return;
        }
        if (currentAppFragment instanceof AppListFragment) {
            ((AppListFragment)currentAppFragment).refreshGrid();
            return;
        }
        if (currentAppFragment instanceof AppGridFragment) {
            ((AppGridFragment)currentAppFragment).refresh();
            return;
        }
        if (currentAppFragment instanceof AppArcListFragment) {
            ((AppArcListFragment)currentAppFragment).refresh();
        }
    }

    /**
     * Makes the last saved raw reading the new baseline, so later calls to computeSteps count only
     * steps after it: a stored "5000.0" followed by a reading of 5030 yields 30. With nothing
     * stored, the baseline becomes 0. The current lastDay is saved with it.
     */
    public void restoreStepState(){
        SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        String lastCurrentStatusInternal= mSP.getString("sp_clock_lastcurrent",null);
        if (lastCurrentStatusInternal==null) {
            lastSensorValue=0;
        } else {
            lastSensorValue = Float.valueOf(lastCurrentStatusInternal).intValue();
        }
        stepsToday=lastSensorValue;
        //reset last time step count
        SharedPreferences.Editor editor = mSP.edit();
        editor.putString(lastDayKey, String.valueOf(lastDay));
        editor.putString(lastStepsKey, String.valueOf(stepsToday));
        editor.apply();
    }

    /**
     * Redraws the pager and tells the adapter its data changed; either part is skipped if it does
     * not exist yet.
     */
    public void refreshPager() {
        if (pager!=null){
            pager.invalidate();

            pager.destroyDrawingCache();
        }
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Inner class so it can write the outer screenOn field; actions other than screen on and
     * screen off are ignored.
     */
    class ScreenStateReceiver extends BroadcastReceiver {

        private ScreenStateReceiver(){
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action==null){
                return;
            }
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                screenOn=true;
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn=false;
            }

        }

    }

    /**
     * Created and registered in onActivityCreated and unregistered in onDestroy.
     */
    private ScreenStateReceiver screenReceiver ;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read again here because the preference may have changed since the constructor ran.
        SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        String appStyleInternal = mSP.getString("sp_launcher_appstyle", null);
        if (appStyleInternal != null) {
            this.appStyle = Integer.valueOf(appStyleInternal);
        }
        // All alternatives are created up front, but only currentAppFragment goes into the page
        // list; setAppStyle later creates fresh instances when it swaps.
        this.matrixFragment = new AppListFragment();
        if (arcSupported){
            this.arcFragment = new AppArcListFragment();
        }
        this.listFragment = new AppGridFragment();

        this.calcFragment = new CalcFragment();
        this.chronoFragment = new ChronoFragment();
        if (this.appStyle == 0) {
            this.currentAppFragment = this.matrixFragment;
        } else {
            if (arcSupported){
                this.currentAppFragment = this.arcFragment;
            }else {
                this.currentAppFragment = this.listFragment;
            }
        }

        NotificationPagerFragment notifFragment = new NotificationPagerFragment();
        clockFragment = new CocosClockFragment();

        // all pages of the pager: notifications, clock, apps, timer and calculator
        ArrayList<Fragment> fragments = new ArrayList<>();
        // These positions are fixed: showClockPage, showAppPage, getClockFragment, isOnClockPage
        // and the page listener all rely on the clock being at 1 and the apps at 2.
        fragments.add(0, notifFragment);
        fragments.add(1, clockFragment);
        fragments.add(2, currentAppFragment);
        fragments.add(3, chronoFragment);
        fragments.add(4,calcFragment);

        // The adapter keeps this same list, and replaceFragment changes it in place.
        pagerAdapter = new PageAdapter(getChildFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);
        // A limit equal to the page count keeps all five pages alive, so no page is destroyed when
        // the user swipes to either end.
        pager.setOffscreenPageLimit(fragments.size());
        ((PageCircleIndicator) getView().findViewById(R.id.page_indicator)).setViewPager(pager);

        // Listen to page changes to tell the clock fragment whether its page is shown
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageSelected(int position) {
                // The hint changes only once the clock has a view; it is true only on page 1 and
                // only while the fragment is added.
                if (clockFragment!=null && clockFragment.getView()!=null) {
                    if (position == 1 && clockFragment.isAdded()) {
                        clockFragment.setUserVisibleHint(true);
                    } else {
                        clockFragment.setUserVisibleHint(false);
                    }
                }
            }

            public void onPageScrolled(int position, float offset, int offsetPixels) {
                pager.requestLayout();
            }
        });

        sensorManager=(SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager!=null) {
            // A step counter reports steps since the device booted, so values only grow until a
            // reboot resets them; computeSteps handles both the baseline and the reset.
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

            sensorListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType()==Sensor.TYPE_STEP_COUNTER){
                        float step=event.values[0];
                        int calc=computeSteps((int) step);
                        // CocosClockFragment.steps is a static field shared with the clock; an
                        // unchanged count stops here, skipping the preference write and the
                        // redraw.
                        if (CocosClockFragment.steps==calc){
                            return;
                        }
                        CocosClockFragment.steps=calc;

                        SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
                        SharedPreferences.Editor editor = mSP.edit();
                        // Saves the raw float text, for example "5000.0", which computeSteps and
                        // restoreStepState later read back as the last sensor value.
                        editor.putString("sp_clock_lastcurrent", String.valueOf(step));
                        editor.apply();
                        // While the screen is off the clock is not redrawn, but the new count is
                        // already in the static field.
                        if (screenOn){
                            clockFragment.updateSteps();
                        }

                    }

                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };

            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }


        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenStateReceiver();
        getContext().registerReceiver(screenReceiver,filter);
        // The launcher always opens on the clock page after setup.
        showClockPage();


    }
/**
 * Starts as true because the receiver only sees changes that happen after it is registered.
 */
private boolean screenOn=true;
    @Override
    public void onCreate(Bundle b) {
        // A BadParcelableException thrown while the superclass restores saved state is swallowed,
        // so creation continues.
        try {
            super.onCreate(b);
        } catch (BadParcelableException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.idle_fragment_layout, container, false);
        // Captured here because onActivityCreated, which runs later, attaches the adapter to it.
        pager = root.findViewById(R.id.viewpage);
        return root;
    }

    /**
     * Serves the page list and lets the app page be swapped in place. FragmentPagerAdapter keeps
     * each fragment in the FragmentManager once it is created, so getItem is asked only for pages
     * not yet built.
     */
    private class PageAdapter extends FragmentPagerAdapter {

        /**
         * The child fragment manager of IdleFragment, also used for the swap transaction in
         * replaceFragment.
         */
        private final FragmentManager fragmentManager;

        private ArrayList<Fragment> fragments;

        PageAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragmentManager = fm;
            this.fragments = fragments;
        }
        @Override
        public Fragment getItem(int num) {
            return fragments.get(num);
        }


        /**
         * Puts newFragment into oldFragment's slot, or appends it when oldFragment is null, then
         * commits a replace into the container id. With pages [notif, clock, grid, chrono, calc],
         * replacing grid keeps the new fragment at index 2. commitAllowingStateLoss lets the swap
         * go ahead even after state is saved.
         */
        private void replaceFragment(Fragment oldFragment, Fragment newFragment, int container) {
            int position = this.fragments.size();
            if (oldFragment!=null) {
                position = this.fragments.indexOf(oldFragment);
                this.fragments.remove(oldFragment);
            }

            this.fragments.add(position, newFragment);



            try {
                FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
                fragmentTransaction.replace(container, newFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
            catch (IllegalStateException e) {
                // the transaction can no longer be committed; skip the replacement
            }

        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
