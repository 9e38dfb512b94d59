/*
 * Runs a water-clearing spell on the server: a sphere around a chosen centre has its water, bubble
 * columns, kelp, seagrass and waterlogged states swapped for dry states, growing outward over
 * several ticks and later unwinding inward to put each original state back. Live bubbles sit in
 * static maps keyed by id and by owner, and the expected flow is check (stores the centre), then
 * HOOKS.enable (builds the bubble), then the server-wide tick (grow, maintain, cushion, resend),
 * then collapse, shrink and finish. Every dried cell is also written into a per-level SavedData
 * record before the world is changed. That record lets stop and recover put water back after a
 * shutdown or crash, and chunkSaved drops restored entries once their chunk is written.
 */
package dev.arcana.magic.server;

import com.mojang.logging.LogUtils;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BaseCoralPlantTypeBlock;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CoralBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTicks;
import net.neoforged.neoforge.common.IOUtilities;
import net.neoforged.neoforge.event.level.ChunkDataEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * {@code arcana:water_bubble} — bąbel, który wysusza wodę w promieniu i oddaje ją przy rozpadzie.
 */
public final class WaterBubble {
    /**
     * Spell id used for mastery, evolution and holding lookups and when ending the passive.
     */
    public static final String SPELL = "arcana:water_bubble";
    /** UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE: bez powiadamiania sąsiadów. */
    private static final int FLAGS = 2 | 16;

    /**
     * Mode while the caster keeps the spell going; its value 0 also serves as the "forming/alive"
     * phase number in broadcast, next to 1 (collapse) and 2 (finished).
     */
    public static final int HELD = 0;
    /**
     * In this mode HOOKS.tick ends the passive once the caster changes level or their box centre
     * is more than radius + 0.25 from the bubble centre.
     */
    public static final int WHILE_INSIDE = 1;
    /**
     * In this mode the caster is no longer checked; survivesRiding returns true only for a live
     * bubble in this mode.
     */
    public static final int STANDING = 2;

    /** Czas rozpadu w tickach. */
    private static final int COLLAPSE = 8;
    /** Jak długo bąbel rzucony bez trzymania czaru trwa, zanim zostanie puszczony. */
    private static final int SPOKEN = 100;
    /** Co tyle ticków bąbel ponownie wysusza wodę, która wróciła. */
    private static final int MAINTAIN = 5;
    /** Co tyle ticków stan bąbla jest ponownie wysyłany do klientów. */
    private static final int REFRESH = 40;
    /** Zasięg celowania przy wyższym tierze ewolucji. */
    private static final int AIM = 48;
    /** Odległość, z której gracze dostają pakiety bąbla. */
    private static final int VIEW = 160;

    /**
     * Name of the per-level SavedData holding the Records.
     */
    private static final String RECORDS = "arcana_water_bubbles";

    /** Stan komórki przed i po wysuszeniu. */
    record Cell(BlockState original, BlockState placed) {}

    /** Aktywny bąbel; żyje tylko w pamięci, trwały zapis trafia do {@link Records}. */
    private static final class Pocket {
        /**
         * Key in pockets and in Records.pockets; taken from nextId in enable.
         */
        final int id;
        final UUID owner;
        final ServerLevel level;
        final Vec3 center;
        final double radius;
        /**
         * Overworld game time at creation; grow, maintain, the refresh cadence and broadcast all
         * measure age from it.
         */
        final long born;
        /**
         * Soul colour of the caster, only forwarded to clients in broadcast.
         */
        final int color;
        final int tier;
        /**
         * Same map instance that enable put into Records.pockets, so every put or remove here is
         * what the record saves once marked dirty.
         */
        final Long2ObjectOpenHashMap<Cell> cells;
        /** Komórki posortowane od środka na zewnątrz. */
        final BlockPos[] order;
        /**
         * Parallel to order and ascending: distance of each block centre from the bubble centre;
         * grow compares the front against the growing reach and shrink compares the back against
         * the falling edge.
         */
        final double[] distance;
        /** Pozycje, które bąbel może wysuszyć, łącznie z sąsiadami w pionie. */
        final LongOpenHashSet allowed = new LongOpenHashSet();
        /** Ile komórek z {@link #order} osiągnął wzrost. */
        int reached;
        /** Które komórki zostały już rozstrzygnięte (były załadowane). */
        final boolean[] decided;
        /**
         * -1 while alive; collapse sets it to the current game time, and collapsing() tests it.
         */
        long collapseAt = -1;
        /**
         * Count of order entries still to unwind; collapse starts it at reached and shrink counts
         * it down to 0.
         */
        int restoreFrom;
        /**
         * Starts as HELD (0); only letGo changes it.
         */
        int mode;
        /**
         * -1 when the caster was holding the spell at enable; otherwise the game time at which
         * HELD mode lets go on its own.
         */
        long spokenUntil = -1;

