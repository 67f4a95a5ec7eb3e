/*
 * Runs AirKiss and Esptouch end to end through the module's JS methods: startDevice launches a
 * separate Java program from stubs/, whose output lines flow into deviceOutput, and the tests
 * compare what it decoded with what the module answered. The cancel tests instead bind a UDP probe
 * on the port the module sends to, showing that sending starts and then stops. stopDevice ends the
 * program after each test, so the next test can bind the same ports.
 */
package com.example.googbuild_wifi;

import static com.example.googbuild_wifi.JsExample.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.example.googbuild_wifi.model.AirKissEncoder;
import com.example.googbuild_wifi.utils.Str_Hex;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** AirKiss and Esptouch through the module, against the device stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    /**
     * JSON argument of most calls; the device programs print this SSID and password back once
     * decoded.
     */
    private static final String HOME = "{\"ssid\":\"Home\",\"pwd\":\"pw123456\"}";
    private final GbWIFIWXModule module = JsExample.newModule();
    /**
     * Filled by the reader thread, one entry per output line of the device program.
     */
    private final BlockingQueue<String> deviceOutput = new LinkedBlockingQueue<>();
    private Process device;

    /** Starts a device stand-in as the README does and waits until it listens. */
    private void startDevice(String program) throws Exception {
        // Uses the running JVM's own java binary, which launches the .java source file directly.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        device = new ProcessBuilder(java, "-Dairkiss.port=" + System.getProperty("airkiss.port"),
                "stubs/" + program + ".java").redirectErrorStream(true).start();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(device.getInputStream()))
                .lines().forEach(deviceOutput::add));
        // A daemon, so a program that keeps its output open never holds up the test JVM.
        reader.setDaemon(true);
        reader.start();
        // The first line must mention listening within 30 s, so packets are sent only to a ready
        // device.
        assertTrue(deviceOutput.poll(30, TimeUnit.SECONDS).contains("listening"));
    }

    @After
    public void stopDevice() throws InterruptedException {
        if (device != null) {
            device.destroy();
            // Waits for the exit so the ports are free for the next test.
            device.waitFor();
        }
    }

    /** Reads what was sent before the cancel; then nothing more may come for 200 ms. */
    private static void assertFallsSilent(DatagramSocket probe) throws Exception {
        probe.setSoTimeout(200);
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        // Packets already sent or buffered are tolerated up to 50; 200 ms of silence passes, and a
        // 51st packet fails.
        for (int queued = 0; ; queued++) {
            try {
                probe.receive(packet);
            } catch (SocketTimeoutException silent) {
                return;
            }
            assertTrue("still sending after the cancel", queued < 50);
        }
    }

    /**
     * Keeps idling the main looper so posted answers are delivered during the wait.
     */
    private static void turnLooper(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void airKissDeviceDecodesAndAnswersWithRandomCharAndMac() throws Exception {
        startDevice("AirKissDevice");
        // The device prints what it decoded, including the random letter the encoder stored
        // statically.
        List<JSONObject> answers = call(module, "linkAirKiss", HOME, true);
        assertEquals("ssid=Home pwd=pw123456 random=" + AirKissEncoder.mRandomChar,
                deviceOutput.poll(5, TimeUnit.SECONDS));
        assertEquals(1, answers.size());
        assertEquals(1, answers.get(0).getIntValue("code"));
        String reply = answers.get(0).getString("massage");
        // The reply is the random letter as hex, followed by the MAC the device program sends.
        assertEquals(Str_Hex.byte2hex(new byte[]{(byte) AirKissEncoder.mRandomChar}) + "5CCF7F123456", reply);
    }

    @Test
    public void cancelAirKissStopsSendingAndListening() throws Exception {
        int port = Integer.getInteger("airkiss.port");
        // Binding the loopback port the module sends AirKiss to lets the test see the packets
        // itself.
        try (DatagramSocket probe = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"))) {
            probe.setSoTimeout(3000);
            DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
            List<JSONObject> run = call(module, "linkAirKiss", HOME, false);
            // A received packet shows the run is sending before the cancel.
            probe.receive(packet);
            JSONObject cancelled = call(module, "cancelAirKiss", null, true).get(0);
            assertEquals(1, cancelled.getIntValue("code"));
            assertFallsSilent(probe);
            turnLooper(500);
            // A cancelled run must answer nothing at all.
            assertTrue(run.isEmpty());

            // The listener let go of its port: a new run starts and sends.
            List<JSONObject> again = call(module, "linkAirKiss", HOME, false);
            probe.setSoTimeout(3000);
            probe.receive(packet);
            turnLooper(300);
            assertTrue(again.toString(), again.isEmpty());
            // Cancels the second run so it doesn't outlive the test.
            call(module, "cancelAirKiss", null, true);
        }
    }

    @Test
    public void airKissCalledAgainStopsTheWaitingRunAndAnswersOnce() throws Exception {
        // Starts a run while no device listens, so it can only wait.
        List<JSONObject> first = call(module, "linkAirKiss", HOME, false);
        startDevice("AirKissDevice");
        List<JSONObject> answers = call(module, "linkAirKiss", HOME, true);
        assertEquals("ssid=Home pwd=pw123456 random=" + AirKissEncoder.mRandomChar,
                deviceOutput.poll(5, TimeUnit.SECONDS));
        turnLooper(300);
        // The first run, stopped by the second call, answers nothing, while the second answers
        // exactly once.
        assertTrue(first.isEmpty());
        assertEquals(answers.toString(), 1, answers.size());
        assertEquals(1, answers.get(0).getIntValue("code"));
    }

    @Test
    public void airKissFailsAtOnceOnMissingFieldOrShortTimeout() throws Exception {
        // These answers come at once, so call need not wait; the text is the code, a colon and the
        // checkRequired message.
        JSONObject noPwd = call(module, "linkAirKiss", "{\"ssid\":\"Home\"}", false).get(0);
        assertEquals(ErrorMsg.Error.code, noPwd.getIntValue("code"));
        assertEquals(ErrorMsg.Error.code + ":wifi密码不能为空", noPwd.getString("massage"));
        JSONObject tooShort = call(module, "linkAirKiss",
                "{\"ssid\":\"Home\",\"pwd\":\"pw123456\",\"timeout\":20000}", false).get(0);
        assertTrue(tooShort.getString("massage").startsWith(ErrorMsg.TooShort.code + ":"));
    }

    @Test
    public void esptouchDeviceDecodesAndEachAnswerComesThenTheSummary() throws Exception {
        // Gives the phone a connection with a BSSID before Esptouch starts.
        JsExample.connectTo("11:22:33:44:55:66");
        startDevice("EsptouchDevice");
        // Runs once by broadcast, the default, and once with mode MULTICAST.
        for (String json : new String[]{HOME, "{\"ssid\":\"Home\",\"pwd\":\"pw123456\",\"mode\":\"MULTICAST\"}"}) {
            List<JSONObject> answers = call(module, "linkEsptouch", json, true);
            assertEquals("ssid=Home pwd=pw123456 phone=0.0.0.0", deviceOutput.poll(5, TimeUnit.SECONDS));
            // Two answers: first the per-device result as JSON, then the summary text.
            assertEquals(answers.toString(), 2, answers.size());
            JSONObject result = JSONObject.parseObject(answers.get(0).getString("massage"));
            assertEquals("18FE34A1B2C3", result.getString("bssid"));
            assertTrue(result.getBooleanValue("suc"));
            assertEquals("Esptouch success, bssid = 18FE34A1B2C3, InetAddress = 127.0.0.1\n",
                    answers.get(1).getString("massage"));
        }
    }

    @Test
    public void cancelEsptouchStopsTheTask() throws Exception {
        JsExample.connectTo("11:22:33:44:55:66");
        // Binds Esptouch's target port 7001 on loopback to catch what the task sends.
        try (DatagramSocket probe = new DatagramSocket(7001, InetAddress.getByName("127.0.0.1"))) {
            probe.setSoTimeout(3000);
            DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
            List<JSONObject> run = call(module, "linkEsptouch", HOME, false);
            probe.receive(packet);
            assertEquals(1, call(module, "cancelEsptouch", null, true).get(0).getIntValue("code"));
            assertFallsSilent(probe);
            turnLooper(300);
            assertTrue(run.toString(), run.isEmpty());
        }
    }

    @Test
    public void esptouchFailsAtOnceWithoutSsid() throws Exception {
        JSONObject answer = call(module, "linkEsptouch", "{\"pwd\":\"pw123456\"}", false).get(0);
        assertEquals(ErrorMsg.Error.code + ":wifi名称不能为空", answer.getString("massage"));
    }
}
