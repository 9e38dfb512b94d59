// Stand-in for Minecraft's FireChargeItem: the item for fire charges.
package net.minecraft.world.item;

/**
 * Using it on a block passes here, unlike Minecraft, where it lights a fire.
 */
public class FireChargeItem extends Item {
    public FireChargeItem(Properties properties) { super(properties); }
}
