/*
 * Maps a request result code to an ErrorCode. Positive codes pass through, and any other code
 * becomes NETWORK_ERROR 40003.
 */
package com.calsator.libs.e;

import com.calsator.libs.config.ErrorCode;

/**
 * 请求错误转错误码
 */
public class ErrorUtils {

    /**
     * 服务器返回的 HTTP 状态码原样带回；没有状态码（网络失败）时为 NETWORK_ERROR
     */
    public static ErrorCode toErrorCode(int code, String msg) {
        return code > 0 ? new ErrorCode(code, msg) : ErrorCode.NETWORK_ERROR;
    }
}
