// Stand-in for net.minecraft.world.entity.NeutralMob, which can't be had here.
package net.minecraft.world.entity;

public class NeutralMob {
}
