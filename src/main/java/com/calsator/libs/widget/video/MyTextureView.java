/*
 * A TextureView that, once it has a video size, measures itself as the largest box with the
 * video's aspect ratio that fits the space offered. Until then it measures like a plain view.
 */
package com.calsator.libs.widget.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * 按视频宽高比测量的 TextureView
 */
public class MyTextureView extends TextureView {

    private int mVideoWidth;
    private int mVideoHeight;

    public MyTextureView(Context context) {
        super(context);
    }

    public MyTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // 在可用区域内保持视频宽高比
            if (mVideoWidth * height > width * mVideoHeight) {
                // Example: a 160x90 video in a 320x320 space gives 160*320 > 320*90, so height
                // becomes 320*90/160 = 180 and the view measures 320x180.
                height = width * mVideoHeight / mVideoWidth;
            } else {
                width = height * mVideoWidth / mVideoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
