package tv.evtario.movieridefx.setup;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Single-request SNTP client. A sync stores the corrected wall time together with the
 * elapsedRealtime at which it was true.
 */
public class NtpClient {

	private long ntpTime;
	private long uptimeAtSync;
	@SuppressWarnings("unused")
	private long roundTripDelay;

	/**
	 * timeout is in milliseconds. Returns false on any failure, such as name lookup, timeout or a
	 * short reply; the stored time fields are then left as they were.
	 */
	public boolean syncWithServer(final String host, final int timeout) {
		boolean syncResult = true;
		DatagramSocket socket = null;
		try {
			// create the socket
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			InetAddress address = InetAddress.getByName(host);
			// create a request packet
			byte[] buf = new byte[48];
			DatagramPacket packet = new DatagramPacket(buf, buf.length, address, 123);

			// set mode = 3 (client) and version = 3
			buf[0] = 0x1B;

			// record time before sending the packet
			long uptime0 = System.currentTimeMillis();
			// The monotonic clock times the round trip, so a wall-clock change during the exchange
			// cannot skew it.
			long elapsedStart = SystemClock.elapsedRealtime();

			// place current time in network byte order (seconds since 1 January
			// 1900) at bytes[40..47]
			writeTimestamp(buf, 40, uptime0);

			// send request
			socket.send(packet);

			// read server response
			packet = new DatagramPacket(buf, buf.length);
			socket.receive(packet);

			// record time after confirmation received
			long elapsedEnd = SystemClock.elapsedRealtime();
			long elapsedDelta = elapsedEnd - elapsedStart;
			// The local time at reply is derived from the send time plus the monotonic delta,
			// rather than by reading the wall clock again.
			long uptime = uptime0 + elapsedDelta;

			// extract the results
			long originateTime = readTimestampMillis(buf, 24);
			long receiveTime = readTimestampMillis(buf, 32);
			long transmitTime = readTimestampMillis(buf, 40);
			// The local round trip minus the server's hold time. For example, 120 ms elapsed with
			// the server holding the packet for 20 ms gives 100 ms.
			long roundTripTime = (elapsedDelta) - (transmitTime - receiveTime);

			// Example: originate 1000, receive 1060, transmit 1070, local 1110 gives (60 + -40) /
			// 2 = 10 ms ahead.
			long clockOffset = ((receiveTime - originateTime) + (transmitTime - uptime)) / 2;
			ntpTime = uptime + clockOffset;
			uptimeAtSync = elapsedEnd;
			roundTripDelay = roundTripTime;
		}
		catch (final Exception e) {
			// ignore exception
			syncResult = false;
		}
		finally {
			if (socket != null) {
				socket.close();
			}
		}

		return syncResult;
	}

	public long getTime() {
		return ntpTime;
	}

	public long getUptime() {
		return uptimeAtSync;
	}

	// - Private Methods ........................................................................................... //

	private long readTimestamp(final byte[] buf, final int offset) {
		byte b0 = buf[offset];
		byte b1 = buf[offset + 1];
		byte b2 = buf[offset + 2];
		byte b3 = buf[offset + 3];

		// Maps the signed byte into 0..255, the same as b & 0xFF.
		int n0 = (b0 & 0x80) == 0x80 ? (b0 & 0x7F) + 0x80 : b0;
		int n1 = (b1 & 0x80) == 0x80 ? (b1 & 0x7F) + 0x80 : b1;
		int n2 = (b2 & 0x80) == 0x80 ? (b2 & 0x7F) + 0x80 : b2;
		int n3 = (b3 & 0x80) == 0x80 ? (b3 & 0x7F) + 0x80 : b3;

		// The unsigned 32-bit big-endian value is kept in a long, so values at or above 2^31 stay
		// positive.
		return ((long)n0 << 24) + ((long)n1 << 16) + ((long)n2 << 8) + (long)n3;
	}

	/**
	 * The fraction is in units of 1/2^32 s, so 0x80000000 gives 500 ms.
	 */
	private long readTimestampMillis(final byte[] buf, final int offset) {
		long seconds = readTimestamp(buf, offset);
		long fraction = readTimestamp(buf, offset + 4);

		// NTP time is counted from January 1, 1900.
		// Counting the milliseconds from January 1, 1970 is easier.
		// Between 1900 and Epoch, there are 70 years, 17 of which are leap year.
		// In milliseconds, it is 2208988800000L.

		return ((seconds - 2208988800L) * 1000) + ((fraction * 1000L) / 0x100000000L);
	}

	// Write NTP timestamp in the buffer.
	// The lowest fraction byte receives a pseudo-random value.

	private void writeTimestamp(final byte[] buf, final int offset, final long time) {
 		// Example: 1500 ms gives seconds 1, milliseconds 500 and fraction 0x80000000; only its top
 		// three bytes are written.
 		long seconds = time / 1000L;
 		long milliseconds = time - seconds * 1000L;

 		seconds += 2208988800L;

 		// The byte casts keep only the low 32 bits of seconds.
 		buf[offset] = (byte)(seconds >> 24);
 		buf[offset + 1] = (byte)(seconds >> 16);
 		buf[offset + 2] = (byte)(seconds >> 8);
 		buf[offset + 3] = (byte)(seconds >> 0);

 		long fraction = ((milliseconds * 0x100000000L) / 1000L);
 		buf[offset + 4] = (byte)(fraction >> 24);
 		buf[offset + 5] = (byte)(fraction >> 16);
 		buf[offset + 6] = (byte)(fraction >> 8);

 		// Treat this value as a pseudo-random number.

 		buf[offset + 7] = (byte)(Math.random() * (0xFF));
 	}
}
