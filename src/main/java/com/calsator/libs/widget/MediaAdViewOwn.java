/*
 * A LinearLayout that gets one feed ad, either by requesting it through AdRequest (answered by
 * onSuccess or onError) or by being handed it through showAd, then inflates a layout chosen by the
 * ad's creativeType and loads its images with Glide. Both data paths end in showData, which fires
 * onAdReady, reports the impression and builds the layout. For multi-image and big-picture styles,
 * each CustomImgTarget updates the shared ConcurrentHashMaps below until all of an ad's images are
 * done, then tells a QYMediaListenerExtend listener. Touch coordinates are captured in
 * dispatchTouchEvent for click reporting, while the business action runs only when bnBusiness is
 * called from outside. EventBus subscriptions exist only between attach and detach.
 */
package com.calsator.libs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.d.DownUrlResolver;
import com.calsator.libs.e.ErrorUtils;
import com.calsator.libs.e.JumpUtils;
import com.calsator.libs.e.ScreenUtils;
import com.calsator.libs.e.StringUtils;
import com.calsator.libs.e.TimeUtils;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.event.MediaVideoEvent;
import com.calsator.libs.open.QYMediaListener;
import com.calsator.libs.open.QYMediaListenerExtend;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.report.MacroUtils;
import com.calsator.libs.request.AdRequest;
import com.calsator.libs.request.RequestCallback;
import com.calsator.libs.service.MediaService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 【信息流广告】
 */
public class MediaAdViewOwn extends LinearLayout implements View.OnClickListener, RequestCallback {
    /**
     * Used as the log tag in CustomImgTarget.
     */
    public static final String TAG = MediaAdViewOwn.class.getCanonicalName();
    public static final int FEED_IMG_SIZE_ONE = 1;
    /**
     * Minimum number of URLs the multi-image layout needs; only the first three are loaded into
     * the three image views.
     */
    public static final int FEED_IMG_SIZE_THREE = 3;
    /**
     * Set by every constructor; used to inflate layouts, to start Glide loads in
     * getBitmapUrlHeight and for jumps.
     */
    private Context mContext;
    /**
     * The single ad on show; onSuccess keeps only the first parsed item, and the feed variant of
     * start reuses a bean that is already set instead of requesting again.
     */
    private FlashBean mBean;
    /**
     * Every path that sets a non-null mBean (showAd, onSuccess) also makes sure this exists, which
     * is what lets showData call reportShow without a null check.
     */
    private FlashReportEvent mReportEvent;
    /**
     * May be null; every callback helper checks it. The image-completion callbacks fire only when
     * it is a QYMediaListenerExtend.
     */
    private QYMediaListener mListener;
    /**
     * Height MeasureSpec mode from the latest onMeasure.
     */
    private int mode;

    /**
     * Map的key是 服务端给予的List<String> adImgs = data.imgUrlList;
     * Map的value是 最佳view的测量宽和高
     */
    private Map<List<String>, int[]> mAdViewMeasuredWHMap = new ConcurrentHashMap<>();
    /**
     * imgs<String></>
     * key 是 某一张图片的长连接
     * value 是 所有的图片图片的长链接
     * 用途是:当某一张图片更新完的时候,把更新完的图片从imgs里面删除
     * 当删除完所有的图片imgs.size()=0的时候说明ui的已更新完毕,可进行显示更新完毕的ui
     */
    private Map<String, List<String>> mAdImgsMap = new ConcurrentHashMap<>();
    /**
     * Map的key同mAdImgsMap的key一样
     * Map的value是成功的url
     */
    private Map<List<String>, List<String>> mAdSuccessedImgUrlsMap = new ConcurrentHashMap<>();
    /**
     * Map的key同mAdImgsMap的key一样
     * Map的value是失败的url
     */
    private Map<List<String>, List<String>> mAdFailedImgUrlsMap = new ConcurrentHashMap<>();
    /**
     * Each ad's drawables are held here until every image is done, and handed to
     * onAdViewLoadSuccess through a WeakReference to this list.
     */
    private Map<List<String>, List<Drawable>> mAdSuccessedDrawablesMap = new ConcurrentHashMap<>();

