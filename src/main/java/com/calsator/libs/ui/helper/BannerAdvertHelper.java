/*
 * Requests a banner through AdRequest, acting as its RequestCallback, and keeps the first parsed
 * FlashBean that has an image URL. For that bean it reports a show and passes the image URL to the
 * listener; any other outcome calls onFail. mBean and mReportEvent are set only by a successful
 * response, so clickAdvert and the touch listener do nothing before one. The touch listener
 * records down and up coordinates on the bean; clickAdvert reports the click and whether a deep
 * link could be followed.
 */
package com.calsator.libs.ui.helper;

import android.app.Application;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.calsator.libs.QYSdk;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.e.JumpUtils;
import com.calsator.libs.e.StringUtils;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.request.AdRequest;
import com.calsator.libs.request.RequestCallback;
import com.calsator.libs.service.BannerService;

import java.io.Serializable;
import java.util.List;

public class BannerAdvertHelper implements RequestCallback, Serializable {

    private FlashBean mBean;
    private FlashReportEvent mReportEvent;
    private BannerAdvertHelperListener mListener;

    /**
     * Requests with width and height 0, unlike the sized overload.
     */
    public void load(String codeId, String activatedId, ImageView imageView, BannerAdvertHelperListener helperListener) {
        mListener = helperListener;
        // The touch listener is attached before the request, so touches made while the request is
        // pending are ignored.
        reportTouchListener(imageView);
        AdRequest.getInstance().requestBanner(codeId, activatedId, 0, 0, this);
    }

    public void load(String codeId, String activatedId, ImageView imageView, BannerAdvertHelperListener helperListener, int width, int height){
        mListener = helperListener;
        reportTouchListener(imageView);
        AdRequest.getInstance().requestBanner(codeId, activatedId, width, height, this);
    }

    public void clickAdvert() {
        if (mBean != null && mReportEvent != null) {
            Application application = QYSdk.getAppContext();
            mReportEvent.reportClick(mBean);
            // If JumpUtils says the deep link can open, jump and report success only when deepLink
            // is non-empty; otherwise only a failure is reported.
            if (JumpUtils.canOpenDeepLink(application, mBean.deepLink)) {
                JumpUtils.jump(application, mBean, mReportEvent, BannerService.class);
                if (!StringUtils.isEmpty(mBean.deepLink)) {
                    mReportEvent.reportDeepLinkSuccess(mBean);
                }
            } else {
                mReportEvent.reportDeepLinkFailed(mBean);
            }
        }
    }

    @Override
    public void onSuccess(int type, String result) {
        // Only the first parsed bean is used; further entries are ignored.
        List<FlashBean> list = FlashBean.parseJson(result);
        if (list != null && !list.isEmpty()) {
            mBean = list.get(0);
            if (mBean != null && !TextUtils.isEmpty(mBean.imgUrl)){
                // The advert type is set to 2 before the report event is built from it.
                mBean.advertType = 2;
                mReportEvent = new FlashReportEvent(mBean.advertType);
                mReportEvent.reportShow(mBean);
                onSuccess(mBean.imgUrl);
                return;
            }
        }
        // Reached for a null or empty list, a null first bean, or an empty image URL.
        onFail();
    }

    @Override
    public void onError(int type, int code, String err) {
        onFail();
    }

    private void onSuccess(String path) {
        if (mListener != null) mListener.onSuccess(path);
    }

    private void onFail() {
        if (mListener != null) mListener.onFail();
    }

    public void reportTouchListener(View v) {
        if (v == null) return;
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets click handling on the view still run after the coordinates
                // are recorded.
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
                return false;
            }
        });
    }
}
