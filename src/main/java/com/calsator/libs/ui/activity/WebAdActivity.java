/*
 * Shows an ad page in a WebView, loading the intent's URL extra either as a URL or, for
 * VALUE_TYPE_HTML, as raw HTML text. Once the page has finished loading, finger releases on it are
 * posted as click HtmlEvents on the default EventBus, and the close button posts a close event. An
 * APK download started by the page, when an AdvertModel was passed in, goes through downApp.
 * downApp opens the installed app, asks through DialogActivity when not on Wi-Fi, or starts
 * ApkDownloader. Other downloads are handed to an ACTION_VIEW intent. Back and close return the
 * launch status extra as a RESULT_OK result.
 */
package com.calsator.libs.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.calsator.libs.R;
import com.calsator.libs.b.ApkDownloader;
import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.e.ApkHelper;
import com.calsator.libs.e.AppUtils;
import com.calsator.libs.e.NetworkUtils;
import com.calsator.libs.e.WebViewHelper;
import com.calsator.libs.e.a_2;
import com.calsator.libs.event.HtmlEvent;
import com.calsator.libs.report.AppReport;
import com.calsator.libs.ui.dialog.DialogActivity;

import org.greenrobot.eventbus.EventBus;

/**
 *  内嵌页面
 */

public class WebAdActivity extends Activity implements View.OnClickListener, WebViewHelper.OnPageListener {

	/**
	 * Extra keys read in getIntents: WEB_BEAN carries a Serializable AdvertModel, and WEB_URL
	 * carries either a URL or, for VALUE_TYPE_HTML, the HTML markup itself.
	 */
	public final static String WEB_BEAN = "bean";
	public final static String WEB_URL = "webUrl";

	public static final String EXTRA_URL_TYPE = "type";

	/**
	 * Values for EXTRA_URL_TYPE. Only VALUE_TYPE_HTML changes loading in initWebView; every other
	 * value, VALUE_TYPE_POST included, goes through loadUrl.
	 */
	public static final int VALUE_TYPE_URL = 0;
	public static final int VALUE_TYPE_HTML = 1;
	public static final int VALUE_TYPE_POST = 2;

	/**
	 * 当前状态
	 */
	public static final String EXTRA_STATUS = "status";
	/**
	 * 当前状态
	 */
	private int mStatus;

	private WebView web_view;
	private String TAG = getClass().getSimpleName();
	private String web_url;
	private Context mContext;
	private AdvertModel mAiScanAdModel;
	private ApkHelper mApkHelper;
	private int mUrlType;

