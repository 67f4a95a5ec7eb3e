// Stand-in for the Weex SDK, which no registry serves here: only what GbWIFIWXModule uses.
package com.taobao.weex;

import com.taobao.weex.common.WXModule;

public class WXSDKEngine {
    /** A module that the engine tells when its instance is destroyed. */
    public static abstract class DestroyableModule extends WXModule {
        /**
         * Declared here directly, whereas the public DestroyableModule gets destroy by
         * implementing the Destroyable interface.
         */
        public abstract void destroy();
    }
}
