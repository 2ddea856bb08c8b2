/*
 * Holds one result code, which is 0 until setCode is called.
 */
package com.calsator.libs.event;

/**
 * 激励视频回调给宿主：4 点击，5 关闭，6 播放完成
 */
public class RewardVideoCallbackEvent {

    private int code;

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
