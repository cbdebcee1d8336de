/*
 * Activity that hosts a native module: it runs SDK setup, a server-list download, platform
 * detection and a runner check before it loads the native library and attaches an AppView. After
 * that it forwards lifecycle, focus, key and activity-result events to native methods and to
 * registered Java handlers. Startup happens in stages. onCreate starts UniSDKManager init, whose
 * callback sets up ServerListManager; the download listener sets m_nInitPlatFlag to 1; the next
 * onResume starts PlatformDetector with a RunnerInitTask, whose allow callback calls _onCreate.
 * Most lifecycle methods call a native ...0 method directly and queue the matching ...1 method
 * through _appView.queueEvent, and these calls are skipped while _appView is null.
 */
package com.raltevik.crt.ext;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raltevik.crt.ext.obb.ObbAppRunner;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.unisdk.DeviceManager;
import com.netease.unisdk.NoticeManager;
import com.netease.unisdk.ServerListManager;
import com.netease.unisdk.UniSDKManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class AppGlue extends Activity {
    /**
     * Static so that the static showMask and hideMask can reach it. It is replaced on every
     * onCreate, so messages go to the latest instance, and it handles them on the thread that ran
     * onCreate.
     */
    private static Handler s_handler;
    /**
     * Message codes that handleMessage maps to showMaskImage and hideMaskImage.
     */
    private static final int SHOW_MASK = 1;
    private static final int HIDE_MASK = 2;

    public AppView getAppView() {
        return _appView;
    }

    /**
     * Stays null until _onCreate has loaded the native library, and is set back to null in
     * onDestroy; each native lifecycle call checks it first.
     */
    public AppView _appView;

    /**
     * These flags are recorded even before _appView exists, so that _onCreate can replay start,
     * resume and focus that arrived during the asynchronous startup.
     */
    boolean _isResumed;
    boolean _isFocused;
    boolean _isStarted;

    /**
     * Each list is guarded by synchronizing on the list itself. A handler must not register or
     * unregister on the same list from inside its callback, because the foreach in the notify
     * method would then throw ConcurrentModificationException.
     */
    private final List<AppStartStopHandler> _startStopHandlers = new LinkedList<AppStartStopHandler>();
    private final List<AppPauseResumeHandler> _pauseResumeHandlers = new LinkedList<AppPauseResumeHandler>();

    private final List<AppDestroyHandler> _destroyHandlers = new LinkedList<AppDestroyHandler>();

    /**
     * Makes showMaskImage and hideMaskImage no-ops when the mask is already in the requested
     * state.
     */
    private boolean m_bMaskShowed = false;
    AppRunner _appRunner;

    /**
     * Throws a RuntimeException if the source is missing. Opening the FileOutputStream truncates
     * the destination, and the copy then asks for source.size() bytes starting at position 0. Both
     * channels are closed in finally, even when the transfer throws.
     */
    private static void _copyFile(File sourceFile, File destFile) throws IOException {
        Log.i(TAG, String.format("copyFile: \"%s\" -> \"%s\"", sourceFile.getAbsolutePath(), destFile.getAbsolutePath()));
        if (!sourceFile.exists()) {
            throw new RuntimeException(String.format("Source file doesn't exists: %s", sourceFile.getAbsolutePath()));
        }

        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * A null directory lets System.loadLibrary resolve the name from the app's native library
     * path. Otherwise it builds an absolute path: dir "files" and name "CREAT-module" give
     * "files/libCREAT-module.so". A failed load reaches the caller as UnsatisfiedLinkError.
     */
    private static void _loadLibrary(String moduleDir, String moduleName) {
        if (moduleDir == null) {
            Log.i(TAG, String.format(">>>> System.loadLibrary(\"%s\")", moduleName));
            System.loadLibrary(moduleName);
            Log.i(TAG, String.format("<<<< System.loadLibrary(\"%s\")", moduleName));
        } else {
            String modulePath = String.format("%s/lib%s.so", moduleDir, moduleName);
            Log.i(TAG, String.format(">>>> System.load(\"%s\")", modulePath));
            System.load(modulePath);
            Log.i(TAG, String.format("<<<< System.load(\"%s\")", modulePath));
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.i(TAG, "onCreate");

        s_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SHOW_MASK:
                        showMaskImage();
                        break;
                    case HIDE_MASK:
                        hideMaskImage();
                        break;
                }
            }
        };

        // The staged startup is started only if no AppView has been attached yet.
        if(null == _appView) {
            Log.i(TAG, "'~,.,~'`'~,.,~' -=[ crs android AppGlue launcher ]=- `'~,.,~'`'~,.,~'");
            Log.i(TAG, "=====================================================================");

            UniSDKManager.getInst().init(AppGlue.this, new OnFinishInitListener() {
                @Override
                public void finishInit(int what) {
                    try {
                        // Class.forName initialises AsyncTask on the thread that runs this
                        // callback; a missing class is ignored.
                        Class.forName("android.os.AsyncTask");
                    } catch (ClassNotFoundException e) {

                    }
                    // 初始化DeviceManager
                    DeviceManager.init(AppGlue.this);
                    // 初始化AppDialog
                    AppDialog.init(AppGlue.this);
                    // 初始化NoticeManager
                    NoticeManager.init(AppGlue.this);

                    // 初始化ServerListManager
                    _setupLandscapeOrientation();
                    // DownloadFinishListener only sets m_nInitPlatFlag to 1, so platform detection
                    // waits for the next onResume.
                    ServerListManager.init(AppGlue.this, new DownloadFinishListener(AppGlue.this));
                }
            });
        }
    }

    /**
     * 0 means the server list is still pending, 1 means the download has finished, and 2 means
     * detection has started. Only onResume moves it from 1 to 2, so PlatformDetector.init runs at
     * most once, and only from a resume.
     */
    int m_nInitPlatFlag = 0;

    /**
     * Posting to the UI thread keeps PlatformDetector.init on the main thread even when this is
     * called from elsewhere.
     */
    private void _initPlatformDetector() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlatformDetector.init(AppGlue.this, new RunnerInitTask(AppGlue.this, AppGlue.this));
            }
        });
    }

    /**
     * Sensor landscape, available from API 9, allows both landscape directions; older devices get
     * the fixed landscape orientation.
     */
    @SuppressLint("InlinedApi")
    final void _setupLandscapeOrientation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @SuppressLint("NewApi")
    protected void _onCreate() {
        String moduleName = "CREAT-module";
        String moduleDir = null;

        assert (PlatformDetector.getInstance().waitUntilDataCollected());

        // retry the whole lookup from the files dir if the default location fails
        while (true) {
            // This is read again on each pass, so the files-dir pass also tries the NEON variant
            // first.
            boolean isNeonSupported = PlatformDetector.isNeonSupported;
            if (isNeonSupported) {
                String neonModuleName = moduleName + "-neon";

                try {
                    _loadLibrary(moduleDir, neonModuleName);
                    break;
                } catch (UnsatisfiedLinkError e) {
                    Log.w(TAG, String.format("\tNEON library is not found: %s", neonModuleName));
                    Log.w(TAG, String.format("\treverting to version without neon enabled"));
                    // Clearing the local flag makes the plain variant load in this same pass.
                    isNeonSupported = false;
                }
            }

            if (!isNeonSupported) {
                try {
                    _loadLibrary(moduleDir, moduleName);
                } catch (UnsatisfiedLinkError e) {
                    if (moduleDir == null) {
                        moduleDir = getFilesDir().getAbsolutePath();

                        Log.w(TAG, String.format("\tnormal library is not found: %s", moduleName));
                        Log.w(TAG, String.format("\ttrying to load from another location: %s", moduleDir));
                        continue;
                    } else {
                        Log.w(TAG, String.format("\tno more variants for native library - try through runner"));
                        AppDialog.showErrorDialog("Cannot find native library");
                        // Returning here leaves _appView null, so every later native lifecycle
                        // call is skipped.
                        return;
                    }
                }
            }
            break;
        }

        Application application = getApplication();
        // The view is created only after a successful load, because a non-null _appView is what
        // enables the native calls.
        _appView = new AppView(application, this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Re-applies immersive mode whenever the system bars change visibility; the mode
            // itself only takes effect on KitKat and later.
            _appView.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            AppGlue.this.onSystemUiVisibilityChange(visibility);
                        }
                    });
        }

        addContentView(_appView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Keeps the screen on through both the window flag and the view flag.
        _appView.setKeepScreenOn(true);

        onCreate0();
        // Replays the lifecycle state that was reached while startup was still running, nested as
        // start, then resume, then focus. For example, if the activity was started and resumed but
        // not focused, _onStart and _onResume run and _onFocuse does not.
        if (_isStarted) {
            _onStart();
            if (_isResumed) {
                _onResume();
                if (_isFocused) {
                    _onFocuse();
                }
            }
        }
    }

    private native void onCreate0();

    /**
     * The UI thread blocks until the queued onDestroy1 has run, so onDestroy1 always finishes
     * before onDestroy0. If the wait is interrupted, it is only logged and onDestroy0 still runs.
     * System.exit then ends the process.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");

        _notifyDestroyHandlers();
        if (null != _appView) {
            // With zero initial permits, acquire blocks until the queued runnable releases.
            final Semaphore destroyPassedSema = new Semaphore(0);
            _appView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    onDestroy1();

                    Log.i(TAG, "onDestroy: releasing destroy sema");
                    destroyPassedSema.release();
                }
            });
            Log.i(TAG, "onDestroy: waiting destroy sema");
            try {
                destroyPassedSema.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "onDestroy: obtained destroy sema");
            onDestroy0();

            // Clearing the view makes any later callback skip its native calls.
            _appView = null;
        }

        Log.i(TAG, "onDestroy: destroying itself");
        super.onDestroy();

        Log.i(TAG, "onDestroy: exit");
        System.exit(0);
    }

    private native void onDestroy0();

    private native void onDestroy1();

    /**
     * Shared by onStart and the replay in _onCreate: onStart0 runs now and onStart1 is queued.
     */
    private void _onStart() {
        if (null != _appView) {
            onStart0();
            _appView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    onStart1();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");

        super.onStart();
        _isStarted = true;
        _notifyStartStopHandlers(StartStopEvent.Start);
        _onStart();
        if (SdkMgr.getInst() != null) {
            SdkMgr.getInst().handleOnStart();
        }
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");

        // The flag is cleared before super.onStop, and it is cleared even when _appView is null,
        // so a later _onCreate will not replay a start.
        _isStarted = false;
        super.onStop();
        _notifyStartStopHandlers(StartStopEvent.Stop);
        if (null != _appView) {
            onStop0();
            _appView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    onStop1();
                }
            });
        }

        SdkMgr.getInst().handleOnStop();
        UniSDKManager.getInst().handleOnStop();
    }

    public static native void onStart0();

    public static native void onStop0();

    public static native void onStart1();

    public static native void onStop1();

    /**
     * AppView.onResume runs before onResume0 and before onResume1 is queued.
     */
    private void _onResume() {
        if (null != _appView) {
            _appView.onResume();
            onResume0();
            _appView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    onResume1();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");

        // The resume reaches UniSDKManager only when PauseFromCheckOrder was set, and the flag is
        // cleared so that later resumes do not repeat it.
        if (UniSDKManager.PauseFromCheckOrder) {
            UniSDKManager.getInst().handleOnResume();
            UniSDKManager.PauseFromCheckOrder = false;
        }

        super.onResume();
        _isResumed = true;
        _notifyPauseResumeHandlers(PauseResumeEvent.Resume);
        _onResume();

        if (SdkMgr.getInst() != null) {
            SdkMgr.getInst().handleOnResume();
        }
        // 如果初始化完成（handler正确完成了回调），则调用初始化平台的方法
        if (m_nInitPlatFlag == 1) {
            // Moving to 2 before starting detection keeps later resumes from starting it again.
            m_nInitPlatFlag = 2;
            _initPlatformDetector();
        }
    }

    public static native void onResume0();

    public static native void onResume1();

    /**
     * Any thread may call this once onCreate has set s_handler; posting a message moves the view
     * work onto the handler's thread. It always returns an empty string.
     */
    public static String showMask() {
        Message msg = new Message();
        msg.what = SHOW_MASK;
        s_handler.sendMessage(msg);
        return "";
    }

    public static String hideMask() {
        Message msg = new Message();
        msg.what = HIDE_MASK;
        s_handler.sendMessage(msg);
        return "";
    }

    /**
     * Kept so that hideMaskImage removes the same layout that showMaskImage added.
     */
    private RelativeLayout m_maskLayout = null;

    /**
     * Adds a full-screen image layer on top of all existing content.
     */
    public void showMaskImage() {
        Log.i(TAG, String.format("showMaskImage: %b", m_bMaskShowed));

        if (!m_bMaskShowed) {
            m_bMaskShowed = true;

            m_maskLayout = new RelativeLayout(this);
            ImageView maskImage = new ImageView(this);
            maskImage.setImageResource(R.drawable.mask);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            maskImage.setLayoutParams(params);

            m_maskLayout.addView(maskImage);

            addContentView(
                    m_maskLayout,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void hideMaskImage() {
        Log.i(TAG, String.format("hideMaskImage: %b", m_bMaskShowed));

        if (m_bMaskShowed) {
            m_bMaskShowed = false;
            // addContentView attaches views to android.R.id.content, so removing the layout from
            // that parent undoes showMaskImage.
            ViewGroup root = (ViewGroup) AppGlue.this
                    .findViewById(android.R.id.content);
            root.removeView(m_maskLayout);
        }
    }

    @Override
    protected void onRestart() {
        Log.i(TAG, "onRestart");

        super.onRestart();
        if (SdkMgr.getInst() != null) {
            SdkMgr.getInst().handleOnRestart();
        }
    }

    /**
     * Order: user info is uploaded, _isResumed is cleared, handlers are notified, onPause0 runs
     * and onPause1 is queued, and only then is AppView.onPause called.
     */
    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");

        UniSDKManager.getInst().uploadUserInfo();

        _isResumed = false;

        super.onPause();

        _notifyPauseResumeHandlers(PauseResumeEvent.Pause);

        if (null != _appView) {
            onPause0();
            _appView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    onPause1();
                }
            });
            _appView.onPause();
        }

        SdkMgr.getInst().handleOnPause();
    }

    protected void onSystemUiVisibilityChange(int visibility) {
        _setImmersiveMode();
    }

    @SuppressLint("NewApi")
    private void _setImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _appView
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public static native void onPause0();

    public static native void onPause1();

    /**
     * Immersive mode is applied only on gaining focus, but both native methods get either state.
     * The queued runnable reads _isFocused when it runs, so it sees the latest value if focus has
     * changed again in the meantime.
     */
    private void _onFocuse() {
        if (null != _appView) {
            if (_isFocused) {
                _setImmersiveMode();
            }
            onWindowFocusChanged0(_isFocused);
            _appView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    onWindowFocusChanged1(_isFocused);
                }
            });
        }
    }

    public native static void onSurfaceCreated1();

    public native static void onSurfaceChanged1(int screenWidth, int screenHeight, int depthBits0, int depthBits1, int stencilBits0, int stencilBits1, int multiSampling0, int multiSampling1);

    public native static void onDrawFrame1();

    public native static void onAccelerometerEvent0(float acceleration, float angle, float roll, int orientation);

    public native static void onTouchEvent0(int id, int action, long timestamp, float x, float y, int orientation);

    public native static void onSwipeEvent0(int direction);

    public native static boolean onKey0(int key, int action);

    public native static void getWindowSurfaceRequirements1(int screenWidth, int screenHeight, int[] colorFormat, int[] depthBits, int[] stencilBits, int[] numSamples, int[] stateFlags, int[] debugFlags);

    public native static void onWindowFocusChanged0(boolean focused);

    public native static void onWindowFocusChanged1(boolean focused);

    /**
     * Duplicates are allowed: a handler added twice is notified twice, and each unregister removes
     * one occurrence.
     */
    public void registerStartStopHandler(AppStartStopHandler handler) {
        synchronized (_startStopHandlers) {
            _startStopHandlers.add(handler);
        }
    }

    public void unregisterStartStopHandler(AppStartStopHandler handler) {
        synchronized (_startStopHandlers) {
            _startStopHandlers.remove(handler);
        }
    }

    public void registerPauseResumeHandler(AppPauseResumeHandler handler) {
        synchronized (_pauseResumeHandlers) {
            _pauseResumeHandlers.add(handler);
        }
    }

    public void unregisterPauseResumeHandler(AppPauseResumeHandler handler) {
        Log.i(TAG, "unregisterPauseResumeHandler");
        synchronized (_pauseResumeHandlers) {
            _pauseResumeHandlers.remove(handler);
        }
    }

    public void registerDestroyHandler(AppDestroyHandler handler) {
        synchronized (_destroyHandlers) {
            _destroyHandlers.add(handler);
        }
    }

    public void unregisterDestroyHandler(AppDestroyHandler handler) {
        synchronized (_destroyHandlers) {
            _destroyHandlers.remove(handler);
        }
    }

    /**
     * Handlers are called in registration order while the list lock is held.
     */
    private void _notifyStartStopHandlers(AppGlue.StartStopEvent event) {
        synchronized (_startStopHandlers) {
            for (AppStartStopHandler handler : _startStopHandlers) {
                switch (event) {
                    case Start:
                        handler.onStart();
                        break;
                    case Stop:
                        handler.onStop();
                        break;
                }
            }
        }
    }

    private void _notifyPauseResumeHandlers(AppGlue.PauseResumeEvent event) {
        synchronized (_pauseResumeHandlers) {
            for (AppPauseResumeHandler handler : _pauseResumeHandlers) {
                switch (event) {
                    case Pause:
                        handler.onPause();
                        break;
                    case Resume:
                        handler.onResume();
                        break;
                }
            }
        }
    }

    private void _notifyDestroyHandlers() {
        synchronized (_destroyHandlers) {
            for (AppDestroyHandler handler : _destroyHandlers) {
                handler.onDestroy();
            }
        }
    }

    /**
     * Records the state before _onFocuse reads it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(TAG, String.format("onWindowFocusChanged: %b", hasFocus));

        super.onWindowFocusChanged(hasFocus);
        _isFocused = hasFocus;

        _onFocuse();

        // adding and removing a dummy view forces the content to lay out again
        if (hasFocus) {
            // The dummy view is added and removed at once, which makes the content lay out again
            // when focus is gained.
            RelativeLayout dummy = new RelativeLayout(this);
            RelativeLayout.LayoutParams dummyLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            this.addContentView(dummy, dummyLayoutParams);

            ViewGroup viewGroup = (ViewGroup)dummy.getParent();
            viewGroup.removeView(dummy);
        }
    }

    /**
     * The native code sees the key first, and the Activity default runs only if native code did
     * not consume it. Before _appView exists, this returns false and skips the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean isProcessed = false;
        if (null != _appView) {
            isProcessed = onKey0(keyCode, keyEvent.getAction());
            if (!isProcessed) {
                isProcessed = super.onKeyDown(keyCode, keyEvent);
            }
        }
        return isProcessed;
    }

    /**
     * Calls the same onKey0 as onKeyDown; native code tells up from down by the KeyEvent action.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        boolean isProcessed = false;
        if (null != _appView) {
            isProcessed = onKey0(keyCode, keyEvent.getAction());
            if (!isProcessed) {
                isProcessed = super.onKeyUp(keyCode, keyEvent);
            }
        }
        return isProcessed;
    }

    private enum PauseResumeEvent {
        Pause, Resume,
    }

    private enum StartStopEvent {
        Start, Stop,
    }

    /**
     * Shared log tag, also used by the helper classes.
     */
    static String TAG = "java.AppGlue";

    /**
     * Returning true claims the result and stops later handlers and super from seeing it.
     */
    public static interface ActivityResultHandler {
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Not synchronized, unlike the lifecycle handler lists.
     */
    private List<ActivityResultHandler> _activityResultHandler = new ArrayList<ActivityResultHandler>();

    public void addActivityResultHandler(ActivityResultHandler h) {
        _activityResultHandler.add(h);
    }

    public void delActivityResultHandler(ActivityResultHandler h) {
        _activityResultHandler.remove(h);
    }

    /**
     * The first handler that returns true ends the loop and suppresses super. SdkMgr is notified
     * in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: "+requestCode + "," + resultCode+","+data);
        boolean bhandled = false;
        for(ActivityResultHandler h: _activityResultHandler){
            if(h.handleActivityResult(requestCode, resultCode, data)){
                Log.d(TAG, "onActivityResult handled by some of registred handler");
                bhandled = true;
                break;
            }
        }
        if(!bhandled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        SdkMgr.getInst().handleOnActivityResult(requestCode, resultCode, data);
    }

    /**
     * These forwarders call super first and then SdkMgr.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SdkMgr.getInst().handleOnConfigurationChanged(newConfig);
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        SdkMgr.getInst().handleOnNewIntent(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        SdkMgr.getInst().handleOnSaveInstanceState(outState);
    }
}
