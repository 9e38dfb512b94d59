// Stand-in for net.minecraft.world.damagesource.DamageSource, which can't be had here.
package net.minecraft.world.damagesource;

public class DamageSource {
}
