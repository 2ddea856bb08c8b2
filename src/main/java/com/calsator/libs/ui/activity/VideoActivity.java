/*
 * Plays one video ad described by a VideoBean, taken either from the launching intent or from the
 * first item of an AdRequest reply fetched by advert id and key. onCreate registers for EventBus,
 * binds the views and then reads the intent; uiLoad and showData need the bound views, so that
 * order matters. The playback listener tracks elapsed time, play state and play count on shared
 * fields, sends each stage to VideoReportEvent, and on completion shows an end image or opens
 * WebAdActivity. Every close path sets RESULT_OK with the click status. It also posts a reused
 * RewardVideoCallbackEvent: code 4 on click, 5 on close, 6 on completion.
 */
package com.calsator.libs.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.calsator.libs.R;
import com.calsator.libs.bean.VideoBean;
import com.calsator.libs.e.JumpUtils;
import com.calsator.libs.e.ScreenUtils;
import com.calsator.libs.e.StringUtils;
import com.calsator.libs.e.a_2;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.event.HtmlEvent;
import com.calsator.libs.event.RewardVideoCallbackEvent;
import com.calsator.libs.report.MacroUtils;
import com.calsator.libs.report.VideoReportEvent;
import com.calsator.libs.request.AdRequest;
import com.calsator.libs.request.RequestCallback;
import com.calsator.libs.service.VideoService;
import com.calsator.libs.ui.dialog.NormalDialog;
import com.calsator.libs.widget.video.MyVideoView;
import com.calsator.libs.widget.video.OnVideoCallbackListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 播放视频的页面
 */

public class VideoActivity extends Activity implements View.OnClickListener {
    /**
     * 跳转回调参数
     */
    public static final String EXTRA_USER_TYPE = "user_type";
    /**
     * 默认
     */
    public static final int VALUE_USER_TYPE_DEFAULT = 0;
    /**
     * 重定向跳转
     */
    public static final int VALUE_USER_TYPE_CALLBACK = 1;
    /**
     * 重定向携带参数
     */
    public static final String EXTRA_BEAN = "bean";
    /**
     * Advert key and id are read in getIntents and passed to AdRequest only when the page is not
     * in callback mode.
     */
    public static final String EXTRA_ADVERT_KEY = "advert_key";
    public static final String EXTRA_ADVERT_ID = "advert_id";
    /**
     * Read in init and shown as the message of the close confirmation dialog in bnClose.
     */
    public static final String EXTRA_CLOSE_TITLE = "close_desc";
    /**
     * 提示框提示语句
     */
    private String mCloseDesc;
    /**
     * Starts on, is flipped by bnSound, and is applied in showData before playback starts.
     */
    private boolean isSound = true;
    /**
     * Created in init before any view or data work, so every later report call has a target.
     */
    private VideoReportEvent mReportEvent;
    /**
     * 请求广告的ID和KEY
     */
    private String mAdvertId;
    private String mAdvertKey;

    /**
     * getIntents uses this to decide whether the bean comes from the intent or from a network
     * request.
     */
    private int mUserType = VALUE_USER_TYPE_DEFAULT;

    /**
     * 0未播放   1播放中  2播放完成
     */
    private int isPlayingStatus = 0;

    /**
     * 记录播放视频的次数
     */
    private int mPlayCount;

    /**
     * 点击了落地页
     */
    private boolean isLandingPageSkip;

