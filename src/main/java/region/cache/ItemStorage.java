/*
 * A Protostuff message wrapping a list of item strings. The list is null until set, and setItems
 * keeps the given reference, so later changes to that list show here.
 */
package region.cache;

import io.protostuff.Message;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

import java.util.List;

/**
 * Items stored in a block, each serialized to a String.
 */
public class ItemStorage implements Message<ItemStorage> {
	public static final Schema<ItemStorage> SCHEMA = RuntimeSchema.createFrom(ItemStorage.class);

	private List<String> items;

	public static ItemStorage create() {
		return new ItemStorage();
	}

	@Override
	public Schema<ItemStorage> cachedSchema() {
		return SCHEMA;
	}

	public List<String> getItems() {
		return items;
	}

	public void setItems(List<String> items) {
		this.items = items;
	}
}
