package region.cache;

import org.bukkit.event.Listener;

/**
 * A listener of this plug-in, registered through EventRegistry.
 */
public interface PluginListener extends Listener {
}
