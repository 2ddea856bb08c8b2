/*
 * Parsed data for splash, banner, feed and app-download ads. BaseBean.parseJson fills the fields
 * from JSON keys with the same names, so renaming a field changes which key it reads.
 */
package com.calsator.libs.bean;

import com.calsator.libs.e.StringUtils;

import java.util.List;

/**
 * 闪屏、Banner、信息流、应用下载广告数据
 */
public class FlashBean extends BaseBean {

    /**
     * 1 闪屏，2 Banner，5 信息流，6 应用下载
     */
    public int advertType;
    /**
     * 5 三图，7 小图，8 视频，其他为大图
     */
    public int creativeType;
    /**
     * 展示时长（秒）
     */
    public int showDuration;
    public String imgUrl;
    public List<String> imgUrlList;
    public String title;
    public String description;
    public String logo;
    public String iconUrl;
    public String deepLink;
    /**
     * 落地页
     */
    public String ldp;
    /**
     * 下载地址
     */
    public String downUrl;
    public String videoUrl;
    public String videoConverUrl;
    /**
     * 视频时长（秒）
     */
    public String videoDuration;

    public static List<FlashBean> parseJson(String json) {
        return parseJson(json, FlashBean.class);
    }

    /**
     * 2 点击下载应用，1 其他
     */
    public int getUiType() {
        // Only downUrl decides this. Null and "" both count as no download and give 1.
        return StringUtils.isEmpty(downUrl) ? 1 : 2;
    }
}
