/*
 * Thin wrapper over WifiManager, fetched from the application context once at construction.
 */
package com.example.googbuild_wifi.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/** Joins and scans Wi-Fi networks through the device's WifiManager. */
public class LinkWifi {
    private final WifiManager wifiManager;

    public LinkWifi(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Configures a WPA network with this SSID and password and enables it; with connect, the
     * device switches to it and leaves the others.
     */
    public void linkWifi(String ssid, String pwd, boolean connect) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects a plain-text SSID and key inside double quotes.
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + pwd + "\"";
        // addNetwork returns the new network id, or -1 when the network can't be added;
        // enableNetwork takes that id.
        wifiManager.enableNetwork(wifiManager.addNetwork(config), connect);
    }

    /** Starts a scan and returns the latest scan results; none when the device gives null. */
    public List<ScanResult> scanWifi() {
        // startScan only requests a scan; getScanResults gives the latest finished scan, which may
        // predate this request.
        wifiManager.startScan();
        List<ScanResult> results = wifiManager.getScanResults();
        return results == null ? new ArrayList<ScanResult>() : results;
    }
}
