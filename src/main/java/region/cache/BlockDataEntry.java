package region.cache;

import io.protostuff.Message;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

/**
 * One stored block: its id in the block palette, and its block entry when it has one.
 */
public class BlockDataEntry implements Message<BlockDataEntry> {
	/**
	 * RuntimeSchema numbers fields in declaration order, so reordering or inserting fields changes
	 * how stored chunks are read.
	 */
	public static final Schema<BlockDataEntry> SCHEMA = RuntimeSchema.createFrom(BlockDataEntry.class);

	private int paletteId;
	/**
	 * Null when the block stores nothing beyond its palette id.
	 */
	private BlockEntry blockEntry;

	public static BlockDataEntry create() {
		return new BlockDataEntry();
	}

	@Override
	public Schema<BlockDataEntry> cachedSchema() {
		return SCHEMA;
	}

	public BlockDataEntry withPaletteId(int paletteId) {
		this.paletteId = paletteId;
		return this;
	}

	public int getPaletteId() {
		return paletteId;
	}

	public BlockEntry getBlockEntry() {
		return blockEntry;
	}

	public void setBlockEntry(BlockEntry blockEntry) {
		this.blockEntry = blockEntry;
	}
}
