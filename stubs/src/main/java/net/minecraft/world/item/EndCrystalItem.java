// Stand-in for Minecraft's EndCrystalItem: the item for end crystals.
package net.minecraft.world.item;

/**
 * Using it on a block passes here, unlike Minecraft, where it places an end crystal.
 */
public class EndCrystalItem extends Item {
    public EndCrystalItem(Properties properties) { super(properties); }
}
