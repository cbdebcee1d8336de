/*
 * Builds payment orders for five fixed products. The product codes and the order channel come from
 * the SDK's channel and from billing data files found in the app assets. The single instance is
 * created lazily by getInstance, and its init loads maps according to SdkMgr's channel: operator
 * channels get per-operator code maps, lenovo_open gets its own code map, and any other channel
 * registers the products with OrderInfo up front. createOrder then builds an OrderInfo for a
 * product id from 1 to 5, registering the product with per-channel codes first where needed.
 * checkCurrentChannel scans the assets on a background thread to set mCurrentChannel and
 * mG10086Flag, which createOrderForOP reads afterwards, so the scan should finish before operator
 * orders are created.
 */
package com.netease.unisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;

import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The Integer-keyed HashMaps below are used instead of SparseArray, and this annotation silences
 * lint about that.
 */
@SuppressLint("UseSparseArrays")
public class OrderManager {
    private static final String TAG = "UniSDK OrderManager";

    /**
     * Asset file names whose presence in the asset root marks which operator billing data is
     * bundled; checkCurrentChannel looks for them.
     */
    private static final String ASSETS_G_10086_DATA = "g_10086_data";
    private static final String ASSETS_MM_10086_DATA = "mm_10086_data";
    private static final String ASSETS_PLAY_TELECOM_DATA = "play_telecom_data";
    private static final String ASSETS_WO_APP_DATA = "wo_app_data";

    /**
     * These channel identifiers are compared against SdkMgr's channel, the IMSI-based channel and
     * mCurrentChannel. They also serve as keys of the per-product channel code maps. 3all and 4all
     * are produced only by the asset scan.
     */
    private static final String CHANNEL_OPPO_DANJI = "oppo_danji";
    private static final String CHANNEL_3ALL = "3all";
    private static final String CHANNEL_4ALL = "4all";
    private static final String CHANNEL_G_10086 = "g_10086";
    private static final String CHANNEL_MM_10086 = "mm_10086";
    private static final String CHANNEL_PLAY_TELECOM = "play_telecom";
    private static final String CHANNEL_WO_APP = "wo_app";
    private static final String CHANNEL_LENOVO_OPEN = "lenovo_open";

    private static OrderManager sInstance = null;
    /**
     * Guards mCurrentChannel between the scan thread and getCurrentChannel. mG10086Flag and the
     * reads in createOrderForOP are not taken under this lock.
     */
    private static final Object sLock = new Object();

    /**
     * Null until checkCurrentChannel finds at least one billing asset.
     */
    private String mCurrentChannel;

    /**
     * True when SdkMgr's channel at init is one of the operator channels. It routes createOrder to
     * createOrderForOP and means the three operator code maps exist.
     */
    private boolean mOpChannelFlag;

    /**
     * Set by the scan when a 3all combination bundles g_10086 data rather than mm_10086. It
     * decides which mobile channel an order gets when the IMSI points to mm_10086.
     */
    private boolean mG10086Flag;

    /**
     * Every map is keyed by product id 1 to 5. The three operator maps are built only for operator
     * channels and the lenovo map only for lenovo_open, so the maps a channel does not use stay
     * null.
     */
    private HashMap<Integer, String> mG10086PcodeMaps;          //移动12PCODE计费点映射
    private HashMap<Integer, String> mMM10086PcodeMaps;         //移动MM计费点映射
    private HashMap<Integer, String> mWoappPcodeMaps;           //联通计费点映射
    private HashMap<Integer, String> mLenovoPcodeMaps;           //联想计费点映射

    private HashMap<Integer, String> mProductNameMaps;          //商品名称
    private HashMap<Integer, Integer> mPriceMaps;             //商品原价

    private OrderManager() {
        init();
    }

    /**
     * Created on the first call. init reads SdkMgr's channel at that moment, so the channel in
     * effect then decides which maps exist for the instance's lifetime.
     */
    public static OrderManager getInstance() {
        if (sInstance == null) {
            sInstance = new OrderManager();
        }
        return sInstance;
    }

