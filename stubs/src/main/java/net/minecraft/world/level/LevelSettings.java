// Stand-in for net.minecraft.world.level.LevelSettings, which can't be had here.
package net.minecraft.world.level;

public class LevelSettings {
}
