/*
 * Subtype of BaseException that StringUtils.checkRequired throws with ErrorMsg.Error's code.
 */
package com.example.googbuild_wifi.exception;

/** A JS argument that is missing or out of range. */
public class CheckParamsException extends BaseException {
    public CheckParamsException(int code, String msg) {
        super(code, msg);
    }
}
