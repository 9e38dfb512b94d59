// Stand-in for Minecraft's MapItemSavedData: a map's marks; target marks are kept on the map item itself.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class MapItemSavedData {
    private MapItemSavedData() {
    }

    // Marks the target on the map item under the id, with the mark type's asset name.
    public static void addTargetDecoration(ItemStack map, BlockPos target, String id, Holder<MapDecorationType> type) {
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
