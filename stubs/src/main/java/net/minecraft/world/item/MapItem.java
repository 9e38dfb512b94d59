// Stand-in for Minecraft's MapItem: a filled map, its data kept by the level under a map id.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapItem extends Item {
    public MapItem(Properties properties) { super(properties); }

    /** A new filled map centred on (x, z), its data stored in the level under a fresh id. */
    public static ItemStack create(Level level, int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        MapId id = level.getFreeMapId();
        level.setMapData(id, MapItemSavedData.createFresh(x, z, scale, trackingPosition, unlimitedTracking, level.dimension()));
        stack.set(DataComponents.MAP_ID, id);
        return stack;
    }

    /** Paints the map's picture from the biomes; the picture is never drawn here, so nothing is painted. */
    public static void renderBiomePreviewMap(ServerLevel level, ItemStack stack) {}
}
