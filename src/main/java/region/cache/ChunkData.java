/*
 * A Protostuff message for one chunk, holding a map from block key "x.y.z" to BlockDataEntry and
 * three ChunkStore palettes. The map exists from construction. Each palette stays null until it is
 * set, so callers must check before using one.
 */
package region.cache;

import io.protostuff.Message;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

import java.util.HashMap;
import java.util.Map;

/**
 * The stored data of one chunk: its blocks by block key "x.y.z", and its palettes.
 */
public class ChunkData implements Message<ChunkData> {
	public static final Schema<ChunkData> SCHEMA = RuntimeSchema.createFrom(ChunkData.class);

	/**
	 * getBlocks returns this live map, so changes made through it change the chunk, and iterating
	 * it while blocks are removed needs a copy of its keys. A HashMap keeps no order among the
	 * keys.
	 */
	private Map<String, BlockDataEntry> blocks = new HashMap<>();
	private ChunkStore blockPalette;
	private ChunkStore biomePalette;
	private ChunkStore cropsSeedsPalette;

	public static ChunkData create() {
		return new ChunkData();
	}

	@Override
	public Schema<ChunkData> cachedSchema() {
		return SCHEMA;
	}

	public Map<String, BlockDataEntry> getBlocks() {
		return blocks;
	}

	/**
	 * Returns null both for an absent key and for a key that was put with a null entry, where
	 * hasBlock still answers true.
	 */
	public BlockDataEntry getBlock(String key) {
		return blocks.get(key);
	}

	public boolean hasBlock(String key) {
		return blocks.containsKey(key);
	}

	public void putBlock(String key, BlockDataEntry entry) {
		blocks.put(key, entry);
	}

	/**
	 * Removing a key that is not present changes nothing.
	 */
	public void removeBlock(String key) {
		blocks.remove(key);
	}

	public ChunkStore getBlockPalette() {
		return blockPalette;
	}

	public void setBlockPalette(ChunkStore blockPalette) {
		this.blockPalette = blockPalette;
	}

	public ChunkStore getBiomePalette() {
		return biomePalette;
	}

	public void setBiomePalette(ChunkStore biomePalette) {
		this.biomePalette = biomePalette;
	}

	public ChunkStore getCropsSeedsPalette() {
		return cropsSeedsPalette;
	}

	public void setCropsSeedsPalette(ChunkStore cropsSeedsPalette) {
		this.cropsSeedsPalette = cropsSeedsPalette;
	}
}
