/*
 * Collects device and environment facts for an Android app through a single instance that init
 * creates and static getters read. Each public static getter forwards to a private _get method.
 * That method queries the platform at call time, stores the answer in the matching field and
 * returns it. The fields therefore only cache the latest answer and are never read on their own.
 * init must run before any getter, because the getters dereference the stored instance. String
 * results turn null into an empty string, except the network type, which reports "null" when no
 * network is active.
 */
package com.netease.unisdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.UUID;

/**
 * 设备管理器
 * 
 */
public class DeviceManager {
	
    /**
     * Every system service and content resolver lookup goes through this Context, so the width,
     * height, MAC, UDID, ISP and network getters all depend on it.
     */
    private Context mContext;

	private static String TAG = "DeviceManager";	

	/**
	 * Only init sets this, and each call to init replaces it with a new instance holding the new
	 * Context.
	 */
	private static DeviceManager mInstance = null;	
	private String mIP= "";						
	private String mModel= "";					
	private int mWidth = 0;					
	private int mHeight = 0;				
	private String mMacAddress= "";			
	private String mUUID= "";					
    private boolean mIsRoot = false;			
    private String mIMSI = ""; 					
    private String mNetWorkType = ""; 			
	private String mOSName = "android";			
	private String mOSVersion= "";				
	
	/**
	 * private构造方法
	 * 
	 * @param context
	 */
	private DeviceManager(Context context) 
	{
		this.mContext = context;
	}
	
	/**
	 * 获取自身实例
	 * 
	 * @return {@link DeviceManager}对象
	 */
	public static DeviceManager getInstance()
	{
		// Returns null until init has been called.
		return mInstance;
	}
	
	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public static void init(Context context)
	{
		// Each call builds a fresh instance, so a second init replaces the earlier one along with
		// its cached fields.
		mInstance = new DeviceManager(context);
		Log.i(TAG, "-------------------------DeviceManager is init-----------------------------------");
	}
	
	/**
	 *  获取设备IP（仅取第一个网络接口）
	 *  
	 *  @return 得到IP地址
	 */
	private String _getIP()
	{
		try   
		{
			Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces();
			// Only the first interface in the enumeration is examined. A null or empty enumeration
			// throws here, the catch below takes it, and mIP stays unchanged.
			NetworkInterface netI = enNetI.nextElement();
			for (Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses();enumIpAddr.hasMoreElements(); )   
			{
				InetAddress inetAddress = enumIpAddr.nextElement();   
				if ( !inetAddress.isLinkLocalAddress()) 
				{
					mIP =inetAddress.getHostAddress();
				}
			}
		}
		catch(Exception e)
		{
				e.printStackTrace();
		}
		
		// When nothing matches, mIP keeps the value from the previous call, which is empty on the
		// first call.
		if(null==mIP)
		{
			mIP="";
		}
		
		return mIP;
	}
	
	/**
	 *  获取设备型号
	 *  
	 *  @return 得到设备型号
	 */
	private String _getModel()
	{
		mModel=android.os.Build.MODEL; 
		
		if(mModel==null)
		{
			mModel="";		
		}
		
		return mModel;
	}
	
