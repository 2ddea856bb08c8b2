/*
 * Sets up a landing-page WebView with JavaScript and DOM storage enabled. It reports page start
 * and finish to an optional listener and sends links with other schemes to outside apps. The
 * listener can be set after construction, and each callback checks it for null first.
 */
package com.calsator.libs.e;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 落地页 WebView 设置：页面加载状态回调，非 http(s) 链接按 deep link 打开
 */
public class WebViewHelper {

    private final Activity mActivity;
    private OnPageListener mListener;

    public WebViewHelper(Activity activity, WebView webView) {
        mActivity = activity;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (mListener != null) mListener.showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mListener != null) mListener.hideLoading();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load http and https itself. Any other scheme,
                // including a url with no scheme, goes to an external app and the WebView does not
                // navigate.
                String scheme = Uri.parse(url).getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    return false;
                }
                try {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    a_2.a("web", "no app for " + url);
                }
                // loadOver fires whether or not an app was found.
                if (mListener != null) mListener.loadOver();
                return true;
            }
        });
    }

    public void setListener(OnPageListener listener) {
        mListener = listener;
    }

    public interface OnPageListener {
        void showLoading();

        void hideLoading();

        void loadOver();
    }
}
