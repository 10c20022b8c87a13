/*
 * Checks whether the heap has enough room left for a render.
 */
package tv.evtario.movieridefx.setup;

public class MemoryUtils {

	/** Heap that a render needs free: its frame buffers and encoder. */
	private static final long RENDER_HEAP_BYTES = 16L * 1024 * 1024;

	/**
	 * True when the heap can still grow by at least the amount a render needs.
	 */
	public static boolean hasEnoughMemory() {
		Runtime rt = Runtime.getRuntime();
		// Max minus used: with max 64 MB, total 40 and free 10, 34 MB is left, which is enough.
		long available = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
		return available >= RENDER_HEAP_BYTES;
	}
}
