/*
 * Checks the SICP frame builders byte by byte, the TCP client against a LedController on port
 * 5000, and that TbsEvents delivers status and progress on the main looper.
 */
package com.dorvirex.doorpanel.legacy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sicp.LedController;

/** Parts 16 to 18 of shared/JOBS.md: SICP frames, the SICP client, TbsEvents. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    /**
     * Each frame holds the size, monitor 1, group 0, the command and the body, then the XOR of all
     * earlier bytes. For RED: 09^01^00^F3^01^FF^00^00 = 05.
     */
    @Test public void ledFramesAreClampedAndChecksummed() {
        assertEquals("09 01 00 F3 01 FF 00 00 05", SICPCommands.toHex(SICPCommands.RED));
        // Colour values are clamped to 0–255, so 300 and -5 give the same frame as 255 and 0.
        assertArrayEquals(SICPCommands.led(true, 255, 0, 0), SICPCommands.setLED(true, 300, -5, 0));
        // An off frame zeroes the colours whatever is passed, so the checksum is 09^01^F3 = FB.
        assertEquals("09 01 00 F3 00 00 00 00 FB", SICPCommands.toHex(SICPCommands.led(false, 1, 2, 3)));
        assertEquals("05 01 00 F4 F0", SICPCommands.toHex(SICPCommands.ledGet()));
        assertEquals("null", SICPCommands.toHex(null));
    }

    @Test public void clientSendsAndRequestsOverTcp() throws Exception {
        try (LedController led = new LedController().start()) {
            assertTrue(SICPClient.send(SICPCommands.ORANGE));
            assertEquals("LED on 255,165,0", led.next(2000));
            byte[] state = SICPCommands.led(true, 255, 165, 0);
            // The controller answers a get in the set frame's layout under command F4. Because the
            // checksum is a plain XOR, swapping F3 for F4 inside it keeps it right.
            state[3] = (byte) 0xF4;
            state[8] ^= (byte) (0xF3 ^ 0xF4);
            assertArrayEquals(state, SICPClient.request(SICPCommands.ledGet()));
        }
        // With the controller closed nothing listens, so send reports false and request gives null
        // instead of throwing.
        assertFalse(SICPClient.send(SICPCommands.OFF));
        assertNull(SICPClient.request(SICPCommands.ledGet()));
    }

    @Test public void eventsReachListenersOnTheMainThread() throws Exception {
        List<String> seen = new ArrayList<>();
        // Posted before any listener exists, yet still delivered to the one added below once the
        // main looper runs.
        TbsEvents.postStatus("Loading");
        TbsEvents.Listener l = new TbsEvents.Listener() {
            @Override public void onStatusChanged(String status) {
                seen.add(status + (Looper.myLooper() == Looper.getMainLooper()));
            }
            @Override public void onProgress(int percent) { seen.add(percent + "%"); }
        };
        TbsEvents.addListener(l);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Loadingtrue]", seen.toString());

        // Posts from another thread run nothing until the main looper idles, so only the first
        // entry is there after join. The null status then arrives as an empty string, since null
        // would read "nulltrue".
        Thread worker = new Thread(() -> { TbsEvents.postProgress(40); TbsEvents.postStatus(null); });
        worker.start();
        worker.join();
        assertEquals(1, seen.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Loadingtrue, 40%, true]", seen.toString());
        TbsEvents.removeListener(l);
    }
}
