/*
 * Shows a page with two icons that open the Google search app's text search and voice search
 * activities, and sends a tap anywhere else on the page back to the clock page through
 * MainActivity.showClockPage. One click listener serves both icons and the root view and picks the
 * action by view id. The host activity is captured in onActivityCreated, and both launching and
 * returning to the clock use it, so the host must be a MainActivity.
 */
package com.renrenex.ClockSkinCoco;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class GoogleNowFragment extends android.support.v4.app.Fragment {
    /**
     * Set in onActivityCreated; used to start activities and cast to MainActivity for the
     * clock-page call.
     */
    private Context appContext;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        appContext = getActivity();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ActivityNotFoundException is caught, so when the Google app or the named activity is
            // missing the tap does nothing.
            try {
                switch (v.getId()) {

                    case R.id.google_now:
                        launchGoogleApp("com.google.android.googlequicksearchbox.SearchActivity");
                        break;

                    case R.id.google_voice:
                        launchGoogleApp("com.google.android.googlequicksearchbox.VoiceSearchActivity");
                        break;

                    // Reached for the root view, which also uses this listener, so a tap outside
                    // both icons returns to the clock page.
                    default:
                        ((MainActivity) appContext).showClockPage();
                }
            } catch (ActivityNotFoundException ignored) {

            }
        }
    };

    private void launchGoogleApp(String name) {
        // An explicit component in the Google search app package, so only that activity can
        // receive the intent.
        ComponentName cn = new ComponentName("com.google.android.googlequicksearchbox", name);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(cn);
        // Starts the activity in its own task and resets that task if it is being brought forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        appContext.startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View rootView = inflater.inflate(R.layout.google_now_layout, container, false);
        ImageView googleNow = rootView.findViewById(R.id.google_now);
        ImageView googleVoice = rootView.findViewById(R.id.google_voice);
        googleNow.setOnClickListener(clickListener);
        googleVoice.setOnClickListener(clickListener);
        // Below API 21 the images set by the layout remain unchanged.
        try {
            // Prefer the high-density icons where available, fall back to the default resources
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                googleNow.setImageDrawable(getResources().getDrawableForDensity(R.mipmap.ic_google_now, DisplayMetrics.DENSITY_XXHIGH, null));
                googleVoice.setImageDrawable(getResources().getDrawableForDensity(R.mipmap.ic_open_mic, DisplayMetrics.DENSITY_XXHIGH, null));
            }
        } catch (Resources.NotFoundException ignored) {
            // Reached only on API 21 or later, when no extra-extra-high-density version exists;
            // the normal density lookup is used instead.
            googleNow.setImageResource(R.mipmap.ic_google_now);
            googleVoice.setImageResource(R.mipmap.ic_open_mic);
        }
        // Registered after the icons, so taps on the icons go to their own ids and every other tap
        // falls to the default case.
        rootView.setOnClickListener(clickListener);
        return rootView;
    }
}
