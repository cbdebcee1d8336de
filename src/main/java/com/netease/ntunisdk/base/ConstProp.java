/*
 * Collects the shared constants of the SDK base package in one interface: string keys that name
 * configuration, runtime, user, payment, sharing and feature-switch properties, plus integer and
 * string codes for states such as login status, sign-in platform, share target, screen orientation
 * and game engine. Every field is implicitly public, static and final and is set from a literal,
 * so Java treats it as a compile-time constant and copies its value into each class that reads it;
 * after changing a value, every dependent class must be recompiled or it keeps the old one. Most
 * keys equal their field name, but several do not, so stored data must be matched by the string
 * value.
 */
package com.netease.ntunisdk.base;

/**
 * 通用属性表
 */
public interface ConstProp {

	/**
	 * The string value is the key itself, so renaming a field only changes source code, while
	 * editing a literal changes the key and no longer matches data written under the old text.
	 */
	String APP_KEY = "APP_KEY";
	String CHANNEL_ID = "CHANNEL_ID";
    String APP_CHANNEL = "APP_CHANNEL";
	String APPID = "APPID";
	String OFFER_ID = "OFFER_ID";
    String LANGUAGE_CODE = "LANGUAGE_CODE";
	String SCR_ORIENTATION = "SCR_ORIENTATION";
	String REQUEST_UNISDK_SERVER = "REQUEST_UNISDK_SERVER";
	String SINGLE_CB = "SINGLE_CB";
	String CC_PERFORMANCE = "CC_PERFORMANCE";
	String CC_DEFAULT_FPS = "CC_DEFAULT_FPS";
	String CC_SHOW_FPS_SETTING = "CC_SHOW_FPS_SETTING";
	String CC_WINDOW_STATE = "CC_WINDOW_STATE";

	String CPID = "CPID";
	String PAYCODE = "PAYCODE";
	/**
	 * These two keys are lower-case, unlike the upper-case keys around them, so a lookup with
	 * "CURRENCY" or "RATE" would not match under String.equals.
	 */
	String CURRENCY = "currency";
	String RATE = "rate";

	// 渠道独立支付配置
	String DK_APPID	= "DK_APPID";
	String DK_APP_KEY = "DK_APP_KEY";

    // image resource
    String SPLASH = "SPLASH";
    String SPLASH_TYPE = "SPLASH_TYPE";
    String SPLASH_TIME = "SPLASH_TIME";
    String SPLASH_COLOR = "SPLASH_COLOR";

    //extent configuration
    String UPDATE_CHECK_URL = "UPDATE_CHECK_URL";
    String UPDATE_DOWNLOAD_URL = "UPDATE_DOWNLOAD_URL";
    String UNISDK_SERVER_URL = "UNISDK_SERVER_URL";

    //game configuration
    String GAME_NAME = "GAME_NAME";
    String GAME_VERSION = "GAME_VERSION";
    String FORUM_TITLE = "FORUM_TITLE";
    String FORUM_URL = "FORUM_URL";
    String LAUNCHER_NAME = "LAUNCHER_NAME";
    String SDK_UPDATE_CHECK_STRICT = "SDK_UPDATE_CHECK_STRICT";

    //internal configuration
    String DEVICE_ID = "DEVICE_ID";
    String DEVICE_IP = "DEVICE_IP";
    String LOGIN_STAT = "LOGIN_STAT";
    String LOGIN_CHANNEL = "LOGIN_CHANNEL";
    String LOGIN_TYPE = "LOGIN_TYPE";
    String FLOAT_BTN_POS = "FLOAT_BTN_POS";
    String FLOATBTN_CLOSED = "FLOATBTN_CLOSED";
    String DEBUG_MODE = "DEBUG_MODE";
    /**
     * The 0 and 1 pair spells out false and true as integers for the DEBUG_MODE key named just
     * above; RETRIEVE_USER follows the same pattern with its own 0 and 1.
     */
    int DEBUG_MODE_FALSE = 0;
    int DEBUG_MODE_TRUE = 1;
    String UPLOAD_DATA_TYPE = "UPLOAD_DATA_TYPE";
    String RETRIEVE_USER = "RETRIEVE_USER";
    int RETRIEVE_USER_FALSE = 0;
    int RETRIEVE_USER_TRUE = 1;
    String VERIFY_TYPE = "VERIFY_TYPE";
    String VERIFY_MODE = "VERIFY_MODE";
    String GAME_INNER_SWITCH_USER = "GAME_INNER_SWITCH_USER";
    String NEED_PLAY_GAME_SERVICE = "NEED_PLAY_GAME_SERVICE";
    String IS_ANTI_ADDICTION = "IS_ANTI_ADDICTION";
    String ENABLE_TV = "ENABLE_TV";
    String SHOULDSCCPAUSED = "SHOULDSCCPAUSED";

