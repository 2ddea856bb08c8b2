/*
 * Confirmation window for an ad download: it reads the AdvertModel from EXTRA_BEAN and widens
 * itself to the screen width, centered. The second button starts ApkDownloader with that model;
 * either button closes the window.
 */
package com.calsator.libs.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.calsator.libs.R;
import com.calsator.libs.b.ApkDownloader;
import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.e.ScreenUtils;

public class DialogActivity extends Activity implements View.OnClickListener {

	public static final String EXTRA_BEAN = "bean";

	private AdvertModel model;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qys_dialog_plugin);
		// The model is null if the extra is absent and is passed to ApkDownloader as it is.
		model = (AdvertModel) getIntent().getSerializableExtra(EXTRA_BEAN);
		getWindow().setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = ScreenUtils.getScreenWidth();
		getWindow().setAttributes(lp);
		initView();
	}

	private void initView() {
		findViewById(R.id.ad_btn1_tv).setOnClickListener(this);
		findViewById(R.id.ad_btn2_tv).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.ad_btn1_tv) {
			// The first button declines, closing without downloading.
			finish();
		} else if (id == R.id.ad_btn2_tv) {
			ApkDownloader.getInstance().start(model);
			finish();
		}
	}
}
