/*
 * A Protostuff message holding the values kept for one block beside its palette id. Its schema is
 * built from the class's declared fields, so every field below is written and read with the
 * block's data. clear() puts an entry back into the same state that create() returns.
 */
package region.cache;

import io.protostuff.Message;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

/**
 * The values stored for one block beside its palette id.
 */
public class BlockEntry implements Message<BlockEntry> {
	/**
	 * RuntimeSchema numbers fields in declaration order, so adding, removing or reordering fields
	 * changes how bytes that are already stored are read back.
	 */
	public static final Schema<BlockEntry> SCHEMA = RuntimeSchema.createFrom(BlockEntry.class);

	private ItemStorage itemStorage;
	private boolean active;
	private boolean placed;
	private int blockPaletteId;
	private String text;
	private int seedId;
	private int byteValue;
	private int number;
	private boolean enabled;

	public static BlockEntry create() {
		return new BlockEntry();
	}

	@Override
	public Schema<BlockEntry> cachedSchema() {
		return SCHEMA;
	}

	/**
	 * Resets all nine fields to their Java defaults (null, false or 0), so one entry can be reused
	 * without any value carried over from an earlier block.
	 */
	public void clear() {
		itemStorage = null;
		active = false;
		placed = false;
		blockPaletteId = 0;
		text = null;
		seedId = 0;
		byteValue = 0;
		number = 0;
		enabled = false;
	}

	public ItemStorage getItemStorage() {
		return itemStorage;
	}

	public void setItemStorage(ItemStorage itemStorage) {
		this.itemStorage = itemStorage;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isPlaced() {
		return placed;
	}

	public void setPlaced(boolean placed) {
		this.placed = placed;
	}

	public int getBlockPaletteId() {
		return blockPaletteId;
	}

	public void setBlockPaletteId(int blockPaletteId) {
		this.blockPaletteId = blockPaletteId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getSeedId() {
		return seedId;
	}

	public void setSeedId(int seedId) {
		this.seedId = seedId;
	}

	public int getByteValue() {
		return byteValue;
	}

	public void setByteValue(int byteValue) {
		this.byteValue = byteValue;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
