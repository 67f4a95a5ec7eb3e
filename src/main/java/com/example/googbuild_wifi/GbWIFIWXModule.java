/*
 * Exposes Wi-Fi control and device provisioning to Weex JavaScript, answering each call on a
 * JSCallback with a JSON object that carries a numeric code. Plain queries reply on the callback
 * they are given. The toggle, link and provisioning methods store their callback in jsCallback,
 * and every success or fail call reaches that stored callback through send. AirKiss provisioning
 * runs two RxJava streams that share the volatile isLinked flag and a send socket: one broadcasts
 * length-encoded UDP packets, and the other waits on port 10000 for a device reply. Esptouch
 * provisioning runs in a static AsyncTask that reaches back to the module through a weak reference
 * for its context and to send replies.
 */
package com.example.googbuild_wifi;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.example.googbuild_wifi.esptouch.EsptouchTask;
import com.example.googbuild_wifi.esptouch.IEsptouchListener;
import com.example.googbuild_wifi.esptouch.IEsptouchResult;
import com.example.googbuild_wifi.esptouch.IEsptouchTask;
import com.example.googbuild_wifi.esptouch.util.ByteUtil;
import com.example.googbuild_wifi.esptouch.util.EspNetUtil;
import com.example.googbuild_wifi.exception.BaseException;
import com.example.googbuild_wifi.exception.CheckParamsException;
import com.example.googbuild_wifi.model.AirKissEncoder;
import com.example.googbuild_wifi.utils.Str_Hex;
import com.example.googbuild_wifi.utils.StringUtils;
import com.example.googbuild_wifi.wifi.LinkWifi;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.utils.WXLogUtils;

import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * One module instance holds the callback, credentials, timeout and running provisioning work for
 * all calls below, so each new call overwrites the fields that an earlier asynchronous run still
 * reports through.
 */
public class GbWIFIWXModule extends WXSDKEngine.DestroyableModule {
    private static final String TAG = "target_msg:";
    /**
     * Volatile because the main thread writes it, on a reply or on cancel, while the AirKiss
     * sender on an io thread reads it before each packet; true ends the send loop.
     */
    private volatile Boolean isLinked = false;
    /**
     * Target of every send call. Each method that stores its callback replaces this one, so late
     * asynchronous results go to whichever callback was stored last.
     */
    JSCallback jsCallback;
    /**
     * The running Esptouch task, or null. linkEsptouch replaces it after cancelling the old task,
     * and both cancelEsptouch and the task's own onPostExecute clear it.
     */
    private EsptouchAsyncTask mTask;

    /**
     * The boolean returned by setWifiEnabled is not checked, so success is reported whenever no
     * exception is thrown. The first fail argument, 79, only becomes the prefix of the message, as
     * in "79:" followed by the formatted text.
     */
    @JSMethod(uiThread = true)
    public void openWifi(JSCallback callback) {
        try {
            this.jsCallback = callback;
            Context context = this.mWXSDKInstance.getContext();
            Log.i(TAG, "开始。。。。]");
            ((WifiManager) context.getApplicationContext().getSystemService("wifi")).setWifiEnabled(true);
            Log.i(TAG, "操作成功]");
            success("操作成功");
        } catch (Exception ex) {
            fail(79, ErrorMsg.SysytemException, ex.getMessage());
        }
    }

    /**
     * Same flow as openWifi with false; failures carry the prefix 88.
     */
    @JSMethod(uiThread = true)
    public void closeWifi(JSCallback callback) {
        try {
            this.jsCallback = callback;
            Context context = this.mWXSDKInstance.getContext();
            Log.i(TAG, "开始。。。。]");
            ((WifiManager) context.getApplicationContext().getSystemService("wifi")).setWifiEnabled(false);
            Log.i(TAG, "操作成功]");
            success("操作成功");
        } catch (Exception ex) {
            fail(88, ErrorMsg.SysytemException, ex.getMessage());
        }
    }

