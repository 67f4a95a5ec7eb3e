/*
 * Read-only view of one Esptouch outcome; EsptouchResult is the implementation that EsptouchTask
 * returns.
 */
package com.example.googbuild_wifi.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
    boolean isSuc();

    boolean isCancelled();

    /** The device's BSSID as 12 upper-case hex digits. */
    String getBssid();

    InetAddress getInetAddress();
}
