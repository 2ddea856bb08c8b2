/*
 * Checks whether a package is installed by asking the PackageManager for its info.
 */
package com.calsator.libs.e;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用安装状态
 */
public class AppUtils {

    /**
     * 包名对应的应用是否已安装
     */
    public static boolean isInstalled(Context context, String packageName) {
        // A null or empty name returns false without querying the PackageManager.
        if (StringUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
