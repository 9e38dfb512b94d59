package dev.arcana.magic.server;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.shield.ShieldTerrain;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * <b>arcana:guiding_light</b> — a toggleable passive that keeps vanilla light blocks
 * around the player.
 *
 * <p>Each lamp is a vanilla light block tracked by owner. Placed positions are also
 * recorded per level so leftover lamps can be removed when their chunk loads again.
 */
@EventBusSubscriber(modid = "arcana")
public final class LightSpell {
    public static final String SPELL = "arcana:guiding_light";
    /** Block these far ahead for tiers I, II and III. */
    public static final int[] REACH = {5, 8, 11};
    /** Send to clients without neighbour shape updates. */
    private static final int FLAGS = 2 | 16;
    /** Player persistent-data key for a lamp left behind. */
    private static final String PLACED = "arcana_light";

    /** A placed Arcana lamp position. */
    private record Lamp(ResourceKey<Level> dimension, BlockPos pos) {}

    /** Owner to the lamps they currently keep lit. */
    private static final Map<UUID, Set<Lamp>> lamps = new HashMap<>();
    /** Lamp to every owner requesting it; any request preserves the lamp. */
    private static final Map<Lamp, Set<UUID>> owners = new HashMap<>();

    /**
     * Which lit positions Arcana claimed in a level, so a light block left behind can be
     * removed later. Saved rather than inferred from the world, because a player can place
     * real light.
     */
    public static final class Residue extends SavedData {
        static final SavedData.Factory<Residue> FACTORY =
            new SavedData.Factory<>(Residue::new, Residue::load);

        /**
         * Positions are packed with BlockPos.asLong; the dimension is implied by which level's
         * storage holds the set.
         */
        final Set<Long> positions = new HashSet<>();

        static Residue load(CompoundTag tag, HolderLookup.Provider lookup) {
            Residue data = new Residue();
            for (long pos : tag.getLongArray("positions")) {
                data.positions.add(pos);
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
            tag.putLongArray("positions", positions.stream().mapToLong(Long::longValue).toArray());
            return tag;
        }
    }

    private static Residue residue(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(Residue.FACTORY, "arcana_guiding_lights");
    }

    private LightSpell() {
    }

    /** Whether this player's profile has the light spell among its passives. */
    public static boolean active(ServerPlayer player) {
        return MagicServer.INSTANCE.profile(player).passives.contains(SPELL);
    }

    /** The passive's lifecycle hooks. */
    static final PassiveHooks HOOKS = new PassiveHooks() {
        @Override
        public void enable(ServerPlayer player, MagicCatalog.Spell spell) {
            MagicSounds.at(player, "light_on");
            follow(player);
        }

        @Override
        public boolean tick(ServerPlayer player) {
            // Move the lamps every five ticks.
            if (player.serverLevel().getGameTime() % 5L == 0L) {
                follow(player);
            }
            return true;
        }

        @Override
        public void disable(ServerPlayer player, boolean recoil, boolean quiet) {
            extinguish(player);
            if (!quiet) {
                MagicSounds.at(player, "light_off");
            }
        }

        @Override
        public Component releasedText(MagicCatalog.Spell spell, boolean recoil) {
            return ArcanaText.tr("arcana.guiding_light.released");
        }
    };

