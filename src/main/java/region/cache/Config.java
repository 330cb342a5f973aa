package region.cache;

/**
 * The plug-in's settings, read by the cache code.
 */
public class Config {
	/**
	 * Static and shared by all the plug-in's code, so a change lasts until it is set back.
	 */
	public static boolean debug = false;
	/** Milliseconds: a save of many regions that took at least this long is logged while debug is on. */
	public static long logThreshold = 100L;
	/** Milliseconds: a region save or chunk load that took at least this long is logged while debug is on. */
	public static long slowLogThresholdMillis = 100L;
	public static boolean hooksEnabled = false;
	public static boolean fixGlitchedBlocks = true;
	public static boolean pruneUnused = false;
}
