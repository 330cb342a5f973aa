// Stand-in for the game server's plug-in API (not the real server): a world keeps its blocks in
// memory, and its identity (hashCode) for as long as it lives.
package org.bukkit;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.event.world.ChunkLoadEvent;

public class World {
	private final String name;
	private final File worldFolder;
	private final Set<String> loadedChunks = ConcurrentHashMap.newKeySet();
	private final Map<String, Block> blocks = new ConcurrentHashMap<>();

	public World(String name, File worldFolder) {
		this.name = name;
		this.worldFolder = worldFolder;
	}

	public String getName() {
		return name;
	}

	public File getWorldFolder() {
		return worldFolder;
	}

	public boolean isChunkLoaded(int x, int z) {
		return loadedChunks.contains(x + "," + z);
	}

	/**
	 * Returns the chunk without loading it; Bukkit's getChunkAt loads it first.
	 */
	public Chunk getChunkAt(int x, int z) {
		return new Chunk(this, x, z);
	}

	/** Loads the chunk and fires its ChunkLoadEvent. */
	public Chunk loadChunk(int x, int z) {
		loadedChunks.add(x + "," + z);
		Chunk chunk = getChunkAt(x, z);
		Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(chunk));
		return chunk;
	}

	public void unloadChunk(int x, int z) {
		loadedChunks.remove(x + "," + z);
	}

	public Block getBlockAt(int x, int y, int z) {
		return blocks.computeIfAbsent(x + "," + y + "," + z, key -> new Block(this, x, y, z));
	}
}
