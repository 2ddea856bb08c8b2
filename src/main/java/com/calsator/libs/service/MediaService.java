package com.calsator.libs.service;

/**
 * 信息流广告的下载服务
 */
public class MediaService extends BaseAdService {
}