	/**
	 *  获取屏幕宽度
	 *  
	 *  @return 得到屏幕宽度
	 */
	private int _getWidth()
	{
		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);		
		// Read fresh from the default display on every call, and the height getter below does the
		// same.
		mWidth = wm.getDefaultDisplay().getWidth();
		return mWidth;
	}
	
	/**
	 *  获取屏幕高度
	 *  
	 *  @return 得到屏幕高度 
	 */
	private int _getHeight()
	{
		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		mHeight = wm.getDefaultDisplay().getHeight();
		return mHeight;
	}
	
	/**
	 * 获取MAC地址
	 * 
	 * @return 得到MAC地址
	 */
	private String _getMacAddress()
	{
		WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// A null MAC address from the platform becomes an empty string.
		mMacAddress =  info.getMacAddress();
		if(mMacAddress==null)
		{
			mMacAddress="";
		}
		return mMacAddress;
	}
	
	/**
	 * 获得UUID
	 *  
	 * @return 得到UUID
	 */
	private String _getUDID() 
	{
        String ANDROID_ID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);     
        
        try {
			// A non-null ANDROID_ID other than the one excluded literal is hashed into a
			// name-based UUID, so the same ANDROID_ID always yields the same UUID string.
			if(ANDROID_ID != null && !"9774d56d682e549c".equals(ANDROID_ID))
			{
				mUUID = UUID.nameUUIDFromBytes(ANDROID_ID.getBytes("utf8")).toString();
			}
			else
			{
	            // When ANDROID_ID is missing or is the excluded value, the telephony device id is
	            // used instead and hashed the same way.
	            final String deviceId = ((TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();   
	 
	            if (deviceId!=null)
	            {
	            	mUUID = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString();
	            }
	            else
	            {
	            	// A random UUID is the last resort. It differs on every call and is not stored
	            	// anywhere, so the result is stable only when one of the two identifiers above
	            	// is available.
	            	mUUID = UUID.randomUUID().toString();
	            }
		     }
		} catch (UnsupportedEncodingException e) {
			
			// Java requires UTF-8 support, so this path is not expected to run, and it rethrows as
			// an unchecked exception.
			throw new RuntimeException(e);
		}
        
        if(mUUID==null)
        {
        	mUUID="";
        }
        
        return mUUID;
	}
    
	/**
	 * 获取是否root
	 * 
	 * @return 得到是否root
	 */
	private boolean  _getIsRoot()
	{
		try 
		{
			// Root is inferred only from an su binary at one of two fixed paths. If the check
			// itself fails, mIsRoot keeps its previous result.
			if ((new File("/system/bin/su")).exists() 
					|| (new File("/system/xbin/su")).exists()) 
			{
				mIsRoot = true;
			}
			else {
				mIsRoot = false;
			}
		}
		catch (Exception e)
		{
		}
		
		return mIsRoot;
	}
	
	/**
	 * 获取运营商
	 * 
	 * @return 得到运营商
	 */
	private String _getIsp() 
	{
		TelephonyManager mTelephonyMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);		
		// Returns the subscriber id (IMSI) rather than an operator name, and an empty string when
		// it is unavailable.
		mIMSI = mTelephonyMgr.getSubscriberId();
		
		if(null==mIMSI)
		{
			mIMSI="";
		}
		
		return mIMSI;
	}
	
	/**
	 * 获取网络类型
	 * 
	 * @return 得到网络类型
	 */
	private String _getNetWorkType() 
	{
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo info = cm.getActiveNetworkInfo();		
		// Reset first, so any unmatched case returns an empty string: a network type other than
		// wifi or mobile, or a mobile subtype not listed below.
		mNetWorkType = "";
		
		if(info==null)
		{
			// The literal string "null", not a null reference, signals that no network is active.
			mNetWorkType = "null";
		}
		else if (info.getType() == ConnectivityManager.TYPE_WIFI) 
		{
			mNetWorkType = "wifi";
		}
		else if (info.getType() == ConnectivityManager.TYPE_MOBILE) 
		{
			int sub_type = info.getSubtype();
			
			// Mobile subtypes map to generations by explicit lists. For example, HSDPA gives "3g"
			// and LTE gives "4g", while an unlisted subtype such as HSPA leaves the result empty.
			if (sub_type == TelephonyManager.NETWORK_TYPE_GPRS 
			|| sub_type == TelephonyManager.NETWORK_TYPE_EDGE
			|| sub_type == TelephonyManager.NETWORK_TYPE_CDMA) 
			{
				mNetWorkType = "2g";
			} 
			else if (sub_type == TelephonyManager.NETWORK_TYPE_UMTS
			|| sub_type == TelephonyManager.NETWORK_TYPE_EVDO_A 
			|| sub_type == TelephonyManager.NETWORK_TYPE_HSDPA
			|| sub_type == TelephonyManager.NETWORK_TYPE_EVDO_0 
			|| sub_type == TelephonyManager.NETWORK_TYPE_EVDO_B) 
			{
				mNetWorkType = "3g";
			} 
			else if (sub_type == TelephonyManager.NETWORK_TYPE_LTE) 
			{
				mNetWorkType = "4g";
			}
		}
		
		return mNetWorkType;
	}
	
	/**
	 * 获取OS版本
	 * 
	 * @return 得到OS版本
	 */
	private String _getOSVersion()
	{	
		mOSVersion = android.os.Build.VERSION.RELEASE;
		
		if(mOSVersion==null)
		{
			mOSVersion = "";
		}
		
		return mOSVersion;
	}
		
	/**
	 * 获取OS名称
	 * 
	 * @return 得到OS名称
	 */
	private String _getOSName() 
	{	
		// Constant, so no platform query is made.
		mOSName="android";
		return mOSName;
	}
	
	/**
	 * 获取IP地址
	 * 
	 * @return 得到IP地址
	 */
	public static String getIP()
	{
		// Every call re-queries the interfaces rather than returning the cached mIP.
		return mInstance._getIP();
	}
	
	/**
	 * 获取设备型号
	 * 
	 * @return 得到设备型号
	 */
	public static String getModel()
	{
		return mInstance._getModel();
	}
	
	/**
	 * 获取设备高度
	 * 
	 * @return 得到设备高度
	 */
	public static int getHeight()
	{
		return mInstance._getHeight();
	}
	
	/**
	 * 获取设备宽度
	 * 
	 * @return 得到设备宽度
	 */
	public static int getWidth()
	{
		return mInstance._getWidth();
	}
	
	/**
	 * 获取OS名称
	 * 
	 * @return 得到OS名称
	 */
	public static String getOSName()
	{
		return mInstance._getOSName();
	}
	
	/**
	 * 获取OS版本号
	 * 
	 * @return 得到OS版本号
	 */
	public static String getOSVersion()
	{
		return mInstance._getOSVersion();
	}
	
    /**
     * 获取MAC地址
     * 
     * @return 得到MAC地址
     */
	public static String getMacAddress()
	{
		return mInstance._getMacAddress();
	}
	
	/**
	 * 获得唯一标识UDID
	 * 
	 * @return 得到UDID
	 */
	public static String getUDID()
	{
		return mInstance._getUDID();
	}
	
	/**
	 * 获取root状态
	 * 
	 * @return 得到root状态
	 */
	public static boolean getIsRoot()
	{
		return mInstance._getIsRoot();
	}
	
	/**
	 * 获取运营商
	 * 
	 * @return 得到运营商
	 */
	public static String getIsp()
	{
		return mInstance._getIsp();
	}
	
	/**
	 * 获取网络类型
	 * 
	 * @return 得到网络类型
	 */
	public static String getNetWorkType()
	{
		return mInstance._getNetWorkType();
	}
	
}
