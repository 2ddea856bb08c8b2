/*
 * Starts this service with the model that VideoBean.getAiScanAdModel builds from the bean and the
 * report event, so the base class downloads it.
 */
package com.calsator.libs.service;

import com.calsator.libs.QYSdk;
import com.calsator.libs.bean.VideoBean;
import com.calsator.libs.report.VideoReportEvent;

/**
 * 激励视频广告的下载服务
 */
public class VideoService extends BaseAdService {

    /**
     * 下载 fileUrl
     */
    public static void download(VideoBean bean, VideoReportEvent reportEvent) {
        start(QYSdk.getAppContext(), VideoService.class, bean.getAiScanAdModel(reportEvent));
    }
}
