// Stand-in for the game server's plug-in API (not the real server).
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
	private final Logger logger = Logger.getLogger(getClass().getSimpleName());

	@Override
	public void onEnable() {
	}

	@Override
	public void onDisable() {
	}

	@Override
	public Logger getLogger() {
		return logger;
	}
}
