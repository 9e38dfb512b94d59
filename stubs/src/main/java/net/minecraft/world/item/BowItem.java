// Stand-in for Minecraft's BowItem: a bow, drawn for up to a second.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class BowItem extends ProjectileWeaponItem {
    public static final int MAX_DRAW_DURATION = 20;

    public BowItem(Properties properties) { super(properties); }

    /** How far the bow is drawn (0..1) after the given ticks of use. */
    public static float getPowerForTime(int ticks) {
        float f = ticks / (float) MAX_DRAW_DURATION;
        f = (f * f + f * 2.0F) / 3.0F;
        return Math.min(f, 1.0F);
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.BOW; }

    public int getDefaultProjectileRange() { return 15; }
}
