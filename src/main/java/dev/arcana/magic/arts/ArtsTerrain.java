package dev.arcana.magic.arts;

import dev.arcana.magic.shield.ShieldTerrain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Block changes that come back by themselves.
 *
 * <p>Every change is recorded in saved data on the overworld, so it survives restarts, and is
 * put back once its time runs out and its chunk is loaded.
 */
@EventBusSubscriber(modid = "arcana")
public final class ArtsTerrain {

    private static final String NAME = "arcana_arts_terrain";
    /** The most changes tracked at once; past this, new places are refused. */
    private static final int MOST = 20000;

    /**
     * Place a block that reverts after {@code ticks}.
     *
     * @param replace is judged for a block that is not already tracked; a tracked block may be
     *     placed over again only while it still holds what was placed there.
     */
    public static boolean place(ServerPlayer owner, BlockPos pos, BlockState state, int ticks,
            @Nullable BlockState after, java.util.function.Predicate<BlockState> replace) {
        ServerLevel level = owner.serverLevel();
        if (!level.isLoaded(pos) || !ArtsTargets.safeBlock(owner, pos)) return false;
        BlockState now = level.getBlockState(pos);
        Data data = data(level.getServer());
        String key = key(level.dimension(), pos);
        Change earlier = data.changes.get(key);
        // When the block still holds what was placed before, the first original is kept, so
        // placing over a tracked block again still reverts to the true first state.
        BlockState original = earlier != null && now == earlier.placed ? earlier.original : now;
        // A block that is already tracked keeps its first original state.
        if (earlier == null && !replace.test(now)) return false;
        // A tracked position whose block has since changed is refused, so a foreign block is never
        // treated as ours.
        if (earlier != null && now != earlier.placed) return false;
        // The limit applies only to new positions; a tracked position may always be placed over
        // again.
        if (data.changes.size() >= MOST && earlier == null) return false;
        // The record is written only after setBlock succeeds. It stores the state as read back
        // from the level, which is what later comparisons test against.
        if (!level.setBlock(pos, state, 3)) return false;
        data.changes.put(key, new Change(level.dimension(), pos.immutable(), level.getBlockState(pos),
                original, after, time(level) + Math.max(1, ticks)));
        data.setDirty();
        return true;
    }

    /** Put this block back now, if it is tracked and its chunk is loaded. */
    public static boolean restore(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        Data data = data(level.getServer());
        // The record is removed before the state check, so a block that was overwritten elsewhere
        // just loses its record.
        Change change = data.changes.remove(key(level.dimension(), pos));
        if (change == null) return false;
        data.setDirty();
        // Only if it is still what we put there; otherwise the record is simply dropped.
        if (level.getBlockState(pos) != change.placed) return false;
        ShieldTerrain.restore(level, pos, change.placed,
                change.after != null ? change.after : change.original, 3);
        melt(level, change);
        return true;
    }

    /** Is this held as it was put there? */
    public static boolean tracked(ServerLevel level, BlockPos pos) {
        Change change = data(level.getServer()).changes.get(key(level.dimension(), pos));
        return change != null && level.getBlockState(pos) == change.placed;
    }

    /**
     * Follow a tracked block from {@code before} into {@code after}, so that the change keeps
     * being recognised as ours once its state has moved on.
     */
    public static boolean followState(ServerLevel level, BlockPos pos, BlockState before, BlockState after) {
        Data data = data(level.getServer());
        String key = key(level.dimension(), pos);
        Change change = data.changes.get(key);
        // The change is moved on only if both the old recorded state and the live block match. An
        // unrelated block is never adopted.
        if (change == null || change.placed != before || level.getBlockState(pos) != after) return false;
        data.changes.put(key, new Change(change.dimension, change.pos, after,
                change.original, change.after, change.until));
        data.setDirty();
        return true;
    }

    /** Tracked blocks within {@code radius} that still hold what was placed, nearest first. */
    public static List<BlockPos> near(ServerLevel level, Vec3 at, double radius) {
        List<BlockPos> result = new ArrayList<>();
        double max = radius * radius;
        for (Change change : data(level.getServer()).changes.values()) {
            // Dimension keys are compared by identity. This holds for keys from
            // ResourceKey.create, which returns the same instance for the same name.
            if (change.dimension != level.dimension() || change.pos.distToCenterSqr(at) > max) continue;
            if (!level.isLoaded(change.pos) || level.getBlockState(change.pos) != change.placed) continue;
            result.add(change.pos);
        }
        result.sort(java.util.Comparator.comparingDouble(p -> p.distToCenterSqr(at)));
        return result;
    }

    /** Expiry is measured on the overworld's clock, the same for every dimension. */
    private static long time(ServerLevel level) { return level.getServer().overworld().getGameTime(); }

