package com.norvelin.skysafari;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the motion sensors and keeps the device's attitude for the compass mode, tilt-to-slew
 * and SkyBox pointing. The 3x3 matrices are row-major and map device axes to world axes (east,
 * north, up), with north corrected by the magnetic declination where the magnetometer is used:
 * - rotationSensorMatrix from the rotation vector sensor,
 * - gameRotationSensorMatrix from the game rotation vector (gyroscope, no magnetometer),
 * - smoothedAccMagSensorMatrix from accelerometer and magnetometer, low-pass filtered.
 * fusedOrientation is (azimuth, pitch, roll) in radians from the best matrix available.
 * Each accelerometer reading is passed on to SkySafariActivity.gravityChanged().
 */
public class SensorFusion implements SensorEventListener {
    /** Weight of a new reading in the low-pass filters. */
    static final float FILTER_FACTOR = 0.1f;
    /** The device lies face up when gravity along its z axis exceeds this share of g. */
    static final float FACING_DOWN_SHARE = 0.7f;

    private final SkySafariActivity activity;
    private final SensorManager sensorManager;
    private final Sensor accelerometerSensor;
    private final Sensor magnetometerSensor;
    private final Sensor gyroscopeSensor;
    private final Sensor rotationSensor;
    private final Sensor gameRotationSensor;

    public final boolean hasGyroscope;
    public final boolean hasRotationSensor;

    public boolean accelerometersInitialized;
    public boolean magnetometerInitialized;
    public boolean gyroscopeInitialized;
    private boolean rotationSensorInitialized;

    /** Smoothed accelerometer reading (m/s^2, device axes). */
    public float[] accelerometer = new float[3];
    private final float[] magnet = new float[3];

    public float[] rotationSensorMatrix = identity();
    public float[] gameRotationSensorMatrix = identity();
    public float[] smoothedAccMagSensorMatrix = identity();
    public float[] fusedOrientation = new float[3];

    /** Rotation from magnetic to true north (identity until a declination is set). */
    private float[] declinationMatrix = identity();

    public SensorFusion(SkySafariActivity activity) {
        this.activity = activity;
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        gameRotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        hasGyroscope = gyroscopeSensor != null && gameRotationSensor != null;
        hasRotationSensor = rotationSensor != null;
    }

    /** Starts listening at the given SensorManager.SENSOR_DELAY_* rate (again, if already on). */
    public void registerListeners(int rate) {
        sensorManager.unregisterListener(this);
        register(accelerometerSensor, rate);
        register(magnetometerSensor, rate);
        register(gyroscopeSensor, rate);
        register(rotationSensor, rate);
        register(gameRotationSensor, rate);
    }

    private void register(Sensor sensor, int rate) {
        if (sensor != null)
            sensorManager.registerListener(this, sensor, rate);
    }

    public void unregisterListeners() {
        sensorManager.unregisterListener(this);
    }

    /** Magnetic declination in radians, east positive: true north is that far west of magnetic. */
    public void setMagneticDeclination(double declination) {
        float c = (float) Math.cos(declination);
        float s = (float) Math.sin(declination);
        declinationMatrix = new float[] { c, s, 0, -s, c, 0, 0, 0, 1 };
    }

    public boolean isRotationSensorMatrixValid() {
        return rotationSensorInitialized;
    }

    /** True while the device lies roughly flat with its screen up (its back towards the ground). */
    public boolean isDeviceFacingDown() {
        float x = accelerometer[0], y = accelerometer[1], z = accelerometer[2];
        double g = Math.sqrt(x * x + y * y + z * z);
        return g > 0 && z > FACING_DOWN_SHARE * g;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                lowPass(event.values, accelerometer, accelerometersInitialized);
                accelerometersInitialized = true;
                updateAccMagMatrix();
                activity.gravityChanged();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                lowPass(event.values, magnet, magnetometerInitialized);
                magnetometerInitialized = true;
                updateAccMagMatrix();
                break;
            case Sensor.TYPE_GYROSCOPE:
                gyroscopeInitialized = true;
                break;
            case Sensor.TYPE_ROTATION_VECTOR: {
                float[] m = new float[9];
                SensorManager.getRotationMatrixFromVector(m, event.values);
                rotationSensorMatrix = matrixMultiplication(declinationMatrix, m);
                rotationSensorInitialized = true;
                updateFusedOrientation();
                break;
            }
            case Sensor.TYPE_GAME_ROTATION_VECTOR: {
                float[] m = new float[9];
                SensorManager.getRotationMatrixFromVector(m, event.values);
                gameRotationSensorMatrix = m;
                break;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private static void lowPass(float[] input, float[] output, boolean initialized) {
        for (int i = 0; i < 3; i++)
            output[i] = initialized ? output[i] + FILTER_FACTOR * (input[i] - output[i]) : input[i];
    }

    private void updateAccMagMatrix() {
        if (!accelerometersInitialized || !magnetometerInitialized)
            return;
        float[] m = new float[9];
        if (SensorManager.getRotationMatrix(m, null, accelerometer, magnet)) {
            smoothedAccMagSensorMatrix = matrixMultiplication(declinationMatrix, m);
            updateFusedOrientation();
        }
    }

    private void updateFusedOrientation() {
        float[] m = rotationSensorInitialized ? rotationSensorMatrix : smoothedAccMagSensorMatrix;
        SensorManager.getOrientation(m, fusedOrientation);
    }

    /** The rotation by angle (radians) about axis (normalised here), as a row-major 3x3 matrix. */
    public float[] calculateRotationMatrix(float angle, float[] axis) {
        double len = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
        double x = axis[0] / len, y = axis[1] / len, z = axis[2] / len;
        double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
        return new float[] {
                (float) (t * x * x + c),     (float) (t * x * y - s * z), (float) (t * x * z + s * y),
                (float) (t * x * y + s * z), (float) (t * y * y + c),     (float) (t * y * z - s * x),
                (float) (t * x * z - s * y), (float) (t * y * z + s * x), (float) (t * z * z + c) };
    }

    /** The product a·b of two row-major 3x3 matrices. */
    public float[] matrixMultiplication(float[] a, float[] b) {
        float[] r = new float[9];
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 3; col++)
                r[3 * row + col] = a[3 * row] * b[col] + a[3 * row + 1] * b[3 + col] + a[3 * row + 2] * b[6 + col];
        return r;
    }

    /** The transpose of a row-major 3x3 matrix. */
    public double[] transposeMatrix(double[] m) {
        return new double[] { m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8] };
    }

    private static float[] identity() {
        return new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
    }
}
