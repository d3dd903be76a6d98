/*
 * Hosts app widgets as pages of a ViewPager backed by widgetPages: an optional Google page first,
 * then one page per widget, then addWidgetFragment last. Each widget is saved as a serialized
 * WidgetInfo under "watchapp_widget_1" to "watchapp_widget_10", where slot N matches the Nth
 * widget page. onActivityCreated rebuilds the pages from those slots. addWidget either binds a new
 * widget id directly or asks the system for permission; in that case the id and provider stay
 * pending until onActivityResult.
 */
package com.renrenex.ClockSkinCoco;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class WidgetFragment extends Fragment {

    private ViewPager viewPager;
    private Context context;

    private ArrayList<Fragment> widgetPages;
    private WidgetPageFragment addWidgetFragment = null;
    private ClockWidgetHost widgetHost;
    private AppWidgetManager appWidgetManager;
    private AppWidgetProviderInfo pendingProviderInfo;
    /**
     * Holds -1 when no bind permission result is awaited.
     */
    private int pendingWidgetId;
    /**
     * Read from "google_Widget" in onActivityCreated. It decides whether page indices are offset
     * by the Google page when pages are mapped to storage slots.
     */
    private boolean googleWidgetEnabled = true;

    /**
     * Uses widgetPages and addWidgetFragment from onCreate(Bundle) and viewPager from onCreateView. All
     * three must exist before this runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context=getActivity());
        googleWidgetEnabled = prefs.getBoolean("google_Widget",true);

        // The Google page is added before the adapter is attached, so it stays at index 0.
        if( googleWidgetEnabled  ) {
            GoogleNowFragment fragment = new GoogleNowFragment();
            widgetPages.add(fragment);
        }

        WidgetPagerAdapter adapter = new WidgetPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        // Appended after the adapter is set; the adapter reads the list live, and the
        // notifyDataSetChanged call at the end brings the pager up to date.
        widgetPages.add(addWidgetFragment);

        // The host activity must be a MainActivity, or this cast throws.
        widgetHost = ((MainActivity)context).getWidgetHost();

        appWidgetManager = AppWidgetManager.getInstance(context);
        List<AppWidgetProviderInfo> infoList = appWidgetManager.getInstalledProviders();

        // Reads up to ten stored slots in order. A slot whose provider is no longer installed is
        // dropped.
        for( int i = 0; i< 10; i++ ) {
            String widget = prefs.getString("watchapp_widget_"+Integer.toString(i+1),null);
            if( widget != null ) {
                // Emptied once read: addWidget stores each restored widget again, in the next slot.
                prefs.edit().remove("watchapp_widget_"+Integer.toString(i+1)).apply();
                WidgetInfo widgetInfo = WidgetInfo.deserialize(widget);
                for (AppWidgetProviderInfo info : infoList ) {
                    if( info.provider.getPackageName().equals(widgetInfo.packageName) && info.provider.getClassName().equals(widgetInfo.className) ) {
                        // Each restored widget gets a fresh id. Because allowRebind is false, a
                        // widget whose binding is not already allowed triggers the system bind
                        // request.
                        int widgetId = widgetHost.allocateAppWidgetId();
                        addWidget( widgetId,info,false);
                        break;
                    }
                }
            }
        }

        viewPager.getAdapter().notifyDataSetChanged();
        // A limit equal to the page count keeps every page alive offscreen, so widget views are
        // not torn down while swiping.
        viewPager.setOffscreenPageLimit(widgetPages.size());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        widgetPages = new ArrayList<>();
        if( context != null ) {
            appWidgetManager = AppWidgetManager.getInstance(context);
            widgetHost = ((MainActivity) context).getWidgetHost();
        }
        // The add-widget page gets no widget view; addWidget creates a separate page for each new
        // widget instead.
        addWidgetFragment = new WidgetPageFragment();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only marks the app as resumed; the flag is not cleared here when the fragment is hidden.
        if( isVisibleToUser ) {
            WatchApp.setResumed(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("AppWidgetHost","WidgetFragment:onCreateView");
        View view = inflater.inflate(R.layout.widget_fragment_layout, container, false);
        viewPager = view.findViewById(R.id.viewpage);
        return view;
    }

    public void addWidget(int widgetId, AppWidgetProviderInfo widgetInfo, boolean allowRebind) {
        int cnt = 0;
        boolean success = true;

        // Cleared first, so a later RESULT_OK rebinds only the request made by this call.
        pendingProviderInfo=null;
        pendingWidgetId=-1;

        if( context != null ) {
            widgetHost = ((MainActivity)context).getWidgetHost();
        }

        try {
            // bindAppWidgetIdIfAllowed returns false when this app may not bind the widget. An
            // IllegalArgumentException is also treated as failure.
            if( appWidgetManager != null )
                success = appWidgetManager.bindAppWidgetIdIfAllowed(widgetId, widgetInfo.provider, appWidgetManager.getAppWidgetOptions(widgetId));
            else
                success = false;
        } catch (IllegalArgumentException e) {
            success = false;
        }
        // When allowRebind is true, as it is from bindPendingWidget after the user approved, the
        // view is built even if the direct bind reported false.
        if( (success || allowRebind) && widgetHost != null ) {
            Log.d("==>> widgetInfo N." + widgetId, "success:" + success);
            // The host's createView must return a DoubleTapWidgetView, or this cast throws
            // ClassCastException.
            DoubleTapWidgetView hostView = (DoubleTapWidgetView) widgetHost.createView(context, widgetId, widgetInfo);
            hostView.setAppWidget(widgetId, widgetInfo);
            // The new page is inserted just before the last page, the add-widget page. With the
            // Google page on, pages [Google, A, add] give cnt 2, so the new page goes to index 2
            // and slot 2. With it off, [A, add] give cnt 1, so the page goes to index 1 and, after
            // the increment below, slot 2.
            cnt = widgetPages.size() - 1;
            WidgetPageFragment widgetPage = new WidgetPageFragment();
            widgetPage.setWidgetView(hostView);
            widgetPages.add(cnt, widgetPage);
            viewPager.getAdapter().notifyDataSetChanged();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance()).edit();
            WidgetInfo widget = new WidgetInfo(widgetInfo);
            String serializedString = widget.serialize();
            if (!googleWidgetEnabled) {
                cnt++;
            }
            editor.putString("watchapp_widget_" + Integer.toString(cnt), serializedString);
            editor.apply();
            viewPager.setOffscreenPageLimit(widgetPages.size());
        } else {
            // Kept for onActivityResult, which completes the add through bindPendingWidget when
            // the user approves.
            pendingWidgetId = widgetId;
            pendingProviderInfo = widgetInfo;

            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, widgetInfo.provider);
            try {
                // Request code 11 is the one onActivityResult checks. If the fragment cannot start
                // activities, the request is dropped silently and the pending values stay set.
                startActivityForResult(intent, 11);
            } catch (IllegalStateException ise) {
                return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (11 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                bindPendingWidget();
            } else if (resultCode == Activity.RESULT_CANCELED
                    && data != null) {
                // Read the AppWidget ID from the result Intent
                int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

                // If canceled, delete the app widget from the widget host
                if (appWidgetId != -1) {
                    widgetHost.deleteAppWidgetId(appWidgetId);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds a widget after binding successfully.
     */
    private void bindPendingWidget() {
        // Both values must be set; addWidget clears them as it starts.
        if (pendingWidgetId != -1 && pendingProviderInfo != null) {
            addWidget(pendingWidgetId, pendingProviderInfo,true);
        }
    }

    public void removeWidget (WidgetPageFragment widget) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance()).edit();
        int removed = 0;

        // The loop stops after the first page equal to widget, so any later duplicate is not
        // considered.
        for( int i=0; widgetPages!=null&&i<widgetPages.size() && removed==0; i++ ) {
            if( widgetPages.get(i).equals(widget) ) {
                // Slots after the matched page's slot (its index, or index + 1 without the Google
                // page, as in addWidget) move down one, in ascending order so each slot is read
                // before it is overwritten. For example, removing slot 2 copies 3 to 2, 4 to 3, up
                // to 10 to 9, then clears 10.
                for( int u = googleWidgetEnabled ? i+1 : i+2; u<11; u++ ) {
                    String value = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance()).getString("watchapp_widget_"+Integer.toString(u),null);
                    editor.putString("watchapp_widget_" + Integer.toString(u - 1), value);
                    editor.apply();
                }
                // The last slot is emptied because its content has moved down one. commit then
                // writes the queued edits synchronously.
                editor.putString("watchapp_widget_" + Integer.toString(10), null);
                editor.commit();
                removed = 1;
            }
        }

        if( widgetPages != null ) {
            // The page is removed from the list whether or not it was matched above, and the pager
            // is then refreshed.
            widgetPages.remove(widget);
        }
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.setOffscreenPageLimit(widgetPages.size());
    }

    private class WidgetPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

        WidgetPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return widgetPages.size();
        }

        @Override
        public Fragment getItem(int position) {
            int numpos = position;
            // A position past the list size falls back to the first page.
            if( position > widgetPages.size() ) { numpos = 0; }
            return widgetPages.get(numpos);
        }

        @Override
        public int getItemPosition (Object obj) {
            // POSITION_NONE makes the pager treat every page as changed on each
            // notifyDataSetChanged, so inserted and removed pages are rebuilt in their new places.
            return PagerAdapter.POSITION_NONE;
        }


        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }
}
