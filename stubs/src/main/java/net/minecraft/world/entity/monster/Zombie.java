// Stand-in for net.minecraft.world.entity.monster.Zombie, which can't be had here.
package net.minecraft.world.entity.monster;

public class Zombie {
    public static class ZombieGroupData {
    }
}
