/*
 * Hosts app widgets and hands out DoubleTapWidgetView instances as their views, subscribing to and
 * unsubscribing from widget updates through startListening and stopListening.
 */
package com.renrenex.ClockSkinCoco;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.Build;
import android.os.TransactionTooLargeException;
import android.util.Log;

public class ClockWidgetHost extends AppWidgetHost {
    /**
     * Context from construction, used for every widget view instead of the one the framework
     * passes to onCreateView.
     */
    Context context;

    ClockWidgetHost(Context context, int hostId) {
        // before API 22 the host is created with the application context
        super(Build.VERSION.SDK_INT >= 22 ? context : context.getApplicationContext(), hostId);
        this.context = context;
    }

    void releaseHost() {
        deleteHost();
    }

    // subscribe for updates
    @Override
    public void startListening() {
        try {
            super.startListening();
        } catch (Exception ex) {
            // A start failure caused by an oversized binder transaction is dropped and leaves the
            // host not listening; any other failure is rethrown wrapped in a RuntimeException.
            if (ex.getCause() instanceof TransactionTooLargeException) {
                return; // ignored
            } else {
                throw new RuntimeException(ex);
            }
        }
    }

    // unsubscribe from updates
    @Override
    public void stopListening() {
        super.stopListening();
        // Drops the host's cached widget views after unsubscribing.
        clearViews();
    }

    @Override
    protected DoubleTapWidgetView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        Log.d("AppWidgetHost", "WidgetView:onCreateView");
        return new DoubleTapWidgetView(this.context);
    }
}
