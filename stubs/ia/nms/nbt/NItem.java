// Stand-in for the server-side item serializer (outside code): a stack is written as
// "TYPE:amount" and read back to an equal stack.
package ia.nms.nbt;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class NItem {
	private NItem() {
	}

	public static String serialize(ItemStack item) {
		return item.getType().name() + ":" + item.getAmount();
	}

	public static ItemStack deserialize(String text) {
		int colon = text.lastIndexOf(':');
		return new ItemStack(Material.valueOf(text.substring(0, colon)), Integer.parseInt(text.substring(colon + 1)));
	}
}