    //初始化加载计费
    private void init() {
        String instChannel = SdkMgr.getInst().getChannel();
        UniSdkUtils.i(TAG, "init,instChannel = " + instChannel);
        // Operator channels, including oppo_danji, load all three operator code maps and later
        // create orders through createOrderForOP.
        if (CHANNEL_G_10086.equals(instChannel) || CHANNEL_MM_10086.equals(instChannel)
                || CHANNEL_PLAY_TELECOM.equals(instChannel) || CHANNEL_WO_APP.equals(instChannel) || CHANNEL_OPPO_DANJI.equals(instChannel)) {
            mOpChannelFlag = true;
            regPcodeMaps();
        } else if (CHANNEL_LENOVO_OPEN.equals(instChannel)){
            // Maps each product id to its lenovo_open product code, with the price noted beside
            // each entry.
            mLenovoPcodeMaps = new HashMap<Integer, String>(5);
            mLenovoPcodeMaps.put(1, "57971");      //12元
            mLenovoPcodeMaps.put(2, "57973");      //6元
            mLenovoPcodeMaps.put(3, "57974");      //18元
            mLenovoPcodeMaps.put(4, "57975");      //30元
            mLenovoPcodeMaps.put(5, "57972");      //1元
        }else {

            // Other channels register each product once here with name, price and count 1, because
            // createOrder only registers products for operator and lenovo_open channels.
            OrderInfo.regProduct("1", "购买15天福利  ", 12f, 1);
            OrderInfo.regProduct("2", "购买60橡果", 6f, 1);
            OrderInfo.regProduct("3", "购买200橡果", 18f, 1);
            OrderInfo.regProduct("4", "购买340橡果", 30f, 1);
            OrderInfo.regProduct("5", "购买10橡果", 1f, 1);
        }
        // Built for every channel, since every createOrder path reads prices and the operator and
        // lenovo_open paths read names.
        regPriceMaps();
        regProductNameMaps();
    }

