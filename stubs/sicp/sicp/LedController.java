/*
 * Stand-in for the panel's LED controller, which listens for SICP frames on 127.0.0.1:5000.
 * It checks each frame's size byte and XOR checksum, keeps the LED state that a set frame (0xF3)
 * gives, answers a set with an acknowledgement and a get (0xF4) with the current state, refuses
 * anything else, and prints one line a frame.
 *
 * Run beside the app: java stubs/sicp/sicp/LedController.java
 */
package sicp;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class LedController implements Closeable {
    public static final int PORT = 5000;
    private static final int SET = 0xF3, GET = 0xF4, ACK = 0x06, NAK = 0x15;

    private final ServerSocket server = new ServerSocket();
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private Thread thread;
    private boolean on;
    private int red, green, blue;

    public LedController() throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", PORT));
    }

    public static void main(String[] args) throws IOException {
        System.out.println("LED controller listening on 127.0.0.1:" + PORT);
        new LedController().serve();
    }

    /** Serves on a background thread until closed. */
    public LedController start() {
        thread = new Thread(this::serve, "led-controller");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** The next line printed, or null when none comes within the given time. */
    public String next(long millis) throws InterruptedException {
        return lines.poll(millis, TimeUnit.MILLISECONDS);
    }

    /** Stops listening; the port is free once the serving thread has left accept. */
    @Override public void close() throws IOException {
        server.close();
        try {
            if (thread != null) thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                s.setSoTimeout(2000);
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                int size = in.read(); // the app sends one frame a connection
                if (size != -1) {
                    out.write(handle(size, in));
                    out.flush();
                }
            } catch (IOException e) {
                if (!server.isClosed()) print("connection ended: " + e.getMessage());
            }
        }
    }

    private byte[] handle(int size, DataInputStream in) throws IOException {
        if (size < 5 || size > 64) return refuse("bad size " + size);
        byte[] frame = new byte[size];
        frame[0] = (byte) size;
        in.readFully(frame, 1, size - 1);
        if (xor(frame, size - 1) != frame[size - 1]) return refuse("bad checksum");
        int command = frame[3] & 0xFF;
        synchronized (this) {
            if (command == SET && size == 9) {
                on = frame[4] != 0;
                red = frame[5] & 0xFF;
                green = frame[6] & 0xFF;
                blue = frame[7] & 0xFF;
                print(on ? "LED on " + red + "," + green + "," + blue : "LED off");
                return frame(0x00, ACK);
            }
            if (command == GET && size == 5) {
                print("LED get");
                return frame(GET, on ? 1 : 0, red, green, blue);
            }
        }
        return refuse(String.format("unknown command %02X", command));
    }

    private byte[] refuse(String why) {
        print("refused: " + why);
        return frame(0x00, NAK);
    }

    private void print(String line) {
        System.out.println(line);
        lines.add(line);
    }

    /** Size, monitor ID 1, group 0, the body, then the XOR of all bytes before it. */
    private static byte[] frame(int... body) {
        byte[] f = new byte[body.length + 4];
        f[0] = (byte) f.length;
        f[1] = 0x01;
        for (int i = 0; i < body.length; i++) f[3 + i] = (byte) body[i];
        f[f.length - 1] = xor(f, f.length - 1);
        return f;
    }

    private static byte xor(byte[] data, int upto) {
        int x = 0;
        for (int i = 0; i < upto; i++) x ^= data[i];
        return (byte) x;
    }
}