        /**
         * Permissions are judged once here with the live caster; later drains only recheck
         * ProtectionShields by owner UUID, so the caster can go offline without the bubble losing
         * cells.
         */
        Pocket(int id, ServerPlayer caster, Vec3 center, double radius, long born, int color, int tier, Long2ObjectOpenHashMap<Cell> cells) {
            this.id = id;
            this.owner = caster.getUUID();
            this.level = caster.serverLevel();
            this.center = center;
            this.radius = radius;
            this.born = born;
            this.color = color;
            this.tier = tier;
            this.cells = cells;
            var order = new ArrayList<BlockPos>();
            for (var pos : sphere(center, radius)) if (mayDrain(caster, level, pos)) order.add(pos);
            // Comparing squared distances gives the same order as real distances; the list sort is
            // stable, so equal distances keep the sphere's loop order.
            order.sort((a, b) -> Double.compare(Vec3.atCenterOf(a).distanceToSqr(center), Vec3.atCenterOf(b).distanceToSqr(center)));
            this.order = order.toArray(BlockPos[]::new);
            this.distance = new double[this.order.length];
            for (int i = 0; i < this.order.length; i++) {
                distance[i] = Vec3.atCenterOf(this.order[i]).distanceTo(center);
                allowed.add(this.order[i].asLong());
                // Neighbours above and below enter only allowed, not order: drain reaches them
                // solely as the other half of tall seagrass whose first half lies inside the
                // sphere.
                for (var above : new BlockPos[] {this.order[i].above(), this.order[i].below()}) if (mayDrain(caster, level, above)) allowed.add(above.asLong());
            }
            this.decided = new boolean[this.order.length];
        }

        boolean collapsing() {
            return collapseAt >= 0;
        }
    }

    /**
     * Insertion-ordered so the server tick visits bubbles oldest first and heldElsewhere finds the
     * oldest holder of a shared cell.
     */
    private static final Map<Integer, Pocket> pockets = new LinkedHashMap<>();
    /**
     * At most one live bubble per owner; collapse removes the entry, so a collapsing bubble stays
     * only in pockets until finish.
     */
    private static final Map<UUID, Pocket> byOwner = new HashMap<>();
    /** Środki wyznaczone w {@link #check}, przekazywane do włączenia czaru. */
    private static final Map<UUID, Vec3> checked = new HashMap<>();
    /** Gracze, którym odmówiono bąbla przy włączaniu; czar kończy się w ich następnym ticku. */
    private static final Set<UUID> refused = new HashSet<>();
    /** Poziomy z nowymi zapisami komórek, zapisywane na koniec ticka. */
    private static final Set<ServerLevel> recordedNow = new HashSet<>();
    /**
     * Shared by all levels; incremented once per enable.
     */
    private static int nextId;

    private WaterBubble() {}

