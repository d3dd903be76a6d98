/*
 * Locks the device through device-admin rights and grants or removes those rights. lockScreen
 * checks whether LockAppDeviceAdmin is active. If it is not, it opens the system screen that asks
 * for the rights; if it is, it sends an explicit broadcast to LockDeviceReceiver. turnScreenOff
 * locks only while the screen is on. The nested admin receiver reports enable and disable events
 * as local broadcasts.
 */
package com.renrenex.ClockSkinCoco;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Class to lock the device and manage its device admin rights
 */
class ScreenControl {
	private PowerManager powerManager;

	private Context context;

	ScreenControl(Context applicationContext) {
		context = applicationContext;
	}

	/**
	 * Looked up on first use and cached, so later calls reuse the same PowerManager.
	 */
	private PowerManager getPowerManager() {
		if (powerManager == null) {
			powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		}

		return powerManager;
	}

	void lockScreen() {
		Intent lockIntent = new Intent(context, LockDeviceReceiver.class);

		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.
				getSystemService(Context.DEVICE_POLICY_SERVICE);

		ComponentName deviceAdmin = new ComponentName(context, LockAppDeviceAdmin.class);

		// A missing policy manager is treated the same as missing rights, so the user is asked for
		// admin rights instead of a lock broadcast being sent.
		if (devicePolicyManager == null || !devicePolicyManager.isAdminActive(deviceAdmin)) {
			Log.d("mLockReceiver", "registerAdminRights");
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Used for locking the device");
			context.startActivity(intent);
		} else {
			// The locking itself is left to LockDeviceReceiver, which this explicit intent
			// targets.
			context.sendBroadcast(lockIntent);
		}
	}

	void turnScreenOff() {
		if (getPowerManager().isScreenOn()) {
			lockScreen();

			// powerManager is already non-null here because getPowerManager in the check above
			// filled it in.
			PowerManager.WakeLock mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
					"ClockSkinCoco:screenOff");
			// The wake lock is released right after it is acquired; the 600000 ms timeout would
			// only matter if release were never reached.
			mWakeLock.acquire(10 * 60 * 1000L);
			mWakeLock.release();

		}
	}

	void removeAdminRights() {
		ComponentName deviceAdmin = new ComponentName(context, LockAppDeviceAdmin.class);
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// If there is no policy manager, nothing is removed and no error is raised.
		if (dpm != null) {
			dpm.removeActiveAdmin(deviceAdmin);
		}
	}

	public static class LockAppDeviceAdmin extends DeviceAdminReceiver {

		@Override
		public void onEnabled(Context context, Intent intent) {
			// Local broadcasts reach only receivers registered with LocalBroadcastManager inside
			// this process.
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BROADCAST_ADMIN_ENABLED"));
		}

		@Override
		public void onDisabled(Context context, Intent intent) {
			// DeviceAdminState is updated before the disable event is announced, so listeners see
			// the new state.
			DeviceAdminState.onDisabled(context);

			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BROADCAST_ADMIN_DISABLED"));
		}
	}
}
