/*
 * Callback that EsptouchTask invokes once for each newly seen device BSSID.
 */
package com.example.googbuild_wifi.esptouch;

public interface IEsptouchListener {
    /** Called on the sending thread as each device answers. */
    void onEsptouchResultAdded(IEsptouchResult result);
}
