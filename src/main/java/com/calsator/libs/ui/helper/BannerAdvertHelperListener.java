/*
 * Reports a banner load to the host: an image path on success, or a failure with no details.
 */
package com.calsator.libs.ui.helper;

/**
 * BannerAdvertHelper 的回调：成功时给出图片地址，由宿主自己加载
 */
public interface BannerAdvertHelperListener {

    void onSuccess(String path);

    void onFail();
}
