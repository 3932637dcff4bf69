/*
 * Generic response envelope with a numeric code, a message and a payload. ok() builds the success
 * form with code 20000, which the tests treat as success.
 */
package com.lx.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Result<T> {

    private int code;
    private String message;
    private T data;

    public Result(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static <T> Result<T> ok() {
        return ok(null);
    }

    public static <T> Result<T> ok(T data) {
        Result<T> result = new Result<>(20000, "成功");
        result.setData(data);
        return result;
    }
}
