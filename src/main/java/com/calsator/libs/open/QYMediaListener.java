/*
 * Callbacks a host implements to hear a feed ad's ready, click, close and error events.
 */
package com.calsator.libs.open;

/**
 * 信息流广告回调
 */
public interface QYMediaListener {

    void onAdReady();

    void onAdClick();

    void onAdClose();

    void onAdError(int code, String msg);
}