    public OrderInfo createOrder(int pid) {
        OrderInfo orderInfo = null;
        // The flag fixed at init picks the operator path, while the lenovo_open check below
        // re-reads SdkMgr's channel on each call.
        if (mOpChannelFlag) {
            orderInfo = createOrderForOP(pid);
        } else {
            String instChannel = SdkMgr.getInst().getChannel();
            if (CHANNEL_LENOVO_OPEN.equals(instChannel)){
                Map<String, String> sdkPidMap = new HashMap<String, String>();
                // For lenovo_open the product is registered again on every order with its lenovo
                // code. An id outside 1 to 5 finds no code, name or price in the maps.
                sdkPidMap.put(CHANNEL_LENOVO_OPEN, mLenovoPcodeMaps.get(pid));
                OrderInfo.regProduct(String.valueOf(pid), mProductNameMaps.get(pid), mPriceMaps.get(pid), 1, sdkPidMap);
            }

            orderInfo = new OrderInfo(String.valueOf(pid));
            orderInfo.setCount(1);
            try {
                // A failure while setting the price is printed and ignored, leaving the order
                // without a current price.
                orderInfo.setProductCurrentPrice(mPriceMaps.get(pid));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return orderInfo;
    }

    private OrderInfo createOrderForOP(int pid) {
        // Every operator order carries etc value "2" and count 1, and a price failure here is
        // ignored without logging.
        OrderInfo orderInfo = new OrderInfo(String.valueOf(pid));
        orderInfo.setCount(1);
        orderInfo.setOrderEtc("2");
        try {
            orderInfo.setProductCurrentPrice(mPriceMaps.get(pid));
        } catch (Exception e) {
        }

        // Registers the product with a code for each of the four operator channels, so it can be
        // billed through whichever one the order ends up on. For product 2 the codes are 004,
        // 30000918218104, 004,0 and 2.
        Map<String, String> sdkPidMap = new HashMap<String, String>();
        //根据自己的计费方案填写,下面四行可以随意调整顺序，对用户而言不存在任何偏向性
        sdkPidMap.put(CHANNEL_G_10086, mG10086PcodeMaps.get(pid));       //移动（12PCODE: 012,004,005,006,011）
        sdkPidMap.put(CHANNEL_MM_10086, mMM10086PcodeMaps.get(pid));     //移动(MM基地代码)
        sdkPidMap.put(CHANNEL_WO_APP, mWoappPcodeMaps.get(pid));           //联通
        sdkPidMap.put(CHANNEL_PLAY_TELECOM, String.valueOf(pid));         //电信
        OrderInfo.regProduct(String.valueOf(pid), mProductNameMaps.get(pid), mPriceMaps.get(pid), 1, sdkPidMap);

        // When three operator data sets are bundled, the channel is chosen per device from the
        // SIM. For example, an IMSI result of mm_10086 with mG10086Flag true gives g_10086, and an
        // unrecognised result leaves the order channel unset.
        if (CHANNEL_3ALL.equals(mCurrentChannel)) {
            String result = SdkMgr.getInst().getChannelByImsi();
            UniSdkUtils.i(TAG, "getChannelByImsi = " + result);
            if (CHANNEL_PLAY_TELECOM.equals(result)) {
                orderInfo.setOrderChannel(CHANNEL_PLAY_TELECOM);
            } else if (CHANNEL_WO_APP.equals(result)) {
                orderInfo.setOrderChannel(CHANNEL_WO_APP);
            } else if (CHANNEL_MM_10086.equals(result)) {
                //12pcode移动计费方案，可通过设置orderchannel为g_10086，来使用新计费方案
                if (mG10086Flag) {
                    orderInfo.setOrderChannel(CHANNEL_G_10086);
                } else {
                    orderInfo.setOrderChannel(CHANNEL_MM_10086);
                }
            }
        } else if (CHANNEL_4ALL.equals(mCurrentChannel)) {

        } else {
            // A single bundled channel is passed through as is, and so is null if the scan has not
            // set one yet. With 4all, the empty branch above leaves the order channel unset.
            orderInfo.setOrderChannel(mCurrentChannel);
        }
        return orderInfo;
    }

    public void checkCurrentChannel(final Context context) {
        // The scan runs off the caller's thread, so mCurrentChannel may still be null or stale
        // when orders are created right after this call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (sLock) {
                    boolean hasG10086 = false;
                    boolean hasMM10086 = false;
                    boolean hasWoApp = false;
                    boolean hasPlay = false;

                    AssetManager assets = context.getAssets();
                    try {
                        // Only the asset root is listed. An empty or missing listing returns early
                        // and leaves mCurrentChannel as it was.
                        String[] fileNames = assets.list("");
                        if (fileNames == null || fileNames.length == 0) {
                            return;
                        }
                        for (int i = 0; i < fileNames.length; i++) {
                            // Each match overwrites mCurrentChannel, so with several files present
                            // the one listed last wins unless a combination below replaces it.
                            if (ASSETS_G_10086_DATA.equals(fileNames[i])) {
                                hasG10086 = true;
                                mCurrentChannel = CHANNEL_G_10086;
                            } else if (ASSETS_MM_10086_DATA.equals(fileNames[i])) {
                                hasMM10086 = true;
                                mCurrentChannel = CHANNEL_MM_10086;
                            } else if (ASSETS_WO_APP_DATA.equals(fileNames[i])) {
                                hasWoApp = true;
                                mCurrentChannel = CHANNEL_WO_APP;
                            } else if (ASSETS_PLAY_TELECOM_DATA.equals(fileNames[i])) {
                                hasPlay = true;
                                mCurrentChannel = CHANNEL_PLAY_TELECOM;
                            }
                        }
                        // Combinations override the single match: all four files give 4all.
                        // g_10086 or mm_10086 together with wo_app and play_telecom give 3all,
                        // with mG10086Flag recording which mobile data set is present. mm_10086
                        // plus wo_app alone matches no rule and keeps whichever file was listed
                        // last.
                        if (hasG10086 && hasMM10086 && hasWoApp && hasPlay) {
                            mCurrentChannel = CHANNEL_4ALL;
                        } else if (hasG10086 && hasWoApp && hasPlay) {
                            mCurrentChannel = CHANNEL_3ALL;
                            mG10086Flag = true;
                        } else if (hasMM10086 && hasWoApp && hasPlay) {
                            mCurrentChannel = CHANNEL_3ALL;
                            mG10086Flag = false;
                        }
                        UniSdkUtils.i(TAG, "check mCurrentChannel = " + mCurrentChannel);
                    } catch (IOException e) {
                        UniSdkUtils.e(TAG, "check assets error :" + e.getMessage());
                    }
                }
            }
        }).start();
    }

    public String getCurrentChannel() {
        synchronized (sLock) {
            // Blocks while a scan holds the lock, but returns null if the scan thread has not
            // taken the lock yet.
            return mCurrentChannel;
        }
    }

    private void regProductNameMaps() {          //商品名称
        mProductNameMaps = new HashMap<Integer, String>(5);
        mProductNameMaps.put(1, "购买15天福利");      //15天福利
        mProductNameMaps.put(2, "购买60橡果");         //60
        mProductNameMaps.put(3, "购买200橡果 ");       //200
        mProductNameMaps.put(4, "购买340橡果");       //340
        mProductNameMaps.put(5, "购买10橡果");              //10
    }

    /**
     * createOrderForOP reads all three maps, which exist only when init found an operator channel,
     * the same case that sets mOpChannelFlag.
     */
    private void regPcodeMaps() {

        mG10086PcodeMaps = new HashMap<Integer, String>(5);
        mG10086PcodeMaps.put(1, "012");         //12元
        mG10086PcodeMaps.put(2, "004");         //6元
        mG10086PcodeMaps.put(3, "005");         //18元
        mG10086PcodeMaps.put(4, "006");         //30元
        mG10086PcodeMaps.put(5, "011");         //1元

        mMM10086PcodeMaps = new HashMap<Integer, String>(5);
        mMM10086PcodeMaps.put(1, "30000918218103");           //12元
        mMM10086PcodeMaps.put(2, "30000918218104");           //6元
        mMM10086PcodeMaps.put(3, "30000918218105");           //18元
        mMM10086PcodeMaps.put(4, "30000918218106");           //30元
        mMM10086PcodeMaps.put(5, "30000918218111");           //1元

        mWoappPcodeMaps = new HashMap<Integer, String>(5);
        // These codes keep their trailing ",0" and are passed unchanged as the wo_app entry.
        mWoappPcodeMaps.put(1, "003,0");
        mWoappPcodeMaps.put(2, "004,0");
        mWoappPcodeMaps.put(3, "005,0");
        mWoappPcodeMaps.put(4, "006,0");
        mWoappPcodeMaps.put(5, "011,0");
    }

    private void regPriceMaps() {
        // Whole-number prices per product id, matching the amounts noted beside the code maps.
        // They become each order's current price and the registered price.
        mPriceMaps = new HashMap<Integer, Integer>(5);
        mPriceMaps.put(1, 12);
        mPriceMaps.put(2, 6);
        mPriceMaps.put(3, 18);
        mPriceMaps.put(4, 30);
        mPriceMaps.put(5, 1);
    }

    /**
     * Clears whichever maps exist, then drops the instance. The next getInstance runs init again
     * against the current channel, and the new instance starts with mCurrentChannel null until
     * another scan.
     */
    public static void destroy() {
        if (sInstance != null) {
            if (sInstance.mG10086PcodeMaps != null) {
                sInstance.mG10086PcodeMaps.clear();
            }
            if (sInstance.mMM10086PcodeMaps != null) {
                sInstance.mMM10086PcodeMaps.clear();
            }

            if (sInstance.mPriceMaps != null) {
                sInstance.mPriceMaps.clear();
            }

            if (sInstance.mWoappPcodeMaps != null) {
                sInstance.mWoappPcodeMaps.clear();
            }

            if (sInstance.mProductNameMaps != null) {
                sInstance.mProductNameMaps.clear();
            }

            if (sInstance.mLenovoPcodeMaps != null) {
                sInstance.mLenovoPcodeMaps.clear();
            }


        }
        sInstance = null;
    }
}
