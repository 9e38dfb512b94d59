// Stand-in for net.minecraft.world.level.WorldDataConfiguration, which can't be had here.
package net.minecraft.world.level;

public class WorldDataConfiguration {
}