    /**
     * init must run first so the EventBus registration and report object exist before getIntents
     * can start loading or playing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qys_activity_video);
        init();
        initView();
        getIntents();
    }

    /**
     * The detail button and end image start hidden; showData and uiVideoPlayComplete later decide
     * when they appear.
     */
    private void initView() {
        mProgressBar = findViewById(R.id.progress);
        mMainLayout = findViewById(R.id.layout_main);
        mTvError = findViewById(R.id.tv_error);
        mTvTime = findViewById(R.id.tv_time);
        mBnClose = findViewById(R.id.bn_close);
        mVideoView = findViewById(R.id.video_view);
        mIvVideoEnd = findViewById(R.id.iv_video_end);
        mDescLayout = findViewById(R.id.layout_desc);
        mIvIcon = findViewById(R.id.iv_icon);
        mTvTitle = findViewById(R.id.tv_title);
        mTvDesc = findViewById(R.id.tv_desc);
        mBnDesc = findViewById(R.id.bn_detail);
        mBnSound = findViewById(R.id.bn_sound);

        mBnDesc.setVisibility(View.GONE);
        mIvVideoEnd.setVisibility(View.GONE);
        mBnClose.setOnClickListener(this);
        mDescLayout.setOnClickListener(this);
        mBnDesc.setOnClickListener(this);
        mBnSound.setOnClickListener(this);
        mTvError.setOnClickListener(this);
        mIvVideoEnd.setOnClickListener(this);
    }

    /**
     * The registration made here is undone in onDestroy.
     */
    private void init() {
        EventBus.getDefault().register(this);
        mCloseDesc = getIntent().getStringExtra(EXTRA_CLOSE_TITLE);
        mReportEvent = new VideoReportEvent();
    }

    /**
     * Close while the video plays asks for confirmation; otherwise it closes at once. The error
     * text retries the request, and the end image acts like the detail button.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.bn_close) {
            if (mVideoView.isPlaying()) {
                this.bnClose();
            } else {
                // The result is set before finish so the caller receives the current status extra.
                finishActivity();
                sendVideoEventBus(5);
                this.finish();
            }
        } else if (id == R.id.bn_sound) {
            this.bnSound();
        } else if (id == R.id.layout_desc || id == R.id.bn_detail) {
            this.bnDesc();
        } else if (id == R.id.tv_error) {
            this.loadData();
        } else if (id == R.id.iv_video_end) {
            this.bnDesc();
        }
    }

    /**
     * The condition reduces to clickable or finished: with isVideoClickable false and
     * isPlayingStatus 1 the user only gets a toast, while status 2 or a clickable video goes on to
     * the click report, event 4 and bnDetail.
     */
    private void bnDesc() {
        if (!mBean.isVideoClickable && isPlayingStatus == 2 || mBean.isVideoClickable) {
            mReportEvent.reportClick(mBean);
            sendVideoEventBus(4);
            this.bnDetail();
        } else {
            showToast("请先播放完视频");
        }
    }

    /**
     * 关闭按钮
     */
    private void bnClose() {
        // Playback is paused while the dialog is open; the left choice resumes it with start.
        mVideoView.onPause();
        NormalDialog.getInstance(this, mCloseDesc, new NormalDialog.OnCallBackListener() {
            @Override
            public void onLeft() {
                mVideoView.start();
            }

            @Override
            public void onRight() {
                // The right choice confirms the close: it reports it, sets the result, posts event
                // 5 and finishes.
                mReportEvent.reportCloseConfirm(mBean);
                finishActivity();
                sendVideoEventBus(5);
                VideoActivity.this.finish();
            }
        }).show();
    }

    /**
     * 音响按钮
     */
    private void bnSound() {
        // The icon, the video's sound state and the report are switched together, so they stay in
        // step with isSound.
        isSound = !isSound;
        if (isSound) {
            mBnSound.setImageResource(R.drawable.qys_ic_volume_on);
            mVideoView.isOpenSound(true);
            mReportEvent.reportSoundOn(mBean);
        } else {
            mBnSound.setImageResource(R.drawable.qys_ic_volume_off);
            mVideoView.isOpenSound(false);
            mReportEvent.reportSoundOff(mBean);
        }
    }

