/*
 * On any broadcast it gets the device policy service and locks the device at once, but only when
 * ScreenControl.LockAppDeviceAdmin is an active admin for this app. Otherwise it does nothing.
 */
package com.renrenex.ClockSkinCoco;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Locks the device, which turns the screen off. ScreenControl.lockScreen sends to it by class
 * once the app is an active device admin.
 */
public class LockDeviceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdmin = new ComponentName(context, ScreenControl.LockAppDeviceAdmin.class);
        // isAdminActive is checked first because lockNow throws SecurityException when the app is
        // not an active admin.
        if (devicePolicyManager != null && devicePolicyManager.isAdminActive(deviceAdmin)) {
            Log.d("LockDeviceReceiver", "lockNow");
            devicePolicyManager.lockNow();
        }
    }
}
