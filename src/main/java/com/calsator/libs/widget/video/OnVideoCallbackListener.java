package com.calsator.libs.widget.video;

/**
 * 视频播放回调
 */
public interface OnVideoCallbackListener {

    void onStart();

    void onCompletion();

    /**
     * @param progress     播放进度百分比
     * @param leftSecond   剩余秒数
     * @param totalSecond  总秒数
     */
    void onProgress(int progress, int leftSecond, int totalSecond);

    /**
     * Only a message is given here, with no error code.
     */
    void onError(String msg);

    void onPause();

    void onClick();
}
