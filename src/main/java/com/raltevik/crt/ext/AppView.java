/*
 * Bridges an OpenGL ES 2 surface and device input to the native engine through AppGlue's static
 * methods. When the EGL config is chosen, the engine states its surface needs; the chooser picks a
 * config and records what was asked and what was got in six fields. onSurfaceChanged later reports
 * those fields back, so chooseConfig must run before the first surface change. Touches are sent
 * per pointer, flings become one of four directions, and accelerometer readings become a magnitude
 * and two tilt angles, sent only between onResume and onPause.
 */
package com.raltevik.crt.ext;

import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view. Its renderer and EGL config chooser run on the view's GL thread and call
 * the "1" natives; touches, flings and (while resumed) the accelerometer arrive on the UI thread
 * and go to the "0" natives. The orientation passed along is the display rotation (Surface.ROTATION_*).
 */
public class AppView extends GLSurfaceView {
    private static String TAG = "java.AppView";

    /**
     * Direction codes given to AppGlue.onSwipeEvent0 by the fling listener.
     */
    static final int SWIPE_LEFT = 0;
    static final int SWIPE_RIGHT = 1;
    static final int SWIPE_UP = 2;
    static final int SWIPE_DOWN = 3;

    private final SensorManager _sensorManager;
    private final Display _display;
    private final GestureDetector _gestureDetector;

    /** What getWindowSurfaceRequirements1 asked for and what the chosen config has. */
    private int _depthBitsAsked, _depthBitsChosen;
    /**
     * Like the depth pair, these are written in chooseConfig and read in onSurfaceChanged, both on
     * the GL thread.
     */
    private int _stencilBitsAsked, _stencilBitsChosen;
    private int _samplesAsked, _samplesChosen;

