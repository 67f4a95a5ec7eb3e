/*
 * Builds the whole AirKiss sequence of packet lengths in the constructor from an SSID, a password
 * and a fresh random letter; getEncodedData then copies it out as an array. crc8 is static and
 * shared, and EsptouchTask uses it for its checksums too. Each new encoder overwrites the static
 * mRandomChar, so it always holds the latest encoder's letter.
 */
package com.example.googbuild_wifi.model;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Encodes an SSID and password by the AirKiss protocol as UDP packet lengths: the leading field,
 * the magic code field (total data length, CRC8 of the SSID), the prefix code field (password
 * length and its CRC8), then the sequence fields carrying password, random char and SSID in
 * blocks of four bytes, each block behind its CRC8 and index. Every value is at most 0x1FF.
 */
public class AirKissEncoder {
    /** The random char sent with the data; the device puts it first in its reply. */
    public static char mRandomChar;
    /**
     * Filled only by the constructor, through addNibbles, and never changed afterwards.
     */
    private final List<Integer> lengths = new ArrayList<>();

    public AirKissEncoder(String ssid, String password) {
        mRandomChar = (char) ('a' + new Random().nextInt(26));
        byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] pwdBytes = password.getBytes(StandardCharsets.UTF_8);
        // Password, random letter, then SSID: pw123456 and Home give 8 + 1 + 4 = 13 bytes.
        byte[] data = new byte[pwdBytes.length + 1 + ssidBytes.length];
        System.arraycopy(pwdBytes, 0, data, 0, pwdBytes.length);
        data[pwdBytes.length] = (byte) mRandomChar;
        System.arraycopy(ssidBytes, 0, data, pwdBytes.length + 1, ssidBytes.length);

        // Leading field: 1, 2, 3, 4 repeated 20 times, 80 values.
        for (int i = 0; i < 20; i++) {
            for (int j = 1; j <= 4; j++) {
                lengths.add(j);
            }
        }
        for (int i = 0; i < 10; i++) {
            // Each pass adds four values; a data length of 13 gives 0x00 and 0x1D first.
            addNibbles(0x00, data.length);
            addNibbles(0x20, crc8(ssidBytes));
        }
        for (int i = 0; i < 10; i++) {
            addNibbles(0x40, pwdBytes.length);
            addNibbles(0x60, crc8(new byte[]{(byte) pwdBytes.length}));
        }
        for (int round = 0; round < 10; round++) {
            // Blocks of four bytes: 13 bytes give indexes 0 to 3, and the last block holds only
            // the 13th byte.
            for (int index = 0; index * 4 < data.length; index++) {
                int end = Math.min(index * 4 + 4, data.length);
                // One extra byte at the front holds the index, so the block's CRC covers it too.
                byte[] block = new byte[end - index * 4 + 1];
                block[0] = (byte) index;
                System.arraycopy(data, index * 4, block, 1, block.length - 1);
                lengths.add(0x80 | (crc8(block) & 0x7F));
                lengths.add(0x80 | index);
                for (int k = 1; k < block.length; k++) {
                    // The 0x100 bit keeps data values apart from the 0x80 headers.
                    lengths.add(0x100 | (block[k] & 0xFF));
                }
            }
        }
    }

    /** Two values: base with the high nibble of value, base + 0x10 with its low nibble. */
    private void addNibbles(int base, int value) {
        lengths.add(base | ((value >> 4) & 0xF));
        lengths.add((base + 0x10) | (value & 0xF));
    }

    /** CRC-8/MAXIM (reflected polynomial 0x8C, initial value 0). */
    public static int crc8(byte[] bytes) {
        int crc = 0;
        for (byte value : bytes) {
            // Bits are fed lowest first, matching the reflected form.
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

    public int[] getEncodedData() {
        int[] out = new int[lengths.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = lengths.get(i);
        }
        return out;
    }
}
