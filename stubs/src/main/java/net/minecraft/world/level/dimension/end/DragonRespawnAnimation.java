// Stand-in for net.minecraft.world.level.dimension.end.DragonRespawnAnimation, which can't be had here.
package net.minecraft.world.level.dimension.end;

public class DragonRespawnAnimation {
}
