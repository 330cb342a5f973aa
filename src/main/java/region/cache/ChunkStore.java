/*
 * A Protostuff palette mapping integer ids to names, serialized with its chunk. Different ids may
 * carry the same name, and put on an existing id overwrites its name.
 */
package region.cache;

import io.protostuff.Message;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

import java.util.HashMap;
import java.util.Map;

/**
 * A palette: names by id.
 */
public class ChunkStore implements Message<ChunkStore> {
	public static final Schema<ChunkStore> SCHEMA = RuntimeSchema.createFrom(ChunkStore.class);

	private Map<Integer, String> entries = new HashMap<>();

	public static ChunkStore create() {
		return new ChunkStore();
	}

	@Override
	public Schema<ChunkStore> cachedSchema() {
		return SCHEMA;
	}

	public Map<Integer, String> getEntries() {
		return entries;
	}

	public String getName(int id) {
		return entries.get(id);
	}

	/** The highest id, 0 when empty. */
	public int getMaxId() {
		// Starting at 0 means negative ids never raise the result: for ids {-3, -1} it returns 0,
		// while for {1, 2} it returns 2.
		int max = 0;
		for (int id : entries.keySet()) {
			max = Math.max(max, id);
		}
		return max;
	}

	public void put(int id, String name) {
		entries.put(id, name);
	}
}
