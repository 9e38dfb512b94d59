// Stand-in for net.minecraft.world.damagesource.DamageTypes, which can't be had here.
package net.minecraft.world.damagesource;

public class DamageTypes {
}
