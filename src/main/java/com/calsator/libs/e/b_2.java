package com.calsator.libs.e;

import android.content.Context;
import android.content.Intent;

/**
 * 拉起已安装的应用
 */
public class b_2 {

    private final Context mContext;

    private b_2(Context context) {
        mContext = context;
    }

    public static b_2 a(Context context) {
        return new b_2(context);
    }

    public void a(String packageName) {
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }
}
