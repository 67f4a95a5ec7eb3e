// Stand-in for the Weex SDK, which no registry serves here: only what GbWIFIWXModule uses.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    /** Set by the engine before it calls any @JSMethod. */
    public WXSDKInstance mWXSDKInstance;
}
