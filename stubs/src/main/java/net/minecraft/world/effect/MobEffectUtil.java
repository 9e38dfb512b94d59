// Stand-in for net.minecraft.world.effect.MobEffectUtil, which can't be had here.
package net.minecraft.world.effect;

public class MobEffectUtil {
}
