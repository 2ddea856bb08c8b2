/*
 * Shows one splash advert inside a frame. load asks AdRequest for it, and onSuccess takes the
 * first parsed FlashBean, checks that it has a video or image URL, caps its show time and sends it
 * to the video or picture path. Either path ends through a countdown, from the video's own
 * progress or from a CountDownTimer, which calls the host's onClose unless a click has already set
 * isFirstClick. Taps go through bnBusiness, which either starts a resolve-and-download or a
 * deep-link or landing jump. mBean and mReportEvent stay null until a request succeeds, and the
 * host is expected to forward onPause, onResume and onDestroy.
 */
package com.calsator.libs.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.d.DownUrlResolver;
import com.calsator.libs.e.ErrorUtils;
import com.calsator.libs.e.JumpUtils;
import com.calsator.libs.e.ScreenUtils;
import com.calsator.libs.e.StringUtils;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.report.MacroUtils;
import com.calsator.libs.request.AdRequest;
import com.calsator.libs.request.RequestCallback;
import com.calsator.libs.service.FlashService;
import com.calsator.libs.widget.video.MyVideoView;
import com.calsator.libs.widget.video.OnVideoCallbackListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashAdView extends FrameLayout implements View.OnClickListener, RequestCallback {

    //广告显示最大时间
    private final int ADVERT_SHOW_MAX_TIME = 5;
    //广告显示时间
    private int mAdvertShowTime = 0;
    private Context mContext;
    private TimeCountDownTimer mTimer;
    private FlashReportEvent mReportEvent;
    /**
     * Set once the user clicks through. While it is true, the timer end, video completion and
     * video cap no longer call onClose. load resets it.
     */
    private boolean isFirstClick = false;
    private OnSplashListener mListener;
    //是否在播放视频
    private boolean isPlaying = false;
    /**
     * The ad being shown, null until onSuccess. Macro replacement and dispatchTouchEvent write
     * back into it.
     */
    private FlashBean mBean;
    /**
     * Starts muted. bnSound toggles it and onStart applies it to each playback.
     */
    private boolean isSound = false;

    private View mLayoutMain;
    private ImageView mIvFlash;
    private MyVideoView mVideoView;
    private Button mTvTime;
    private ImageButton mBnSound;
    private View mBottomLayout;
    private ImageView mIvIcons;
    private ImageView mIvLogos;

    public SplashAdView(Context context) {
        super(context);
        initView(context);
    }

    public SplashAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SplashAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * All three constructors end here. The main layout, video and skip label start hidden until
     * showVideo or delayShow reveal them.
     */
    private void initView(Context context) {
        mContext = context;
        //inflate View
        LayoutInflater.from(context).inflate(R.layout.qys_splash_view, this, true);
        mLayoutMain = findViewById(R.id.layout_main);
        mIvFlash = findViewById(R.id.iv_flash);
        mVideoView = findViewById(R.id.flash_video);
        mTvTime = findViewById(R.id.tv_time);
        mBnSound = findViewById(R.id.bn_sound);
        mBottomLayout = findViewById(R.id.layout_bottom);
        mIvIcons = findViewById(R.id.iv_icons);
        mIvLogos = findViewById(R.id.iv_logos);

        mVideoView.setVisibility(View.GONE);
        mTvTime.setVisibility(View.GONE);
        mLayoutMain.setVisibility(View.GONE);

        mIvFlash.setOnClickListener(this);
        mTvTime.setOnClickListener(this);
        mBottomLayout.setOnClickListener(this);
        mBnSound.setOnClickListener(this);
    }

    /**
     * 加载闪屏广告
     *
     * @param appId
     * @param posId
     * @param listener
     */
    public void load(String appId, String posId, OnSplashListener listener) {
        // Clears a click flag left by an earlier load so the new ad can close itself on time.
        isFirstClick = false;
        mListener = listener;
        // The answer comes back through this view's onSuccess or onError.
        AdRequest.getInstance().requestFlash(appId, posId, this);
    }

    /**
     * Player callbacks for the video path. They rely on mBean and mReportEvent, which onSuccess
     * sets before showVideo runs.
     */
    private OnVideoCallbackListener mOnVideoCallbackListener = new OnVideoCallbackListener() {

        @Override
        public void onStart() {
            isPlaying = true;
            //开始播放
            mVideoView.isOpenSound(isSound);
            mReportEvent.reportVideoStart(mBean);
        }

        @Override
        public void onCompletion() {
            //播放完成
            isPlaying = false;
            mReportEvent.reportVideoComplete(mBean);
            if (!isFirstClick) {
                closeListener();
            }
        }

        @Override
        public void onProgress(int progress, int leftSecond, int totalSecond) {
            // A tick with less than one whole second left leaves the label as it is.
            if (leftSecond >= 1) {
                //leftSecond 视频剩余时长，totalSecond 视频总时长
                if (totalSecond > mAdvertShowTime) {//广告太长，按照mAdvertShowTime时长
                    int playedTime = totalSecond - leftSecond; //视频已播放时长
                    // showTime is the cap minus the seconds played: with a 5s cap and a 15s video
                    // at 4s played, 11s are left and 5 - (15 - 11) = 1; at 5s it is 0 and the ad
                    // closes.
                    int showTime = mAdvertShowTime - playedTime;
                    if (showTime < 1) {
                        mVideoView.onPause();
                        mTvTime.setVisibility(View.GONE);
                        if (!isFirstClick) {
                            closeListener();
                        }
                    }
                    mTvTime.setText("跳过" + showTime + "s");
                } else {
                    // A video no longer than the cap counts down its own seconds left, and ends
                    // through onCompletion.
                    mTvTime.setText("跳过" + leftSecond + "s");
                }
            }
        }

        @Override
        public void onPause() {

        }

        @Override
        public void onError(String errorMsg) {
            isPlaying = false;
            // A playback failure stops the player and closes the ad the same way as the skip
            // label.
            mVideoView.onPause();
            bnClose();
        }

        @Override
        public void onClick() {
            // Clearing isPlaying keeps onResume from restarting the video when the host comes back
            // after the jump.
            isPlaying = false;
            mVideoView.onPause();
            mReportEvent.reportClick(mBean);
            bnBusiness();
        }
    };


    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        com.calsator.libs.e.a_2.a("splash", "splash:onWindowVisibilityChanged=" + visibility);
        // Every window visibility change is passed to the host without the new value.
        windowVisibilityChangedListener();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration happens on attach and the matching unregister in onDetachedFromWindow, so
        // a view that is never attached is never held by the bus.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        com.calsator.libs.e.a_2.a("splash", "splash:onDetachedFromWindow");
        EventBus.getDefault().unregister(this);
        // Stops the image countdown so it cannot call onClose after the view has left the window.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mVideoView.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The skip label closes the ad, the image and bottom bar count as an ad click, and the
        // sound button toggles audio.
        int id = v.getId();
        if (id == R.id.tv_time) {
            bnClose();
        } else if (id == R.id.iv_flash || id == R.id.layout_bottom) {
            mReportEvent.reportClick(mBean);
            bnBusiness();
        } else if (id == R.id.bn_sound) {
            bnSound();
        }
    }

    @Override
    public void onSuccess(int requestType, String result) {
        // Only the first parsed bean is used. An empty list, a null first element or a missing
        // video or image URL each report NO_DATA, and nothing is shown.
        List<FlashBean> flashBeans = FlashBean.parseJson(result);
        if (flashBeans == null || flashBeans.isEmpty()) {
            errorListener(ErrorCode.NO_DATA);
            return;
        }
        mBean = flashBeans.get(0);
        if (mBean == null) {
            errorListener(ErrorCode.NO_DATA);
            return;
        }
        // Creative type 8 takes the video path and needs videoUrl. Any other type needs an image
        // from getImageUrl.
        if (mBean.creativeType == 8) {
            if (StringUtils.isEmpty(mBean.videoUrl)) {
                errorListener(ErrorCode.NO_DATA);
                return;
            }
        } else {
            if (StringUtils.isEmpty(getImageUrl())) {
                errorListener(ErrorCode.NO_DATA);
                return;
            }
        }
        // Example: showDuration 3 gives 3 seconds, while 0, a negative value, 5 or 12 all give 5.
        if (mBean.showDuration > 0 && mBean.showDuration < ADVERT_SHOW_MAX_TIME) {
            mAdvertShowTime = mBean.showDuration;
        } else {
            mAdvertShowTime = ADVERT_SHOW_MAX_TIME;
        }
        // The bean carries the ad type and screen size for reporting. mReportEvent must exist
        // before showAd, whose first step reports the show.
        mBean.advertType = 1;
        mBean.view_width = ScreenUtils.getScreenWidth();
        mBean.view_height = ScreenUtils.getScreenHeight();
        mReportEvent = new FlashReportEvent(mBean.advertType);
        // The host hears onSuccess before the ad starts showing.
        successListener();
        showAd();
    }

    @Override
    public void onError(int requestCode, int code, String error) {
        // The request's own code and message are turned into an ErrorCode before they reach the
        // host.
        errorListener(ErrorUtils.toErrorCode(code, error));
    }

    private void showAd() {
        mReportEvent.reportShow(mBean);
        if (mBean.creativeType == 8) {
            showVideo();
        } else {
            showPic();
        }
    }

    private void showPic() {
        mIvFlash.setVisibility(View.VISIBLE);
        mVideoView.setVisibility(View.GONE);
        // A picture ad has no sound, so the toggle is hidden.
        mBnSound.setVisibility(GONE);
        String imageUrl = getImageUrl();
        // The countdown in delayShow starts right after these loads are queued, not when the image
        // arrives.
        Glide.with(this).load(imageUrl).into(mIvFlash);
        Glide.with(this).load(mBean.iconUrl).into(mIvIcons);
        Glide.with(this).load(mBean.logo).into(mIvLogos);
        delayShow();
    }

    /**
     * imgUrl wins when it is non-empty, otherwise the first entry of imgUrlList is used. The
     * method returns null when neither is set, which onSuccess treats as no data.
     */
    private String getImageUrl() {
        String imageUrl = null;
        if (mBean == null) {
            return null;
        }
        if (!StringUtils.isEmpty(mBean.imgUrl)) {
            imageUrl = mBean.imgUrl;
        } else if (mBean.imgUrlList != null && mBean.imgUrlList.size() > 0) {
            imageUrl = mBean.imgUrlList.get(0);
        }

        return imageUrl;
    }

    private void showVideo() {
        mLayoutMain.setVisibility(View.VISIBLE);
        mIvFlash.setVisibility(View.GONE);
        mVideoView.setVisibility(View.VISIBLE);
        mTvTime.setVisibility(View.VISIBLE);
        // The label shows no number until the first onProgress tick with at least one second left.
        mTvTime.setText("跳过");
        mBnSound.setVisibility(VISIBLE);
        //视频封面图
        Glide.with(this).
                load(mBean.videoConverUrl)
                .centerCrop()
                .into(mVideoView.getConverView());
        //视频url
        mVideoView.load(mBean.videoUrl, mOnVideoCallbackListener);
        // Counts as playing from here, so a video that the player holds at prepare while the host
        // is paused starts on onResume.
        isPlaying = true;
        mVideoView.start();
    }

    /**
     * 开关声音
     */
    private void bnSound() {
        // The new state applies to the current playback at once, and onStart applies it again to
        // each playback.
        isSound = !isSound;
        if (isSound) {
            mBnSound.setImageResource(R.drawable.qys_ic_volume_on);
            mVideoView.isOpenSound(true);
        } else {
            mBnSound.setImageResource(R.drawable.qys_ic_volume_off);
            mVideoView.isOpenSound(false);
        }
    }

    /**
     * Called by the host from its own lifecycle. Only a video ad touches the player.
     */
    public void onPause() {
        if (mBean != null && mBean.creativeType == 8) {
            mVideoView.onPause();
        }
    }

    /**
     * Resumes only a video still counted as playing, so one stopped by a click, an error or
     * completion stays stopped.
     */
    public void onResume() {
        if (isPlaying) {
            mVideoView.onResume();
        }
    }

    /**
     * Marks playback over so a later onResume does nothing, then calls the player's own onDestroy.
     */
    public void onDestroy() {
        isPlaying = false;
        mVideoView.onDestroy();
    }

    private void delayShow() {
        mLayoutMain.setVisibility(View.VISIBLE);
        // Each image load starts a new countdown for its own show time, in place of any earlier one.
        if (mTimer != null) {
            mTimer.cancel();
        }
        //mAdvertShowTime s 后关闭广告，每1s 回调一次
        mTimer = new TimeCountDownTimer(mAdvertShowTime * 1000L, 1000L);
        mTimer.start();
    }

    /**
     * 按钮关闭
     */
    private void bnClose() {
        //关闭广告
        closeListener();
        // Reached from the skip label and from a video error. The host is told first, then the
        // timer and any video player are stopped.
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mBean != null && mBean.creativeType == 8) {
            mVideoView.onDestroy();
        }
    }

    /**
     * 按钮跳转到广告页
     */
    private void bnBusiness() {
        // A click before a successful load does nothing.
        if (mBean == null || mReportEvent == null) {
            return;
        }
        //替换宏
        mBean.ldp = MacroUtils.replace(mBean.ldp, mBean);
        mBean.downUrl = MacroUtils.replace(mBean.downUrl, mBean);
        // When the download URL needs resolving, FlashService takes over and the host gets
        // onClick(false). Otherwise the deep-link or landing path runs.
        if (DownUrlResolver.needResolve(mBean)) {
            isFirstClick = true;
            FlashService.resolveAndDownload(mBean, mReportEvent);
            clickListener(false);
        } else {
            bnAdvert();
        }
    }

    /**
     * 广告跳转
     */
    private void bnAdvert() {
        if (mBean == null || mReportEvent == null) {
            return;
        }
        // Setting the flag before the jump keeps a later timer end or video end from calling
        // onClose.
        isFirstClick = true;
        //是否支持 DeepLink
        if (JumpUtils.canOpenDeepLink(mContext, mBean.deepLink)) {
            //上报深度链接点击
            if (!StringUtils.isEmpty(mBean.deepLink)) {
                // The success report also needs a non-empty deep link, even when the open check
                // passed.
                mReportEvent.reportDeepLinkSuccess(mBean);
            }
            // UI types 2 and 3 tell the host true, and any other type tells it false.
            boolean isClickBusiness = mBean.getUiType() == 2 ||
                    mBean.getUiType() == 3;
            JumpUtils.jump(mContext, mBean, mReportEvent, FlashService.class);
            clickListener(isClickBusiness);
        } else {
            // When the deep link cannot be opened, the failure is reported and the host gets
            // onClick(true) without a jump from here.
            mReportEvent.reportDeepLinkFailed(mBean);
            clickListener(true);
        }
    }

    private void clickListener(boolean isDownLoad) {
        if (mListener != null) {
            mListener.onClick(isDownLoad);
        }
    }

    private void errorListener(ErrorCode errorCode) {
        if (mListener != null) {
            mListener.onError(errorCode.getCode(), errorCode.getMessage());
        }
    }

    private void closeListener() {
        if (mListener != null) {
            mListener.onClose();
        }
    }

    private void successListener() {
        if (mListener != null) {
            mListener.onSuccess();
        }
    }

    private void windowVisibilityChangedListener() {
        if (mListener != null) {
            mListener.onWindowVisibilityChanged();
        }
    }

    /**
     * Bus events arrive on the main thread. Type 1 passes its payload to the report, while other
     * types and events before a successful load are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertEvent(AdvertEvent event) {
        if (event == null || mReportEvent == null) {
            return;
        }
        switch (event.getType()) {
            case 1://通用点击
                mReportEvent.report(event.getPayload());
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Before an ad is loaded, touches pass straight through. After that, the down and up
        // points are stored in the bean and the event is still dispatched as usual, so child
        // clicks keep working.
        if (mBean == null) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mBean.setCoordinateXY(ev, true);
                break;
            case MotionEvent.ACTION_UP:
                mBean.setCoordinateXY(ev, false);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Drives the image countdown. Building one shows the skip label.
     */
    private class TimeCountDownTimer extends CountDownTimer {

        public TimeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            mTvTime.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Rounds the label up: with 4300 ms left, 4300 / 1000 is 4 and the label shows 5s.
            long time = millisUntilFinished / 1000;
            mTvTime.setText("跳过" + (time + 1) + "s");
        }

        @Override
        public void onFinish() {
            //倒计时结束，未点击时回调关闭
            cancel();
            // The label hides at the end whether or not the user clicked, but only an unclicked ad
            // tells the host to close.
            mTvTime.setVisibility(View.GONE);
            if (!isFirstClick) {
                closeListener();
            }
        }
    }

    /**
     * Callbacks the view makes to its host. Each call is skipped when no listener was given to
     * load.
     */
    public interface OnSplashListener {
        /**
         * 闪屏广告关闭
         */
        void onClose();

        /**
         * 闪屏开屏加载成功
         */
        void onSuccess();

        /**
         * 加载失败
         *
         * @param code
         * @param msg
         */
        void onError(int code, String msg);

        /**
         * 点击广告
         *
         * @param isDownLoad 是否是下载广告
         */
        void onClick(boolean isDownLoad);

        /**
         * window可见性变化
         */
        void onWindowVisibilityChanged();
    }
}