    /** Light every lamp this player should have now and drop the rest. */
    private static void follow(ServerPlayer player) {
        // Dead or spectating players keep no lamps; everything they held is released.
        if (!player.isAlive() || player.isSpectator()) {
            extinguish(player);
            return;
        }
        ServerLevel level = player.serverLevel();
        UUID owner = player.getUUID();
        LinkedHashSet<Lamp> want = new LinkedHashSet<>();
        BlockPos head = BlockPos.containing(player.getEyePosition());
        // One lamp at the head, the block above it, or the feet, whichever is free first.
        for (BlockPos pos : new BlockPos[]{head, head.above(), player.blockPosition()}) {
            if (available(player, pos)) {
                want.add(new Lamp(level.dimension(), pos.immutable()));
                break;
            }
        }
        // And in each horizontal direction, the farthest free spot within the tier's reach
        // that the player's eyes can see.
        int reach = REACH[Math.clamp(SpellEvolution.tier(player, SPELL), 0, 2)];
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            // Searching from the far end inward keeps the lamp as far ahead as possible; distance
            // 1 is never used.
            for (int distance = reach; distance >= 2; distance--) {
                BlockPos pos = head.relative(direction, distance);
                if (!available(player, pos)) {
                    continue;
                }
                // Colliders only and fluids ignored, so a lamp can sit behind water but not behind
                // a wall.
                BlockHitResult ray = level.clip(new ClipContext(player.getEyePosition(), pos.getCenter(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                if (ray.getType() != HitResult.Type.MISS) {
                    continue;
                }
                want.add(new Lamp(level.dimension(), pos.immutable()));
                break;
            }
        }

        // Lamps no longer wanted are released before new ones are placed, so a shared lamp keeps
        // its other owners.
        Set<Lamp> previous = lamps.getOrDefault(owner, Set.of());
        for (Lamp lamp : previous) {
            if (!want.contains(lamp)) {
                release(player, lamp);
            }
        }
        var it = want.iterator();
        while (it.hasNext()) {
            Lamp lamp = it.next();
            // A lamp that cannot be placed is released and dropped so it is not recorded as held.
            if (!place(player, lamp)) {
                release(player, lamp);
                it.remove();
                continue;
            }
            owners.computeIfAbsent(lamp, key -> new HashSet<>()).add(owner);
        }
        // The map holds only lamps actually placed or already lit, after the failed ones were
        // removed.
        lamps.put(owner, want);
    }

    private static boolean available(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        return level.isInWorldBounds(pos) && level.isLoaded(pos)
            && ProtectionShields.permits(level, pos, player)
            && ((owners.containsKey(new Lamp(level.dimension(), pos))
                    && level.getBlockState(pos).is(Blocks.LIGHT))
                || free(level, pos));
    }

    private static boolean place(ServerPlayer player, Lamp lamp) {
        ServerLevel level = player.serverLevel();
        if (!available(player, lamp.pos)) {
            return false;
        }
        BlockState previous = level.getBlockState(lamp.pos);
        // An existing light block is accepted as-is and is not added to the residue.
        if (previous.is(Blocks.LIGHT)) {
            return true;
        }
        BlockState light = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15)
            .setValue(LightBlock.WATERLOGGED, previous.is(Blocks.WATER));
        if (!dev.arcana.magic.shield.ShieldTerrain.restore(level, lamp.pos, previous, light, FLAGS)) {
            return false;
        }
        Residue data = residue(level);
        // Recorded before any owner exists, so a crash or unload still leaves a trace to clean up.
        if (data.positions.add(lamp.pos.asLong())) {
            data.setDirty();
        }
        return true;
    }

    /** Air or a water source, with no piston next to it. */
    private static boolean free(ServerLevel level, BlockPos pos) {
        if (!level.isInWorldBounds(pos) || !level.isLoaded(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        if (!state.isAir() && !(state.is(Blocks.WATER) && state.getFluidState().isSource())) {
            return false;
        }
        // Pistons could move the light block, so keep lamps away from them.
        for (Direction direction : Direction.values()) {
            BlockState beside = level.getBlockState(pos.relative(direction));
            // Checks all six faces, including above and below.
            if (beside.getBlock() instanceof PistonBaseBlock
                || beside.is(Blocks.PISTON_HEAD)
                || beside.is(Blocks.MOVING_PISTON)) {
                return false;
            }
        }
        return true;
    }

    private static void extinguish(ServerPlayer player) {
        Set<Lamp> previous = lamps.remove(player.getUUID());
        if (previous == null) {
            return;
        }
        for (Lamp lamp : previous) {
            release(player, lamp);
        }
    }

    private static void release(ServerPlayer player, Lamp lamp) {
        Set<UUID> viewers = owners.get(lamp);
        if (viewers == null) {
            return;
        }
        viewers.remove(player.getUUID());
        if (!viewers.isEmpty()) {
            return;
        }
        owners.remove(lamp);
        restore(player.server.getLevel(lamp.dimension), lamp.pos);
    }

    private static void restore(ServerLevel level, BlockPos pos) {
        // Nothing is removed in an unloaded chunk or missing level; the residue entry waits for
        // the chunk to load.
        if (level == null || !ready(level, pos)) {
            return; // The residue entry stays and is handled when the chunk loads.
        }
        BlockState state = level.getBlockState(pos);
        if (state.is(Blocks.LIGHT)) {
            // Waterlogged lamps turn back into water, others into air.
            boolean water = state.getValue(LightBlock.WATERLOGGED);
            if (!dev.arcana.magic.shield.ShieldTerrain.restore(level, pos, state,
                    water ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), FLAGS)) {
                return; // Refused; keep the residue entry for a later retry.
            }
        }
        Residue data = residue(level);
        if (data.positions.remove(pos.asLong())) {
            data.setDirty();
        }
        // Entries whose block is no longer a light are dropped from the residue without touching
        // the world.
        if (!state.is(Blocks.LIGHT)) {
            return;
        }
        // The change was made without neighbour updates, so wake nearby fluids by hand.
        for (Direction direction : Direction.values()) {
            BlockPos beside = pos.relative(direction);
            if (!ready(level, beside)) {
                continue;
            }
            FluidState fluid = level.getFluidState(beside);
            if (!fluid.isEmpty()) {
                level.scheduleTick(beside, fluid.getType(), fluid.getType().getTickDelay(level));
            }
        }
    }

    /** Whether this exact dimension owns a loaded chunk at the lamp coordinates. */
    private static boolean ready(ServerLevel level, BlockPos pos) {
        return level.isInWorldBounds(pos)
            && level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    // ---------------------------------------------------------------- lamp spirits

    /** A separate owner id for the wisp's lamp, derived from the player's UUID. */
    private static UUID wispOwner(ServerPlayer player) {
        UUID id = player.getUUID();
        // XOR on the high bits gives a distinct owner id for the same player, so the wisp's lamp
        // and the passive's lamps are counted separately in owners.
        return new UUID(id.getMostSignificantBits() ^ 0x4661697279576973L, id.getLeastSignificantBits());
    }

    /** Keeps a single wisp lamp at the player's head or feet. */
    public static void wisp(ServerPlayer player) {
        UUID owner = wispOwner(player);
        if (!player.isAlive() || player.isSpectator()) {
            quench(player);
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockPos head = BlockPos.containing(player.getEyePosition());
        Lamp want = null;
        // The same rule as the passive's own lamp: head, the block above, then the feet.
        for (BlockPos pos : new BlockPos[]{head, head.above(), player.blockPosition()}) {
            if (available(player, pos)) {
                want = new Lamp(level.dimension(), pos.immutable());
                break;
            }
        }
        for (Lamp lamp : lamps.getOrDefault(owner, Set.of())) {
            if (!lamp.equals(want)) {
                // The wisp uses releaseAs because release would remove the player's own id, not
                // the wisp's.
                releaseAs(player.server, owner, lamp);
            }
        }
        if (want != null && place(player, want)) {
            owners.computeIfAbsent(want, key -> new HashSet<>()).add(owner);
            // The wisp never holds more than one lamp.
            lamps.put(owner, new LinkedHashSet<>(List.of(want)));
        } else {
            lamps.remove(owner);
        }
    }

    /** Puts out the wisp's lamp. */
    public static void quench(ServerPlayer player) {
        UUID owner = wispOwner(player);
        Set<Lamp> previous = lamps.remove(owner);
        if (previous == null) {
            return;
        }
        for (Lamp lamp : previous) {
            releaseAs(player.server, owner, lamp);
        }
    }

    private static void releaseAs(MinecraftServer server, UUID owner, Lamp lamp) {
        Set<UUID> viewers = owners.get(lamp);
        if (viewers == null) {
            return;
        }
        viewers.remove(owner);
        if (!viewers.isEmpty()) {
            return;
        }
        owners.remove(lamp);
        restore(server.getLevel(lamp.dimension), lamp.pos);
    }

    // ------------------------------------------------------------ lamps left behind

    /** Removes a lamp recorded in the player's persistent data, unless it is still owned. */
    public static void joined(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(PLACED)) {
            return;
        }
        CompoundTag tag = data.getCompound(PLACED);
        // The key is removed before checking anything, so a bad entry is tried only once.
        data.remove(PLACED);
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("dimension"));
        if (id == null) {
            return;
        }
        ServerLevel level = player.server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        BlockPos pos = BlockPos.of(tag.getLong("pos"));
        if (level == null || !level.isInWorldBounds(pos)) {
            return;
        }
        // Still owned by a live lamp.
        if (owners.containsKey(new Lamp(level.dimension(), pos))) {
            return;
        }
        // Forces the chunk to load so restore finds it ready.
        level.getChunkAt(pos);
        restore(level, pos);
    }

    /** Removes unowned residue lamps in a chunk on the tick after it loads. */
    @SubscribeEvent
    public static void loaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk)) {
            return;
        }
        ChunkPos chunk = event.getChunk().getPos();
        // Deferred to a tick task because the chunk is not yet usable for block changes during the
        // load event.
        level.getServer().tell(new TickTask(level.getServer().getTickCount(), () -> Guard.run("Light spell residue", () -> {
            // Copied because restore removes entries from the set being walked.
            for (long value : java.util.List.copyOf(residue(level).positions)) {
                BlockPos pos = BlockPos.of(value);
                if (new ChunkPos(pos).equals(chunk)
                        && !owners.containsKey(new Lamp(level.dimension(), pos))) {
                    restore(level, pos);
                }
            }
        })));
    }

    /** Never keep lamp ownership across integrated-server sessions. */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Static maps outlive a single server in an integrated client; without clearing, a new
        // world would inherit owners from the last.
        lamps.clear();
        owners.clear();
    }
}
