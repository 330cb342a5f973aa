/*
 * A Protostuff message holding a concurrent set of chunk keys. Adding a key twice keeps one copy,
 * and getKeys hands out the live set.
 */
package region.cache;

import io.protostuff.Message;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The keys of the chunks whose glitched blocks were fixed.
 */
public class GlitchedBlockSet implements Message<GlitchedBlockSet> {
	public static final Schema<GlitchedBlockSet> SCHEMA = RuntimeSchema.createFrom(GlitchedBlockSet.class);

	/**
	 * A concurrent key set lets several threads add keys without a shared lock.
	 */
	private Set<String> keys = ConcurrentHashMap.newKeySet();

	public static GlitchedBlockSet create() {
		return new GlitchedBlockSet();
	}

	@Override
	public Schema<GlitchedBlockSet> cachedSchema() {
		return SCHEMA;
	}

	public void add(String key) {
		keys.add(key);
	}

	public Set<String> getKeys() {
		return keys;
	}
}
