/*
 * Downloads a splash ad in two steps. DownUrlResolver first resolves the ad's links
 * asynchronously. On success, fill writes the resolved values into the bean, and
 * JumpUtils.download runs with the app context, the report event and this service class.
 */
package com.calsator.libs.service;

import com.calsator.libs.QYSdk;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.d.DownUrlResolver;
import com.calsator.libs.e.JumpUtils;
import com.calsator.libs.report.FlashReportEvent;

/**
 * 闪屏广告的下载服务
 */
public class FlashService extends BaseAdService {

    /**
     * 先解析下载链接，再下载
     */
    public static void resolveAndDownload(final FlashBean bean, final FlashReportEvent reportEvent) {
        DownUrlResolver.resolve(bean, new DownUrlResolver.Callback() {
            @Override
            public void onSuccess(String ldp, String deepLink, String downUrl) {
                JumpUtils.download(QYSdk.getAppContext(), DownUrlResolver.fill(bean, ldp, deepLink, downUrl), reportEvent, FlashService.class);
            }

            @Override
            public void onFail() {
            }
        });
    }
}
