package net.prisario.camera.activity;

import android.hardware.SensorEvent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.Handler;

//Sends the device's angle (0 upright, growing clockwise) to the handler as message 888
public class OrientationListener implements SensorEventListener {
    private final Handler handler;

    public OrientationListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = -event.values[0];
        float y = -event.values[1];
        float z = -event.values[2];
        // Lying flat the angle is unknown, and nothing is sent
        if((x * x + y * y) * 4 < z * z){
            return;
        }
        // Upright, x = 0 and y = -g give atan2(g, 0) = 90 degrees, so the angle is 0.
        int angle = 90 - Math.round((float) Math.toDegrees(Math.atan2(-y, x)));
        // Java's % keeps the sign, so -90 stays -90 after the first step and becomes 270 after the
        // second.
        angle = (angle % 360 + 360) % 360;
        handler.obtainMessage(888, angle, 0).sendToTarget();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
