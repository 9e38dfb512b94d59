// Stand-in for Minecraft's DimensionDataStorage: a world's SavedData by name, cached in memory and kept as NBT files.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Unlike Minecraft's storage, this stub writes no data version beside "data" and runs no data
 * fixer when reading, so the factory's type goes unused.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path folder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path folder, HolderLookup.Provider registries) {
        this.folder = folder;
        this.registries = registries;
    }

    private Path file(String name) {
        return folder.resolve(name + ".dat");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T found = get(factory, name);
        if (found != null) return found;
        T fresh = factory.constructor().get();
        cache.put(name, fresh);
        return fresh;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        Path path = file(name);
        if (!Files.isRegularFile(path)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
            T loaded = factory.deserializer().apply(root.getCompound("data"), registries);
            cache.put(name, loaded);
            return loaded;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read saved data " + path, e);
        }
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
        data.setDirty();
    }

    // Writes every dirty piece of data to its file.
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), registries));
            try {
                Files.createDirectories(folder);
                NbtIo.writeCompressed(root, file(entry.getKey()));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not save data " + entry.getKey(), e);
            }
            data.setDirty(false);
        }
    }
}
