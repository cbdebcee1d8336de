package com.example.uc_9gamesdk_libproject;

/** 自动生成，请不要手工修改. */
public final class R {

    /** 字符串定义(UC) */
    public static final class string {

        public static final int app_name = 0x7f04006a;
    }

    /** 组件资源定义(UC) */
    public static final class attr {

    }
}
