package dev.arcana.magic.cosmos;

import dev.arcana.util.Guard;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkDataEvent;

/** Marks loaded chunks whose stored heightmaps have a packed length that doesn't fit this world's height as unsaved. */
@EventBusSubscriber(modid = "arcana")
public final class OldChunkHeights {

    static final String FEATURE = "Old chunk heights";

    private OldChunkHeights() {}

    @SubscribeEvent
    public static void loaded(ChunkDataEvent.Load event) {
        Guard.run(FEATURE, () -> {
            if (outdated(event.getData(), event.getChunk().getHeight())) {
                event.getChunk().setUnsaved(true);
            }
        });
    }

    /** Whether any stored heightmap has a different number of longs than the given world height needs. */
    public static boolean outdated(CompoundTag chunk, int height) {
        CompoundTag maps = chunk.getCompound("Heightmaps");
        int expected = longs(height);
        for (String key : maps.getAllKeys()) {
            // A missing "Heightmaps" tag gives an empty compound here, so such chunks count as
            // current.
            if (maps.getLongArray(key).length != expected) return true;
        }
        return false;
    }

    /** Number of longs needed to pack the 16 * 16 column heights for the given world height. */
    public static int longs(int height) {
        // Heights 0 to height need ceil(log2(height + 1)) bits; for height 384 that is 9 bits.
        int bits = Mth.ceillog2(height + 1);
        // Values do not span longs: 9 bits gives 7 per long, 256 heights need 37 longs.
        int perLong = 64 / bits;
        return (16 * 16 + perLong - 1) / perLong;
    }
}
