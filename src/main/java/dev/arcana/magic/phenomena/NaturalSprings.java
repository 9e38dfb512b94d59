/*
 * Places short-lived magic springs across each level and shows them to players who come near. The
 * world is split into regions of 24 by 24 chunks. For each region, a seeded schedule gives a
 * possible spring per 90-minute slot that flows for an hour. A spring is stored in saved data the
 * first time a lookup finds its slot active and its chunk loaded. From then on the stored record,
 * not the schedule, decides whether it flows; drinking, drying, manual raising and expiry all
 * rewrite that record. Once a second, the server tick expires old records, sends each nearby
 * spring's visual to players, and clears spring compasses whose target no longer flows.
 */
package dev.arcana.magic.phenomena;

import dev.arcana.magic.pocket.PocketRifts;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.progression.AncientRuins;
import dev.arcana.magic.progression.ExplorationAchievements;
import dev.arcana.magic.progression.SkillTraining;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class NaturalSprings {
    /**
     * Region side in chunks, so one region covers 384 by 384 blocks.
     */
    public static final int REGION_CHUNKS = 24;
    /**
     * Timing constants are in game ticks: LIFE is 72000 (one hour), SLOT is 108000 (90 minutes),
     * LATEST_START is 24000 (20 minutes), DRYING is 600 (30 seconds).
     */
    public static final long LIFE = 20L * 60L * 60L;
    public static final long SLOT = 20L * 60L * 90L;
    public static final long LATEST_START = 20L * 60L * 20L;
    public static final long DRYING = 20L * 30L;

    public record Spring(BlockPos ground, UUID id, long started, long ends, boolean drunk) {
        public Vec3 center() { return ground.getCenter().add(0, 2, 0); }
        /**
         * Counts a position as inside when it is within 7 blocks horizontally (49 is 7 squared)
         * and 4 blocks vertically of the point two blocks above the ground.
         */
        public boolean within(Vec3 position) {
            Vec3 offset = position.subtract(center());
            return offset.x * offset.x + offset.z * offset.z <= 49 && Math.abs(offset.y) <= 4;
        }
        /**
         * The end tick is exclusive, and a drunk spring never flows.
         */
        public boolean flowing(long now) { return !drunk && now >= started && now < ends; }
        public long region() { return NaturalSprings.region(new ChunkPos(ground)); }
    }
    public record Plan(int regionX, int regionZ, long slot, ChunkPos chunk, long starts, long ends) {
        public boolean flowing(long now) { return now >= starts && now < ends; }
        public long region() { return ChunkPos.asLong(regionX, regionZ); }
    }
    /**
     * Maps a packed region coordinate to at most one spring per region.
     */
    public static final class Records extends SavedData {
        static final SavedData.Factory<Records> FACTORY = new SavedData.Factory<>(Records::new, Records::load);
        final Map<Long, Spring> springs = new HashMap<>();
        static Records load(CompoundTag tag, HolderLookup.Provider registries) {
            Records v = new Records(); ListTag list = tag.getList("springs", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) { var row = list.getCompound(i);
                if (!row.hasUUID("id") || !row.contains("ends") || !row.contains("region")) continue;
                long started = row.getLong("started"), ends = row.getLong("ends");
                // Drops rows with an empty span or one longer than LIFE, since no code path here
                // creates either.
                if (ends <= started || ends - started > LIFE) continue;
                v.springs.put(row.getLong("region"), new Spring(BlockPos.of(row.getLong("pos")), row.getUUID("id"), started, ends, row.getBoolean("drunk"))); }
            return v; }
        @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (var entry : springs.entrySet()) { Spring spring = entry.getValue(); CompoundTag row = new CompoundTag(); row.putLong("region", entry.getKey()); row.putLong("pos", spring.ground.asLong()); row.putUUID("id", spring.id); row.putLong("started", spring.started); row.putLong("ends", spring.ends); row.putBoolean("drunk", spring.drunk); list.add(row); }
            tag.put("springs", list); return tag; }
    }
    private NaturalSprings() {}
    public static Records records(ServerLevel level) { return level.getDataStorage().computeIfAbsent(Records.FACTORY, "arcana_natural_springs"); }
    /**
     * Combines the world seed with the dimension name's hash, so each dimension gets a different
     * spring layout.
     */
    public static long seed(ServerLevel level) { return level.getSeed() ^ level.dimension().location().hashCode(); }
    public static boolean barren(ServerLevel level) {
        return PrisonRealms.isPrison(level) || level.dimension().equals(PocketRifts.DIMENSION);
    }
    /**
     * floorDiv keeps negative chunks in the correct region: chunk 23 maps to region 0, chunk 24 to
     * region 1, and chunk -1 to region -1 rather than 0.
     */
    public static long region(ChunkPos chunk) { return ChunkPos.asLong(Math.floorDiv(chunk.x, REGION_CHUNKS), Math.floorDiv(chunk.z, REGION_CHUNKS)); }
    private static long mix(long seed, int rx, int rz, long salt) { return seed ^ salt ^ ((long) rx * 341873128712L) ^ ((long) rz * 132897987541L); }
    public static Optional<ChunkPos> candidate(long seed, int regionX, int regionZ) { return candidate(seed, regionX, regionZ, 0L); }
    public static Optional<ChunkPos> candidate(long seed, int regionX, int regionZ, long slot) {
        // The slot is mixed into the seed, so each 90-minute slot of a region rolls its own site.
        RandomSource random = RandomSource.create(mix(seed, regionX, regionZ, 116658883908670L) ^ (slot * 0x9e3779b97f4a7c15L));
        // About 90 of every 100 region slots get a site; the rest stay empty.
        if (random.nextInt(100) >= 90) return Optional.empty();
        // The offset 3 + nextInt(18) keeps the chunk between 3 and 20 within the region, at least
        // three chunks from every region edge.
        int x = regionX * REGION_CHUNKS + 3 + random.nextInt(REGION_CHUNKS - 6), z = regionZ * REGION_CHUNKS + 3 + random.nextInt(REGION_CHUNKS - 6);
        return Optional.of(new ChunkPos(x, z)); }
    /**
     * Per-region offset in [0, SLOT), so regions do not all start a new slot on the same tick.
     */
    public static long phase(long seed, int regionX, int regionZ) { return RandomSource.create(mix(seed, regionX, regionZ, 89780939386387L)).nextInt((int) SLOT); }
    public static Optional<Plan> plan(long seed, int regionX, int regionZ, long now) {
        // Example: phase 1000 and now 200000 give slot floorDiv(199000, 108000) = 1, which begins
        // at tick 109000.
        long phase = phase(seed, regionX, regionZ), slot = Math.floorDiv(now - phase, SLOT);
        Optional<ChunkPos> chunk = candidate(seed, regionX, regionZ, slot);
        if (chunk.isEmpty()) return Optional.empty();
        // The start falls up to LATEST_START after the slot begins: 109000 to 133000 in the
        // example, ending by 205000 at the latest. The next slot starts at 217000, so at least
        // 12000 ticks pass between consecutive planned springs.
        long starts = phase + slot * SLOT + RandomSource.create(mix(seed, regionX, regionZ, 52201506168222L) ^ (slot * -4417276706812531889L)).nextInt((int) LATEST_START + 1);
        return Optional.of(new Plan(regionX, regionZ, slot, chunk.get(), starts, starts + LIFE)); }
    public static Optional<Spring> flowing(ServerLevel level, int regionX, int regionZ) {
        if (barren(level)) return Optional.empty();
        long now = level.getGameTime();
        Spring raised = records(level).springs.get(ChunkPos.asLong(regionX, regionZ));
        // A stored spring that is still within its hour takes precedence. Once drunk or dried, it
        // hides the region until that hour ends instead of letting the plan spawn again.
        if (raised != null && now >= raised.started() && now < raised.started() + LIFE) return raised.flowing(now) ? Optional.of(raised) : Optional.empty();
        // Reached when no record exists or the stored one's hour has passed; the plan then
        // decides, and a matching loaded chunk is recorded through register.
        Optional<Plan> plan = plan(seed(level), regionX, regionZ, now);
        if (plan.isEmpty() || !plan.get().flowing(now)) return Optional.empty();
        // A leftover record whose hour is over but that was never drunk still has a live visual,
        // so it gets an end event before being replaced.
        if (raised != null && !raised.drunk() && now >= raised.ends())
            PhenomenaVisuals.emit(level, end(level, raised));
        return register(level, plan.get()); }
    public static Optional<Spring> register(ServerLevel level, Plan plan) {
        // Needs the chunk already loaded; otherwise nothing is stored, and a later call retries.
        ChunkPos chunk = plan.chunk(); if (!level.hasChunk(chunk.x, chunk.z)) return Optional.empty();
        BlockPos ground = ground(level, chunk.getMinBlockX() + 8, chunk.getMinBlockZ() + 8); if (ground == null) return Optional.empty();
        // The id is built from dimension, ground, world seed and slot, so registering the same
        // plan again gives the same id.
        UUID id = UUID.nameUUIDFromBytes((level.dimension().location() + ":" + ground.asLong() + ":" + level.getSeed() + ":" + plan.slot()).getBytes(StandardCharsets.UTF_8));
        Spring spring = new Spring(ground, id, plan.starts(), plan.ends(), false);
        records(level).springs.put(plan.region(), spring); records(level).setDirty(); return Optional.of(spring); }
    static BlockPos ground(ServerLevel level, int x, int z) {
        // Heightmap height minus one is the topmost motion-blocking, non-leaf block.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        // Under a ceiling the heightmap would find the roof, so this scans down from at most y 110
        // for a full block with three empty blocks above and no lava directly above. If nothing
        // matches, y stays at Integer.MIN_VALUE and the range check below returns null.
        if (level.dimensionType().hasCeiling()) { y = Integer.MIN_VALUE;
            for (int scan = Math.min(110, level.getMaxBuildHeight() - 5); scan >= level.getMinBuildHeight() + 12; scan--)
                if (level.getBlockState(new BlockPos(x, scan, z)).isCollisionShapeFullBlock(level, new BlockPos(x, scan, z)) && !level.getFluidState(new BlockPos(x, scan + 1, z)).is(FluidTags.LAVA)
                        && level.isEmptyBlock(new BlockPos(x, scan + 1, z)) && level.isEmptyBlock(new BlockPos(x, scan + 2, z)) && level.isEmptyBlock(new BlockPos(x, scan + 3, z)))
                { y = scan; break; } }
        if (y <= level.getMinBuildHeight() || y >= level.getMaxBuildHeight() - 5) return null;
        BlockPos ground = new BlockPos(x, y, z);
        var state = level.getBlockState(ground);
        // Also rejects air, lava and positions inside ancient ruins.
        return state.isAir() || level.getFluidState(ground).is(FluidTags.LAVA) || AncientRuins.containing(level, ground) != null ? null : ground; }
    /**
     * Creates a spring at a chosen column right away, outside the schedule. It replaces the
     * region's stored spring, ending the old visual first if that spring was flowing. Returns null
     * when no usable ground is found.
     */
    public static Spring raise(ServerLevel level, int x, int z) {
        BlockPos ground = ground(level, x, z); if (ground == null) return null; long now = level.getGameTime();
        long region = region(new ChunkPos(ground)); Spring old = records(level).springs.get(region);
        if (old != null && old.flowing(now)) PhenomenaVisuals.emit(level, end(level, old));
        Spring spring = new Spring(ground, UUID.nameUUIDFromBytes((level.dimension().location() + ":" + ground.asLong() + ":raised:" + now).getBytes(StandardCharsets.UTF_8)), now, now + LIFE, false);
        records(level).springs.put(region, spring); records(level).setDirty(); return spring; }
    public static boolean dry(ServerLevel level, Spring target) {
        // Looks up by region and compares ids, so a stale Spring copy cannot change a newer spring
        // in the same region.
        long now = level.getGameTime(); Spring spring = records(level).springs.get(target.region());
        if (spring == null || !spring.id().equals(target.id()) || !spring.flowing(now)) return false;
        // Shortens the end to at most DRYING ticks from now: ends 50000 at now 10000 becomes
        // 10600. An earlier end is kept.
        records(level).springs.put(target.region(), new Spring(spring.ground(), spring.id(), spring.started(), Math.min(spring.ends(), now + DRYING), false));
        records(level).setDirty(); return true; }
    public static boolean drink(ServerLevel level, Spring target) {
        long now = level.getGameTime(); Spring spring = records(level).springs.get(target.region());
        if (spring == null || !spring.id().equals(target.id()) || !spring.flowing(now)) return false;
        // Marks the spring drunk but keeps its end, so flowing() treats the rest of the hour as
        // hidden and expire() does not emit a second end.
        records(level).springs.put(target.region(), new Spring(spring.ground(), spring.id(), spring.started(), spring.ends(), true));
        records(level).setDirty(); PhenomenaVisuals.emit(level, end(level, spring)); return true; }
    /**
     * End event: zero phase, start and duration, with the spring's id so the matching visual can
     * stop.
     */
    static PhenomenaVisuals.Event end(ServerLevel level, Spring spring) {
        return new PhenomenaVisuals.Event(level.dimension().location(), spring.id(), spring.center(), 0, 0, 0L, 0, 0);
    }
    static PhenomenaVisuals.Event show(ServerLevel level, Spring spring, long now) {
        // Within the last DRYING ticks the visual switches to phase 1, timed from the start of the
        // drying window over 600 ticks. Otherwise it uses phase 0 from the spring's start with
        // duration 200.
        if (now >= spring.ends() - DRYING)
            return new PhenomenaVisuals.Event(level.dimension().location(), spring.id(), spring.center(), 0, 1,
                    Math.max(0, spring.ends() - DRYING), (int) DRYING, 0);
        return new PhenomenaVisuals.Event(level.dimension().location(), spring.id(), spring.center(), 0, 0,
                Math.max(0, spring.started()), 200, 0);
    }
    /**
     * Scans every region the square of chunkRadius chunks around the player touches, then keeps
     * springs whose chunk lies inside that square, is loaded and is outside ruins. Calling flowing
     * here can register planned springs as a side effect.
     */
    public static List<Spring> nearby(ServerPlayer player, int chunkRadius) {
        ArrayList<Spring> springs = new ArrayList<>(); ChunkPos p = player.chunkPosition(); ServerLevel level = player.serverLevel(); if (barren(level)) return springs;
        for (int rx = Math.floorDiv(p.x - chunkRadius, REGION_CHUNKS); rx <= Math.floorDiv(p.x + chunkRadius, REGION_CHUNKS); rx++)
            for (int rz = Math.floorDiv(p.z - chunkRadius, REGION_CHUNKS); rz <= Math.floorDiv(p.z + chunkRadius, REGION_CHUNKS); rz++) {
                Optional<Spring> flowing = flowing(level, rx, rz);
                flowing.ifPresent(spring -> { ChunkPos chunk = new ChunkPos(spring.ground()); if (Math.abs(chunk.x - p.x) <= chunkRadius && Math.abs(chunk.z - p.z) <= chunkRadius && level.hasChunk(chunk.x, chunk.z) && AncientRuins.containing(level, spring.ground()) == null) springs.add(spring); });
            }
        return springs; }
    /**
     * Only looks one chunk out, then keeps the first spring whose bounds contain the player.
     */
    public static Optional<Spring> near(ServerPlayer player) { return nearby(player, 1).stream().filter(s -> s.within(player.position())).findFirst(); }
    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % 20 != 0) return;
        // Expiry runs for all levels before any player is processed, so players never see springs
        // that ended this second.
        for (ServerLevel level : event.getServer().getAllLevels()) Guard.run("Wild spring lifetimes", () -> expire(level));
        for (var player : event.getServer().getPlayerList().getPlayers()) Guard.run("Wild spring effects", player, () -> {
            ServerLevel level = player.serverLevel(); long now = level.getGameTime();
            for (Spring spring : nearby(player, 8)) {
                PhenomenaVisuals.send(player, show(level, spring, now));
                // Spectators receive the visual but earn nothing. The discovery key includes
                // dimension and ground position, so each spring counts separately.
                if (!player.isSpectator() && spring.within(player.position())) { ExplorationAchievements.award(player, "magicule_spring");
                    SkillTraining.discover(player, "spring:" + player.level().dimension().location() + ":" + spring.ground.asLong()); } }
            forgetDried(player); });
    }
    static void expire(ServerLevel level) {
        // Uses get rather than computeIfAbsent, so a level without spring data is not given an
        // empty record here.
        Records records = level.getDataStorage().get(Records.FACTORY, "arcana_natural_springs"); if (records == null || records.springs.isEmpty()) return;
        // Springs already drunk emitted their end in drink(), so only undrunk ones emit it now.
        long now = level.getGameTime(); var rows = records.springs.entrySet().iterator(); while (rows.hasNext()) { var row = rows.next(); Spring spring = row.getValue(); if (now < spring.ends()) continue; if (!spring.drunk()) PhenomenaVisuals.emit(level, end(level, spring));
            // A spring that ended early stays recorded as drunk until its hour ends, so the planner does not create it again.
            if (now < spring.started() + LIFE) { row.setValue(new Spring(spring.ground(), spring.id(), spring.started(), spring.started() + LIFE, true)); records.setDirty(); continue; }
            // Removed only once the full hour from its start has passed.
            rows.remove(); records.setDirty(); } }
    static void forgetDried(ServerPlayer player) {
        // Checks only compasses whose target is in the player's current dimension.
        var compass = SpringCompass.held(player); GlobalPos target = SpringCompass.target(compass); if (target == null || !target.dimension().equals(player.level().dimension())) return;
        ServerLevel level = player.serverLevel(); Spring spring = records(level).springs.get(region(new ChunkPos(target.pos())));
        // The compass keeps its target only while the region's stored spring sits at that exact
        // position and is flowing.
        if (spring != null && spring.ground().equals(target.pos()) && spring.flowing(level.getGameTime())) return;
        // Removing the lodestone tracker clears the target. The inventory is marked changed and
        // the player is resynced so the client sees the cleared compass.
        compass.remove(DataComponents.LODESTONE_TRACKER); player.getInventory().setChanged(); MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.spring.compass.dried")); MagicServer.INSTANCE.sync(player, false); }
}
