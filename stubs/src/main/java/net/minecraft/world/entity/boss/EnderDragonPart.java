// Stand-in for net.minecraft.world.entity.boss.EnderDragonPart, which can't be had here.
package net.minecraft.world.entity.boss;

public class EnderDragonPart {
}