    /**
     * 跳转点击
     */
    private void bnDetail() {
        /*
         * 记录点击状态
         */
        stauts = 1;

        // stauts is already set to 1 above, so even this early return leaves the click recorded in
        // the result.
        if (mBean == null || mReportEvent == null) {
            return;
        }
        // ========== deep link ==========
        if (!JumpUtils.canOpenDeepLink(this, mBean.deepLink)) {
            // When canOpenDeepLink returns false, the failure is reported and the page closes with
            // its result, skipping download and landing page handling.
            mReportEvent.reportDeepLinkFailed(mBean);
            finishActivity();
            this.finish();
            return;
        }
        // Success is reported only when a deep link was actually present.
        if (!StringUtils.isEmpty(mBean.deepLink)) {
            mReportEvent.reportDeepLinkSuccess(mBean);
        }

        // ========== download ==========
        if (mBean.isDownLoadType) {
            // A download-type ad never reaches the landing page code because of the return below;
            // it downloads only with a file URL. Either way the page closes only if the video is
            // no longer playing.
            if (!StringUtils.isEmpty(mBean.fileUrl)) {
                VideoService.download(mBean, mReportEvent);
                if (!mVideoView.isPlaying()) {
                    finishActivity();
                    this.finish();
                }
            } else {
                if (!mVideoView.isPlaying()) {
                    finishActivity();
                    this.finish();
                }
            }
            return;
        }
        // ========== landing page ==========
        if (!StringUtils.isEmpty(mBean.landingPageUrl)) {
            // The URL is rewritten by MacroUtils.replace before the ".apk" check, so the check sees
            // the rewritten URL, not the raw one.
            mBean.landingPageUrl = MacroUtils.replace(mBean.landingPageUrl, mBean);
            // A rewritten landing URL that ends in .apk is treated as a download: it is copied
            // into fileUrl because VideoService.download is given the bean.
            if (mBean.landingPageUrl.endsWith(".apk")) {
                mBean.fileUrl = mBean.landingPageUrl;
                VideoService.download(mBean, mReportEvent);
                if (!mVideoView.isPlaying()) {
                    finishActivity();
                    this.finish();
                }
                return;
            }
            /*
             * 打开落地页标记
             */
            isLandingPageSkip = true;
            // The false flag leaves out the HTML type extra in loadWeb.
            loadWeb(mBean.landingPageUrl, false);
        } else {
            // With no landing page there is nothing to open, so the page just closes if playback
            // has stopped.
            if (!mVideoView.isPlaying()) {
                finishActivity();
                this.finish();
            }
        }
    }

    /**
     * 视频播放完的处理
     * <p>
     * 结束页类型,无结束页：0,图片：1,h5：2,VAST：3
     */
    private void uiVideoPlayComplete() {
        // Reached from completion and from playback errors, both of which may fire before a bean
        // exists.
        if (mBean == null) {
            return;
        }
        /*
         * 判断如果没有结束页直接走播放完成落地页逻辑
         * 结束页类型,无结束页：0,图片：1,h5：2,VAST：3
         */
        if (StringUtils.isEmpty(mBean.videoEndShowValue)) {
            /*
             * 无结束页类型，且没有落地页，或者类型为下载，或者为apk，直接显示图片
             */
            if (StringUtils.isEmpty(mBean.landingPageUrl) || mBean.isDownLoadType || mBean.landingPageUrl.endsWith(".apk")) {
                // The ad image replaces the video and the sound button is hidden. For example, a
                // download ad with no end page shows its main image here.
                mIvVideoEnd.setVisibility(View.VISIBLE);
                mBnSound.setVisibility(View.GONE);
                mVideoView.setVisibility(View.GONE);
                Glide.with(this).load(mBean.image).into(mIvVideoEnd);
            } else {
                /*
                 * 无结束页类型，且有落地页，打开落地页
                 */
                mBean.landingPageUrl = MacroUtils.replace(mBean.landingPageUrl, mBean);
                /*
                 * 打开落地页标记
                 */
                isLandingPageSkip = true;
                // The landing page opens before finishActivity, so loadWeb and the result both
                // carry the same stauts value.
                loadWeb(mBean.landingPageUrl, false);
                // Unlike the other end-page branches, this one closes the video page right after
                // opening the landing page, returning the completed status first.
                finishActivity();
                this.finish();
            }
            return;
        }
        /*
         * 走正常流程
         * 结束页类型,无结束页：0,图片：1,h5：2,VAST：3
         */
        switch (mBean.videoEndShowType) {
            // Only types 1 to 3 change the screen; type 0 or any other value leaves the views as
            // they are.
            case 1: // 显示正常配置的图片
                mIvVideoEnd.setVisibility(View.VISIBLE);
                mBnSound.setVisibility(View.GONE);
                mVideoView.setVisibility(View.GONE);
                Glide.with(this).load(mBean.videoEndShowValue).into(mIvVideoEnd);
                break;
            case 2:// 显示正常配置的h5
                mIvVideoEnd.setVisibility(View.GONE);
                mBnSound.setVisibility(View.VISIBLE);
                mVideoView.setVisibility(View.VISIBLE);
                // Passing true marks the URL as HTML content for WebAdActivity; the VAST case
                // below passes false.
                loadWeb(mBean.videoEndShowValue, true);
                break;
            case 3:// VAST
                mIvVideoEnd.setVisibility(View.GONE);
                mBnSound.setVisibility(View.VISIBLE);
                mVideoView.setVisibility(View.VISIBLE);
                loadWeb(mBean.videoEndShowValue, false);
                break;
        }
    }

