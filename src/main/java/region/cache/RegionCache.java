/*
 * Abstract cache of region files keyed by an int hash in a concurrent map, with subclasses
 * deciding how lookups fill it. Loading first tries registered hooks when Config.hooksEnabled is
 * set, then falls back to a file path under the world folder, moving a file that fails to open
 * into a sibling "_corrupted" folder. Saving runs through Scheduler, either over every region or
 * over one world, and the volatile saving flag tells other threads a pass is under way.
 */
package region.cache;

import dev.lone.itemsadder.Core.OtherPlugins.AdvancedSlimePaperWrapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public abstract class RegionCache {
	final Plugin plugin;
	@Deprecated
	final String folderName;
	/**
	 * Concurrent map so save tasks can remove entries through iterators while lookups add regions.
	 */
	protected final Map<Integer, RegionFile> regions = new ConcurrentHashMap<>();
	/**
	 * Volatile so isSaving on another thread sees writes from the scheduled save tasks.
	 */
	volatile boolean saving;

	public RegionCache(Plugin plugin, String regionsFolder) {
		this.plugin = plugin;
		this.folderName = regionsFolder;
		// Each constructed cache registers these two hook pairs.
		RegionHooks.register("regions_data", "region_custom_blocks");
		RegionHooks.register("regions_data_liquids", "region_custom_liquids");
	}

	public Map<Integer, RegionFile> getRegions() {
		return regions;
	}

	public abstract RegionFile getOrCreateRegion(World world, int chunkX, int chunkZ);

	public abstract RegionFile getRegion(World world, int regX, int regZ);

	public RegionFile getRegionByChunk(Chunk chunk) {
		return getOrCreateRegion(chunk.getWorld(), chunk.getX(), chunk.getZ());
	}

	public RegionFile getRegionByLocation(Location location) {
		return getRegionByChunk(location.getChunk());
	}

	public boolean isSaving() {
		return saving;
	}

	public boolean isRegionLoaded(Chunk chunk) {
		return containsRegion(RegionFile.chunkRegionHash(chunk));
	}

	public boolean containsRegion(int hash) {
		return regions.containsKey(hash);
	}

	/**
	 * Synchronous load by region coordinates that fills regionResult instead of returning a value;
	 * regionResult keeps no value when loading fails.
	 */
	public void loadRegionFile(World world, int regX, int regZ, RegionLoadResult regionResult) {
		File file = null;
		try {
			if (Config.hooksEnabled) {
				RegionHooks.loadRegionFile(world, regX, regZ, regionResult, null);
				if (regionResult.isLoaded()) {
					return;
				}
			}
			// Once file is set, any later throwable is treated as a corrupted file rather than a
			// hook or path failure.
			file = buildRegionFile(world, regX, regZ, folderName);
			regionResult.setValue(new RegionFile(file, world));
		} catch (Throwable throwable) {
			if (file != null) {
				Logger.error("Corrupted region data! Copying it into '_corrupted' folder. ", throwable);
				try {
					// The copy keeps the same file name under folderName + "_corrupted"; the
					// original is then deleted, and the warning below fires only if that delete
					// did not happen.
					File copy = buildRegionFile(world, regX, regZ, this.folderName + "_corrupted");
					Files.createDirectories(copy.getParentFile().toPath());
					FileUtils.copyFile(file, copy);
					FileUtils.forceDelete(file);
				} catch (Exception e) {
					Logger.error("Error moving corrupted region to 'corrupted_data' folder", e);
				}
				if (file.exists()) {
					Logger.warn("Please stop the server and delete the old file: " + file.getAbsolutePath());
				}
			} else {
				Logger.error("Error loading region file '" + regX + ", " + regZ + "'", throwable);
			}
		}
	}

	/**
	 * Chunk-based load with three paths: hooks enabled, where consumer runs only when a hook
	 * filled the result; hooks disabled with a consumer, where the region is built and passed to
	 * consumer inline; and no consumer, where it is built without a callback.
	 */
	public void loadRegionFileAsync(World world, int chunkX, int chunkZ, RegionLoadResult regionResult, Consumer<RegionFile> consumer) {
		File file = null;
		try {
			if (Config.hooksEnabled) {
				RegionHooks.loadRegionFileAsync(world, chunkX, chunkZ, regionResult, consumer);
				if (regionResult.isLoaded()) {
					if (consumer != null) {
						consumer.accept(regionResult.value);
					}
					return;
				}
			} else if (consumer != null) {
				file = getRegionFileForChunk(world, chunkX, chunkZ);
				regionResult.setValue(new RegionFile(file, world));
				consumer.accept(regionResult.value);
				return;
			}
			// Reached when a hook left the result empty or when no consumer was given; this method
			// does not call consumer on this path.
			file = getRegionFileForChunk(world, chunkX, chunkZ);
			regionResult.setValue(new RegionFile(file, world));
		} catch (Throwable throwable) {
			if (file != null) {
				Logger.error("Corrupted region data! Copying it into '_corrupted' folder. ", throwable);
				try {
					File copy = buildChunkRegionFile(world, chunkX, chunkZ, this.folderName + "_corrupted");
					Files.createDirectories(copy.getParentFile().toPath());
					FileUtils.copyFile(file, copy);
					FileUtils.forceDelete(file);
				} catch (Exception e) {
					Logger.error("Error moving corrupted region to 'corrupted_data' folder", e);
				}
				if (file.exists()) {
					Logger.warn("Please stop the server and delete the old file: " + file.getAbsolutePath());
				}

			} else {
				Logger.error("Error loading region file for chunk '" + chunkX + ", " + chunkZ + "'", throwable);
			}
		}
	}

	/**
	 * Flushes and closes every cached region, removing each from the map only after both calls
	 * succeed, so a failing region stays cached.
	 */
	public void saveAll(boolean unload) {
		Scheduler.run(() -> {
			try {
				final Stopwatch timer = new Stopwatch();
				this.saving = true;

				int saved = 0;
				final Iterator<Map.Entry<Integer, RegionFile>> iterator = this.regions.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<Integer, RegionFile> entry = iterator.next();
					try {
						entry.getValue().flush();
						entry.getValue().close();
						iterator.remove();
						saved++;
					} catch (Throwable t) {
						t.printStackTrace();
						this.saving = true;
					}
				}

				if (Config.debug) {
					final long time = timer.elapsedMillis();
					if (time >= Config.logThreshold) {
						// Logged only in debug mode and only when the pass took at least
						// Config.logThreshold milliseconds.
						Logger.info(ChatColor.YELLOW + "Saved " + saved + " regions of all worlds in " + time + "ms");
					}
				}
				this.saving = false;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}, unload);
	}

	void saveWorld(World world, boolean unload, boolean removeFromCache) {
		// Set before scheduling, so isSaving reports true even before the task starts.
		this.saving = true;
		Scheduler.run(() -> {
			try {
				final Stopwatch timer = new Stopwatch();
				int saved = 0;

				final Iterator<Map.Entry<Integer, RegionFile>> iterator = this.regions.entrySet().iterator();
				while (iterator.hasNext()) {
					RegionFile entry = iterator.next().getValue();
					// Regions are matched to the world by name, not by World instance.
					if (!entry.world.getName().equals(world.getName())) {
						continue;
					}
					try {
						entry.saveRegion(removeFromCache);
						if (removeFromCache) {
							// The entry leaves the map before close, so lookups stop finding a
							// region that is being closed.
							iterator.remove();
							entry.close();
						}
						saved++;
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}

				if (Config.debug) {
					final long time = timer.elapsedMillis();
					if (time >= Config.logThreshold) {
						Logger.info(ChatColor.YELLOW + world.getName() + ": saved " + saved + " regions in " + time + "ms");
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// Outside the try, so the flag is cleared even when the pass throws.
			this.saving = false;
		}, unload);
	}

	/**
	 * For regX = -1, regZ = 2 in a normal world this gives
	 * <worldFolder>/itemsadder/<folderName>/r.-1.2.pregion; slime worlds use
	 * <worldContainer>/slime_worlds/itemsadder/<worldName>/<folderName> instead.
	 */
	static File buildRegionFile(World world, int regX, int regZ, String folderName) {
		if (AdvancedSlimePaperWrapper.isSlimeWorld(world)) {
			File cwd = Bukkit.getServer().getWorldContainer();
			File slime = new File(cwd, "slime_worlds");
			return Paths.get(slime.getPath(), "itemsadder" + "/" + world.getName(), folderName, "r." + regX + "." + regZ + ".pregion").toFile();
		}
		return Paths.get(world.getWorldFolder().getPath(), "itemsadder", folderName, "r." + regX + "." + regZ + ".pregion").toFile();
	}

	static File buildChunkRegionFile(World world, int chunkX, int chunkZ, String folderName) {
		// A region spans 32 chunks per axis, so chunkX = 70 maps to region 2 and chunkX = -1 to -1
		// because the shift rounds toward negative infinity.
		return buildRegionFile(world, chunkX >> 5, chunkZ >> 5, folderName);
	}

	public File getRegionFileForChunk(World world, int chunkX, int chunkZ) {
		return buildChunkRegionFile(world, chunkX, chunkZ, folderName);
	}

	public File getRegionFile(World world, int regX, int regZ) {
		return buildRegionFile(world, regX, regZ, folderName);
	}
}
