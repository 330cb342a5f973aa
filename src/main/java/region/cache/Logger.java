package region.cache;

import java.util.logging.Level;

/**
 * Writes to the plug-in's log, or to a log of its own while no plug-in is enabled.
 */
public class Logger {
	private static final java.util.logging.Logger FALLBACK = java.util.logging.Logger.getLogger("RegionCache");

	/**
	 * Looked up on every call, so messages go to the fallback log only until onEnable first sets
	 * the instance.
	 */
	private static java.util.logging.Logger log() {
		PluginCore plugin = PluginCore.getInstance();
		return plugin != null ? plugin.getLogger() : FALLBACK;
	}

	public static void info(String message) {
		log().info(message);
	}

	public static void warn(String message) {
		log().warning(message);
	}

	public static void severe(String message) {
		log().severe(message);
	}

	public static void error(String message, Throwable throwable) {
		log().log(Level.SEVERE, message, throwable);
	}
}
