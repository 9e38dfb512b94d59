/*
 * Operators first survey a point, then place the arena there, and may later undo it. Each step is
 * held as a Job in static fields and advanced from the server tick. A survey tickets the
 * surrounding chunks and waits for them to load. It then reads heights, non-natural blocks,
 * certain entities, shields, ruins and any arena already placed, stores the result in last and
 * reports it. Placement needs a clear, recent survey in the same dimension and surveys again once
 * the chunks have loaded. It then rewrites the plot column by column within a per-tick time
 * budget, records each overwritten state in a compressed NBT backup, and undo replays that backup.
 */
package dev.arcana.magic.koth;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import dev.arcana.magic.arts.godtier.WorldseedRecall;
import dev.arcana.magic.progression.AncientRuins;
import dev.arcana.magic.shield.ShieldIndex;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Surveys, places and undoes the King of the Hill arena on operator command,
 * working in time-budgeted steps on the server tick.
 */
@EventBusSubscriber(modid = "arcana")
public final class KothPlacement {
    /**
     * Label passed to Guard.always for both the survey path and the job path in tick.
     */
    public static final String FEATURE = "King of the Hill placement";
    /** Radius of the circular plot that is cleared and built. */
    public static final int CLEAR_RADIUS = 80;
    /** How far below the floor the placer fills and the survey counts deep columns. */
    public static final int FILL_DEPTH = 6;
    /** Extra distance around the plot that the survey checks for builds. */
    public static final int SURVEY_MARGIN = 2;
    /** How long a survey stays valid for placement. */
    public static final int SURVEY_MINUTES = 10;
    /** Chunk radius around the centre that is ticketed and must be loaded. */
    public static final int CHUNKS = 6;
    /** setBlock flags: notify clients (2) and skip neighbour shape updates (16). */
    public static final int FLAGS = 18;
    /** Time each tick may spend writing blocks. */
    static final long BUDGET_NANOS = 10_000_000L;
    /**
     * Region ticket type that keeps the chunks around the centre loaded while a survey or job
     * waits for them or edits them; add and remove calls pass the same chunk, level and argument
     * so that they cancel out.
     */
    private static final TicketType<ChunkPos> TICKET =
            TicketType.create("arcana_koth", Comparator.comparingLong(ChunkPos::toLong));

    /**
     * One pending job at a time. Nothing queues behind it and nothing else may
     * start.
     */
    @Nullable
    private static Job job;
    /**
     * Most recent survey result, set by finishSurvey or by a placement whose second survey
     * differs; place only accepts it if it is clear, in the same dimension and no older than
     * SURVEY_MINUTES.
     */
    @Nullable
    private static Survey last;
    /**
     * Survey still waiting for its chunks; it is kept apart from job so tick advances it on its
     * own path, though busy() lets neither start while the other exists.
     */
    @Nullable
    private static Job surveying;

    /** The decoded model: blocks indexed [y][z][x], palette[0] is air. */
    public record Arena(int width, int height, int length, int centreX, int centreZ, BlockState[] palette, byte[] blocks) {
        /** Null for coordinates outside the box. */
        @Nullable
        BlockState at(int x, int y, int z) {
            // Returning null for anything outside the box lets step treat columns and heights
            // beyond the model as having no model block.
            if (x < 0 || y < 0 || z < 0 || x >= width || y >= height || z >= length) {
                return null;
            }
            // Layers of y are outermost, then rows of z, then x; for example, with width 10 and
            // length 20, voxel (3, 2, 5) is at index (2*20+5)*10+3 = 453. The mask turns the
            // signed byte into a palette index from 0 to 255.
            return palette[blocks[(y * length + z) * width + x] & 0xFF];
        }
    }

    /** What looking found. `lowest` is the lowest ground under any water. */
    public record Survey(ResourceKey<Level> dimension, int x, int z, int floor, int lowest, int highest,
                         int water, int deepFill, int buildCount, List<Found> builds,
                         List<Component> blockers, long at) {
        /**
         * Clear means no builds and no blockers were found.
         */
        public boolean clear() {
            return buildCount == 0 && blockers.isEmpty();
        }
    }

    /** A built block or entity found by the survey, with its position. */
    public record Found(String what, int x, int y, int z) {
    }

    public static Component reason(Exception failure) {
        return dev.arcana.text.ArcanaText.of(failure);
    }