    //functional model switch
    String MODE_NO_LOGIN = "FEATURE_NO_LOGIN";
    String MODE_NEED_UNITED_LOGIN = "FEATURE_NEED_UNITED_LOGIN";
    String MODE_HAS_MOREGAME_BTN = "FEATURE_HAS_MOREGAME_BTN";
    String MODE_HAS_ANNOUNCEMENT = "FEATURE_HAS_ANNOUNCEMENT";
    String MODE_HAS_CONVERSATION = "FEATURE_HAS_CONVERSATION";
    String MODE_HAS_FRIEND = "FEATURE_HAS_FRIEND";
    String MODE_HAS_RANK = "FEATURE_HAS_RANK";
    String MODE_HAS_ACHIEVEMENT = "FEATURE_HAS_ACHIEVEMENT";
    String MODE_HAS_SHARE = "FEATURE_HAS_SHARE";
    String MODE_HAS_MANAGER = "FEATURE_HAS_MANAGER";
    String MODE_HAS_CC_RECORD = "FEATURE_HAS_CCRECORD";
    String MODE_HAS_LOGOUT = "FEATURE_HAS_LOGOUT";
    String MODE_HAS_GUEST_BIND = "FEATURE_HAS_GUEST_BIND";
    String MODE_HAS_SWITCH_ACCOUNT = "FEATURE_HAS_SWITCH_ACCOUNT";
    String MODE_HAS_HELPSHIFT = "FEATURE_HAS_HELPSHIFT";
    String MODE_HAS_GOOGLEGAMESERVICE = "FEATURE_HAS_GOOGLEGAMESERVICE";
    String MODE_HAS_SWRVE = "FEATURE_HAS_SWRVE";
    String MODE_HAS_PAUSE_VIEW = "FEATURE_HAS_PAUSE_VIEW";
    String MODE_HAS_SHOWVIEW = "FEATURE_HAS_SHOWVIEW";
    String MODE_HAS_FAQS = "FEATURE_HAS_FAQS";
    String MODE_HAS_FEEDBACK = "FEATURE_HAS_FEEDBACK";
    String MODE_HAS_VERIFYMOBILE = "FEATURE_HAS_VERIFYMOBILE";
    String MODE_HAS_QUERYSKUDETAILS = "FEATURE_HAS_QUERYSKUDETAILS";
    String MODE_HAS_NEARBY = "FEATURE_HAS_NEARBY";
    String MODE_EXIT_VIEW = "FEATURE_EXIT_VIEW";
    String MODE_HAS_GUEST = "FEATURE_HAS_GUEST";

    //runtime param
    String CPCODE = "CPCODE";
    String STORE_TYPE = "STORE_TYPE";
    String COUNTRY_CODE = "COUNTRY_CODE";
    String EXIT_CALLER_THREAD = "EXIT_CALLER_THREAD";
    String LOGOUT_CALLER_THREAD = "LOGOUT_CALLER_THREAD";
    String CONTROLLER_CALLER_THREAD = "CONTROLLER_CALLER_THREAD";
    String NT_CALLBACK_MESSAGE = "NT_CALLBACK_MESSAGE";
    String HAS_3N = "HAS_3N";
    String HAS_PAY_CB = "HAS_PAY_CB";
    String CONTINUE_CALLER_THREAD = "CONTINUE_CALLER_THREAD";

