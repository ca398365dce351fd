/*
 * Builds fixed-layout byte frames for the SICP link: a 9-byte frame that sets the LED colour and a
 * 5-byte LED query frame. Each ends in an XOR of all bytes before it. The four preset colour
 * frames are built once, when the class loads.
 */
package com.dorvirex.doorpanel.legacy;

public final class SICPCommands {
    private SICPCommands() {}

    public static final byte[] OFF    = led(false, 0, 0, 0);
    public static final byte[] RED    = led(true, 255, 0, 0);
    public static final byte[] GREEN  = led(true, 0, 255, 0);
    public static final byte[] ORANGE = led(true, 255, 165, 0);

    public static byte[] led(boolean on, int r, int g, int b) {
        // Each channel is clamped to 0–255 before the byte cast, so 300 becomes 255 and -5 becomes
        // 0 instead of wrapping.
        r = clamp(r); g = clamp(g); b = clamp(b);
        byte[] frame = new byte[] {
                (byte)0x09,
                (byte)0x01,
                (byte)0x00,
                (byte)0xF3,
                on ? (byte)0x01 : (byte)0x00,
                on ? (byte)r : (byte)0x00,
                on ? (byte)g : (byte)0x00,
                on ? (byte)b : (byte)0x00,
                (byte)0x00
        };
        // When on is false the colour bytes are zeroed whatever r, g and b were, so led(false, 9,
        // 9, 9) equals OFF.
        frame[8] = xorChecksum(frame, 8);
        return frame;
    }

    public static byte[] ledGet() {
        byte[] frame = new byte[] {
                (byte)0x05,
                (byte)0x01,
                (byte)0x00,
                (byte)0xF4,
                (byte)0x00
        };
        // XOR of 05, 01, 00 and F4 is F0, which becomes the last byte.
        frame[4] = xorChecksum(frame, 4);
        return frame;
    }

    public static byte[] setLED(boolean on, int r, int g, int b) { return led(on, r, g, b); }

    public static String toHex(byte[] arr) {
        if (arr == null) return "null";
        StringBuilder sb = new StringBuilder(arr.length * 3);
        for (byte b : arr) sb.append(String.format("%02X ", b));
        return sb.toString().trim();
    }

    /**
     * Negative bytes sign-extend, but that only sets bits above the low eight, which the final
     * byte cast drops.
     */
    private static byte xorChecksum(byte[] data, int upto) {
        int x = 0;
        for (int i = 0; i < upto; i++) x ^= data[i];
        return (byte) x;
    }
    private static int clamp(int v) { if (v < 0) return 0; if (v > 255) return 255; return v; }
}
