/*
 * Bridges world and chunk events to the plugin's region cache and registers itself on
 * construction. World save writes that world's regions but keeps them cached, world unload writes
 * them and drops them, and chunk load fetches the region, creates the chunk slot, then schedules
 * ChunkHandler unless the world is a slime world.
 */
package region.cache;

import dev.lone.itemsadder.Core.OtherPlugins.AdvancedSlimePaperWrapper;

import org.bukkit.Chunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.WorldSaveEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.Plugin;

public class RegionEventListener implements PluginListener {
	final Plugin plugin;

	public RegionEventListener(Plugin plugin) {
		this.plugin = plugin;
		EventRegistry.register(this, plugin);
	}

	@EventHandler
	private void onWorldSave(WorldSaveEvent e) {
		// Passes true for unload and false for removeFromCache, so regions stay in the map.
		PluginCore.getInstance().regionCache.saveWorld(e.getWorld(), true, false);
	}

	@EventHandler
	private void onWorldUnload(WorldUnloadEvent e) {
		// Removes and closes this world's regions after saving them.
		PluginCore.getInstance().regionCache.saveWorld(e.getWorld(), false, true);
	}

	@EventHandler(priority = EventPriority.LOW)
	private void onChunkLoad(ChunkLoadEvent e) {
		Chunk chunk = e.getChunk();
		PluginCore.getInstance().regionCache.loadChunkRegion(chunk, regionFile -> {
			if (AdvancedSlimePaperWrapper.isSlimeWorld(chunk.getWorld())) {
				return;
			}
			Scheduler.run(() -> ChunkHandler.handle(e, regionFile));
		});
	}
}
