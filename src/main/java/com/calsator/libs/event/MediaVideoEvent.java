/*
 * Immutable wrapper around one FlashBean. The bean reference is stored as given.
 */
package com.calsator.libs.event;

import com.calsator.libs.bean.FlashBean;

/**
 * 信息流视频广告的点击事件
 */
public class MediaVideoEvent {

    private final FlashBean bean;

    public MediaVideoEvent(FlashBean bean) {
        this.bean = bean;
    }

    public FlashBean getBean() {
        return bean;
    }
}
