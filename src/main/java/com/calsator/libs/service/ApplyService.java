package com.calsator.libs.service;

/**
 * 应用下载广告的下载服务
 */
public class ApplyService extends BaseAdService {
}
