/*
 * Fixed failure codes 50014 to 50017 with default messages. Each call builds a new Result, and
 * setMessage keeps the code but swaps the text without touching the constant.
 */
package com.lx.utils.constant;

import com.lx.entity.Result;

public enum DefaultResult {

    TOKERPAST(50014, "未登录或登录已过期!"),
    IP_LIMIT(50015, "调用IP受限!"),
    ACCESSERROR(50016, "用户类型无权访问!"),
    CALL_LIMIT(50017, "调用次数超过限制!");

    private final int code;
    private final String message;

    DefaultResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public Result getResult() {
        return new Result(code, message);
    }

    public Result setMessage(String message) {
        return new Result(code, message);
    }
}
