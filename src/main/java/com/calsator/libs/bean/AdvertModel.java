/*
 * Carries the url to download, the package to open and the ad type that download and report events
 * are tagged with. It is Serializable so it can travel as an Intent extra.
 */
package com.calsator.libs.bean;

import java.io.Serializable;

/**
 * 下载和拉起应用所需的广告信息
 */
public class AdvertModel implements Serializable {

    public String url;
    public String appPackageName;
    public int advertType;

    public AdvertModel(String url, String appPackageName, int advertType) {
        this.url = url;
        this.appPackageName = appPackageName;
        this.advertType = advertType;
    }
}
