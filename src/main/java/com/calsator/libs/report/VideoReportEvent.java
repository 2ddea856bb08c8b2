/*
 * Tracking for rewarded video ads. Each method maps a player or page moment to its tracks key, and
 * reportProgress turns a playback percent into quartile events. mQuartile is never reset here, so
 * each quartile fires at most once per instance, including after reportVideoReplay.
 */
package com.calsator.libs.report;

import com.calsator.libs.bean.VideoBean;

/**
 * 激励视频广告的上报
 */
public class VideoReportEvent extends BaseReportEvent<VideoBean> {

    /**
     * 已上报的四分位进度个数（25%、50%、75%）
     */
    private int mQuartile;

    public void reportShow(VideoBean bean) {
        report("show", bean);
    }

    public void reportClick(VideoBean bean) {
        report("click", bean);
    }

    public void reportDeepLinkFailed(VideoBean bean) {
        report("deeplink_failed", bean);
    }

    public void reportDeepLinkSuccess(VideoBean bean) {
        report("deeplink_success", bean);
    }

    public void reportVideoStart(VideoBean bean) {
        report("video_start", bean);
    }

    public void reportVideoPlay(VideoBean bean) {
        report("video_play", bean);
    }

    public void reportVideoComplete(VideoBean bean) {
        report("video_complete", bean);
    }

    public void reportVideoPause(VideoBean bean) {
        report("video_pause", bean);
    }

    public void reportVideoError(VideoBean bean) {
        report("video_error", bean);
    }

    /**
     * 页面关闭
     */
    public void reportPageClose(VideoBean bean) {
        report("page_close", bean);
    }

    /**
     * 确认关闭
     */
    public void reportCloseConfirm(VideoBean bean) {
        report("close_confirm", bean);
    }

    /**
     * 重播
     */
    public void reportVideoReplay(VideoBean bean) {
        report("video_replay", bean);
    }

    public void reportSoundOn(VideoBean bean) {
        report("sound_on", bean);
    }

    public void reportSoundOff(VideoBean bean) {
        report("sound_off", bean);
    }

    /**
     * 打开落地页
     */
    public void reportLandingOpen(VideoBean bean) {
        report("landing_open", bean);
    }

    /**
     * 落地页内点击
     */
    public void reportLandingClick(VideoBean bean) {
        report("landing_click", bean);
    }

    /**
     * 落地页关闭
     */
    public void reportLandingClose(VideoBean bean) {
        report("landing_close", bean);
    }

    /**
     * 播放进度，到 25%、50%、75% 时各上报一次
     */
    public void reportProgress(VideoBean bean, int percent) {
        // The loop catches up on skipped quartiles. Starting from 0, a jump to 80 posts video_25,
        // video_50 and video_75 in one call, and a later 90 posts nothing because mQuartile is
        // already 3. No video_100 is produced; completion goes through reportVideoComplete.
        while (mQuartile < 3 && percent >= (mQuartile + 1) * 25) {
            mQuartile++;
            report("video_" + mQuartile * 25, bean);
        }
    }
}
