/*
 * Sends an SSID, password and BSSID to nearby devices by encoding them as UDP packet lengths, and
 * gathers the devices' answers. The constructor only stores its inputs; executeForResults builds
 * the datum code once through datumCode, then loops on the calling thread, sending one packet per
 * pass and waiting up to 8 ms for an answer. interrupt and setPackageBroadcast set volatile
 * fields, so other threads may call them, but the broadcast choice is read once before the loop.
 * Each new device becomes an EsptouchResult that reaches the listener at once.
 */
package com.example.googbuild_wifi.esptouch;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.example.googbuild_wifi.model.AirKissEncoder;
import com.example.googbuild_wifi.utils.Str_Hex;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Esptouch: the data travels in the lengths of UDP packets sent to port 7001. Guide code
 * (515, 514, 513, 512) for 2 s, then datum code for 4 s, in turn. The datum is total length,
 * password length, CRC8 of the SSID, CRC8 of the BSSID, XOR of the rest, the phone's IP, the
 * password and the SSID, followed by the BSSID; each byte with its index i goes as three values:
 * CRC8(byte, i) high nibble and byte high nibble, 0x100 | i, CRC8 low nibble and byte low nibble,
 * each plus 40. A device answers on port 18266 with the total length, its BSSID and its IP.
 * The targets are the settings esptouch.broadcast and esptouch.multicast.
 */
public class EsptouchTask implements IEsptouchTask {
    private static final String TAG = "EsptouchTask";
    private static final int TARGET_PORT = 7001;
    private static final int LISTEN_PORT = 18266;
    private static final int EXTRA_LEN = 40;
    private static final int[] GUIDE_CODE = {515, 514, 513, 512};
    private static final long GUIDE_MILLIS = 2000;
    private static final long DATUM_MILLIS = 4000;
    /**
     * Each pass waits this long for an answer; a pass that receives a datagram sends its next
     * packet at once.
     */
    private static final int INTERVAL_MILLIS = 8;

