/*
 * Shows phone status on a watch quick-settings panel: SIM signal bars, a 2G/3G/4G network badge,
 * the operator name and a Bluetooth phone-link icon. onCreate registers a telephony listener and
 * receivers for battery, airplane-mode and Bluetooth broadcasts. The telephony, airplane and
 * Bluetooth callbacks write shared fields (network type, service status, signal readings, airplane
 * and link flags) and then redraw through updateSignalIcons, updateOperatorName or
 * updateBluetoothIcon; the battery receiver only records charging state. Views are bound in
 * onCreateView, and updateSignalIcons and updateOperatorName skip their work until then. onDestroy
 * unregisters what onCreate registered, using the same null guards.
 */
package com.renrenex.ClockSkinCoco;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.content.ContextCompat;

public class StatusIconFragment extends Fragment {

    /**
     * simIcon also marks whether onCreateView has run; updateSignalIcons returns early while it is
     * null.
     */
    private ImageView simIcon = null;
    private ImageView networkIcon;
    private ImageView bluetoothIcon;
    /**
     * Set by ACL connect and disconnect broadcasts and seeded true in onCreate when any device is
     * bonded; updateBluetoothIcon picks its drawable from it.
     */
    private boolean bluetoothConnected = false;
    private TextView operatorText;
    private TelephonyManager telephonyManager;
    /**
     * Raw GSM reading in asu as SignalStrength reports it (0 to 31, or 99 for unknown), turned
     * into bars by computeSignalLevel.
     */
    private int gsmSignalStrength;
    private int evdoDbm;
    private int networkType;
    /**
     * Platform bar level 0 to 4 from SignalStrength.getLevel; 99 means none has been read, so
     * computeSignalLevel falls back to its own dBm and asu bands.
     */
    private int signalLevel = 99;
    /**
     * 0 means in service, 1 means powered off, out of service or unknown; starting at 1 makes the
     * SIM icon show no signal until the first service-state callback.
     */
    private int serviceStatus = 1;
    private boolean charging;
    private int batteryStatus;
    private Context context;
    private boolean airplaneMode = false;
    private final BatteryReceiver batteryReceiver = new BatteryReceiver();
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Registered in onCreate for data-connection, signal-strength and service-state events; each
     * callback stores its values and then redraws.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            // networkType drives both is2gNetwork and the badge switch in updateSignalIcons.
            StatusIconFragment.this.networkType = networkType;
            updateSignalIcons();
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            // A null state, or one that is powered off or out of service, counts as no service;
            // every other state, emergency-only included, counts as in service.
            if (serviceState != null &&
                    (serviceState.getState() != ServiceState.STATE_POWER_OFF &&
                    serviceState.getState() != ServiceState.STATE_OUT_OF_SERVICE)) {
                serviceStatus = 0;
            } else {
                serviceStatus = 1;
            }
            // The operator name is refreshed on every service change as well as in onResume.
            updateOperatorName();
            updateSignalIcons();
            super.onServiceStateChanged(serviceState);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            gsmSignalStrength = signalStrength.getGsmSignalStrength();
            evdoDbm = signalStrength.getEvdoDbm();
            // getLevel exists only from API 23; on older releases signalLevel stays 99 and the dBm
            // and asu bands are used instead. A SecurityException keeps the previous level.
            if (Build.VERSION.SDK_INT >= 23) {
                try {
                    signalLevel = signalStrength.getLevel();
                } catch (SecurityException se) {
                }

            }
            updateSignalIcons();
        }
    };

    private final BroadcastReceiver airplaneModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                // The "state" extra is true when airplane mode turns on; a missing extra reads as
                // off.
                airplaneMode = intent.getBooleanExtra("state", false);
                updateSignalIcons();
            }
        }
    };

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            // Adapter on and off only show a toast; only ACL connect and disconnect change
            // bluetoothConnected. Every action, matched or not, ends in a Bluetooth icon redraw.
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Toast.makeText(context, "Bluetooth is off", Toast.LENGTH_SHORT).show();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Toast.makeText(context, "Bluetooth is on", Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    String deviceName = ((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getName();
                    Toast.makeText(context, "Connected to " + deviceName, Toast.LENGTH_SHORT).show();
                    bluetoothConnected = true;
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    String deviceNmae = ((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getName();
                    Toast.makeText(context, "Disconnected from " + deviceNmae, Toast.LENGTH_SHORT).show();
                    bluetoothConnected = false;
                    break;
            }
            updateBluetoothIcon();
        }
    };

    /**
     * The same five types receive the 2G badge in updateSignalIcons; the negated result is passed
     * to computeSignalLevel.
     */
    private boolean is2gNetwork() {
        return (networkType == TelephonyManager.NETWORK_TYPE_1xRTT
                || networkType == TelephonyManager.NETWORK_TYPE_CDMA || networkType == TelephonyManager.NETWORK_TYPE_EDGE
                || networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_IDEN);
    }

    private boolean hasSim() {
        return telephonyManager != null && telephonyManager.hasIccCard();
    }

    /**
     * Requires a non-null telephonyManager; before the view is created it does nothing.
     */
    private void updateOperatorName() {
        if (operatorText != null)
            operatorText.setText(telephonyManager.getNetworkOperatorName());
    }

    /**
     * Called from onResume and the Bluetooth receiver, so it depends on bluetoothIcon being bound
     * in onCreateView. Without an adapter the icon is left empty.
     */
    private void updateBluetoothIcon() {
        if (bluetoothAdapter == null) {
            bluetoothIcon.setImageDrawable(null);
            return;
        }
        Log.d("QS", "BT adapter conn " + bluetoothConnected);
        if (bluetoothConnected) {
            bluetoothIcon.setImageResource(R.drawable.phone_connected);
        } else {
            bluetoothIcon.setImageResource(R.drawable.phone_disconnect);
        }
    }

    /**
     * Without a SIM the SIM icon keeps whatever it last showed and the badge is cleared. With a
     * SIM, airplane mode overrides everything and also clears the badge.
     */
    private void updateSignalIcons() {
        if (simIcon == null)
            return;
        boolean showNetworkIcon;
        // This local shadows the field of the same name; the switch below reads the value computed
        // here.
        int signalLevel;
        showNetworkIcon = true;

        signalLevel = computeSignalLevel(!is2gNetwork(), evdoDbm, gsmSignalStrength);

        if (hasSim()) {
            if (airplaneMode) {
                simIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.signal_plane));
                networkIcon.setImageDrawable(null);
                return;
            }
            // Example: serviceStatus 0, evdoDbm -95 and asu 10 give level 3, so signal_3 is shown,
            // and an LTE network type then adds the network_4g badge.
            if (serviceStatus != 1) {
                if (simIcon != null) {
                    switch (signalLevel) {
                        case 0:
                            simIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.signal_0));
                            break;
                        case 1:
                            simIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.signal_1));
                            break;
                        case 2:
                            simIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.signal_2));
                            break;
                        case 3:
                            simIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.signal_3));
                            break;
                        case 4:
                            simIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.signal_4));
                            break;
                        // 99 is what computeSignalLevel returns when out of service; it and any
                        // other unexpected level also hide the badge.
                        case 99:
                            simIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.signal_no));
                            showNetworkIcon = false;
                            break;
                        default:
                            simIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.signal_search));
                            showNetworkIcon = false;
                            break;
                    }
                }
            } else {
                // without service: no signal and no network badge
                simIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.signal_no));
                showNetworkIcon = false;
            }
        }
        // hasSim is checked again because without a SIM the block above is skipped and
        // showNetworkIcon is still true.
        if (showNetworkIcon && hasSim()) {
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.network_2g));
                    break;

                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    networkIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.network_3g));
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.network_4g));
                    break;
                // Any type not listed, unknown included, leaves the badge empty.
                default:
                    networkIcon.setImageDrawable(null);
                    break;
            }
        } else {
            networkIcon.setImageDrawable(null);
        }
    }


    /**
     * Returns the platform level when one was read; otherwise it maps both readings to 0 to 4 and
     * takes the stronger. A platform level is returned even when serviceStatus is 1, but
     * updateSignalIcons does not use the level in that case.
     */
    private int computeSignalLevel(boolean is3g, int evdoDbm, int gsmSignalStrength) {
        if (signalLevel != 99)
            return signalLevel;
        // dBm bands: -91 and above give 4, -98 to -92 give 3, -103 to -99 give 2, -110 to -104
        // give 1, and -111 or below or exactly 85 give 0. For example, -100 gives 2.
        int level3g = evdoDbm <= -111 || evdoDbm == 85 ? 0 : evdoDbm >= -91 ? 4 : evdoDbm >= -98 ? 3 : evdoDbm >= -103 ? 2 : 1;
        // asu bands: 12 and up give 4, 8 to 11 give 3, 5 to 7 give 2, 3 to 4 give 1, and 2 or
        // below or 99 give 0. For example, asu 6 with -100 dBm gives max(2, 2) = 2.
        int level2g = gsmSignalStrength <= 2 || gsmSignalStrength == 99 ? 0 : gsmSignalStrength >= 12 ? 4 : gsmSignalStrength >= 8 ? 3 : gsmSignalStrength >= 5 ? 2 : 1;
        // When out of service the result is forced to 99 whatever the readings, and
        // updateSignalIcons shows this as no signal.
        if (serviceStatus != 0)
            return 99;
        else
            return Math.max(level2g, level3g);
    }

    @Override
    public void onDestroy() {
        // The Bluetooth receiver is unregistered only under the same adapter check that guarded
        // its registration in onCreate; LISTEN_NONE stops the telephony callbacks.
        super.onDestroy();
        context.unregisterReceiver(airplaneModeReceiver);
        context.unregisterReceiver(batteryReceiver);
        if (bluetoothAdapter != null) context.unregisterReceiver(bluetoothReceiver);
        if (telephonyManager != null) telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onResume() {
        // The operator text and Bluetooth icon are refreshed whenever the fragment resumes,
        // because signal callbacks do not redraw them.
        super.onResume();
        updateOperatorName();
        updateBluetoothIcon();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Only the change to visible is passed on, as WatchApp.setResumed(true); hiding passes
        // nothing.
        if (menuVisible) {
            WatchApp.setResumed(true);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views found below are what the update methods draw into.
        View viewHierarchy = inflater.inflate(R.layout.quicksetting_subfragment_layout, container, false);

        simIcon = viewHierarchy.findViewById(R.id.sim_status);
        simIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A diagnostic toast shows SIM presence, service status, network type and the raw
                // readings; returning false leaves the touch unconsumed.
                Toast.makeText(getContext(), "SIM:" + hasSim() + "\nService:" + serviceStatus + " Network:" +
                        networkType + "\ndBm:" + evdoDbm + " asu:" + gsmSignalStrength, Toast.LENGTH_LONG).show();
                return false;
            }
        });
        DateView dateView = viewHierarchy.findViewById(R.id.dayOfWeek);
        dateView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Configuration configuration = getResources().getConfiguration();
                // A diagnostic toast shows the screen density; returning false leaves the touch
                // unconsumed.
                Toast.makeText(getContext(), "DPI:" + configuration.densityDpi, Toast.LENGTH_LONG).show();
                return false;
            }
        });
        networkIcon = viewHierarchy.findViewById(R.id.network_stat);
        operatorText = viewHierarchy.findViewById(R.id.sim_oprator);
        bluetoothIcon = viewHierarchy.findViewById(R.id.bt_phone_stat);

        return viewHierarchy;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity serves as the context for system services, receivers and drawables, so it
        // must be set before anything below runs.
        context = getActivity();
        // Listen for phone signal changes

        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
            // Seeds the badge type before the first data-connection callback arrives.
            networkType = telephonyManager.getNetworkType();


        }
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current status can reach the
        // receiver right after registration.
        context.registerReceiver(batteryReceiver, batteryFilter);

        IntentFilter airplaneModeFilter = new IntentFilter();
        airplaneModeFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        context.registerReceiver(airplaneModeReceiver, airplaneModeFilter);
        // A null adapter means no Bluetooth support; the receiver is then not registered and
        // updateBluetoothIcon clears its icon.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            context.registerReceiver(bluetoothReceiver, filter);
            // Any bonded device marks the phone link as connected until an ACL disconnect clears
            // it.
            if (bluetoothAdapter.getBondedDevices().size() > 0)
                bluetoothConnected = true;


        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Records the status from each ACTION_BATTERY_CHANGED broadcast; a full battery also counts as
     * charging.
     */
    public class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents with no action, or any other action, leave the battery fields unchanged.
            if (intent.getAction() != null) {
                if (!intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    return;
                }
                batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                charging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
                        || batteryStatus == BatteryManager.BATTERY_STATUS_FULL;
            }

        }
    }
}
