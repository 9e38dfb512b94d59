// Stand-in for Minecraft's MinecartItem: the item for minecarts.
package net.minecraft.world.item;

/**
 * Using it on a rail places no minecart here, unlike Minecraft.
 */
public class MinecartItem extends Item {
    public MinecartItem(Properties properties) { super(properties); }
}
