/*
 * Shows a banner image ad for a bean supplied by the caller and reports its ready, error, click
 * and close events to a QYBannerListener. showAd sets the bean type to 2 and creates the report
 * object once. It then loads the image through Glide, and the view becomes visible only after the
 * drawable arrives. The view's measured size and the touch-down and touch-up positions are written
 * onto the bean. A banner tap replaces macros and then either resolves a download URL and
 * downloads through BannerService, or reports the click and tries the deep link. The view
 * registers on EventBus while attached and forwards type-2 advert events to the report object.
 */
package com.calsator.libs.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.d.DownUrlResolver;
import com.calsator.libs.e.JumpUtils;
import com.calsator.libs.e.StringUtils;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.open.QYBannerListener;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.report.MacroUtils;
import com.calsator.libs.service.BannerService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BannerAdView extends FrameLayout implements View.OnClickListener {
    private final String TAG = BannerAdView.class.getSimpleName();
    private Context mContext;
    private ImageView mIvPic, mIvClose;
    private QYBannerListener mListener;
    private FlashReportEvent mReportEvent;
    private FlashBean mBean;

    public BannerAdView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public BannerAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BannerAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.mContext = context;
        //加载布局
        LayoutInflater.from(context).inflate(R.layout.qys_banner_view, this, true);
        //id
        mIvPic = findViewById(R.id.iv_banner);
        mIvClose = findViewById(R.id.iv_close);
        // The close button starts hidden; showAd decides whether it is shown.
        mIvClose.setVisibility(GONE);
        //隐藏掉，请求到数据后显示
        setVisibility(GONE);
        //点击监听
        mIvPic.setOnClickListener(this);
        mIvClose.setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        //注册事件分发，每次重新附着时都注册
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the registration in onAttachedToWindow, so each attach and detach cycle
        // registers and unregisters exactly once.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_banner) {
            bnBusiness();
        } else if (id == R.id.iv_close) {
            onCloseListener();
        }
    }
    
    /**
     * The listener and bean are stored, and the close button visibility is applied, before the
     * null check. A null bean therefore still sends NO_DATA to the new listener, and the view
     * stays GONE.
     */
    public void showAd(FlashBean bean, boolean isHideClose, QYBannerListener listener) {
        this.mListener = listener;
        this.mBean = bean;
        mIvClose.setVisibility(isHideClose ? GONE : VISIBLE);
        if (mBean == null) {
            onErrorListener(ErrorCode.NO_DATA);
            return;
        }
        //业务类型广告类型
        mBean.advertType = 2;
        // Created only on the first call and reused afterwards. Every call sets the type to 2
        // first, so the reused object's type matches.
        if (mReportEvent == null) {
            mReportEvent = new FlashReportEvent(mBean.advertType);
        }
        //展示
        showData();

        //宽、高
        getUiWidthHeight();
    }

    private void showData() {
        // An empty imgUrl with no list entries produces null. The view is then hidden and NO_DATA
        // is reported without any image load.
        String imgUrl = getImageUrl();
        if (mBean == null || StringUtils.isEmpty(imgUrl)) {
            setVisibility(GONE);
            onErrorListener(ErrorCode.NO_DATA);
            return;
        }
        //显示图片
        Glide.with(this).load(imgUrl).into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                // Ready is reported only once the image is actually loaded, not when data arrives;
                // a null resource, like a failed load below, reports IMAGE_ERROR.
                if (resource != null) {
                    setViewShow(true);
                    mIvPic.setImageDrawable(resource);
                    getUiWidthHeight();
                } else {
                    setViewShow(false);
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                setViewShow(false);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        });
    }

    /**
     * Showing and the ready callback always go together, and so do hiding and the IMAGE_ERROR
     * callback.
     */
    private void setViewShow(boolean isShow) {
        setVisibility(isShow ? VISIBLE : GONE);
        if (isShow) {
            onReadyListener();
        } else {
            onErrorListener(ErrorCode.IMAGE_ERROR);
        }
    }

    /**
     * The no-argument Handler posts to the calling thread's looper. After 50 ms it copies the
     * measured width and height onto the bean, and it skips this if the bean has been cleared by
     * then.
     */
    private void getUiWidthHeight() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBean != null) {
                    //宽、高
                    mBean.view_width = getMeasuredWidth();
                    mBean.view_height = getMeasuredHeight();
                }
            }
        }, 50);
    }

    /**
     * Converts the ErrorCode into the numeric code and message that the listener expects.
     */
    private void onErrorListener(ErrorCode code) {
        if (mListener != null) {
            mListener.onAdError(code.getCode(), code.getMessage());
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


    /**
     * imgUrl wins when it is non-empty. For example, an empty imgUrl with imgUrlList [a, b] yields
     * a, and an empty list yields null.
     */
    private String getImageUrl() {
        if (mBean == null) {
            return null;
        }
        if (!StringUtils.isEmpty(mBean.imgUrl)) {
            return mBean.imgUrl;
        } else if (mBean.imgUrlList != null && mBean.imgUrlList.size() > 0) {
            return mBean.imgUrlList.get(0);
        } else {
            return null;
        }
    }

    /**
     * onAdClick fires before any reporting or navigation, including when the later steps do
     * nothing.
     */
    private void bnBusiness() {
        if (mBean == null || mReportEvent == null) {
            return;
        }
        //onclick 回调
        onClickListener();
        //宏替换
        mBean.ldp = MacroUtils.replace(mBean.ldp, mBean);
        mBean.downUrl = MacroUtils.replace(mBean.downUrl, mBean);
        // On the resolve path the click is reported here, before resolution, and not in bnClick.
        // If resolution fails, no download is started.
        if (DownUrlResolver.needResolve(mBean)) {
            mReportEvent.reportClick(mBean);
            //解析下载链接
            DownUrlResolver.resolve(mBean, new DownUrlResolver.Callback() {
                @Override
                public void onSuccess(String ldp, String deepLink, String downUrl) {
                    //写入解析结果
                    mBean = DownUrlResolver.fill(mBean, ldp, deepLink, downUrl);
                    //下载
                    JumpUtils.download(mContext, mBean, mReportEvent, BannerService.class);
                }

                @Override
                public void onFail() {

                }
            });
        } else {
            bnClick();
        }
    }

    private void bnClick() {
        if (mBean == null || mReportEvent == null) {
            return;
        }
        //点击事件上报
        mReportEvent.reportClick(mBean);
        //优先尝试唤起
        if (JumpUtils.canOpenDeepLink(mContext, mBean.deepLink)) {
            JumpUtils.jump(mContext, mBean, mReportEvent, BannerService.class);
            // Success is reported only when there really was a deep link, not when the jump went
            // another way.
            if (!StringUtils.isEmpty(mBean.deepLink)) {
                mReportEvent.reportDeepLinkSuccess(mBean);
            }
        } else {
            mReportEvent.reportDeepLinkFailed(mBean);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertEvent(AdvertEvent event) {
        if (event == null || mReportEvent == null) {
            return;
        }
        // Events for any other ad type are ignored, so ad views sharing the bus do not report for
        // each other.
        if (event.getType() != 2) {
            return;
        }
        mReportEvent.report(event.getPayload());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Press and release positions are stored on the bean for macro replacement before normal
        // dispatch, since iv_banner's click listener consumes the touch; the event is still passed
        // on so the click listener fires.
        if (mBean == null) {
            return super.dispatchTouchEvent(event);
        }
        // The true flag marks the press position and false marks the release position. Other
        // actions, such as move or cancel, are passed on without being recorded.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mBean.setCoordinateXY(event, true);
                break;
            case MotionEvent.ACTION_UP:
                mBean.setCoordinateXY(event, false);
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