    private final byte[] apSsid;
    private final byte[] apBssid;
    private final byte[] apPassword;
    private final Context context;
    private final int timeout;
    private volatile boolean broadcast = true;
    /**
     * Set by interrupt; isInterrupted also honours the thread's own interrupt flag.
     */
    private volatile boolean interrupted;
    private IEsptouchListener listener;

    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context, Integer timeout) {
        this.apSsid = apSsid;
        this.apBssid = apBssid;
        this.apPassword = apPassword;
        this.context = context;
        this.timeout = timeout;
    }

    @Override
    public void setPackageBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void interrupt() {
        interrupted = true;
    }

    private boolean isInterrupted() {
        return interrupted || Thread.currentThread().isInterrupted();
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        // Nine header bytes plus password and SSID: pw123456 and Home give 9 + 8 + 4 = 21. The
        // BSSID follows uncounted.
        int totalLen = 9 + apPassword.length + apSsid.length;
        int[] datum = datumCode(totalLen);
        long start = System.currentTimeMillis();
        try (DatagramSocket listenSocket = new DatagramSocket(LISTEN_PORT);
             DatagramSocket sendSocket = new DatagramSocket()) {
            InetAddress target = InetAddress.getByName(broadcast
                    ? System.getProperty("esptouch.broadcast", "255.255.255.255")
                    : System.getProperty("esptouch.multicast", "234.1.1.1"));
            sendSocket.setBroadcast(true);
            // The wait for an answer is the pause between two packets.
            listenSocket.setSoTimeout(INTERVAL_MILLIS);
            // Only packet lengths carry data, so this buffer's contents are never set; 600 covers
            // the largest guide value, 515.
            byte[] buf = new byte[600];
            DatagramPacket answer = new DatagramPacket(new byte[64], 64);
            int[] code = GUIDE_CODE;
            int sent = 0;
            long elapsed;
            while (!isInterrupted() && results.size() < expectTaskResultCount
                    && (elapsed = System.currentTimeMillis() - start) < timeout) {
                // A 6000 ms cycle: elapsed 1500 or 7500 gives guide code, 3000 gives datum code.
                int[] now = elapsed % (GUIDE_MILLIS + DATUM_MILLIS) < GUIDE_MILLIS ? GUIDE_CODE : datum;
                // Identity comparison suffices because the same two arrays recur every pass;
                // resetting sent starts each phase at its first value.
                if (now != code) {
                    code = now;
                    sent = 0;
                }
                sendSocket.send(new DatagramPacket(buf, code[sent++ % code.length], target, TARGET_PORT));
                try {
                    listenSocket.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                byte[] data = answer.getData();
                // Eleven bytes are needed: total length, six BSSID bytes, four IP bytes; a first
                // byte that doesn't match this run's totalLen is ignored.
                if (answer.getLength() < 11 || data[0] != (byte) totalLen) {
                    continue;
                }
                String bssid = Str_Hex.byte2hex(Arrays.copyOfRange(data, 1, 7));
                // A BSSID already collected adds no result and does not reach the listener again.
                boolean known = false;
                for (IEsptouchResult result : results) {
                    known |= result.getBssid().equals(bssid);
                }
                if (!known) {
                    IEsptouchResult result = new EsptouchResult(true, false, bssid,
                            InetAddress.getByAddress(Arrays.copyOfRange(data, 7, 11)));
                    results.add(result);
                    if (listener != null) {
                        listener.onEsptouchResultAdded(result);
                    }
                }
            }
        } catch (IOException e) {
            // Any socket failure, such as port 18266 already bound, ends the run with the results
            // gathered so far.
            Log.w(TAG, "esptouch failed", e);
        }
        // Keeps the list non-empty; the failed result's cancelled flag tells an interrupted run
        // from a timeout or an error.
        if (results.isEmpty()) {
            results.add(new EsptouchResult(false, isInterrupted(), null, null));
        }
        return results;
    }

    /** The datum code's packet lengths, three a byte. */
    private int[] datumCode(int totalLen) {
        // The phone's IPv4 address as WifiManager reports it; its lowest byte lands in data[5].
        int ip = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo().getIpAddress();
        // With the example's 21 counted bytes, six BSSID bytes make 27, hence 81 lengths.
        byte[] data = new byte[totalLen + apBssid.length];
        data[0] = (byte) totalLen;
        data[1] = (byte) apPassword.length;
        data[2] = (byte) AirKissEncoder.crc8(apSsid);
        data[3] = (byte) AirKissEncoder.crc8(apBssid);
        for (int i = 0; i < 4; i++) {
            data[5 + i] = (byte) (ip >> (8 * i));
        }
        System.arraycopy(apPassword, 0, data, 9, apPassword.length);
        System.arraycopy(apSsid, 0, data, 9 + apPassword.length, apSsid.length);
        System.arraycopy(apBssid, 0, data, totalLen, apBssid.length);
        // data[4] starts at zero and collects the XOR of every other counted byte, leaving out the
        // BSSID.
        for (int i = 0; i < totalLen; i++) {
            data[4] ^= i == 4 ? 0 : data[i];
        }
        int[] lengths = new int[data.length * 3];
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xFF;
            // The CRC covers the index as well, so equal bytes at different places send different
            // values.
            int crc = AirKissEncoder.crc8(new byte[]{data[i], (byte) i});
            lengths[3 * i] = ((crc & 0xF0) | (b >> 4)) + EXTRA_LEN;
            // Byte 1, the password length, gives 0x101 + 40 = 297.
            lengths[3 * i + 1] = (0x100 | i) + EXTRA_LEN;
            lengths[3 * i + 2] = (((crc & 0xF) << 4) | (b & 0xF)) + EXTRA_LEN;
        }
        return lengths;
    }
}
