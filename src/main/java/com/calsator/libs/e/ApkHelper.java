/*
 * Launches an installed app by package name through the wrapped context. When the package has no
 * launch intent, openApp does nothing.
 */
package com.calsator.libs.e;

import android.content.Context;
import android.content.Intent;

/**
 * 拉起已安装的应用
 */
public class ApkHelper {

    private final Context mContext;

    private ApkHelper(Context context) {
        mContext = context;
    }

    public static ApkHelper with(Context context) {
        return new ApkHelper(context);
    }

    public void openApp(String packageName) {
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // NEW_TASK lets this work with a context that is not an Activity, such as the
            // Application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }
}
