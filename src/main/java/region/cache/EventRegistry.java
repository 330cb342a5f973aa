/*
 * Registers a plug-in listener's event handlers with the server's plugin manager.
 */
package region.cache;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class EventRegistry {

	public static void register(PluginListener listener, Plugin plugin) {
		Bukkit.getPluginManager().registerEvents(listener, plugin);
	}
}
