/*
 * Runs every ad-server, tracking and resolution HTTP GET on a shared cached thread pool and
 * delivers results on the main thread. The four request methods build a query on the server url
 * from QYSdk.init. They differ only in request type and in which ids fill appId and posId. Only
 * HTTP 200 counts as success, and other codes and exceptions go to onError.
 */
package com.calsator.libs.request;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.calsator.libs.QYSdk;
import com.calsator.libs.e.StringUtils;
import com.calsator.libs.e.a_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 广告请求：GET 广告服务器，后台线程请求，主线程回调
 */
public class AdRequest {

    private static final AdRequest INSTANCE = new AdRequest();
    /**
     * Connect and read timeouts in milliseconds, 10 seconds each.
     */
    private static final int TIMEOUT = 10000;

    /**
     * The cached pool creates threads on demand and reuses idle ones, so many tracking pings can
     * run at once.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static AdRequest getInstance() {
        return INSTANCE;
    }

    /**
     * 闪屏、应用下载广告
     */
    public void requestFlash(String appId, String posId, RequestCallback listener) {
        request(1, appId, posId, 0, 0, listener);
    }

    /**
     * Banner 广告
     */
    public void requestBanner(String codeId, String activatedId, int width, int height, RequestCallback listener) {
        // Banner sends activatedId as appId and codeId as posId, the reverse of the parameter
        // order.
        request(2, activatedId, codeId, width, height, listener);
    }

    /**
     * 信息流广告
     */
    public void requestMedia(String userId, String posId, int width, int height, RequestCallback listener) {
        request(5, userId, posId, width, height, listener);
    }

    /**
     * 激励视频广告
     */
    public void requestVideo(String advertId, String advertKey, RequestCallback listener) {
        // Video sends advertKey as appId and advertId as posId.
        request(4, advertKey, advertId, 0, 0, listener);
    }

    private void request(int requestType, String appId, String posId, int width, int height, RequestCallback listener) {
        // Null ids become empty parameters. For example, appId "a1", posId null and 320x50 append
        // ?appId=a1&posId=&width=320&height=50 to the server url.
        String url = Uri.parse(QYSdk.getServerUrl()).buildUpon()
                .appendQueryParameter("appId", StringUtils.nullToEmpty(appId))
                .appendQueryParameter("posId", StringUtils.nullToEmpty(posId))
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build().toString();
        get(requestType, url, listener);
    }

    /**
     * 后台 GET 一个地址，HTTP 200 回调 onSuccess，否则 onError；listener 为 null 时只请求（上报）
     */
    public void get(final int requestType, final String url, final RequestCallback listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String body = null;
                String error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    // getResponseCode performs the request. Any code but 200, other 2xx codes
                    // included, is kept as an error along with its status message.
                    code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        body = read(connection.getInputStream());
                    } else {
                        error = connection.getResponseMessage();
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    // -1 marks a failure with no HTTP status, which ErrorUtils turns into
                    // NETWORK_ERROR.
                    code = -1;
                    error = e.toString();
                }
                a_2.a("request", code + " " + url);
                // Every request is logged. With no listener, as for tracking pings, the result is
                // then dropped.
                if (listener == null) {
                    return;
                }
                // Copied into final locals so the main-thread Runnable can capture them.
                final int resultCode = code;
                final String result = body;
                final String err = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (resultCode == HttpURLConnection.HTTP_OK) {
                            listener.onSuccess(requestType, result);
                        } else {
                            listener.onError(requestType, resultCode, err);
                        }
                    }
                });
            }
        });
    }

    /**
     * Buffers the whole body and decodes it as UTF-8, whatever charset the server declares.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