	/**
	 * Set only by hideLoading; until then touches on the page post no click event.
	 */
	private boolean isPageFinished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qys_dynamic_webview);
		mContext = this;
		// Must run before initView and initWebView, which use web_url, mUrlType and
		// mAiScanAdModel.
		getIntents();
		mApkHelper = ApkHelper.with(mContext);
		a_2.c(TAG, "PluginWebAdActivity onCreate url = " + web_url);
		initView();
		initWebView();
	}

	private void getIntents() {
		Intent intent = getIntent();
		web_url = intent.getStringExtra(WEB_URL);
		mAiScanAdModel = (AdvertModel) intent.getSerializableExtra(WEB_BEAN);
		// A missing type extra falls back to VALUE_TYPE_URL, and a missing status extra falls back
		// to 0.
		mUrlType = intent.getIntExtra(EXTRA_URL_TYPE, VALUE_TYPE_URL);
		mStatus = intent.getIntExtra(EXTRA_STATUS, 0);
	}

	private void initView() {
		web_view = findViewById(R.id.web_view);
		findViewById(R.id.back_tv).setOnClickListener(this);
		findViewById(R.id.close_btn).setOnClickListener(this);
		web_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Only ACTION_UP counts, so one tap gives one event; returning false leaves the
				// touch to the WebView for scrolling and links.
				if (motionEvent.getAction() == MotionEvent.ACTION_UP && isPageFinished) {
					HtmlEvent event = new HtmlEvent();
					event.setClick(true);
					EventBus.getDefault().post(event);
				}
				return false;
			}
		});
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void initWebView(){
		WebViewHelper webSettings = new WebViewHelper(this, web_view);
		webSettings.setListener(this);
		web_view.setDownloadListener(new MyWebViewDownLoadListener());
		// For HTML the extra is the markup itself, loaded with no base URL as UTF-8 text/html.
		if (mUrlType == VALUE_TYPE_HTML)
			web_view.loadDataWithBaseURL(null, web_url, "text/html", "utf-8", null);
		else web_view.loadUrl(web_url);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//移除WebView所有的View
		web_view.removeAllViews();
		web_view.clearCache(true);// 清空缓存
		web_view.destroy();
		a_2.c(TAG, "PluginWebAdActivity onDestroy");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//这是一个监听用的按键的方法，keyCode 监听用户的动作，如果是按了返回键，同时Webview要返回的话，WebView执行回退操作，因为mWebView.canGoBack()返回的是一个Boolean类型，所以我们把它返回true
		//1. 表示按了返回键 进行网页的回退
		if (keyCode == KeyEvent.KEYCODE_BACK && web_view.canGoBack()) {
			web_view.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.back_tv) {
			// The back control steps back through history first, and only on the first page sets
			// the result and finishes.
			if (web_view.canGoBack()) web_view.goBack();
			else {
				finishActivity();
				finish();
			}
		} else if (id == R.id.close_btn) {
			// Close ends the page whatever its history and tells EventBus subscribers it was
			// closed.
			HtmlEvent eventBan = new HtmlEvent();
			eventBan.setClose(true);
			EventBus.getDefault().post(eventBan);
			finishActivity();
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// The result must be set before super finishes the activity, or the caller would not
		// receive it.
		finishActivity();
		super.onBackPressed();
	}

	@Override
	public void onLowMemory() {
		web_view.removeAllViews();
		System.gc();
		super.onLowMemory();
	}

	@Override
	public void showLoading() {
	}

	@Override
	public void hideLoading() {
		// Called by WebViewHelper through OnPageListener; marks the page as loaded for the touch
		// listener.
		isPageFinished = true;
	}

	@Override
	public void loadOver() {
		finish();
	}

	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
									String contentDisposition, String mimetype,
									long contentLength) {
			// Counted as an APK when the MIME type is the package archive type or the URL ends in
			// ".apk"; for example, ".../game.apk" served with any MIME type takes this branch.
			if("application/vnd.android.package-archive".equals(mimetype) || (url != null && url.endsWith(".apk"))) {
				if (null != mAiScanAdModel) {
					// The page's download link replaces the model's url, and this page closes
					// right after handing off.
					mAiScanAdModel.url = url;
					downApp();
					finish();
				} else {
					// Without an AdvertModel, the link is passed to whatever app handles
					// ACTION_VIEW for it.
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			} else {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}
	}

	private void downApp() {
		if (mAiScanAdModel == null) return;
		// If the package is installed, the open is reported and the app is launched instead of
		// downloading.
		if (AppUtils.isInstalled(mContext, mAiScanAdModel.appPackageName)) {
			//自动拉起App上报
			AppReport.reportAppOpen(mAiScanAdModel);
			//打开app
			mApkHelper.openApp(mAiScanAdModel.appPackageName);
		} else {
			// Off Wi-Fi the user confirms in DialogActivity, which receives the model; on Wi-Fi
			// the download starts at once.
			if (!NetworkUtils.isWifi(mContext)) {
				Intent intent = new Intent(mContext, DialogActivity.class);
				intent.putExtra(DialogActivity.EXTRA_BEAN, mAiScanAdModel);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				ApkDownloader.getInstance().start(mAiScanAdModel);
			}
		}
	}

	private void finishActivity() {
		// Reuses the launching intent and writes back mStatus unchanged, so the caller gets the
		// same status it sent.
		Intent intent = getIntent();
		intent.putExtra(EXTRA_STATUS, mStatus);
		setResult(RESULT_OK, intent);
	}

}
