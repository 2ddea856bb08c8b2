/*
 * Routes an ad click to a deep link, the download service, the in-app web page or the video page.
 * jump applies the order deep link, then downUrl, then ldp, and does nothing when all three are
 * empty. Each started activity gets NEW_TASK because the context may be the Application.
 */
package com.calsator.libs.e;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.bean.VideoBean;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.service.BaseAdService;
import com.calsator.libs.ui.activity.VideoActivity;
import com.calsator.libs.ui.activity.WebAdActivity;

/**
 * 广告点击后的跳转：deep link、下载、落地页、视频页
 */
public class JumpUtils {

    /**
     * deep link 为空，或有应用能打开它
     */
    public static boolean canOpenDeepLink(Context context, String deepLink) {
        if (StringUtils.isEmpty(deepLink)) {
            // An empty deep link counts as openable because jump then falls through to download or
            // the landing page.
            return true;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        // resolveActivity is null when no installed app handles the URI. In that case
        // startActivity would throw ActivityNotFoundException.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * 有 deep link 时打开它；否则有下载地址时下载；否则打开落地页
     */
    public static void jump(Context context, FlashBean bean, FlashReportEvent reportEvent, Class<?> service) {
        Intent intent;
        // A deep link takes priority even when downUrl is also set, so the app is opened instead
        // of downloaded.
        if (!StringUtils.isEmpty(bean.deepLink)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bean.deepLink));
        } else if (!StringUtils.isEmpty(bean.downUrl)) {
            download(context, bean, reportEvent, service);
            return;
        } else if (!StringUtils.isEmpty(bean.ldp)) {
            intent = new Intent(context, WebAdActivity.class);
            intent.putExtra(WebAdActivity.WEB_URL, bean.ldp);
            // This branch is reached only when downUrl is null or empty, so the model mainly
            // carries the ad type.
            intent.putExtra(WebAdActivity.WEB_BEAN, new AdvertModel(bean.downUrl, null, bean.advertType));
        } else {
            return;
        }
        // context 可能是 Application
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 交给下载服务
     */
    public static void download(Context context, FlashBean bean, FlashReportEvent reportEvent, Class<?> service) {
        // The caller passes the service class, which decides which BaseAdService subclass receives
        // the download.
        BaseAdService.start(context, service, new AdvertModel(bean.downUrl, null, bean.advertType));
    }

    /**
     * 信息流视频广告：在视频页播放
     */
    public static void playVideo(Context context, FlashBean bean, FlashReportEvent reportEvent) {
        // Copies feed fields onto a VideoBean under their video names: iconUrl to icon,
        // videoConverUrl to image, ldp to landingPageUrl and downUrl to fileUrl.
        VideoBean video = new VideoBean();
        video.title = bean.title;
        video.description = bean.description;
        video.icon = bean.iconUrl;
        video.image = bean.videoConverUrl;
        video.videoUrl = bean.videoUrl;
        video.videoDuration = bean.videoDuration;
        video.deepLink = bean.deepLink;
        video.landingPageUrl = bean.ldp;
        video.fileUrl = bean.downUrl;
        video.isDownLoadType = !StringUtils.isEmpty(bean.downUrl);
        // The same tracks map reference is assigned, so video reports read the feed ad's url
        // lists.
        video.tracks = bean.tracks;
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra(VideoActivity.EXTRA_USER_TYPE, VideoActivity.VALUE_USER_TYPE_CALLBACK);
        intent.putExtra(VideoActivity.EXTRA_BEAN, video);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
