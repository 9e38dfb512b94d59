// Stand-in for Minecraft's ArmorStandItem: the item for armor stands.
package net.minecraft.world.item;

public class ArmorStandItem extends Item {
    public ArmorStandItem(Properties properties) { super(properties); }
}
