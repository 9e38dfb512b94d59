// Stand-in for Minecraft's FlintAndSteelItem: the item for flint and steel.
package net.minecraft.world.item;

/**
 * Using it on a block passes here, unlike Minecraft, where it lights a fire.
 */
public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Properties properties) { super(properties); }
}
