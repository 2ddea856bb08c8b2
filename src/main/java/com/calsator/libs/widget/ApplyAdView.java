/*
 * Requests one app-download ad, shows its icon, title and description, and starts the download
 * when the button is tapped. start() stores the listener and asks AdRequest for the ad, with this
 * view as the callback. onSuccess keeps the first parsed bean, sets its type to 6, builds the
 * report object and shows the layout. Tapping the button reports the click and hands the bean to
 * JumpUtils with ApplyService. EventBus download events of type 6 then change the button text and
 * state, and advert events of type 6 go to the report object.
 */
package com.calsator.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.e.JumpUtils;
import com.calsator.libs.e.StringUtils;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.event.DownInstallEvent;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.request.AdRequest;
import com.calsator.libs.request.RequestCallback;
import com.calsator.libs.service.ApplyService;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * description Native 应用下载广告视图
 */
public class ApplyAdView extends RelativeLayout implements View.OnClickListener, RequestCallback {

    private Context mContext;
    private OnApplyListenr mListener;
    private View mLayoutMain;
    private ImageView mIvIcon;
    private TextView mTvTitle, mTvDesc;
    private Button mBnDown;
    /**
     * Stays null until a response parses; while it is null, showData reports an error and both
     * bnDown and onAdvertEvent do nothing.
     */
    private FlashReportEvent mReportEvent;
    private FlashBean mBean;

    public ApplyAdView(Context context) {
        super(context);
    }

    public ApplyAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ApplyAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.mContext = context;
        //注册事件分发
        EventBus.getDefault().register(this);
        //加载布局
        LayoutInflater.from(context).inflate(R.layout.qys_apply_view, this);
        //id
        mLayoutMain = findViewById(R.id.layout_main);
        mIvIcon = findViewById(R.id.iv_appIcon);
        mTvTitle = findViewById(R.id.tv_appName);
        mTvDesc = findViewById(R.id.tv_describe);
        mBnDown = findViewById(R.id.btn_download);
        mLayoutMain.setVisibility(View.GONE);
        //按钮点击监听
        mBnDown.setOnClickListener(this);
    }

    /**
     * The listener is stored before the request, so a failed request or an empty parse can reach
     * it through error().
     */
    public void start(String appId, String advertId, OnApplyListenr listener) {
        this.mListener = listener;
        AdRequest.getInstance().requestFlash(appId, advertId, this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_download) {
            bnDown();
        }
    }

    @Override
    public void onSuccess(int id, String response) {
        List<FlashBean> list = FlashBean.parseJson(response);
        // A null or empty parse is treated the same as a request error.
        if (list == null || list.isEmpty()) {
            error();
            return;
        }
        // Only the first ad is used. Its type is set to 6 so that the report object and the type
        // filters in both event handlers match this view.
        mBean = list.get(0);
        mBean.advertType = 6;
        mReportEvent = new FlashReportEvent(mBean.advertType);
        showData();
    }

    @Override
    public void onError(int id, int errorCode, String error) {
        error();
    }

    private void showData() {
        if (mBean == null || mReportEvent == null) {
            error();
            return;
        }
        //展示上报
        mReportEvent.reportShow(mBean);
        //show view
        mLayoutMain.setVisibility(VISIBLE);
        //app信息
        mTvTitle.setText(StringUtils.nullToEmpty(mBean.title));
        mTvDesc.setText(StringUtils.nullToEmpty(mBean.description));
        Glide.with(this).load(mBean.logo).into(mIvIcon);
    }

    /**
     * The listener hears only about failure; a successful show has no callback.
     */
    private void error() {
        if (mListener != null) {
            mListener.onError();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        com.calsator.libs.e.a_2.a("dev", "onDetachedFromWindow");
        // Pairs with the register call in initView, so a detached view stops getting bus events.
        EventBus.getDefault().unregister(this);
    }

    private void bnDown() {
        if (mBean == null || mReportEvent == null) {
            return;
        }
        // The button is disabled before the hand-off so repeated taps cannot start it again;
        // onDownEvent enables it again on status 4, 5 or 7.
        isAbleClick(false);
        //点击事件上报
        mReportEvent.reportClick(mBean);
        //开始下载
        JumpUtils.jump(mContext, mBean, mReportEvent, ApplyService.class);
    }

    /**
     * Runs on the main thread because it edits views. Events for any type other than 6 are
     * dropped, so other ad views on the same bus leave this button alone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownEvent(DownInstallEvent event) {
        if (event == null) {
            return;
        }
        if (event.getAdType() != 6) {
            return;
        }
        int status = event.getStatus();
        com.calsator.libs.e.a_2.a("dev", "onDownEvent:" + status);
        // Status 3 disables the button, 4 shows "安装" and enables it, and 5 and 7 hide the whole ad
        // but enable the button. Status 8 writes the progress (42 becomes "42%") and leaves the
        // enabled state as it is; any other status does nothing.
        if (status == 3) {
            //下载中
            mBnDown.setText("正在下载");
            isAbleClick(false);
        } else if (status == 4) {
            //可安装
            mBnDown.setText("安装");
            isAbleClick(true);
        } else if (status == 5) {
            mLayoutMain.setVisibility(GONE);
            isAbleClick(true);
        } else if (status == 7) {
            mLayoutMain.setVisibility(GONE);
            isAbleClick(true);
        } else if (status == 8) {
            //更新进度
            mBnDown.setText(event.getProgress() + "%");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertEvent(AdvertEvent event) {
        if (event == null || mReportEvent == null) {
            return;
        }
        if (event.getType() != 6) {
            return;
        }
        // Payloads are forwarded only for type-6 events, and only after an ad has loaded.
        mReportEvent.report(event.getPayload());
    }

    /**
     * Enabled and clickable are always set together, so the button never ends up in a mixed state.
     */
    private void isAbleClick(boolean isAble) {
        if (isAble) {
            mBnDown.setEnabled(true);
            mBnDown.setClickable(true);
        } else {
            mBnDown.setEnabled(false);
            mBnDown.setClickable(false);
        }
    }

    public interface OnApplyListenr {
        void onError();

    }

}