    /**
     * All ages use overworld time, so born and collapseAt stay comparable whatever level the
     * bubble is in.
     */
    private static long now(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    /**
     * Example: mastery 4 and an upgrade scale of 1 give (2.5 + 0.25 * 4) * 1 = 3.5 blocks.
     */
    public static double radius(ServerPlayer player) {
        return (2.5D + 0.25D * SpellMastery.level(player, SPELL)) * SpellEvolution.upgrade(player, SPELL).scale();
    }

    /** Koszt utrzymania w manie na sekundę. */
    public static double upkeep(double radius) {
        // Radius 3.5 gives 0.8 + 1.4 = 2.2 mana per second; HOOKS.tick charges a twentieth of this
        // each tick, 0.11.
        return 0.8D + 0.4D * radius;
    }

    private static int form(double radius) {
        // Ticks for the bubble to reach full size; radius 3.5 gives (int) 17.0 = 17, and any
        // fraction is truncated.
        return (int) (10.0D + 2.0D * radius);
    }

    /**
     * Scans a cube of half-width ceil(radius) around the block containing the centre and keeps
     * blocks whose centre lies within radius, bound included. Radius 2.5 scans 7³ = 343 blocks.
     */
    private static List<BlockPos> sphere(Vec3 center, double radius) {
        var out = new ArrayList<BlockPos>();
        int reach = (int) Math.ceil(radius);
        var origin = BlockPos.containing(center);
        for (int dx = -reach; dx <= reach; dx++) for (int dy = -reach; dy <= reach; dy++) for (int dz = -reach; dz <= reach; dz++) {
            var pos = origin.offset(dx, dy, dz);
            if (Vec3.atCenterOf(pos).distanceTo(center) <= radius) out.add(pos);
        }
        return out;
    }

    private static boolean mayDrain(ServerPlayer caster, ServerLevel level, BlockPos pos) {
        // All four must hold: the caster can build at all, the position is inside world height,
        // the level lets the caster interact there, and no protection shield forbids it.
        return caster.mayBuild() && level.isInWorldBounds(pos) && level.mayInteract(caster, pos) && ProtectionShields.permits(level, pos, caster);
    }

    private static Vec3 center(ServerPlayer player) {
        // Default centre is one block above the feet; it is also the fallback when the ray hits no
        // block.
        var feet = player.position().add(0, 1, 0);
        if (SpellEvolution.tier(player, SPELL) < 2) return feet;
        var eye = player.getEyePosition();
        // Ray tests collision shapes and ignores fluids, so it passes through water to the surface
        // behind it.
        var hit = player.level().clip(new ClipContext(eye, eye.add(player.getLookAngle().scale(AIM)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK) return feet;
        // Moves the hit point half a block out along the struck face, so the centre sits in the
        // open space in front of the surface rather than on it.
        return hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(0.5D));
    }

    /** Sprawdza przed rzuceniem, czy w zasięgu jest woda do wysuszenia; inaczej odmawia z powodem. */
    public static void check(ServerPlayer player) {
        // The centre found here is remembered in checked so enable forms the bubble where water
        // was found, even if the player turns before it fires.
        var center = center(player);
        var level = player.serverLevel();
        if (!player.mayBuild() || !level.mayInteract(player, BlockPos.containing(center))) {
            throw Refusal.of("arcana.water_bubble.refused");
        }
        // Only loaded, permitted blocks count, and the scan stops at the first that dried() would
        // change; if none does, the no-water refusal is thrown.
        for (var pos : sphere(center, radius(player))) {
            if (level.isLoaded(pos) && mayDrain(player, level, pos) && dried(level.getBlockState(pos)) != null) {
                checked.put(player.getUUID(), center);
                return;
            }
        }
        throw Refusal.of("arcana.water_bubble.no_water");
    }

    /**
     * Callbacks for the passive spell: enable builds the bubble, tick charges upkeep and handles
     * releasing, disable starts the animated collapse.
     */
    static final PassiveHooks HOOKS = new PassiveHooks() {
        @Override
        public void enable(ServerPlayer player, MagicCatalog.Spell spell) {
            // An older bubble of the same owner is finished at once, without a collapse animation,
            // so one owner never has two live bubbles.
            var stale = byOwner.remove(player.getUUID());
            if (stale != null) {
                pockets.remove(stale.id);
                finish(stale);
            }
            var level = player.serverLevel();
            // Consumes the centre from check; if check did not run, the centre is computed now.
            var carried = checked.remove(player.getUUID());
            var center = carried != null ? carried : center(player);
            if (!player.mayBuild() || !level.mayInteract(player, BlockPos.containing(center))) {
                // Refusal is deferred: the next HOOKS.tick sees the entry and ends the passive
                // with the refused message.
                refused.add(player.getUUID());
                return;
            }
            var records = records(level);
            int id = nextId++;
            var cells = new Long2ObjectOpenHashMap<Cell>();
            // Zapis rejestrowany przed pierwszą zmianą świata.
            records.pockets.put(id, cells);
            // Marked dirty before any block changes, so the cell map is already part of saved data
            // when draining starts.
            records.setDirty();
            var pocket = new Pocket(id, player, center, radius(player), now(player.server), MagicServer.INSTANCE.profile(player).soulColor, SpellEvolution.tier(player, SPELL), cells);
            // A bubble cast without holding the spell gets a fixed lifetime in HELD mode instead
            // of following the held key.
            if (!MagicServer.INSTANCE.holding(player, SPELL)) pocket.spokenUntil = pocket.born + SPOKEN;
            pockets.put(id, pocket);
            byOwner.put(player.getUUID(), pocket);
            MagicSounds.at(level, pocket.center, "bubble_form", 1, 1);
            broadcast(pocket, HELD);
            SpellMastery.award(player, SPELL, 3);
        }

        @Override
        public boolean tick(ServerPlayer player) {
            // Handles the deferred refusal from enable before looking up any bubble.
            if (refused.remove(player.getUUID())) {
                MagicServer.INSTANCE.endPassiveWith(player, SPELL, false, ArcanaText.tr("arcana.water_bubble.refused"));
                return true;
            }
            var pocket = byOwner.get(player.getUUID());
            // Ends the passive when the bubble was finished elsewhere (for example after a tick
            // failure) or has begun collapsing.
            if (pocket == null || pocket.collapsing()) {
                MagicServer.INSTANCE.endPassiveWith(player, SPELL, false, ArcanaText.tr("arcana.water_bubble.gone"));
                return true;
            }
            // When ManaPool.spend returns false, tick returns false here, before any mode check;
            // upkeep per tick is upkeep(radius) / 20.
            if (!ManaPool.spend(player, upkeep(pocket.radius) / 20D)) return false;
            long now = now(player.server);
            // In HELD mode a held cast lets go when the key is no longer held; a spoken cast lets
            // go once game time reaches spokenUntil.
            if (pocket.mode == HELD && (pocket.spokenUntil < 0 ? !MagicServer.INSTANCE.holding(player, SPELL) : now >= pocket.spokenUntil)) letGo(player, pocket);
            else if (pocket.mode == WHILE_INSIDE && (player.level() != pocket.level || player.getBoundingBox().getCenter().distanceTo(pocket.center) > pocket.radius + 0.25D)) {
                MagicServer.INSTANCE.endPassiveWith(player, SPELL, false, ArcanaText.tr("arcana.water_bubble.stepped_out"));
            }
            return true;
        }

        @Override
        public boolean second(ServerPlayer player, MagicCatalog.Spell spell) {
            // Nothing happens on the per-second callback.
            return true;
        }

        @Override
        public boolean survivesRiding(ServerPlayer player) {
            var pocket = byOwner.get(player.getUUID());
            return pocket != null && !pocket.collapsing() && pocket.mode == STANDING;
        }

        @Override
        public void disable(ServerPlayer player, boolean recoil, boolean quiet) {
            // Drops pending check and refusal state and starts the inward collapse instead of
            // restoring everything at once.
            checked.remove(player.getUUID());
            refused.remove(player.getUUID());
            var pocket = byOwner.remove(player.getUUID());
            if (pocket != null) collapse(pocket);
        }

        @Override
        public Component releasedText(MagicCatalog.Spell spell, boolean recoil) {
            return ArcanaText.tr("arcana.water_bubble.released");
        }
    };

    /**
     * Evolution tier 1 or more keeps the bubble standing; otherwise mastery 10 or more keeps it
     * while the caster stays inside; otherwise the passive ends. The new mode is then resent to
     * clients.
     */
    private static void letGo(ServerPlayer player, Pocket pocket) {
        if (SpellEvolution.tier(player, SPELL) >= 1) {
            pocket.mode = STANDING;
            MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.water_bubble.stands"));
        } else if (SpellMastery.level(player, SPELL) >= 10) {
            pocket.mode = WHILE_INSIDE;
            MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.water_bubble.holds"));
        } else {
            MagicServer.INSTANCE.endPassiveWith(player, SPELL, false, ArcanaText.tr("arcana.water_bubble.let_go"));
            return;
        }
        broadcast(pocket, HELD);
    }

    /**
     * Advances every bubble once per server tick: collapsing ones shrink and are finished when
     * done, live ones grow, maintain, cushion falling entities and periodically resend their
     * state.
     */
    public static void tick(MinecraftServer server) {
        long now = now(server);
        var it = pockets.values().iterator();
        while (it.hasNext()) {
            // Błąd jednego bąbla nie przerywa ticka pozostałych.
            var pocket = it.next();
            try {
                if (pocket.collapsing()) {
                    if (shrink(pocket, now)) {
                        // Removed through the iterator before finish, which is needed while
                        // iterating the map.
                        it.remove();
                        finish(pocket);
                    }
                    continue;
                }
                grow(pocket, now);
                long age = now - pocket.born;
                if (age % MAINTAIN == 0) maintain(pocket);
                cushion(pocket);
                if (age > 0 && age % REFRESH == 0) broadcast(pocket, HELD);
            } catch (Throwable failure) {
                // On failure the bubble leaves both maps and finish is still attempted so its
                // water is put back; a failure during that is reported separately.
                Guard.caught("Water Bubble", failure, pocket.level.getServer().getPlayerList().getPlayer(pocket.owner));
                it.remove();
                if (byOwner.get(pocket.owner) == pocket) byOwner.remove(pocket.owner);
                try {
                    finish(pocket);
                } catch (Throwable again) {
                    Guard.recovered("Water Bubble (world)", again, null);
                }
            }
        }
        // Zapis raz na tick, nie co komórkę.
        if (!recordedNow.isEmpty()) {
            // Levels with new cell records have their data storage saved at once, and the call
            // below blocks until the I/O worker is done.
            for (var level : recordedNow) {
                if (!level.noSave()) level.getDataStorage().save();
            }
            recordedNow.clear();
            IOUtilities.waitUntilIOWorkerComplete();
        }
        // Every 10 ticks, dirty records that did not go through recordedNow (shrink, finish,
        // takeovers in decide) are saved too; get is used so no empty record is created.
        if (now % 10 == 0) {
            for (var level : server.getAllLevels()) {
                var records = level.getDataStorage().get(Records.FACTORY, RECORDS);
                if (records != null && records.isDirty() && !level.noSave()) level.getDataStorage().save();
            }
        }
    }

    /**
     * Growth uses an ease-out curve reach = radius * (1 - (1 - t)³). Example, radius 3.5 with form
     * 17: at age 4, t ≈ 0.235 and reach ≈ 3.5 * 0.552 ≈ 1.93.
     */
    private static void grow(Pocket pocket, long now) {
        long age = now - pocket.born;
        double t = Math.min(1D, (double) age / form(pocket.radius));
        // While still forming, only even ages advance; from t = 1 on, every tick runs and reach
        // equals the full radius.
        if (t < 1D && age % 2 != 0) return;
        // The small epsilon lets cells lying exactly on the reach be taken despite rounding.
        double reach = pocket.radius * (1D - Math.pow(1D - t, 3));
        while (pocket.reached < pocket.order.length && pocket.distance[pocket.reached] <= reach + 1.0E-6D) decide(pocket, pocket.reached++);
    }

    /** Rozstrzyga komórkę, gdy wzrost ją osiąga; niezaładowana czeka na kolejną próbę. */
    private static void decide(Pocket pocket, int index) {
        var pos = pocket.order[index];
        if (!pocket.level.isLoaded(pos)) return;
        pocket.decided[index]= true;
        long key = pos.asLong();
        // Komórkę wysuszoną już przez inny bąbel przejmujemy z jego zapisem.
        var withRecord = heldElsewhere(pocket, key);
        // A cell another bubble already dried is now air or unlogged, so drain would record
        // nothing; copying that bubble's Cell keeps the true original so this bubble can restore
        // it later.
        if (withRecord != null && !pocket.cells.containsKey(key)) {
            pocket.cells.put(key, withRecord);
            records(pocket.level).setDirty();
        }
        // record is true, so the first drain stores the cell's original state.
        drain(pocket, pos, true);
    }

    /** Zapis tej samej komórki w innym bąblu na tym samym poziomie. */
    private static Cell heldElsewhere(Pocket self, long key) {
        for (var other : pockets.values()) {
            if (other != self && other.level == self.level) {
                var held = other.cells.get(key);
                if (held != null) return held;
            }
        }
        return null;
    }

    /** Dosusza wodę, która wróciła w zasięg, i rozstrzyga komórki pominięte przy wzroście. */
    private static void maintain(Pocket pocket) {
        // Only cells the growth has reached are visited; decided cells that hold water again are
        // dried, but a new record is never created here, because record is true only when one
        // already exists.
        for (int i = 0; i < pocket.reached; i++) {
            if (!pocket.decided[i]) decide(pocket, i);
            else {
                var pos = pocket.order[i];
                if (pocket.level.isLoaded(pos) && dried(pocket.level.getBlockState(pos)) != null) drain(pocket, pos, pocket.cells.containsKey(pos.asLong()));
            }
        }
        // Usuwa zaplanowane obumieranie koralowców obok wysuszonych komórek.
        LevelTicks<Block> ticks = pocket.level.getBlockTicks();
        var burst = new BlockPos.MutableBlockPos();
        var keys = pocket.cells.keySet().iterator();
        while (keys.hasNext()) {
            var pos = BlockPos.of(keys.nextLong());
            for (var direction : Direction.values()) {
                burst.setWithOffset(pos, direction);
                if (pocket.level.isLoaded(burst)) {
                    Block block = pocket.level.getBlockState(burst).getBlock();
                    if (block instanceof CoralBlock && ticks.hasScheduledTick(burst, block)) {
                        ticks.clearArea(new BoundingBox(burst.immutable()));
                    }
                }
            }
        }
    }

    /** Zeruje obrażenia od upadku istot wewnątrz bąbla. */
    private static void cushion(Pocket pocket) {
        // Entities are first found in a cube of side 2r, then kept only if their position is
        // within r of the centre; their fall distance is reset on each server tick.
        double r = pocket.radius;
        var inside = pocket.level.getEntitiesOfClass(LivingEntity.class, AABB.ofSize(pocket.center, 2 * r, 2 * r, 2 * r), e -> e.position().distanceToSqr(pocket.center) <= r * r);
        for (var entity : inside) entity.resetFallDistance();
    }

    /** Stan po wysuszeniu albo null, gdy nie ma tu czego suszyć. Koralowce i tory zostają zalane. */
    static BlockState dried(BlockState state) {
        // Water, bubble columns, kelp and seagrass become air; air and every other state give
        // null, so already dry cells are skipped.
        if (state.is(Blocks.WATER) || state.is(Blocks.BUBBLE_COLUMN) || state.is(Blocks.KELP) || state.is(Blocks.KELP_PLANT) || state.is(Blocks.SEAGRASS) || state.is(Blocks.TALL_SEAGRASS)) return Blocks.AIR.defaultBlockState();
        // A waterlogged state keeps its block and only loses the water bit; coral plants and rails
        // stay waterlogged.
        if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED) && !(state.getBlock() instanceof BaseCoralPlantTypeBlock) && !(state.getBlock() instanceof BaseRailBlock)) {
            return state.setValue(BlockStateProperties.WATERLOGGED, false);
        }
        return null;
    }

