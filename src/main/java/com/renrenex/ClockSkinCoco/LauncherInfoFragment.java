/*
 * Shows a small info page. It inflates its layout, writes a fixed two-line label into the release
 * text view, and makes the icon open SettingsActivity when tapped. The other lifecycle overrides
 * only call the superclass, so the fragment keeps no state of its own.
 */
package com.renrenex.ClockSkinCoco;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class LauncherInfoFragment extends android.support.v4.app.Fragment {
   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.quicksetting_system_config2, container, false);
      ImageView icon = v.findViewById(R.id.icon);
      TextView txt = v.findViewById(R.id.release);
      icon.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Any exception from starting SettingsActivity, such as the activity not being found,
            // is swallowed, so a failed tap does nothing. Request code 100 is passed on to
            // startActivityForResult.
            try {
               Intent i = new Intent(LauncherInfoFragment.this.getContext(), SettingsActivity.class);
               LauncherInfoFragment.this.startActivityForResult(i, 100);
            } catch (Exception e) {
            }

         }
      });
      txt.setText("Launcher\n3.2.2");
      return v;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }
}
