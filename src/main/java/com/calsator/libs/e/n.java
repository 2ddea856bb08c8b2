package com.calsator.libs.e;

import android.content.res.Resources;

/**
 * 屏幕尺寸
 */
public class n {

    /**
     * 屏幕宽（px）
     */
    public static int a() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * 屏幕高（px）
     */
    public static int b() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * dp 转 px
     */
    public static int a(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
