/*
 * Erases terrain for Wrath zones one chunk at a time and pushes the changed chunks to the players
 * who can see them. Chunks arrive through queue() or through chunk loads that fall inside a zone's
 * current reach; loads go through LOADED to the server tick. The tick moves them into QUEUE, with
 * QUEUED blocking duplicates, and then erases chunks within a job budget and a time budget,
 * retrying chunks that are not loaded. erase makes one permission check per chunk and clears inner
 * columns whole and rim columns up to a noisy edge, keeping protected blocks. It then rebuilds
 * heightmaps and light, while each zone's erased and spared sets persist per level through Zones
 * and the static queues are cleared on server stop.
 */
package dev.arcana.magic.arts.wrath;

import static java.lang.Math.sin;

import com.mojang.authlib.GameProfile;

import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.progression.AncientRuins;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.shield.ShieldCoreBlock;
import dev.arcana.magic.shield.ShieldIndex;
import dev.arcana.magic.shield.ShieldPylonBlock;
import dev.arcana.util.Guard;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Terrain erasure for Wrath zones. Each chunk of a zone is erased once, within a
 * per-tick budget, as it is queued or loaded; viewers are sent the changed chunk.
 */
@EventBusSubscriber(modid = "arcana")
public final class WrathWorld {
    /**
     * Tag passed to every Guard.run call in this class.
     */
    static final String FEATURE = "Wrath (erasure)";
    /**
     * Budget units per tick: erase returns 1 or 3, so the loop in tick can finish eight cheap
     * chunks or three partial ones (0, 3 and 6 are all below 8; the third makes 9).
     */
    static final int BUDGET = 8;
    /**
     * Wall-clock cap in milliseconds, checked before each job, so the last job of a tick can run
     * past it.
     */
    static final double BUDGET_MS = 9.0;

    /** Fraction of the radius by which the edge may swing inward or outward. */
    static final double LOBES = 0.215;
    /** Extra margin, in blocks, around the edge band. */
    static final double LEDGE = 5.5;
    /** Peak per-block roughness added to the edge. */
    static final double JITTER = 1.5;

    /**
     * tries counts how many ticks the chunk was found unloaded; chunk is a packed ChunkPos long.
     */
    private record Job(ServerLevel level, Zone zone, long chunk, int tries) {}
    private static final Deque<Job> QUEUE = new ArrayDeque<>();
    /**
     * Keys of the form "zoneId:chunkLong" for jobs in QUEUE or waiting for retry, so each zone and
     * chunk pair is queued at most once.
     */
    private static final Set<String> QUEUED = new HashSet<>();
    /** Filled from chunk load events and drained on the server tick. */
    private static final Queue<Job> LOADED = new ConcurrentLinkedQueue<>();

    /**
     * Statistics only; stopped clears the queues but not these counters.
     */
    static int erasedChunks, protectedChunks, lazyChunks, blocksKept;
    static double lastMs, maxMs;

    /**
     * Called on the server thread; it must not run from the load handler, which uses LOADED
     * instead.
     */
    static void queue(ServerLevel level, Zone zone, long chunk) {
        // Chunks already erased for this zone are never queued again.
        if (zone.erased.contains(chunk)) return;
        if (QUEUED.add(zone.id + ":" + chunk)) QUEUE.add(new Job(level, zone, chunk, 0));
    }

    static int pending() { return QUEUE.size(); }

    // Lazy erasure