    /**
     * Dries one cell if it is allowed, no shield blocks the owner and dried() gives a new state;
     * tall seagrass takes its other half along.
     */
    private static void drain(Pocket pocket, BlockPos pos, boolean record) {
        if (!pocket.allowed.contains(pos.asLong())) return;
        var level = pocket.level;
        if (!ProtectionShields.permits(level, pos, pocket.owner)) return;
        var state = level.getBlockState(pos);
        var placed = dried(state);
        if (placed == null) return;
        // The other half is above a lower half and below an upper half.
        var twin = state.is(Blocks.TALL_SEAGRASS) ? pos.relative(state.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN) : null;
        if (twin != null) {
            // A mismatched neighbour drains this half alone; an other half outside allowed leaves
            // the whole plant untouched.
            if (!level.getBlockState(twin).is(Blocks.TALL_SEAGRASS)) twin = null;
            else if (!pocket.allowed.contains(twin.asLong())) return; // druga połowa poza zasięgiem
        }
        // Only the first drain records, so original is the state before this bubble first touched
        // the cell.
        if (record && !pocket.cells.containsKey(pos.asLong())) {
            // Zalane światło zapisywane jest jako woda.
            var original = state.is(Blocks.LIGHT) ? Blocks.WATER.defaultBlockState() : state;
            pocket.cells.put(pos.asLong(), new Cell(original, placed));
            records(level).setDirty();
            recordedNow.add(level);
        }
        // FLAGS sends the change to clients without notifying neighbours.
        level.setBlock(pos, placed, FLAGS);
        // The recursive call ends at once: its own other half is the position just set to air, so
        // its twin becomes null.
        if (twin != null) drain(pocket, twin, record);
    }

