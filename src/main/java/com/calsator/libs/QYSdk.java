/*
 * Stores the host Application and the ad server address in static fields that the rest of the SDK
 * reads. Both getters return null until init runs.
 */
package com.calsator.libs;

import android.app.Application;

/**
 * SDK 入口：宿主在 Application 中初始化，传入广告服务器地址
 */
public class QYSdk {

    private static Application sApplication;
    private static String sServerUrl;

    /**
     * @param application 宿主 Application
     * @param serverUrl   广告服务器地址，广告请求都发往这里
     */
    public static void init(Application application, String serverUrl) {
        sApplication = application;
        sServerUrl = serverUrl;
    }

    public static Application getAppContext() {
        return sApplication;
    }

    public static String getServerUrl() {
        return sServerUrl;
    }
}
