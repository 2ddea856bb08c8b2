/*
 * The callback set for player events. onError and onInfo carry a what/extra integer pair, as in
 * Android's MediaPlayer listeners.
 */
package com.calsator.libs.widget.video;

/**
 * 播放器事件，VideoMediaImpl 在主线程回调给 MyVideoView
 */
public interface MyVideoListener {

    void onPrepareErrorUi();

    void onBufferingUpdate(int percent);

    void onCompletion();

    void onError(int what, int extra);

    void onInfo(int what, int extra);

    void onPrepared();

    void onSeekComplete();

    void onVideoSizeChanged(int width, int height);
}
