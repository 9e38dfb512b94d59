// Stand-in for Minecraft's MapIndex: the last map number handed out, saved with the world.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class MapIndex extends SavedData {
    public static final String FILE_NAME = "idcounts";
    private int map = -1;

    public static SavedData.Factory<MapIndex> factory() {
        return new SavedData.Factory<>(MapIndex::new, MapIndex::load);
    }

    public static MapIndex load(CompoundTag tag, HolderLookup.Provider registries) {
        MapIndex index = new MapIndex();
        index.map = tag.contains("map") ? tag.getInt("map") : -1;
        return index;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("map", map);
        return tag;
    }

    public MapId getFreeAuxValueForMap() {
        setDirty();
        return new MapId(++map);
    }
}
