/*
 * Drives the Weex module from system properties: run optionally fakes a Wi-Fi connection through
 * connectTo, then passes each requested call to call, which invokes the annotated method by
 * reflection and collects the callback data. ProvisioningTest and WifiJobsTest reuse newModule,
 * connectTo and call, so changing them changes those tests. While waiting, call idles
 * Robolectric's main looper so work posted to it runs.
 */
package com.example.googbuild_wifi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start: does Weex's part, on Robolectric's Android. It creates the module, gives it a
 * WXSDKInstance on the application context, calls the JS methods given in -Djs (separated by
 * ';', each a name and, where the method takes one, its JSON argument) and prints each answer:
 * mvn -q test -Dtest=JsExample -Djs='openWifi; getWifiStatus'
 * With -Dbssid=aa:bb:cc:dd:ee:ff the host's Wi-Fi is connected to that access point first.
 */
@RunWith(RobolectricTestRunner.class)
public class JsExample {
    /**
     * How long call keeps waiting after the latest answer for another.
     */
    private static final long QUIET_MILLIS = 500;

    @Test
    public void run() throws Exception {
        GbWIFIWXModule module = newModule();
        if (System.getProperty("bssid") != null) {
            connectTo(System.getProperty("bssid"));
        }
        // An unset property gives one empty entry and ';;' gives blank ones; trim leaves an empty
        // name, which is skipped.
        for (String call : System.getProperty("js", "").split(";")) {
            // Splits at the first whitespace only, so a JSON argument containing spaces stays
            // whole.
            String[] parts = call.trim().split("\\s+", 2);
            if (!parts[0].isEmpty()) {
                call(module, parts[0], parts.length > 1 ? parts[1] : null, true);
            }
        }
        module.destroy();
    }

    /** Connects the host's Wi-Fi to the access point with this BSSID. */
    static void connectTo(String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    static GbWIFIWXModule newModule() {
        GbWIFIWXModule module = new GbWIFIWXModule();
        module.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        return module;
    }

    /**
     * Calls the @JSMethod name as Weex does and returns the answers so far, as they keep coming.
     * With await, when none came at once, turns the main looper until one came and nothing more
     * for a moment, or the call's timeout (60 s unless given) has passed.
     */
    static List<JSONObject> call(GbWIFIWXModule module, String name, String json, boolean await)
            throws Exception {
        // Synchronized because the callback may be invoked off the test thread while this thread
        // reads the size.
        List<JSONObject> answers = Collections.synchronizedList(new ArrayList<>());
        JSCallback callback = data -> {
            System.out.println(name + " -> " + data);
            answers.add((JSONObject) data);
        };
        JSONObject para = json == null ? new JSONObject() : JSONObject.parseObject(json);
        Method method = null;
        // Matches by name and @JSMethod; with overloads, whichever comes last in getMethods'
        // unspecified order wins.
        for (Method candidate : GbWIFIWXModule.class.getMethods()) {
            if (candidate.getName().equals(name) && candidate.isAnnotationPresent(JSMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            System.out.println(name + ": no such JS method");
            return answers;
        }
        try {
            // Two-parameter methods take the JSON argument first, an empty object when none was
            // given; all others take only the callback.
            if (method.getParameterCount() == 2) {
                method.invoke(module, para, callback);
            } else {
                method.invoke(module, callback);
            }
        } catch (InvocationTargetException e) {
            System.out.println(name + " threw " + e.getCause());
            return answers;
        }
        if (await && answers.isEmpty()) {
            // The call's own timeout plus 5 s of slack: timeout 20000 gives 25 s, none gives 65 s.
            long deadline = System.currentTimeMillis() + 5000
                    + (para.containsKey("timeout") ? para.getIntValue("timeout") : 60000);
            int seen = 0;
            long changed = 0;
            // Ends at the deadline, or once an answer came and 500 ms passed without another:
            // answers at 100 and 300 ms stop the wait near 800 ms.
            while (System.currentTimeMillis() < deadline
                    && (seen == 0 || System.currentTimeMillis() - changed < QUIET_MILLIS)) {
                // Robolectric holds work posted to the main thread until the looper is idled.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
                if (answers.size() != seen) {
                    seen = answers.size();
                    changed = System.currentTimeMillis();
                }
            }
        }
        return answers;
    }
}
