// Stand-in for Minecraft's MapItemSavedData: a filled map's centre, scale, dimension and tracking flags, saved with the world;
// target marks go on the map item.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
    public final int centerX;
    public final int centerZ;
    public final byte scale;
    public final boolean trackingPosition;
    public final boolean unlimitedTracking;
    public final ResourceKey<Level> dimension;

    private MapItemSavedData(int centerX, int centerZ, byte scale, boolean trackingPosition, boolean unlimitedTracking, ResourceKey<Level> dimension) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.trackingPosition = trackingPosition;
        this.unlimitedTracking = unlimitedTracking;
        this.dimension = dimension;
    }

    // A new map whose grid cell (128 blocks wide at scale 0, doubling per scale) holds the given point.
    public static MapItemSavedData createFresh(double x, double z, byte scale, boolean trackingPosition, boolean unlimitedTracking, ResourceKey<Level> dimension) {
        int size = 128 << scale;
        int cx = (int) (Math.floor((x + 64.0) / size) * size + size / 2.0 - 64.0);
        int cz = (int) (Math.floor((z + 64.0) / size) * size + size / 2.0 - 64.0);
        return new MapItemSavedData(cx, cz, scale, trackingPosition, unlimitedTracking, dimension);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Only the header fields are saved; Minecraft also saves the colours, banners and frames.
        tag.putString("dimension", dimension.location().toString());
        tag.putInt("xCenter", centerX);
        tag.putInt("zCenter", centerZ);
        tag.putByte("scale", scale);
        tag.putBoolean("trackingPosition", trackingPosition);
        tag.putBoolean("unlimitedTracking", unlimitedTracking);
        return tag;
    }

    // Marks the target on the map item under the id, with the mark type's asset name.
    public static void addTargetDecoration(ItemStack map, BlockPos target, String id, Holder<MapDecorationType> type) {
        // Written to custom data under Decorations; Minecraft stores it in the map-decorations
        // component.
        CustomData.update(DataComponents.CUSTOM_DATA, map, tag -> {
            ListTag marks = tag.getList("Decorations", 10);
            CompoundTag mark = new CompoundTag();
            mark.putString("id", id);
            mark.putString("type", type.value().assetId().toString());
            mark.putInt("x", target.getX());
            mark.putInt("z", target.getZ());
            marks.add(mark);
            tag.put("Decorations", marks);
        });
    }
}