    /**
     * Mirrors the close button, but also destroys the video view before letting the system finish
     * the page.
     */
    @Override
    public void onBackPressed() {
        if (mVideoView.isPlaying()) {
            bnClose();
        } else {
            mVideoView.onDestroy();
            finishActivity();
            sendVideoEventBus(5);
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // The video view follows the activity lifecycle, so playback pauses when the page leaves
        // the foreground.
        super.onPause();
        mVideoView.onPause();
    }

    @Override
    protected void onResume() {
        // Resumes playback state in the video view when the page returns.
        super.onResume();
        mVideoView.onResume();
    }

    @Override
    protected void onDestroy() {
        // The video view is released first; then the close event may be posted while the page is
        // still registered on EventBus.
        super.onDestroy();
        mVideoView.onDestroy();
        // Event 5 is posted here only if closing via button, back or dialog has not posted it.
        if (bean == null || bean.getCode() != 5) {
            sendVideoEventBus(5);
        }
        // Unregistering here matches the register call in init, so no events reach a destroyed
        // page.
        EventBus.getDefault().unregister(this);
        // Runs even when mBean was never loaded, so reportPageClose may receive null.
        mReportEvent.reportPageClose(mBean);
    }

    /**
     * The bean, user type, id and key are all read before the branch below, which needs them.
     */
    private void getIntents() {
        Intent intent = getIntent();
        mUserType = intent.getIntExtra(EXTRA_USER_TYPE, VALUE_USER_TYPE_DEFAULT);
        mBean = (VideoBean) intent.getSerializableExtra(EXTRA_BEAN);
        mAdvertId = intent.getStringExtra(EXTRA_ADVERT_ID);
        mAdvertKey = intent.getStringExtra(EXTRA_ADVERT_KEY);

        /*
         * 请求数据
         * 如果使用回调参数初始化页面，则直接使用参数数据；反之需要通过key、id去请求
         * */
        if (mUserType == VALUE_USER_TYPE_CALLBACK) {
            // Callback mode without a bean has nothing to show, so the page closes at once with
            // its result.
            if (mBean == null) {
                finishActivity();
                this.finish();
                return;
            }
            // The main layout is shown and the screen size is stored on the bean before showData
            // starts playback.
            uiLoad(3);
            mBean.view_width = ScreenUtils.getScreenWidth();
            mBean.view_height = ScreenUtils.getScreenHeight();
            showData(mBean);
        } else {
            loadData();
        }
    }

    /**
     * 请求数据
     */
    private void loadData() {
        // The progress bar is shown and content and error views are hidden until the request
        // answers.
        uiLoad(1);
        // The callback methods touch views directly; they assume RequestCallback delivers on the main thread.
        AdRequest.getInstance().requestVideo(mAdvertId, mAdvertKey, new RequestCallback() {
            @Override
            public void onSuccess(int requestType, String result) {
                // Only the first bean of the parsed list is used; any others are ignored.
                List<VideoBean> tempBeanList = VideoBean.parseJson(result);
                if (tempBeanList != null && !tempBeanList.isEmpty()) {
                    uiLoad(3);
                    mBean = tempBeanList.get(0);
                    mBean.view_width = ScreenUtils.getScreenWidth();
                    mBean.view_height = ScreenUtils.getScreenHeight();
                    showData(mBean);
                } else {
                    // A null or empty list shows the error text; tapping it calls loadData again.
                    uiLoad(2);
                }
            }

            @Override
            public void onError(int requestType, int code, String errorStr) {
                uiLoad(2);
            }
        });
    }

    /**
     * 显示数据
     */
    private void showData(VideoBean bean) {
        if (bean == null) {
            finishActivity();
            this.finish();
        }

        // Null title or description become empty strings so setText and the emptiness checks below
        // get a value.
        String title = bean.title == null ? "" : bean.title;
        String desc = bean.description == null ? "" : bean.description;

        mTvTitle.setText(title);
        mTvDesc.setText(desc);
        // The description alone does not keep the header visible; it hides when both title and
        // icon are empty.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(bean.icon)) {
            mDescLayout.setVisibility(View.GONE);
        } else {
            mDescLayout.setVisibility(View.VISIBLE);
        }
        if (StringUtils.isEmpty(bean.icon)) {
            mIvIcon.setVisibility(View.GONE);
        } else {
            mIvIcon.setVisibility(View.VISIBLE);
        }
        // The icon is loaded even when its view is hidden.
        Glide.with(this).load(bean.icon).into(mIvIcon);
        // The main image is drawn, center-cropped, on the video view's cover view.
        Glide.with(this).load(bean.image).centerCrop().into(mVideoView.getConverView());
        // The listener is attached at load time, then the current sound choice is applied, then
        // playback starts.
        mVideoView.load(bean.videoUrl, mOnVideoCallbackListener);
        mVideoView.isOpenSound(isSound);
        mVideoView.start();

        /*
         * 非3009渠道在此上报，3009渠道在播放完成时上报
         * */
        if (!"3009".equals(bean.channel)) {
            mReportEvent.reportShow(mBean);
        }

        // Without button text, the button shows only when there is no deep link, and its label
        // follows the download type. With button text it always shows that text.
        if (StringUtils.isEmpty(bean.buttonText)) {
            if (StringUtils.isEmpty(mBean.deepLink)) {
                mBnDesc.setVisibility(View.VISIBLE);
            } else {
                mBnDesc.setVisibility(View.GONE);
            }
            if (mBean.isDownLoadType) {
                mBnDesc.setText(R.string.qys_download_app);
            } else {
                mBnDesc.setText(R.string.qys_look_detail);
            }
        } else {
            mBnDesc.setVisibility(View.VISIBLE);
            mBnDesc.setText(bean.buttonText);
        }
    }

