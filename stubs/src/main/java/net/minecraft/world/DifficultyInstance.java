// Stand-in for net.minecraft.world.DifficultyInstance, which can't be had here.
package net.minecraft.world;

public class DifficultyInstance {
}
