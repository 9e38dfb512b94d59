// Stand-in for net.minecraft.world.entity.monster.Phantom, which can't be had here.
package net.minecraft.world.entity.monster;

public class Phantom {
}
