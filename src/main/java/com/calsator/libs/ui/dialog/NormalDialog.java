/*
 * Two-button dialog with a transparent style and a title line. The getInstance factories only
 * build it and attach the listener and optional description; the caller must call show. onCreate
 * then inflates the layout and fills the title from mDesc or a default string resource. Either
 * button dismisses the dialog first and then notifies the listener, if any.
 */
package com.calsator.libs.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calsator.libs.R;

/**
 *  弹窗
 */
public class NormalDialog extends Dialog implements View.OnClickListener {

    private TextView mTvTitle;
    private TextView mBnLeft;
    private TextView mBnRight;
    private OnCallBackListener mListener;
    private String mDesc;

    /**
     * Without a description, the title falls back to the default string resource.
     */
    public static NormalDialog getInstance(Context mContext, OnCallBackListener listener) {
        NormalDialog mNormalDialog = new NormalDialog(mContext);
        mNormalDialog.mListener = listener;
        return mNormalDialog;
    }

    public static NormalDialog getInstance(Context mContext, String desc, OnCallBackListener listener) {
        NormalDialog mNormalDialog = new NormalDialog(mContext);
        mNormalDialog.mListener = listener;
        mNormalDialog.mDesc = desc;
        return mNormalDialog;
    }

    public NormalDialog(Context context) {
        super(context, R.style.qys_transparent_style_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qys_dialog_advert_normal);
        initView();
    }

    private void initView() {
        mTvTitle = findViewById(R.id.tv_title);
        mBnLeft = findViewById(R.id.bn_left);
        mBnRight = findViewById(R.id.bn_right);
        // Null and empty descriptions both count as missing and show the default string.
        if (TextUtils.isEmpty(mDesc)) {
            mTvTitle.setText(R.string.qys_dialog_video);
        } else {
            mTvTitle.setText(mDesc);
        }
        mBnLeft.setOnClickListener(this);
        mBnRight.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bn_left) {
            // The dialog is dismissed before the callback, so the listener may open another
            // dialog; a null listener is allowed.
            this.dismiss();
            if (mListener != null) mListener.onLeft();
        } else if (view.getId() == R.id.bn_right) {
            this.dismiss();
            if (mListener != null) mListener.onRight();
        }
    }

    /**
     * The left button calls onLeft and the right button calls onRight.
     */
    public interface OnCallBackListener {
        void onLeft();

        void onRight();
    }
}
