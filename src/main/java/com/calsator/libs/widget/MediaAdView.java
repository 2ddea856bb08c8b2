/*
 * Shows one ad as a child layout of this LinearLayout, either requested through AdRequest or
 * passed in with showAd, and reports show, click and deep-link results through a FlashReportEvent.
 * Data goes from start to AdRequest, which calls back onSuccess or onError. onSuccess keeps the
 * first bean and creates the report event, then showData notifies the listener, reports the show
 * and inflates a layout chosen by creativeType. Clicks on the ad body either play the video,
 * resolve a download URL or try a deep link, while the close button only notifies the listener.
 * mBean and mReportEvent are shared by the click path, the touch hook and the EventBus
 * subscribers, and each of these checks them for null first.
 */
package com.calsator.libs.widget;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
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
import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.d.DownUrlResolver;
import com.calsator.libs.e.ErrorUtils;
import com.calsator.libs.e.JumpUtils;
import com.calsator.libs.e.StringUtils;
import com.calsator.libs.e.TimeUtils;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.event.MediaVideoEvent;
import com.calsator.libs.open.QYMediaListener;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.report.MacroUtils;
import com.calsator.libs.request.AdRequest;
import com.calsator.libs.request.RequestCallback;
import com.calsator.libs.service.MediaService;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MediaAdView extends LinearLayout implements View.OnClickListener, RequestCallback {

    /**
     * Set by every constructor and used for inflating layouts and for the jump, play and download
     * calls.
     */
    private Context mContext;
    /**
     * The one ad on screen, replaced by each successful request or showAd call. It is null until
     * then, and the click, touch and size code all check it.
     */
    private FlashBean mBean;
    /**
     * Built from the bean's advertType and null before the first data arrives. Both subscribers
     * ignore events while it is null.
     */
    private FlashReportEvent mReportEvent;
    /**
     * Replaced by each start or showAd call and may be null; every on...Listener helper checks it
     * before calling.
     */
    private QYMediaListener mListener;
    /**
     * Height measure-spec mode from the latest onMeasure, read by the big-picture scale runnable.
     * It stays 0, which equals MeasureSpec.UNSPECIFIED, until the first measure.
     */
    private int mode;

    public MediaAdView(Context context) {
        // Sets mContext directly instead of through initView, with the same effect as the other
        // constructors.
        super(context);
        mContext = context;
    }

    public MediaAdView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    public MediaAdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers on every attach, whichever constructor built the view, so a view attached
        // again after a detach, as in a scrolling list, hears ad and video events again.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters on detach to match the registration on attach; while detached, no events
        // reach this view.
        EventBus.getDefault().unregister(this);
    }


    //请求广告
    public void start(String userId, String posId, QYMediaListener listener) {
        // Passes 0 for width and height and always goes to the network, never reusing a held bean.
        mListener = listener;
        AdRequest.getInstance().requestMedia(userId, posId, 0, 0, this);
    }

    /**
     * When flashCache is true and a bean is already held, no request is sent: the bean is shown
     * again, which reports the show again and re-inflates the layout. In every other case a
     * request is sent with the given size, and its result comes back in onSuccess or onError.
     */
    public void start(String userId, String posId, QYMediaListener listener, boolean flashCache, int width, int height) {
        mListener = listener;
        if (flashCache) {
            if (mBean == null) {
                AdRequest.getInstance().requestMedia(userId, posId, width, height, this);
            } else {
                showData();
            }
        } else {
            AdRequest.getInstance().requestMedia(userId, posId, width, height, this);
        }
    }

    //单独传入广告数据
    public void showAd(FlashBean bean, QYMediaListener listener) {
        // The listener is stored before the null check, so a null bean still reaches it as a
        // NO_DATA error, and the current layout is left unchanged.
        mListener = listener;
        mBean = bean;
        if (mBean == null) {
            onErrorListener(ErrorCode.NO_DATA);
            return;
        }
        // Forces advertType 5 whatever the bean carried, the same as onSuccess; onAdvertEvent only
        // accepts type 5.
        mBean.advertType = 5;
        // An existing report event is kept across repeated showAd calls, whereas onSuccess always
        // builds a new one.
        if (mReportEvent == null) {
            mReportEvent = new FlashReportEvent(mBean.advertType);
        }
        showData();
        getUiWidthHeight();
    }


    @Override
    public void onSuccess(int requestType, String response) {
        // A null or empty parse result gives NO_DATA; otherwise only the first element is used, so
        // a response with three ads shows just the first.
        List<FlashBean> list = FlashBean.parseJson(response);
        if (list == null || list.isEmpty()) {
            onErrorListener(ErrorCode.NO_DATA);
        } else {
            mBean = list.get(0);
            mBean.advertType = 5;
            mReportEvent = new FlashReportEvent(mBean.advertType);
            showData();
            getUiWidthHeight();
        }
    }

    @Override
    public void onError(int requestType, int requestCode, String errorMsg) {
        // ErrorUtils turns the request code and message into an ErrorCode before the listener
        // hears it.
        onErrorListener(ErrorUtils.toErrorCode(requestCode, errorMsg));
    }


    /**
     * 获取Ui的宽和高
     */
    private void getUiWidthHeight() {
        // The no-argument Handler binds to the calling thread's looper, and the size is read 50 ms
        // later so the new layout can be measured first. If no measure pass has run by then, both
        // values read as 0.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBean != null) {
                    mBean.view_width = getMeasuredWidth();
                    mBean.view_height = getMeasuredHeight();
                    com.calsator.libs.e.a_2.a("lwl", "信息流广告:width=" + mBean.view_width + ";height=" + mBean.view_height);
                }
            }
        }, 50);
    }

    private void showData() {
        if (mBean == null) {
            onErrorListener(ErrorCode.NO_DATA);
            return;
        }
        // The listener hears onAdReady before the show report is sent and before the views are
        // inflated.
        onReadyListener();
        mReportEvent.reportShow(mBean);
        loadLayoutView(mBean.creativeType);
    }


    @Override
    public void onClick(View v) {
        // layout_main, the ad body, leads to the business click and iv_close to the close; any
        // other id is ignored.
        int id = v.getId();
        if (id == R.id.layout_main) {
            bnBusiness();
        } else if (id == R.id.iv_close) {
            bnClose();
        }

    }

    /**
     * 关闭广告
     */
    private void bnClose() {
        // Only notifies the listener; the view stays as it is, so hiding it is left to the
        // listener.
        onCloseListener();
    }


    private void bnBusiness() {
        // Clicks before any data has arrived do nothing.
        if (mBean == null || mReportEvent == null) {
            return;
        }
        // Macros are replaced in place on the bean, so a later click feeds the already replaced
        // strings through replace again.
        mBean.ldp = MacroUtils.replace(mBean.ldp, mBean);
        mBean.downUrl = MacroUtils.replace(mBean.downUrl, mBean);
        // The listener hears onAdClick before the route is chosen, so it is called even when URL
        // resolution later fails.
        onClickListener();

        // A creativeType 8 bean with a non-empty videoUrl is played in the app, skipping download
        // resolution and deep links.
        if (mBean.creativeType == 8 && !StringUtils.isEmpty(mBean.videoUrl)) {//是不是外链视频广告
            mReportEvent.reportClick(mBean);
            JumpUtils.playVideo(mContext, mBean, mReportEvent);
            return;
        }
        // The click is reported before the asynchronous resolve. On success the bean is replaced
        // by the filled copy and the download starts; onFail does nothing further.
        if (DownUrlResolver.needResolve(mBean)) {
            mReportEvent.reportClick(mBean);
            DownUrlResolver.resolve(mBean, new DownUrlResolver.Callback() {
                @Override
                public void onSuccess(String ldp, String deepLink, String downUrl) {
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


    private void bnAdvert() {
        if (mBean == null || mReportEvent == null) {
            return;
        }
        // The click is reported before the deep-link check, so this path reports one click
        // whichever branch follows.
        mReportEvent.reportClick(mBean);
        boolean isLocation = JumpUtils.canOpenDeepLink(mContext, mBean.deepLink);
        if (isLocation) {
            JumpUtils.jump(mContext, mBean, mReportEvent, MediaService.class);
            // When canOpenDeepLink is true but deepLink is empty, the jump still runs and no
            // deep-link success is reported.
            if (!StringUtils.isEmpty(mBean.deepLink)) {
                mReportEvent.reportDeepLinkSuccess(mBean);
            }
        } else {
            mReportEvent.reportDeepLinkFailed(mBean);
        }
    }

    private String getImageUrl() {
        // Prefers imgUrl, then the first entry of imgUrlList, else null, which is then passed to
        // Glide unchanged.
        if (mBean == null) {
            return null;
        }
        if (!StringUtils.isEmpty(mBean.imgUrl)) {
            return mBean.imgUrl;
        }
        if (mBean.imgUrlList != null && mBean.imgUrlList.size() > 0) {
            return mBean.imgUrlList.get(0);
        }
        return null;
    }

    private void onErrorListener(ErrorCode codeEnum) {
        // Each of the four helpers drops the callback when no listener is set.
        if (mListener != null) {
            mListener.onAdError(codeEnum.getCode(), codeEnum.getMessage());
        }
    }

    private void onReadyListener() {
        if (mListener != null) {
            mListener.onAdReady();
        }
    }

    private void onClickListener() {
        if (mListener != null) {
            mListener.onAdClick();
        }
    }

    private void onCloseListener() {
        if (mListener != null) {
            mListener.onAdClose();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertEvent(AdvertEvent advertEvent) {
        // Runs on the main thread and drops events that arrive before any data or whose type is
        // not 5. The payload goes to report unchanged.
        if (advertEvent == null || mReportEvent == null) {
            return;
        }
        if (advertEvent.getType() != 5) {
            return;
        }
        mReportEvent.report(advertEvent.getPayload());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoEvent(MediaVideoEvent videoEvent) {
        // Every MediaVideoEvent counts as a click on the event's own bean, which need not be
        // mBean, and the events are not filtered by type.
        if (videoEvent == null || mReportEvent == null) {
            return;
        }
        mReportEvent.reportClick(videoEvent.getBean());
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Down and up coordinates are written to the bean before the event reaches the children,
        // so a click fired on ACTION_UP finds them already set for the macro replacement. Other
        // actions are ignored.
        if (mBean != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mBean.setCoordinateXY(event, true);
                    break;
                case MotionEvent.ACTION_UP:
                    mBean.setCoordinateXY(event, false);
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }


    private void loadLayoutView(int creativeType) {
        // Clearing first makes a repeated showData replace the old layout instead of stacking a
        // new one. inflate with attachToRoot true returns this view, so the ui methods search from
        // here.
        removeAllViews();
        View layoutView;
        // 5 inflates the three-picture layout, 7 the small picture, 8 the video, and any other
        // value the big picture.
        switch (creativeType) {
            case 5: {
                layoutView = LayoutInflater.from(mContext).inflate(R.layout.qys_item_media_array_pic, this, true);
                uiLayoutArrayPic(layoutView);
                break;
            }
            case 7: {
                layoutView = LayoutInflater.from(mContext).inflate(R.layout.qys_item_media_small_pic, this, true);
                uiLayoutSmallPic(layoutView);
                break;
            }
            case 8: {
                layoutView = LayoutInflater.from(mContext).inflate(R.layout.qys_item_media_video, this, true);
                uiLayoutVideo(layoutView);
                break;
            }
            default: {
                layoutView = LayoutInflater.from(mContext).inflate(R.layout.qys_item_media_big_pic, this, true);
                uiLayoutBigPic(layoutView);
                break;
            }
        }

    }


    private void uiLayoutArrayPic(View rootView) {
        View mainView = rootView.findViewById(R.id.layout_main);
        TextView titleView = rootView.findViewById(R.id.tv_title);
        ImageView imgView1 = rootView.findViewById(R.id.iv_pic1);
        ImageView imgView2 = rootView.findViewById(R.id.iv_pic2);
        ImageView imgView3 = rootView.findViewById(R.id.iv_pic3);
        TextView textView = rootView.findViewById(R.id.tv_label);
        ImageButton closeView = rootView.findViewById(R.id.iv_close);


        // Listeners are attached before the null check, so the close button and the body work even
        // without bean data.
        closeView.setOnClickListener(this);
        mainView.setOnClickListener(this);
        if (mBean == null) {
            return;
        }

        titleView.setText(StringUtils.nullToEmpty(mBean.title));
        textView.setText(StringUtils.nullToEmpty(mBean.description));
        List<String> imgUrlList = mBean.imgUrlList;
        // With fewer than three URLs none of the three images loads; for example, two URLs show
        // text only.
        if (imgUrlList == null || imgUrlList.size() < 3) {
            return;
        }
        Glide.with(this).load(imgUrlList.get(0)).into(imgView1);
        Glide.with(this).load(imgUrlList.get(1)).into(imgView2);
        Glide.with(this).load(imgUrlList.get(2)).into(imgView3);
    }


    private void uiLayoutBigPic(View rootView) {
        View mainView = rootView.findViewById(R.id.layout_main);
        TextView titleView = rootView.findViewById(R.id.tv_title);
        final ImageView imgView = rootView.findViewById(R.id.iv_pic);
        TextView textView = rootView.findViewById(R.id.tv_label);
        ImageButton closeView = rootView.findViewById(R.id.iv_close);


        closeView.setOnClickListener(this);
        mainView.setOnClickListener(this);
        if (mBean == null) {
            return;
        }

        titleView.setText(StringUtils.nullToEmpty(mBean.title));
        textView.setText(StringUtils.nullToEmpty(mBean.description));
        Glide.with(this).load(getImageUrl()).into(imgView);

        //固定高度时拉伸填满，否则居中显示
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 10 ms after inflation so a measure pass can update mode first. An EXACTLY
                // height stretches the image to fill it; AT_MOST, UNSPECIFIED or no measure yet,
                // which is 0, centres it.
                if (mode == MeasureSpec.EXACTLY) {
                    imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }
        }, 10);

    }


    private void uiLayoutSmallPic(View rootView) {
        View mainView = rootView.findViewById(R.id.layout_main);
        TextView titleView = rootView.findViewById(R.id.tv_title);
        final ImageView imgView = rootView.findViewById(R.id.iv_pic);
        TextView textView = rootView.findViewById(R.id.tv_label);
        ImageButton closeView = rootView.findViewById(R.id.iv_close);

        closeView.setOnClickListener(this);
        mainView.setOnClickListener(this);
        if (mBean == null) {
            return;
        }

        titleView.setText(StringUtils.nullToEmpty(mBean.title));
        textView.setText(StringUtils.nullToEmpty(mBean.description));
        // Uses the same imgUrl-then-list fallback as the big picture, but the scale type is not
        // adjusted.
        Glide.with(this).load(getImageUrl()).into(imgView);
    }


    private void uiLayoutVideo(View rootView) {
        View mainView = rootView.findViewById(R.id.layout_main);
        TextView titleView = rootView.findViewById(R.id.tv_title);
        ImageView imgView = rootView.findViewById(R.id.iv_pic);
        TextView textView = rootView.findViewById(R.id.tv_label);
        ImageButton closeView = rootView.findViewById(R.id.iv_close);
        TextView timeView = rootView.findViewById(R.id.tv_time);

        closeView.setOnClickListener(this);
        mainView.setOnClickListener(this);
        if (mBean == null) {
            return;
        }

        // The cover image comes from videoConverUrl rather than getImageUrl, and TimeUtils formats
        // the duration text.
        timeView.setText(TimeUtils.formatDuration(mBean.videoDuration));
        titleView.setText(StringUtils.nullToEmpty(mBean.title));
        textView.setText(StringUtils.nullToEmpty(mBean.description));
        Glide.with(this).load(mBean.videoConverUrl).into(imgView);

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //模式
        mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode == MeasureSpec.AT_MOST) {
            com.calsator.libs.e.a_2.a("mediaAdView", "onMeasure:wrap_content");
        } else if (mode == MeasureSpec.EXACTLY) {
            com.calsator.libs.e.a_2.a("mediaAdView", "onMeasure:match_parent或固定高度");
        } else if (mode == MeasureSpec.UNSPECIFIED) {
            com.calsator.libs.e.a_2.a("mediaAdView", "onMeasure:未知");
        } else {
            com.calsator.libs.e.a_2.a("mediaAdView", "onMeasure:以上都不是");
        }


    }
}
