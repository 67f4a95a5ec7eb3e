// Stand-in for the Weex SDK, which no registry serves here: only what GbWIFIWXModule uses.
package com.taobao.weex.bridge;

/** A JavaScript function handed to a module method. */
public interface JSCallback {
    /** Calls the function with data and keeps it for further calls. */
    void invokeAndKeepAlive(Object data);
}
