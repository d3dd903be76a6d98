/*
 * Wakes the screen when the tilt sensor reports a tilt, then asks for a re-lock after a timeout
 * unless the screen was touched. onStartCommand registers the sensor listener, and onDestroy
 * unregisters it along with the touch receiver the constructor added through WatchApp. Each wake
 * resets screenTouched, increases wakeCount and starts a timer thread. That thread sends the LOCK
 * broadcast only if no touch came and no newer wake happened. Both flags are static volatile
 * because the receiver, the sensor callback and the timer threads read them.
 */
package com.renrenex.ClockSkinCoco;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class ScreenSensorService extends Service {
	private final String tag = ScreenSensorService.class.getSimpleName();

	private final SensorEventListener tiltListener = new TiltSensorListener();

	private SensorManager sensorManager;

	private PowerManager powerManager;

	/**
	 * Static so markScreenTouched can be called without an instance; each wake sets it back to
	 * false.
	 */
	private static volatile boolean screenTouched;

	// counts the wakes, so that only the timer of the last one locks
	private static volatile int wakeCount;

	private BroadcastReceiver touchReceiver;
	/**
	 * The touch receiver is registered on the WatchApp instance, not on the service, and any
	 * registration failure is ignored.
	 */
	public ScreenSensorService() {
		IntentFilter filters = new IntentFilter();
		filters.addAction("com.renrenex.ClockSkinCoco.SCREENTOUCHED");

		touchReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				Log.d("mTouchedReceiver", intent.getAction());
				if (intent.getAction() == null) {
					return;
				}
				if (intent.getAction().equals("com.renrenex.ClockSkinCoco.SCREENTOUCHED")) {
					markScreenTouched();
				}
			}
		};
		try {
			WatchApp.getInstance().registerReceiver(touchReceiver, filters);
		} catch (Exception ignored) {
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Detection starts on every start command, and onDestroy is the only place that stops it.
		startTiltDetection();

		return super.onStartCommand(intent, flags, startId);
	}

	private void wakeScreen() {
		@SuppressWarnings("deprecation")

		PowerManager.WakeLock mWakeLock = getPowerManager().newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
						PowerManager.ACQUIRE_CAUSES_WAKEUP, "ClockSkinCoco:wake");
		// The ACQUIRE_CAUSES_WAKEUP flag turns the screen on when the lock is acquired, so
		// releasing it right away still leaves the screen on.
		mWakeLock.acquire(10 * 60 * 1000L);
		mWakeLock.release();

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());

		final String timeStr = sp.getString("turnOnTimeout", null);

		int timeoutSeconds = 3;		// default Timeout
		// The preference is stored as a string; a non-numeric value makes Integer.valueOf throw
		// NumberFormatException here.
		if (timeStr != null) timeoutSeconds = Integer.valueOf(timeStr);

		screenTouched = false;
		// Example: a wake sets wakeCount to 1, and a second wake within the timeout sets it to 2;
		// the first timer then sees 1 != 2 and does nothing, so only the newest timer can lock.
		final int wake = ++wakeCount;

		// A timeout of 0 or less turns off the automatic re-lock.
		if (timeoutSeconds > 0) {
			final int timeout = timeoutSeconds;
			// Lock again after the timeout unless the screen was touched meanwhile
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// If the sleep is interrupted, the trace is printed and the check below
						// runs at once.
						Thread.sleep(timeout * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Because screenTouched is reset on each wake, only a touch after the latest
					// wake stops the lock.
					if (!screenTouched && wake == wakeCount) {
						Intent mScreenBroadcast = new Intent("com.renrenex.ClockSkinCoco.LOCK");
						WatchApp.getInstance().sendBroadcast(mScreenBroadcast);
					}
				}
			}).start();
		}

		Log.d(tag, "goToWake");
	}

	@Override
	public void onDestroy() {
		stopTiltDetection();

		try {
			WatchApp.getInstance().unregisterReceiver(touchReceiver);
		} catch (Exception ignored) {
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void startTiltDetection() {
		// sensor type 22: tilt detector
		getSensorManager().registerListener(tiltListener,
				getSensorManager().getDefaultSensor(22),
				SensorManager.SENSOR_DELAY_FASTEST);
		Log.d(tag, "initSensorTiltDetector");
	}

	/**
	 * Called from the touch receiver; any touch after the latest wake cancels that wake's pending
	 * re-lock.
	 */
	public static synchronized void markScreenTouched() {
		screenTouched = true;
	}

	private void stopTiltDetection() {
		getSensorManager().unregisterListener(tiltListener, getSensorManager().getDefaultSensor(
				22));
		Log.d(tag, "stopSleepSensor");
	}

	private SensorManager getSensorManager() {
		if (sensorManager == null) {
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		}
		return sensorManager;
	}

	private PowerManager getPowerManager() {
		if (powerManager == null) {
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		}
		return powerManager;
	}

	class TiltSensorListener implements SensorEventListener {

		@Override
		public void onSensorChanged(SensorEvent event) {
			Sensor sensor = event.sensor;
			if (sensor.getType() == 22) {
				float s = event.values[0];
				// Only a value of 1.0 while the screen is off wakes it; events that arrive with
				// the screen on are just logged.
				if (s == 1.0f && !getPowerManager().isScreenOn())
					wakeScreen();

				Log.i(tag, "mTileSensorListener  s = " + s);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	}
}
