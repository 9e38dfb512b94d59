// Stand-in for net.minecraft.world.level.LightLayer, which can't be had here.
package net.minecraft.world.level;

public class LightLayer {
}
