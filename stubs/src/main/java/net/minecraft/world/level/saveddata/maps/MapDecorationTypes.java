// Stand-in for net.minecraft.world.level.saveddata.maps.MapDecorationTypes, which can't be had here.
package net.minecraft.world.level.saveddata.maps;

public class MapDecorationTypes {
}
