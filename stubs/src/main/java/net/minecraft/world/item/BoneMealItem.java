// Stand-in for Minecraft's BoneMealItem: bone meal, which grows growable blocks.
package net.minecraft.world.item;

public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) { super(properties); }
}
