/*
 * Turns accelerometer readings into a rough motion value stored in the static Service_Radio.speed,
 * and clears Service_Radio.autoRecord when the device has no accelerometer. register must run
 * first: it fetches the SensorManager that unregister later uses, and it subscribes this listener
 * so events reach onSensorChanged, which samples them at most once every 100 ms.
 */
package app.analytics;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import fr.welvaro.enb4g.Service_Radio;

/// SensorManager = accèlerometre
public class AccelerometerProbe implements SensorEventListener {

    private final Context context;
    private final String tag = "[EA] Hpr_AcclrMeter";
    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * Starts at 0, so the first event always passes the 100 ms check and is compared with last
     * values that are still zero.
     */
    private long lastUpdate = 0;
    private float lastX, lastY, lastZ;

    public AccelerometerProbe(Context context) {
        this.context = context;
    }

    public void register() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            Log.w(tag, "no Accelerometer found. gpsIdle disabled");
            Service_Radio.autoRecord = false;
        }
    }

    public void unregister() {
        try {
            sensorManager.unregisterListener(this);
        } catch (NullPointerException e) {
            Log.e(tag, "Catch NullPointerException -> unRegister");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            long curTime = System.currentTimeMillis();
            if ((curTime - lastUpdate) > 100) {
                long diffTime = (curTime - lastUpdate);
                lastUpdate = curTime;
                // Compares the sum of the three axes with the previous sum, per millisecond and
                // scaled by 10000; e.g. a sum moving from 9.8 to 10.3 over 200 ms gives 0.5 / 200
                // * 10000 = 25.
                float speed = (Math.abs(x + y + z - lastX - lastY - lastZ) / diffTime) * 10000;
                lastX = x;
                lastY = y;
                lastZ = z;
                // Any value of 4 or less is stored as 0, so small jitter counts as idle.
                if (speed > 4)
                { //fast
                    Service_Radio.speed = speed;
                    // Rounds the stored value to four decimal places.
                    Service_Radio.speed = Math.round(Service_Radio.speed * 10000.0F) / 10000.0F;
                } else
                { //slow or idle
                    Service_Radio.speed = 0;
                }
            }
        }

    }
}