    /**
     * The time field is shared by all callbacks: onProgress updates it and onStart, onCompletion
     * and onPause copy it onto the bean.
     */
    private OnVideoCallbackListener mOnVideoCallbackListener = new OnVideoCallbackListener() {
        private int time = 0;

        @Override
        public void onStart() {
            /*
             * 开始播放
             */
            mBean.my_video_begin_time = time;

            // time holds the last totalSecond - leftSecond from onProgress; on the very first start
            // it is 0, so my_video_play_first becomes 1.
            if (mBean.my_video_begin_time > 1) {
                mBean.my_video_play_first = 0;
            } else {
                mBean.my_video_play_first = 1;
            }

            // Start and play are both reported on every start, including replays.
            mReportEvent.reportVideoStart(mBean);

            mReportEvent.reportVideoPlay(mBean);

            // mPlayCount is raised only in onCompletion, so any start after a completion is a
            // replay.
            if (mPlayCount > 0) {
                mBean.my_video_type = 3;
                mReportEvent.reportVideoReplay(mBean);
            }
            /*
             * 播放中
             */
            isPlayingStatus = 1;
        }

        // Completion fields and counters are set before uiVideoPlayComplete runs, so any result or
        // landing page it produces carries stauts 2. A later tap on the end image then passes the
        // click rule as finished.
        @Override
        public void onCompletion() {
            /*
             * 视频播放完成
             */
            mBean.my_video_end_time = time + "";
            mBean.my_video_play_last = 1;
            sendVideoEventBus(6);
            /*
             * 记录状态
             */
            stauts = 2;
            /*
             * 播放完成
             */
            isPlayingStatus = 2;
            mPlayCount++;
            mReportEvent.reportVideoComplete(mBean);
            uiVideoPlayComplete();
            if ("3009".equals(mBean.channel)) {
                mReportEvent.reportShow(mBean);
            }
        }

        @Override
        public void onProgress(int progress, int leftSecond, int totalSecond) {
            // Logs the three progress values under a fixed tag.
            a_2.a("lwl", "onProgress=" + progress + "=" + leftSecond + "=" + totalSecond);
            // progress == 100 hides the countdown entirely; otherwise the seconds left are shown and
            // hidden at 0 or below.
            if (progress == 100) {
                mTvTime.setVisibility(View.GONE);
            } else {
                mTvTime.setVisibility((leftSecond <= 0) ? View.GONE : View.VISIBLE);
                mTvTime.setText(leftSecond + "s");
            }
            // Example: totalSecond 30 and leftSecond 12 give time 18, later written as the begin or
            // end time.
            time = totalSecond - leftSecond;
            mReportEvent.reportProgress(mBean, progress);
        }

        // An error shows the end page like a completion but leaves isPlayingStatus and mPlayCount
        // unchanged, so a video that is not clickable still blocks clicks.
        @Override
        public void onError(String msg) {
            uiVideoPlayComplete();
            mReportEvent.reportVideoError(mBean);
        }

        @Override
        public void onPause() {
            /*
             * 视频播放被暂停
             */
            mBean.my_video_end_time = time + "";
            // The end time is compared as a string with videoDuration. For example, time 30
            // against a duration of "30" sets my_video_play_last to 1, and time 12 sets it to 0.
            if (mBean.my_video_end_time.equals(mBean.videoDuration)) {
                mBean.my_video_play_last = 1;
            } else {
                mBean.my_video_play_last = 0;
            }
            // Type 2 marks the record as a pause before it is reported.
            mBean.my_video_type = 2;
            mReportEvent.reportVideoPause(mBean);
        }

        @Override
        public void onClick() {
            // Clicks on the video follow the same rule as bnDesc: allowed when the ad is clickable
            // or playback has finished.
            if (!mBean.isVideoClickable && isPlayingStatus == 2 || mBean.isVideoClickable) {
                mReportEvent.reportClick(mBean);
                sendVideoEventBus(4);
                bnDetail();
            } else {
                showToast("请先播放完视频");
            }

        }
    };

