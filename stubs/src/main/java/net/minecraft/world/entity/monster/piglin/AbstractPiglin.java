// Stand-in for net.minecraft.world.entity.monster.piglin.AbstractPiglin, which can't be had here.
package net.minecraft.world.entity.monster.piglin;

public class AbstractPiglin {
}