    /**
     * Pixel height returned by getViewHeight; 0 until getAdHeight or getBitmapUrlHeight sets it.
     */
    private int mBitmapUrlHeight = 0;

    /**
     * Sets mContext directly, which has the same effect as the initView call in the other
     * constructors.
     */
    public MediaAdViewOwn(Context context) {
        super(context);
        mContext = context;
    }

    public MediaAdViewOwn(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    public MediaAdViewOwn(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    private void initView(Context context) {
        mContext = context;
    }

    /**
     * Registration happens on every attach, whichever constructor built the view, and
     * onDetachedFromWindow undoes it, so only an attached view receives report events.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 注册订阅者
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 取消注册订阅者
        EventBus.getDefault().unregister(this);
    }

    /**
     * 请求广告
     *
     * @param appId    appid
     * @param posId    posid
     * @param listener 监听
     */
    public void start(String appId, String posId, QYMediaListener listener) {
        mListener = listener;
        // Zero width and height are passed as the media size in this variant.
        AdRequest.getInstance().requestMedia(appId, posId, 0, 0, this);
    }

    /**
     * 请求广告
     *
     * @param appId    appid
     * @param posId    posid
     * @param listener 监听
     * @param isFeedAd true 时若已有广告数据则直接显示,不再请求
     * @param mediaw   媒体宽
     * @param mediah   媒体高
     */
    public void start(String appId, String posId, QYMediaListener listener, boolean isFeedAd, int mediaw, int mediah) {
        mListener = listener;
        // With isFeedAd true and a bean already set, the ad is redrawn from that bean with no
        // network call; otherwise both branches request.
        if (isFeedAd) {
            if (mBean == null) {
                AdRequest.getInstance().requestMedia(appId, posId, mediaw, mediah, this);
            } else {
                showData();
            }
        } else {
            AdRequest.getInstance().requestMedia(appId, posId, mediaw, mediah, this);
        }
    }

    /**
     * 显示已有的广告数据
     *
     * @param bean     广告数据
     * @param listener 监听
     */
    public void showAd(FlashBean bean, QYMediaListener listener) {
        mListener = listener;
        mBean = bean;
        if (mBean == null) {
            onErrorListener(ErrorCode.NO_DATA);
            return;
        }
        // Fixing advertType to 5 keeps the report event and the type filter in onAdvertEvent on
        // the same type.
        mBean.advertType = 5;
        // An existing report event is kept, so calling showAd again reuses it.
        if (mReportEvent == null) {
            mReportEvent = new FlashReportEvent(mBean.advertType);
        }
        showData();
        // Runs after showData so the delayed measure sees the layout that showData inflated.
        getUiWidthHeight();
    }

    /**
     * 请求成功
     */
    @Override
    public void onSuccess(int requestCode, String data) {
        List<FlashBean> adList = FlashBean.parseJson(data);
        // A null or empty parse result ends in NO_DATA, and the previous bean, if any, stays in
        // place.
        if (adList == null || adList.isEmpty()) {
            onErrorListener(ErrorCode.NO_DATA);
        } else {
            mBean = adList.get(0);
            mBean.advertType = 5;
            // Unlike showAd, a fresh report event is made on every successful response.
            mReportEvent = new FlashReportEvent(mBean.advertType);
            showData();
            getUiWidthHeight();
        }
    }

    /**
     * 请求失败
     */
    @Override
    public void onError(int requestCode, int errorCode, String message) {
        // The raw error code and message are mapped to an ErrorCode before reaching the listener.
        ErrorCode errCode = ErrorUtils.toErrorCode(errorCode, message);
        onErrorListener(errCode);
    }

    private void getUiWidthHeight() {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, or the constructor throws.
        Handler handler = new Handler();
        // The 50 ms delay gives the newly inflated layout time for a measure pass, since
        // getMeasuredWidth/Height return 0 before one. mBean is read when the runnable runs, so a
        // bean swapped in before then gets these values.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (mBean != null) {
                    mBean.view_width = getMeasuredWidth();
                    mBean.view_height = getMeasuredHeight();

                    com.calsator.libs.e.a_2.a("lwl", "信息流广告:" + "width=" + mBean.view_width + ";height=" + mBean.view_height);
                }
            }
        }, 50);
    }

    /**
     * 显示广告
     */
    private void showData() {
        if (mBean == null) {
            onErrorListener(ErrorCode.NO_DATA);
            return;
        }
        // onAdReady fires before the impression is reported and before the layout is inflated.
        onReadyListener();
        mReportEvent.reportShow(mBean);
        // creativeType picks the layout: 5 multi-image, 7 single small image, 8 video, anything
        // else big picture.
        loadLayoutView(mBean.creativeType);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // A click on the main layout does nothing here; business actions run only through
        // bnBusiness.
        if (id == R.id.layout_main) {
        } else if (id == R.id.iv_close) {
            bnClose();
        }
    }

    /**
     * 点击关闭按钮
     */
    private void bnClose() {
        onCloseListener();
    }

    /**
     * 商业事件
     * click to business event
     */
    public void bnBusiness(float window_down_x, float window_down_y, float window_up_x, float window_up_y) {
        // Without a bean or report event the call is ignored, and the listener hears no click.
        if (mBean == null || mReportEvent == null) {
            return;
        }
        mBean.window_down_x = window_down_x;
        mBean.window_down_y = window_down_y;
        mBean.window_up_x = window_up_x;
        mBean.window_up_y = window_up_y;
        // The view coordinates get the same window values, with no offset to the view's own
        // position.
        mBean.view_down_x = window_down_x;
        mBean.view_down_y = window_down_y;
        mBean.view_up_x = window_up_x;
        mBean.view_up_y = window_up_y;

        // Macro expansion is written back into the bean, so the jump, download and video paths
        // below all see the expanded URLs.
        mBean.ldp = MacroUtils.replace(mBean.ldp, mBean);
        mBean.downUrl = MacroUtils.replace(mBean.downUrl, mBean);

        // onAdClick fires before the branch, whichever action follows.
        onClickListener();
        // A video creative with a video URL plays it and skips the deep link and download
        // handling.
        if (mBean.creativeType == 8 && !StringUtils.isEmpty(mBean.videoUrl)) {//视频广告
            mReportEvent.reportClick(mBean);
            JumpUtils.playVideo(mContext, mBean, mReportEvent);
            return;
        }
        // The click is reported before the asynchronous resolve; on failure nothing opens and the
        // listener is not told.
        if (DownUrlResolver.needResolve(mBean)) {
            mReportEvent.reportClick(mBean);
            DownUrlResolver.resolve(mBean, new DownUrlResolver.Callback() {
                @Override
                public void onSuccess(String ldp, String deepLink, String downUrl) {
                    // The bean is replaced by the filled copy before the download starts, so later
                    // clicks use the resolved URLs.
                    mBean = DownUrlResolver.fill(mBean, ldp, deepLink, downUrl);
                    JumpUtils.download(mContext, mBean, mReportEvent, MediaService.class);
                }

                @Override
                public void onFail() {

                }
            });
        } else {
            bnAdvert();
        }
    }

    /**
     * 商业操作
     */
    private void bnAdvert() {
        if (mBean == null || mReportEvent == null) {
            return;
        }
        // The click is counted before the deep link check, so it is reported even when nothing
        // opens.
        mReportEvent.reportClick(mBean);
        // When canOpenDeepLink returns false, only reportDeepLinkFailed is reported and nothing else
        // is opened.
        if (JumpUtils.canOpenDeepLink(mContext, mBean.deepLink)) {
            JumpUtils.jump(mContext, mBean, mReportEvent, MediaService.class);
            // Deep link success is reported only when the bean actually carries a deep link
            // string.
            if (!StringUtils.isEmpty(mBean.deepLink))
                mReportEvent.reportDeepLinkSuccess(mBean);
        } else {
            mReportEvent.reportDeepLinkFailed(mBean);
        }
    }

    /**
     * 获取图片url
     */
    private String getImageUrl(FlashBean bean) {
        if (bean == null)
            return null;

        // imgUrl wins over the list; the first list entry is the fallback, and null means neither
        // exists.
        if (!StringUtils.isEmpty(bean.imgUrl)) {
            return bean.imgUrl;
        } else {
            if (bean.imgUrlList != null && bean.imgUrlList.size() > 0) {
                return bean.imgUrlList.get(0);
            }
        }
        return null;
    }

    /**
     * 接口回调--error
     */
    private void onErrorListener(ErrorCode code) {
        if (mListener != null) {
            mListener.onAdError(code.getCode(), code.getMessage());
        }
    }

    /**
     * 接口回调--ready
     */
    private void onReadyListener() {
        if (mListener != null) {
            mListener.onAdReady();
        }
    }

    /**
     * 接口回调--click
     */
    private void onClickListener() {
        if (mListener != null) {
            mListener.onAdClick();
        }
    }

    /**
     * 接口回调--close
     */
    private void onCloseListener() {
        if (mListener != null) {
            mListener.onAdClose();
        }
    }

    /**
     * 界面操作上报
     *
     * @param event on page event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertEvent(AdvertEvent event) {
        if (event == null || mReportEvent == null) {
            return;
        }
        // Only type 5 events are reported. EventBus delivers each event to every registered
        // subscriber, so every attached instance that has a report event reports the same payload.
        if (event.getType() != 5) {
            return;
        }
        mReportEvent.report(event.getPayload());
    }

    /**
     * 视频事件
     *
     * @param event video event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoEvent(MediaVideoEvent event) {
        if (event == null || mReportEvent == null) {
            return;
        }
        // The click is reported for the bean carried by the event, not for mBean.
        mReportEvent.reportClick(event.getBean());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Coordinates are stored before the children see the event, and the call always passes on
        // to super, so touches are observed here but never consumed.
        if (mBean != null) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mBean.setCoordinateXY(ev, true);
                    break;
                case MotionEvent.ACTION_UP:
                    mBean.setCoordinateXY(ev, false);
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 加载布局view
     *
     * @param adStyle 广告样式
     */
    private void loadLayoutView(int adStyle) {
        // Clearing first means each showData replaces the previous ad's layout instead of adding
        // another below it.
        removeAllViews();

        View adView = null;
        switch (adStyle) {
            case 5: // 多图
                // With attachToRoot true, inflate returns this view itself, so the layout helpers
                // search this whole view for their ids.
                adView = LayoutInflater.from(mContext).inflate(R.layout.qys_item_media_array_pic, MediaAdViewOwn.this, true);
                uiLayoutArrayPic(adView, adStyle);
                break;
            case 7: // 单图
                adView = LayoutInflater.from(mContext).inflate(R.layout.qys_item_media_small_pic, MediaAdViewOwn.this, true);
                uiLayoutSmallPic(adView, adStyle);
                break;
            case 8: // 视频
                adView = LayoutInflater.from(mContext).inflate(R.layout.qys_item_media_video, MediaAdViewOwn.this, true);
                uiLayoutVideo(adView);
                break;
            default: // 其他样式大图
                adView = LayoutInflater.from(mContext).inflate(R.layout.qys_item_media_big_pic, MediaAdViewOwn.this, true);
                uiLayoutBigPic(adView, adStyle);
                break;
        }
    }

    /**
     * 布局多图
     *
     * @param adView  广告view
     * @param adStyle 相关广告样式
     */
    private void uiLayoutArrayPic(View adView, int adStyle) {
        View layoutMain = adView.findViewById(R.id.layout_main);
        TextView tvTitle = adView.findViewById(R.id.tv_title);
        ImageView ivPic1 = adView.findViewById(R.id.iv_pic1);
        ImageView ivPic2 = adView.findViewById(R.id.iv_pic2);
        ImageView ivPic3 = adView.findViewById(R.id.iv_pic3);
        TextView tvLabel = adView.findViewById(R.id.tv_label);
        ImageButton ibClose = adView.findViewById(R.id.iv_close);

        // Listeners are attached before the bean check, so the close button works even when no
        // bean is set.
        ibClose.setOnClickListener(this);
        layoutMain.setOnClickListener(this);

        if (mBean == null)
            return;

        tvTitle.setText(StringUtils.nullToEmpty(mBean.title));
        tvLabel.setText(StringUtils.nullToEmpty(mBean.description));
        List<String> adImgs = mBean.imgUrlList;
        // With fewer than three URLs only the texts are set; no image loads and no image callback
        // fires.
        if (adImgs != null && adImgs.size() >= FEED_IMG_SIZE_THREE) {
            // List keys compare by their elements, so each map's separate copy and the copy held
            // by each CustomImgTarget all find the same entries.
            mAdSuccessedImgUrlsMap.put(new ArrayList<>(adImgs), new ArrayList<>());
            mAdFailedImgUrlsMap.put(new ArrayList<>(adImgs), new ArrayList<>());
            // The three maps are each keyed by their own copy of the URL list, while mAdImgsMap
            // maps every URL to one shared copy, imgStrs, so the ad's own list stays whole. That
            // copy shrinks as each image finishes, and reaching empty means all three have completed.
            mAdSuccessedDrawablesMap.put(new ArrayList<>(adImgs), new ArrayList<Drawable>());
            List<String> imgStrs = new ArrayList<>(adImgs);
            // ui 1
            mAdImgsMap.put(adImgs.get(0), imgStrs);
            // Example with URLs A, B, C: all three keys map to imgStrs [A, B, C]. A finishing
            // leaves [B, C], B leaves [C], and the load that empties the list sends the completion
            // callback.
            thumbImg(adImgs, adImgs.get(0), ivPic1, adStyle);
            // ui 2
            mAdImgsMap.put(adImgs.get(1), imgStrs);
            thumbImg(adImgs, adImgs.get(1), ivPic2, adStyle);
            // ui 3
            mAdImgsMap.put(adImgs.get(2), imgStrs);
            thumbImg(adImgs, adImgs.get(2), ivPic3, adStyle);
        }
    }

    /**
     * 加载图片
     */
    private void thumbImg(List<String> adImgs, String imgUrl, ImageView imageView, int adStyle) {
        // PREFER_RGB_565 decodes without alpha at two bytes per pixel instead of four.
        // Glide.with(this) ties the load to this view, and the target gets the whole URL list so
        // it can find its ad's entries.
        Glide.with(this)
                .load(imgUrl)
                .format(DecodeFormat.PREFER_RGB_565)
                .into(new CustomImgTarget(adImgs, imgUrl, imageView, adStyle));
    }

    /**
     * 布局大图
     *
     * @param adView  广告view
     * @param adStyle 相关广告样式
     */
    private void uiLayoutBigPic(View adView, int adStyle) {
        View layoutMain = adView.findViewById(R.id.layout_main);
        TextView tvTitle = adView.findViewById(R.id.tv_title);
        ImageView ivPic = adView.findViewById(R.id.iv_pic);
        TextView tvLabel = adView.findViewById(R.id.tv_label);
        ImageButton ibClose = adView.findViewById(R.id.iv_close);

        ibClose.setOnClickListener(this);
        layoutMain.setOnClickListener(this);

        if (mBean == null)
            return;
        // FIT_XY stretches the image to the view's bounds, ignoring its aspect ratio.
        ivPic.setScaleType(ImageView.ScaleType.FIT_XY);
        tvTitle.setText(StringUtils.nullToEmpty(mBean.title));
        tvLabel.setText(StringUtils.nullToEmpty(mBean.description));
        // An ad without any image URL is keyed by "", which the maps accept and Glide fails to
        // load, so the listener hears of the failure.
        String imgUrl = StringUtils.nullToEmpty(getImageUrl(mBean));
        List<String> imgStrs = new ArrayList<>();
        imgStrs.add(imgUrl);
        // ui 1
        mAdImgsMap.put(imgUrl, imgStrs);
        mAdSuccessedDrawablesMap.put(new ArrayList<>(imgStrs), new ArrayList<Drawable>());
        mAdSuccessedImgUrlsMap.put(new ArrayList<>(imgStrs), new ArrayList<>());
        mAdFailedImgUrlsMap.put(new ArrayList<>(imgStrs), new ArrayList<>());
        thumbImg(imgStrs, imgStrs.get(0), ivPic, adStyle);
    }

    /**
     * 布局小图
     *
     * @param adView  广告view
     * @param adStyle 相关广告样式
     */
    private void uiLayoutSmallPic(View adView, int adStyle) {
        View layoutMain = adView.findViewById(R.id.layout_main);
        TextView tvTitle = adView.findViewById(R.id.tv_title);
        ImageView ivPic = adView.findViewById(R.id.iv_pic);
        TextView tvLabel = adView.findViewById(R.id.tv_label);
        ImageButton ibClose = adView.findViewById(R.id.iv_close);

        ibClose.setOnClickListener(this);
        layoutMain.setOnClickListener(this);

        if (mBean == null)
            return;

        tvTitle.setText(StringUtils.nullToEmpty(mBean.title));
        tvLabel.setText(StringUtils.nullToEmpty(mBean.description));
        String imgUrl = getImageUrl(mBean);
        // Loaded straight into the view without the tracking maps, so this style never triggers
        // onAdViewLoadSuccess or onAdViewLoadFailed.
        Glide.with(this)
                .load(imgUrl)
                .into(ivPic);
    }

    /**
     * 布局视频
     *
     * @param adView 广告view
     */
    private void uiLayoutVideo(View adView) {
        View layoutMain = adView.findViewById(R.id.layout_main);
        TextView tvTitle = adView.findViewById(R.id.tv_title);
        ImageView ivPic = adView.findViewById(R.id.iv_pic);
        TextView tvLabel = adView.findViewById(R.id.tv_label);
        ImageButton ibClose = adView.findViewById(R.id.iv_close);
        TextView tvTime = adView.findViewById(R.id.tv_time);

        ibClose.setOnClickListener(this);
        layoutMain.setOnClickListener(this);

        if (mBean == null)
            return;

        // The duration text comes from videoDuration before the title and label are set.
        tvTime.setText(TimeUtils.formatDuration(mBean.videoDuration));
        tvTitle.setText(StringUtils.nullToEmpty(mBean.title));
        tvLabel.setText(StringUtils.nullToEmpty(mBean.description));
        // The cover image is loaded untracked, like the small picture.
        Glide.with(this)
                .load(mBean.videoConverUrl)
                .into(ivPic);
    }

    /**
     * One Glide target per image, which shows the result and counts it against its ad's shared
     * pending list in mAdImgsMap; the load that finishes the list reports the ad's outcome to a
     * QYMediaListenerExtend listener.
     */
    private class CustomImgTarget extends CustomTarget<Drawable> {

        private List<String> imgUrls;
        private String imgStr;
        private ImageView imageView;
        private int adStyle;

        CustomImgTarget(List<String> imgUrls, String imgStr, ImageView imageView, int adStyle) {
            // A private copy of the list, so later changes to the caller's list cannot alter the
            // key; equal contents still match the map keys.
            this.imgUrls = new ArrayList<>(imgUrls);
            this.imgStr = imgStr;
            this.imageView = imageView;
            this.adStyle = adStyle;
        }

        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
            // The image is shown whatever the listener type is.
            imageView.setImageDrawable(resource);
            // Success is recorded only for an extended listener and a registered URL; with a plain
            // QYMediaListener nothing is tracked here.
            if (mListener != null && mListener instanceof QYMediaListenerExtend && mAdImgsMap.get(imgStr) != null) {
                List<String> imgStrList = mAdImgsMap.get(imgStr);
                if (imgStrList != null && imgStrList.size() > 0) {
                    // Removing from the shared list counts down for every target of the same ad.
                    imgStrList.remove(imgStr);
                    List<Drawable> drawables = mAdSuccessedDrawablesMap.get(imgUrls);
                    if (drawables == null) {
                        drawables = new ArrayList<>();
                    }
                    drawables.add(resource);
                    mAdSuccessedDrawablesMap.put(imgUrls, drawables);
                    List<String> adSuccessList = mAdSuccessedImgUrlsMap.get(imgUrls);
                    if (adSuccessList == null) {
                        adSuccessList = new ArrayList<>();
                    }
                    adSuccessList.add(imgStr);
                    mAdSuccessedImgUrlsMap.put(imgUrls, adSuccessList);
                    int[] viewMeasureWH = mAdViewMeasuredWHMap.get(imgUrls);
                    // Size is captured at the first success and kept; it is read again only while
                    // a stored value is zero or negative, such as 0x0 taken before any layout.
                    if (viewMeasureWH == null || viewMeasureWH[0] <= 0 || viewMeasureWH[1] <= 0) {
                        viewMeasureWH = new int[2];
                        viewMeasureWH[0] = getMeasuredWidth();
                        viewMeasureWH[1] = getMeasuredHeight();
                        mAdViewMeasuredWHMap.put(imgUrls, viewMeasureWH);
                    }
                    com.calsator.libs.e.a_2.c(TAG, "onResourceReady viewMeasureW: " + viewMeasureWH[0]);
                    com.calsator.libs.e.a_2.c(TAG, "onResourceReady viewMeasureH: " + viewMeasureWH[1]);

                    // Trace A ok, B failed, C ok: the C success empties the list and reports
                    // drawables [A, C], successes [A, C] and failures [B].
                    if (imgStrList.size() <= 0) {
                        ((QYMediaListenerExtend) mListener).onAdViewLoadSuccess(adStyle, new WeakReference<>(drawables),  viewMeasureWH, adSuccessList, mAdFailedImgUrlsMap.get(imgUrls));
                    }
                }
            }
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            com.calsator.libs.e.a_2.a("onLoadCleared", "placeholder: " + placeholder);
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            super.onLoadFailed(errorDrawable);
            // The failure icon replaces whatever the view showed.
            imageView.setImageResource(R.drawable.qys_ic_loading_fail);
            // Failures are recorded even without an extended listener, unlike successes.
            List<String> adFailedList = mAdFailedImgUrlsMap.get(imgUrls);
            if (adFailedList == null) {
                adFailedList = new ArrayList<>();
            }
            adFailedList.add(imgStr);
            mAdFailedImgUrlsMap.put(imgUrls, adFailedList);
            // 若所有图片都加载完成了,则回调去更新ui
            if (mListener != null && mListener instanceof QYMediaListenerExtend && mAdImgsMap.get(imgStr) != null) {
                List<String> imgStrList = mAdImgsMap.get(imgStr);
                if (imgStrList != null && imgStrList.size() > 0) {
                    imgStrList.remove(imgStr);
                    List<String> adSuccessList = mAdSuccessedImgUrlsMap.get(imgUrls);
                    if (imgStrList.size() <= 0) {
                        // Can be null when no image of this ad succeeded, since only
                        // onResourceReady stores a size.
                        int[] viewMeasureWH = mAdViewMeasuredWHMap.get(imgUrls);
                        if (viewMeasureWH != null) {
                            com.calsator.libs.e.a_2.c(TAG, "onLoadFailed viewMeasureW: " + viewMeasureWH[0]);
                            com.calsator.libs.e.a_2.c(TAG, "onLoadFailed viewMeasureH: " + viewMeasureWH[1]);
                        }
                        // Any success leads to the success callback, with the failed URLs
                        // alongside; only when every image failed is onAdViewLoadFailed called,
                        // with this last load's error drawable.
                        if (adSuccessList != null && adSuccessList.size() > 0) {
                            ((QYMediaListenerExtend) mListener).onAdViewLoadSuccess(adStyle, new WeakReference<>(mAdSuccessedDrawablesMap.get(imgUrls)), viewMeasureWH, adSuccessList, adFailedList);
                        } else {
                            ((QYMediaListenerExtend) mListener).onAdViewLoadFailed(adStyle, errorDrawable, viewMeasureWH, adFailedList);
                        }
                    } else { // 说明这个广告还有剩余的没有加入成功或失败的，则将此广告重新更新到map的key 中
                        // Points each URL still pending at this same shared list, so later
                        // completions keep counting down from it.
                        for (String id : imgStrList) {
                            mAdImgsMap.put(id, imgStrList);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size itself comes from LinearLayout; the rest only records the mode and logs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //获取heightMeasureSpec属性的类型 模式
        mode = MeasureSpec.getMode(heightMeasureSpec);

        if (mode == MeasureSpec.AT_MOST) {
            //wrap_content
            com.calsator.libs.e.a_2.a("mediaAdView", "onMeasure:wrap_content");

        } else if (mode == MeasureSpec.EXACTLY) {
            //match_parent或固定高度
            com.calsator.libs.e.a_2.a("mediaAdView", "onMeasure:match_parent或固定高度");

        } else if (mode == MeasureSpec.UNSPECIFIED) {
            com.calsator.libs.e.a_2.a("mediaAdView", "onMeasure:未知");
        } else {
            com.calsator.libs.e.a_2.a("mediaAdView", "onMeasure:以上都不是");
        }

    }

    /**
     * The height starts at a 55 base, converted through dp2px, and grows by the bitmap's pixel
     * height only after Glide delivers it. Until then, getViewHeight returns just the base.
     */
    public void getBitmapUrlHeight(String url) {
        // 基础高度加上url拿到的bitmap的高
        mBitmapUrlHeight = ScreenUtils.dp2px(55);
        // The load is tied to mContext rather than to this view.
        Glide.with(mContext)
                .asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        int bitmapUrlHeight = resource.getHeight();
                        // Example: if dp2px(55) gives 110 and the bitmap is 300 pixels tall,
                        // getViewHeight returns 110 until this runs and 410 afterwards.
                        mBitmapUrlHeight = mBitmapUrlHeight + bitmapUrlHeight;
                    }
                });
    }

    public int getViewHeight() {
        // Returns whatever height was last set, without waiting for a pending bitmap load.
        return mBitmapUrlHeight;
    }

    /**
     * Multi-image and single-image ads get fixed heights right away. Every other type falls back
     * to the asynchronous bitmap measure of data's image URL.
     */
    public void getAdHeight(FlashBean data) {
        if (data == null) {
            return;
        }
        // Video creatives (type 8) take the default branch, which measures the ad's image URL, not
        // its video cover.
        int type = data.creativeType;
        com.calsator.libs.e.a_2.a("mediaAdView", "onMeasure:type" + type);

        switch (type) {
            case 5: // 多图
                // Fixed heights overwrite any earlier value at once, with no asynchronous step.
                mBitmapUrlHeight = ScreenUtils.dp2px(135);
                break;
            case 7: // 单图
                mBitmapUrlHeight = ScreenUtils.dp2px(100);
                break;
            default: // 其他样式大图
                getBitmapUrlHeight(getImageUrl(data));
                break;
        }

    }
}
