/*
 * Shows the app entries from AppListBuilder in a grid, starting an app on tap and opening
 * IconEditDialog on long press. onCreateView loads the list, binds AppGridAdapter and wires the
 * listeners. The adapter reads appList directly, so loadApps must run before any adapter call, and
 * refreshGrid reloads the list in place. A CircleScroller overlay tracks scroll progress and is
 * shown only while the grid moves. The grid's scroll state is kept in a static field across pause
 * and resume, and visibility changes are passed to WatchApp.
 */
package com.renrenex.ClockSkinCoco;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AppListFragment extends Fragment {
    /**
     * Filled by loadApps; the adapter and both item listeners index into it by grid position, so
     * it must match what the grid shows.
     */
    private ArrayList<AppListBuilder.AppEntry> appList;
    private GridView gridView;
    private CircleScroller scroller;
    private AppGridAdapter adapter;
    // Save the grid state
    private static Parcelable savedGridState;
    /**
     * Replaces the list with a new one from AppListBuilder; callers must notify the adapter
     * afterwards.
     */
    private void loadApps() {
        appList = AppListBuilder.loadApps(getActivity());
    }
    @Override
    public void onDestroy() {
        // Clearing the reference makes refreshGrid do nothing once the fragment is destroyed.
        gridView=null;
        super.onDestroy();
    }
    @Override
    public void onPause() {
        // Kept in the static field so onResume can put the grid back at the same scroll position.
        savedGridState = gridView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // There is nothing to restore before the first pause.
        if (savedGridState != null) {
            gridView.onRestoreInstanceState( savedGridState );
        }
    }

    public void refreshGrid() {
        // Acts only after onCreateView has set gridView, and with it the adapter, and before
        // onDestroy clears it.
        if(gridView != null) {
            loadApps();
            adapter.notifyDataSetChanged();
            gridView.invalidate();
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each visibility change goes to WatchApp, and its resumed flag is reset to false whenever
        // this page becomes visible.
        WatchApp.setVisible(isVisibleToUser);
        if(isVisibleToUser) {
            WatchApp.setResumed(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        ViewGroup applist=(ViewGroup) inflater.inflate(R.layout.applist_matrix, container, false);
        int screenSize=WatchApp.getInstance().getScreenSize();
        gridView=applist.findViewById(R.id.app_matrix_view);
        scroller=applist.findViewById(R.id.circlescoller);
        // The scroller gets square bounds, with both sides taken from WatchApp's single screen
        // size value.
        scroller.updateBounds(screenSize,screenSize);
        // Must come before setAdapter, since the grid then asks the adapter for counts and cells
        // from appList.
        loadApps();
        adapter=new AppGridAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemLongClickListener(itemLongClickListener);
        gridView.setOnScrollListener(scrollListener);

        return applist;
    }
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
            AppListBuilder.AppEntry info = appList.get(position);
            ComponentName cn = new ComponentName(info.packageName, info.className);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(cn);
            // NEW_TASK starts the app in its own task instead of this activity's task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            Log.d("AppListUtil", cn.toString());
            try {

                // A component that no longer exists throws ActivityNotFoundException, which is
                // swallowed, so a stale entry simply does nothing.
                startActivity(intent);
            }catch(android.content.ActivityNotFoundException r){}
        }
    };
    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {
            AppListBuilder.AppEntry app = appList.get(position);
            new IconEditDialog(getContext(),getActivity()).show(app);
            gridView.invalidateViews();
            // Returning true consumes the long press, so no item click follows it.
            return true;
        }
    };
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener(){
        @Override
        public void onScroll(AbsListView absListView, int first, int visible, int total) {
            // first, visible and total are the first visible item, the visible item count and the
            // total item count, which the scroller turns into its progress.
            scroller.updateProgress(first,visible,total);
            scroller.invalidate();
        }
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // The scroller appears during a drag or fling and hides once scrolling stops.
            if(scrollState==SCROLL_STATE_IDLE) {
                scroller.setVisibility(View.GONE);
                scroller.invalidate();
            }else if(scrollState==SCROLL_STATE_TOUCH_SCROLL){
                scroller.setVisibility(View.VISIBLE);
                scroller.invalidate();
            }else if(scrollState==SCROLL_STATE_FLING){
                scroller.setVisibility(View.VISIBLE);
                scroller.invalidate();
            }
        }
    };

    private class AppGridAdapter extends BaseAdapter {
        @Override
        public final int getCount() {
            return appList.size();
        }
        @Override
        public final Object getItem(int position) {
            return appList.get(position);
        }
        @Override
        public final long getItemId(int position) {
            // The position doubles as the id, so ids follow list order and change when the list is
            // reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View grid;
            // Reuses a recycled cell when the grid supplies one and inflates a new cell only
            // otherwise.
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                grid = inflater.inflate(R.layout.gridview_item, parent, false);
            } else {
                grid = convertView;
            }
            AppListBuilder.AppEntry entry = appList.get(position);

            TextView textView = grid.findViewById(R.id.item_text);
            ImageView imageView = grid.findViewById(R.id.item_image);
            // Icon and label are both set on every call because a recycled cell still shows its
            // previous entry.
            imageView.setImageDrawable(entry.icon);
            textView.setText(entry.label);
            return grid;
        }
    }
}
