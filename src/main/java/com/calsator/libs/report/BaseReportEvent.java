/*
 * Sends the tracking urls that an ad's tracks map lists for an event, after macro replacement, as
 * GETs without a listener. The last bean reported is remembered, so a later report(payload) from
 * an AdvertEvent goes to the same ad.
 */
package com.calsator.libs.report;

import com.calsator.libs.bean.BaseBean;
import com.calsator.libs.request.AdRequest;

import java.util.List;

/**
 * 上报：把广告 tracks 中某个事件的监测链接替换宏后逐个请求
 */
public abstract class BaseReportEvent<T extends BaseBean> {

    /**
     * 最近上报的广告，AdvertEvent 带来的事件报给它
     */
    private T mBean;

    protected void report(String event, T bean) {
        if (bean == null) {
            return;
        }
        // Saved before the url lookup, so even an event with no urls updates the remembered ad.
        mBean = bean;
        List<String> urls = bean.tracks == null ? null : bean.tracks.get(event);
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            AdRequest.getInstance().get(0, MacroUtils.replace(url, bean), null);
        }
    }

    /**
     * 上报 AdvertEvent 所带的事件
     */
    public void report(String payload) {
        report(payload, mBean);
    }
}
