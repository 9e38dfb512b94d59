// Stand-in for Minecraft's Display: display entities (a block or an item shown in the level), keeping their display settings as saved.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private static final String[] COMMON_KEYS = {"transformation", "interpolation_duration", "start_interpolation", "teleport_duration",
            "billboard", "brightness", "view_range", "shadow_radius", "shadow_strength", "width", "height", "glow_color_override"};
    private final CompoundTag settings = new CompoundTag();

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
        noCulling = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    protected abstract String[] ownKeys();

    private void copyKeys(CompoundTag from, CompoundTag to, String[] keys) {
        for (String k : keys) if (from.contains(k)) to.put(k, from.get(k).copy());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Settings are kept as raw tags and written back unchanged. Unlike Minecraft's Display,
        // they are never decoded, checked or applied to the entity.
        copyKeys(tag, settings, COMMON_KEYS);
        copyKeys(tag, settings, ownKeys());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        copyKeys(settings, tag, COMMON_KEYS);
        copyKeys(settings, tag, ownKeys());
    }

    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        protected String[] ownKeys() { return new String[] {"block_state"}; }
    }

    public static class ItemDisplay extends Display {
        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        protected String[] ownKeys() { return new String[] {"item", "item_display"}; }
    }
}
