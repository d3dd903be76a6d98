/*
 * Only logs, with the package name, when device admin is disabled; it keeps no state and changes
 * no behaviour.
 */
package com.renrenex.ClockSkinCoco;

import android.content.Context;
import android.util.Log;

/**
 * Device admin state changes. The admin state itself is read from DevicePolicyManager each time
 * the screen is locked (ScreenControl.lockScreen), so nothing is cached here.
 */
class DeviceAdminState {

    /**
     * The user removed the app's device admin rights: locking is no longer possible until
     * ScreenControl.lockScreen asks for them again.
     */
    static void onDisabled(Context context) {
        Log.d("DeviceAdminState", "device admin disabled for " + context.getPackageName());
    }
}
