/*
 * Answers SNTP requests on the loopback address with a timestamp the test controls, so code that
 * asks an NTP server for the time can be tested with a chosen clock. The constructor binds the
 * socket and starts a daemon thread that replies to each request. setTime changes the answer while
 * the server runs, and close() ends the thread.
 */
package tv.evtario.movieridefx.testing;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A local SNTP server on 127.0.0.1 port 123 that answers with the time it is set to.
 */
public class SntpResponder implements AutoCloseable {

    /**
     * Seconds between the NTP epoch and the Unix epoch; NTP timestamps count from the former, Java
     * milliseconds from the latter.
     */
    private static final long EPOCH_OFFSET_SECONDS = 2208988800L;
    /**
     * Bound in the constructor; closing it is what ends the serving thread.
     */
    private final DatagramSocket socket;
    /**
     * Volatile because the test thread writes it through setTime while the serving thread reads
     * it.
     */
    private volatile long timeMillis;

    /**
     * Binding port 123 happens before the thread starts, so a failed bind throws here and no
     * thread is left running. The thread is a daemon, so it does not keep the JVM alive.
     */
    public SntpResponder(long timeMillis) throws java.io.IOException {
        this.timeMillis = timeMillis;
        socket = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "sntp");
        thread.setDaemon(true);
        thread.start();
    }

    public void setTime(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    /**
     * Writes an NTP timestamp: 4 bytes of seconds and 4 bytes of binary fraction, big-endian. For
     * millis = 1500: seconds = 1 + offset, fraction = 500 * 2^32 / 1000 = 0x80000000.
     */
    private static void put(byte[] buf, int offset, long millis) {
        long seconds = millis / 1000 + EPOCH_OFFSET_SECONDS;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buf[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buf[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    /**
     * Handles one request at a time until the socket closes. Any error, including the one receive
     * throws when close() runs, returns and ends the thread.
     */
    private void serve() {
        byte[] buf = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                socket.receive(request);
                byte[] reply = new byte[48];
                reply[0] = 0x1C; // version 3, server mode
                // Byte 1 is the stratum; 1 marks a primary server, which SNTP clients accept.
                reply[1] = 1;
                // The client's transmit timestamp, at offset 40 of the request, is echoed as the
                // reply's originate timestamp at 24, which clients match against their request.
                System.arraycopy(buf, 40, reply, 24, 8);
                // The receive and transmit timestamps are both the set time, so the reply carries
                // no processing delay.
                put(reply, 32, timeMillis);
                put(reply, 40, timeMillis);
                // The reply goes back to the address and port the request came from.
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (Exception e) {
                return;
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
