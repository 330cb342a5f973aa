package region.cache;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.World;

/**
 * Named region folders that are searched, in the order registered, before the cache's own folder.
 */
public class RegionHooks {
	private static final Map<String, String> folders = Collections.synchronizedMap(new LinkedHashMap<>());

	public static void register(String name, String folder) {
		// Registering a name again changes its folder but not its place in the search order.
		folders.put(name, folder);
	}

	/**
	 * Loads the region's file from the first registered folder that holds it. When none does, the
	 * result stays empty.
	 */
	public static void loadRegionFile(World world, int regX, int regZ, RegionLoadResult result, Consumer<RegionFile> consumer) throws IOException {
		// Copied under the map's lock, so concurrent register calls cannot break the loop.
		for (String folder : folders.values().toArray(new String[0])) {
			File file = RegionCache.buildRegionFile(world, regX, regZ, folder);
			if (file.exists()) {
				result.setValue(new RegionFile(file, world));
				if (consumer != null) {
					consumer.accept(result.value);
				}
				return;
			}
		}
	}

	/** Takes chunk coordinates: loads the region that holds that chunk. */
	public static void loadRegionFileAsync(World world, int chunkX, int chunkZ, RegionLoadResult result, Consumer<RegionFile> consumer) throws IOException {
		// A region is 32 by 32 chunks; the shift floors, so chunk -1 gives region -1 and chunk 37
		// region 1.
		loadRegionFile(world, chunkX >> 5, chunkZ >> 5, result, consumer);
	}
}