    public AppView(Application application, AppGlue appGlue) {
        super(application);
        _sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        // Kept so the current rotation is read on every touch and sensor event; a rotation changes
        // the orientation sent without re-creating the view.
        _display = ((WindowManager) application.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        _gestureDetector = new GestureDetector(application, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int direction;
                // The larger velocity axis decides. A fling with vx=-900, vy=400 gives SWIPE_LEFT,
                // and equal magnitudes fall to the vertical branch.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    direction = velocityX < 0 ? SWIPE_LEFT : SWIPE_RIGHT;
                } else {
                    direction = velocityY < 0 ? SWIPE_UP : SWIPE_DOWN;
                }
                AppGlue.onSwipeEvent0(direction);
                return true;
            }
        });

        // Set before setRenderer, as GLSurfaceView requires both the client version and the config
        // chooser before a renderer is set.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(new ConfigChooser());
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                AppGlue.onSurfaceCreated1();
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                // Relies on chooseConfig having filled the asked and chosen fields, which it does
                // before any surface exists.
                AppGlue.onSurfaceChanged1(width, height, _depthBitsAsked, _depthBitsChosen,
                        _stencilBitsAsked, _stencilBitsChosen, _samplesAsked, _samplesChosen);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                AppGlue.onDrawFrame1();
            }
        });
    }

    /** Asks the engine what surface it wants, then takes a config with that colour and at least those sizes. */
    private class ConfigChooser implements EGLConfigChooser {
        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // defaults the engine may overwrite
            int[] colorFormat = {PixelFormat.RGB_565};
            int[] depthBits = {16};
            int[] stencilBits = {0};
            int[] numSamples = {0};
            int[] stateFlags = {0};
            int[] debugFlags = {0};
            // The single-element arrays let the native call overwrite each default in place.
            AppGlue.getWindowSurfaceRequirements1(getWidth(), getHeight(), colorFormat, depthBits, stencilBits, numSamples, stateFlags, debugFlags);
            Log.i(TAG, String.format("surface requirements: color %d, depth %d, stencil %d, samples %d, state %d, debug %d",
                    colorFormat[0], depthBits[0], stencilBits[0], numSamples[0], stateFlags[0], debugFlags[0]));
            setDebugFlags(debugFlags[0]);

            int[] rgba;
            // Maps the pixel format to channel sizes: RGBA_8888 gives 8/8/8/8, RGBX_8888 and
            // RGB_888 give 8/8/8 with no alpha, and anything else, including the RGB_565 default,
            // gives 5/6/5.
            switch (colorFormat[0]) {
                case PixelFormat.RGBA_8888:
                    rgba = new int[] {8, 8, 8, 8};
                    break;
                case PixelFormat.RGBX_8888:
                case PixelFormat.RGB_888:
                    rgba = new int[] {8, 8, 8, 0};
                    break;
                default:
                    rgba = new int[] {5, 6, 5, 0};
                    break;
            }
            // EGL_SAMPLE_BUFFERS is 1 exactly when samples are asked: 4 samples gives 1 and 4,
            // while 0 samples gives 0 and 0.
            int[] attribs = {
                    EGL10.EGL_RED_SIZE, rgba[0], EGL10.EGL_GREEN_SIZE, rgba[1],
                    EGL10.EGL_BLUE_SIZE, rgba[2], EGL10.EGL_ALPHA_SIZE, rgba[3],
                    EGL10.EGL_DEPTH_SIZE, depthBits[0], EGL10.EGL_STENCIL_SIZE, stencilBits[0],
                    EGL10.EGL_SAMPLE_BUFFERS, numSamples[0] > 0 ? 1 : 0, EGL10.EGL_SAMPLES, numSamples[0],
                    EGL10.EGL_RENDERABLE_TYPE, 4 /* EGL_OPENGL_ES2_BIT */,
                    EGL10.EGL_NONE
            };
            int[] numConfigs = new int[1];
            // The first call passes no array, only to learn how many configs match so the array
            // can be sized.
            egl.eglChooseConfig(display, attribs, null, 0, numConfigs);
            if (numConfigs[0] <= 0) {
                // The exception propagates out of the GL thread instead of falling back to a
                // weaker config.
                throw new IllegalArgumentException("no EGL config matches the surface requirements");
            }
            EGLConfig[] configs = new EGLConfig[numConfigs[0]];
            egl.eglChooseConfig(display, attribs, configs, configs.length, numConfigs);

            // sizes are minimums, but the colour should be the one asked for when there is one
            EGLConfig chosen = configs[0];
            // Takes the first config whose colour sizes equal the asked ones exactly. If none
            // does, configs[0] stays, and it may have deeper colour, e.g. 8/8/8/8 when 5/6/5 was
            // asked.
            for (EGLConfig config : configs) {
                if (_attrib(egl, display, config, EGL10.EGL_RED_SIZE) == rgba[0]
                        && _attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == rgba[1]
                        && _attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == rgba[2]
                        && _attrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == rgba[3]) {
                    chosen = config;
                    break;
                }
            }
            _depthBitsAsked = depthBits[0];
            // Read back from the chosen config, since EGL may give more than asked, e.g. 24 depth
            // bits when 16 were requested.
            _depthBitsChosen = _attrib(egl, display, chosen, EGL10.EGL_DEPTH_SIZE);
            _stencilBitsAsked = stencilBits[0];
            _stencilBitsChosen = _attrib(egl, display, chosen, EGL10.EGL_STENCIL_SIZE);
            _samplesAsked = numSamples[0];
            _samplesChosen = _attrib(egl, display, chosen, EGL10.EGL_SAMPLES);
            return chosen;
        }

        private int _attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
            int[] value = new int[1];
            egl.eglGetConfigAttrib(display, config, attribute, value);
            // value[0] starts at 0, so a failed query reads as 0.
            return value[0];
        }
    }

    private final SensorEventListener _accelerometerListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // Magnitude of the acceleration vector; at rest it is about 9.81 m/s², the gravity
            // reading.
            float acceleration = (float) Math.sqrt(x * x + y * y + z * z);
            // Tilt from y against z: lying flat (y=0, z=9.81) gives 0°, and standing upright
            // (y=9.81, z=0) gives 90°.
            float angle = (float) Math.toDegrees(Math.atan2(y, z));
            // The same for x against z, the sideways tilt; both angles are in degrees, within
            // atan2's -180..180.
            float roll = (float) Math.toDegrees(Math.atan2(x, z));
            AppGlue.onAccelerometerEvent0(acceleration, angle, roll, _display.getRotation());
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered at the SENSOR_DELAY_GAME rate on each resume and removed in onPause, so no
        // readings reach the engine while paused.
        _sensorManager.registerListener(_accelerometerListener,
                _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onPause() {
        _sensorManager.unregisterListener(_accelerometerListener);
        super.onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The masked action is passed on unchanged, so POINTER_DOWN and POINTER_UP reach the
        // engine as distinct from DOWN and UP.
        int action = event.getActionMasked();
        int orientation = _display.getRotation();
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL) {
            // every pointer moved (or was cancelled)
            for (int i = 0; i < event.getPointerCount(); i++) {
                AppGlue.onTouchEvent0(event.getPointerId(i), action, event.getEventTime(), event.getX(i), event.getY(i), orientation);
            }
        } else {
            // down or up of the one pointer the action is about
            int i = event.getActionIndex();
            // Sends the pointer id rather than the index, because ids stay stable while other
            // fingers lift and indexes can shift.
            AppGlue.onTouchEvent0(event.getPointerId(i), action, event.getEventTime(), event.getX(i), event.getY(i), orientation);
        }
        // Fed after the per-pointer calls, so a fling is reported after the up that ends it.
        _gestureDetector.onTouchEvent(event);
        // Always consumes the event, so later moves and ups keep coming to this view.
        return true;
    }
}
