// Stand-in for net.minecraft.world.entity.monster.piglin.Piglin, which can't be had here.
package net.minecraft.world.entity.monster.piglin;

public class Piglin {
}
