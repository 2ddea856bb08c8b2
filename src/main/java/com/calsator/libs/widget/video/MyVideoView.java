/*
 * A FrameLayout that plays a video from a URL on a TextureView, with a progress spinner, a cover
 * image and a start icon layered around it. load() hands the URL to VideoMediaImpl at once if a
 * SurfaceTexture is already held; otherwise it sets isLoad, and onSurfaceTextureAvailable prepares
 * the video when the surface arrives. VideoMediaImpl reports back through the MyVideoListener
 * callbacks, which hide the spinner and cover, start playback and pass completion, errors and
 * clicks on to the caller's OnVideoCallbackListener. The host must forward its lifecycle: onPause
 * and onResume keep isPause and isResumePlay so playback resumes only if it had been running, and
 * onDestroy frees player and surface.
 */
package com.calsator.libs.widget.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.calsator.libs.R;
import com.calsator.libs.e.a_2;

public class MyVideoView extends FrameLayout implements View.OnClickListener, MyVideoListener {

    private final String TAG = MyVideoView.class.getSimpleName();

    private Context mContext;

    private MyTextureView mTextureView;

    /**
     * The first surface the TextureView delivered; it survives TextureView detach because
     * onSurfaceTextureDestroyed returns false, and is put back when the view becomes available
     * again.
     */
    private SurfaceTexture mSurfaceTexture;

    /**
     * Set when load() is called before any surface exists, so the surface callback knows a prepare
     * is still owed.
     */
    private boolean isLoad = false;

    /**
     * True when onResume should restart playback: set by onPause while playing or by onPrepared
     * while paused, and cleared by onCompletion.
     */
    private boolean isResumePlay = false;

    /**
     * Mirrors the host's paused state so onPrepared does not start a video that finished preparing
     * in the background.
     */
    private boolean isPause = false;

    private String mVideoUrl;

    private OnVideoCallbackListener mListener;

    private ProgressBar mProgressBar;

    private ImageView mIvConver;

    private VideoMediaImpl mVideoMediaImpl;

    private ImageView mIvStart;

    private FrameLayout mVideoContainer;

    public MyVideoView(@NonNull Context context) {
        super(context);
        initView(context, null);
    }

    public MyVideoView(@NonNull Context context, @Nullable AttributeSet attr) {
        super(context, attr);
        initView(context, attr);
    }

    public MyVideoView(@NonNull Context context, @Nullable AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        initView(context, attr);
    }

    private void initView(Context context, AttributeSet attr) {
        a_2.a(TAG, "initView");
        mContext = context;
        View.inflate(mContext, R.layout.qys_my_video_view, this);
        mTextureView = findViewById(R.id.v_texture);
        mProgressBar = findViewById(R.id.v_progress);
        mIvConver = findViewById(R.id.iv_conver);
        mVideoContainer = findViewById(R.id.video_container);
        mIvStart = findViewById(R.id.bn_start);
        // The start icon only appears once playback has been paused.
        mIvStart.setVisibility(View.GONE);
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        mVideoContainer.setOnClickListener(this);
        // This view is passed in as the MyVideoListener, so every player event comes back to the
        // callbacks below.
        mVideoMediaImpl = new VideoMediaImpl(this);
    }

    public void load(String videoUrl, OnVideoCallbackListener listener) {
        mListener = listener;
        mVideoUrl = videoUrl;
        mProgressBar.setVisibility(View.VISIBLE);
        // Without a surface the player has nothing to render to, so preparing is deferred to
        // onSurfaceTextureAvailable.
        if (mSurfaceTexture != null) {
            isLoad = false;
            mVideoMediaImpl.prepare(mVideoUrl, mSurfaceTexture, mListener);
        } else {
            isLoad = true;
        }
    }

    public ImageView getConverView() {
        return mIvConver;
    }

    public void start() {
        // Avoids calling start on a player that is already playing.
        if (mVideoMediaImpl.isPlaying()!=true){
            mIvStart.setVisibility(GONE);
            mVideoMediaImpl.start();
        }
    }