    /**
     * Only WIFI_STATE_ENABLED (3) or WIFI_STATE_DISABLED (1) can be reported, chosen by
     * isWifiEnabled, so a radio that is still switching on reads as disabled.
     */
    @JSMethod(uiThread = true)
    public void getWifiStatus(JSCallback callback) {
        try {
            this.jsCallback = callback;
            JSONObject json = new JSONObject();
            json.put("status", ((WifiManager) this.mWXSDKInstance.getContext().getApplicationContext().getSystemService("wifi")).isWifiEnabled() ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
            json.put("code", 1);
            callback.invokeAndKeepAlive(json);
        } catch (Exception ex) {
            fail(109, ErrorMsg.SysytemException, ex.getMessage());
        }
    }

    /**
     * Both ssid and pwd must pass checkRequired before LinkWifi is used. A BaseException keeps its
     * own code and message, and any other exception is reported as SysytemException with the
     * prefix 88.
     */
    @JSMethod(uiThread = true)
    public void linkWifi(JSONObject para, JSCallback callback) {
        this.jsCallback = callback;
        String wifiSsid = para.getString("ssid");
        String wifiPwd = para.getString("pwd");
        Log.i(TAG, "connect() called with: ssid = [" + wifiSsid + "]");
        try {
            StringUtils.checkRequired(wifiSsid, "wifi名称");
            StringUtils.checkRequired(wifiPwd, "wifi密码");
            new LinkWifi(this.mWXSDKInstance.getContext()).linkWifi(wifiSsid, wifiPwd, true);
            success();
        } catch (BaseException be) {
            Log.i(TAG, "line 83 linkWifi errorCode:" + be.getCode() + "  :" + be.getMsg());
            fail(84, be.getCode(), be.getMsg());
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i(TAG, "line 87 linkWifi errorCode:" + ex.getMessage());
            fail(88, ErrorMsg.SysytemException, ex.getMessage());
        }
    }

    /**
     * Keeps the SSID of every scan result with a non-empty name, in scan order and without
     * removing repeats, so one network seen through two access points is listed twice.
     */
    @JSMethod(uiThread = true)
    public void getWifiList(JSCallback callback) {
        JSONObject json = new JSONObject();
        List<ScanResult> scanWifiList = new LinkWifi(this.mWXSDKInstance.getContext()).scanWifi();
        List<String> wifiSSIDList = new ArrayList<>();
        Log.i(TAG, "scanWifiList: " + scanWifiList.size());
        for (ScanResult scanWifi : scanWifiList) {
            Log.i(TAG, "scanWifi: " + scanWifi.SSID + "  _ " + scanWifi.BSSID + scanWifi.toString());
            if (!scanWifi.SSID.isEmpty()) {
                wifiSSIDList.add(scanWifi.SSID);
            }
        }
        json.put("code", 1);
        json.put("list", wifiSSIDList);
        // An empty list is still answered with code 1, plus a msg pointing the user to the
        // location permission, which Android requires before it returns scan results.
        if (wifiSSIDList.size() == 0) {
            json.put("msg", "请在权限管理器中确认APP是否允许【位置信息】权限");
        }
        callback.invokeAndKeepAlive(json);
    }

    /**
     * Maps the active connection to a number: 0 for no network or a type other than Wi-Fi and
     * mobile, 6 or 7 for Wi-Fi, 2 or 3 for the listed mobile subtypes, and the initial 4 for LTE
     * and for unmatched subtypes.
     */
    @JSMethod(uiThread = true)
    public void getNetWorkType(JSCallback callback) {
        JSONObject json = new JSONObject();
        Context context = this.mWXSDKInstance.getContext();
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getApplicationContext().getSystemService("connectivity")).getActiveNetworkInfo();
        int networkType = 4;
        if (activeNetworkInfo != null) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // getFrequency is in MHz, so a 2437 MHz channel gives the string "2437", which
                // starts with "2" and yields 6, while a 5180 MHz channel yields 7.
                networkType = String.valueOf(((WifiManager) context.getApplicationContext().getSystemService("wifi")).getConnectionInfo().getFrequency()).startsWith("2") ? 6 : 7;
            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                String subTypeName = activeNetworkInfo.getSubtypeName();
                switch (activeNetworkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        networkType = 2;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        networkType = 3;
                        break;
                    // LTE leaves networkType at its initial 4.
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        break;
                    default:
                        // Subtypes without a case are matched by name instead. A subtype named
                        // "WCDMA" gives 3, and any other name keeps 4.
                        if (subTypeName.equalsIgnoreCase("TD-SCDMA") || subTypeName.equalsIgnoreCase("WCDMA") || subTypeName.equalsIgnoreCase("CDMA2000")) {
                            networkType = 3;
                        }
                        break;
                }
            } else {
                networkType = 0;
            }
        } else {
            networkType = 0;
        }
        json.put("code", 1);
        json.put("type", networkType);
        callback.invokeAndKeepAlive(json);
    }

    /**
     * Tries up to four sources in turn until notFindSSID accepts a value: WifiInfo.getSSID, the
     * extra info of the active network, the extra info of the Wi-Fi NetworkInfo, and the
     * configured network whose id matches the current connection.
     */
    @JSMethod(uiThread = true)
    public void getWiFiName(JSCallback callback) {
        JSONObject json = new JSONObject();
        Log.i(TAG, "getWiFiName");
        Context context = this.mWXSDKInstance.getContext();
        Log.i(TAG, "isp: " + ((LocationManager) context.getApplicationContext().getSystemService("location")).isProviderEnabled("gps"));
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        Log.i(TAG, "getWiFiName try1 ");
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        String ssid = connectionInfo.getSSID();
        Log.i(TAG, "ssid1: " + ssid);
        if (notFindSSID(ssid)) {
            Log.i(TAG, "getWiFiName try2 ");
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            Log.i(TAG, "getExtraInfo: " + (activeNetworkInfo != null ? activeNetworkInfo.getExtraInfo() : null));
            // Only a non-null extra info replaces the SSID, so try 3 still runs when there is no
            // active network.
            if (activeNetworkInfo != null && activeNetworkInfo.getExtraInfo() != null) {
                ssid = activeNetworkInfo.getExtraInfo();
            }
            if (notFindSSID(ssid)) {
                Log.i(TAG, "getWiFiName try3 ");
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfo != null) {
                    // This can set ssid to null; the later checks treat null as not found.
                    ssid = networkInfo.getExtraInfo();
                }
            }
        }
        if (notFindSSID(ssid)) {
            Log.i(TAG, "getWiFiName try4 ");
            int currentNetWorkId = connectionInfo.getNetworkId();
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            // Null while Wi-Fi is off: then no configured network matches.
            if (configuredNetworks == null) {
                configuredNetworks = new ArrayList<>();
            }
            Log.i(TAG, "configuredNetworks " + configuredNetworks.size());
            for (WifiConfiguration conf : configuredNetworks) {
                Log.i(TAG, "ssid3: " + conf.SSID);
                // The loop stops at the first configuration with the current network id. If none
                // matches, ssid keeps the value from the earlier tries.
                if (conf.networkId == currentNetWorkId) {
                    ssid = conf.SSID;
                    break;
                }
            }
        }
        Log.i(TAG, "getWiFiName ssid " + ssid);
        // The permission msg is added whenever no usable name was found, but the reply still
        // carries code 1 and the best value found.
        if (notFindSSID(ssid)) {
            json.put("msg", "请在权限管理器中确认APP是否允许【位置信息】权限SS");
        }
        if (ssid != null) {
            // Android reports SSIDs wrapped in double quotes, so "\"Home\"" becomes Home. After
            // trimming, only one quote is removed from each end.
            ssid = ssid.trim().replaceFirst("^\"", "").replaceFirst("\"$", "");
        }
        json.put("code", 1);
        if (ssid == null) {
            ssid = "";
        }
        json.put("ssid", ssid);
        callback.invokeAndKeepAlive(json);
    }

    /**
     * True for null, for an empty string, or for any value that contains "unknown" in any letter
     * case, which catches placeholders such as "<unknown ssid>".
     */
    private boolean notFindSSID(String value) {
        return value == null || "".equals(value) || value.toLowerCase().indexOf("unknown") > -1;
    }

    /**
     * Passes the current connection's BSSID through unchecked, with code 1, on the given callback.
     */
    @JSMethod(uiThread = true)
    public void getBSSID(JSCallback callback) {
        JSONObject json = new JSONObject();
        WifiInfo connectionInfo = ((WifiManager) this.mWXSDKInstance.getContext().getApplicationContext().getSystemService("wifi")).getConnectionInfo();
        String bssid = connectionInfo.getBSSID();
        json.put("code", 1);
        json.put("bssid", bssid);
        callback.invokeAndKeepAlive(json);
    }

    /**
     * Default provisioning timeout in milliseconds, returned by getTimeOut when the caller gives
     * none.
     */
    static final Integer TIME_OUT = 60000;
    //监听 线程
    private Subscription receiveSubscribe;
    //发送 线程
    private Subscription sendSubscribe;
    //SSID
    private String ssid;
    //密码
    private String password;
    /**
     * Set by getTimeOut in linkAirKiss and linkEsptouch. AirKiss uses it as the listener's socket
     * read timeout, and Esptouch passes it to the task.
     */
    private int timeout;

    /**
     * 空中发现
     *
     * @param para
     * @param callback
     */
    @JSMethod(uiThread = true)
    public void linkAirKiss(JSONObject para, JSCallback callback) {
        // isLinked is reset so a new run sends again. A missing ssid or pwd, or a timeout below
        // 30000, ends the call with one fail reply and starts no stream.
        this.jsCallback = callback;
        this.ssid = para.getString("ssid");
        this.password = para.getString("pwd");
        this.isLinked = false;
        try {
            StringUtils.checkRequired(this.ssid, "wifi名称");
            StringUtils.checkRequired(this.password, "wifi密码");
            this.timeout = getTimeOut(para);
        } catch (BaseException e) {
            fail(e.getCode(), e.getMsg());
            return;
        }
        // A run still waiting for its reply stops first, so its listener lets go of port 10000.
        unsubscribeAirKiss();
        //发送
        final DatagramSocket[] sendSocket = {null};
        // sendSocket is a one-element array so that the sender and the listener's onNext, both
        // anonymous classes, can share and null out the same socket. The sender only logs its own
        // errors, and its completion sends nothing to JavaScript.
        sendSubscribe = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                Log.i(TAG, "发送airkiss的call被调用!");
                byte[] buf = new byte[1500];
                // ssid and password are read from the fields when the stream runs on its io
                // thread, not when linkAirKiss is called.
                AirKissEncoder encoder = new AirKissEncoder(ssid, password);
                try {
                    sendSocket[0] = new DatagramSocket();
                    sendSocket[0].setBroadcast(true);
                    // Each int is a packet length, not data: every packet sends that many bytes of
                    // the zeroed 1500-byte buf, so the information travels in the sequence of
                    // lengths. A value above 1500 would make the DatagramPacket constructor throw
                    // and end the run through onError.
                    int[] plaintext = encoder.getEncodedData();
                    for (int i = 0; i < plaintext.length; ++i) {
                        // Checked before each packet. The listener's onNext or cancelAirKiss sets
                        // it, which stops the sending early.
                        if(isLinked){
                            break;
                        }
                        // Each packet is broadcast to the settings airkiss.host and airkiss.port
                        // (255.255.255.255, port 10000), with a 5 ms pause between packets. There
                        // is one pass over the encoded data, after which the observable completes.
                        DatagramPacket sendPack = new DatagramPacket(buf, plaintext[i], InetAddress.getByName(System.getProperty("airkiss.host", "255.255.255.255")), Integer.getInteger("airkiss.port", 10000));
                        sendSocket[0].send(sendPack);
                        Thread.sleep(5);
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                    e.printStackTrace();
                } finally {
                    try {
                        // This runs after completion, error or cancel. The listener's onNext may
                        // already have closed and nulled the socket, hence the null and isClosed
                        // checks.
                        if (sendSocket[0] != null) {
                            if (!sendSocket[0].isClosed()) {
                                sendSocket[0].close();
                            }
                            sendSocket[0].disconnect();
                            sendSocket[0] = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                    }
                });

        //接收
        final String[] remoteIp = {null};
        // remoteIp is a one-element array that the listener thread fills with the replying
        // device's address. The listener runs on its own new thread and is the only AirKiss stream
        // that reports to JavaScript.
        receiveSubscribe = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                byte[] localbuf = new byte[1500];
                DatagramSocket getSocket = null;
                try {
                    // Binding the fixed port 10000 fails while another socket holds it, and that
                    // failure reaches onError as a fail reply.
                    getSocket = new DatagramSocket(10000);
                    // Closing the socket is the only way to end a blocked receive on cancel.
                    subscriber.add(Subscriptions.create(getSocket::close));
                    // With the default 60000, a wait of 60 seconds with no datagram throws
                    // SocketTimeoutException, which onError reports with the prefix 330.
                    getSocket.setSoTimeout(timeout);
                    DatagramPacket localPacket = new DatagramPacket(localbuf, localbuf.length);
                    while (true) {
                        getSocket.receive(localPacket);
                        String remoteIp1 = localPacket.getAddress().toString();
                        if (remoteIp1.equals(getLocalHostLANAddress().toString())) {
                            continue;
                        }
                        byte[] localRsv = localPacket.getData();

                        // Only the first seven bytes of the reply are used; Str_Hex.byte2hex turns
                        // them into the hex string that is passed on as macInfo.
                        byte[] localRsv2 = new byte[]{localRsv[0], localRsv[1], localRsv[2], localRsv[3], localRsv[4], localRsv[5], localRsv[6]};
                        String result = Str_Hex.byte2hex(localRsv2);
                        // Any non-empty hex string counts as the reply: the address is kept,
                        // onNext and onCompleted fire, and the loop ends.
                        if (!TextUtils.isEmpty(result)) {
                            Log.i(TAG, result);
                            Log.i("target_msg", "" + Str_Hex.byte2hex(new byte[]{(byte) AirKissEncoder.mRandomChar}));
                            remoteIp[0] = remoteIp1;
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                            break;
                        }
                    }
                } catch (Exception e) {
                    subscriber.onError(e);
                    e.printStackTrace();
                } finally {
                    // the socket is null when binding the port failed
                    if (getSocket != null) {
                        getSocket.close();
                        getSocket.disconnect();
                    }
                }

            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        Log.i("target_msg", "正在连接...");
                    }

                    @Override
                    public void onCompleted() {
                        Log.i("target_msg", "onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Timeouts, bind failures and other listener errors all end here as a fail
                        // with the generic Error code and the prefix 330.
                        fail(330, e.getMessage());
                    }

                    @Override
                    public void onNext(String macInfo) {
                        try {
                            // Closing the send socket makes a pending send throw, which the sender
                            // only logs. Setting isLinked then stops the send loop before its next
                            // packet.
                            if (sendSocket[0] != null) {
                                if (!sendSocket[0].isClosed()) {
                                    sendSocket[0].close();
                                }
                                sendSocket[0].disconnect();
                                sendSocket[0] = null;
                            }
                            isLinked = true;
                            // A reply whose hex form is fourteen zeros is reported as the
                            // MultiplePhones failure with the prefix 349. Any other value is sent
                            // as the success message with code 1.
                            if ("00000000000000".equals(macInfo)) {
                                fail(349, ErrorMsg.MultiplePhones);
                            } else {
                                success(macInfo);
                            }
                            Log.i("target_msg", "sendSocket[0]：" + sendSocket[0]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 取消 空中发现
     *
     * @param callback
     */
    @JSMethod(uiThread = true)
    public void cancelAirKiss(JSCallback callback) {
        // isLinked is set so the sender loop exits at its next check. Unsubscribing the listener
        // runs the subscription that closes its socket and so ends a blocked receive. success is
        // sent even when no run is active.
        this.jsCallback = callback;
        isLinked = true;
        unsubscribeAirKiss();
        success();
    }

    /** Stops the AirKiss sender and listener, if a run was started. */
    private void unsubscribeAirKiss() {
        // Unsubscribing a run that has already finished has no further effect.
        if (sendSubscribe != null) {
            sendSubscribe.unsubscribe();
            receiveSubscribe.unsubscribe();
        }
    }

    /**
     * for airkiss get LAN IP
     *
     * @return ip
     * @throws Exception
     */
    public InetAddress getLocalHostLANAddress() throws Exception {
        try {
            InetAddress candidateAddress = null;
            // 遍历所有的网络接口 ,
            for (Enumeration ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements(); ) {
                NetworkInterface iface = (NetworkInterface) ifaces.nextElement();
                // 在所有的接口下再遍历IP
                for (Enumeration inetAddrs = iface.getInetAddresses(); inetAddrs.hasMoreElements(); ) {
                    InetAddress inetAddr = (InetAddress) inetAddrs.nextElement();
                    if (!inetAddr.isLoopbackAddress()) {// 排除loopback类型地址
                        if (inetAddr.isSiteLocalAddress()) {
                            // 如果是site-local地址，就是它了 就是我们要找的
                            return inetAddr;
                        } else if (candidateAddress == null) {
                            // site-local类型的地址未被发现，先记录候选地址
                            candidateAddress = inetAddr;
                        }
                    }
                }
            }
            if (candidateAddress != null) {
                return candidateAddress;
            }
            // 如果没有发现 non-loopback地址.只能用最次选的方案
            InetAddress jdkSuppliedAddress = InetAddress.getLocalHost();
            if (jdkSuppliedAddress == null) {
                return null;
            }
            return jdkSuppliedAddress;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * esptouch 接口
     *
     * @param para
     * @param callback
     */
    @JSMethod(uiThread = true)
    public void linkEsptouch(JSONObject para, JSCallback callback) {
        // Callback, ssid and password go into fields shared with AirKiss. Only a mode of
        // "MULTICAST", in any letter case, selects multicast; a missing mode or any other value
        // broadcasts.
        this.jsCallback = callback;
        this.ssid = para.getString("ssid");
        this.password = para.getString("pwd");
        String mode = para.getString("mode");
        boolean broadcast = mode == null || !"MULTICAST".equalsIgnoreCase(mode);
        try {
            StringUtils.checkRequired(this.ssid, "wifi名称");
            StringUtils.checkRequired(this.password, "wifi密码");
            this.timeout = getTimeOut(para);
        } catch (BaseException e) {
            fail(e.getCode(), e.getMsg());
            return;
        }
        Context context = this.mWXSDKInstance.getContext();
        WifiManager wificonnection = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        WifiInfo info = wificonnection.getConnectionInfo();
        // The BSSID of the current connection is stored and then converted to bytes by
        // EspNetUtil.parseBssid2bytes for the task.
        this.bssid = info.getBSSID();
        byte[] passwordBytes = ByteUtil.getBytesByString(this.password);
        byte[] ssidBytes = ByteUtil.getBytesByString(this.ssid);
        byte[] bssidBytes = EspNetUtil.parseBssid2bytes(this.bssid);
        byte[] broadcastBytes = broadcast ? new byte[]{1} : new byte[]{0};
        // A count of 1 makes doInBackground request a single result from executeForResults.
        byte[] stopAfterFirstResultBytes = new byte[]{1};

        // context must be set before execute, because doInBackground reads it back through
        // getContext on the worker thread.
        this.context = context;
        // An earlier task is cancelled and interrupted before the new one replaces it in mTask.
        if (mTask != null) {
            mTask.cancelEsptouch();
        }
        mTask = new EsptouchAsyncTask(this, this.timeout);
        // The order ssid, bssid, password, result count, broadcast flag must match the params
        // indices read in doInBackground.
        mTask.execute(ssidBytes, bssidBytes, passwordBytes, stopAfterFirstResultBytes, broadcastBytes);
    }

    /**
     * 取消 空中发现
     *
     * @param callback
     */
    @JSMethod(uiThread = true)
    public void cancelEsptouch(JSCallback callback) {
        // Cancels and interrupts the running task, if any, then clears mTask and answers success
        // either way. A cancelled AsyncTask skips onPostExecute, so no summary follows.
        this.jsCallback = callback;
        if (mTask != null) {
            mTask.cancelEsptouch();
        }
        mTask = null;
        success();
    }

    /**
     * Set by linkEsptouch for the task to read; it stays null until the first linkEsptouch call.
     */
    Context context;
    private IEsptouchTask mEsptouchTask;
    private String bssid;
    /**
     * Holds the module only through a WeakReference, so the running task does not keep the module
     * strongly reachable. Its work runs in doInBackground and its summary in onPostExecute.
     */
    private static class EsptouchAsyncTask extends AsyncTask<byte[], Void, List<IEsptouchResult>> {
        private WeakReference<GbWIFIWXModule> mModule;
        private final Object mLock = new Object();
        private IEsptouchTask mEsptouchTask;
        private Integer timeout = null;

        EsptouchAsyncTask(GbWIFIWXModule module, Integer timeout) {
            this.timeout = timeout;
            mModule = new WeakReference<>(module);
        }

        /**
         * cancel(true) marks the AsyncTask cancelled and interrupts its thread. interrupt also
         * asks the Esptouch task to stop, once it has been created.
         */
        void cancelEsptouch() {
            this.cancel(true);
            if (mEsptouchTask != null) {
                mEsptouchTask.interrupt();
            }
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute");
        }

        @Override
        protected List<IEsptouchResult> doInBackground(byte[]... params) {
            GbWIFIWXModule module = mModule.get();
            byte taskResultCount;
            synchronized (mLock) {
                byte[] apSsid = params[0];
                byte[] apBssid = params[1];
                byte[] apPassword = params[2];
                byte[] taskResultCountByte = params[3];
                byte[] broadcastBytes = params[4];
                // An empty count array falls back to -1. linkEsptouch always passes {1}, so one
                // result is requested.
                taskResultCount = taskResultCountByte.length == 0 ? (byte) -1 : taskResultCountByte[0];
                Context context = module.getContext();
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, context, this.timeout);
                // A flag byte of 1 selects broadcast packets, and 0 selects multicast.
                mEsptouchTask.setPackageBroadcast(broadcastBytes[0] == (byte) 0x01);
                mEsptouchTask.setEsptouchListener(new IEsptouchListener() {
                    @Override
                    public void onEsptouchResultAdded(final IEsptouchResult result) {
                        // Each result is sent as JSON through success as soon as the listener gets
                        // it, in addition to the summary that onPostExecute sends.
                        module.success(JSONObject.toJSONString(result));
                    }
                });
            }
            return mEsptouchTask.executeForResults(taskResultCount);
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            GbWIFIWXModule module = mModule.get();
            // A null result list is reported as CreateEsptouchTask with the prefix 604.
            if (result == null) {
                module.fail(604, ErrorMsg.CreateEsptouchTask);
                return;
            }
            String jsonStr = JSONObject.toJSONString(result);
            // check whether the task is cancelled and no results received
            IEsptouchResult firstResult = result.get(0);
            // A cancelled first result sends nothing. Otherwise a success summary lists up to five
            // results, and a failed first result is reported as TryManyTime with the prefix 639.
            if (!firstResult.isCancelled()) {
                if (firstResult.isSuc()) {
                    StringBuilder sb = new StringBuilder();
                    int count = 0;
                    // max results to be displayed, if it is more than maxDisplayCount,
                    // just show the count of redundant ones
                    final int maxDisplayCount = 5;
                    for (IEsptouchResult resultInList : result) {
                        sb.append("Esptouch success, bssid = ")
                                .append(resultInList.getBssid())
                                .append(", InetAddress = ")
                                .append(resultInList.getInetAddress().getHostAddress())
                                .append("\n");
                        count++;
                        // With seven results, five lines are written, and the note below adds that
                        // 2 more were not shown.
                        if (count >= maxDisplayCount) {
                            break;
                        }
                    }
                    if (count < result.size()) {
                        sb.append("\nthere's ")
                                .append(result.size() - count)
                                .append(" more result(s) without showing\n");
                    }
                    module.success(sb.toString());
                } else {
                    module.fail(639, ErrorMsg.TryManyTime);
                }
            }
            // Clearing mTask means the next linkEsptouch has no finished task left to cancel.
            module.mTask = null;
        }
    }

    @Override
    public void destroy() {
        WXLogUtils.w("destroy...");
    }

    public Context getContext() {
        return this.context;
    }

    public void success() {
        success(null);
    }

    /**
     * A null message becomes a default text. Every success reply carries code 1.
     */
    public void success(String massage) {
        if (massage == null) {
            massage = "连接成功";
        }
        send(1, massage);
    }

    public void fail(int type, String msg) {
        sendFail(type, ErrorMsg.Error.code, msg);
    }

    /**
     * msg.msg is a format string, and params, usually an exception message, fills it.
     */
    public void fail(int type, ErrorMsg msg, String params) {
        sendFail(type, msg.code, String.format(msg.msg, params));
    }

    public void fail(int type, int code, String msg) {
        sendFail(type, code, msg);
    }

    public void fail(int type, ErrorMsg msg) {
        sendFail(type, msg.code, msg.msg);
    }

    /**
     * Each failure message is prefixed with its type number, so fail(349, ErrorMsg.MultiplePhones)
     * sends "349:" plus that entry's text under that entry's code.
     */
    public void sendFail(int type, int code, String msg) {
        msg = String.format("%s:%s", type, msg);
        send(code, msg);
    }

    /**
     * Builds an object with code and massage keys and sends it to the stored jsCallback.
     * invokeAndKeepAlive keeps that callback usable, so one JavaScript callback can receive
     * several replies, such as each Esptouch result and then the summary.
     */
    public void send(int code, String msg) {
        JSONObject returnObject = new JSONObject();
        returnObject.put("code", code);
        returnObject.put("massage", msg);
        //抛结果
        jsCallback.invokeAndKeepAlive(returnObject);
    }

    /**
     * A null timeout gives TIME_OUT (60000), and a value below 30000 throws CheckParamsException
     * with the TooShort code. Any other value, for example 45000, is returned unchanged, with no
     * upper limit.
     */
    private Integer getTimeOut(JSONObject para) throws CheckParamsException {
        Integer timeout = para.getInteger("timeout");
        if (timeout != null && timeout < 30000) {
            throw new CheckParamsException(ErrorMsg.TooShort.code, "timeout 不能小于30000毫秒");
        }
        if (timeout == null) {
            return GbWIFIWXModule.TIME_OUT;
        }
        return timeout;
    }
}