    /**
     * Forces the chunk to load, then chooses a target from what stands there now: a light block
     * gets water back, an unchanged cell gets its original, a cell now holding air or water gets
     * the original or plain water, and the same block differing only in the water bit gets the
     * bit. Anything else built there is left alone.
     */
    private static void restore(ServerLevel level, BlockPos pos, Cell cell) {
        if (!level.isLoaded(pos)) level.getChunkAt(pos);
        var current = level.getBlockState(pos);
        BlockState target = null;
        var logged = BlockStateProperties.WATERLOGGED;
        if (current.is(Blocks.LIGHT) && (cell.placed.isAir() || cell.placed.is(Blocks.LIGHT))) {
            target = cell.original.is(Blocks.WATER) ? current.setValue(logged, true) : cell.original;
        } else if (current.equals(cell.placed)) {
            target = cell.original;
        } else if (current.isAir() || current.is(Blocks.WATER) || current.is(Blocks.BUBBLE_COLUMN)) {
            // When placed is not air the cell was a waterlogged block that has since been removed,
            // so plain water returns in its place.
            target = cell.placed.isAir() ? cell.original : Blocks.WATER.defaultBlockState();
        } else if (current.getBlock() == cell.original.getBlock() && current.hasProperty(logged) && cell.original.hasProperty(logged)) {
            // Ten sam blok, inny tylko bit zalania: przywracamy sam bit.
            if (cell.original.getValue(logged) && !current.getValue(logged)) {
                // Water returns only if the block accepts liquid; any LIT property is switched off
                // with it.
                if (current.getBlock() instanceof LiquidBlockContainer container && container.canPlaceLiquid(null, level, pos, current, Fluids.WATER)) {
                    target = current.setValue(logged, true);
                    if (target.hasProperty(BlockStateProperties.LIT)) target = target.setValue(BlockStateProperties.LIT, false);
                }
            } else target = current.setValue(logged, cell.original.getValue(logged));
        }
        // Nothing is written when no case applies or the target already stands.
        if (target == null || target.equals(current)) return;
        level.setBlock(pos, target, FLAGS);
        // Scheduled fluid ticks at this one position are cleared after the write.
        level.getFluidTicks().clearArea(new BoundingBox(pos));
    }

