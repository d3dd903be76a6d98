/*
 * Shows posted notifications as a vertical pager whose pages are read directly from the shared
 * NotificationRegistry list. A broadcast receiver registered in onActivityCreated turns add and
 * remove broadcasts carrying an "sbn" extra into registry updates. Each change refreshes the
 * pager, toggles the empty view and is announced by a broadcast of its own. New notifications can
 * also wake the screen, vibrate and move the pager to the first page.
 */
package com.renrenex.ClockSkinCoco;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class NotificationPagerFragment extends Fragment {
    private static final String LOG_TAG = "Coco Notification";
    private VerticalViewPager pager;
    private View noItemsView;
    private Context context;
    private Vibrator vibrator;
    private int itemCount = 0;
    private BroadcastReceiver notificationReceiver;



    /**
     * Returns the fragment the adapter last recorded for that position, or null outside the list,
     * so callers can ask about the neighbours of the first and last page.
     */
    private NotificationItemFragment getNotificationFragment(int position) {
        if (position < 0 || position >= NotificationRegistry.getEntries().size() ) {
            return null;
        }
        NotificationList.NotificationEntry entry = NotificationRegistry.getEntries().getEntry(position);
        Log.d(LOG_TAG, " getNotificationSubFragment(" + position + "):" + entry.fragment);
        return entry.fragment;
    }

    /**
     * Errors are swallowed, including a null context before onActivityCreated has run.
     */
    private void sendPostedBroadcast()
    {
        try {
           context.sendBroadcast(new Intent("com.renrenex.watchapp.NOTIFICATION_LISTENER.POSTED"));
        }
        catch (Exception e){
        }
    }

    private void sendRemovedBroadcast() {
        try{
            context.sendBroadcast(new Intent("com.renrenex.watchapp.NOTIFICATION_LISTENER.REMOVED"));
        }
        catch (Exception e){
        }
    }

    /**
     * Skipped before onCreateView sets the pager. A Throwable from the adapter is only logged, and
     * the empty view is updated from the registry size either way.
     */
    private void refreshPager() {
        if (pager != null) {
            itemCount = NotificationRegistry.getEntries().size();
            Log.v(LOG_TAG, "refreshPager=" + itemCount);
            {
                try {
                    pager.getAdapter().notifyDataSetChanged();
                } catch (Throwable t) {
                    Log.d(LOG_TAG, t.toString());
                }
            }
            boolean no_items = (itemCount == 0);
            Log.v(LOG_TAG, "refreshPager no items=" + no_items);
            this.setNoItemsVisible(no_items);

        }
    }

    private void setNoItemsVisible(boolean visible) {
        Log.d(LOG_TAG, "setNoItemsVisibility;" + noItemsView);
        if (noItemsView != null) {
            // GONE rather than INVISIBLE, so the hidden view takes no space in the layout.
            noItemsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // Fails harmlessly, and is ignored, if onActivityCreated never registered the
            // receiver.
            context.unregisterReceiver(notificationReceiver);
        }
        catch (Exception e){
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle onSaveInstanceState) {
        super.onCreate(onSaveInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        WatchApp.setVisible(visible);
        if (visible) {
            WatchApp.setResumed(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity serves as context; when it is null the vibrator stays null, which
        // addNotification checks before vibrating.
        context=getActivity()  ;
        if (context!=null){
            vibrator=(Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without an action or extras are dropped; both handled actions carry
                // the StatusBarNotification in the "sbn" extra.
                if (intent.getAction()!=null && intent.getExtras()!=null)
                {
                    if (intent.getAction().equals("com.renrenex.ClockSkinCoco.NOTIF.ADDED")){
                        StatusBarNotification sbn = intent.getParcelableExtra("sbn");
                        Log.d("Notif sbn",sbn.toString());
                        addNotification(sbn);
                    }
                    else if (intent.getAction().equals("com.renrenex.ClockSkinCoco.NOTIF.REMOVED"))
                    {
                        StatusBarNotification sbn = intent.getParcelableExtra("sbn");
                        Log.d("Notif sbn",sbn.toString());
                        removeNotification(sbn);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renrenex.ClockSkinCoco.NOTIF.ADDED");
        filter.addAction("com.renrenex.ClockSkinCoco.NOTIF.REMOVED");
        try{

        context.registerReceiver(notificationReceiver,filter);
        }
        catch (Exception e){

        }


}


    /**
     * Reads its count and items from the registry on every call instead of holding a list of its
     * own.
     */
    private class NotificationPagerAdapter extends FragmentStatePagerAdapter {
        NotificationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes each notifyDataSetChanged destroy and rebuild every page.
            // Positions shift whenever a notification is inserted above others or removed, so
            // pages cannot be reused by position.
            return POSITION_NONE;
        }

        @Override
        public Parcelable saveState() {
            // Returning null stops FragmentStatePagerAdapter from saving page states, so pages are
            // always rebuilt from the registry rather than restored.
            return null;
        }

        @Override
        public int getCount() {
            return NotificationRegistry.getEntries().size();
        }

        @Override
        public Fragment getItem(int position) {
            NotificationList.NotificationEntry entry = NotificationRegistry.getEntries().getEntry(position);
            // Each call creates a new fragment and records it in the entry, so
            // getNotificationFragment finds the page that is currently shown.
            NotificationItemFragment subfragment = NotificationItemFragment.newInstance(entry.notification,context);
            entry.setFragment(subfragment);

            Log.d("Notif","Get Item(" +position + "/"+ getCount() +"):"+subfragment);
            return subfragment;
        }

    }

    /**
     * Handles both first posts and updates. The registry is searched by package, tag and id only,
     * so an update to a notification already listed is not treated as new and does not wake the
     * screen.
     */
    private synchronized void addNotification(StatusBarNotification sbn) {
        if (sbn == null) {
            return;
        }

        int pos = NotificationRegistry.indexOf(sbn.getPackageName(),sbn.getTag(),sbn.getId(),sbn.getPostTime());
        Log.d("Notif","addNotification pos="+pos+" PostTime = "+sbn.getPostTime()+" sbn="+sbn.toString());



        boolean isNew;
        NotificationList.NotificationEntry entry = null;

        if (pos == -1) {
            // The fragment made here is overwritten when the adapter's getItem builds the page;
            // pos becomes the index chosen by the sorted insert.
            entry = new NotificationList.NotificationEntry(sbn, NotificationItemFragment.newInstance(sbn,context));
            pos = NotificationRegistry.add(entry);
            isNew = true;
        } else {
            // For an update the replacement entry is only built here; it goes into the registry
            // after the alert checks.
            entry = new NotificationList.NotificationEntry(sbn, NotificationItemFragment.newInstance(sbn,context));
            isNew = false;
        }


        Log.d(LOG_TAG," Broadcast add Notification =>" +sbn.toString());
        SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
        // The setting is stored as a string. If it is missing, waking is on; any text other than
        // "true" in any letter case turns it off.
        String storedNotifyOn= mSP.getString("watch.notif.turnon",null);
        boolean wakeOnNotification=true;
        if (storedNotifyOn!=null){
            wakeOnNotification= Boolean.valueOf(storedNotifyOn);
        }

        MainActivity act=(MainActivity)getActivity();
        if(isNew && wakeOnNotification){
            if (act!=null){
                act.wakeScreen();
            }
        }
        boolean isQuietMode = false;


        if (act!=null) {
            AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
           // Quiet mode means the ringer is set to vibrate and the wake setting is on.
           if (wakeOnNotification && am != null && am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
               isQuietMode=true;
           }
        }

        // The 300 ms buzz is only for notifications that neither use the default vibration nor
        // carry their own pattern, and only in quiet mode with a vibrator present.
        if (!NotificationRegistry.isVibrateDefault(sbn.getNotification())
                && NotificationRegistry.getVibratePattern(sbn.getNotification()) == null) {
            if (isQuietMode && vibrator!=null) {
                vibrator.vibrate(300);
            }
        }
        Log.d(LOG_TAG,"addNotification pos=" + pos + " sbn=" + sbn.toString()+ " Pager="+pager);

        if (!isNew) {
            // Removes the old entry and inserts the new one by its new post time, so an update can
            // move to a different page.
            NotificationRegistry.replace(entry);
        }
        // The adapter is told of the change before the pager moves, as ViewPager requires.
        this.refreshPager();
        if (isNew) {
            // Page 0 holds the entry with the latest post time, because the list is sorted newest
            // first.
            pager.setCurrentItem(0);
        }

        this.sendPostedBroadcast();
    }

    /**
     * Returns early for notifications not in the registry, so they cause no refresh and no
     * broadcast. Matching uses package, tag and id only.
     */
    private synchronized void removeNotification(StatusBarNotification sbn) {
        if (sbn == null) {
            return;
        }
        String pkg = sbn.getPackageName();
        String tag = sbn.getTag();
        int id = sbn.getId();

        Log.d(LOG_TAG,"Broadcast remove Notification => " + pkg +"  "+ tag+id);
        int pos = NotificationRegistry.indexOf(sbn.getPackageName(),sbn.getTag(),sbn.getId(),sbn.getPostTime());

        int size=NotificationRegistry.getEntries().size();

        if (pos == -1 || size<1 || pos>=NotificationRegistry.getEntries().size()) {
            Log.d(LOG_TAG,"Notification NOT FOUND"+pos +"/"+size);
            return;
        }
        Log.d(LOG_TAG,"Broadcast remove Notification => " +sbn.toString());

        NotificationList.NotificationEntry removedNotification = NotificationRegistry.removeEntry(pkg, tag, id, sbn.getPostTime());

        if (removedNotification != null) {
            this.refreshPager();
            this.sendRemovedBroadcast();
            Log.d(LOG_TAG + " removeNotification", "found");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup vgr, Bundle state) {
        View root = inf.inflate(R.layout.notification_fragment_layout, vgr, false);
        // The registry is static and outlives this view, so the count and empty view are set from
        // it at creation to include notifications that arrived before the view existed.
        this.itemCount = NotificationRegistry.getEntries().size();
        this.pager = root.findViewById(R.id.vpager);
        this.noItemsView = root.findViewById(R.id.no_items);
        this.setNoItemsVisible(itemCount == 0);
        NotificationPagerAdapter adapter=new NotificationPagerAdapter(this.getChildFragmentManager());
        this.pager.setAdapter(adapter);
        this.pager.setClipToPadding(false);
        this.pager.setPageMargin(10);
        this.pager.setCurrentItem(0);
        // Keeps two pages on each side of the current one built.
        this.pager.setOffscreenPageLimit(2);
        this.pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                Log.d(LOG_TAG,"setOnPageChangeListener:"+position);

                // Both neighbours of the newly selected page get onHidden; a neighbour outside the
                // list yields null and is skipped.
                int prev=position-1;
                NotificationItemFragment prevFragment=getNotificationFragment(prev);
                if (prevFragment!=null)
                {
                    prevFragment.onHidden();
                }

                int next=position+1;
                NotificationItemFragment nextFragment=getNotificationFragment(next);
                if (nextFragment!=null)
                {
                    nextFragment.onHidden();
                }


            }
        });
        LayoutTransition transition=new LayoutTransition();
        transition.setAnimateParentHierarchy(true);


        return root;
    }

}
