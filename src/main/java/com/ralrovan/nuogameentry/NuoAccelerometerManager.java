package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

/**
 * Manages the accelerometer and rotation vector sensors.
 *
 */
public class NuoAccelerometerManager {

    private static boolean LOG_ENABLED = true;

    /** ++ Begin Singleton Management ++ **/
    private static NuoAccelerometerManager mSingleton;

    public static void onCreate(Activity activity) {
        // Created only once, so later activities are ignored and the first activity stays
        // referenced.
        if(null == mSingleton)
            mSingleton = new NuoAccelerometerManager(activity);
    }

    public static void onResume() {
        // Registers nothing until start() has obtained mSensorManager.
        registerHardwareListeners();
    }

    public static void onPause() {
        unregisterHardwareListeners();
    }
    /** -- End Singleton Management -- **/

    private SensorManager mSensorManager;
    private Sensor mAccelSensor;
    private Sensor mGyroSensor;
    private Activity mActivity = null;
    /**
     * One listener serves both sensors. It writes into mAcceleration and mGyro in place.
     */
    private SensorEventListener mSensorsListener = new SensorEventListener()
    {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
                mAcceleration[0] = event.values[0];
                mAcceleration[1] = event.values[1];
                mAcceleration[2] = event.values[2];
              } else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                float[] R = new float[9];
                // Convert the rotation-vector to a 3x3 rotation matrix
                if(event.values.length > 4){
                    // Only the first four components (x, y, z, w) go into the conversion; extra
                    // elements are dropped.
                    System.arraycopy(event.values, 0, mTruncatedRotationVector, 0, 4);
                    SensorManager.getRotationMatrixFromVector(R, mTruncatedRotationVector);
                } else {
                    SensorManager.getRotationMatrixFromVector(R, event.values);
                }

                // Remap the rotation matrix for the current screen rotation
                float[] remappedRotationMatrix = new float[9];

                // The display rotation is read on every event, so orientation changes apply
                // immediately.
                int screenRotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();