    /** Komórka wspólna z innym bąblem zostaje sucha, dopóki tamten ją trzyma. */
    private static void release(Pocket pocket, long key, Cell cell) {
        // A cell still recorded by another bubble stays dry; only the last holder restores it.
        if (heldElsewhere(pocket, key) != null) return;
        restore(pocket.level, BlockPos.of(key), cell);
        // Kept in restored until chunkSaved sees the block's chunk written, so recover can reapply
        // it after a crash.
        records(pocket.level).restored.put(key, cell);
    }

    private static void collapse(Pocket pocket) {
        // Repeated calls do nothing once collapseAt is set.
        if (pocket.collapsing()) return;
        pocket.collapseAt = now(pocket.level.getServer());
        pocket.restoreFrom = pocket.reached;
        // Owner entry is removed only if it still points here; a newer bubble of the same owner
        // keeps it.
        if (byOwner.get(pocket.owner) == pocket) byOwner.remove(pocket.owner);
        MagicSounds.at(pocket.level, pocket.center, "bubble_burst", 1, 1);
        broadcast(pocket, 1);
    }

    /** Oddaje komórki od zewnątrz do środka; zwraca true po zakończeniu rozpadu. */
    private static boolean shrink(Pocket pocket, long now) {
        // Example with radius 3.5: after 4 of 8 ticks t = 0.5, so the edge is 3.5 * 0.75 = 2.625
        // and cells from that distance outward have been released.
        double t = Math.min(1D, (now - pocket.collapseAt) / (double) COLLAPSE);
        double edge = pocket.radius * (1D - t * t);
        while (pocket.restoreFrom > 0 && pocket.distance[pocket.restoreFrom - 1] >= edge - 1.0E-6D) {
            long key = pocket.order[--pocket.restoreFrom].asLong();
            var cell = pocket.cells.remove(key);
            // Cells with no record (undecided or never dried) are skipped.
            if (cell != null) release(pocket, key, cell);
        }
        records(pocket.level).setDirty();
        // At t = 1 the edge is 0, so the loop above has unwound everything back to index 0.
        return t >= 1D;
    }

