// Stand-in for Minecraft's TropicalFish: a fish whose pattern and colours pack into one variant number.
package net.minecraft.world.entity.animal;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class TropicalFish extends PathfinderMob {
    public static final List<Variant> COMMON_VARIANTS = List.of(
            new Variant(0, 1, 7), new Variant(1, 7, 7),
            new Variant(1, 7, 11), new Variant(2, 0, 7),
            new Variant(3, 11, 7), new Variant(4, 1, 0),
            new Variant(5, 6, 3), new Variant(6, 10, 4),
            new Variant(7, 0, 14), new Variant(8, 0, 4),
            new Variant(9, 0, 7), new Variant(10, 0, 1),
            new Variant(11, 9, 6), new Variant(1, 5, 3),
            new Variant(2, 14, 0), new Variant(6, 7, 0),
            new Variant(0, 14, 0), new Variant(9, 0, 1),
            new Variant(3, 0, 7), new Variant(4, 9, 0),
            new Variant(5, 14, 0), new Variant(7, 11, 4));
    /**
     * A plain field here; the game keeps the packed variant in synced entity data.
     */
    private int packedVariant;

    public TropicalFish(EntityType<? extends TropicalFish> type, Level level) {
        super(type, level);
    }

    public void loadFromBucketTag(CompoundTag tag) {
        // Reads only the variant; the game's tropical fish first loads the shared bucket data,
        // such as health.
        if (tag.contains("BucketVariantTag", 3)) packedVariant = tag.getInt("BucketVariantTag");
    }

    @Override
    public boolean canBreatheUnderwater() { return true; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Variant", packedVariant);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        packedVariant = tag.getInt("Variant");
    }

    // A pattern (0-11: the size in the low byte, its shape in the next) with its base and pattern dye colour ids.
    public record Variant(int pattern, int baseColor, int patternColor) {
        public int getPackedId() {
            return (pattern < 6 ? 0 : 1) | (pattern % 6) << 8 | baseColor << 16 | patternColor << 24;
        }
    }
}