    //init info
    String JF_GAMEID = "JF_GAMEID";
    String PROTOCOL_GAMEID = "PROTOCOL_GAMEID";
    String GAMEID = "GAMEID";
    String APPSFLYER_DEV_KEY = "APPSFLYER_DEV_KEY";
    String CP_KEY = "CP_KEY";
    String APP_SECRET = "APP_SECRET";
    String RSA_PRIVATE  = "RSA_PRIVATE";
    String RSA_PUBLIC = "RSA_PUBLIC";
    String QQ_APPID = "QQ_APPID";
    String QQ_APP_KEY = "QQ_APP_KEY";
    String WX_APPID = "WX_APPID";
    String WX_APP_KEY = "WX_APP_KEY";
    String WEIBO_SSO_APP_KEY = "WEIBO_SSO_APP_KEY";
    String WEIBO_SSO_URL = "WEIBO_SSO_URL";

    //user info
    String UID = "UIN";
    String FULL_UID = "FULL_UIN";
    String UEMAIL = "UEMAIL";
    String SESSION = "SESSION";
    String GAME_UID = "GAME_UID";
    String USER_ID = "USER_ID";
    String USER_KEY = "USER_KEY";
    String PF = "PF";
    String PFKEY = "PFKEY";
    String SERVER_ID = "SERVER_ID";
    String ORIGIN_GUEST_UID = "ORIGIN_GUEST_UID";
    String ORIGIN_GUEST_SESSION = "ORIGIN_GUEST_SESSION";

    String INNER_MODE_NO_PAY = "INNER_MODE_NO_PAY";
    String INNER_MODE_SECOND_CHANNEL="INNER_MODE_SECOND_CHANNEL";
    //default empty value
    String INVALID_UID = "";
    String INVALID_DEVICE_ID = "unknown_device";
    String PSEUDO_UID = "0";
    //login stat
    int E_LS_NOT_LOGIN = 0;
    int E_LS_LOGIN_OK = 1;
    int E_LS_NEED_GS_CONFIRM = 2;

    //app version
    String APP_VERSION = "APP_VERSION";
    String APP_NAME = "APP_NAME";
    String PACKAGE_URL = "PACKAGE_URL";
    String PACKET_ID = "PACKET_ID";

    //platform key
    String PLATFORM_KEY = "PLATFORM_KEY";

    //login planform
    int AUTH_UNLOGIN = 0;
    int AUTH_NATIVE = 1;
    int AUTH_GUEST = 2;
    int AUTH_WEIBO = 3;
    int AUTH_FACEBOOK = 4;
    int AUTH_GOOGLE = 5;
    int AUTH_MOBILE = 6;
    int AUTH_QQ = 7;
    int AUTH_WEIXIN = 8;
    int AUTH_DUOKU = 9;
    int AUTH_91 = 10;
    int AUTH_BEETALK = 11;
    int AUTH_KAKAO = 13;
    int AUTH_TWITTER = 14;

