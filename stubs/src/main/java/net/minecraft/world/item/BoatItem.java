// Stand-in for Minecraft's BoatItem: the item for boats.
package net.minecraft.world.item;

public class BoatItem extends Item {
    public BoatItem(Properties properties) { super(properties); }
}
