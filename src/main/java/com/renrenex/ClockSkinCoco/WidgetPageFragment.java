/*
 * Backs one page of the widget pager. If a widget view was handed in before the view is created,
 * the page shows it, and a long click asks the parent WidgetFragment to remove this page.
 * Otherwise the page shows a centred plus icon whose click lists the installed widget providers.
 * Picking one allocates a widget id from MainActivity's widget host and passes the id and the
 * provider to WidgetFragment.addWidget.
 */
package com.renrenex.ClockSkinCoco;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * One page of WidgetFragment: the widget view set by setWidgetView, or, without one, the
 * add-widget page whose plus lets the user pick a provider to bind.
 */
public class WidgetPageFragment extends Fragment {
    /**
     * Must be set before onCreateView runs; a page created without it shows the add icon instead.
     */
    private DoubleTapWidgetView widgetView;

    public void setWidgetView(DoubleTapWidgetView view) {
        widgetView = view;
    }

    private WidgetFragment getWidgetFragment() {
        // The page must be a child fragment of a WidgetFragment, or this cast fails.
        return (WidgetFragment) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (widgetView != null) {
            // DoubleTapWidgetView confirms the double tap itself, then calls this listener.
            widgetView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    getWidgetFragment().removeWidget(WidgetPageFragment.this);
                    return true;
                }
            });
            return widgetView;
        }

        ImageView addView = new ImageView(getContext());
        addView.setImageResource(android.R.drawable.ic_input_add);
        addView.setScaleType(ImageView.ScaleType.CENTER);
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickWidget();
            }
        });
        return addView;
    }

    /**
     * Lists the installed widget providers by label; the chosen one gets a new id from the
     * activity's widget host and is bound through WidgetFragment.addWidget.
     */
    private void pickWidget() {
        final List<AppWidgetProviderInfo> providers = AppWidgetManager.getInstance(getActivity()).getInstalledProviders();
        PackageManager pm = getActivity().getPackageManager();
        // labels[i] belongs to providers.get(i), so the index the dialog reports selects the
        // matching provider.
        CharSequence[] labels = new CharSequence[providers.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = providers.get(i).loadLabel(pm);
        }
        new AlertDialog.Builder(getActivity())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new id is allocated on every pick, and the hosting activity must be a
                        // MainActivity.
                        int widgetId = ((MainActivity) getActivity()).getWidgetHost().allocateAppWidgetId();
                        getWidgetFragment().addWidget(widgetId, providers.get(which), false);
                    }
                })
                .show();
    }
}