    private static String key(ResourceKey<Level> dimension, BlockPos pos) {
        // The key joins the dimension and packed position, for example "minecraft:overworld|"
        // followed by pos.asLong(). load rebuilds keys the same way.
        return dimension.location() + "|" + pos.asLong();
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        var server = event.getServer();
        // Checked every tenth tick.
        if (server.getTickCount() % 10 != 0) return;
        Data data = data(server);
        if (data.changes.isEmpty()) return;
        long now = server.overworld().getGameTime();
        int done = 0;
        var it = data.changes.values().iterator();
        // At most 512 expired changes are handled per pass.
        while (it.hasNext() && done < 512) {
            Change change = it.next();
            // The LinkedHashMap keeps insertion order, not expiry order, so every entry is
            // checked.
            if (change.until > now) continue;
            ServerLevel level = server.getLevel(change.dimension);
            // A record whose dimension no longer exists is dropped without restoring anything.
            if (level == null) { it.remove(); continue; }
            // Changes in unloaded chunks wait until they are loaded again.
            if (!level.isLoaded(change.pos)) continue;
            // States are compared by identity. BlockState instances are shared per block and
            // property set, so this is an exact state match.
            if (level.getBlockState(change.pos) == change.placed) {
                // Back to the after state if one was given, otherwise to the original.
                ShieldTerrain.restore(level, change.pos, change.placed,
                        change.after != null ? change.after : change.original, 3);
                melt(level, change);
            }
            // If something else replaced it, leave it be; we are no longer the cause.
            it.remove();
            done++;
        }
        if (done > 0) data.setDirty();
    }

    /** Dripping water, snowflakes and an occasional drip sound when placed ice or snow goes away. */
    private static void melt(ServerLevel level, Change change) {
        BlockState s = change.placed;
        if (!s.is(BlockTags.ICE) && !s.is(BlockTags.SNOW)) return;
        var c = net.minecraft.world.phys.Vec3.atCenterOf(change.pos);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FALLING_WATER,
                c.x, c.y - 0.2, c.z, 3, 0.3, 0.25, 0.3, 0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SNOWFLAKE, c.x, c.y, c.z, 2, 0.3, 0.3, 0.3, 0.01);
        if (level.random.nextInt(8) == 0) level.playSound(null, change.pos,
                net.minecraft.sounds.SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, net.minecraft.sounds.SoundSource.BLOCKS,
                0.6f, 0.9f + level.random.nextFloat() * 0.4f);
    }

    /**
     * All changes, whatever their dimension, are kept in one overworld saved-data file under NAME.
     */
    private static Data data(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::load, null), NAME);
    }

    /** @return the blocks not yet returned to what they were. */
    public static int pending(MinecraftServer server) { return data(server).changes.size(); }

    record Change(ResourceKey<Level> dimension, BlockPos pos, BlockState placed, BlockState original,
            @Nullable BlockState after, long until) {}

    static final class Data extends SavedData {
        final Map<String, Change> changes = new LinkedHashMap<>();

        static Data load(CompoundTag tag, HolderLookup.Provider provider) {
            Data data = new Data();
            var lookup = provider.lookupOrThrow(Registries.BLOCK);
            // Entries are put back in saved order, so the sweep order survives restarts. A missing
            // after tag loads as null.
            for (Tag element : tag.getList("changes", Tag.TAG_COMPOUND)) {
                CompoundTag entry = (CompoundTag) element;
                ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION,
                        ResourceLocation.parse(entry.getString("dimension")));
                BlockPos pos = BlockPos.of(entry.getLong("pos"));
                BlockState after = entry.contains("after")
                        ? NbtUtils.readBlockState(lookup, entry.getCompound("after")) : null;
                Change change = new Change(dimension, pos,
                        NbtUtils.readBlockState(lookup, entry.getCompound("placed")),
                        NbtUtils.readBlockState(lookup, entry.getCompound("original")), after,
                        entry.getLong("until"));
                data.changes.put(key(dimension, pos), change);
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            ListTag list = new ListTag();
            for (Change change : changes.values()) {
                CompoundTag entry = new CompoundTag();
                entry.putString("dimension", change.dimension.location().toString());
                entry.putLong("pos", change.pos.asLong());
                entry.put("placed", NbtUtils.writeBlockState(change.placed));
                entry.put("original", NbtUtils.writeBlockState(change.original));
                if (change.after != null) entry.put("after", NbtUtils.writeBlockState(change.after));
                entry.putLong("until", change.until);
                list.add(entry);
            }
            tag.put("changes", list);
            return tag;
        }
    }

    private ArtsTerrain() {}
}
