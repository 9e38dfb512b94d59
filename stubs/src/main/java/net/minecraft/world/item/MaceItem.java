// Stand-in for Minecraft's MaceItem: the mace weapon.
package net.minecraft.world.item;

/**
 * No smash attack here, unlike Minecraft's mace.
 */
public class MaceItem extends Item {
    public MaceItem(Properties properties) { super(properties); }

    @Override public int getEnchantmentValue() { return 15; }
}