    public void onResume() {
        isPause = false;
        // Restarts only what onPause or onPrepared recorded as interrupted; a video that was
        // stopped or had completed stays stopped.
        if (isResumePlay && mVideoMediaImpl.isPlaying() != true) {
            start();
        }
    }

    public boolean isPlaying(){
        return mVideoMediaImpl.isPlaying();
    }

    /**
     * Records whether playback was running so onResume only restarts video the user was watching,
     * and shows the start icon while paused; a video prepared while paused waits for onResume.
     */
    public void onPause() {
        isPause = true;
        if (mVideoMediaImpl.isPlaying() == true) {
            isResumePlay = true;
            mIvStart.setVisibility(VISIBLE);
            mVideoMediaImpl.pause();
        } else {
            isResumePlay = false;
        }
    }

    public void isOpenSound(boolean isOpen) {
        mVideoMediaImpl.setVolume(isOpen);
    }

    /**
     * The player and the surface, which this view owns (see onSurfaceTextureDestroyed), are
     * released, so a later load would wait for a new surface.
     */
    public void onDestroy() {
        mVideoMediaImpl.release();
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            a_2.a(TAG, "onSurfaceTextureAvailable");
            // On later availability, such as after the view is reattached, the saved texture is
            // handed back to the TextureView so the player keeps drawing to the same surface
            // instead of being given a new one.
            if (mSurfaceTexture == null) {
                mSurfaceTexture = surface;
                if (isLoad) {
                    mVideoMediaImpl.prepare(mVideoUrl, mSurfaceTexture, mListener);
                }
            } else {
                mTextureView.setSurfaceTexture(mSurfaceTexture);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            a_2.a(TAG, "onSurfaceTextureSizeChanged:" + width + "=" + height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            a_2.a(TAG, "onSurfaceTextureDestroyed");
            // Returning false keeps the SurfaceTexture alive after the view detaches; it is
            // released in onDestroy instead.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    @Override
    public void onPrepareErrorUi() {
        mProgressBar.setVisibility(GONE);
    }

    @Override
    public void onBufferingUpdate(int percent) {
        a_2.a(TAG, "onBufferingUpdate:" + percent + "=" + Thread.currentThread().getName());
    }

    @Override
    public void onCompletion() {
        a_2.a(TAG, "onCompletion:");
        // A finished video must not be restarted by the next onResume.
        isResumePlay = false;
        if (mListener != null) {
            mListener.onCompletion();
        }
    }

    @Override
    public void onError(int what, int extra) {
        a_2.a(TAG, "onError:" + what + "=" + extra);
        // The player is released on any error, so a new load is needed to play again; the caller
        // receives a fixed message rather than the codes.
        mVideoMediaImpl.release();
        mProgressBar.setVisibility(GONE);
        if (mListener != null) {
            mListener.onError("播放异常");
        }
    }

    @Override
    public void onInfo(int what, int extra) {
        a_2.a(TAG, "onInfo:" + what);
    }

    /**
     * Playback begins automatically once prepared, unless the host is paused, when it waits for
     * onResume; the cover image and spinner are hidden first so the first frame is visible.
     */
    @Override
    public void onPrepared() {
        a_2.a(TAG, "onPrepared:" + Thread.currentThread().getName());
        mIvConver.setVisibility(GONE);
        mProgressBar.setVisibility(GONE);
        if (isPause) {
            isResumePlay = true;
            mIvStart.setVisibility(VISIBLE);
        } else if (mVideoMediaImpl.isPlaying() != true) {
            mVideoMediaImpl.start();
        }
    }

    @Override
    public void onSeekComplete() {
        a_2.a(TAG, "onSeekComplete");
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        a_2.a(TAG, "onVideoSizeChanged:" + width + "=" + height);
        if (mTextureView != null) {
            // Passes the decoded frame size on to MyTextureView whenever the player reports it.
            mTextureView.setVideoSize(width, height);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.video_container) {
            bnVideo();
        }
    }

    private void bnVideo() {
        // Taps are ignored while the spinner shows, that is from load() until onPrepared or an
        // error hides it.
        if (mProgressBar.getVisibility() != View.GONE) {
            return;
        }
        if (mListener != null) {
            mListener.onClick();
        }
    }
}
