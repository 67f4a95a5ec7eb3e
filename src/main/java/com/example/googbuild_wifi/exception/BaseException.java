/*
 * Checked exception carrying a numeric code beside its text; getMsg returns the same text as
 * getMessage, and ErrorMsg supplies the usual codes.
 */
package com.example.googbuild_wifi.exception;

/** A failure with the code and text that are sent to JS. */
public class BaseException extends Exception {
    private final int code;
    private final String msg;

    public BaseException(int code, String msg) {
        super(msg);
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
