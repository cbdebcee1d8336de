/*
 * Collects facts about the device and app into a string map when init runs: storage paths,
 * /proc/cpuinfo with NEON and ARMv7 checks derived from it, OS version, telephony values, locale,
 * a device identifier, model name, package version, signing-key hashes and optional XML
 * properties. Most values are filled synchronously in the constructor. GL and EGL extension
 * strings need a live GL surface, so a temporary view added to the activity reads them on its GL
 * thread and finishes on the UI thread. Completion releases and clears a semaphore, then runs the
 * callback given to init.
 */
package com.raltevik.crt.ext;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class PlatformDetector {
	
	private static String TAG = "java." + PlatformDetector.class.getSimpleName();
	// longest wait for a Wi-Fi state change on the UI thread
	private static final long WIFI_CHANGE_TIMEOUT_MS = 3000;
	
	/**
	 * Replaced on each init; the static getters read through it, so init must run before them.
	 */
	private static PlatformDetector _instance;
	
	/**
	 * The callback is attached after the constructor returns; the GL result is posted to the UI
	 * thread, so when init runs there the callback is in place before completion runs.
	 */
	public static void init(Activity activity, Runnable dataCollectedCallback) {
		_instance = new PlatformDetector(activity);
		_instance.setDataCollectedCallback(dataCollectedCallback);
	}

	public static PlatformDetector getInstance() {
		return _instance;
	}
	
	private Activity _activity;
	private HashMap<String, String> _platformInfo;
	/**
	 * Non-null while collection is pending and nulled after release; volatile so other threads see
	 * the null that isDataCollected and waitUntilDataCollected test.
	 */
	private volatile Semaphore _dataCollectedSema;
	private GLDetectorView _glDetectorView;
	private String _cpuinfo;
	private boolean _isARMv7;
	
	public boolean isARMv7() {
		return _isARMv7;
	}
	
	public static boolean isDebuggable;
	public static String externalOrInternalFilesDir;
	public static String externalFilesDir;
	public static String internalFilesDir;
	public static boolean isNeonSupported;
	
	private Runnable _dataCollectedCallback;
	
	private String _uniqueDeviceId;
	public static String getUniqueDeviceId() {
		return _instance._uniqueDeviceId;
	}
	
	private String _deviceModel;
	public static String getDeviceModel() {
		return _instance._deviceModel;
	}
	
	/**
	 * True only after the UI-thread completion step has cleared the semaphore.
	 */
	public boolean isDataCollected() {
		return _dataCollectedSema == null;
	}
	
	public void setDataCollectedCallback(Runnable dataCollectedCallback) {
		Log.i(TAG, "someone setups callback for data collecting finish");
		_dataCollectedCallback = dataCollectedCallback;
	}

	/**
	 * Reads the field once into a local because the UI thread may null it between the check and
	 * acquire. Returns true at once if collection already finished, false only when the wait is
	 * interrupted.
	 */
	public boolean waitUntilDataCollected() {
		boolean acquired = true;
		Semaphore dataCollectedSema = _dataCollectedSema;
		if(dataCollectedSema != null) {
			Log.i(TAG, "someone starts waiting data collecting finish");
			acquired = false;
			try {
				dataCollectedSema.acquire();
				acquired = true;
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			Log.i(TAG, String.format("someone released waiting data collecting finish: %s", acquired));
		}
		return acquired;
	}
	
	public Map<String,String> getPlatformInfo() {
		return _platformInfo;
	}
	
	/**
	 * Step order matters: externalFilesDir must be set before the debug config locations are
	 * built, and _cpuinfo must be read before the NEON and ARMv7 checks.
	 */
	private PlatformDetector(Activity activity) {
		_activity = activity;
		Context context = _activity;

		_platformInfo = new HashMap<String,String>();

		// creating an object to wait finish of the data collection (done asynchronously)
		_dataCollectedSema = new Semaphore(0);

		// creating a temporary GL view to query GL/EGL extensions
		_glDetectorView = new GLDetectorView(context);
		// Adding the view starts its renderer; onSurfaceCreated later completes collection.
		_activity.addContentView(_glDetectorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		
		// checking android:debuggable flag
		isDebuggable = ( 0 != ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );		
		_putInfoAndPrint("debuggable", Boolean.toString(isDebuggable));

		// files directories (internal/external)
		internalFilesDir = context.getFilesDir().getAbsolutePath();
		_putInfoAndPrint("internalFilesDir", internalFilesDir, "internal files dir");
		// getExternalFilesDir returns null when external storage is unavailable; externalFilesDir
		// then keeps its previous static value (null on first run) and the combined path falls
		// back to internal.
		File externalFilesDirFile = context.getExternalFilesDir(null);
		if(externalFilesDirFile != null) {
			externalFilesDir = externalFilesDirFile.getAbsolutePath();
			externalOrInternalFilesDir = externalFilesDir;
		} else {
			externalOrInternalFilesDir = internalFilesDir;
		}
		_putInfoAndPrint("externalFilesDir", externalFilesDir, "external files dir");
		_putInfoAndPrint("externalStorageDir", Environment.getExternalStorageDirectory().getAbsolutePath(), "external storage dir");
		
		// getting content of /proc/cpuinfo
		_cpuinfo = _readTextFile(new File("/proc/cpuinfo"));
		// Stored without logging; an empty string if the file could not be read.
		_platformInfo.put("cpuinfo", _cpuinfo);
		
		// checking Neon and ARMv7 support using /proc/cpuinfo
		isNeonSupported = _initIsNeonSupported(_cpuinfo);
		_putInfoAndPrint("isNeonSupported", Boolean.toString(isNeonSupported), "NEON support detected");
		_isARMv7 = _initIsARMv7(_cpuinfo);
		_putInfoAndPrint("isARMv7", Boolean.toString(_isARMv7), "ARMv7 support detected");

		// Android version
		_platformInfo.put("version.codename", Build.VERSION.CODENAME);
		_platformInfo.put("version.release", Build.VERSION.RELEASE);
		_platformInfo.put("version.incremental", Build.VERSION.INCREMENTAL);
		Log.i(TAG, String.format("\tcodename/release/incremental: %s/%s/%s", Build.VERSION.CODENAME, Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL));
		_platformInfo.put("version.sdk", Integer.toString(Build.VERSION.SDK_INT));
		Log.i(TAG, String.format("\tsdk version: %d", Build.VERSION.SDK_INT));
		
		// telephony stuff
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// These telephony getters can return null, which is stored as a null value in the map.
		_putInfoAndPrint("telephony.device_id", tm.getDeviceId(), "telephony device id");
		_putInfoAndPrint("telephony.software_version", tm.getDeviceSoftwareVersion(), "telephony software version");
		_putInfoAndPrint("telephony.line1_number", tm.getLine1Number(), "telephony phone line1 number");

		// locale
		_putInfoAndPrint("locale", Locale.getDefault().toString(), "locale code");
		
		// unique device identifier
		_uniqueDeviceId = _getUniqueDeviceId(_activity);
		_putInfoAndPrint("uniqueDeviceId", _uniqueDeviceId, "uniqueDeviceId");
		
		// device model
		_deviceModel = _getDeviceModel();
		_putInfoAndPrint("deviceModel", _deviceModel, "device model");

		// getting app info const stuff
		try {
			PackageInfo pinfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
			_putInfoAndPrint("package.versionCode", Integer.toString(pinfo.versionCode));
			_putInfoAndPrint("package.versionName", pinfo.versionName);
		} catch (NameNotFoundException ex) {
			ex.printStackTrace();
		}
		
		// getting app cert keyhash
		try {
			PackageInfo pinfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), PackageManager.GET_SIGNATURES);
			// Each signature is hashed with SHA-1, but all share one key, so with several
			// signatures only the last hash stays in the map while every one is logged.
			// Base64.DEFAULT ends the text with a newline.
			for(Signature signature : pinfo.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				_putInfoAndPrint("package.keyhash", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (NameNotFoundException ex) {
		} catch (NoSuchAlgorithmException ex) {
		}

		// Locations are tried in order and the first that loads wins.
		String debugConfigLocations[] = {
				String.format("/data/local/creat/%s/", _activity.getPackageName()),
				externalFilesDir
		};
		debugProperties = new Properties();
		for(String debugConfigLocation : debugConfigLocations) {
			try {
				File xmlFile = new File(debugConfigLocation, "debug.xml");
				// A missing file or malformed XML raises IOException and moves on to the next
				// location; if none loads, debugProperties stays empty.
				debugProperties.loadFromXML(new FileInputStream(xmlFile));
				Log.i(TAG, String.format("\tdebug config loaded: %s", xmlFile.getAbsolutePath()));
				Log.d(TAG, String.format("\tdebug config props: %s", debugProperties));
				break;
			} catch(IOException ex) {
				continue;
			}
		}
	}
	/**
	 * Static, so each construction replaces the previous set.
	 */
	public static Properties debugProperties;

	private void _putInfoAndPrint(String key, String value) {
		_putInfoAndPrint(key, value, key);
	}
	/**
	 * logLabel changes only the log text; the map key is always key.
	 */
	private void _putInfoAndPrint(String key, String value, String logLabel) {
		_platformInfo.put(key, value);
		Log.i(TAG, String.format("\t%s: %s", logLabel, value));
	}

	class GLDetectorView extends GLSurfaceView implements GLSurfaceView.Renderer {
		public GLDetectorView(Context context) {
			super(context);
			// Requests an OpenGL ES 2 context; this has to be set before setRenderer.
			setEGLContextClientVersion(2);
			setRenderer(this);
			setWillNotDraw(false);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
			
			// Runs on the GL thread, where the context is current, which glGetString needs.
			EGL10 egl = (EGL10) EGLContext.getEGL();
			EGLDisplay eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			
			final String eglExtensions = egl.eglQueryString(eglDisplay, EGL10.EGL_EXTENSIONS);
			final String glExtensions = gl.glGetString(GL10.GL_EXTENSIONS);

			// Map writes, view removal and the callback are moved to the UI thread, since HashMap
			// is not synchronized and views belong to that thread.
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_putInfoAndPrint("eglExtensions", eglExtensions);
					_putInfoAndPrint("glExtensions", glExtensions);

					((ViewGroup)_glDetectorView.getParent()).removeView(_glDetectorView);
					_glDetectorView = null;
					
					Log.i(TAG, "data collecting finished - release waiter");
					// Released before the field is nulled so a thread already blocked in acquire
					// wakes; later callers see null and do not wait.
					_dataCollectedSema.release();
					_dataCollectedSema = null;
					
					if(_dataCollectedCallback != null) {
						Log.i(TAG, "calling callback for data collecting finish");
						_dataCollectedCallback.run();
						// Cleared so the callback runs at most once per instance.
						_dataCollectedCallback = null;
					}
				}
			});
		}
		
	}
	
	//
	// helpers
	//

	public static String _readTextFile(File filePath) {
		// Appends the platform line separator after every line, trailing one included; on an
		// IOException returns what was read so far, an empty string if the file failed to open.
		String line = null;
		String lineSeparator = System.getProperty("line.separator");
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new FileReader(filePath));
			
			try {
				line = br.readLine();
				while (line != null) {
			        text.append(line);
					text.append(lineSeparator);
			        line = br.readLine();
			    }
			} finally {
				br.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return text.toString();
	}
	
	/**
	 * Returns the value of the first line starting with fieldName whose next colon is followed by
	 * a space. For "CPU architecture: 7", fieldName has 16 chars, the colon is at 16, a space at
	 * 17, and the result is "7". startsWith is case-sensitive, so "Processor" does not match
	 * "processor" lines. Null for null input or no match.
	 */
	public static String _extractCpuInfoField(String cpuinfo, String fieldName) {
		String res = null;
		if(cpuinfo != null) {
			Scanner linesScanner = new Scanner(cpuinfo);
			while (linesScanner.hasNextLine()) {
				String line = linesScanner.nextLine();
				if(line.startsWith(fieldName)) {
					int pos = line.indexOf(':', fieldName.length());
					if(pos >= 0 && pos + 1 < line.length() && line.charAt(pos + 1) == ' ') {
						res = line.substring(pos + 2);
						break;
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Plain substring test on the Features value, e.g. "swp half thumb fastmult vfp edsp neon"
	 * gives true.
	 */
	public static boolean _initIsNeonSupported(String cpuinfo) {
		String features = _extractCpuInfoField(cpuinfo, "Features");
		return features != null && (features.indexOf("neon") >= 0);
	}
	
	/**
	 * Trims, then reads leading decimal digits until the first non-digit: "12abc" gives 12, "" or
	 * "abc" gives 0. Large values overflow int without a check.
	 */
	private static int _strtol_positive_10(String s) {
		int res = 0;
		s = s.trim();
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(!Character.isDigit(c)) break;
			res = res * 10 + (c - '0');
		}
		return res;
	}
	
	/**
	 * Integer.parseInt is strict, so a value such as "AArch64" throws and leaves the result false.
	 */
	public static boolean _initIsARMv7(String cpuinfo) {

		boolean isArmv7 = false;

		// example:
		//  CPU implementer : 0x51
		//  CPU architecture: 7
				
		// try to get architecture
		String archstr = _extractCpuInfoField(cpuinfo, "CPU architecture");

		// if architecture is >= 7 then double-check it by checking processor string
		if(archstr != null) {
			try {
				int arch = Integer.parseInt(archstr);
				// Architecture 7 or higher passes unless the Processor line contains "(v6l)"; e.g.
				// arch "7" with Processor "ARMv6-compatible processor rev 7 (v6l)" gives false and
				// logs the mismatch.
				if(arch >= 7) {
					// well, first it could be ok...
					String procstr = _extractCpuInfoField(cpuinfo, "Processor");
					if(procstr == null || procstr.indexOf("(v6l)") < 0) {
						isArmv7 = true;
					} else {
						Log.w(TAG, String.format("\tCPU processor and architecture mismatch:"));
						Log.w(TAG, String.format("\t\tCPU architecture: %s", archstr));
						Log.w(TAG, String.format("\t\tProcessor: %s", procstr));
					}
				}
			} catch(NumberFormatException ex) {
				ex.printStackTrace();
			}
		}
		
		return isArmv7;
	}
	
	/**
	 * Sources are tried in order and the first non-null wins, its prefix showing which one; e.g. a
	 * usable IMEI gives "I_" plus 14 characters. Because of the else-if chain the Wi-Fi probe runs
	 * only when no IMEI qualifies.
	 */
	private static String _getUniqueDeviceId(Activity activity) {
		String imei = _getImeiWithoutCheckDigit(activity);
		String wifiMac;
		String androidSerial;
		String androidId;
		String serialId;
		
		if(imei != null) {
			serialId = "I_" + imei;
		} else if((wifiMac = _getWifiMacAddress(activity)) != null) {
			serialId = "W_" + wifiMac;
		} else if((androidSerial = _getAndroidSerial()) != null) {
			serialId = "S_" + androidSerial;
		} else if((androidId = _getAndroidId(activity)) != null) {
			serialId = "A_" + androidId;
		} else {
			serialId = "UNKNOWN";
		}
		return serialId;
	}

	private static String _getImeiWithoutCheckDigit(Context context) {

		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		
		if(imei == null) {
			return null;
		}
		
		// only the first 14 hex symbols are used (the check digit is dropped)
		int len = imei.length();
		// Accepts 14 to 16 characters and keeps the first 14 upper-cased: "123456789012345"
		// becomes "12345678901234".
		if(len < 14 || len > 16) {
			return null;
		}
		imei = imei.substring(0, 14).toUpperCase();
		
		// Every kept character must be a hexadecimal digit, otherwise null.
		for(int i = 0; i < 14; i++) {
			if(Character.digit(imei.charAt(i), 16) == -1) {
				return null;
			}
		}
		
		int esnSpecial1 = Character.digit(imei.charAt(0), 16);
		// A leading 0 must be followed by 1: "01..." passes, "00..." or "02..." returns null.
		if(esnSpecial1 == 0) {
			if(Character.digit(imei.charAt(1), 16) != 1) return null;
		}
		
		String hardcodedImeiList[] = {
				"01234567890123",
				"0123456789ABCD",
				"11111111111111",
				"35200504824725",
				"88508850885050",
				"A8888888888888"
		};
		
		// Exact matches against the listed values are rejected.
		for(int i = 0; i < hardcodedImeiList.length; i++) {
			if(imei.equals(hardcodedImeiList[i])) {
				return null; 
			}
		}

		return imei;
	}
	
	private static String _getWifiMacAddress(Activity activity) {
		int wifiMacFilterCompatability = 0;

		WifiManager wm = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		// Cached per-activity preference: -1 means not yet probed, 0 means Wi-Fi cannot be
		// toggled, 1 means it can; the toggle probe therefore runs only until a result is stored.
		wifiMacFilterCompatability = prefs.getInt("PlatformDetector_WiFiMac", -1);
		if(wifiMacFilterCompatability == -1) {
			try {
				boolean wifiEnabled = wm.isWifiEnabled();

				// toggling Wi-Fi state and restoring it to check that changing it is allowed
				boolean toggled = wm.setWifiEnabled(!wifiEnabled);
				// Busy-waits with yield until the state flips, blocking the calling thread, here the
				// UI thread, for at most WIFI_CHANGE_TIMEOUT_MS. A change that is refused or not
				// made in that time counts as not allowed, and the state is set back all the same.
				long deadline = System.currentTimeMillis() + WIFI_CHANGE_TIMEOUT_MS;
				while(toggled && wm.isWifiEnabled() != !wifiEnabled && System.currentTimeMillis() < deadline) {
					Thread.yield();
				}
				// True only if the change was accepted and the state actually flipped before the
				// deadline.
				toggled = toggled && wm.isWifiEnabled() != wifiEnabled;
				wm.setWifiEnabled(wifiEnabled);
				deadline = System.currentTimeMillis() + WIFI_CHANGE_TIMEOUT_MS;
				while(wm.isWifiEnabled() != wifiEnabled && System.currentTimeMillis() < deadline) {
					Thread.yield();
				}
				
				// 1 requires both the flip and the restore to have been observed; any other
				// outcome stores 0.
				wifiMacFilterCompatability = toggled && wm.isWifiEnabled() == wifiEnabled ? 1 : 0;
				
			} catch(SecurityException ex) {
				Log.d(TAG, "Wi-Fi MAC acquisition is not possible due to exception: " + ex);
				wifiMacFilterCompatability = 0;
			}
			// remembering the result
			prefs.edit().putInt("PlatformDetector_WiFiMac", wifiMacFilterCompatability).commit();
		}
		
		String wifiMac;
		
		// With 0 the Wi-Fi state is never touched and no MAC is returned.
		if(wifiMacFilterCompatability == 0) {
			wifiMac = null;
		} else {
			// if no MAC is reported while Wi-Fi is off, Wi-Fi is enabled briefly to read it

			wifiMac = wm.getConnectionInfo().getMacAddress();
			if(wifiMac == null) {
				if(!wm.isWifiEnabled()) {
					// a refused change is not waited for, an ignored one at most WIFI_CHANGE_TIMEOUT_MS
					long deadline = System.currentTimeMillis() + WIFI_CHANGE_TIMEOUT_MS;
					boolean enabling = wm.setWifiEnabled(true);
					while(enabling && !wm.isWifiEnabled() && System.currentTimeMillis() < deadline) { Thread.yield(); }
					wifiMac = wm.getConnectionInfo().getMacAddress();
					// Wi-Fi is switched off again without waiting, restoring the earlier off
					// state.
					wm.setWifiEnabled(false);
				}
			}

			if(wifiMac != null) {
				wifiMac = wifiMac.toUpperCase();
			}
		}
		return wifiMac;
	}
	
	private static String _getAndroidSerial() {
		String androidSerial = null;
		try {
			// Read by reflection, so an API level without Build.SERIAL throws and yields null.
			androidSerial = Build.class.getField("SERIAL").get(null).toString();
		} catch(Exception ex) {
			androidSerial = null;
		}
		// Serials shorter than 8 characters are rejected.
		if(androidSerial == null || androidSerial.length() < 8) {
			return null;
		}
		androidSerial = androidSerial.toUpperCase();
		
		String hardcodedSerialUpperList[] = {
				"0123456789ABCDE",
				"0123456789ABCDEF",
				"XD00000000",
				"123456789012"
		};
		String hardcodedSerialUpperRegExpList[] = {
				"0000012\\d\\d\\dABCDEF",
				"MSM8.*"
		};

		for(int i = 0; i < hardcodedSerialUpperList.length; i++) {
			if(androidSerial.equals(hardcodedSerialUpperList[i])) {
				return null; 
			}
		}
		// matches requires the whole string to match, e.g. "0000012345ABCDEF" fits the first
		// pattern and any serial beginning "MSM8" the second.
		for(int i = 0; i < hardcodedSerialUpperRegExpList.length; i++) {
			if(androidSerial.matches(hardcodedSerialUpperRegExpList[i])) {
				return null; 
			}
		}
		
		return androidSerial;
	}

	private static String _getAndroidId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Only ids of exactly 16 characters are kept; the listed value is rejected after
		// upper-casing.
		if(androidId == null || androidId.length() != 16) {
			return null;
		}
		androidId = androidId.toUpperCase();
		
		String hardcodedAndroidIdUpperList[] = {
				"9774D56D682E549C"
		};
		
		for(int i = 0; i < hardcodedAndroidIdUpperList.length; i++) {
			if(androidId.equals(hardcodedAndroidIdUpperList[i])) {
				return null; 
			}
		}
		
		return androidId;
	}
	
	private String _getDeviceModel() {
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;

		// The prefix check is case-sensitive: manufacturer "samsung" with model "GT-I9000" gives
		// "Samsung GT-I9000", while "HTC" with "HTC One" gives "HTC One".
		if(model.startsWith(manufacturer)) {
			return _capitalize(model);
		} else {
			return _capitalize(manufacturer) + " " + model;
		}
	}

	private static String _capitalize(String s) {
		// Null or empty gives an empty string; otherwise only the first character may change.
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

}
