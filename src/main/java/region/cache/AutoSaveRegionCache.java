/*
 * Keeps region files in the shared map, loading a missing region through the base class loaders
 * and caching whatever comes back. The constructor starts a repeating task that asks each cached
 * region to unload and evicts those that report SAVED. Lookups come in three forms: by chunk with
 * the chunk slot created, by chunk with a callback, and by region coordinates with a synchronous
 * load.
 */
package region.cache;

import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.plugin.Plugin;

public class AutoSaveRegionCache extends RegionCache {

	public AutoSaveRegionCache(Plugin plugin, String regionsFolder) {
		super(plugin, regionsFolder);
		// Passed as both timing arguments to Scheduler.schedule.
		final int saveTime = 1300;
		// periodically drops regions that are already saved
		Scheduler.schedule(task -> {
			// A ConcurrentHashMap entry set lets iterator.remove run while other threads add
			// regions; regions in any state other than SAVED stay for a later run, and an error on
			// one region is logged without ending the loop.
			final Iterator<Map.Entry<Integer, RegionFile>> iterator = this.regions.entrySet().iterator();
			while (iterator.hasNext()) {
				RegionFile entry = iterator.next().getValue();
				try {
					SaveState state = entry.tryUnload();
					switch (state) {
						case SAVED:
							iterator.remove();
							break;
						default:
							break;
					}
				} catch (Throwable e) {
					Logger.error("Error saving region file: " + entry.getFileName(), e);
				}
			}
		}, saveTime, saveTime);
	}

	@Override
	public RegionFile getOrCreateRegion(World world, int chunkX, int chunkZ) {
		final int hash = RegionFile.regionHashOf(world, chunkX, chunkZ);
		RegionFile region;
		if (!containsRegion(hash)) {
			RegionLoadResult regionLoadResult = RegionLoadResult.create();
			// With a null consumer the base loader builds the region inline when no hook loaded
			// it, so value stays null when loading threw; then nothing is cached and null is
			// returned.
			loadRegionFileAsync(world, chunkX, chunkZ, regionLoadResult, null);
			region = regionLoadResult.value;
			if (region != null) {
				// The entry is keyed by the region's own hash field rather than the local hash.
				this.regions.put(region.hash, region);
				region.loadOrCreateChunk(chunkX, chunkZ, false);
			}
		} else {
			region = this.regions.get(hash);
		}
		return region;
	}

	public RegionFile getRegionAsync(World world, int chunkX, int chunkZ, Consumer<RegionFile> consumer) {
		final int hash = RegionFile.regionHashOf(world, chunkX, chunkZ);
		RegionFile region;
		if (!containsRegion(hash)) {
			RegionLoadResult regionLoadResult = RegionLoadResult.create();
			// The consumer may run inside this call, before the region is put into the map below.
			loadRegionFileAsync(world, chunkX, chunkZ, regionLoadResult, consumer);
			region = regionLoadResult.value;
			if (region != null) {
				this.regions.put(region.hash, region);
			}
		} else {
			region = this.regions.get(hash);
			if (consumer != null) {
				// A cached region is handed to the consumer at once, on the calling thread.
				consumer.accept(region);
			}
		}
		return region;
	}

	@Override
	public RegionFile getRegion(World world, int regX, int regZ) {
		// Uses regionHash with region coordinates and a synchronous load, unlike getOrCreateRegion.
		final int hash = RegionFile.regionHash(world, regX, regZ);
		RegionFile region;
		if (!containsRegion(hash)) {
			RegionLoadResult regionLoadResult = RegionLoadResult.create();
			loadRegionFile(world, regX, regZ, regionLoadResult);
			region = regionLoadResult.value;
			if (region != null) {
				this.regions.put(region.hash, region);
			}
		} else {
			region = this.regions.get(hash);
		}
		return region;
	}

	public void loadChunkRegion(Chunk chunk, Consumer<RegionFile> onLoad) {
		getRegionAsync(chunk.getWorld(), chunk.getX(), chunk.getZ(), regionFile -> {
			// The callback creates the chunk's slot in the region before onLoad sees it, so onLoad
			// never runs if the loader skips the consumer.
			regionFile.loadOrCreateChunk(chunk.getX(), chunk.getZ(), false);
			onLoad.accept(regionFile);
		});
	}

	public RegionFile getRegionByBlock(Block b) {
		// Shifting block coordinates right by 4 gives chunk coordinates, e.g. x = 37 gives 2 and x
		// = -1 gives -1.
		return getOrCreateRegion(b.getWorld(), b.getX() >> 4, b.getZ() >> 4);
	}
}