    //share platform
    int NT_SHARE_TYPE_WEIBO = 100;
    int NT_SHARE_TYPE_WEIXIN_FRIEND = 101;
    int NT_SHARE_TYPE_WEIXIN_TIMELINE = 102;
    int NT_SHARE_TYPE_YIXIN_FRIEND = 103;
    int NT_SHARE_TYPE_YIXIN_TIMELINE = 104;
    int NT_SHARE_TYPE_QQ = 105;
    int NT_SHARE_TYPE_QZONE = 106;
    int NT_SHARE_TYPE_PLUS = 107;
    int NT_SHARE_TYPE_FACEBOOK = 108;
    int NT_SHARE_TYPE_GARENA = 109;
    int NT_SHARE_TYPE_KAKAO = 110;
    int NT_SHARE_TYPE_LINE = 111;
    //platform auth name
    String NT_AUTH_NAME_UNLOGIN = "unlogin";
    String NT_AUTH_NAME_NATIVE = "native";
    String NT_AUTH_NAME_FACEBOOK = "facebook";
    String NT_AUTH_NAME_GUEST = "guest";
    String NT_AUTH_NAME_WEIBO = "weibo";
    String NT_AUTH_NAME_GOOGLE = "google";
    String NT_AUTH_NAME_QQ = "qq";
    String NT_AUTH_NAME_WECHAT = "wechat";
    String NT_AUTH_NAME_GameCenter = "gamecenter";
    String NT_AUTH_NAME_MOBILE = "mobile";
    String NT_AUTH_NAME_DUOKU = "duoku";
    String NT_AUTH_NAME_91 = "91";
    String NT_AUTH_NAME_BEETALK = "beetalk";
    String NT_AUTH_NAME_GARENA = "garena";
    String NT_AUTH_NAME_JOYBOMB = "joybomb";
    String NT_AUTH_NAME_KAKAO = "kakao";
    String NT_AUTH_NAME_TWITTER = "twitter";
    //给DKCore传递调用手机号码功能通过此常量指定对应手机的url
    String NT_WEB_CUSTOMER_SUPPORT_INQUIRY = "NT_WEB_CUSTOMER_SUPPORT_INQUIRY";
    //给DKCore传递调用收费引导功能通过此常量指定对应收费引导的url
    String NT_WEB_FREE_CHARGEVIEW = "NT_WEB_FREE_CHARGEVIEW";
    //给DKCore传递调用公告提示功能通过此常量指定对应公告提示的url
    String NT_WEB_NOTICE_INGAME = "NT_WEB_NOTICE_INGAME";
    //给DKCore传递调用游戏简介功能通过此常量指定对应游戏简介的url
    String NT_WEB_NOTICE_INTRO = "NT_WEB_NOTICE_INTRO";
    //给DKCore传递调用促销活动主页功能通过此常量指定对应促销活动主页的url
    String NT_WEB_PROMOTION_MAIN = "NT_WEB_PROMOTION_MAIN";
    //给DKCore传递调用促销活动活动功能通过此常量指定对应促销活动的url
    String NT_WEB_PROMOTION_EVENT = "NT_WEB_PROMOTION_EVENT";
    //给DKCore传递调用促销活动其它功能通过此常量指定对应促销活动其它url
    String NT_WEB_PROMOTION_ETC = "NT_WEB_PROMOTION_ETC";
    //给DKCore传递调用游戏评价功能通过此常量指定对应游戏评价url
    String NT_WEB_GAME_REVIEW = "NT_WEB_GAME_REVIEW";
    //给DKCore传递调用优惠券功能通过此常量指定对应优惠券url
    String NT_WEB_COUPON = "NT_WEB_COUPON";
    //给DKCore传递调用客户支援首页功能通过此常量指定对应客户支援首页的url
    String NT_WEB_CUSTOMER_SUPPORT_HOME = "NT_WEB_CUSTOMER_SUPPORT_HOME";
    //给DKCore传递调用客户支援Faq功能通过此常量指定对应客户支援Faq url
    String NT_WEB_CUSTOMER_SUPPORT_FAQ = "NT_WEB_CUSTOMER_SUPPORT_FAQ";
    //给DKCore传递调用客户支援Guide功能通过此常量指定对应客户支援服务指南url
    String NT_WEB_CUSTOMER_SUPPORT_GUIDE = "NT_WEB_CUSTOMER_SUPPORT_GUIDE";
    //给DKCore传递调用客户支援History功能通过此常量指定对应客户支援问合记录查询url
    String NT_WEB_CUSTOMER_SUPPORT_HISTORY = "NT_WEB_CUSTOMER_SUPPORT_HISTORY";

    String CHANNEL_UID = "CHANNEL_UID";
    String CODESCANNER_CALLER_THREAD = "CODESCANNER_CALLER_THREAD";
    String CODE_SCANNER_PAY_URL = "CODE_SCANNER_PAY_URL";

    String PROXYSERVER_ADDRESS = "PROXYSERVER_ADDRESS";

    /**
     * The positions cover 1 to 8: three on the left edge, three on the right edge, and only top
     * and bottom in the centre; 0 is not one of them.
     */
    int FLOAT_BTN_POS_LEFT_TOP = 1;
    int FLOAT_BTN_POS_LEFT_CENTER = 2;
    int FLOAT_BTN_POS_LEFT_BOTTOM = 3;
    int FLOAT_BTN_POS_RIGHT_TOP = 4;
    int FLOAT_BTN_POS_RIGHT_CENTER = 5;
    int FLOAT_BTN_POS_RIGHT_BOTTOM = 6;
    int FLOAT_BTN_POS_CENTER_TOP = 7;
    int FLOAT_BTN_POS_CENTER_BOTTOM = 8;

