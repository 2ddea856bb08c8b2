package com.calsator.libs.event;

/**
 * 广告的上报事件，由下载、拉起应用等流程发出，各广告视图转给自己的上报
 */
public class AdvertEvent {

    /**
     * Type 4 is rewarded video. The downloader and AppReport take it from AdvertModel.advertType.
     */
    private final int type;
    private final String payload;

    /**
     * @param type    广告类型：1 闪屏，2 Banner，4 激励视频，5 信息流，6 应用下载
     * @param payload 要上报的事件名
     */
    public AdvertEvent(int type, String payload) {
        this.type = type;
        this.payload = payload;
    }

    public int getType() {
        return type;
    }

    public String getPayload() {
        return payload;
    }
}
