/*
 * Detects shakes from sensor readings. It scales the first three values of each event by standard
 * gravity and takes their combined magnitude. When that magnitude passes a threshold, it calls the
 * registered callback at most once per second. Readings are ignored until a callback is set with
 * setOnShakeListener.
 */
package com.ralnerix.smarthome.heater.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeEventListener implements SensorEventListener {

    /**
     * Threshold in multiples of standard gravity: readings of 20, 15 and 10 scale to about 2.04,
     * 1.53 and 1.02, a magnitude near 2.75, which counts as a shake.
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
    private static final int SHAKE_SLOP_TIME_MS = 1000;

    private OnShakeListener mListener;
    /**
     * Time of the last reported shake in milliseconds; it starts at 0, so the first qualifying
     * reading is reported.
     */
    private long mShakeTimestamp;

    public ShakeEventListener() {
    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.mListener = listener;
    }

    public interface OnShakeListener {
        public void onShake();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (mListener != null) {
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];

            float gX = x / SensorManager.GRAVITY_EARTH;
            float gY = y / SensorManager.GRAVITY_EARTH;
            float gZ = z / SensorManager.GRAVITY_EARTH;

            // gForce will be close to 1 when there is no movement.
            float gForce = (float)Math.sqrt(gX * gX + gY * gY + gZ * gZ);

            if (gForce > SHAKE_THRESHOLD_GRAVITY) {
                final long now = System.currentTimeMillis();
                // ignore shake events too close to each other
                if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                    return;
                }
                // Updated only when a shake is reported, so readings suppressed inside the window
                // do not extend it.
                mShakeTimestamp = now;
                mListener.onShake();
            }
        }
    }
}
