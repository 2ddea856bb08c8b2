package com.calsator.libs.open;

import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 信息流广告回调，另带图片加载结果
 */
public interface QYMediaListenerExtend extends QYMediaListener {

    /**
     * 广告的图片都已加载完，至少一张成功
     */
    void onAdViewLoadSuccess(int adStyle, WeakReference<List<Drawable>> drawables, int[] viewMeasuredWH,
                             List<String> successUrls, List<String> failedUrls);

    /**
     * 广告的图片全部加载失败
     */
    void onAdViewLoadFailed(int adStyle, Drawable errorDrawable, int[] viewMeasuredWH, List<String> failedUrls);
}
