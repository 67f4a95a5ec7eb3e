/*
 * Renders byte arrays as hex text.
 */
package com.example.googbuild_wifi.utils;

public class Str_Hex {
    /** Two upper-case hex digits a byte, with no separator. */
    public static String byte2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking avoids sign extension: byte -1 prints as FF.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
