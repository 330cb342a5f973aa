package region.cache;

/**
 * Measures the time since it was created.
 */
public class Stopwatch {
	private final long start = System.nanoTime();

	public long elapsedMillis() {
		// nanoTime ignores wall-clock changes; the division truncates, so 1,999,999 ns gives 1 ms.
		return (System.nanoTime() - start) / 1_000_000L;
	}
}
