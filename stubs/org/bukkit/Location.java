// Stand-in for the game server's plug-in API (not the real server): a block position in a world.
package org.bukkit;

/**
 * Whole-block int coordinates only; Bukkit's Location holds doubles plus yaw and pitch.
 */
public class Location {
	private final World world;
	private final int x;
	private final int y;
	private final int z;

	public Location(World world, int x, int y, int z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Chunk getChunk() {
		return world.getChunkAt(x >> 4, z >> 4);
	}

	public int getBlockX() {
		return x;
	}

	public int getBlockY() {
		return y;
	}

	public int getBlockZ() {
		return z;
	}
}
