/*
 * Shows the launchable apps from AppListBuilder.loadApps in a ListView backed by a BaseAdapter
 * over appList. refresh replaces appList and notifies the adapter while a view exists.
 * onDestroyView clears listView, so later refresh calls have no effect. The item listeners index
 * appList by the position the ListView reports, so the list and the adapter must stay in step.
 */
package com.renrenex.ClockSkinCoco;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Vertical list of launchable apps, one icon and label a row; tap launches, long press opens the
 * icon editor.
 */
public class AppGridFragment extends Fragment {
    private ArrayList<AppListBuilder.AppEntry> appList;
    private ListView listView;
    private AppRowAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.applist_grid, container, false);
        listView = root.findViewById(R.id.app_list_view);
        appList = AppListBuilder.loadApps(getActivity());
        adapter = new AppRowAdapter();
        listView.setAdapter(adapter);
        // Both listeners are fields created with the fragment, so they already exist when the view
        // is built here.
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        return root;
    }

    @Override
    public void onDestroyView() {
        // With listView null, refresh does nothing until a view is created again.
        listView = null;
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        WatchApp.setVisible(visible);
        if (visible) {
            WatchApp.setResumed(false);
        }
    }

    public void refresh() {
        if (listView != null) {
            appList = AppListBuilder.loadApps(getActivity());
            adapter.notifyDataSetChanged();
        }
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The ListView position equals the appList index, because the adapter maps positions
            // one to one with no headers.
            AppListBuilder.launch(AppGridFragment.this, appList.get(position));
        }
    };

    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            new IconEditDialog(getContext(), getActivity()).show(appList.get(position));
            // Redraws the visible rows through getView with the current appList.
            listView.invalidateViews();
            return true;
        }
    };

    private class AppRowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return appList.size();
        }

        @Override
        public Object getItem(int position) {
            return appList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id. Stable ids are not declared, so after a reload the
            // same id may name another app.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled row is offered; a reused row still has both child
            // views looked up by id on each call.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.applist_grid_item, parent, false);
            }
            AppListBuilder.AppEntry entry = appList.get(position);
            ImageView imageView = convertView.findViewById(R.id.item_image);
            TextView textView = convertView.findViewById(R.id.item_text);
            imageView.setImageDrawable(entry.icon);
            textView.setText(entry.label);
            return convertView;
        }
    }
}