    /** State of one survey, placement or undo in progress. */
    private static final class Job {
        final boolean undo;
        final ServerLevel level;
        final UUID operator;
        final ChunkPos chunk;
        @Nullable
        Arena arena;
        @Nullable
        Survey survey;
        /** Every column inside the plot circle, as {x, z}. */
        final List<int[]> columns = new ArrayList<>();
        /**
         * Next index into columns for a placement, or into positions and states for an undo; it is
         * kept across ticks so work resumes where the budget ran out.
         */
        int cursor;
        /**
         * Ticks spent waiting for chunks: a survey gives up after 600 and a placement or undo
         * after 1200.
         */
        int waited;
        /**
         * Set once the chunks are ready, so the waiting and the second survey happen only on the
         * first tick that can do work.
         */
        boolean loaded;
        /** Every changed voxel with what it held, so undo is total. */
        final LongArrayList positions = new LongArrayList();
        final IntArrayList states = new IntArrayList();
        /** Distinct previous states, referenced by index from states. */
        final List<BlockState> palette = new ArrayList<>();
        /**
         * Reverse lookup from a state to its palette slot, so each distinct previous state is
         * stored only once in the backup.
         */
        final Map<BlockState, Integer> index = new HashMap<>();
        /**
         * Count of blocks the undo actually changed; positions that already hold the saved state
         * are skipped and not counted.
         */
        int restored;

        Job(boolean undo, ServerLevel level, UUID operator, int x, int z) {
            this.undo = undo;
            this.level = level;
            this.operator = operator;
            // An arithmetic shift rounds toward negative infinity, so x = -1 gives chunk -1, not
            // chunk 0.
            this.chunk = new ChunkPos(x >> 4, z >> 4);
        }
    }

    private KothPlacement() {
    }

    @Nullable
    public static Survey lastSurvey() {
        return last;
    }

    public static boolean busy() {
        return job != null || surveying != null;
    }

    public static Path arenaFile() {
        // The model file is read from arcana/koth_arena.nbt in the game's config directory; both
        // the survey and the placement load it from there.
        return FMLPaths.CONFIGDIR.get().resolve("arcana").resolve("koth_arena.nbt");
    }

