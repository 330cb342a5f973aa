/*
 * Holder with three public final fields: an input stack, a result stack and an amount.
 */
package region.cache;

import org.bukkit.inventory.ItemStack;

public class ItemStackPair {
	public final ItemStack itemStack;
	public final ItemStack resultStack;
	public final int amount;

	public ItemStackPair(ItemStack itemStack, ItemStack resultStack, int amount) {
		this.itemStack = itemStack;
		this.resultStack = resultStack;
		this.amount = amount;
	}
}
