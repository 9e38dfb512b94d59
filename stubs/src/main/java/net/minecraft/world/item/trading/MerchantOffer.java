// Stand-in for Minecraft's MerchantOffer: one trade with its costs, result, uses, demand and price adjustments.
package net.minecraft.world.item.trading;

import java.util.Optional;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost baseCostA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private boolean rewardExp = true;
    private int specialPriceDiff;
    private int demand;
    private final float priceMultiplier;
    private final int xp;

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp,
                         float priceMultiplier, int demand) {
        this.baseCostA = baseCostA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
        this.demand = demand;
    }

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, costB, result, 0, maxUses, xp, priceMultiplier, 0);
    }

    public MerchantOffer(ItemCost baseCostA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, Optional.empty(), result, maxUses, xp, priceMultiplier);
    }

    public ItemStack getBaseCostA() { return baseCostA.itemStack(); }

    /** The first cost after demand and special price changes, at least 1 and at most a stack. */
    public ItemStack getCostA() {
        ItemStack base = baseCostA.itemStack();
        if (base.isEmpty()) return ItemStack.EMPTY;
        int count = base.getCount();
        int fromDemand = Math.max(0, Mth.floor(count * demand * priceMultiplier));
        return base.copyWithCount(Mth.clamp(count + fromDemand + specialPriceDiff, 1, base.getMaxStackSize()));
    }

    public ItemStack getCostB() { return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY); }

    public ItemCost getItemCostA() { return baseCostA; }

    public Optional<ItemCost> getItemCostB() { return costB; }

    public ItemStack assemble() { return result.copy(); }

    public void increaseUses() { uses++; }

    public boolean isOutOfStock() { return uses >= maxUses; }

    public void addToSpecialPriceDiff(int diff) { specialPriceDiff += diff; }

    public void resetSpecialPriceDiff() { specialPriceDiff = 0; }

    public float getPriceMultiplier() { return priceMultiplier; }
}
