/*
 * When a FlashBean's downUrl is not a direct .apk link, resolve fetches it through AdRequest and
 * reads ldp, deepLink and downUrl from the JSON reply. fill then copies the non-empty values back
 * onto the bean. The usual order is needResolve, then resolve, then fill inside the callback.
 * Callbacks arrive on the main thread because AdRequest posts them there.
 */
package com.calsator.libs.d;

import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.e.StringUtils;
import com.calsator.libs.request.AdRequest;
import com.calsator.libs.request.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 需要先解析的下载链接：downUrl 不是 apk 时，请求它得到落地页、deep link 和真实下载地址
 */
public class DownUrlResolver {

    /**
     * 下载地址需要先解析
     */
    public static boolean needResolve(FlashBean bean) {
        // The suffix check is case-sensitive and sees query strings. So "a.APK" or "a.apk?x=1"
        // both count as needing resolution.
        return !StringUtils.isEmpty(bean.downUrl) && !bean.downUrl.endsWith(".apk");
    }

    /**
     * 后台请求 downUrl，主线程回调解析结果
     */
    public static void resolve(FlashBean bean, final Callback callback) {
        AdRequest.getInstance().get(0, bean.downUrl, new RequestCallback() {
            @Override
            public void onSuccess(int requestType, String result) {
                JSONObject object;
                try {
                    object = new JSONObject(result);
                } catch (JSONException e) {
                    callback.onFail();
                    return;
                }
                // optString returns "" for missing keys, and fill treats "" as absent. A reply
                // that is valid JSON but missing all three keys therefore still reports success.
                callback.onSuccess(object.optString("ldp"), object.optString("deepLink"), object.optString("downUrl"));
            }

            @Override
            public void onError(int requestType, int code, String err) {
                callback.onFail();
            }
        });
    }

    /**
     * 写入解析结果，空值不覆盖
     */
    public static FlashBean fill(FlashBean bean, String ldp, String deepLink, String downUrl) {
        // Changes the given bean in place and returns that same instance.
        if (!StringUtils.isEmpty(ldp)) bean.ldp = ldp;
        if (!StringUtils.isEmpty(deepLink)) bean.deepLink = deepLink;
        if (!StringUtils.isEmpty(downUrl)) bean.downUrl = downUrl;
        return bean;
    }

    public interface Callback {
        void onSuccess(String ldp, String deepLink, String downUrl);

        void onFail();
    }
}
