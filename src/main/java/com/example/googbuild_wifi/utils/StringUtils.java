/*
 * Validates required JS arguments.
 */
package com.example.googbuild_wifi.utils;

import com.example.googbuild_wifi.ErrorMsg;
import com.example.googbuild_wifi.exception.CheckParamsException;

public class StringUtils {
    /** Throws, naming the field, when value is null or empty. */
    public static void checkRequired(String value, String fieldName) throws CheckParamsException {
        if (value == null || value.isEmpty()) {
            // The code is Error's 0, and the text is the field name plus a fixed suffix, so the
            // answer names the field.
            throw new CheckParamsException(ErrorMsg.Error.code, fieldName + "不能为空");
        }
    }
}
