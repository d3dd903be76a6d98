package com.renrenex.ClockSkinCoco;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class LauncherInfoFragment extends android.support.v4.app.g {
   @Override
   public void L() {
      super.L();
   }

   @Override
   public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.quicksetting_system_config2, container, false);
      ImageView icon = (ImageView)v.findViewById(R.id.icon);
      TextView txt = (TextView)v.findViewById(R.id.release);
      icon.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            try {
               Intent i = new Intent(LauncherInfoFragment.this.k(), SettingsActivity.class);
               // Starts SettingsActivity with request code 100; a failure to start is ignored.
               LauncherInfoFragment.this.a(i, 100);
            } catch (Exception e) {
            }

         }
      });
      // The version label is fixed text set here, not read from the package.
      txt.setText("Launcher\n3.2.2");
      return v;
   }

   @Override
   public void b(Bundle savedInstanceState) {
      super.b(savedInstanceState);
   }

   @Override
   public void c(Bundle savedInstanceState) {
      super.c(savedInstanceState);
   }
}
