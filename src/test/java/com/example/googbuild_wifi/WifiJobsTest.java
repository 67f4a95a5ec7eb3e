/*
 * Checks the module's plain Wi-Fi and network JS methods against Robolectric's shadowed system
 * services. Each test arranges state on the shared WifiManager and ConnectivityManager, calls a
 * method through JsExample.call, and answer() demands exactly one reply. The nested shadow class
 * changes getConfiguredNetworks only for the test that installs it through @Config.
 */
package com.example.googbuild_wifi;

import static com.example.googbuild_wifi.JsExample.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiJobsTest {
    /**
     * A fresh module per test, since JUnit makes a new instance for each test method.
     */
    private final GbWIFIWXModule module = JsExample.newModule();
    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final ConnectivityManager connectivity =
            (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    /**
     * Fails unless exactly one answer came, catching both silence and duplicate replies.
     */
    private JSONObject answer(String name, String json) throws Exception {
        List<JSONObject> answers = call(module, name, json, true);
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    private static NetworkInfo network(int type, int subtype) {
        // A connected NetworkInfo of the given type and subtype; the subtype name is set
        // separately where it matters.
        return ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, subtype, true, State.CONNECTED);
    }

    @Test
    public void openWifiTurnsItOnAndStatusSays3() throws Exception {
        wifi.setWifiEnabled(false);
        JSONObject answer = answer("openWifi", null);
        assertEquals(1, answer.getIntValue("code"));
        assertEquals("操作成功", answer.getString("massage"));
        assertTrue(wifi.isWifiEnabled());
        // Status 3 here and 1 below match WifiManager.WIFI_STATE_ENABLED and WIFI_STATE_DISABLED.
        assertEquals(3, answer("getWifiStatus", null).getIntValue("status"));
    }

    @Test
    public void closeWifiTurnsItOffAndStatusSays1() throws Exception {
        wifi.setWifiEnabled(true);
        assertEquals(1, answer("closeWifi", null).getIntValue("code"));
        assertFalse(wifi.isWifiEnabled());
        assertEquals(1, answer("getWifiStatus", null).getIntValue("status"));
    }

    @Test
    public void failureAnswersWithItsLineTag() throws Exception {
        // With no context the call fails, and the answer carries SysytemException's code 500 and
        // its text after a fixed numeric prefix.
        module.mWXSDKInstance = new WXSDKInstance(null);
        JSONObject answer = answer("openWifi", null);
        assertEquals(ErrorMsg.SysytemException.code, answer.getIntValue("code"));
        assertTrue(answer.getString("massage").startsWith("79:系统异常:"));
    }

    @Test
    public void networkTypeFollowsItsTable() throws Exception {
        // No active network gives type 0.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(0, answer("getNetWorkType", null).getIntValue("type"));
        // Rows hold connectivity type, subtype, subtype name, Wi-Fi frequency and expected answer;
        // a 2.4 GHz frequency gives 6, a 5 GHz one 7, and Ethernet, type 9, gives 0.
        Object[][] cases = {
                {1, 0, "", 2437, 6}, {1, 0, "", 5180, 7}, {0, 2, "EDGE", 0, 2}, {0, 3, "UMTS", 0, 3},
                {0, 13, "LTE", 0, 4}, {0, 17, "WCDMA", 0, 3}, {0, 18, "IWLAN", 0, 4}, {9, 0, "", 0, 0}};
        for (Object[] c : cases) {
            NetworkInfo network = network((int) c[0], (int) c[1]);
            network.setSubtype((int) c[1], (String) c[2]);
            shadowOf(connectivity).setActiveNetworkInfo(network);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setFrequency((int) c[3]);
            // Every row replaces the Wi-Fi connection info, so its frequency applies to that row
            // alone.
            shadowOf(wifi).setConnectionInfo(info);
            assertEquals(Arrays.toString(c), c[4], answer("getNetWorkType", null).getIntValue("type"));
        }
    }

    @Test
    public void wifiNameTriesItsFallbacksAndStripsQuotes() throws Exception {
        // Network id 7 matches no configured network yet, so the first lookup finds no name.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(7);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo active = network(1, 0);
        shadowOf(connectivity).setActiveNetworkInfo(active);
        NetworkInfo wifiNetwork = network(1, 0);
        shadowOf(connectivity).setNetworkInfo(1, wifiNetwork);

        JSONObject none = answer("getWiFiName", null);
        assertEquals("", none.getString("ssid"));
        assertTrue(none.containsKey("msg"));

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"Configured\"";
        config.networkId = wifi.addNetwork(config);
        shadowOf(info).setNetworkId(config.networkId);
        assertEquals("Configured", answer("getWiFiName", null).getString("ssid"));
        // Each step adds a source that outranks the previous one: configured list, then Wi-Fi
        // network extra info, then active network extra info, then WifiInfo's SSID.
        wifiNetwork.setExtraInfo("\"WifiExtra\"");
        assertEquals("WifiExtra", answer("getWiFiName", null).getString("ssid"));
        // Surrounding spaces and quotes are both removed.
        active.setExtraInfo(" \"ActiveExtra\" ");
        assertEquals("ActiveExtra", answer("getWiFiName", null).getString("ssid"));
        shadowOf(info).setSSID("Home");
        JSONObject found = answer("getWiFiName", null);
        assertEquals("Home", found.getString("ssid"));
        // msg appears only while the name is missing.
        assertFalse(found.containsKey("msg"));
    }

    /** WifiManager as on devices that give no configured list while Wi-Fi is off. */
    @Implements(WifiManager.class)
    public static class WifiOffConfiguredNetworks extends ShadowWifiManager {
        @Implementation
        protected List<WifiConfiguration> getConfiguredNetworks() {
            // Returns null while Wi-Fi is off, so the module's name lookup must cope with a null
            // list.
            return isWifiEnabled() ? super.getConfiguredNetworks() : null;
        }
    }

    @Test
    @Config(shadows = WifiOffConfiguredNetworks.class)
    public void wifiNameAnswersWhileWifiIsOff() throws Exception {
        // With this shadow installed and Wi-Fi off, the answer still comes, with an empty ssid and
        // a msg.
        wifi.setWifiEnabled(false);
        JSONObject answer = answer("getWiFiName", null);
        assertEquals("", answer.getString("ssid"));
        assertTrue(answer.containsKey("msg"));
    }

    @Test
    public void bssidIsTheConnectedAccessPoints() throws Exception {
        JsExample.connectTo("11:22:33:44:55:66");
        // The BSSID comes back in the colon form that connectTo set.
        assertEquals("11:22:33:44:55:66", answer("getBSSID", null).getString("bssid"));
    }

    @Test
    public void destroyLogsThroughWeex() {
        module.destroy();
        // The first log entry under tag weex must be the destroy message.
        assertEquals("destroy...", ShadowLog.getLogsForTag("weex").get(0).msg);
    }

    @Test
    public void linkWifiConfiguresAndEnablesTheNetwork() throws Exception {
        assertEquals(1, answer("linkWifi", "{\"ssid\":\"Home\",\"pwd\":\"pw123456\"}").getIntValue("code"));
        // The new network is the only configured one, stored with the quotes that
        // LinkWifi.linkWifi adds.
        WifiConfiguration config = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Home\"", config.SSID);
        assertEquals("\"pw123456\"", config.preSharedKey);
        assertTrue(shadowOf(wifi).isNetworkEnabled(config.networkId));
    }

    @Test
    public void linkWifiWithoutPasswordFailsAndConfiguresNothing() throws Exception {
        // An empty password counts as missing, the same as null in StringUtils.checkRequired.
        JSONObject answer = answer("linkWifi", "{\"ssid\":\"Home\",\"pwd\":\"\"}");
        assertEquals(ErrorMsg.Error.code, answer.getIntValue("code"));
        // The message is a numeric prefix, a colon and the checkRequired text for the password
        // field.
        assertEquals("84:wifi密码不能为空", answer.getString("massage"));
        // The failed call must leave no network configured.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void wifiListLeavesOutHiddenNetworks() throws Exception {
        // The middle result has an empty SSID and is the one left out; the order of the rest is
        // kept.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "11:22:33:44:55:66", "", -50, 2437),
                ShadowScanResult.newInstance("", "11:22:33:44:55:67", "", -60, 2437),
                ShadowScanResult.newInstance("Office", "11:22:33:44:55:68", "", -70, 5180)));
        JSONObject answer = answer("getWifiList", null);
        assertEquals(Arrays.asList("Home", "Office"), answer.getJSONArray("list"));
        // A non-empty list comes with no msg.
        assertNull(answer.get("msg"));

        shadowOf(wifi).setScanResults(Collections.emptyList());
        answer = answer("getWifiList", null);
        assertTrue(answer.getJSONArray("list").isEmpty());
        // An empty scan comes with a msg mentioning 位置信息.
        assertTrue(answer.getString("msg").contains("位置信息"));
    }
}
