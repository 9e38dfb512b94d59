// Stand-in for net.minecraft.world.level.saveddata.maps.MapItemSavedData, which can't be had here.
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData {
}