                // Landscape rotations keep the axes and portrait swaps X and Y. ROTATION_270 is
                // ROTATION_90 turned half way round, so both of its axes are inverted.
                switch(screenRotation){
                    case Surface.ROTATION_90:
                        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Y, remappedRotationMatrix);
                        break;
                    case Surface.ROTATION_270:
                        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remappedRotationMatrix);
                        break;
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_X, remappedRotationMatrix);
                }

                float[] values = {0,0,0};
                // getOrientation fills {azimuth, pitch, roll} in radians; they are reordered below
                // into {pitch, roll, azimuth}.
                SensorManager.getOrientation(remappedRotationMatrix, values);

                mGyro[0] = values[1]; //X pitch
                mGyro[1] = values[2]; //Y roll
                mGyro[2] = values[0]; //Z azimuth

              }
        }
    };

    /**
     * Sends Accelerometer data to the JNI layer.
     */
    public static void sendData() {
        // Sends nothing until start() has obtained at least one sensor.
        if(isAccelerometerUpdating() || isGyroUpdating()) {
            float[] accel = getAcceleration();
            float[] gyro = getGyro();
            NuoApplicationJNI.setAccelerometerData(accel[0], accel[1], accel[2], gyro[0], gyro[1], gyro[2]);
        }
    }

    /**
     * Start monitoring for hardware changes.
     */
    public static void start() {
        try {
            // Before onCreate, mSingleton is null and the exception is printed rather than thrown.
            // The same pattern applies to the other static wrappers.
            mSingleton.internalStart();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop monitoring hardware changes
     */
    public static void stop() {
        try {
            mSingleton.internalStop();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Determine if the Accelerometer is available on this device.
     *
     * @return True if available, false otherwise.
     */
    public static boolean isAccelerometerAvailable() {
        boolean isAvailable = false;
        try {
            isAvailable = mSingleton.internalIsAccelerometerAvailable();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return isAvailable;
    }

    /**
     * Determine if the gyro is available on this device.
     *
     * @return True if available, false otherwise.
     */
    public static boolean isGyroAvailable() {
        boolean isAvailable = false;
        try {
            isAvailable = mSingleton.internalIsGyroAvailable();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return isAvailable;
    }

    /**
     * Determine if the accelerometer is listening for changes;
     *
     * @return  True if the accelerometer is listening for changes,
     * false is not or is not available
     */
    public static boolean isAccelerometerUpdating() {
        boolean isUpdating = false;
        try {
            isUpdating = mSingleton.internalIsAccelerometerUpdating();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return isUpdating;
    }

    /**
     * Determine if the gyro is listening for changes;
     *
     * @return  True if the gyro is listening for changes,
     * false is not or is not available
     */
    public static boolean isGyroUpdating() {
        boolean isUpdating = false;
        try {
            isUpdating = mSingleton.internalIsGyroUpdating();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return isUpdating;
    }

    /**
     * Register the hardware listeners.  The managers should only ever have
     * one of these registered but potentially multiple stop() and/or start()
     * calls issued.
     */
    public static void registerHardwareListeners() {
        try {
            mSingleton.internalRegisterHardwareListeners();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters the hardware listeners.  More than one of these
     * calls may be issued before being reregistered.
     */
    public static void unregisterHardwareListeners() {
        try {
            mSingleton.internalUnregisterHardwareListeners();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the acceleration data as an array of floats.
     *
     * @return An array containing acceleration data as: {x,y,z}
     */
    public static float[] getAcceleration() {
        float[] values = {0.0f, 0.0f, 0.0f};
        try {
            // Returns the live array, not a copy, so later sensor events change what the caller
            // holds.
            values = mSingleton.mAcceleration;
        } catch (NullPointerException e) {}

        return values;
    }

    /**
     * Returns the gyro movement data as an array of floats.
     *
     * @return An array containing gyro movement data as: {x,y,z}
     */
    public static float[] getGyro() {
        float[] values = {0.0f, 0.0f, 0.0f};
        try {
            values = mSingleton.mGyro;
        } catch (NullPointerException e) {}

        return values;
    }

    private NuoAccelerometerManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * ++Accelerometer Element Members++
     */
    private float[] mAcceleration = {0.0f, 0.0f, 0.0f};
    private float[] mGyro = {0.0f, 0.0f, 0.0f};
    private float[] mTruncatedRotationVector = new float[4];
    private int mSensorDelay = SensorManager.SENSOR_DELAY_GAME;
    /**
     * Guards against registering the listener twice when start(), onResume() and
     * registerHardwareListeners() overlap.
     */
    private boolean mbRegistered = false;

    private void internalStart() {
        // Runs asynchronously on the UI thread, so is*Updating() may still be false right after
        // start(). A second start() returns early.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run(){
                if(null != mSensorManager) {
                    return;
                }

                mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
                if(mSensorManager != null) {

                    // Acceleration
                    mAccelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    // Gyro/Rotation vector
                    mGyroSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

                    if(LOG_ENABLED)
                        NuoLog.log("Starting Accelerometer Updates");
                    internalRegisterHardwareListeners();
                }
            }
        });
    }

    private void internalStop() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run(){
                if(LOG_ENABLED)
                    NuoLog.log("Stopping Accelerometer Updates");

                // Must come before mSensorManager is cleared, because unregistering needs it.
                // Afterwards onResume registers nothing until start() runs again.
                internalUnregisterHardwareListeners();
                mSensorManager = null;
                mAccelSensor = null;
                mGyroSensor = null;
            }
        });
    }

    /**
     * Queries the system service on each call, independent of whether start() has run.
     */
    private boolean internalIsAccelerometerAvailable() {
        SensorManager sensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometerSensor = null;

        if(sensorManager != null){
            accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        return (sensorManager != null) && (accelerometerSensor != null);
    }

    private boolean internalIsGyroAvailable() {
        SensorManager sensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroSensor = null;

        if(sensorManager != null){
            gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }

        return (sensorManager != null) && (gyroSensor != null);
    }

    private boolean internalIsAccelerometerUpdating() {
        return (mSensorManager != null) && (mAccelSensor != null);
    }

    private boolean internalIsGyroUpdating() {
        return (mSensorManager != null) && (mGyroSensor != null);
    }

    private void internalRegisterHardwareListeners() {
        if(mbRegistered) {
            return;
        }

        // Acceleration
        if(mSensorManager != null && internalIsAccelerometerAvailable()) {
            mSensorManager.registerListener(mSensorsListener, mAccelSensor, mSensorDelay);
            // Set if either sensor registers; the gyro block below may set it too.
            mbRegistered = true;
        }

        // Gyro
        if(mSensorManager != null && internalIsGyroAvailable()) {
            mSensorManager.registerListener(mSensorsListener, mGyroSensor, mSensorDelay);
            mbRegistered = true;
        }

        if(LOG_ENABLED && mbRegistered)
            NuoLog.log("Registered Accelerometer Hardware Listeners");
    }

    private void internalUnregisterHardwareListeners() {
        if(!mbRegistered)
            return;

        // Unregisters both the accelerometer and the gyro
        if(mSensorManager != null) {
            // unregisterListener(listener) removes this listener from all sensors at once.
            mSensorManager.unregisterListener(mSensorsListener);
        }

        // Cleared even when mSensorManager is null, so a later registration attempt is not
        // blocked.
        mbRegistered = false;

        if(LOG_ENABLED)
            NuoLog.log("Unregistered Accelerometer Hardware Listeners");
    }
}
