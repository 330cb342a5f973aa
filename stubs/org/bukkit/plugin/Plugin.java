// Stand-in for the game server's plug-in API (not the real server).
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
	void onEnable();

	void onDisable();

	Logger getLogger();
}
