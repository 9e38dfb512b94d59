// Stand-in for Minecraft's SwordItem: a tiered weapon that cuts cobwebs fast.
package net.minecraft.world.item;

public class SwordItem extends TieredItem {
    public SwordItem(Tier tier, Properties properties) { super(tier, properties); }
}
