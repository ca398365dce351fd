/*
 * Sends binary frames over TCP to a service on the same device at port 5000, opening a new socket
 * for each call and closing it in finally. send is fire-and-forget: it reports success once the
 * frame is written and only logs any reply. request instead returns the reply bytes. Each call can
 * block up to 800 ms to connect plus 800 ms for the read, so SettingsActivity runs it on
 * background threads.
 */
package com.dorvirex.doorpanel.legacy;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

final class SICPClient {
    private static final String TAG = "SICP";
    private static final String HOST = "127.0.0.1";
    private static final int PORT = 5000;
    private static final int CONNECT_TIMEOUT_MS = 800;
    private static final int SO_TIMEOUT_MS = 800;

    private SICPClient() {}

    /**
     * Returns false only when connecting or writing fails; a missing, late or failed reply still
     * yields true.
     */
    static boolean send(byte[] frame) {
        Socket s = null;
        try {
            s = new Socket();
            s.connect(new InetSocketAddress(HOST, PORT), CONNECT_TIMEOUT_MS);
            s.setSoTimeout(SO_TIMEOUT_MS);

            OutputStream out = s.getOutputStream();
            out.write(frame);
            out.flush();

            try {
                InputStream in = s.getInputStream();
                byte[] buf = new byte[16];
                // A single read of at most 16 bytes, so a longer reply, or one split across
                // packets, is only partly logged.
                int n = in.read(buf);
                if (n > 0) {
                    Log.d(TAG, "Reply: " + SICPCommands.toHex(slice(buf, n)));
                }
            } catch (Exception ignore) {}

            return true;
        } catch (Exception e) {
            Log.w(TAG, "send failed: " + e.getMessage());
            return false;
        } finally {
            if (s != null) try { s.close(); } catch (Exception ignore) {}
        }
    }

    static byte[] request(byte[] frame) {
        Socket s = null;
        try {
            s = new Socket();
            s.connect(new InetSocketAddress(HOST, PORT), CONNECT_TIMEOUT_MS);
            s.setSoTimeout(SO_TIMEOUT_MS);

            OutputStream out = s.getOutputStream();
            out.write(frame);
            out.flush();

            InputStream in = s.getInputStream();
            byte[] buf = new byte[64];
            // Only the first chunk, up to 64 bytes, comes back; end of stream (-1), a read timeout
            // or any exception falls through to null.
            int n = in.read(buf);
            if (n > 0) {
                byte[] reply = slice(buf, n);
                Log.d(TAG, "Reply: " + SICPCommands.toHex(reply));
                return reply;
            }
        } catch (Exception e) {
            Log.w(TAG, "request failed: " + e.getMessage());
        } finally {
            if (s != null) try { s.close(); } catch (Exception ignore) {}
        }
        return null;
    }

    private static byte[] slice(byte[] a, int len) {
        byte[] out = new byte[len];
        System.arraycopy(a, 0, out, 0, len);
        return out;
    }
}
