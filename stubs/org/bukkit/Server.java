// Stand-in for the game server's plug-in API (not the real server): one server on a data folder.
package org.bukkit;

import java.io.File;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	private final File worldContainer;
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();

	public Server(File worldContainer) {
		this.worldContainer = worldContainer;
	}

	public File getWorldContainer() {
		return worldContainer;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	/** Makes a world whose folder lies in the world container. */
	public World createWorld(String name) {
		// Each call makes a new World; Bukkit returns the already loaded world of that name.
		File folder = new File(worldContainer, name);
		folder.mkdirs();
		return new World(name, folder);
	}
}
