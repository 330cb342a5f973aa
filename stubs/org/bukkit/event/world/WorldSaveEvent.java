// Stand-in for the game server's plug-in API (not the real server).
package org.bukkit.event.world;

import org.bukkit.World;

public class WorldSaveEvent extends WorldEvent {
	public WorldSaveEvent(World world) {
		super(world);
	}
}
