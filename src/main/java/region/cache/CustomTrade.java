/*
 * Merchant recipe that also carries a public recipeId and an enabled flag. Every constructor only
 * forwards its arguments to the matching MerchantRecipe constructor, so recipeId starts null and
 * enabled starts false until setEnabled is called.
 */
package region.cache;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

public class CustomTrade extends MerchantRecipe {
	public String recipeId;
	private boolean enabled;

	public CustomTrade(ItemStack result, int maxUses) {
		super(result, maxUses);
	}

	public CustomTrade(ItemStack result, int uses, int maxUses, boolean experienceReward) {
		super(result, uses, maxUses, experienceReward);
	}

	public CustomTrade(ItemStack result, int uses, int maxUses, boolean experienceReward, int villagerExperience, float priceMultiplier) {
		super(result, uses, maxUses, experienceReward, villagerExperience, priceMultiplier);
	}

	public CustomTrade(ItemStack result, int uses, int maxUses, boolean experienceReward, int villagerExperience, float priceMultiplier, boolean ignoreDiscounts) {
		super(result, uses, maxUses, experienceReward, villagerExperience, priceMultiplier, ignoreDiscounts);
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
