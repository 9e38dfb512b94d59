// Stand-in for Minecraft's HangingEntityItem: the item for paintings and item frames.
package net.minecraft.world.item;

/**
 * Using it on a block passes here, unlike Minecraft, where it places the hanging entity.
 */
public class HangingEntityItem extends Item {
    public HangingEntityItem(Properties properties) { super(properties); }
}
