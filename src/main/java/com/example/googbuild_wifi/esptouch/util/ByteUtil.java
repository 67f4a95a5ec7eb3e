/*
 * Turns a string into its UTF-8 bytes, e.g. Home gives four bytes.
 */
package com.example.googbuild_wifi.esptouch.util;

import java.nio.charset.StandardCharsets;

public class ByteUtil {
    public static byte[] getBytesByString(String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }
}