    // 是否已经显示闪屏
    int NOT_HAS_SPLASH = 0;
    int HAS_SPLASH = 1;

	// 支付类型字段
	int PAYTYPE_STANDALONE = 1;
	int PAYTYPE_ONLINE = 2;
	String PAYTYPE= "PAYTYPE";
	int PAY_COOLPAD = 6;

	// 单笔支付金额上限
	float C_MAX_PRICE = 10000.0F;

	// 是否能够使用联运扩展: 中国移动通信
	String REQUEST_CMCC_PAYTYPE = "REQUEST_CMCC_PAYTYPE";

	// 是否能够使用联运扩展: 中国移动通信
	String DEFAULT_CMCC_PAYTYPE = "DEFAULT_CMCC_PAYTYPE";

    String CMCC_PAYTYPE_URL = "CMCC_PAYTYPE_URL";

    //内购接口文档Key
    String PAY_TOKEN = "PAY_TOKEN";

    // 搜集运营商信息
    String NT_CDN_SERVER = "NT_CDN_SERVER";
    /**
     * The four carrier type values are strings equal to their field names, so they are compared as
     * text.
     */
    String CCTYPE_CUCC = "CCTYPE_CUCC";
    String CCTYPE_CMCC = "CCTYPE_CMCC";
    String CCTYPE_CTCC = "CCTYPE_CTCC";
    String CCTYPE_UNKNOW = "CCTYPE_UNKNOW";

	// 游戏引擎
	String GAME_ENGINE = "GAME_ENGINE";
	/**
	 * GAME_ENGINE uses the values 0, 1 and 2; ENGINE_COCOS takes 0, the default of an unassigned
	 * int.
	 */
	int ENGINE_COCOS = 0;
	int ENGINE_UNITY3D = 1;
    int ENGINE_NEOX = 2;

    // 语言代码
    String LANGUAGE_CODE_ZH_HANS = "zh_hans";
    String LANGUAGE_CODE_ZH_HANT = "zh_hant";
    String LANGUAGE_CODE_EN = "en";
    String LANGUAGE_CODE_PT = "pt";
    String LANGUAGE_CODE_ES = "es";
    String LANGUAGE_CODE_AUTO = "auto";

	/**
	 * These three integers follow the first three USERINFO_STAGE strings below (enter server,
	 * create role, level up); the pay, pay-success and leave-server stages have only string forms.
	 */
	int USERINFO_DATATYPE_ENTER_SERVER = 1;
	int USERINFO_DATATYPE_CREATE_ROLE = 2;
	int USERINFO_DATATYPE_LEVEL_UP = 3;
    // 跟NeoX交互使用的专用数据
    String NT_OAUTH_ACCESS_TOKEN = "NT_OAUTH_ACCESS_TOKEN";
    String SAUTH_STR = "SAUTH_STR";
    String TIMESTAMP = "TIMESTAMP";

	// 用户信息搜集
	String USERINFO_UID = "USERINFO_UID";
	String USERINFO_NAME = "USERINFO_NAME";
	String USERINFO_GRADE = "USERINFO_GRADE";
	String USERINFO_VIP = "USERINFO_VIP";
	String USERINFO_ORG = "USERINFO_ORG";
	String USERINFO_HOSTID = "USERINFO_HOSTID";
	String USERINFO_HOSTNAME = "USERINFO_HOSTNAME";
	String USERINFO_BALANCE = "USERINFO_BALANCE";
	String USERINFO_MENPAI_ID = "USERINFO_MENPAI_ID";
	String USERINFO_MENPAI_NAME = "USERINFO_MENPAI_NAME";
	String USERINFO_ROLE_TYPE_ID = "USERINFO_ROLE_TYPE_ID";
	String USERINFO_ROLE_TYPE_NAME = "USERINFO_ROLE_TYPE_NAME";
	String USERINFO_CAPABILITY = "USERINFO_CAPABILITY";
	String USERINFO_AID = "USERINFO_AID";
	String USERINFO_GANG_ID = "USERINFO_GANG_ID";
	String USERINFO_STAGE = "USERINFO_STAGE";

