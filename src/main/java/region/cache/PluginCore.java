package region.cache;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class: creates the region cache and its event listener, and flushes every
 * region when disabled.
 */
public class PluginCore extends JavaPlugin {
	private static PluginCore instance;
	public AutoSaveRegionCache regionCache;

	public static PluginCore getInstance() {
		return instance;
	}

	@Override
	public void onEnable() {
		// Set before anything else, since Logger and Scheduler find the plug-in through it.
		instance = this;
		regionCache = new AutoSaveRegionCache(this, "regions_data");
		new RegionEventListener(this);
	}

	@Override
	public void onDisable() {
		regionCache.saveAll(false);
	}
}
