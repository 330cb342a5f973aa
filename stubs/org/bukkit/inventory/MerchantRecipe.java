// Stand-in for the game server's plug-in API (not the real server): the constructors that
// CustomTrade calls.
package org.bukkit.inventory;

/**
 * Only stores its arguments, with no getters or ingredients, unlike Bukkit, whose recipes expose
 * both and accept ingredients.
 */
public class MerchantRecipe {
	private final ItemStack result;
	private final int uses;
	private final int maxUses;
	private final boolean experienceReward;
	private final int villagerExperience;
	private final float priceMultiplier;
	private final boolean ignoreDiscounts;

	public MerchantRecipe(ItemStack result, int maxUses) {
		this(result, 0, maxUses, false);
	}

	public MerchantRecipe(ItemStack result, int uses, int maxUses, boolean experienceReward) {
		this(result, uses, maxUses, experienceReward, 0, 0.0F);
	}

	public MerchantRecipe(ItemStack result, int uses, int maxUses, boolean experienceReward, int villagerExperience, float priceMultiplier) {
		this(result, uses, maxUses, experienceReward, villagerExperience, priceMultiplier, false);
	}

	public MerchantRecipe(ItemStack result, int uses, int maxUses, boolean experienceReward, int villagerExperience, float priceMultiplier, boolean ignoreDiscounts) {
		this.result = result;
		this.uses = uses;
		this.maxUses = maxUses;
		this.experienceReward = experienceReward;
		this.villagerExperience = villagerExperience;
		this.priceMultiplier = priceMultiplier;
		this.ignoreDiscounts = ignoreDiscounts;
	}
}
