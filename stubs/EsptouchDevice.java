// Stand-in for a device provisioned by Esptouch, which can't be had here; a program of its own on
// this machine's loopback: java stubs/EsptouchDevice.java
// It listens on 127.0.0.1 port 7001, decodes SSID, password and the phone's IP from the lengths
// of the datum code packets (three for each byte: CRC and data nibbles, index, CRC and data
// nibbles, each plus 40), prints SSID and password, then answers the phone at 127.0.0.1 port
// 18266: the total length, its own BSSID and its IP.

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads each loopback UDP datagram's length, less 40, as one Esptouch symbol, where a real device
 * watches Wi-Fi frame lengths. Guide codes are skipped, and each index packet joins the packets on
 * either side of it to give one CRC-checked byte. When bytes 0 to total+5 are known and the XOR
 * and SSID CRC match, it prints the result, replies to port 18266 and forgets what it knew.
 */
public class EsptouchDevice {
    private static final byte[] BSSID = {0x18, (byte) 0xFE, 0x34, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3};

    public static void main(String[] args) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket socket = new DatagramSocket(7001, loopback)) {
            System.out.println("Esptouch device listening on 127.0.0.1:7001");
            DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
            byte[] data = new byte[256];
            boolean[] known = new boolean[256];
            int prev = -1, index = -1, high = -1;
            while (true) {
                socket.receive(packet);
                int v = packet.getLength() - 40;
                if (v >= 472 && v <= 475) {
                    continue; // guide code
                }
                if (v >= 0x100 && v < 0x200) {
                    index = v & 0xFF;
                    high = prev;
                } else if (index >= 0 && high >= 0 && v >= 0 && v < 0x100) {
                    byte b = (byte) ((high & 0xF) << 4 | v & 0xF);
                    if (crc8(new byte[]{b, (byte) index}) == ((high & 0xF0) | v >> 4)) {
                        data[index] = b;
                        known[index] = true;
                    }
                    index = -1;
                }
                prev = v;
                int total = data[0] & 0xFF;
                if (!known[0] || total < 9 || !allKnown(known, total + 6)) {
                    continue;
                }
                int xor = 0;
                for (int i = 0; i < total; i++) {
                    xor ^= i == 4 ? 0 : data[i];
                }
                int pwdLen = data[1] & 0xFF;
                byte[] ssid = Arrays.copyOfRange(data, 9 + pwdLen, total);
                if ((byte) xor == data[4] && crc8(ssid) == (data[2] & 0xFF)) {
                    System.out.println("ssid=" + new String(ssid, StandardCharsets.UTF_8)
                            + " pwd=" + new String(data, 9, pwdLen, StandardCharsets.UTF_8)
                            + " phone=" + InetAddress.getByAddress(Arrays.copyOfRange(data, 5, 9)).getHostAddress());
                    byte[] reply = new byte[11];
                    reply[0] = (byte) total;
                    System.arraycopy(BSSID, 0, reply, 1, 6);
                    System.arraycopy(loopback.getAddress(), 0, reply, 7, 4);
                    socket.send(new DatagramPacket(reply, 11, loopback, 18266));
                }
                Arrays.fill(known, false);
            }
        }
    }

    private static boolean allKnown(boolean[] known, int count) {
        for (int i = 0; i < count; i++) {
            if (!known[i]) {
                return false;
            }
        }
        return true;
    }

    /** CRC-8/MAXIM. */
    private static int crc8(byte[] bytes) {
        int crc = 0;
        for (byte value : bytes) {
            int b = value & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                boolean mix = ((crc ^ b) & 1) != 0;
                crc >>= 1;
                if (mix) {
                    crc ^= 0x8C;
                }
                b >>= 1;
            }
        }
        return crc;
    }
}
