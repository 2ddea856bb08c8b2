/*
 * Posts an app_open AdvertEvent tagged with the model's ad type on the default EventBus. The
 * tracking request is left to whichever report object receives it.
 */
package com.calsator.libs.report;

import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.event.AdvertEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 应用相关上报
 */
public class AppReport {

    /**
     * 已安装的应用被拉起
     */
    public static void reportAppOpen(AdvertModel model) {
        EventBus.getDefault().post(new AdvertEvent(model.advertType, "app_open"));
    }
}