	/**
	 * These are values, not keys, for the USERINFO_STAGE key declared above, and each equals its
	 * own field name.
	 */
	String USERINFO_STAGE_ENTER_SERVER = "USERINFO_STAGE_ENTER_SERVER";
	String USERINFO_STAGE_CREATE_ROLE = "USERINFO_STAGE_CREATE_ROLE";
	String USERINFO_STAGE_LEVEL_UP = "USERINFO_STAGE_LEVEL_UP";
	String USERINFO_STAGE_PAY = "USERINFO_STAGE_PAY";
	String USERINFO_STAGE_PAY_SUCESS = "USERINFO_STAGE_PAY_SUCESS";
	String USERINFO_STAGE_LEAVE_SERVER = "USERINFO_STAGE_LEAVE_SERVER";

	String USERINFO_DATATYPE = "USERINFO_DATATYPE";

    //Facebook 登录Session
    String FB_UID = "FB_UID";
    
    //91登录 Session
    String USR_NAME = "USR_NAME";

    // 分享错误码
    String SHARE_ERR_CODE = "SHARE_ERR_CODE";

    // 分享到QQ
    String SHARE_QQ_API = "SHARE_QQ_API";

    // 分享到微信
    String SHARE_WEIXIN_API = "SHARE_WEIXIN_API";

    // 分享到易信
    String SHARE_YIXIN_API = "SHARE_YIXIN_API";
    
    // 分享到微博
    String SHARE_WEIBO_API = "SHARE_WEIBO_API";

    // 异步调用API必须先查询当前线程，并在回调事件中.transferContext(context)
    String SHARE_CALLER_THREAD = "SHARE_CALLER_THREAD";
    /**
     * The caller-thread keys all end in _CALLER_THREAD except SHOW_VIEW_THREAD, whose key is
     * "SHOW_VIEW_THREAD".
     */
    String LOGIN_CALLER_THREAD = "LOGIN_CALLER_THREAD";
    String VERIFY_CALLER_THREAD = "VERIFY_CALLER_THREAD";
    String PUSH_CALLER_THREAD = "PUSH_CALLER_THREAD";
    String ORDER_CALLER_THREAD = "ORDER_CALLER_THREAD";
    String SHOW_VIEW_THREAD = "SHOW_VIEW_THREAD";
    String RANK_CALLER_THREAD = "RANK_CALLER_THREAD";
    String QUEST_CALLER_THREAD = "QUEST_CALLER_THREAD";
    String WEBVIEW_CALLER_THREAD = "WEBVIEW_CALLER_THREAD";
    String FRIEND_CALLER_THREAD = "FRIEND_CALLER_THREAD";
    String QUERYSKUDETAILS_CALLER_THREAD = "QUERYSKUDETAILS_CALLER_THREAD";
    String LEAVE_SDK_CALLER_THREAD = "LEAVE_SDK_CALLER_THREAD";

    String EXTEND_FUNC_CALLER_THREAD = "EXTEND_FUNC_CALLER_THREAD";
    String EXTEND_FUNC_RETURN = "EXTEND_FUNC_RETURN";

    String CHANNEL_UNKNOW = "CHANNEL_UNKNOW";
    /**
     * Level -1 means not supported and 0 means good, so an unassigned int reads as good rather
     * than as not supported; these are values for the CC_PERFORMANCE key declared near the top.
     */
    int CC_PERFORMANCE_NOT_SUPPORT = -1;
    int CC_PERFORMANCE_GOOD = 0;
    int CC_PERFORMANCE_SOSO = 1;

    String ALLOW_CONTINUE_PAY = "ALLOW_CONTINUE_PAY";

    /**
     * Three callback targets are coded 0, 1 and 2, with the caller target at 0.
     */
    int LISTENER_CB_CALLER = 0;
    int LISTENER_CB_UI = 1;
    int LISTENER_CB_GL = 2;

    /**
     * Orientations run from 1 to 6; none of them is 0, so an unassigned int matches no
     * orientation.
     */
    int E_SO_PORTRAIT = 1;
    int E_SO_LANDSCAPE = 2;
    int E_SO_LANDSCAPE_REVERSE = 3;
    int E_SO_AUTO = 4;
    int E_SO_LANDSCAPE_SENSOR = 5;
    int E_SO_PORTRAIT_SENSOR = 6;

