// Stand-in for net.minecraft.world.entity.monster.piglin.PiglinBrute, which can't be had here.
package net.minecraft.world.entity.monster.piglin;

public class PiglinBrute {
}
