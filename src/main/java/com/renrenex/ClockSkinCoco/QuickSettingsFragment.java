/*
 * Runs a watch quick-settings page. Its icons show the ringer mode, notification alerts, airplane
 * mode, raise-to-wake, location, mobile data, brightness, Bluetooth and Wi-Fi, and a tap either
 * changes the setting directly or opens a system settings screen. The order is fixed: onCreateView
 * finds the views, onActivityCreated sets the context, loads the stored flags, builds the shared
 * click listener, fetches system services and registers the receivers, and then each onResume
 * redraws the icons and binds the listener. The Bluetooth and Wi-Fi icons are kept current by
 * wifiStateReceiver instead of refreshAll. The notification and raise-to-wake flags are stored as
 * strings in the default SharedPreferences.
 */
package com.renrenex.ClockSkinCoco;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class QuickSettingsFragment extends android.support.v4.app.Fragment {
   private ImageView ringerModeIcon;
   private ImageView notifyIcon;
   private TextView notifyStatusText;
   private ImageView airplaneIcon;
   private ImageView screenOnGestureIcon;
   private ImageView connectedDeviceIcon;
   private ImageView mobileDataIcon;
   private ImageView wifiIcon;
   private ImageView brightnessIcon;
   /**
    * Shared by the seven icons bound in bindClickListeners. It is built in onActivityCreated, so
    * it stays null until then, and binding happens later in onResume.
    */
   private View.OnClickListener clickListener;
   /**
    * Bounds of the brightness cycle. The constructor sets them to 0..255, and resetBrightness
    * narrows them to 1..255 in onActivityCreated before any tap can use them.
    */
   private int maxBrightness;
   private int minBrightness;
   private Context context;
   /**
    * Read once in onActivityCreated. Only SIM_STATE_READY lets the mobile data icon be redrawn and
    * lets the mobile data tap open a settings screen.
    */
   private int simState;
   private AudioManager audioManager;
   private BluetoothAdapter bluetoothAdapter;
   private ImageView bluetoothIcon;
   private ScreenStateReceiver screenStateReceiver;
   private WifiManager wifiManager;
   /**
    * The latest delayed Wi-Fi redraw, posted by the Wi-Fi tap. It is null until Wi-Fi has been
    * switched on from this page at least once.
    */
   private Runnable wifiResetTask;
   /**
    * In-memory copies of the watch.notif.turnon and watch.notif.highcontrast preference strings.
    * setNotifyEnabled writes both back at once.
    */
   private boolean notifyEnabled;
   private boolean highContrast;

   /**
    * The same three-action filter is built in onActivityCreated and in ScreenStateReceiver, so
    * changes to the actions must be made in all three.
    */
   private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(action == null) {
            return;
         }

         // Every case falls through to the default, so any received action redraws both the
         // Bluetooth and the Wi-Fi icon. The icons are drawn from the current adapter and manager
         // state, not from the intent's extras.
         switch(action) {
         case "android.bluetooth.adapter.action.STATE_CHANGED":
            intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
         case "android.net.wifi.WIFI_STATE_CHANGED":
         case "android.net.wifi.STATE_CHANGE":
         default:
            QuickSettingsFragment.this.updateBluetoothIcon();
            QuickSettingsFragment.this.updateWifiIcon();
         }
      }
   };
   /**
    * Runs the delayed Wi-Fi redraw. A Handler made with no arguments is tied to the looper of the
    * thread that builds the fragment.
    */
   private final Handler handler;

   /**
    * SIM state starts unknown, not ready, so mobile data stays locked until onActivityCreated reads
    * the real state.
    * Notifications default on, high contrast off.
    */
   public QuickSettingsFragment() {
      this.handler = new Handler();
      this.maxBrightness = 255;
      this.minBrightness = 0;
      this.simState = TelephonyManager.SIM_STATE_UNKNOWN;
      this.bluetoothAdapter = null;
      this.notifyEnabled = true;
      this.highContrast = false;
   }

   // Maps the system brightness (0-255) to one of five icon levels.
   private int getBrightnessLevel() {
      // Fallback used when the setting does not exist. A value of 30 maps to level 0.
      int level = 30;

      try {
         level = Settings.System.getInt(this.context.getContentResolver(), "screen_brightness");
      } catch (Settings.SettingNotFoundException e) {
      }

      // The thresholds are 60, 120, 190 and 250. For example, 200 is not below 190 but is below
      // 250, which gives level 3; 255 gives level 4. Only values 0 to 4 can come out.
      return level < 60?0:(level < 120?1:(level < 190?2:(level < 250?3:4)));
   }

   /**
    * Makes the cycle run from 1 to 255 instead of the constructor's 0 to 255, so the lowest step
    * never writes 0.
    */
   private void resetBrightness() {
      this.maxBrightness = 255;
      this.minBrightness = 1;
   }

   private boolean isNotifyEnabled() {
      return this.notifyEnabled;
   }

   private boolean isRaiseWakeUp() {
      String raiseWakeUp = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance()).getString("swlauncher.persist.sys.raise.wakeup", null);
      boolean isRaiseWakeUp = false;
      // A missing key reads as off. Boolean.parseBoolean also turns any text other than "true"
      // (case ignored) into false.
      if(raiseWakeUp != null) {
         isRaiseWakeUp = Boolean.parseBoolean(raiseWakeUp);
      }

      Log.d("QuickSetSysConfFrag", "getSystemRaiseWakeUp() isRaiseWakeUp = " + isRaiseWakeUp);
      return isRaiseWakeUp;
   }

   /**
    * Bluetooth and Wi-Fi icons are not refreshed here; they follow the state receiver and the
    * setup in onActivityCreated.
    */
   private void refreshAll() {
      this.updateNotifyIcons();
      this.bindClickListeners();
      this.updateBrightnessIcon();
   }

   private boolean isAirplaneModeOn() {
      // A missing setting counts as off.
      return Settings.Global.getInt(this.context.getContentResolver(), "airplane_mode_on", 0) != 0;
   }

   private boolean isLocationOn() {
      // Any nonzero location_mode counts as on. A missing setting counts as off.
      return Settings.Secure.getInt(this.context.getContentResolver(), "location_mode", 0) != 0;
   }

   private void openAirplaneSettings() {
      Intent intent = new Intent("android.settings.AIRPLANE_MODE_SETTINGS");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      this.context.startActivity(intent);
   }

   private void updateBrightnessIcon() {
      // getBrightnessLevel returns only 0 to 4, so exactly one of the five drawables below is
      // always chosen.
      int brightnessLevel = this.getBrightnessLevel();
      if(brightnessLevel == 0) {
         this.brightnessIcon.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_bright_low));
      } else if(brightnessLevel == 1) {
         this.brightnessIcon.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_bright_25));
      } else if(brightnessLevel == 2) {
         this.brightnessIcon.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_bright_med));
      } else if(brightnessLevel == 3) {
         this.brightnessIcon.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_bright_75));
      } else if(brightnessLevel == 4) {
         this.brightnessIcon.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_bright_high));
      }

   }

   private void updateMobileDataIcon() {
      // A missing mobile_data setting defaults to 1 and is shown as on.
      if(Settings.Global.getInt(this.getActivity().getContentResolver(), "mobile_data", 1) == 1) {
         this.mobileDataIcon.setImageResource(R.drawable.smart_watch_mobile_data_on);
      } else {
         this.mobileDataIcon.setImageResource(R.drawable.smart_watch_mobile_data_off);
      }

   }

   private void updateNotifyIcons() {
      boolean notifyOn = this.isNotifyEnabled();
      // Stays empty unless notifications are on. With alerts off, the status text is just the
      // ringer label; with them on, the alert text (plain or high contrast) is appended.
      String notifyIconDescription = "";
      int ringtone;
      if(notifyOn) {
         this.notifyIcon.setImageResource(R.drawable.smart_watch_notification_on);
         if(this.highContrast) {
            notifyIconDescription = this.getString(R.string.and_high_contrast_alert);
         } else {
            notifyIconDescription = this.getString(R.string.and_alert);
         }
      } else {
         this.notifyIcon.setImageResource(R.drawable.smart_watch_notification_off);
      }

      // Any other mode is shown as normal.
      ringtone = this.audioManager.getRingerMode();
      if(ringtone == AudioManager.RINGER_MODE_VIBRATE) {
         this.ringerModeIcon.setImageResource(R.drawable.smart_watch_notify_send_style1_selected);
         this.notifyStatusText.setText(String.format("%s%s", this.getString(R.string.setting_vibrate), notifyIconDescription));
      } else if(ringtone == AudioManager.RINGER_MODE_SILENT) {
         this.ringerModeIcon.setImageResource(R.drawable.smart_watch_notify_send_style2_selected);
         this.notifyStatusText.setText(String.format("%s%s", this.getString(R.string.setting_silence), notifyIconDescription));
      } else {
         this.ringerModeIcon.setImageResource(R.drawable.smart_watch_notify_send_style3_selected);
         this.notifyStatusText.setText(String.format("%s%s", this.getString(R.string.setting_normal), notifyIconDescription));
      }

      if(this.isAirplaneModeOn()) {
         this.airplaneIcon.setImageResource(R.drawable.smart_watch_airmode_on);
      } else {
         this.airplaneIcon.setImageResource(R.drawable.smart_watch_airmode_off);
      }

      if(this.isRaiseWakeUp()) {
         this.screenOnGestureIcon.setImageResource(R.drawable.smart_watch_screenon_guesture_on);
      } else {
         this.screenOnGestureIcon.setImageResource(R.drawable.smart_watch_screenon_guesture_off);
      }

      // Without a ready SIM, the mobile data icon keeps whatever image it already has.
      if(this.simState == TelephonyManager.SIM_STATE_READY) {
         this.updateMobileDataIcon();
      }

      if(this.isLocationOn()) {
         this.connectedDeviceIcon.setImageResource(R.drawable.gps_on);
      } else {
         this.connectedDeviceIcon.setImageResource(R.drawable.gps_off);
      }

   }

   private void bindClickListeners() {
      // Only these seven icons share clickListener; Bluetooth and Wi-Fi get their own listeners in
      // onActivityCreated. Because clickListener is built in onActivityCreated, this must run
      // afterwards, and calling it from onResume ensures that.
      this.ringerModeIcon.setOnClickListener(this.clickListener);
      this.notifyIcon.setOnClickListener(this.clickListener);
      this.airplaneIcon.setOnClickListener(this.clickListener);
      this.screenOnGestureIcon.setOnClickListener(this.clickListener);
      this.connectedDeviceIcon.setOnClickListener(this.clickListener);
      this.mobileDataIcon.setOnClickListener(this.clickListener);
      this.brightnessIcon.setOnClickListener(this.clickListener);
   }

   private void openBluetoothSettings() {
      this.context.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
   }

   private void openLocationSettings() {
      this.context.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
   }

   private void openWifiSettings() {
      this.context.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
   }

   private void updateBluetoothIcon() {
      // On a device with no Bluetooth adapter, the icon keeps its image from the layout.
      if(this.bluetoothAdapter == null) {
         return;
      }

      if(this.bluetoothAdapter.isEnabled()) {
         this.bluetoothIcon.setImageResource(R.drawable.bt_on);
      } else {
         this.bluetoothIcon.setImageResource(R.drawable.bt_off);
      }

   }

   private void updateWifiIcon() {
      // The enabling and unknown states count as on and show signal strength. Only the disabled
      // and disabling states show the off icon.
      if(this.wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED && this.wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLING) {
         this.updateWifiSignalIcon();
      } else {
         this.showWifiOffIcon();
      }

   }

   private void updateWifiSignalIcon() {
      if(this.wifiIcon == null) {
         return;
      }

      // The thresholds are in dBm. For example, -72 is not above -70 but is above -85, so wifi_2
      // is shown; anything at or below -100 shows wifi_0.
      int rssi = this.wifiManager.getConnectionInfo().getRssi();
      if(rssi > -55) {
         this.wifiIcon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(WatchApp.getInstance(), R.drawable.wifi_4));
      } else if(rssi > -70) {
         this.wifiIcon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(WatchApp.getInstance(), R.drawable.wifi_3));
      } else if(rssi > -85) {
         this.wifiIcon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(WatchApp.getInstance(), R.drawable.wifi_2));
      } else if(rssi > -100) {
         this.wifiIcon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(WatchApp.getInstance(), R.drawable.wifi_1));
      } else {
         this.wifiIcon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(WatchApp.getInstance(), R.drawable.wifi_0));
      }

   }

   private void showWifiOffIcon() {
      if(this.wifiIcon == null) {
         return;
      }

      this.wifiIcon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(WatchApp.getInstance(), R.drawable.wifi_off));
   }

   /**
    * Unregisters wifiStateReceiver under the same test used to register it in onActivityCreated. An
    * exception in any step is swallowed and skips the steps after it.
    */
   @Override
   public void onDestroy() {
      super.onDestroy();

      try {
         this.context.unregisterReceiver(this.screenStateReceiver);
         this.handler.removeCallbacks(this.wifiResetTask);

         // Last, as screen off has already unregistered it
         if(this.bluetoothAdapter != null || this.wifiManager != null) {
            this.context.unregisterReceiver(this.wifiStateReceiver);
         }
      } catch (Exception e) {
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      this.refreshAll();
   }

   /**
    * Writes the system setting, then reads it back and applies it to this window as a fraction of
    * 255 so the change shows at once; for example, 128 gives about 0.50. If the write is refused,
    * a toast appears and the window gets the value that was already stored.
    */
   private void setBrightness(int brightness) {
      try {
         Settings.System.putInt(this.context.getContentResolver(), "screen_brightness", brightness);
      } catch (Exception e) {
         Toast.makeText(this.context, "Setting not allowed", Toast.LENGTH_SHORT).show();
      }

      try {
         int current = Settings.System.getInt(this.context.getContentResolver(), "screen_brightness");
         WindowManager.LayoutParams lp = this.getActivity().getWindow().getAttributes();
         lp.screenBrightness = current / 255.0F;
         this.getActivity().getWindow().setAttributes(lp);
      } catch (Exception e) {
      }

   }

   /**
    * Saves both flags in one apply. highContrast is saved from the field, so callers must set it
    * before calling this. The field is updated right away, so isNotifyEnabled sees the new value
    * even before the asynchronous apply finishes.
    */
   private void setNotifyEnabled(boolean enabled) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("watch.notif.turnon", String.valueOf(enabled));
      editor.putString("watch.notif.highcontrast", String.valueOf(this.highContrast));
      editor.apply();
      this.notifyEnabled = enabled;
   }

   /**
    * Stored as the string "true" or "false" under the key that isRaiseWakeUp reads. The caller
    * starts or stops the sensor service; this method does not.
    */
   private void setRaiseWakeUp(boolean raiseWakeUp) {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance()).edit();
      editor.putString("swlauncher.persist.sys.raise.wakeup", String.valueOf(raiseWakeUp));
      editor.apply();
      Log.d("QuickSetSysConfFrag", "setRaiseWakeUpOnOff() on = " + raiseWakeUp);
   }

   @Override
   public void setUserVisibleHint(boolean isVisibleToUser) {
      super.setUserVisibleHint(isVisibleToUser);
      WatchApp.setVisible(false);
      if(isVisibleToUser) {
         WatchApp.setResumed(true);
      }

   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // This must come first, because every helper below and all the click handlers use
      // this.context.
      this.context = this.getActivity();
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
      String storedValue = prefs.getString("watch.notif.turnon", null);
      // If no value is stored yet, the default (on) is written back so that the key exists for
      // later reads. Otherwise the stored string is parsed.
      if(storedValue != null) {
         this.notifyEnabled = Boolean.parseBoolean(storedValue);
      } else {
         this.setNotifyEnabled(this.notifyEnabled);
      }

      // High contrast keeps its false default when nothing is stored.
      storedValue = prefs.getString("watch.notif.highcontrast", null);
      if(storedValue != null) {
         this.highContrast = Boolean.parseBoolean(storedValue);
      }

      // One listener for the seven shared icons, which dispatches on the id of the tapped view.
      this.clickListener = new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            switch(view.getId()) {
            case R.id.bright_but:
               // Cycle through the five brightness levels, wrapping back to the lowest
               int level = QuickSettingsFragment.this.getBrightnessLevel() + 1;
               if(level > 4) {
                  level = 0;
               }

               // With the range 1..255 set by resetBrightness, the steps are: level 0 gives 1,
               // level 1 gives 254/4+1 = 64, level 2 gives 254/2+1 = 128, level 3 gives 762/4+1 =
               // 191, and level 4 gives 255. Each value falls in its own getBrightnessLevel band,
               // so the next tap reads back the level just set and moves on by one.
               if(level == 0) {
                  QuickSettingsFragment.this.setBrightness(QuickSettingsFragment.this.minBrightness);
                  QuickSettingsFragment.this.brightnessIcon.setImageDrawable(QuickSettingsFragment.this.getContext().getResources().getDrawable(R.drawable.ic_bright_low));
               } else if(level == 1) {
                  QuickSettingsFragment.this.setBrightness((QuickSettingsFragment.this.maxBrightness - QuickSettingsFragment.this.minBrightness) / 4 + QuickSettingsFragment.this.minBrightness);
                  QuickSettingsFragment.this.brightnessIcon.setImageDrawable(QuickSettingsFragment.this.getContext().getResources().getDrawable(R.drawable.ic_bright_25));
               } else if(level == 2) {
                  QuickSettingsFragment.this.setBrightness((QuickSettingsFragment.this.maxBrightness - QuickSettingsFragment.this.minBrightness) / 2 + QuickSettingsFragment.this.minBrightness);
                  QuickSettingsFragment.this.brightnessIcon.setImageDrawable(QuickSettingsFragment.this.getContext().getResources().getDrawable(R.drawable.ic_bright_med));
               } else if(level == 3) {
                  QuickSettingsFragment.this.setBrightness((QuickSettingsFragment.this.maxBrightness - QuickSettingsFragment.this.minBrightness) * 3 / 4 + QuickSettingsFragment.this.minBrightness);
                  QuickSettingsFragment.this.brightnessIcon.setImageDrawable(QuickSettingsFragment.this.getContext().getResources().getDrawable(R.drawable.ic_bright_75));
               }

               if(level == 4) {
                  QuickSettingsFragment.this.setBrightness(QuickSettingsFragment.this.maxBrightness);
                  QuickSettingsFragment.this.brightnessIcon.setImageDrawable(QuickSettingsFragment.this.getContext().getResources().getDrawable(R.drawable.ic_bright_high));
               }
               break;
            case R.id.system_airplane_mode:
               QuickSettingsFragment.this.openAirplaneSettings();
               break;
            case R.id.system_connected_device:
               QuickSettingsFragment.this.openLocationSettings();
               break;
            case R.id.mobile_data_settings:
               // Without a ready SIM, only a reminder toast is shown and no screen is opened.
               if(QuickSettingsFragment.this.simState != TelephonyManager.SIM_STATE_READY) {
                  Toast.makeText(QuickSettingsFragment.this.context, R.string.mobiledata_remind, Toast.LENGTH_SHORT).show();
                  break;
               }

               // Tries the roaming settings screen first, then the data usage screen of the system
               // Settings app by explicit component, then shows a toast if neither starts. The
               // icon is redrawn afterwards in every case where the SIM is ready.
               try {
                  Intent intent = new Intent("android.settings.DATA_ROAMING_SETTINGS");
                  QuickSettingsFragment.this.startActivity(intent);
               } catch (Exception e) {
                  try {
                     Intent fallbackIntent = new Intent("android.intent.action.MAIN", null);
                     fallbackIntent.addCategory("android.intent.category.LAUNCHER");
                     fallbackIntent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                     fallbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                     QuickSettingsFragment.this.startActivity(fallbackIntent);
                  } catch (Exception e2) {
                     Toast.makeText(QuickSettingsFragment.this.context, "No Acitivity", Toast.LENGTH_SHORT).show();
                  }
               }

               QuickSettingsFragment.this.updateMobileDataIcon();
               break;
            case R.id.notify_send_style_1:
               // Ringer mode cycle: vibrate -> silent -> normal -> vibrate
               try {
                  Log.d("ringer mode", "" + QuickSettingsFragment.this.audioManager.getRingerMode());
                  if(QuickSettingsFragment.this.audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                     QuickSettingsFragment.this.audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                  } else if(QuickSettingsFragment.this.audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                     QuickSettingsFragment.this.audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                  } else {
                     QuickSettingsFragment.this.audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                  }

                  Log.d("  mode after", "" + QuickSettingsFragment.this.audioManager.getRingerMode());
               } catch (SecurityException e) {
               }

               // The icons are redrawn whether or not the change took effect. A SecurityException
               // from setRingerMode is swallowed, so the icons show whatever mode the system now
               // reports.
               QuickSettingsFragment.this.updateNotifyIcons();
               break;
            case R.id.notify_send_style_2:
               // A three-state cycle: on, then on with high contrast, then off (with high contrast
               // cleared), then on again. highContrast is assigned before setNotifyEnabled because
               // that call saves the field's current value.
               if(QuickSettingsFragment.this.isNotifyEnabled() && !QuickSettingsFragment.this.highContrast) {
                  QuickSettingsFragment.this.highContrast = true;
                  QuickSettingsFragment.this.setNotifyEnabled(true);
               } else if(QuickSettingsFragment.this.isNotifyEnabled() && QuickSettingsFragment.this.highContrast) {
                  QuickSettingsFragment.this.highContrast = false;
                  QuickSettingsFragment.this.setNotifyEnabled(false);
               } else {
                  QuickSettingsFragment.this.setNotifyEnabled(true);
               }

               QuickSettingsFragment.this.updateNotifyIcons();
               break;
            case R.id.system_screenon_guesture:
               // The stored flag and ScreenSensorService are toggled together; onActivityCreated
               // starts the service again whenever the flag reads on.
               boolean isRaiseWakeUp = QuickSettingsFragment.this.isRaiseWakeUp();
               String toast = "";
               if(isRaiseWakeUp) {
                  QuickSettingsFragment.this.setRaiseWakeUp(false);
                  QuickSettingsFragment.this.screenOnGestureIcon.setImageResource(R.drawable.smart_watch_screenon_guesture_off);
                  toast = QuickSettingsFragment.this.context.getResources().getString(R.string.screenon_guesture_off);
                  QuickSettingsFragment.this.context.stopService(new Intent(QuickSettingsFragment.this.context, ScreenSensorService.class));
               } else {
                  QuickSettingsFragment.this.setRaiseWakeUp(true);
                  QuickSettingsFragment.this.screenOnGestureIcon.setImageResource(R.drawable.smart_watch_screenon_guesture_on);
                  toast = QuickSettingsFragment.this.context.getResources().getString(R.string.screenon_guesture_on);
                  QuickSettingsFragment.this.context.startService(new Intent(QuickSettingsFragment.this.context, ScreenSensorService.class));
               }

               Toast.makeText(QuickSettingsFragment.this.context, toast, Toast.LENGTH_SHORT).show();
            }

         }
      };
      // Ask for permission to change system settings (brightness) when not yet granted
      if(Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this.context.getApplicationContext())) {
         // If no activity handles this request, it is skipped silently. After that, each refused
         // brightness write in setBrightness shows its own toast.
         Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

         try {
            this.startActivity(intent);
         } catch (ActivityNotFoundException e) {
         }
      }

      TelephonyManager telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
      this.resetBrightness();
      // If the telephony service is missing, simState stays at its unknown default, which keeps
      // mobile data locked.
      if(telephonyManager != null) {
         this.simState = telephonyManager.getSimState();
      }

      this.audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
      this.wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
      // getDefaultAdapter returns null on devices without Bluetooth. updateBluetoothIcon and the
      // Bluetooth tap handler both check for that.
      this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      // Registered if either radio is present; onDestroy unregisters under the same test.
      if(this.bluetoothAdapter != null || this.wifiManager != null) {
         IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
         filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
         filter.addAction("android.net.wifi.STATE_CHANGE");
         this.context.registerReceiver(this.wifiStateReceiver, filter);
      }

      if(this.isRaiseWakeUp()) {
         this.context.startService(new Intent(this.context, ScreenSensorService.class));
      }

      this.updateBluetoothIcon();
      this.bluetoothIcon.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if(QuickSettingsFragment.this.bluetoothAdapter == null) {
               return;
            }

            // Only the settled OFF and ON states are acted on, so a tap while the adapter is
            // turning on or off does nothing. The icon changes at once, and wifiStateReceiver
            // redraws it when the state-change broadcast arrives.
            if(QuickSettingsFragment.this.bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
               QuickSettingsFragment.this.bluetoothAdapter.enable();
               QuickSettingsFragment.this.bluetoothIcon.setImageResource(R.drawable.bt_on);
            } else if(QuickSettingsFragment.this.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
               QuickSettingsFragment.this.bluetoothAdapter.disable();
               QuickSettingsFragment.this.bluetoothIcon.setImageResource(R.drawable.bt_off);
            }

         }
      });
      this.bluetoothIcon.setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View view) {
            // Returning true consumes the long press, so no click follows and the adapter is not
            // toggled.
            QuickSettingsFragment.this.openBluetoothSettings();
            return true;
         }
      });
      this.updateWifiIcon();
      this.wifiIcon.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Enabling shows the empty-signal icon, then rereads the real state after 5 s. The
            // task is kept in a field so onDestroy can cancel it.
            if(QuickSettingsFragment.this.wifiManager.isWifiEnabled()) {
               // Turning Wi-Fi off shows the off icon at once. No delayed redraw is posted in this
               // direction.
               QuickSettingsFragment.this.wifiManager.setWifiEnabled(false);
               QuickSettingsFragment.this.wifiIcon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(QuickSettingsFragment.this.getActivity(), R.drawable.wifi_off));
            } else {
               QuickSettingsFragment.this.wifiManager.setWifiEnabled(true);
               QuickSettingsFragment.this.wifiIcon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(QuickSettingsFragment.this.getActivity(), R.drawable.wifi_0));
               QuickSettingsFragment.this.wifiResetTask = new Runnable() {
                  @Override
                  public void run() {
                     QuickSettingsFragment.this.updateWifiIcon();
                  }
               };
               QuickSettingsFragment.this.handler.postDelayed(QuickSettingsFragment.this.wifiResetTask, 5000L);
            }

         }
      });
      this.wifiIcon.setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View view) {
            QuickSettingsFragment.this.openWifiSettings();
            return true;
         }
      });
      // Watches the screen turning on and off so that wifiStateReceiver is registered only while
      // the screen is on.
      IntentFilter iFilter = new IntentFilter("android.intent.action.SCREEN_ON");
      iFilter.addAction("android.intent.action.SCREEN_OFF");
      this.screenStateReceiver = new QuickSettingsFragment.ScreenStateReceiver();
      this.context.registerReceiver(this.screenStateReceiver, iFilter);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Only looks up views here. onActivityCreated and onResume set the icons and listeners
      // later, and they rely on these fields being non-null by then.
      View view = inflater.inflate(R.layout.quicksetting_system_config, container, false);
      this.ringerModeIcon = view.findViewById(R.id.notify_send_style_1);
      this.notifyIcon = view.findViewById(R.id.notify_send_style_2);
      this.notifyStatusText = view.findViewById(R.id.notify_send_status_text);
      this.airplaneIcon = view.findViewById(R.id.system_airplane_mode);
      this.connectedDeviceIcon = view.findViewById(R.id.system_connected_device);
      this.mobileDataIcon = view.findViewById(R.id.mobile_data_settings);
      this.screenOnGestureIcon = view.findViewById(R.id.system_screenon_guesture);
      this.brightnessIcon = view.findViewById(R.id.bright_but);
      this.bluetoothIcon = view.findViewById(R.id.bt_stat);
      this.wifiIcon = view.findViewById(R.id.wifi_status);
      return view;
   }

   // Stops listening for Bluetooth/Wi-Fi changes while the screen is off
   class ScreenStateReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(action == null) {
            return;
         }

         if(action.equals("android.intent.action.SCREEN_ON")) {
            try {
               // Re-registers with the same filter and under the same test as in onActivityCreated.
               if(QuickSettingsFragment.this.bluetoothAdapter != null || QuickSettingsFragment.this.wifiManager != null) {
                  IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
                  filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
                  filter.addAction("android.net.wifi.STATE_CHANGE");
                  QuickSettingsFragment.this.context.registerReceiver(QuickSettingsFragment.this.wifiStateReceiver, filter);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         } else if(action.equals("android.intent.action.SCREEN_OFF")) {
            try {
               // unregisterReceiver throws IllegalArgumentException when the receiver is not
               // registered, for example when it was never added because neither radio exists. The
               // exception is caught and printed.
               QuickSettingsFragment.this.context.unregisterReceiver(QuickSettingsFragment.this.wifiStateReceiver);
               Log.d("ACTION_SCREEN_OFF", "Quicksetting");
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

      }
   }
}
