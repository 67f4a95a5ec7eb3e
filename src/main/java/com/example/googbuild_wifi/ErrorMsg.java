/*
 * Pairs each failure kind with a numeric code and a Chinese text; StringUtils uses Error's code 0,
 * and the tests compare codes such as TooShort's 1001 and SysytemException's 500.
 */
package com.example.googbuild_wifi;

/**
 * Failure codes and texts sent to JS. A msg with %s is formatted with the failure's detail.
 */
public enum ErrorMsg {
    Error(0, "%s"),
    SysytemException(500, "系统异常:%s"),
    TooShort(1001, "超时时间太短"),
    MultiplePhones(1002, "多台手机同时配网,请重试"),
    CreateEsptouchTask(1003, "创建Esptouch任务失败"),
    TryManyTime(1004, "配网超时,请多试几次");

    public final int code;
    public final String msg;

    ErrorMsg(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
