/*
 * Callbacks a host implements to hear a banner ad's ready, click, close and error events.
 */
package com.calsator.libs.open;

/**
 * Banner 广告回调
 */
public interface QYBannerListener {

    void onAdReady();

    void onAdClick();

    void onAdClose();

    void onAdError(int code, String msg);
}
