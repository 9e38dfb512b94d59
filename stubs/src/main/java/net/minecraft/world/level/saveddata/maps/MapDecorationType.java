// Stand-in for Minecraft's MapDecorationType: a kind of mark drawn on a map (its icon and colour).
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.ResourceLocation;

public record MapDecorationType(ResourceLocation assetId, boolean showOnItemFrame, int mapColor, boolean explorationMapElement, boolean trackCount) {
}
