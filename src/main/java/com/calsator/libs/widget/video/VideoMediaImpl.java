/*
 * Wraps an Android MediaPlayer so that creating, controlling and tearing down the player all run
 * on a dedicated background HandlerThread, while every listener callback is posted back to the
 * handler bound to the constructing thread. prepare first tears down any previous player, Surface
 * and thread on the old background thread, and only then posts init, which builds a fresh thread
 * and player, points it at a Surface made from the given SurfaceTexture and starts asynchronous
 * preparation. Player events go to the MyVideoListener from the constructor; start, pause,
 * progress and load errors go to the OnVideoCallbackListener passed to prepare. A Timer polls
 * playback every 120 ms and reports the played percentage only when it rises above
 * mCurrentPlayProgress, which prepare, release, completion and error reset to -1.
 */
package com.calsator.libs.widget.video;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.calsator.libs.e.a_2;

import java.util.Timer;
import java.util.TimerTask;

public class VideoMediaImpl implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener {

    private static final String TAG = VideoMediaImpl.class.getSimpleName();

    /**
     * Handler() with no Looper argument binds to the constructing thread's Looper, so this object
     * must be built on a thread that has one; every listener call is posted here.
     */
    private Handler               handler    = new Handler();// 事件处理
    private MediaPlayer           mediaPlayer; // 播放器
    private MyVideoListener       myVideoListener;
    private OnVideoCallbackListener mListener;
    protected Timer                 mPlayTimer;  //播放进度的计时器
    /**
     * Highest percent already reported; -1 means none yet, so a first tick at 0% still passes the
     * 0 > -1 check.
     */
    private int mCurrentPlayProgress = -1;
    private SurfaceTexture mSurfaceTexture; // 播放的Surface容器
    private Surface mSurface; // 播放器的Surface，拆除播放器时释放
    protected ProgressTimerTask mProgressTimerTask;  //播放进度的计时器Task

    /**
     * Background thread and handler that run every MediaPlayer call; each init replaces them and
     * each teardown quits the thread.
     */
    private Handler mMediaHandler;
    private HandlerThread mMediaHandlerThread;

    public VideoMediaImpl(MyVideoListener listener) {
        this.myVideoListener = listener;
    }

