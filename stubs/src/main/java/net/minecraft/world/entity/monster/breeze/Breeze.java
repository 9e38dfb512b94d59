// Stand-in for net.minecraft.world.entity.monster.breeze.Breeze, which can't be had here.
package net.minecraft.world.entity.monster.breeze;

public class Breeze {
}
