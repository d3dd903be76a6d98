/*
 * Shows the launchable apps from AppListBuilder.loadApps in a RecyclerView with a curved layout
 * manager. After every scroll it recomputes each visible item's scaling value from the item's
 * distance to the list's vertical centre. appList is the adapter's only data source: refresh
 * replaces it and notifies the adapter, and the holders' click handlers index it by adapter
 * position. A tap launches through AppListBuilder.launch, and a long press opens IconEditDialog.
 * recyclerView is cleared in onDestroyView, so refresh only has an effect between onCreateView and
 * onDestroyView.
 */
package com.renrenex.ClockSkinCoco;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.CurvedChildLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Launchable apps on an arc: a curved vertical list whose icons grow the nearer they are to the
 * centre; tap launches, long press opens the icon editor.
 */
public class AppArcListFragment extends Fragment {
    /**
     * Replaced as a whole by refresh. Adapter and holder positions index this list, so it must
     * change only together with notifyDataSetChanged.
     */
    private ArrayList<AppListBuilder.AppEntry> appList;
    private RecyclerView recyclerView;
    private AppArcAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.applist_arc, container, false);
        recyclerView = root.findViewById(R.id.app_arc_view);
        // Half a screen of padding above and below lets the first and last app reach the centre.
        int padding = (WatchApp.getInstance().getScreenSize() - getResources().getDimensionPixelSize(R.dimen.roundlist_app_icon_size)) / 2;
        // Example: a 400 px screen and an 80 px icon give (400 - 80) / 2 = 160 px above and below,
        // so the first item's centre can sit at 160 + 40 = 200, the middle of the screen.
        recyclerView.setPadding(0, padding, 0, padding);
        recyclerView.setLayoutManager(new CurvedChildLayoutManager(getContext()));
        // Loaded before setAdapter so that getItemCount finds a list on the first layout.
        appList = AppListBuilder.loadApps(getActivity());
        adapter = new AppArcAdapter();
        recyclerView.setAdapter(adapter);
        // onScrolled also runs after a layout that changes the shown items, so the first
        // layout is scaled too.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                scaleItems();
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        // With recyclerView null, refresh does nothing until a view is created again.
        recyclerView = null;
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Tells WatchApp whether this page is the one shown, and clears WatchApp's resumed flag
        // each time the page becomes visible.
        WatchApp.setVisible(visible);
        if (visible) {
            WatchApp.setResumed(false);
        }
    }

    /**
     * Reloads the apps from the package manager and preferences, e.g. after a preferred flag or an
     * icon changed. It does nothing while no view exists.
     */
    public void refresh() {
        if (recyclerView != null) {
            appList = AppListBuilder.loadApps(getActivity());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets each item's value between its proximity min (half the list height or more from the
     * centre) and max (at the centre), linearly in its distance.
     */
    private void scaleItems() {
        // Example: a list 400 px high has centre 200. An item centred at 300 is 100 away, so its
        // nearness is 1 - 0.5 = 0.5 and it gets min + (max - min) * 0.5. Items 200 px or more away
        // get min. The cast requires every child the adapter inflates to be an AppListItemLayout.
        float centre = recyclerView.getHeight() / 2f;
        // Only attached children are scaled; a recycled view keeps its last value until a later
        // scroll pass reaches it.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            AppListItemLayout item = (AppListItemLayout) recyclerView.getChildAt(i);
            float distance = Math.abs((item.getTop() + item.getBottom()) / 2f - centre);
            float nearness = 1f - Math.min(distance / centre, 1f);
            float min = item.getProximityMinValue();
            item.setScalingAnimatorValue(min + (item.getProximityMaxValue() - min) * nearness);
        }
    }

    private class AppViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView label;

        AppViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.app_icon);
            label = itemView.findViewById(R.id.app_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so a recycled holder launches the app it
                    // shows now, not the one it was created for.
                    AppListBuilder.launch(AppArcListFragment.this, appList.get(getAdapterPosition()));
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Opens the editor for the pressed entry; returning true consumes the press so
                    // that no click follows.
                    new IconEditDialog(getContext(), getActivity()).show(appList.get(getAdapterPosition()));
                    return true;
                }
            });
        }
    }

    private class AppArcAdapter extends RecyclerView.Adapter<AppViewHolder> {
        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppViewHolder(getLayoutInflater().inflate(R.layout.applist_arc_item, parent, false));
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            AppListBuilder.AppEntry entry = appList.get(position);
            holder.icon.setImageDrawable(entry.icon);
            holder.label.setText(entry.label);
        }

        @Override
        public int getItemCount() {
            return appList.size();
        }
    }
}