    /**
     * Values for the SPLASH_TYPE key declared with the image resources: 1 for PNG and 2 for media.
     */
    int SPLASH_TYPE_PNG = 1;
    int SPLASH_TYPE_MEDIA = 2;

    /**
     * A value rather than a key, "not_login" is a lower-case session string.
     */
    String S_NOT_LOGIN_SESSION = "not_login";

    String AVATAR_URL = "AVATAR_URL";
    String USER_TYPE = "USER_TYPE";

    //call_lianyun_channel
    String LIANYUN = "LIANYUN";
    String EXTERNAL_CHANNEL = "EXTERNAL_CHANNEL";
    String DERIVE_CHANNEL = "DERIVE_CHANNEL";

    //NT认证服务器
    String UNISDK_SERVER_KEY = "UNISDK_SERVER_KEY";
    String UNISDK_SERVER_EXTPARAM = "UNISDK_SERVER_EXTPARAM";
    String UNISDK_SERVER_PRIVATEPARAM = "UNISDK_SERVER_PRIVATEPARAM";
    String UNISDK_SERVER_MODE = "UNISDK_SERVER_MODE";
    String UNISDK_CREATEORDER_URL = "UNISDK_CREATEORDER_URL";
    String UNISDK_QUERYORDER_URL = "UNISDK_QUERYORDER_URL";
    String UNISDK_CONSUMEORDER_URL = "UNISDK_CONSUMEORDER_URL";
    String PAY_CB_URL = "PAY_CB_URL";
    String PURCHASE_REG_SERVER = "PURCHASE_REG_SERVER";
    String DOMAIN = "DOMAIN";

    //逸动标识
    String JF_PAY_LOG_URL = "JF_PAY_LOG_URL";
    String JF_LOG_KEY = "JF_LOG_KEY";
    String JF_OPEN_LOG_URL = "JF_OPEN_LOG_URL";

    //牌照方标识
    String SDK_NAME = "SDK_NAME";

    String ENABLE_EXLOGIN_WEIBO = "ENABLE_EXLOGIN_WEIBO";
    String ENABLE_EXLOGIN_GUEST = "ENABLE_EXLOGIN_GUEST";
    String ENABLE_EXLOGIN_MOBILE = "ENABLE_EXLOGIN_MOBILE";

    String BUOY_PRIVATEKEY = "BUOY_PRIVATEKEY";

    String ENABLE_UNISDK_GUEST_DISCONNECT = "ENABLE_UNISDK_GUEST_DISCONNECT";
    String ENABLE_UNISDK_GUEST_UI = "ENABLE_UNISDK_GUEST_UI";

    String GAME_REGION = "GAME_REGION";
    /**
     * The two region keys break the USERINFO_ pattern: USERINFO_REGION_ID is stored as "region_id"
     * and USERINFO_REGION_NAME as "region_name", and the three GAME_REGION values are lower-case
     * too.
     */
    String USERINFO_REGION_ID = "region_id";
    String USERINFO_REGION_NAME = "region_name";
    String GAME_REGION_ASIA = "asia";
    String GAME_REGION_US = "us";
    String GAME_REGION_SA = "sa";

    String APP_LOCATION = "APP_LOCATION";
    String CREATE_ROLE = "CREATE_ROLE";

    /**
     * Lower-case key, so "APP_DATA" would not match it.
     */
    String APP_DATA = "app_data";

    String UDID = "UDID";

    String TIMELINE_KEY = "TIMELINE_KEY";

    String NT_LINE_ERROR_CODE = "NT_LINE_ERROR_CODE";

    /**
     * The field carries an NT_ prefix but the key does not: its value is "COMPACT_URL".
     */
    String  NT_COMPACT_URL = "COMPACT_URL";