    /**
     * Read and validate the model from the config folder.
     */
    public static Arena load() throws IOException {
        Path path = arenaFile();
        if (!Files.isRegularFile(path)) {
            throw dev.arcana.text.Refusal.of("arcana.koth.place.no_file");
        }
        // unlimitedHeap sets no size limit on what NbtIo may allocate while reading the file.
        CompoundTag tag = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
        int w = tag.getInt("Width");
        int h = tag.getInt("Height");
        int l = tag.getInt("Length");
        byte[] blocks = tag.getByteArray("Blocks");
        // The size must agree with the data or every voxel lands in the wrong place.
        ListTag names = tag.getList("Palette", Tag.TAG_STRING);
        // These limits keep w*h*l inside int range: the largest size allowed, 512*384*512, is
        // 100,663,296. The palette is capped at 256 entries because each voxel stores its index in
        // one unsigned byte.
        if (tag.getInt("Version") != 1 || w <= 0 || h <= 0 || l <= 0
                || w > 512 || h > 384 || l > 512 || blocks.length != w * h * l
                || names.isEmpty() || names.size() > 256) {
            throw dev.arcana.text.Refusal.of("arcana.koth.place.bad_file");
        }
        BlockState[] palette = new BlockState[names.size()];
        for (int i = 0; i < palette.length; i++) {
            try {
                // Each name is parsed as a block state against the block registry with NBT data
                // disallowed; a single unknown name refuses the whole file.
                palette[i] = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), names.getString(i), false).blockState();
            } catch (CommandSyntaxException bad) {
                throw dev.arcana.text.Refusal.of("arcana.koth.place.unknown_block", names.getString(i));
            }
        }
        // Slot 0 must be air because step reads an air model block as "no model block here" and
        // falls back to clearing the space or filling the ground.
        if (!palette[0].isAir()) {
            throw dev.arcana.text.Refusal.of("arcana.koth.place.bad_palette");
        }
        // Checking every byte here lets Arena.at index the palette during placement without a
        // range check.
        for (byte b : blocks) {
            if ((b & 0xFF) >= palette.length) {
                throw dev.arcana.text.Refusal.of("arcana.koth.place.outside_palette");
            }
        }
        int cx = tag.getInt("CentreX");
        int cz = tag.getInt("CentreZ");
        // The centre must lie inside the footprint, because that model column is laid over the
        // surveyed point.
        if (cx < 0 || cz < 0 || cx >= w || cz >= l) {
            throw dev.arcana.text.Refusal.of("arcana.koth.place.bad_centre");
        }
        return new Arena(w, h, l, cx, cz, palette, blocks);
    }

    /**
     * Inspect, never alter. Loads the chunks around the point and reports once
     * they are ready.
     */
    public static void survey(ServerPlayer operator, int x, int z) {
        // Starting a survey only adds the ticket and the pending job; the reading itself happens
        // in tick once chunksReady succeeds.
        if (busy()) {
            throw dev.arcana.text.Refusal.of("arcana.koth.place.busy");
        }
        ServerLevel level = operator.serverLevel();
        Job surveyJob = new Job(false, level, operator.getUUID(), x, z);
        // Placeholder carrying only the dimension and coordinates; tick reads x and z from it, and
        // finishSurvey stores the real result instead.
        surveyJob.survey = new Survey(level.dimension(), x, z, 0, 0, 0, 0, 0, 0, List.of(), List.of(), 0);
        level.getChunkSource().addRegionTicket(TICKET, surveyJob.chunk, CHUNKS, surveyJob.chunk);
        surveying = surveyJob;
        tell(operator.server, operator.getUUID(), dev.arcana.text.ArcanaText.tr("arcana.koth.survey.start",
                x, z));
    }

    private static boolean chunksReady(ServerLevel level, ChunkPos centre) {
        // Walks the 13 by 13 chunk square that CHUNKS = 6 spans. getChunkNow gives null for any
        // chunk that is not yet fully loaded, so this check waits on loading and never forces it.
        for (int dx = -CHUNKS; dx <= CHUNKS; dx++) {
            for (int dz = -CHUNKS; dz <= CHUNKS; dz++) {
                if (level.getChunkSource().getChunkNow(centre.x + dx, centre.z + dz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Used both by the survey and by the placement's second check. When arena is null, a model
     * height of 72 is assumed for the headroom and scan-band limits.
     */
    static Survey read(ServerLevel level, int cx, int cz, @Nullable Arena arena) {
        // The plot itself, and a slightly wider ring checked for builds.
        int radius = CLEAR_RADIUS;
        int reach = CLEAR_RADIUS + SURVEY_MARGIN;
        // The floor is the median surface height within 50 blocks of the centre.
        IntArrayList floorHeights = new IntArrayList();
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        int water = 0;
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                long dx = (long) x - cx;
                long dz = (long) z - cz;
                // Squared distances are computed in long arithmetic, and any column outside the
                // circle of radius 80 is skipped.
                if (dx * dx + dz * dz > (long) radius * radius) {
                    continue;
                }
                // Heightmaps return the first free y, so subtracting one gives the top block.
                // MOTION_BLOCKING_NO_LEAVES counts fluids and OCEAN_FLOOR does not, so a top above
                // the solid ground marks a water column.
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                int solid = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
                if (top > solid) {
                    water++;
                }
                lowest = Math.min(lowest, solid);
                // WORLD_SURFACE counts any non-air block, leaves included, so trees raise highest
                // and with it the upper limit of the build scan.
                highest = Math.max(highest, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1);
                // 2,500 is 50 squared, so only columns within 50 blocks of the centre feed the
                // floor median.
                if (dx * dx + dz * dz <= 2_500L) {
                    floorHeights.add(top);
                }
            }
        }
        int[] sorted = floorHeights.toIntArray();
        java.util.Arrays.sort(sorted);
        // Takes the upper median; for example, sorted heights {62, 63, 63, 64} give index 2, which
        // is 63. The list is never empty because the centre column always lies inside the circle.
        int floor = sorted[sorted.length / 2];
        int deepFill = 0; // columns whose ground lies more than FILL_DEPTH below the floor
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                long dx = (long) x - cx;
                long dz = (long) z - cz;
                if (dx * dx + dz * dz > (long) radius * radius) {
                    continue;
                }
                // With floor 64 and FILL_DEPTH 6, a column counts when its solid ground is at 57
                // or lower, below the lowest block the placer fills at 58.
                if (level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1 < floor - FILL_DEPTH) {
                    deepFill++;
                }
            }
        }
        List<Component> blockers = new ArrayList<>();
        List<Found> builds = new ArrayList<>();
        int buildCount = 0;
        int height = arena == null ? 72 : arena.height();
        // The band that placement may touch, from below the fill to above the model.
        int yLow = Math.max(level.getMinBuildHeight(), floor - FILL_DEPTH - 2);
        // The scan band goes one block above whichever is higher, the tallest surface or the top
        // of the model.
        int yHigh = Math.max(highest, floor + height) + 1;
        // The site is refused when the floor is within one block of the world bottom, or when the
        // model would reach within two blocks of the build limit.
        if (floor <= level.getMinBuildHeight() + 1 || floor + height >= level.getMaxBuildHeight() - 2) {
            blockers.add(dev.arcana.text.ArcanaText.tr("arcana.koth.survey.no_room"));
        }
        WorldBorder border = level.getWorldBorder();
        // Only two opposite corners of the square around the margin are tested against the border.
        if (!border.isWithinBounds(cx - reach, cz - reach)
                || !border.isWithinBounds(cx + reach, cz + reach)) {
            blockers.add(dev.arcana.text.ArcanaText.tr("arcana.koth.survey.border"));
        }
        // Every chunk that overlaps the square of side 2*reach+1 is scanned, and each unloaded
        // chunk adds its own blocker, so the same message can appear several times.
        for (int chunkX = (cx - reach) >> 4; chunkX <= (cx + reach) >> 4; chunkX++) {
            for (int chunkZ = (cz - reach) >> 4; chunkZ <= (cz + reach) >> 4; chunkZ++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk == null) {
                    blockers.add(dev.arcana.text.ArcanaText.tr("arcana.koth.survey.unloaded"));
                    continue;
                }
                LevelChunkSection[] sections = chunk.getSections();
                for (int si = 0; si < sections.length; si++) {
                    LevelChunkSection section = sections[si];
                    int bottom = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(si));
                    // Sections outside the y band, sections that are all air, and sections whose
                    // palette cannot hold a state rejected by WorldseedRecall.natural are skipped
                    // without reading their voxels; in the others, the per-block test below makes
                    // the final decision.
                    if (bottom + 15 < yLow || bottom > yHigh || section.hasOnlyAir()
                            || !section.getStates().maybeHas(s -> !WorldseedRecall.natural(s))) {
                        continue;
                    }
                    for (int y = 0; y < 16; y++) {
                        int by = bottom + y;
                        if (by < yLow || by > yHigh) {
                            continue;
                        }
                        for (int z = 0; z < 16; z++) {
                            for (int x = 0; x < 16; x++) {
                                BlockState s = section.getBlockState(x, y, z);
                                if (WorldseedRecall.natural(s)) {
                                    continue;
                                }
                                int bx = (chunkX << 4) + x;
                                int bz = (chunkZ << 4) + z;
                                long dx = (long) bx - cx;
                                long dz = (long) bz - cz;
                                // The corners of the chunk square lie outside the circle of radius
                                // reach, so blocks found there are ignored.
                                if (dx * dx + dz * dz > (long) reach * reach) {
                                    continue;
                                }
                                // Every match is counted, but only the first eight are kept with
                                // their positions for the report.
                                if (buildCount++ < 8) {
                                    builds.add(new Found(BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath(), bx, by, bz));
                                }
                            }
                        }
                    }
                }
            }
        }
        // Placed decorations and vehicles count as builds too.
        AABB box = new AABB(cx - reach, yLow, cz - reach, cx + reach + 1, yHigh + 1, cz + reach + 1);
        // Only hanging decorations, armour stands, minecarts and boats count here; mobs and
        // players never do.
        for (Entity e : level.getEntitiesOfClass(Entity.class, box, e ->
                e instanceof HangingEntity || e instanceof ArmorStand
                        || e instanceof AbstractMinecart || e instanceof Boat)) {
            double dx = e.getX() - cx;
            double dz = e.getZ() - cz;
            // As with blocks, each entity in range adds to buildCount, and only while fewer than
            // eight builds have been listed is the entity itself listed.
            if (dx * dx + dz * dz > (double) reach * reach || buildCount++ >= 8) {
                continue;
            }
            builds.add(new Found(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath(), e.getBlockX(), e.getBlockY(), e.getBlockZ()));
        }
        for (ShieldIndex.Barrier b : ShieldIndex.of(level).all()) {
            double dx = b.x() - cx;
            double dz = b.z() - cz;
            // The two constants add up to 100, so a shield is a blocker when its centre is closer
            // than its own radius plus 100 blocks; for a shield of radius 50 that means closer
            // than 150 blocks.
            if (Math.sqrt(dx * dx + dz * dz) < b.radius() + 84.0 + 16.0) {
                blockers.add(dev.arcana.text.ArcanaText.tr("arcana.koth.survey.shield",
                        Math.round(Math.sqrt(dx * dx + dz * dz))));
            }
        }
        for (AncientRuins.Site site : AncientRuins.records(level).allSites()) {
            double dx = site.core.getX() - cx;
            double dz = site.core.getZ() - cz;
            // 19,600 is 140 squared, so any ruin core within 140 blocks of the centre is a
            // blocker.
            if (dx * dx + dz * dz < 19600.0) {
                blockers.add(dev.arcana.text.ArcanaText.tr("arcana.koth.survey.ruin",
                        Math.round(Math.sqrt(dx * dx + dz * dz))));
            }
        }
        KothArena existing = KingOfTheHill.arena(level.getServer());
        // An arena already placed anywhere on this server keeps any new survey from being clear.
        if (existing.placed()) {
            blockers.add(dev.arcana.text.ArcanaText.tr("arcana.koth.survey.existing",
                    existing.centre.toShortString()));
        }
        // The lists are copied so that the returned record cannot change later; at holds the game
        // time that place compares against.
        return new Survey(level.dimension(), cx, cz, floor, lowest, highest, water, deepFill, buildCount,
                List.copyOf(builds), List.copyOf(blockers), level.getGameTime());
    }

    static void report(MinecraftServer server, UUID operator, Survey s) {
        tell(server, operator, dev.arcana.text.ArcanaText.tr("arcana.koth.survey.report", s.x(), s.z(),
                s.floor(), s.lowest(), s.highest(), s.water(), s.deepFill(), FILL_DEPTH));
        for (Component b : s.blockers()) {
            tell(server, operator, dev.arcana.text.ArcanaText.tr("arcana.koth.survey.refused", b));
        }
        if (s.buildCount() > 0) {
            tell(server, operator, dev.arcana.text.ArcanaText.tr("arcana.koth.survey.builds", s.buildCount()));
            for (Found b : s.builds()) {
                tell(server, operator, dev.arcana.text.ArcanaText.tr("arcana.koth.survey.build",
                        b.what(), b.x(), b.y(), b.z()));
            }
        }
        // This line is sent only when the survey is clear, meaning no blockers and no builds; it
        // tells the operator how many minutes remain to place.
        if (s.clear()) {
            tell(server, operator, dev.arcana.text.ArcanaText.tr("arcana.koth.survey.clear", SURVEY_MINUTES));
        }
    }

    /**
     * Start building the arena at the point that {@link #survey} last found
     * clear, provided that survey is in this dimension and still recent.
     */
    public static void place(ServerPlayer operator) throws IOException {
        if (busy()) {
            throw dev.arcana.text.Refusal.of("arcana.koth.place.busy");
        }
        Survey survey = last;
        ServerLevel level = operator.serverLevel();
        if (survey == null || !survey.clear()
                || !survey.dimension().equals(level.dimension())
                || level.getGameTime() - survey.at() > SURVEY_MINUTES * 60 * 20L) {
            throw dev.arcana.text.Refusal.of("arcana.koth.place.survey_first", SURVEY_MINUTES);
        }
        // This is checked again because an arena may have been placed after the survey was taken.
        if (KingOfTheHill.arena(operator.server).placed()) {
            throw dev.arcana.text.Refusal.of("arcana.koth.place.exists");
        }
        // The model is loaded before anything is ticketed or queued, so a missing or bad file
        // refuses the command with nothing left behind.
        Arena arena = load();
        Job placing = new Job(false, level, operator.getUUID(), survey.x(), survey.z());
        placing.arena = arena;
        placing.survey = survey;
        level.getChunkSource().addRegionTicket(TICKET, placing.chunk,
                CHUNKS,
                placing.chunk);
        // Builds the list of columns in the disc of radius 80, about 20,000 of them in x-major
        // order; step works through this list by cursor.
        for (int x = survey.x() - CLEAR_RADIUS; x <= survey.x() + CLEAR_RADIUS; x++) {
            for (int z = survey.z() - CLEAR_RADIUS; z <= survey.z() + CLEAR_RADIUS; z++) {
                long dx = x - survey.x();
                long dz = z - survey.z();
                if (dx * dx + dz * dz <= (long) CLEAR_RADIUS * CLEAR_RADIUS) {
                    placing.columns.add(new int[]{x, z});
                }
            }
        }
        // Storing the job last means that every refusal above leaves busy() false.
        job = placing;
        tell(operator.server, operator.getUUID(), dev.arcana.text.ArcanaText.tr("arcana.koth.place.start",
                survey.x(), survey.z(), survey.floor()));
    }

    /**
     * Restore every block recorded in the placed arena's backup file.
     */
    public static void undo(ServerPlayer operator) throws IOException {
        if (busy()) {
            throw dev.arcana.text.Refusal.of("arcana.koth.place.busy");
        }
        KothArena record = KingOfTheHill.arena(operator.server);
        if (!record.placed()) {
            throw dev.arcana.text.Refusal.of("arcana.koth.none");
        }
        // The backup name is empty when writing the backup failed at the end of the placement.
        if (record.backup.isEmpty()) {
            throw dev.arcana.text.Refusal.of("arcana.koth.undo.no_backup");
        }
        ServerLevel level = operator.server.getLevel(record.dimension);
        if (level == null) {
            throw dev.arcana.text.Refusal.of("arcana.koth.undo.unloaded");
        }
        // The backup path is resolved against the world folder, the same base that writeBackup
        // used.
        Path path = operator.server.getWorldPath(LevelResource.ROOT).resolve(record.backup);
        if (!Files.isRegularFile(path)) {
            throw dev.arcana.text.Refusal.of("arcana.koth.undo.missing", record.backup);
        }
        CompoundTag tag = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
        Job restoring = new Job(true, level, operator.getUUID(), record.centre.getX(), record.centre.getZ());
        ListTag names = tag.getList("Palette", Tag.TAG_STRING);
        for (int i = 0; i < names.size(); i++) {
            try {
                restoring.palette.add(BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), names.getString(i), false).blockState());
            } catch (CommandSyntaxException bad) {
                // A saved state that no longer parses is restored as air instead of stopping the
                // undo.
                restoring.palette.add(Blocks.AIR.defaultBlockState());
            }
        }
        // Positions holds packed BlockPos longs and States holds palette indices; the two lists
        // line up entry by entry.
        restoring.positions.addElements(0, tag.getLongArray("Positions"));
        restoring.states.addElements(0, tag.getIntArray("States"));
        if (restoring.positions.size() != restoring.states.size()) {
            throw dev.arcana.text.Refusal.of("arcana.koth.undo.damaged");
        }
        // The ticket is centred on the recorded arena centre, the same chunk the placement
        // ticketed.
        level.getChunkSource().addRegionTicket(TICKET, restoring.chunk, CHUNKS, restoring.chunk);
        job = restoring;
        tell(operator.server, operator.getUUID(), dev.arcana.text.ArcanaText.tr("arcana.koth.undo.start",
                restoring.positions.size()));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // The survey and the job each take their own turn on every post-tick; busy() keeps them
        // from existing at the same time.
        if (surveying != null) {
            Job s = surveying;
            boolean ran = dev.arcana.util.Guard.always(FEATURE, () -> {
                if (!chunksReady(s.level, s.chunk)) {
                    // 600 ticks is thirty seconds at 20 ticks a second; giving up passes null,
                    // which reports a timeout.
                    if (++s.waited > 600) {
                        finishSurvey(server, s, null);
                    }
                    return;
                }
                Arena arena = null;
                try {
                    // If this fails, arena stays null and read assumes the model height of 72.
                    arena = load();
                } catch (IOException | IllegalStateException missing) {
                    // A missing or bad model still allows a survey.
                    tell(server, s.operator, dev.arcana.text.ArcanaText.tr("arcana.koth.survey.note",
                            dev.arcana.text.ArcanaText.of(missing)));
                }
                finishSurvey(server, s, read(s.level, s.survey.x(), s.survey.z(), arena));
            });
            // If the survey failed, release its ticket anyway.
            if (!ran && surveying == s) {
                finishSurvey(server, s, null);
            }
        }
        if (job != null) {
            Job j = job;
            // step may finish or drop the job by itself, so checking job == j confirms the job is
            // still current before cleaning up after a failure.
            boolean ran = dev.arcana.util.Guard.always(FEATURE, () -> step(server, j));
            if (!ran && job == j) {
                release(j);
                job = null;
                // Save what a failed placement already changed.
                String saved = !j.undo && !j.positions.isEmpty()
                        ? writeBackup(server, j, "arcana/koth_backup.partial.nbt") : "";
                // An empty saved string means that nothing had changed yet, or that writeBackup
                // failed and has already told the operator.
                tell(server, j.operator, saved.isEmpty()
                        ? dev.arcana.text.ArcanaText.tr("arcana.koth.place.error")
                        : dev.arcana.text.ArcanaText.tr("arcana.koth.place.error_saved", j.positions.size(), saved));
            }
        }
    }

    private static void finishSurvey(MinecraftServer server, Job s, @Nullable Survey result) {
        // The ticket is removed first, so a failing report can never leave the chunks held.
        s.level.getChunkSource().removeRegionTicket(TICKET, s.chunk, CHUNKS, s.chunk);
        surveying = null;
        if (result == null) {
            tell(server, s.operator, dev.arcana.text.ArcanaText.tr("arcana.koth.survey.timeout"));
            return;
        }
        // Only a real result replaces last; a timeout leaves any earlier survey in place.
        last = result;
        report(server, s.operator, result);
    }

    private static void step(MinecraftServer server, Job j) {
        if (!j.loaded) {
            if (!chunksReady(j.level, j.chunk)) {
                // Give up if the chunks have not loaded within a minute.
                if (++j.waited > 1200) {
                    release(j);
                    job = null;
                    tell(server, j.operator, dev.arcana.text.ArcanaText.tr("arcana.koth.place.timeout"));
                }
                return;
            }
            j.loaded = true;
            if (!j.undo) {
                // Survey again now the chunks are loaded; stop if anything changed.
                Survey again = read(j.level, j.survey.x(), j.survey.z(), j.arena);
                // A new blocker, a new build or a different median floor stops the placement
                // before any block changes; the fresh survey becomes last so the operator can see
                // why.
                if (!again.clear() || again.floor() != j.survey.floor()) {
                    release(j);
                    job = null;
                    last = again;
                    tell(server, j.operator, dev.arcana.text.ArcanaText.tr("arcana.koth.place.changed"));
                    report(server, j.operator, again);
                    return;
                }
                // The second survey, with the same floor, is kept for the placement steps and for
                // finishPlace.
                j.survey = again;
            }
        }
        long started = System.nanoTime();
        if (j.undo) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // Time is checked only between batches of 256 positions, so a tick can run past
            // BUDGET_NANOS by at most one batch.
            while (j.cursor < j.positions.size() && System.nanoTime() - started < BUDGET_NANOS) {
                for (int n = 0; n < 256 && j.cursor < j.positions.size(); n++, j.cursor++) {
                    pos.set(j.positions.getLong(j.cursor));
                    BlockState state = j.palette.get(j.states.getInt(j.cursor));
                    // Block states are shared instances, so comparing references is enough to skip
                    // positions that already match.
                    if (j.level.getBlockState(pos) != state) {
                        j.level.setBlock(pos, state, FLAGS);
                        j.restored++;
                    }
                }
            }
            if (j.cursor >= j.positions.size()) {
                finishUndo(server, j);
            }
            return;
        }
        Survey survey = j.survey;
        Arena arena = j.arena;
        int floor = survey.floor();
        // Lines up the model's centre column with the surveyed point; for example, with centreX 40
        // and survey x 1000, originX is 960, so world x 1000 reads model x 40.
        int originX = survey.x() - arena.centreX();
        int originZ = survey.z() - arena.centreZ();
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        BlockState dirt = Blocks.DIRT.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (j.cursor < j.columns.size() && System.nanoTime() - started < BUDGET_NANOS) {
            int[] column = j.columns.get(j.cursor++);
            int x = column[0];
            int z = column[1];
            // Clear up to the model's top or the current surface, whichever is higher.
            int top = Math.min(j.level.getMaxBuildHeight() - 1,
                    Math.max(floor + arena.height(), j.level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z)));
            // Work starts FILL_DEPTH blocks below the floor, and never below the world's lowest
            // build height.
            for (int y = Math.max(j.level.getMinBuildHeight(), floor - FILL_DEPTH); y <= top; y++) {
                pos.set(x, y, z);
                BlockState now = j.level.getBlockState(pos);
                // Model layer 0 sits at the floor itself; heights and columns outside the model
                // give null.
                BlockState shape = arena.at(x - originX, y - floor, z - originZ);
                BlockState target;
                // With floor 64: a model block always wins; at y 70 with no model block the target
                // is air; at y 62 over water it is dirt; at y 64 over air it is grass; and stone
                // at y 62 is left in place.
                if (shape != null && !shape.isAir()) {
                    target = shape;
                } else if (y > floor) {
                    target = air;
                } else if (now.isAir() || !now.getFluidState().isEmpty() || now.canBeReplaced()) {
                    target = y == floor ? grass : dirt;
                } else {
                    continue; // solid ground at or below the floor is kept
                }
                // Unchanged blocks are skipped, so the backup records only real edits.
                if (now == target) {
                    continue;
                }
                // The previous state is recorded before setBlock replaces it; if the order were
                // reversed, the backup would hold the new block and undo could not restore
                // anything.
                int id = j.index.computeIfAbsent(now, key -> {
                    j.palette.add(key);
                    return j.palette.size() - 1;
                });
                j.positions.add(pos.asLong());
                j.states.add(id);
                j.level.setBlock(pos, target, FLAGS);
            }
        }
        // The placement ends only once every column has been processed; until then the cursor
        // carries over to the next tick.
        if (j.cursor >= j.columns.size()) {
            finishPlace(server, j);
        }
    }

    private static void finishPlace(MinecraftServer server, Job j) {
        release(j);
        job = null;
        Survey survey = j.survey;
        // The backup is written before the record is updated. If writing fails, file is empty, the
        // record stores an empty backup, and undo will later refuse.
        String file = writeBackup(server, j, "arcana/koth_backup.nbt");
        KothArena record = KingOfTheHill.arena(server);
        record.dimension = j.level.dimension();
        record.centre = new BlockPos(survey.x(), survey.floor(), survey.z());
        record.active = true;
        record.backup = file;
        record.clearHill();
        record.setDirty();
        // Move players stuck inside the new blocks onto the floor.
        for (ServerPlayer p : j.level.players()) {
            double dx = p.getX() - survey.x();
            double dz = p.getZ() - survey.z();
            // Players outside the disc, and players whose box collides with nothing, are left
            // where they are.
            if (dx * dx + dz * dz > (double) CLEAR_RADIUS * CLEAR_RADIUS || j.level.noCollision(p)) {
                continue;
            }
            // Sends the player to the middle of a block three east of the centre column and one
            // above the floor block.
            p.teleportTo(j.level, survey.x() + 3.5, survey.floor() + 1, survey.z() + 0.5,
                    p.getYRot(), p.getXRot());
        }
        tell(server, j.operator, dev.arcana.text.ArcanaText.tr(
                file.isEmpty() ? "arcana.koth.place.done" : "arcana.koth.place.done_backed",
                survey.x(), survey.floor(), survey.z(), j.positions.size()));
    }

    /**
     * @return where it was written, or empty with the reason already said
     */
    private static String writeBackup(MinecraftServer server, Job j, String file) {
        try {
            Path path = server.getWorldPath(LevelResource.ROOT).resolve(file);
            // Creates the arcana folder inside the world folder if it does not exist yet.
            Files.createDirectories(path.getParent());
            CompoundTag tag = new CompoundTag();
            tag.putInt("Version", 1);
            tag.putString("Dimension", j.level.dimension().location().toString());
            ListTag names = new ListTag();
            for (BlockState state : j.palette) {
                names.add(StringTag.valueOf(BlockStateParser.serialize(state)));
            }
            tag.put("Palette", names);
            // Saves exactly the lists that undo reads back: packed positions and, for each one,
            // its index into the serialized palette.
            tag.putLongArray("Positions", j.positions.toLongArray());
            tag.putIntArray("States", j.states.toIntArray());
            NbtIo.writeCompressed(tag, path);
            return file;
        } catch (IOException failed) {
            tell(server, j.operator, dev.arcana.text.ArcanaText.tr("arcana.koth.place.backup_failed",
                    String.valueOf(failed.getMessage())));
            // An empty result tells callers that the write failed; the operator has already been
            // sent the reason.
            return "";
        }
    }

    private static void finishUndo(MinecraftServer server, Job j) {
        release(j);
        job = null;
        KothArena record = KingOfTheHill.arena(server);
        // The backup name is read before the record is cleared below.
        String file = record.backup;
        record.dimension = null;
        record.centre = null;
        record.backup = "";
        record.clearHill();
        record.setDirty();
        KingOfTheHill.endLook(40);
        KingOfTheHill.closeBar();
        try {
            Path path = server.getWorldPath(LevelResource.ROOT).resolve(file);
            // The file is renamed in the same folder with the overworld game time added, so the
            // next placement writes a fresh koth_backup.nbt beside it.
            Files.move(path, path.resolveSibling("koth_backup.restored-" + server.overworld().getGameTime() + ".nbt"));
        } catch (IOException ignored) {
            // The restore already happened; renaming the backup is housekeeping.
        }
        tell(server, j.operator, dev.arcana.text.ArcanaText.tr("arcana.koth.undo.done", j.restored));
    }

    private static void release(Job j) {
        j.level.getChunkSource().removeRegionTicket(TICKET, j.chunk, CHUNKS, j.chunk);
    }

    static void tell(MinecraftServer server, UUID operator, Component text) {
        // The operator may be offline; the English text is logged either way.
        ServerPlayer p = server.getPlayerList().getPlayer(operator);
        if (p != null) {
            p.sendSystemMessage(text);
        }
        LogUtils.getLogger().info("[King of the Hill] {}",
                dev.arcana.text.ArcanaText.english(text));
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Static fields outlive a single server instance within one JVM; clearing them keeps an
        // unfinished job or an old survey from carrying over into the next world that is loaded.
        job = null;
        surveying = null;
        last = null;
    }
}