    /**
     * Restores every cell still recorded, including takeovers and cells outside the reached range,
     * then removes the pocket's record and tells clients phase 2.
     */
    private static void finish(Pocket pocket) {
        var records = records(pocket.level);
        var it = pocket.cells.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            release(pocket, entry.getLongKey(), entry.getValue());
        }
        pocket.cells.clear();
        records.pockets.remove(pocket.id);
        records.setDirty();
        broadcast(pocket, 2);
    }

    private static void broadcast(Pocket pocket, int phase) {
        long now = now(pocket.level.getServer());
        // Phase 1 counts age from the start of collapse and the other phases from creation; the
        // value is clamped to the int range.
        int age = (int) Math.min(Integer.MAX_VALUE, now - (phase == 1 ? pocket.collapseAt : pocket.born));
        var c = pocket.center;
        PacketDistributor.sendToPlayersNear(pocket.level, null, c.x, c.y, c.z, VIEW,
            new MagicPackets.Bubble(pocket.id, pocket.owner, c.x, c.y, c.z, (float) pocket.radius, phase, age, pocket.mode, pocket.color, pocket.tier));
    }

    /** Przy zatrzymaniu serwera oddaje wodę ze wszystkich bąbli. */
    public static void stop(MinecraftServer server) {
        for (var pocket : pockets.values()) {
            var records = records(pocket.level);
            var it = pocket.cells.long2ObjectEntrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                restore(pocket.level, BlockPos.of(entry.getLongKey()), entry.getValue());
                records.restored.put(entry.getLongKey(), entry.getValue());
            }
            pocket.cells.clear();
            records.pockets.remove(pocket.id);
            records.setDirty();
        }
        pockets.clear();
        byOwner.clear();
        checked.clear();
        refused.clear();
        recover(server);
    }

    /** Przywraca wodę z zapisów, które zostały na poziomach. */
    public static void recover(MinecraftServer server) {
        // Levels without records, or with nothing pending, are skipped; count covers only cells
        // from leftover pocket records, not the reapplied restored entries.
        for (var level : server.getAllLevels()) {
            var records = level.getDataStorage().get(Records.FACTORY, RECORDS);
            if (records == null || (records.pockets.isEmpty() && records.restored.isEmpty())) continue;
            int count = 0;
            for (var cells : records.pockets.values()) {
                var it = cells.long2ObjectEntrySet().iterator();
                while (it.hasNext()) {
                    var entry = it.next();
                    restore(level, BlockPos.of(entry.getLongKey()), entry.getValue());
                    records.restored.put(entry.getLongKey(), entry.getValue());
                    count++;
                }
            }
            // Komórki już przywrócone, których chunki nie zostały jeszcze zapisane.
            var restored = records.restored.long2ObjectEntrySet().iterator();
            // For cells already put back, such as drained water or waterlogged blocks, the target
            // equals the current state and nothing is written.
            while (restored.hasNext()) {
                var entry = restored.next();
                restore(level, BlockPos.of(entry.getLongKey()), entry.getValue());
            }
            records.pockets.clear();
            records.setDirty();
            if (count > 0) LogUtils.getLogger().info("[Arcana] Put back {} cells of water left drained in {}", count, level.dimension().location());
        }
    }

    /** Po zapisie chunka jego przywrócone komórki nie muszą już zostawać w zapisie. */
    public static void chunkSaved(ChunkDataEvent.Save event) {
        // Once a chunk is saved its restored blocks are on disk, so entries inside it are dropped;
        // x >> 4 and z >> 4 give chunk coordinates, for example x = -1 falls in chunk -1.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        var records = level.getDataStorage().get(Records.FACTORY, RECORDS);
        if (records == null || records.restored.isEmpty()) return;
        long chunk = event.getChunk().getPos().toLong();
        if (records.restored.keySet().removeIf(key -> ChunkPos.asLong(BlockPos.getX(key) >> 4, BlockPos.getZ(key) >> 4) == chunk)) records.setDirty();
    }

    private static Records records(ServerLevel level) {
        // Creates an empty record on first use, unlike the plain get used in tick, recover and
        // chunkSaved.
        return level.getDataStorage().computeIfAbsent(Records.FACTORY, RECORDS);
    }

    /**
     * One row per bubble; "cells" counts candidate cells in order, "recorded" counts cells
     * currently holding a record.
     */
    public static List<Map<String, Object>> debug() {
        var out = new ArrayList<Map<String, Object>>();
        for (var pocket : pockets.values()) {
            var row = new LinkedHashMap<String, Object>();
            row.put("id", pocket.id);
            row.put("center", List.of(pocket.center.x, pocket.center.y, pocket.center.z));
            row.put("radius", pocket.radius);
            row.put("mode", pocket.mode);
            row.put("collapsing", pocket.collapsing());
            row.put("reached", pocket.reached);
            row.put("cells", pocket.order.length);
            row.put("recorded", pocket.cells.size());
            out.add(row);
        }
        return out;
    }

    /** Trwały zapis wysuszonych i przywróconych komórek, żeby woda wróciła także po awarii. */
    static final class Records extends SavedData {
        /**
         * Builds empty records for new levels and decodes saved ones with load.
         */
        static final Factory<Records> FACTORY = new Factory<>(Records::new, Records::load);
        /**
         * Record per live bubble id; each value is the same map object as that bubble's cells.
         */
        final Map<Integer, Long2ObjectOpenHashMap<Cell>> pockets = new HashMap<>();
        /**
         * Cells already put back whose chunk may not yet be written.
         */
        final Long2ObjectOpenHashMap<Cell> restored = new Long2ObjectOpenHashMap<>();

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            var out = new ListTag();
            for (var entry : pockets.entrySet()) {
                var pocket = write(entry.getValue());
                pocket.putInt("id", entry.getKey());
                out.add(pocket);
            }
            tag.put("pockets", out);
            tag.put("restored", write(restored));
            return tag;
        }

        /**
         * Stores each distinct state once in a palette and cells as parallel arrays of palette
         * indices. Example: water→air, water→air and logged stairs→unlogged stairs give palette
         * [water, air, logged stairs, unlogged stairs], originals [0, 0, 2] and placed [1, 1, 3].
         */
        private static CompoundTag write(Long2ObjectOpenHashMap<Cell> cells) {
            var palette = new ArrayList<BlockState>();
            var index = new HashMap<BlockState, Integer>();
            var positions = new long[cells.size()];
            var original = new int[cells.size()];
            var placed = new int[cells.size()];
            int cursor = 0;
            var entries = cells.long2ObjectEntrySet().iterator();
            while (entries.hasNext()) {
                var entry = entries.next();
                positions[cursor] = entry.getLongKey();
                original[cursor] = index.computeIfAbsent(entry.getValue().original(), state -> { palette.add(state); return palette.size() - 1; });
                placed[cursor] = index.computeIfAbsent(entry.getValue().placed(), state -> { palette.add(state); return palette.size() - 1; });
                cursor++;
            }
            var list = new ListTag();
            for (var state : palette) list.add(NbtUtils.writeBlockState(state));
            var out = new CompoundTag();
            out.put("palette", list);
            out.putLongArray("positions", positions);
            out.putIntArray("originals", original);
            out.putIntArray("placed", placed);
            return out;
        }

        /**
         * Reads only up to the shortest of the three arrays and skips any entry whose index falls
         * outside the palette.
         */
        private static Long2ObjectOpenHashMap<Cell> read(CompoundTag tag, HolderLookup.RegistryLookup<Block> blocks) {
            var palette = new ArrayList<BlockState>();
            for (Tag raw : tag.getList("palette", Tag.TAG_COMPOUND)) palette.add(NbtUtils.readBlockState(blocks, (CompoundTag) raw));
            long[] positions = tag.getLongArray("positions");
            int[] original = tag.getIntArray("originals");
            int[] placed = tag.getIntArray("placed");
            var cells = new Long2ObjectOpenHashMap<Cell>();
            for (int i = 0; i < Math.min(positions.length, Math.min(original.length, placed.length)); i++) {
                if (original[i] < 0 || original[i] >= palette.size() || placed[i] < 0 || placed[i] >= palette.size()) continue;
                cells.put(positions[i], new Cell(palette.get(original[i]), palette.get(placed[i])));
            }
            return cells;
        }

        static Records load(CompoundTag tag, HolderLookup.Provider registries) {
            var records = new Records();
            // Block states are decoded against the block registry, and the restored section is
            // optional.
            var blocks = registries.lookupOrThrow(Registries.BLOCK);
            for (Tag list : tag.getList("pockets", Tag.TAG_COMPOUND)) {
                var fields = (CompoundTag) list;
                records.pockets.put(fields.getInt("id"), read(fields, blocks));
            }
            if (tag.contains("restored", Tag.TAG_COMPOUND)) records.restored.putAll(read(tag.getCompound("restored"), blocks));
            return records;
        }
    }
}