    /** 查询好友个数 */
    String NT_QUERY_FRIENDS_COUNT = "NT_QUERY_FRIENDS_COUNT";
    /** 查询好友列表总数 */
    String NT_QUERY_FRIENDS_TOTAL = "NT_QUERY_FRIENDS_TOTAL";
    /**
     * START_INDEX keys sit beside the count and total keys of the same query, one for plain
     * friends and one for friends in this game.
     */
    String NT_QUERY_FRIENDS_START_INDEX = "NT_QUERY_FRIENDS_START_INDEX";
    /** 查询好友在玩这款游戏的个数 */
    String NT_QUERY_FRIENDS_IN_GAME_COUNT = "NT_QUERY_FRIENDS_IN_GAME_COUNT";
    /** 查询好友在玩这款游戏的列表总数 */
    String NT_QUERY_FRIENDS_IN_GAME_TOTAL = "NT_QUERY_FRIENDS_IN_GAME_TOTAL";
    String NT_QUERY_FRIENDS_IN_GAME_START_INDEX = "NT_QUERY_FRIENDS_IN_GAME_START_INDEX";

    String ADVERTISER_APPID = "ADVERTISER_APPID";
    String REFRESH_TOKEN = "REFRESH_TOKEN";

    // 数据上报模式
    String DATA_REPORT_MODE = "DATA_REPORT_MODE";
    /**
     * Report modes are 1 and 2; 0 is not defined, so an unassigned int matches neither mode.
     */
    int DATA_REPORT_MODE_DEFAULT = 1;
    int DATA_REPORT_MODE_AFTER_LOGIN = 2;

    // 兑换比例
    String EXCHANGE_RATE = "EXCHANGE_RATE";
    String EXCHANGE_UNIT = "EXCHANGE_UNIT";
    String PRODUCT_NAME_PREFIX = "PRODUCT_NAME_PREFIX";

    // 支付结果页面
    String SUCCESS_ACTIVITY_CALSSS = "SUCCESS_ACTIVITY_CALSSS";
    String FAIL_ACTIVITY_CALSSS = "FAIL_ACTIVITY_CALSSS";

    // 包月类型
    String MONTHTYPE = "MONTHTYPE";
    /**
     * Month types are strings "0", "1" and "2", not ints, so an int 1 or the character '1' does
     * not equal MONTHTYPE_SUBMONTH under String.equals.
     */
    String MONTHTYPE_OTHER = "0";
    String MONTHTYPE_SUBMONTH = "1";
    String MONTHTYPE_UNSUBMONTH = "2";

    // Swrve
    String SWRVE_FUNC = "SWRVE_FUNC";
    String SWRVE_FUNC_EVENT = "SWRVE_FUNC_EVENT";
    String SWRVE_FUNC_PURCHASE = "SWRVE_FUNC_PURCHASE";
    String SWRVE_FUNC_CURRENCYGIVEN = "SWRVE_FUNC_CURRENCYGIVEN";
    String SWRVE_FUNC_USERUPDATE = "SWRVE_FUNC_USERUPDATE";
    String SWRVE_FUNC_IAP = "SWRVE_FUNC_IAP";
    String SWRVE_EVENT_NAME = "SWRVE_EVENT_NAME";
    String SWRVE_EVENT_PAYLOAD = "SWRVE_EVENT_PAYLOAD";
    String SWRVE_PURCHASE_ITEM = "SWRVE_PURCHASE_ITEM";
    String SWRVE_PURCHASE_CURRENCY = "SWRVE_PURCHASE_CURRENCY";
    String SWRVE_PURCHASE_COST = "SWRVE_PURCHASE_COST";
    String SWRVE_PURCHASE_QUANTITY = "SWRVE_PURCHASE_QUANTITY";
    String SWRVE_CURRENCYGIVEN_CURRENCY = "SWRVE_CURRENCYGIVEN_CURRENCY";
    String SWRVE_CURRENCYGIVEN_AMOUNT = "SWRVE_CURRENCYGIVEN_AMOUNT";
    String SWRVE_USERUPDATE_ATTRIBUTES = "SWRVE_USERUPDATE_ATTRIBUTES";
    String SWRVE_IAP_PRODUCTID = "SWRVE_IAP_PRODUCTID";
    String SWRVE_IAP_PRODUCTPRICE = "SWRVE_IAP_PRODUCTPRICE";
    String SWRVE_IAP_CURRENCY = "SWRVE_IAP_CURRENCY";
    String SWRVE_IAP_QUANTITY = "SWRVE_IAP_QUANTITY";
    String SWRVE_IAP_REWARDS = "SWRVE_IAP_REWARDS";
    String SWRVE_RESOURCE = "SWRVE_RESOURCE";

}
