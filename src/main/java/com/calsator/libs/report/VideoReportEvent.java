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

    public void a(VideoBean bean) {
        report("show", bean);
    }

    public void b(VideoBean bean) {
        report("click", bean);
    }

    public void h(VideoBean bean) {
        report("deeplink_failed", bean);
    }

    public void i(VideoBean bean) {
        report("deeplink_success", bean);
    }

    public void j(VideoBean bean) {
        report("video_start", bean);
    }

    public void k(VideoBean bean) {
        report("video_play", bean);
    }

    public void l(VideoBean bean) {
        report("video_complete", bean);
    }

    public void m(VideoBean bean) {
        report("video_pause", bean);
    }

    public void n(VideoBean bean) {
        report("video_error", bean);
    }

    /**
     * 页面关闭
     */
    public void o(VideoBean bean) {
        report("page_close", bean);
    }

    /**
     * 确认关闭
     */
    public void p(VideoBean bean) {
        report("close_confirm", bean);
    }

    /**
     * 重播
     */
    public void q(VideoBean bean) {
        report("video_replay", bean);
    }

    public void r(VideoBean bean) {
        report("sound_on", bean);
    }

    public void s(VideoBean bean) {
        report("sound_off", bean);
    }

    /**
     * 打开落地页
     */
    public void t(VideoBean bean) {
        report("landing_open", bean);
    }

    /**
     * 落地页内点击
     */
    public void u(VideoBean bean) {
        report("landing_click", bean);
    }

    /**
     * 落地页关闭
     */
    public void v(VideoBean bean) {
        report("landing_close", bean);
    }

    /**
     * 播放进度，到 25%、50%、75% 时各上报一次
     */
    public void a(VideoBean bean, int percent) {
        while (mQuartile < 3 && percent >= (mQuartile + 1) * 25) {
            mQuartile++;
            report("video_" + mQuartile * 25, bean);
        }
    }
}