    /**
     * 1 shows loading, 2 shows the error text, 3 shows the content; any other value changes
     * nothing.
     */
    private void uiLoad(int type) {
        if (type == 1) {
            mProgressBar.setVisibility(View.VISIBLE);
            mMainLayout.setVisibility(View.GONE);
            mTvError.setVisibility(View.GONE);
        } else if (type == 2) {
            mProgressBar.setVisibility(View.GONE);
            mMainLayout.setVisibility(View.GONE);
            mTvError.setVisibility(View.VISIBLE);
        } else if (type == 3) {
            mProgressBar.setVisibility(View.GONE);
            mMainLayout.setVisibility(View.VISIBLE);
            mTvError.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the URL, the current stauts and, when a bean exists, its converted model to
     * WebAdActivity; the HTML type extra is added only when type is true.
     */
    private void loadWeb(String url, boolean type) {
        Intent intent = new Intent(this, WebAdActivity.class);
        intent.putExtra("webUrl", url);
        if (type) {
            intent.putExtra("type", WebAdActivity.VALUE_TYPE_HTML);
        }
        intent.putExtra("status", stauts);
        if (mBean != null) {
            intent.putExtra("bean", mBean.getAiScanAdModel(mReportEvent));
        }
        mReportEvent.reportLandingOpen(mBean);
        startActivity(intent);
    }

    /**
     * The launching intent is reused as the result data with the status extra attached. Status is
     * 0 before any click, 1 after bnDetail and 2 after completion; a click after completion sets
     * it back to 1.
     */
    private void finishActivity() {
        Intent intent = getIntent();
        intent.putExtra("status", stauts);
        int code = RESULT_OK;
        setResult(code, intent);
    }

    /**
     * Short toast used for the play-first message.
     */
    private void showToast(String msg) {
        Toast.makeText(VideoActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 广告的消息事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertEvent(AdvertEvent event) {
        // A null event or a missing report object is ignored.
        if (event == null || mReportEvent == null) return;
        switch (event.getType()) {
            case 4:
                mReportEvent.report(event.getPayload());
                break;
        }
    }

    /**
     * Html消息页面的消息事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHtmlEvent(HtmlEvent event) {
        /*
         * 点击
         */
        if (event.isClick()) {
            // Only channel 3006 also runs bnDetail after the click report. Channels 3009 and 3010
            // only report a click, and any other channel reports a landing click.
            if (mReportEvent != null) {
                switch (mBean.channel) {
                    case "3009":
                        mReportEvent.reportClick(mBean);
                        break;
                    case "3006":
                        mReportEvent.reportClick(mBean);
                        bnDetail();
                        break;
                    case "3010":
                        mReportEvent.reportClick(mBean);
                        break;
                    default:
                        mReportEvent.reportLandingClick(mBean);
                        break;
                }
            }
        }
        /*
         * 关闭落地页
         */
        if (event.isClose() && mReportEvent != null) {
            // A landing close is reported only for a landing page opened by this page, and the
            // flag is cleared on every close event.
            if (isLandingPageSkip) {
                mReportEvent.reportLandingClose(mBean);
            }
            isLandingPageSkip = false;
        }
    }

    /**
     * Down and up positions are stored on the bean before normal dispatch; touches are ignored for
     * this until a bean is loaded.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mBean != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mBean.setCoordinateXY(ev, true);
                    break;
                case MotionEvent.ACTION_UP:
                    mBean.setCoordinateXY(ev, false);
                    break;
            }
        }
        // The event always continues to the normal view handling, so recording never consumes
        // touches.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * One event object is reused for every post, so its code holds the last value sent; onDestroy
     * reads it to avoid a second close event.
     */
    private RewardVideoCallbackEvent bean;

    private void sendVideoEventBus(int event) {

        // The event object is created on first use and kept for later posts.
        if (bean == null) {
            bean = new RewardVideoCallbackEvent();
        }
        bean.setCode(event);
        EventBus.getDefault().post(bean);
    }


    private View mMainLayout;
    private TextView mTvTime, mTvError;
    private ProgressBar mProgressBar;
    private ImageButton mBnClose, mBnSound;
    private ImageView mIvVideoEnd, mIvIcon;
    private View mDescLayout;
    private TextView mTvTitle, mTvDesc;
    private Button mBnDesc;
    private MyVideoView mVideoView;
    private VideoBean mBean;
    /**
     * Status sent with the result and to WebAdActivity: 0 initially, set to 1 by bnDetail and to 2
     * by onCompletion.
     */
    int stauts = 0;
}
