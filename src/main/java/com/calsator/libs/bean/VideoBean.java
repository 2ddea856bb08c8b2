/*
 * Rewarded-video ad data, parsed reflectively by BaseBean.parseJson and also built by hand from a
 * feed ad in JumpUtils.playVideo. getAiScanAdModel turns its fileUrl into an AdvertModel for the
 * downloader.
 */
package com.calsator.libs.bean;

import com.calsator.libs.report.VideoReportEvent;

import java.util.List;

/**
 * 激励视频广告数据
 */
public class VideoBean extends BaseBean {

    public String title;
    public String description;
    public String icon;
    public String image;
    public String videoUrl;
    public String videoDuration;
    /**
     * Starts as "" so it stays non-null when the JSON omits or nulls the key, because parseJson
     * skips such keys.
     */
    public String channel = "";
    public String buttonText;
    public String deepLink;
    public String landingPageUrl;
    public String fileUrl;
    public boolean isDownLoadType;
    public boolean isVideoClickable;
    /**
     * 结束页类型,无结束页：0,图片：1,h5：2,VAST：3
     */
    public int videoEndShowType;
    public String videoEndShowValue;
    public int my_video_begin_time;
    public int my_video_play_first;
    public int my_video_type;
    public int my_video_play_last;
    public String my_video_end_time;

    public static List<VideoBean> parseJson(String json) {
        return parseJson(json, VideoBean.class);
    }

    /**
     * 落地页和下载器使用的广告信息
     */
    public AdvertModel getAiScanAdModel(VideoReportEvent reportEvent) {
        // Type 4 tags the resulting download events. The package name is left null.
        return new AdvertModel(fileUrl, null, 4);
    }
}
