// Stand-in for net.minecraft.world.entity.ai.village.poi.PoiManager, which can't be had here.
package net.minecraft.world.entity.ai.village.poi;

public class PoiManager {
}
