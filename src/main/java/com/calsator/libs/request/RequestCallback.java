package com.calsator.libs.request;

/**
 * 请求结果回调，在主线程
 */
public interface RequestCallback {

    /**
     * Both methods carry requestType so one callback can tell several requests apart.
     */
    void onSuccess(int requestType, String result);

    /**
     * @param code HTTP 状态码，网络失败时为 -1
     */
    void onError(int requestType, int code, String err);
}
