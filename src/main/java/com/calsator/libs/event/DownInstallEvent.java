/*
 * Immutable EventBus message from ApkDownloader. progress is 0 for start and failure, 100 for
 * finish, and from 1 to 100 for status 8.
 */
package com.calsator.libs.event;

/**
 * 下载安装状态：3 下载中，8 下载进度，4 下载完成可安装，5 下载失败
 */
public class DownInstallEvent {

    private final int adType;
    private final int status;
    private final int progress;

    public DownInstallEvent(int adType, int status, int progress) {
        this.adType = adType;
        this.status = status;
        this.progress = progress;
    }

    public int getAdType() {
        return adType;
    }

    public int getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
