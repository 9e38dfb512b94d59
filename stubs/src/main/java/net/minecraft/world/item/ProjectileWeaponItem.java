// Stand-in for Minecraft's ProjectileWeaponItem: a bow-like weapon that shoots ammunition.
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) { super(properties); }

    public abstract int getDefaultProjectileRange();

    @Override public int getEnchantmentValue() { return 1; }
}