    /**
     * The previous player, thread and Surface are captured into locals before the fields change,
     * because their teardown runs later on the old thread and must not touch the new player. init
     * is posted only after that release, so the new player is created after the old one is gone.
     * If any of the three fields is missing, init runs at once.
     */
    protected void prepare(final String url, final SurfaceTexture surfaceTexture, final OnVideoCallbackListener listener) {
        resetCurrentProgress();
        cancelProgressTimer();
        //清除上一个视频
        if (mediaPlayer != null && mMediaHandler != null && mMediaHandlerThread != null) {
            final MediaPlayer tmpMediaPlayer = mediaPlayer;
            final HandlerThread tmpHandlerThread = mMediaHandlerThread;
            final Surface tmpSurface = mSurface;
            mSurfaceTexture = null;
            mMediaHandler.post(new Runnable() {
                @Override
                public void run() {
                    tmpMediaPlayer.reset();
                    tmpMediaPlayer.setSurface(null);
                    tmpMediaPlayer.release();
                    if (tmpSurface != null) {
                        tmpSurface.release();
                    }

                    // Quitting the Looper drops any control calls still queued behind this
                    // teardown on the old thread.
                    tmpHandlerThread.quit();
                    //关掉上一次视频做的操作
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            init(url, surfaceTexture, listener);
                        }
                    });
                }
            });

            // Cleared right away so start, pause and the rest skip until init's runnable assigns
            // the new player.
            mediaPlayer = null;
        } else {
            init(url, surfaceTexture, listener);
        }
    }

    /**
     * Fields are set on the calling thread, but the player is built on the new thread, so
     * mediaPlayer stays null until that runnable runs. A failure in setup, such as setDataSource
     * rejecting the url, is reported on the handler thread to both listeners.
     */
    private void init(final String url, SurfaceTexture surfaceTexture, OnVideoCallbackListener listener) {
        mSurfaceTexture = surfaceTexture;
        this.mListener = listener;
        //准备新一个视频
        mMediaHandlerThread = new HandlerThread("MyVideo");
        mMediaHandlerThread.start();
        mMediaHandler = new Handler(mMediaHandlerThread.getLooper());
        mMediaHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setLooping(false);
                    mediaPlayer.setOnCompletionListener(VideoMediaImpl.this);// 设置音频播放是否完成的监听器
                    mediaPlayer.setOnBufferingUpdateListener(VideoMediaImpl.this);// 设置媒体加载过程中的监听器
                    mediaPlayer.setOnPreparedListener(VideoMediaImpl.this);
                    mediaPlayer.setScreenOnWhilePlaying(true);
                    mediaPlayer.setOnSeekCompleteListener(VideoMediaImpl.this);
                    mediaPlayer.setOnErrorListener(VideoMediaImpl.this);
                    mediaPlayer.setOnInfoListener(VideoMediaImpl.this);
                    mediaPlayer.setOnVideoSizeChangedListener(VideoMediaImpl.this);

                    mediaPlayer.setDataSource(url);
                    // prepareAsync returns at once; onPrepared arrives later. MediaPlayer delivers
                    // its events on the Looper of the thread that created it, here the background
                    // thread, which is why each callback below re-posts to handler.
                    mediaPlayer.prepareAsync();
                    // The Surface is made from mSurfaceTexture as read on the background thread
                    // and is released along with the player on teardown.
                    mSurface = new Surface(mSurfaceTexture);
                    mediaPlayer.setSurface(mSurface);
                } catch (Exception e) {
                    final String error = e.getMessage();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (myVideoListener != null) {
                                myVideoListener.onPrepareErrorUi();
                            }
                            if (mListener != null) {
                                mListener.onError("地址加载错误:" + error);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts to the media thread with the player captured now; 1,1 is full volume on both channels
     * and 0,0 mutes.
     */
    public void setVolume(final boolean isOpen) {
        if (mMediaHandler != null && mediaPlayer != null) {
            final MediaPlayer player = mediaPlayer;
            mMediaHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isOpen) {
                        player.setVolume(1, 1);
                    } else {
                        player.setVolume(0, 0);
                    }
                }
            });
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, final int percent) {
        a_2.a(TAG, "onBufferingUpdate:" + percent);
        handler.post(new Runnable() {
            @Override
            public void run() {
                myVideoListener.onBufferingUpdate(percent);
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        a_2.a(TAG, "onCompletion");
        handler.post(new Runnable() {
            @Override
            public void run() {
                myVideoListener.onCompletion();
                cancelProgressTimer();
                resetCurrentProgress();
            }
        });
    }

    @Override
    public boolean onError(MediaPlayer player, final int what, final int extra) {
        a_2.a(TAG, "onError:" + what + "=" + extra);
        handler.post(new Runnable() {
            @Override
            public void run() {
                myVideoListener.onError(what, extra);
                cancelProgressTimer();
                resetCurrentProgress();
            }
        });
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer player, final int what, final int extra) {
        a_2.a(TAG, "onInfo:" + what + "=" + extra);
        handler.post(new Runnable() {
            @Override
            public void run() {
                myVideoListener.onInfo(what, extra);
            }
        });
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        a_2.a(TAG, "onPrepared");
        handler.post(new Runnable() {
            @Override
            public void run() {
                myVideoListener.onPrepared();
            }
        });
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        a_2.a(TAG, "onSeekComplete");
        handler.post(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer player, final int width, final int height) {
        a_2.a(TAG, "onVideoSizeChanged:" + width + "=" + height);
        handler.post(new Runnable() {
            @Override
            public void run() {
                myVideoListener.onVideoSizeChanged(width, height);
            }
        });
    }

    public boolean isPlaying() {
        return (mediaPlayer != null && (mediaPlayer.isPlaying()));
    }

    /**
     * Converts milliseconds to whole seconds by truncation, e.g. 125900 ms gives 125; returns 0
     * with no player.
     */
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition() / 1000;
        }
        return 0;
    }

    public int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration() / 1000;
        }
        return 0;
    }

    /**
     * The timer and onStart are posted to the handler before player.start runs, but ticks check
     * isPlaying, so they report nothing until playback has actually begun.
     */
    public void start() {
        if (mediaPlayer != null && mMediaHandler != null && mMediaHandlerThread != null) {
            final MediaPlayer player = mediaPlayer;
            mMediaHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            startProgressTimer();
                            if (mListener != null) {
                                mListener.onStart();
                            }
                        }
                    });
                    player.start();
                }
            });
        }
    }

    /**
     * Reverse order from start: the player pauses first, then the timer is cancelled and onPause
     * is sent on the handler thread.
     */
    protected void pause() {
        if (mediaPlayer != null && mMediaHandler != null && mMediaHandlerThread != null) {
            final MediaPlayer player = mediaPlayer;
            mMediaHandler.post(new Runnable() {
                @Override
                public void run() {
                    player.pause();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cancelProgressTimer();
                            if (mListener != null) {
                                mListener.onPause();
                            }
                        }
                    });

                }
            });
        }
    }

    /**
     * Cancels the timer from the media thread and sends no callback; the progress mark is left as
     * it was.
     */
    protected void stop() {
        if (mediaPlayer != null && mMediaHandler != null && mMediaHandlerThread != null) {
            final MediaPlayer player = mediaPlayer;
            mMediaHandler.post(new Runnable() {
                @Override
                public void run() {
                    cancelProgressTimer();
                    player.stop();
                }
            });
        }
    }

    /**
     * Same teardown as prepare without creating a new player; all posts still pending on handler
     * are removed, so queued listener callbacks and progress updates from the old player are
     * dropped.
     */
    protected void release() {
        resetCurrentProgress();
        cancelProgressTimer();
        if (mediaPlayer != null && mMediaHandler != null && mMediaHandlerThread != null) {
            final MediaPlayer tmpMediaPlayer = mediaPlayer;
            final HandlerThread tmpHandlerThread = mMediaHandlerThread;
            final Surface tmpSurface = mSurface;
            mSurfaceTexture = null;
            mMediaHandler.post(new Runnable() {
                @Override
                public void run() {
                    tmpMediaPlayer.reset();
                    tmpMediaPlayer.setSurface(null);
                    tmpMediaPlayer.release();
                    if (tmpSurface != null) {
                        tmpSurface.release();
                    }

                    tmpHandlerThread.quit();
                }
            });
            handler.removeCallbacksAndMessages(null);
            mediaPlayer = null;
        }
    }

    /**
     * A cancelled Timer cannot schedule again, so each start creates a new one after cancelling
     * the old, keeping a single timer. The first tick runs immediately, then every 120 ms.
     */
    public void startProgressTimer() {
        cancelProgressTimer();
        mPlayTimer = new Timer();
        mProgressTimerTask = new ProgressTimerTask();
        mPlayTimer.schedule(mProgressTimerTask, 0, 120);
    }

    /**
     * Cancels without clearing the fields, so it can be called repeatedly and before any timer
     * exists.
     */
    public void cancelProgressTimer() {
        if (mPlayTimer != null) {
            mPlayTimer.cancel();
        }
        if (mProgressTimerTask != null) {
            mProgressTimerTask.cancel();
        }

    }

    private void resetCurrentProgress() {
        mCurrentPlayProgress = -1;
    }


    /**
     * Runs on the Timer's own thread, not on the media thread or the handler thread.
     */
    public class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            // prepare and release clear the field and release the player on other threads, so each
            // tick reads one player, and one released while the tick reads it ends the tick.
            final MediaPlayer player = mediaPlayer;
            try {
                if (player != null && player.isPlaying()) {
                    final int total = player.getDuration();
                    // A duration of 0 or -1 (unknown) would make the percentage meaningless, so
                    // that tick is skipped.
                    if (total < 1) {
                        return;
                    }
                    final int position = player.getCurrentPosition();
                    // Example: position 45300 ms of 120000 ms gives 4530000 / 120000 = 37.75,
                    // rounded to 38.
                    final int percent = Math.round(position * 1f * 100f / total);
                    // Only rises are reported; after seeking backwards nothing is sent until
                    // playback passes the earlier mark.
                    if (percent > mCurrentPlayProgress) {
                        mCurrentPlayProgress = percent;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    // Example: total 120000 and position 45300 give 120 and 45
                                    // seconds, so 75 seconds left.
                                    int totalSecond = total / 1000;
                                    int positionSecond = position / 1000;
                                    int leftSecond = totalSecond - positionSecond;
                                    // Reads the field when the runnable runs, which can be newer
                                    // than the percent this tick computed.
                                    mListener.onProgress(mCurrentPlayProgress, leftSecond, totalSecond);
                                }
                            }
                        });
                    }
                }
            } catch (IllegalStateException e) {
                // Released during this tick: there is no progress left to report.
            }
        }
    }
}
