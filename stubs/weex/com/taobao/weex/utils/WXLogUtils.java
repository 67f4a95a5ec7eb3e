// Stand-in for the Weex SDK, which no registry serves here: only what GbWIFIWXModule uses.
package com.taobao.weex.utils;

import android.util.Log;

public class WXLogUtils {
    public static void w(String msg) {
        Log.w("weex", msg);
    }
}
