package region.cache;

import java.util.ArrayList;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.world.ChunkLoadEvent;

/**
 * Runs on the server thread after a loaded chunk's region is ready.
 */
public class ChunkHandler {

	/**
	 * Once per chunk, clears the placed custom blocks whose world block is AIR, since the world no
	 * longer shows them.
	 */
	public static void handle(ChunkLoadEvent e, RegionFile regionFile) {
		Chunk chunk = e.getChunk();
		if (!Config.fixGlitchedBlocks || regionFile.glitchedBlocks.isFixed(chunk)) {
			return;
		}
		ChunkData chunkData = regionFile.loadOrCreateChunk(chunk.getX(), chunk.getZ(), false);
		// Null means the chunk has no data. The loop goes over a copy of the keys, since clearing
		// a block can change the map.
		if (chunkData != null) {
			// Keys are "x.y.z" with x and z relative to the chunk.
			for (String key : new ArrayList<>(chunkData.getBlocks().keySet())) {
				String[] xyz = key.split("\\.");
				// Shifting by 4 turns chunk into block coordinates: chunk x 1 with key x 4 gives
				// block x 20.
				Block block = chunk.getWorld().getBlockAt((chunk.getX() << 4) + Integer.parseInt(xyz[0]),
						Integer.parseInt(xyz[1]), (chunk.getZ() << 4) + Integer.parseInt(xyz[2]));
				if (block.getType() == Material.AIR && regionFile.getPlacedBlockName(block) != null) {
					regionFile.setBlockFlagAndNotify(block, true, false);
				}
			}
		}
		// Also runs when the chunk has no data, so it is not checked again.
		regionFile.glitchedBlocks.markFixed(chunk);
	}
}
