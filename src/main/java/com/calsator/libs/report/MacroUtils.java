/*
 * Fills placeholders in a tracking url from a bean's recorded click position and view size.
 */
package com.calsator.libs.report;

import com.calsator.libs.bean.BaseBean;

/**
 * 链接宏替换：点击坐标（视图内）和视图宽高
 */
public class MacroUtils {

    public static String replace(String url, BaseBean bean) {
        if (url == null || bean == null) {
            return url;
        }
        // Only view-relative coordinates are used, truncated to int, and unset values become 0.
        // For example, view_down_x 120.7 and width 640 turn "x=__DOWN_X__&w=__WIDTH__" into
        // "x=120&w=640".
        return url.replace("__DOWN_X__", String.valueOf((int) bean.view_down_x))
                .replace("__DOWN_Y__", String.valueOf((int) bean.view_down_y))
                .replace("__UP_X__", String.valueOf((int) bean.view_up_x))
                .replace("__UP_Y__", String.valueOf((int) bean.view_up_y))
                .replace("__WIDTH__", String.valueOf(bean.view_width))
                .replace("__HEIGHT__", String.valueOf(bean.view_height));
    }
}
