/*
 * Named wrappers that map each moment of a splash, banner, feed or download ad to its tracks key,
 * such as "show" or "deeplink_success". Each call also makes the bean the one that later
 * AdvertEvent payloads report against.
 */
package com.calsator.libs.report;

import com.calsator.libs.bean.FlashBean;

/**
 * 闪屏、Banner、信息流、应用下载广告的上报
 */
public class FlashReportEvent extends BaseReportEvent<FlashBean> {

    /**
     * @param advertType 广告类型，与 bean.advertType 相同，上报时从 bean 取
     */
    public FlashReportEvent(int advertType) {
    }

    /**
     * 展示
     */
    public void reportShow(FlashBean bean) {
        report("show", bean);
    }

    /**
     * 点击
     */
    public void reportClick(FlashBean bean) {
        report("click", bean);
    }

    /**
     * deep link 打开失败
     */
    public void reportDeepLinkFailed(FlashBean bean) {
        report("deeplink_failed", bean);
    }

    /**
     * deep link 已打开
     */
    public void reportDeepLinkSuccess(FlashBean bean) {
        report("deeplink_success", bean);
    }

    /**
     * 视频开始播放
     */
    public void reportVideoStart(FlashBean bean) {
        report("video_start", bean);
    }

    /**
     * 视频播放完成
     */
    public void reportVideoComplete(FlashBean bean) {
        report("video_complete", bean);
    }
}