    @SubscribeEvent
    public static void load(ChunkEvent.Load event) {
        // Only full chunks of server levels are considered; proto-chunks during generation are
        // ignored.
        if (!(event.getLevel() instanceof ServerLevel level)
            || !(event.getChunk() instanceof LevelChunk chunk)) return;
        Guard.run(FEATURE, () -> {
            var list = zones(level).zones;
            if (list.isEmpty()) return;
            ChunkPos pos = chunk.getPos();
            long now = level.getGameTime();
            for (Zone zone : list) {
                long key = pos.toLong();
                if (zone.erased.contains(key)) continue;
                // Distance from the zone centre to the middle of the loaded chunk.
                double dx = pos.getMiddleBlockX() - zone.x, dz = pos.getMiddleBlockZ() - zone.z;
                // The middle-to-corner distance of a chunk is about 11.3 blocks, so adding 12
                // keeps any chunk whose corner touches the front.
                double reach = zone.reach(now) + 12.0;   // + the chunk's own diagonal
                if (dx * dx + dz * dz > reach * reach) continue;
                // Handed over through the concurrent queue instead of touching QUEUE and QUEUED
                // here.
                LOADED.add(new Job(level, zone, key, 0));
            }
        });
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (QUEUE.isEmpty() && LOADED.isEmpty()) return;
        Guard.run(FEATURE, () -> {
            Job loaded;
            // lazyChunks counts every handed-over load, including ones that queue() then drops as
            // already erased or already queued.
            while ((loaded = LOADED.poll()) != null) { lazyChunks++; queue(loaded.level, loaded.zone, loaded.chunk); }
            long start = System.nanoTime();
            int done = 0;
            var waiting = new ArrayList<Job>();
            // Unloaded jobs add nothing to done, so a tick can cycle through many of them until
            // the time cap ends the loop.
            while (!QUEUE.isEmpty() && done < BUDGET && (System.nanoTime() - start) / 1e6 < BUDGET_MS) {
                Job job = QUEUE.poll();
                // getChunkNow returns only an already loaded chunk and never loads or generates
                // one.
                LevelChunk chunk = job.level.getChunkSource()
                    .getChunkNow(ChunkPos.getX(job.chunk), ChunkPos.getZ(job.chunk));
                if (chunk == null) {
                    // Not loaded: retry on later ticks, then drop it; a later load
                    // event queues it again.
                    if (job.tries < 40) waiting.add(new Job(job.level, job.zone, job.chunk, job.tries + 1));
                    else QUEUED.remove(job.zone.id + ":" + job.chunk);
                    continue;
                }
                // The key is removed before erasing; erase marks the chunk in zone.erased, so
                // queue() will not accept it again.
                QUEUED.remove(job.zone.id + ":" + job.chunk);
                done += erase(job.level, job.zone, chunk);
            }
            // Retries are appended only after the loop, so a chunk that was not loaded is not
            // polled again in the same tick.
            QUEUE.addAll(waiting);
            lastMs = (System.nanoTime() - start) / 1e6;
            maxMs = Math.max(maxMs, lastMs);
        });
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { QUEUE.clear(); QUEUED.clear(); LOADED.clear(); }

    // Erasure

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /** Blocks that erasure never removes. */
    static boolean keep(BlockState state) {
        // Also checked section-wide through maybeHas in erase, where a section holding any of
        // these cannot take the all-air fast path.
        var block = state.getBlock();
        return state.is(Blocks.BEDROCK)
            || block instanceof GameMasterBlock   // command block, structure block, test block
            || state.is(Blocks.BARRIER)
            || state.is(Blocks.LIGHT)
            || state.is(Blocks.STRUCTURE_VOID)
            || block instanceof ShieldCoreBlock
            || block instanceof ShieldPylonBlock;
    }

    /** Whether an entity's footing is spared: the caster, non-enemy or creative players,
     *  allies, and owned creatures that are not enemies. Spectators are never spared. */
    static boolean spares(ServerPlayer actor, LivingEntity e) {
        // The caster always returns true here and any other spectator returns false.
        if (e == actor || e.isSpectator()) return e == actor;
        // Players are judged only by creative mode and enmity, never by the ally or owner checks
        // below.
        if (e instanceof Player p) return p.isCreative() || !ArtsTargets.enemy(actor, p);
        if (ArtsTargets.ally(actor, e)) return true;
        // An owned creature is spared unless the caster counts it as an enemy; unowned non-allies
        // are not spared.
        return SaintTargets.owner(e) != null && !ArtsTargets.enemy(actor, e);
    }

    @Nullable
    static BlockPos footing(ServerLevel level, LivingEntity e) {
        // Looks at the block the entity stands on and up to three blocks below, returning the
        // first one that is not air, or null if all four are air.
        BlockPos on = e.getOnPos();
        for (int below = 0; below < 4; below++) {
            BlockPos at = on.below(below);
            if (!level.getBlockState(at).isAir()) return at;
        }
        return null;
    }

    /** One border, interaction and vanilla break-event check per chunk, made at the
     *  surface of its middle column. */
    private static boolean allowed(ServerLevel level, ServerPlayer actor, LevelChunk chunk) {
        return allowed(level, actor, chunk.getPos().getMiddleBlockX(), chunk.getPos().getMiddleBlockZ());
    }

    static boolean allowed(ServerLevel level, ServerPlayer actor, int blockX, int blockZ) {
        // Rounds down to the chunk origin, also for negatives: blockX -5 gives -5 >> 4 = -1, then
        // -16, so x becomes -8.
        int minX = blockX >> 4 << 4, minZ = blockZ >> 4 << 4;
        int x = minX + 8, z = minZ + 8;
        // The topmost surface block of the middle column, clamped to the bottom of the level when
        // the column is empty.
        int y = Math.max(level.getMinBuildHeight(), level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1);
        var at = new BlockPos(x, y, z);
        if (!level.getWorldBorder().isWithinBounds(at) || !level.mayInteract(actor, at)) return false;
        // Other handlers may cancel this synthetic break event; a cancelled event refuses the
        // whole chunk.
        return !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, at, level.getBlockState(at), actor)).isCanceled();
    }

    /** Samples the chunk on a coarse grid for ancient ruins. */
    private static boolean ruins(ServerLevel level, LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        var at = new BlockPos.MutableBlockPos();
        // Samples every sixth block layer and nine columns per layer (offsets 2, 7 and 12 on each
        // axis), so small ruins can fall between samples.
        for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y += 6)
        for (int x = 2; x < 16; x += 5) for (int z = 2; z < 16; z += 5) {
            at.set(pos.getMinBlockX() + x, y, pos.getMinBlockZ() + z);
            if (AncientRuins.containing(level, at) != null) return true;
        }
        return false;
    }

    /**
     * Erases one chunk of a zone: columns inside the inner radius completely, rim
     * columns up to the zone's rough edge, evaluated per four-block vertical band.
     *
     * @return budget units: 1 for a refused, untouched or wholly cleared chunk, 3 otherwise.
     */
    static int erase(ServerLevel level, Zone zone, LevelChunk chunk) {
        ChunkPos cpos = chunk.getPos();
        // The chunk is marked erased before any check, so a refused or untouched chunk is never
        // tried again for this zone.
        zone.erased.add(cpos.toLong());
        zones(level).setDirty();

        // The online caster acts for permission checks; otherwise a fake player with the caster's
        // UUID and the zone's name stands in.
        ServerPlayer online = level.getServer().getPlayerList().getPlayer(zone.caster);
        ServerPlayer actor = online != null
            ? online : FakePlayerFactory.get(level, new GameProfile(zone.caster, zone.name));
        // A refused chunk is left untouched.
        if (!allowed(level, actor, chunk)) {
            protectedChunks++;
            return 1;
        }

        int ox = cpos.getMinBlockX(), oz = cpos.getMinBlockZ();
        final byte INSIDE = 1, RIM = 2;
        // Per-column data indexed bz * 16 + bx; role stays 0 for columns beyond outer, which are
        // never touched.
        byte[] role = new byte[256];
        double[] azimuth = new double[256], radial = new double[256];
        int inside = 0, rim = 0;
        for (int bz = 0; bz < 16; bz++) for (int bx = 0; bx < 16; bx++) {
            int i = bz * 16 + bx;
            // Measured from the column centre, hence the 0.5 offsets.
            double ax = ox + bx + 0.5 - zone.x, az = oz + bz + 0.5 - zone.z;
            radial[i] = Math.sqrt(ax * ax + az * az);
            azimuth[i] = Math.atan2(az, ax);
            if (radial[i] < zone.inner) { role[i] = INSIDE; inside++; }
            else if (radial[i] <= zone.outer) { role[i] = RIM; rim++; }
        }
        // No column of this chunk lies within outer, so nothing is edited.
        if (inside + rim == 0) return 1;

        // Only a chunk whose 256 columns all lie inside inner can use the all-air fast path and
        // skips light source tracking.
        boolean wholeChunk = inside == 256;
        // Spared positions recorded for this chunk.
        var spared = new LongOpenHashSet();
        for (LongIterator it = zone.spared.iterator(); it.hasNext();) {
            long at = it.nextLong();
            // Keeps only the zone's spared positions whose chunk matches this one.
            if (ChunkPos.asLong(BlockPos.getX(at) >> 4, BlockPos.getZ(at) >> 4) == cpos.toLong())
                spared.add(at);
        }
        // The block under each spared entity stays as well.
        AABB box = new AABB(ox, level.getMinBuildHeight(), oz, ox + 16, level.getMaxBuildHeight(), oz + 16);
        // The box spans the chunk's full height, so the footing of each living spared entity in
        // the chunk is protected.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && spares(actor, e))) {
            BlockPos at = footing(level, e);
            if (at != null) spared.add(at.asLong());
        }

        // A nearby shield or a sampled ruin turns on the per-block ProtectionShields check and
        // disables the fast path.
        boolean shielded = ShieldIndex.of(level).near(cpos.toLong()).length > 0 || ruins(level, chunk);

        ThreadedLevelLightEngine light = level.getChunkSource().getLightEngine();
        // Removed light sources in partly erased chunks, rechecked afterwards.
        LongArrayList sources = new LongArrayList();
        // Edge radius for each column and four-block band; it is refilled only for rim columns of
        // each section and only rim entries are read.
        double[] fang = new double[256 * 4];

        LevelChunkSection[] sections = chunk.getSections();
        PoiManager poi = level.getPoiManager();
        for (int s = 0; s < sections.length; s++) {
            LevelChunkSection section = sections[s];
            if (section.hasOnlyAir()) continue;
            int sy = level.getSectionYFromSectionIndex(s);
            int baseY = SectionPos.sectionToBlockCoord(sy);
            // A section holding any spared position must be edited block by block.
            boolean determined = false;
            for (LongIterator it = spared.iterator(); it.hasNext();)
                if (BlockPos.getY(it.nextLong()) >> 4 == sy) { determined = true; break; }
            // Read before the edit so the POI manager can be told to reconcile this section
            // afterwards.
            boolean hadPois = section.maybeHas(PoiTypes::hasPoi);

            if (wholeChunk && !shielded && !determined && !section.maybeHas(WrathWorld::keep)) {
                // Nothing in this section survives: swap in a fresh all-air section
                // instead of setting each block.
                sections[s] = new LevelChunkSection(
                    new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, AIR,
                        PalettedContainer.Strategy.SECTION_STATES),
                    section.getBiomes());
                // Lets the POI manager reconcile its records with the new, empty section.
                if (hadPois) poi.checkConsistencyWithBlocks(SectionPos.of(cpos, sy), sections[s]);
                continue;
            }

            // Each band covers four block rows and is evaluated at its centre: band 1 of a section
            // at baseY 64 uses y = 70.
            for (int c = 0; c < 256; c++)
                if (role[c] == RIM) for (int band = 0; band < 4; band++)
                    fang[c * 4 + band] = zone.edge(azimuth[c], baseY + band * 4 + 2);

            var at = new BlockPos.MutableBlockPos();
            for (int sly = 0; sly < 16; sly++) for (int bz = 0; bz < 16; bz++)
            for (int bx = 0; bx < 16; bx++) {
                int i = bz * 16 + bx;
                if (role[i] == 0) continue;
                BlockState state = section.getBlockState(bx, sly, bz);
                if (state.isAir()) continue;
                at.set(ox + bx, baseY + sly, oz + bz);
                // A rim block survives when it lies beyond edge plus jitter: with an edge of 42.3
                // and rough -0.8 the cutoff is 41.5, so a block at radial 41.6 stays.
                if (role[i] == RIM && radial[i] >= fang[i * 4 + (sly >> 2)]
                    + rough(at.getX(), at.getY(), at.getZ())) continue;
                // Kept blocks are counted even when the chunk was otherwise free of protection.
                if (keep(state) || spared.contains(at.asLong())
                    || (shielded && ProtectionShields.protects(level, at))) {
                    blocksKept++;
                    continue;
                }
                // Removed emitters in partly erased chunks are relit individually later; whole
                // chunks are relit in full.
                if (!wholeChunk && state.getLightEmission() > 0) sources.add(at.asLong());
                section.setBlockState(bx, sly, bz, AIR, false);
            }
            if (hadPois) poi.checkConsistencyWithBlocks(SectionPos.of(cpos, sy), sections[s]);
        }

        // Drop block entities whose block is now air.
        for (BlockPos at : List.copyOf(chunk.getBlockEntities().keySet()))
            if (chunk.getBlockState(at).isAir()) chunk.removeBlockEntity(at);

        // Section edits bypass heightmap updates, so rebuild every heightmap the chunk has.
        var maps = EnumSet.noneOf(Heightmap.Types.class);
        // Only the heightmap types the chunk already holds are rebuilt.
        for (var map : chunk.getHeightmaps()) maps.add(map.getKey());
        Heightmap.primeHeightmaps(chunk, maps);
        // Rescans the edited sections for the light sources that remain.
        chunk.initializeLightSources();
        // Tells the light engine which sections are now empty, including those swapped for fresh
        // air sections.
        for (int s = 0; s < sections.length; s++)
            light.updateSectionStatus(SectionPos.of(cpos, level.getSectionYFromSectionIndex(s)),
                sections[s].hasOnlyAir());
        for (LongIterator it = sources.iterator(); it.hasNext();) light.checkBlock(BlockPos.of(it.nextLong()));
        chunk.setUnsaved(true);
        erasedChunks++;

        // Resend now, and again on the server thread once relighting finishes.
        light.lightChunk(chunk, false).thenRunAsync(() -> Guard.run(FEATURE, () -> resend(level, chunk)), level.getServer());
        resend(level, chunk);
        // Cheap clears cost 1, partial or shielded chunks cost 3, matching BUDGET.
        return !shielded && wholeChunk ? 1 : 3;
    }

    /**
     * Sends a full chunk and light packet to each player currently tracking the chunk.
     */
    private static void resend(ServerLevel level, LevelChunk chunk) {
        // Skips a chunk that was unloaded or replaced before a delayed resend ran.
        if (level.getChunkSource().getChunkNow(chunk.getPos().x, chunk.getPos().z) != chunk) return;
        List<ServerPlayer> viewers = level.getChunkSource().chunkMap.getPlayers(chunk.getPos(), false);
        if (viewers.isEmpty()) return;
        var packet = new ClientboundLevelChunkWithLightPacket(
            chunk, level.getChunkSource().getLightEngine(), null, null);
        for (ServerPlayer viewer : viewers) viewer.connection.send(packet);
    }

    /** Hashes (seed, index) to a uniform double in [0, 1). */
    static double unit(int seed, int index) {
        // Mixes seed and index through multiplications and xor-shifts; equal inputs always give
        // the same value.
        long x = seed * 0x9E3779B97F4A7C15L + index * 0xC2B2AE3D27D4EB4FL;
        x ^= x >>> 31;
        x *= 0xBF58476D1CE4E5B9L;
        x ^= x >>> 29;
        x *= 0x94D049BB133111EBL;
        x ^= x >>> 32;
        // The top 53 bits scaled by 2^-53 give a double in [0, 1).
        return (x >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Per-block edge roughness in [-JITTER, JITTER], fixed for each position.
     */
    static double rough(int x, int y, int z) {
        int noise = (int) (Mth.getSeed(x, y, z) >>> 16 & 0xFFFF);
        // noise 0 gives -1.5, noise 65535 gives +1.5, and noise near 32768 gives about 0.
        return (noise / 65535.0 - 0.5) * 2.0 * JITTER;
    }

    private WrathWorld() {}

    /**
     * Number of gashes per zone; the unit indices used by the shape methods stay apart only while
     * this is at most 20.
     */
    static final int GASHES = 6;

    /** One erased area: its shape, its progress and the blocks it spares. */
    static final class Zone {
        final UUID id;
        final UUID caster;
        final String name;
        final double x, z;
        final double radius;
        final long born;
        final int wave;
        final int shape;
        /** Columns closer than inner are erased whole; beyond outer nothing is touched. */
        final double inner, outer;
        boolean finished;

        final LongOpenHashSet spared = new LongOpenHashSet();
        final LongOpenHashSet erased = new LongOpenHashSet();

        /**
         * The whole shape derives from id, so a zone rebuilt by load gets the same edge.
         */
        Zone(UUID id, UUID caster, String name, double x, double z, double radius, long born, int wave) {
            this.id = id; this.caster = caster; this.name = name;
            this.x = x; this.z = z; this.radius = radius; this.born = born;
            this.wave = wave;
            this.shape = id.hashCode();
            double gash = 0;
            // The longest of the six gashes sets how far outer must reach.
            for (int i = 0; i < GASHES; i++) gash = Math.max(gash, gashLength(i));
            // outer also reaches past the longest gash so every rim cell is covered.
            this.inner = radius * (1.0 - LOBES) - LEDGE - JITTER;
            // With radius 40 the lobe bound is 48.6 + 5.5 = 54.1; a gash adds at most 0.35 * 40 =
            // 14, giving 54, so outer becomes 54.1 + 1.5 + 1.0 = 56.6.
            this.outer = Math.max(radius * (1.0 + LOBES) + LEDGE, radius + gash)
                + JITTER + 1.0;
        }

        /** Current radius of the zone's front; the full outer radius once finished. */
        double reach(long now) {
            // Before finishing, the front radius comes from Wrath.radius using age, wave and base
            // radius.
            return finished ? outer : Wrath.radius(now - born, wave, radius);
        }

        /**
         * Harmonics 0 to 5 draw indices 0 to 5; gashes use 20+, 40+ and 60+, so no two draws share
         * an index.
         */
        private double phase(int harmonic) {
            return 2.0 * Math.PI * unit(shape, harmonic);
        }

        private double gashAngle(int i) { return 2.0 * Math.PI * unit(shape, 20 + i); }
        /**
         * Each gash extends from 15 to 35 percent of the radius past the base radius, with a
         * half-width of 3 to 7 blocks.
         */
        private double gashLength(int i) { return radius * (0.15 + 0.20 * unit(shape, 40 + i)); }
        private double gashWidth(int i) { return 3.0 + 4.0 * unit(shape, 60 + i); }

        /** The extreme radius this edge permits in one azimuth and vertical band. */
        double edge(double azimuth, double y) {
            // The base outline swings by up to 21.5 percent of the radius with azimuth and is the
            // same at every height.
            double r = radius * (1.0
                + 0.09 * sin(3 * azimuth + phase(0))
                + 0.06 * sin(5 * azimuth + phase(1))
                + 0.04 * sin(9 * azimuth + phase(2))
                + 0.025 * sin(17 * azimuth + phase(3)));
            // Height-dependent terms shift the edge by up to 5.5 blocks, so the wall is not
            // vertical.
            r = r + 3.5 * sin(y * 0.19 + 4 * azimuth + phase(4))
                + 2.0 * sin(y * 0.47 + 11 * azimuth + phase(5));
            for (int i = 0; i < GASHES; i++) {
                // The angular distance to the gash, wrapped into [0, pi], is converted to an arc
                // length in blocks at the base radius.
                double arc = Math.abs(Math.IEEEremainder(azimuth - gashAngle(i), 2 * Math.PI));
                double chord = arc * radius;
                // Triangular spike: with length 10 and width 5, a chord of 2.5 gives radius + 5,
                // and at the gash centre it gives radius + 10.
                if (chord < gashWidth(i))
                    r = Math.max(r, radius + gashLength(i) * (1.0 - chord / gashWidth(i)));
            }
            return r;
        }

        /**
         * inner, outer and shape are not stored; load recomputes them from id and radius.
         */
        CompoundTag save() {
            var t = new CompoundTag();
            t.putUUID("id", id); t.putUUID("caster", caster); t.putString("name", name);
            t.putDouble("x", x); t.putDouble("z", z); t.putDouble("radius", radius);
            t.putLong("born", born); t.putInt("wave", wave);
            t.putBoolean("finished", finished);
            t.put("spared", new LongArrayTag(spared.toLongArray()));
            t.put("erased", new LongArrayTag(erased.toLongArray()));
            return t;
        }

        /**
         * The tick queue is not saved, so a restored zone depends entirely on chunk loads.
         */
        static Zone load(CompoundTag t) {
            var z = new Zone(
                t.getUUID("id"), t.getUUID("caster"), t.getString("name"),
                t.getDouble("x"), t.getDouble("z"), t.getDouble("radius"),
                t.getLong("born"), t.getInt("wave"));
            // A restored zone is not resumed; it only erases chunks as they load.
            z.finished = true;
            // Positions are packed BlockPos longs and erased entries are packed ChunkPos longs, as
            // written by save.
            for (long l : t.getLongArray("spared")) z.spared.add(l);
            for (long l : t.getLongArray("erased")) z.erased.add(l);
            return z;
        }
    }

    /** The zones saved with one level. */
    public static final class Zones extends SavedData {
        /**
         * Shared by the load handler and erase through zones(level); erase calls setDirty after
         * each change.
         */
        final List<Zone> zones = new ArrayList<>();

        /**
         * Entries that are not compounds are skipped by getList's type filter.
         */
        static Zones load(CompoundTag tag, HolderLookup.Provider registries) {
            var out = new Zones();
            for (Tag entry : tag.getList("zones", Tag.TAG_COMPOUND))
                out.zones.add(Zone.load((CompoundTag) entry));
            return out;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            var list = new ListTag();
            for (Zone zone : zones) list.add(zone.save());
            tag.put("zones", list);
            return tag;
        }
    }

    /**
     * Creates an empty Zones the first time a level asks, otherwise reads or reuses the saved one
     * under this name.
     */
    static Zones zones(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(Zones::new, Zones::load, null), "arcana_wrath");
    }
}
