/*
 * Stand-in for the Cocos2d-x engine's helper, which is not served and not rebuilt here. It only
 * logs the activity's pause and resume; no GL, no sound, no sensors.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxHelper {
    public static void onResume() {
        Log.d("Cocos", "helper resumed");
    }

    public static void onPause() {
        Log.d("Cocos", "helper paused");
    }
}
