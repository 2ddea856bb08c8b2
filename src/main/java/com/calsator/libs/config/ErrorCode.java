/*
 * Immutable pairs of code and message passed to host listeners. The three constants cover no fill,
 * image load failure and network failure, and ErrorUtils builds others from HTTP status codes.
 */
package com.calsator.libs.config;

/**
 * 回调给宿主的错误码
 */
public class ErrorCode {

    public static final ErrorCode NO_DATA = new ErrorCode(40001, "暂无广告");
    public static final ErrorCode IMAGE_ERROR = new ErrorCode(40002, "图片加载失败");
    public static final ErrorCode NETWORK_ERROR = new ErrorCode(40003, "网络请求失败");

    private final int code;
    private final String message;

    public ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
