// Stand-in for a device provisioned by AirKiss, which can't be had here; a program of its own on
// this machine's loopback: java stubs/AirKissDevice.java
// It listens on 127.0.0.1 at the setting airkiss.port (10001 unless -Dairkiss.port says), decodes
// SSID, password and random char from the lengths of the packets it receives, prints SSID and
// password, then answers the phone at 127.0.0.1 port 10000: the random char and its 6-byte MAC.

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads each UDP datagram on loopback and treats its length as one AirKiss symbol, where a real
 * device watches the lengths of Wi-Fi frames on a network it has not joined. The last four lengths
 * are checked for magic and prefix fields, while sequence headers and data packets fill
 * CRC-8-checked 4-byte blocks. Once every block is filled, the password length is known and the
 * SSID CRC matches, it prints the result and replies to port 10000. It then needs a fresh magic
 * code and prefix code before it can decode again.
 */
public class AirKissDevice {
    private static final byte[] MAC = {0x5C, (byte) 0xCF, 0x7F, 0x12, 0x34, 0x56};

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("airkiss.port", 10001);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket socket = new DatagramSocket(port, loopback)) {
            System.out.println("AirKiss device listening on 127.0.0.1:" + port);
            DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
            int[] last = new int[4];
            byte[] data = null;
            boolean[] blocks = null;
            int ssidCrc = 0, pwdLen = -1, pendingCrc = -1, blockCrc = 0, index = 0, filled = 0;
            byte[] block = new byte[5];
            while (true) {
                socket.receive(packet);
                int v = packet.getLength();
                System.arraycopy(last, 1, last, 0, 3);
                last[3] = v;
                int field = fieldOf(last);
                if (v < 0x80 || v >= 0x100) {
                    // a sequence header's two packets come together: one cut short is dropped
                    pendingCrc = -1;
                }
                if (field == 0) {
                    // magic code: total length, CRC8 of the SSID
                    data = new byte[(last[0] & 0xF) << 4 | last[1] & 0xF];
                    blocks = new boolean[(data.length + 3) / 4];
                    ssidCrc = (last[2] & 0xF) << 4 | last[3] & 0xF;
                } else if (field == 4) {
                    // prefix code: password length and its CRC8
                    int len = (last[0] & 0xF) << 4 | last[1] & 0xF;
                    if (crc8(new byte[]{(byte) len}, 1) == ((last[2] & 0xF) << 4 | (last[3] & 0xF))) {
                        pwdLen = len;
                    }
                } else if (v >= 0x80 && v < 0x100) {
                    if (pendingCrc < 0) {
                        pendingCrc = v & 0x7F;
                    } else {
                        blockCrc = pendingCrc;
                        index = v & 0x7F;
                        block[0] = (byte) index;
                        filled = 1;
                        pendingCrc = -1;
                    }
                } else if (v >= 0x100 && v < 0x200 && data != null && filled > 0 && index < blocks.length) {
                    block[filled++] = (byte) v;
                    if (filled - 1 == Math.min(4, data.length - index * 4)) {
                        if ((crc8(block, filled) & 0x7F) == blockCrc) {
                            System.arraycopy(block, 1, data, index * 4, filled - 1);
                            blocks[index] = true;
                        }
                        filled = 0;
                    }
                }
                if (data != null && pwdLen >= 0 && pwdLen < data.length && allTrue(blocks)) {
                    byte[] ssid = Arrays.copyOfRange(data, pwdLen + 1, data.length);
                    if (crc8(ssid, ssid.length) == ssidCrc) {
                        System.out.println("ssid=" + new String(ssid, StandardCharsets.UTF_8) + " pwd="
                                + new String(data, 0, pwdLen, StandardCharsets.UTF_8)
                                + " random=" + (char) data[pwdLen]);
                        byte[] reply = new byte[7];
                        reply[0] = data[pwdLen];
                        System.arraycopy(MAC, 0, reply, 1, 6);
                        socket.send(new DatagramPacket(reply, 7, loopback, 10000));
                    }
                    data = null;
                    pwdLen = -1;
                }
            }
        }
    }

    /** 0 for a magic code field, 4 for a prefix code field, -1 for neither. */
    private static int fieldOf(int[] last) {
        for (int base : new int[]{0, 4}) {
            boolean match = true;
            for (int i = 0; i < 4; i++) {
                match &= last[i] >> 4 == base + i;
            }
            if (match) {
                return base;
            }
        }
        return -1;
    }

    private static boolean allTrue(boolean[] flags) {
        for (boolean flag : flags) {
            if (!flag) {
                return false;
            }
        }
        return true;
    }

    /** CRC-8/MAXIM of the first n bytes. */
    private static int crc8(byte[] bytes, int n) {
        int crc = 0;
        for (int i = 0; i < n; i++) {
            int b = bytes[i] & 0xFF;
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
