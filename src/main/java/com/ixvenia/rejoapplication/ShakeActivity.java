/*
 * Reads the accelerometer only while the screen is in the foreground and turns each sample into an
 * intensity. That intensity is both shown as a percentage and sent to the toy.
 */
package com.ixvenia.rejoapplication;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;

/**
 * Shake control: the harder the phone is shaken, the stronger the toy runs. The accelerometer's
 * pull beyond gravity is scaled so that one more g of shaking gives full intensity; holding the
 * phone still stops the toy, and so does leaving the screen.
 */
public class ShakeActivity extends RejoBaseActivity implements SensorEventListener {

    private SensorManager sensorManager;
    private TextView intensityTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shake);
        setAndroidNativeLightStatusBar(true);
        getWindow().setStatusBarColor(Color.WHITE);

        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(getString(R.string.Shake));
        ShakeActivity weakSelf = this;
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View sender) {

            }
        };
        intensityTV = findViewById(R.id.intensity_tv);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume and removed on each pause. Without an accelerometer nothing is
        // registered and the label keeps its layout text.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
        // The stop command is sent only while a device is connected.
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendStop();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Example: at rest the magnitude is about 9.81, so force is about 0 and intensity 0%. A
        // magnitude of 14.7 gives force 4.9 and intensity 0.5, shown as 50%. A magnitude of 19.6
        // or more clamps to 100%, and one below gravity clamps to 0.
        double force = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        float intensity = (float) Math.max(0, Math.min(1, force / SensorManager.GRAVITY_EARTH));
        // The cast truncates, so 0.999 shows as 99%.
        intensityTV.setText((int) (intensity * 100) + "%");
        // Sent on every sample, at the game sensor rate.
        BluetoothControl.getInstance().sendIntensity(intensity);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
