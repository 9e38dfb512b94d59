package dev.arcana.magic.shield;

import dev.arcana.magic.arts.bulwark.BulwarkWall;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.DeflectableProjectile;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.koth.KingOfTheHill;
import dev.arcana.magic.party.PartyData;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.pocket.PocketInvasion;
import dev.arcana.magic.pocket.PocketRifts;
import dev.arcana.magic.prison.PrisonWard;
import dev.arcana.magic.progression.AncientRuins;
import dev.arcana.magic.server.ArcanaExplosions;
import dev.arcana.magic.server.ArcanaRules;
import dev.arcana.magic.team.TeamAlliances;
import dev.arcana.magic.team.TeamData;
import dev.arcana.util.Guard;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server side of the protection domes. Mirrors shield cores into per-level
 * {@link ShieldRecords}, builds the {@link ShieldIndex} of lit barriers from
 * them, and enforces those barriers against block changes, explosions,
 * damage, projectiles, falling blocks, interactions, pistons and natural
 * monster spawns. It also sends each player the domes within view.
 *
 * <p>Prison Wards, Bulwarks, ruin wards and shield layers are answered by
 * their own modules where they differ from a plain dome.
 */
@EventBusSubscriber(modid = "arcana")
public final class ProtectionShields {
    static final String FEATURE = "Protection Shield";
    static final String RULES = "Protection Shield (rules)";
    static final String WALL = "Protection Shield (barrier)";
    static final String SHOTS = "Protection Shield (shots)";
    static final String RECORDS = "Protection Shield (records)";

    /** Feedback kinds carried by {@link ShieldPackets.Ripple}. */
    public static final byte HIT = 0;
    public static final byte MENDED = 1;
    public static final byte GREW = 2;
    /** The dome blocked something. */
    public static final byte BLOCKED = 3;
    /** The dome was fed. */
    public static final byte FED = 4;

    /** Dimensions whose archives changed and so whose players need fresh state. */
    private static final Set<ResourceKey<Level>> unsent = new HashSet<>();

    /** Last ripple tick per dome core, used to throttle weak ripples. */
    private static final Long2LongOpenHashMap rippled = new Long2LongOpenHashMap();

    /** Spawn reasons under which monsters are kept out of domes. */
    private static final Set<MobSpawnType> NATURAL =
            EnumSet.of(MobSpawnType.NATURAL, MobSpawnType.CHUNK_GENERATION, MobSpawnType.SPAWNER,
                    MobSpawnType.TRIAL_SPAWNER, MobSpawnType.STRUCTURE, MobSpawnType.PATROL,
                    MobSpawnType.EVENT, MobSpawnType.REINFORCEMENT, MobSpawnType.JOCKEY,
                    MobSpawnType.TRIGGERED);

    /** Party and team revisions last seen; a change resends every dimension. */
    private static long partyRevision = Long.MIN_VALUE;
    private static long teamRevision = Long.MIN_VALUE;

    /** View signature last sent to each player. */
    private static final Map<UUID, Long> sent = new HashMap<>();

    private ProtectionShields() {}

    /* ---------------------------------------------------------------------
     * Records. One dome per core block. Everything is per dimension.
     * ------------------------------------------------------------------- */

    /** The archive for the given dimension, created empty on first use. */
    static ShieldRecords records(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(ShieldRecords.FACTORY, "arcana_shields");
    }

    /** The dome of a core, or null if none is recorded. */
    static ShieldRecords.Dome dome(ServerLevel level, BlockPos core) {
        return records(level).domes.get(core.asLong());
    }

    /** Mirrors a loaded core into the records and rebuilds the index if the shape changed. */
    static void publish(ServerLevel level, ShieldCoreBlockEntity core, boolean shape) {
        // A core that is not ready publishes nothing.
        if (!core.ready()) return;
        ShieldRecords records = records(level);
        long key = core.getBlockPos().asLong();
        // A fallen core publishes nothing until it rises again.
        if (records.fallen.contains(key)) return;
        ShieldRecords.Dome dome = records.domes.get(key);
        boolean added = dome == null;
        if (added) {
            dome = new ShieldRecords.Dome(key, core.owner());
            records.domes.put(key, dome);
        }
        // Computed before the fields are overwritten, so the old values are what get compared.
        boolean moved = added || dome.lit != core.lit() || dome.size != core.size();
        dome.owner = core.owner();
        dome.ownerName = core.ownerName();
        dome.guests = Map.copyOf(core.guests());
        dome.size = core.size();
        dome.lit = core.lit();
        dome.reason = core.reason();
        dome.integrity = core.integrityShare();
        dome.fuel = core.fuelShare();
        dome.from = core.from();
        dome.changedAt = core.changedAt();
        dome.pylons = core.pylons();
        dome.points = core.integrity();
        // Mirroring runs before the change test and feeds into it.
        boolean mirrored = ShieldLayers.mirror(dome, core);
        // Name, layer or foundation changes only refresh the layers, not the index.
        boolean changed = mirrored || !dome.name.equals(core.name())
                || !dome.layers.equals(core.layers()) || dome.foundation != core.foundation();
        dome.name = core.name();
        dome.layers = core.layers();
        dome.foundation = core.foundation();
        dome.anchorPositions = core.anchorPositions();
        dome.anchors = dome.anchorPositions.length;
        dome.riteStart = core.riteStart(level.getGameTime());
        records.setDirty();
        // A reindex already refreshes the layers, so the layers are refreshed separately only when
        // the shape stayed the same.
        if (shape || moved) reindex(level); else if (changed) ShieldLayers.changed(level);
        unsent.add(level.dimension());
    }

    /** A dome's core was broken or its block changed under us. */
    static void destroyed(ServerLevel level, BlockPos core) {
        ShieldRecords records = records(level);
        // The fallen mark is cleared even when no dome is recorded.
        if (records.fallen.remove(core.asLong())) records.setDirty();
        if (records.domes.remove(core.asLong()) == null) return;
        records.setDirty();
        reindex(level);
        unsent.add(level.dimension());
    }

    /** Marks a core as fallen and drops its dome. */
    static void fell(ServerLevel level, BlockPos core) {
        ShieldRecords records = records(level);
        records.fallen.add(core.asLong());
        records.setDirty();
        // The fallen mark is saved even if there was no dome to drop.
        if (records.domes.remove(core.asLong()) == null) return;
        reindex(level);
        unsent.add(level.dimension());
    }

    static boolean fallen(ServerLevel level, BlockPos core) {
        ShieldRecords records = level.getDataStorage().get(ShieldRecords.FACTORY, "arcana_shields");
        // Uses get rather than computeIfAbsent, so a query never creates the archive.
        return records != null &&  !records.fallen.isEmpty() && records.fallen.contains(core.asLong());
    }

    /** Clears the fallen mark of a core. */
    static void risen(ServerLevel level, BlockPos core) {
        ShieldRecords records = level.getDataStorage().get(ShieldRecords.FACTORY, "arcana_shields");
        if (records != null &&  records.fallen.remove(core.asLong())) records.setDirty();
    }

    /** A pylon is gone, so it leaves every dome that lists it. */
    static void pylonRemoved(ServerLevel level, BlockPos pylon) {
        long packed = pylon.asLong();
        ShieldRecords records = records(level);
        for (ShieldRecords.Dome dome : records.domes.values()) {
            boolean attached = false;
            for (long p : dome.pylons) if (p == packed) { attached = true; break; }
            if (!attached) continue;
            BlockPos core = dome.block();
            // A loaded core removes the pylon itself and republishes. An unloaded one is edited in
            // the record directly.
            if (level.isLoaded(core) && level.getBlockEntity(core) instanceof ShieldCoreBlockEntity live) {
                live.removePylon(level, packed);
            } else {
                dome.pylons = Arrays.stream(dome.pylons).filter(p -> p != packed).toArray();
                records.setDirty();
                unsent.add(level.dimension());
            }
        }
    }

    /** Rebuilds the server index from every lit dome. */
    static void reindex(ServerLevel level) {
        List<ShieldIndex.Barrier> domes = new ArrayList<>();
        for (ShieldRecords.Dome dome : records(level).domes.values()) {
            if (dome.lit) domes.add(
                    ShieldIndex.Barrier.of(dome.pos, dome.owner, dome.radius(), false, dome.guests.keySet()));
        }
        ShieldIndex.server(level.dimension(), new ShieldIndex.Index(domes));
        ShieldLayers.changed(level);
    }

    /** Number of domes one player owns across all levels. */
    static int count(MinecraftServer server, UUID owner) {
        int count = 0;
        for (ServerLevel level : server.getAllLevels()) {
            for (ShieldRecords.Dome dome : records(level).domes.values()) {
                if (owner.equals(dome.owner)) count++;
            }
        }
        return count;
    }

    /* ---------------------------------------------------------------------
     * Identity
     * ------------------------------------------------------------------- */

    /**
     * The player answerable for an entity: a projectile's combat owner, a
     * party member's keeper, or the owner of a traceable entity.
     */
    public static UUID ownerOf(Entity entity) {
        return ownerOf(entity, 0);
    }

    private static UUID ownerOf(Entity entity, int depth) {
        // The depth limit ends chains of projectile and traceable owners after four hops,
        // including owner loops.
        if (entity == null || depth > 3) return null;
        // A projectile answers to whoever fought with it.
        if (entity instanceof net.minecraft.world.entity.projectile.Projectile bolt) {
            return ownerOf(DeflectingAura.combatOwner(bolt), depth + 1);
        }
        UUID keeper = PartyService.ownerId(entity);
        if (keeper != null) return keeper;
        return entity instanceof TraceableEntity traced
                ? ownerOf(traced.getOwner(), depth + 1) : null;
    }

    /** Whether a player answers to a dome's owner, by party or by a sure team alliance. */
    static boolean allied(MinecraftServer server, UUID owner, UUID player) {
        return player != null
                && (PartyService.members(server, owner, player)
                        || TeamAlliances.grants(server, owner, player, TeamAlliances.Trust.SURE));
    }

    /**
     * Whether a player may act on blocks and entities inside one barrier:
     * a guest, a party member, or a good-friends team ally.
     */
    static boolean trusted(MinecraftServer server, ShieldIndex.Barrier barrier, UUID player) {
        // Trust requires friendship first, so a Prison Ward trusts nobody and a Bulwark's own
        // verdict acts as a gate.
        if (!allied(server, barrier, player)) return false;
        return barrier.guests().contains(player)
                || PartyService.members(server, barrier.owner(), player)
                || TeamAlliances.grants(server, barrier.owner(), player, TeamAlliances.Trust.GOOD_FRIENDS);
    }

    /** Recalculates every affected dome after party or team diplomacy changes. */
    public static void accessChanged(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            refreshAccess(level);
            // The player list is copied because settling may move players.
            for (ServerPlayer player : List.copyOf(level.players())) ShieldBarrier.settle(player);
        }
    }

    /**
     * Whether a player counts as a friend of one specific barrier. A Prison
     * Ward has no friends, and a Bulwark decides for itself.
     */
    static boolean allied(MinecraftServer server, ShieldIndex.Barrier barrier, UUID player) {
        // Layers are answered before the Prison Ward test, so a layer is judged by guests and
        // allies.
        if (ShieldLayers.isLayer(barrier)) {
            return player != null && (barrier.guests().contains(player) || allied(server, barrier.owner(), player));
        }
        if (PrisonWard.isBarrier(barrier)) return false;
        // A Bulwark decides friendship itself, even for a null player.
        if (bulward(barrier)) return BulwarkWall.friendly(server, barrier, player);
        return player != null && (barrier.guests().contains(player) || allied(server, barrier.owner(), player));
    }

    /** Barriers run by their own modules: Bulwarks, Prison Wards and shield layers. */
    private static boolean bulward(ShieldIndex.Barrier barrier) {
        return BulwarkWall.isBarrier(barrier) || PrisonWard.isBarrier(barrier) || ShieldLayers.isLayer(barrier);
    }

    // Form for callers holding the record.
    static boolean allied(MinecraftServer server, ShieldRecords.Dome dome, UUID player) {
        return player != null && (dome.guests.containsKey(player) || allied(server, dome.owner, player));
    }

    // Form for callers holding the loaded core.
    static boolean allied(MinecraftServer server, ShieldCoreBlockEntity core, UUID player) {
        // The core decides guest grants itself.
        return core.grants(player) || allied(server, core.owner(), player);
    }

    /** Whether a player may tend a dome: its guests and its owner's team allies. */
    static boolean mayTend(MinecraftServer server, ShieldCoreBlockEntity core, UUID player) {
        return core.grants(player) || TeamData.get(server).areAllied(core.owner(), player);
    }

    static boolean mayTend(MinecraftServer server, ShieldRecords.Dome dome, UUID player) {
        return player != null && (dome.guests.containsKey(player)
                || TeamData.get(server).areAllied(dome.owner, player));
    }

    /** Sends every player in a dimension its recalculated relationship state. */
    static void refreshAccess(ServerLevel level) {
        for (ServerPlayer player : level.players()) send(player);
    }

    /* ---------------------------------------------------------------------
     * Protection
     * ------------------------------------------------------------------- */

    /** The block state at a position if its chunk is loaded, else null. Never loads a chunk. */
    private static net.minecraft.world.level.block.state.BlockState loaded(ServerLevel level, BlockPos pos) {
        net.minecraft.world.level.chunk.LevelChunk chunk =
                level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockState(pos);
    }

    /** Whether a position holds either part of a dome. */
    // A pylon is part of the wall as well.
    public static boolean structure(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel server)) return false;
        net.minecraft.world.level.block.state.BlockState state = loaded(server, pos);
        return state != null
                && (state.getBlock() instanceof ShieldCoreBlock || state.getBlock() instanceof ShieldPylonBlock);
    }

    /**
     * Whether a block is protected from change by terrain lock, a shield, a
     * pocket invasion or King of the Hill.
     */
    public static boolean protects(Level level, BlockPos pos) {
        return level instanceof ServerLevel
                && (ArcanaRules.terrainLocked()
                || guards(level, pos)
                || PocketInvasion.guards(level, pos)
                || KingOfTheHill.guards(level, pos));
    }

    /** Whether a position is guarded by a ruin, a barrier other than a layer, or shield structure. */
    static boolean guards(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel server)) return false;
        if (AncientRuins.protectedBlock(server, pos)) return true;
        // Barriers are looked up at the block's centre column.
        for (ShieldIndex.Barrier b : ShieldIndex.of(level).near(pos.getX() + 0.5, pos.getZ() + 0.5)) {
            if (b.covers(pos) && !ShieldLayers.isLayer(b)) return true;
        }
        return structure(level, pos);
    }

    /** Whether a player may change the block at a position. */
    public static boolean permits(Level level, BlockPos pos, UUID player) {
        if (!(level instanceof ServerLevel server)) return true;
        // Pocket rifts have their own rules.
        if (level.dimension().equals(PocketRifts.DIMENSION)) {
            return PocketInvasion.permits(server, pos, player);
        }
        if (structure(level, pos)) return false;
        if (AncientRuins.protectedBlock(server, pos)) return false;
        if (KingOfTheHill.guards(level, pos)) return false;
        // Bulwarks, Prison Wards and layers do not guard blocks here.
        for (ShieldIndex.Barrier b : ShieldIndex.of(level).near(pos.getX() + 0.5, pos.getZ() + 0.5)) {
            if (b.covers(pos) && !bulward(b) && !trusted(server.getServer(), b, player)) return false;
        }
        return true;
    }

    /** Actor form, answering for the actor's owner. */
    public static boolean permits(Level level, BlockPos pos, Entity actor) {
        return permits(level, pos, ownerOf(actor));
    }

    /**
     * Whether a barrier shelters the target from an attack coming from
     * outside it by someone who is not its friend.
     */
    public static boolean shelters(Entity target, Vec3 from, Entity attacker) {
        if (!(target.level() instanceof ServerLevel level)) return false;
        Vec3 point = target.getBoundingBox().getCenter();
        UUID attacking = ownerOf(attacker);
        for (ShieldIndex.Barrier b : ShieldIndex.of(level).near(point.x, point.z)) {
            if (!b.inside(point.x, point.y, point.z)) continue;
            // Attacks from within the same barrier are not sheltered against.
            boolean aimed = from != null &&  !b.inside(from.x, from.y, from.z)
                    || attacker != null &&  !b.inside(attacker.getX(), attacker.getY(0.5), attacker.getZ());
            if (aimed &&  !allied(level.getServer(), b, attacking)) return true;
        }
        return false;
    }

    /** May this mover occupy the box without touching a barrier that refuses it? */
    public static boolean admits(Level level, Entity mover, AABB box) {
        if (!(level instanceof ServerLevel server)) return true;
        for (ShieldIndex.Barrier barrier : ShieldIndex.of(level).all()) {
            // This clamps the barrier centre into the box to get the box's nearest point. The box
            // touches the sphere only when that point lies strictly within the radius.
            double nx = Math.clamp(barrier.x(), box.minX, box.maxX);
            double ny = Math.clamp(barrier.y(), box.minY, box.maxY);
            double nz = Math.clamp(barrier.z(), box.minZ, box.maxZ);
            // A box that exactly touches the surface is not counted as inside.
            if (barrier.distanceSqr(nx, ny, nz) >= barrier.radius() * barrier.radius()) continue;
            if (ShieldBarrier.allowed(barrier, mover, server.getServer())) continue;
            // A mover already inside a Bulwark may stay there.
            if (bulward(barrier) && mover != null
                    && barrier.inside(mover.getX(), mover.getY(0.5), mover.getZ())) continue;
            return false;
        }
        return true;
    }

    /** Whether the entity touches any plain dome. */
    public static boolean anchorsSoul(Entity entity) {
        return anchorsSoul(entity.level(), entity.getBoundingBox());
    }

    public static boolean anchorsSoul(Level level, AABB box) {
        if (!(level instanceof ServerLevel)) return false;
        // Bulwarks, Prison Wards and layers do not count.
        for (ShieldIndex.Barrier b : ShieldIndex.of(level).all()) {
            if (bulward(b)) continue;
            double nx = Math.clamp(b.x(), box.minX, box.maxX);
            double ny = Math.clamp(b.y(), box.minY, box.maxY);
            double nz = Math.clamp(b.z(), box.minZ, box.maxZ);
            if (b.distanceSqr(nx, ny, nz) < b.radius() * b.radius()) return true;
        }
        return false;
    }

    /* ---------------------------------------------------------------------
     * Crossing
     * ------------------------------------------------------------------- */

    /** A crossing: where the surface was met, its outward normal, and whether it was entered. */
    public record Contact(ShieldIndex.Barrier barrier, Vec3 at, Vec3 normal,
                          double t, boolean entering) {}

    /** Where a move from one point to another first meets a barrier that refuses the mover. */
    public static Contact clip(Level level, Vec3 from, Vec3 to, Entity mover) {
        if (!(level instanceof ServerLevel server)) return null;
        var index = ShieldIndex.of(level);
        if (index.isEmpty()) return null;
        Vec3 delta = to.subtract(from);
        Contact first = null;
        for (ShieldIndex.Barrier barrier : nearBoth(index, from, to)) {
            double[] hit = crossing(barrier, from, delta);
            if (hit == null) continue;
            // Leaving a Bulwark, Prison Ward or layer is never blocked here.
            if (bulward(barrier) && hit[1] == 0.0) continue;
            if (ShieldBarrier.allowed(barrier, mover, server.getServer())) continue;
            // Keeps the earliest refusing contact along the move.
            if (first != null && hit[0] >= first.t) continue;
            Vec3 at = from.add(delta.scale(hit[0]));
            first = new Contact(barrier, at,
                    new Vec3(at.x - barrier.x(), at.y - barrier.y(), at.z - barrier.z()).normalize(),
                    hit[0], hit[1] > 0.0);
        }
        return first;
    }

    /** Barriers near either endpoint of a move. */
    private static ShieldIndex.Barrier[] nearBoth(ShieldIndex.Index index, Vec3 from, Vec3 to) {
        ShieldIndex.Barrier[] previous = index.near(from.x, from.z);
        ShieldIndex.Barrier[] current = index.near(to.x, to.z);
        // The index can hand back the same array for both points, and reference equality skips
        // merging it.
        if (current == previous || current.length == 0) return previous;
        if (previous.length == 0) return current;
        // The LinkedHashSet drops barriers found near both ends and keeps the order from the start
        // point first.
        LinkedHashSet<ShieldIndex.Barrier> nearby = new LinkedHashSet<>(List.of(previous));
        nearby.addAll(List.of(current));
        return nearby.toArray(ShieldIndex.Barrier[]::new);
    }

    /**
     * Where a segment crosses a barrier's sphere, as {t, entering}: entering is
     * 1 when coming from outside and 0 when leaving. Null when it does not cross.
     */
    static double[] crossing(ShieldIndex.Barrier b, Vec3 from, Vec3 delta) {
        double ox = from.x - b.x(), oy = from.y - b.y(), oz = from.z - b.z();
        double a = delta.lengthSqr();
        double b1 = ox * delta.x + oy * delta.y + oz * delta.z;
        double c = ox * ox + oy * oy + oz * oz - b.radius() * b.radius();
        // A move of almost zero length cannot cross anything, and returning here avoids dividing
        // by a near-zero a below.
        if (a < 1e-12) return null;
        double disc = b1 * b1 - a * c;
        if (disc < 0) return null;
        double root = Math.sqrt(disc);
        // The move is solved as a sphere-segment quadratic in t, where t runs 0..1 along delta.
        // For example, with radius 5 at the origin, from (-10,0,0) and delta (20,0,0): a=400,
        // b1=-200, c=75, disc=10000, root=100, so t=(200-100)/400=0.25 and the surface is met at
        // x=-5. A negative c means the start point is strictly inside.
        if (c < 0) {
            // The from-point is inside, so the surface was crossed on the way out.
            double t = (-b1 + root) / a;
            // When leaving, the far root is taken, and t must be above 0 so that a start already
            // on the way out is counted only once it is inside the sphere.
            return t > 0.0 &&  t <= 1.0 ? new double[]{t, 0} : null;
        }
        // From outside or on the surface, the near root is the first contact. A t outside 0..1
        // means the sphere lies beyond this step or behind it.
        double t = (-b1 - root) / a;
        return t >= 0.0 &&  t <= 1.0 ? new double[]{t, 1} : null;
    }

    /* ---------------------------------------------------------------------
     * Damage to the dome
     * ------------------------------------------------------------------- */

    /**
     * Charges a barrier for what struck it. Barriers with their own module
     * are handed to it; a plain dome loses integrity, ripples, and counts as
     * combat for its owner.
     */
    public static void absorb(ServerLevel level, ShieldIndex.Barrier dome, double amount, Vec3 from) {
        absorb(level, dome, amount, from, null, null, null);
    }

    public static void absorb(ServerLevel level, ShieldIndex.Barrier dome, double amount, Vec3 from,
            net.minecraft.world.damagesource.DamageSource source, String spell) {
        absorb(level, dome, amount, from, source, spell, null);
    }

    public static void absorb(ServerLevel level, ShieldIndex.Barrier dome, double amount, Vec3 from,
            net.minecraft.world.damagesource.DamageSource source, String spell, Entity attacker) {
        if (ShieldLayers.isLayer(dome)) {
            ShieldLayers.absorb(level, dome, amount, from, source, spell, attacker);
            return;
        }
        if (AncientRuins.isBarrier(dome)) {
            AncientRuins.hitBarrier(level, dome.core(), amount);
            return;
        }
        if (PrisonWard.isBarrier(dome)) {
            PrisonWard.absorb(level, dome, amount, from);
            return;
        }
        if (bulward(dome)) {
            BulwarkWall.absorb(level, dome, amount, from);
            return;
        }

        // Written as a negation so that NaN is rejected along with zero and negative amounts.
        if ( !(amount > 0)) return;
        ShieldRecords.Dome record = records(level).domes.get(dome.core());
        if (record == null) return;

        // Scale the hit by the number of anchors holding the dome.
        amount = ShieldBalance.anchored(amount, record.anchors);

        // An unloaded core collects the damage in the record until it loads again.
        BlockPos corePos = BlockPos.of(dome.core());
        if (level.isLoaded(corePos) && level.getBlockEntity(corePos) instanceof ShieldCoreBlockEntity core) {
            core.hit(level, amount);
        } else {
            // Pending damage is capped at one million so that repeated hits on an unloaded core
            // cannot grow it without bound.
            record.pending = Math.min(1_000_000, record.pending + amount);
            records(level).setDirty();
            // Once the stored damage reaches the recorded points, the record goes dark without the
            // core, and the reindex drops it from the barriers.
            if (record.lit && record.pending >= record.points) {
                record.lit = false;
                record.reason = 2;
                record.integrity = 0;
                record.from = record.radius();
                record.changedAt = level.getGameTime();
                reindex(level);
                unsent.add(level.dimension());
            }
        }

        record.hitAt = level.getGameTime();
        // Strength is the scaled amount over 40, kept within 0.25..1.5. For example, 20 gives 0.5,
        // 4 gives 0.25, and 100 gives 1.5.
        ripple(level, dome, from, (float) Math.clamp(amount / 40.0, 0.25, 1.5), HIT);
        if (attacker != null) {
            Guard.run("Protection Shield (layers)", () -> ShieldSpellLayer.struck(level, record, attacker));
        }

        // Taking hits counts as combat for the owner's mastery.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(dome.owner());
        if (owner != null) {
            dev.arcana.magic.server.SpellMastery.combat(owner, "arcana:protection_shield");
        }
    }

    /** Broadcasts where a barrier was touched so nearby players see it ripple. */
    static void ripple(ServerLevel level, ShieldIndex.Barrier dome, Vec3 toward, float strength, byte kind) {
        if (PrisonWard.isBarrier(dome)) {
            PrisonWard.touched(level, dome, toward, strength);
            return;
        }
        if (bulward(dome) && !ShieldLayers.isLayer(dome)) {
            BulwarkWall.touched(level, dome, toward, strength);
            return;
        }
        // Weak ripples are throttled to one per core per tick.
        long now = level.getGameTime();
        // The map returns 0 for a missing key, so the containsKey test stops a core that never
        // rippled from being throttled in the first ticks of a world. Strength 0.8 and up always
        // goes through.
        if (strength < 0.8F && rippled.get(dome.core()) >= now - 1 && rippled.containsKey(dome.core())) return;
        rippled.put(dome.core(), now);
        Vec3 d = toward == null
                ? new Vec3(0, 1, 0)
                : new Vec3(toward.x - dome.x(), toward.y - dome.y(), toward.z - dome.z());
        // A source at the centre has no direction, so up is used instead of normalizing a zero
        // vector.
        if (d.lengthSqr() < 1e-8) d = new Vec3(0, 1, 0);
        d = d.normalize();
        // Players within the radius plus 128 blocks see the ripple.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersNear(level, null,
                dome.x(), dome.y(), dome.z(), dome.radius() + 128.0,
                new ShieldPackets.Ripple(dome.core(), (float) d.x, (float) d.y, (float) d.z, strength, kind));
    }

    /** Ripple form for paths that start from the core block. */
    static void ripple(ServerLevel level, BlockPos core, Vec3 toward, float strength, byte kind) {
        ShieldRecords.Dome dome = records(level).domes.get(core.asLong());
        if (dome == null) return;
        ripple(level, ShieldIndex.Barrier.of(dome.pos, dome.owner, dome.radius(), false), toward, strength, kind);
    }

    /** Whether an explosion came from this mod or from a player. */
    private static boolean arcana(Explosion explosion) {
        Entity source = explosion.getDirectSourceEntity();
        // An explosion counts as this mod's while one of its explosions is active, or when the
        // source is a player or a class in this mod's package.
        return ArcanaExplosions.active() || source instanceof Player
                || source != null && source.getClass().getName().startsWith("dev.arcana.");
    }

    /** The owner behind an explosion's direct source, else behind its indirect source. */
    private static UUID blaster(Explosion explosion) {
        Entity source = explosion.getDirectSourceEntity();
        UUID owner = ownerOf(source);
        return owner != null ? owner : ownerOf(explosion.getIndirectSourceEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void detonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Shield structure is always taken out of the blast, whether or not the rule succeeds.
        Guard.rule(RULES,
                () -> event.getAffectedBlocks().removeIf(pos -> structure(level, pos)),
                () -> event.getAffectedBlocks().removeIf(pos -> structure(level, pos)));

        var index = ShieldIndex.of(level);
        if (index.isEmpty()) return;
        Explosion explosion = event.getExplosion();
        Vec3 boom = explosion.center();
        // Barriers within the blast radius doubled plus 4 count as near. For example, a radius-4
        // blast reaches 12 blocks past the dome surface.
        double size = explosion.radius() * 2.0F + 4.0F;
        List<ShieldIndex.Barrier> near = new ArrayList<>(2);
        for (ShieldIndex.Barrier barrier : index.all()) {
            double r = barrier.radius() + size;
            if (barrier.distanceSqr(boom.x, boom.y, boom.z) < r * r) near.add(barrier);
        }
        if (near.isEmpty()) return;

        Guard.rule(RULES, () -> hold(level, event, near, boom, blaster(explosion), arcana(explosion), explosion.radius()),
                () -> {
            // If the rule fails, everything inside a nearby barrier is kept out of the blast.
            event.getAffectedBlocks().removeIf(pos -> near.stream().anyMatch(b -> b.covers(pos)));
            event.getAffectedEntities().removeIf(e -> near.stream()
                    .anyMatch(b -> b.inside(e.getX(), e.getY(0.5), e.getZ())));
        });
    }

    /** What one barrier keeps out of one blast, and whether the blaster is a stranger to it. */
    private record Held(boolean blocks, boolean creatures, boolean stranger) {}

    private static void hold(ServerLevel level, ExplosionEvent.Detonate event,
            List<ShieldIndex.Barrier> near, Vec3 boom, UUID blaster, boolean arcana, float radius) {
        MinecraftServer server = level.getServer();
        // Identity: two walls with equal bounds are still two decisions.
        IdentityHashMap<ShieldIndex.Barrier, Held> held = new IdentityHashMap<>();
        for (ShieldIndex.Barrier barrier : near) {
            boolean surface = !barrier.inside(boom.x, boom.y, boom.z);
            boolean strange = !trusted(server, barrier, blaster);
            Held wall = new Held(
                    // Layers do not protect blocks.
                    !ShieldLayers.isLayer(barrier),
                    // Creatures are protected only from blasts outside the barrier.
                    surface, strange);
            // Both flags are false only for a layer hit from inside, and such a barrier holds
            // nothing.
            if (wall.blocks || wall.creatures) held.put(barrier, wall);
        }
        if (held.isEmpty()) return;

        // Only barriers that kept something out of a stranger's blast are charged for it.
        HashSet<ShieldIndex.Barrier> struck = new HashSet<>();
        // A block is held by the first barrier that protects it, so it is removed once.
        event.getAffectedBlocks().removeIf(pos -> {
            for (var entry : held.entrySet()) {
                if (entry.getValue().blocks && entry.getKey().covers(pos)) {
                    // A barrier is charged only when it keeps out a stranger's blast. The set
                    // charges each barrier once per blast, however much it held.
                    if (entry.getValue().stranger) struck.add(entry.getKey());
                    return true;
                }
            }
            return false;
        });
        event.getAffectedEntities().removeIf(e -> {
            Vec3 at = e.getBoundingBox().getCenter();
            for (var entry : held.entrySet()) {
                if (entry.getValue().creatures && entry.getKey().inside(at.x, at.y, at.z)) {
                    if (entry.getValue().stranger) struck.add(entry.getKey());
                    return true;
                }
            }
            return false;
        });
        for (ShieldIndex.Barrier barrier : struck) {
            // The charge depends on the blast radius alone, not on how many blocks or entities
            // were held.
            absorb(level, barrier, ShieldBalance.blast(radius), boom);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void damage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)) return;
        var index = ShieldIndex.of(level);
        if (index.isEmpty()) return;
        net.minecraft.world.damagesource.DamageSource source = event.getSource();
        // Damage that bypasses invulnerability is never intercepted.
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        Entity direct = source.getDirectEntity(), cause = source.getEntity();
        Vec3 at = source.getSourcePosition();
        // With no source entity and no position, there is no way to tell whether the hit came from
        // outside.
        if (direct == null && cause == null && at == null) return;

        Guard.rule(RULES, () -> {
            Vec3 inside = entity.getBoundingBox().getCenter();
            UUID blaster = ownerOf(cause != null ? cause : direct);
            // If the cause has no traceable owner, the direct entity's owner is tried instead.
            if (blaster == null) blaster = ownerOf(direct);
            // The largest refusing barrier around the victim takes the hit.
            ShieldIndex.Barrier dome = null;
            for (ShieldIndex.Barrier b : index.near(inside.x, inside.z)) {
                if ( !b.inside(inside.x, inside.y, inside.z)) continue;
                // Only a strictly larger barrier replaces the current pick, so among equal radii
                // the first one found takes the hit.
                if (dome != null &&  b.radius() <= dome.radius()) continue;
                boolean aimed = at != null && !b.inside(at.x, at.y, at.z)
                        || direct != null &&  !b.inside(direct.getX(), direct.getY(0.5), direct.getZ())
                        || cause != null &&  !b.inside(cause.getX(), cause.getY(0.5), cause.getZ());
                if (aimed &&  !allied(level.getServer(), b, blaster)) dome = b;
            }
            if (dome == null) return;
            event.setCanceled(true);
            // Cause cannot be null when reached here, because the earlier return needs at least
            // one of the three sources to be present.
            Vec3 toward = at != null ? at : direct != null ? direct.position() : cause.position();
            absorb(level, dome, event.getAmount(), toward, source, null,
                    cause != null ? cause : direct);
        }, () -> {});
    }

    /* ---------------------------------------------------------------------
     * Projectiles and falling blocks
     * ------------------------------------------------------------------- */

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void projectile(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof net.minecraft.world.entity.projectile.Projectile shot)) return;
        if (!(shot.level() instanceof ServerLevel level)) return;
        var index = ShieldIndex.of(level);
        if (index.isEmpty()) return;
        // The tornado passes through walls.
        if (shot instanceof dev.arcana.magic.server.ArcanaTornado) return;
        Guard.rule(SHOTS, () -> {
            if (stopShot(level, shot, index)) event.setCanceled(true);
        }, () -> {});
    }

    /**
     * Stops a projectile at the first refusing barrier its next move crosses,
     * unless a block or an entity is hit first. Entering is refused to
     * non-friends; leaving is refused only by plain domes, and only to owned
     * shots of non-friends.
     */
    private static boolean stopShot(ServerLevel level,
            net.minecraft.world.entity.projectile.Projectile shot, ShieldIndex.Index index) {
        Vec3 from = shot.position(), delta = shot.getDeltaMovement();
        if (delta.lengthSqr() < 1e-8) return false;
        UUID model = ownerOf(shot);
        MinecraftServer server = level.getServer();
        ShieldIndex.Barrier wall = null;
        // The start value 2.0 is above any valid t, which is at most 1, so the first refusing
        // crossing always replaces it.
        double best = 2.0;
        boolean entering = false;
        for (ShieldIndex.Barrier barrier : nearBoth(index, from, from.add(delta))) {
            double[] cross = crossing(barrier, from, delta);
            // Only a crossing nearer than the best so far can win, so the shot stops at the
            // closest refusing surface.
            if (cross == null || cross[0] >= best) continue;
            boolean inbound = cross[1] > 0.0;
            boolean membrane = !bulward(barrier);
            // Entering is refused to anyone not allied. Leaving is refused only by a plain dome,
            // and only for a shot with a known owner who is not allied, so ownerless shots may
            // always leave.
            boolean stop = inbound
                    ? !allied(server, barrier, model)
                    : membrane && model != null && !allied(server, barrier, model);
            if (stop) { wall = barrier; best = cross[0]; entering = inbound; }
        }
        if (wall == null) return false;
        Vec3 hit = from.add(delta.scale(best));
        // A block in the way is hit first.
        var blocked = level.clip(new net.minecraft.world.level.ClipContext(from, hit,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, shot));
        // Any block on the way to the wall takes the shot first, and vanilla handles it as usual.
        if (blocked.getType() != net.minecraft.world.phys.HitResult.Type.MISS) return false;
        // So is an entity in the way.
        AABB path = shot.getBoundingBox().expandTowards(hit.subtract(from)).inflate(1.0);
        if (net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(level, shot, from, hit, path,
                t -> ((dev.arcana.magic.deflectingaura.mixin.ProjectileCollisionAccess) shot).arcana$canHitEntity(t)) != null) {
            return false;
        }
        stop(level, shot, wall, hit, entering);
        return true;
    }

    /** Stops one shot at the wall: arrows bounce off, everything else is destroyed. */
    private static void stop(ServerLevel level,
            net.minecraft.world.entity.projectile.Projectile shot, ShieldIndex.Barrier wall,
            Vec3 hit, boolean entering) {
        // A layer that deflects the shot takes over completely, and the dome is not charged.
        if (entering && ShieldLayers.deflects(level, shot, wall, hit)) return;
        Vec3 outward = new Vec3(hit.x - wall.x(), hit.y - wall.y(), hit.z - wall.z()).normalize();
        // The shot is put back on the side it came from: outward when it was entering, inward when
        // it was leaving.
        Vec3 side = entering ? outward : outward.scale(-1);
        double bolt = threat(shot);
        if (shot instanceof net.minecraft.world.entity.projectile.AbstractArrow) {
            // Arrows are reflected off the surface and slowed.
            Vec3 velocity = shot.getDeltaMovement();
            // This reflects the velocity about the surface normal (v - 2(v·n)n) and keeps a
            // quarter of it. For example, v=(1,0,0) with n=(-1,0,0) gives (-1,0,0), scaled to
            // (-0.25,0,0).
            Vec3 after = velocity.subtract(outward.scale(2 * velocity.dot(outward))).scale(0.25);
            shot.setPos(hit.add(side.scale(0.2)));
            shot.setDeltaMovement(after);
            shot.hasImpulse = true;
            shot.hurtMarked = true;
            level.playSound(null, hit.x, hit.y, hit.z, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_HIT,
                    net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 1.4F);
        } else {
            // Everything else ends on the wall; heavy or explosive shots burst.
            boolean blast = shot instanceof net.minecraft.world.entity.projectile.AbstractHurtingProjectile || bolt >= 8;
            level.sendParticles(blast ? net.minecraft.core.particles.ParticleTypes.EXPLOSION
                    : net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    hit.x, hit.y, hit.z, blast ? 1 : 8, 0.2, 0.2, 0.2, 0.05);
            level.playSound(null, hit.x, hit.y, hit.z,
                    blast ? net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value()
                            : net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_BREAK,
                    net.minecraft.sounds.SoundSource.BLOCKS, blast ? 1.5F : 1.0F, blast ? 1.2F : 1.3F);
            shot.discard();
        }
        absorb(level, wall, bolt, hit.add(side), null, AuraAttack.of(shot).spell(),
                dev.arcana.magic.deflectingaura.DeflectingAura.combatOwner(shot));
    }

    /** How much damage a shot does to a dome, clamped to 1..1000; non-finite values count as 40. */
    static double threat(net.minecraft.world.entity.projectile.Projectile shot) {
        double value;
        if (shot instanceof DeflectableProjectile ours) {
            value = ours.arcanaDeflectionThreat();
        } else if (shot.getPersistentData().contains("arcana_damage")) {
            // Damage stored on the entity by this mod.
            value = shot.getPersistentData().getDouble("arcana_damage");
        } else if (shot instanceof net.minecraft.world.entity.projectile.ThrownTrident) {
            value = 8;
        } else if (shot instanceof net.minecraft.world.entity.projectile.AbstractArrow arrow) {
            // Base damage scaled by speed.
            value = Math.ceil(arrow.getBaseDamage() * shot.getDeltaMovement().length());
        } else if (shot instanceof net.minecraft.world.entity.projectile.LargeFireball) {
            value = 12;
        } else if (shot instanceof net.minecraft.world.entity.projectile.WitherSkull) {
            value = 8;
        } else {
            value = 4;
        }
        // NaN and infinity compare false against everything, and would poison the count.
        return Double.isFinite(value) ? Math.clamp(value, 1, 1000) : 40;
    }

    /**
     * Catches projectiles and falling blocks whose last tick carried them
     * across a refusing barrier. Falling blocks may never enter a dome.
     */
    @SubscribeEvent
    public static void afterStep(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        boolean shot = entity instanceof net.minecraft.world.entity.projectile.Projectile
                && !(entity instanceof dev.arcana.magic.server.ArcanaTornado);
        boolean falling = entity instanceof net.minecraft.world.entity.item.FallingBlockEntity;
        if (!shot && !falling) return;
        if (!(entity.level() instanceof ServerLevel level) || entity.isRemoved()) return;
        var index = ShieldIndex.of(level);
        if (index.isEmpty()) return;
        Guard.rule(SHOTS, () -> {
        // The tick's whole displacement: previous position to current position.
        Vec3 from = new Vec3(entity.xo, entity.yo, entity.zo), to = entity.position();
        if (from.distanceToSqr(to) < 1e-8) return;
        UUID model = ownerOf(entity);
        for (ShieldIndex.Barrier dome : nearBoth(index, from, to)) {
            boolean before = dome.inside(from.x, from.y, from.z);
            boolean after = dome.inside(to.x, to.y, to.z);
            if (before == after) continue;
            // A falling block is stopped on any entry, whoever owns it. It is never stopped on the
            // way out.
            boolean hit = falling ? after
                    : after ? !allied(level.getServer(), dome, model)
                    : !bulward(dome) && model != null && !allied(level.getServer(), dome, model);
            if (hit) {
                double[] cross = crossing(dome, from, to.subtract(from));
                // If no crossing is found, as at the surface edge, the previous position is used.
                Vec3 at = cross == null ? from : from.add(to.subtract(from).scale(cross[0]));
                if (entity instanceof net.minecraft.world.entity.item.FallingBlockEntity block) {
                    // The falling block drops as items outside the wall and is removed.
                    net.minecraft.world.level.block.Block.dropResources(
                            block.getBlockState(), level, BlockPos.containing(from));
                    level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                            at.x, at.y, at.z, 6, 0.3, 0.3, 0.3, 0.02);
                    block.discard();
                    absorb(level, dome, 4, from);
                    return;
                }
                stop(level, (net.minecraft.world.entity.projectile.Projectile) entity, dome, at, after);
                return;
            }
        }
        }, () -> {});
    }

    /* ---------------------------------------------------------------------
     * Players
     * ------------------------------------------------------------------- */

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void breaking(net.neoforged.neoforge.event.level.BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos();
        net.minecraft.world.entity.player.Player player = event.getPlayer();
        Guard.rule(RULES, () -> {
            boolean allowed;
            net.minecraft.world.level.block.Block block = event.getState().getBlock();
            if (block instanceof ShieldCoreBlock) {
                // Only a creative player, and only the owner of a recorded dome, may break a core.
                ShieldRecords.Dome dome = dome(level, pos);
                // With no recorded dome, any creative player may break the core.
                allowed = player.isCreative() && (dome == null || player.getUUID().equals(dome.owner));
            } else if (block instanceof ShieldPylonBlock) {
                // A pylon may be broken by those who may tend its dome.
                net.minecraft.world.level.block.entity.BlockEntity pylon = level.getBlockEntity(pos);
                allowed = !(pylon instanceof ShieldPylonBlockEntity tending) || beamAlly(level, tending, player);
            } else {
                allowed = permits(level, pos, player.getUUID());
            }
            if ( !allowed) refuse(event, level, pos);
        }, () -> refuse(event, level, pos));
    }

    /** Whether the player may tend the dome a pylon serves. */
    private static boolean beamAlly(ServerLevel level, ShieldPylonBlockEntity pylon,
                                    net.minecraft.world.entity.player.Player player) {
        // A pylon without a recorded dome answers to anybody.
        ShieldRecords.Dome dome = records(level).domes.get(pylon.core());
        return dome == null || mayTend(level.getServer(), dome, player.getUUID());
    }

    /** Cancels the break and resends the block so the client does not keep its prediction. */
    private static void refuse(net.neoforged.neoforge.event.level.BlockEvent.BreakEvent event,
                               ServerLevel level, BlockPos pos) {
        event.setCanceled(true);
        // Flag 2 sends the restored block to clients.
        level.sendBlockUpdated(pos, event.getState(), event.getState(), 2);
    }

    /** Stops blocks placed inside a dome by entities that are not trusted there. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void placing(net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (ShieldIndex.of(level).isEmpty()) return;
        Entity placer = event.getEntity();
        Guard.rule(RULES, () -> {
            if (event instanceof net.neoforged.neoforge.event.level.BlockEvent.EntityMultiPlaceEvent multi) {
                for (net.neoforged.neoforge.common.util.BlockSnapshot snapshot : multi.getReplacedBlockSnapshots()) {
                    // One refused position cancels the whole multi-place.
                    if ( !placeable(level, snapshot.getPos(), placer)) { event.setCanceled(true); return; }
                }
            } else {
                if ( !placeable(level, event.getPos(), placer)) event.setCanceled(true);
            }
        }, () -> {
            // The fallback ignores trust, so it refuses every guarded position.
            if (guards(level, event.getPos())) event.setCanceled(true);
        });
    }

    /** Whether an entity may place a block here. */
    private static boolean placeable(ServerLevel level, BlockPos pos, Entity placer) {
        // A place event with no entity is never refused here.
        if (placer == null) return true;
        UUID owner = ownerOf(placer);
        Vec3 point = placer.getBoundingBox().getCenter();
        for (ShieldIndex.Barrier shield : ShieldIndex.of(level).near(pos.getX() + 0.5, pos.getZ() + 0.5)) {
            if ( !shield.covers(pos) || bulward(shield) || trusted(level.getServer(), shield, owner)) continue;
            // An ownerless non-player entity standing inside the dome may still place.
            if (placer instanceof Player ||
                    owner != null || !shield.inside(point.x, point.y, point.z)) {
                return false;
            }
        }
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void using(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (ShieldIndex.of(level).isEmpty()) return;
        Player player = event.getEntity();
        BlockPos pos = event.getPos();
        Guard.rule(RULES, () -> {
            // The core itself may always be used.
            if (level.getBlockState(pos).getBlock() instanceof ShieldCoreBlock) return;
            // So may a ruin's core by a player standing close to its ward centre.
            AncientRuins.Site archive = AncientRuins.containing(level, pos);
            if (archive != null
                    && (pos.equals(archive.core) || archive.modern()
                    && pos.equals(archive.core.above()))
                    && player.getBoundingBox().getCenter().distanceToSqr(archive.wardCenter())
                    < 3.2 * 3.2) return;
            // Both the clicked block and the block against its face are checked.
            if (stranger(level, player, pos) || event.getFace() != null
                    && stranger(level, player, pos.relative(event.getFace()))) {
                event.setCanceled(true);
            }
        }, () -> {});
    }

    /** Buckets act on the targeted block and the block against its face. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void usingItem(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (ShieldIndex.of(level).isEmpty()) return;
        if ( !(event.getItemStack().getItem() instanceof net.minecraft.world.item.BucketItem)) return;
        Player player = event.getEntity();
        Guard.rule(RULES, () -> {
            // Fluids are included in the pick so that the bucket's own target is found.
            net.minecraft.world.phys.HitResult hit = player.pick(player.blockInteractionRange(), 1.0F, true);
            if ( !(hit instanceof net.minecraft.world.phys.BlockHitResult block && hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK)) return;
            if (stranger(level, player, block.getBlockPos())
                    || stranger(level, player, block.getBlockPos().relative(block.getDirection()))) {
                event.setCanceled(true);
            }
        }, () -> {});
    }

    /** Whether this player is untrusted by a plain dome covering the position. */
    private static boolean stranger(ServerLevel level, Player player, BlockPos pos) {
        for (ShieldIndex.Barrier shield : ShieldIndex.of(level).near(pos.getX() + 0.5, pos.getZ() + 0.5)) {
            if (shield.covers(pos) && !bulward(shield) && !trusted(level.getServer(), shield, player.getUUID())) return true;
        }
        return false;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void attacking(net.neoforged.neoforge.event.entity.player.AttackEntityEvent event) {
        if (reachingIn(event.getEntity(), event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void touching(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract event) {
        if (reachingIn(event.getEntity(), event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void touchingAt(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteractSpecific event) {
        if (reachingIn(event.getEntity(), event.getTarget())) event.setCanceled(true);
    }

    /** Whether the entity sits inside a plain dome that does not trust the player. */
    private static boolean reachingIn(Player player, Entity entity) {
        if ( !(player.level() instanceof ServerLevel level) || entity == null) return false;
        if (ShieldIndex.of(level).isEmpty()) return false;
        // An array is used so that the lambda can report the result.
        boolean[] blocked = {false};
        Guard.rule(RULES, () -> {
            Vec3 at = entity.getBoundingBox().getCenter();
            player.getBoundingBox().getCenter();
            for (ShieldIndex.Barrier barrier : ShieldIndex.of(level).near(at.x, at.z)) {
                if (barrier.inside(at.x, at.y, at.z) && !bulward(barrier)
                        && !trusted(level.getServer(), barrier, player.getUUID())) {
                    blocked[0] = true; return;
                }
            }
        }, () -> {});
        return blocked[0];
    }

    /* ---------------------------------------------------------------------
     * Pistons, creatures and spawns
     * ------------------------------------------------------------------- */

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void pistons(net.neoforged.neoforge.event.level.PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (ShieldIndex.of(level).isEmpty()) return;
        Guard.rule(RULES, () -> {
            var helper = event.getStructureHelper();
            // A piston that cannot move never arms.
            if (helper == null || !helper.resolve()) return;
            net.minecraft.core.BlockPos piston = event.getPos();
            net.minecraft.core.Direction dir = helper.getPushDirection();
            // Every block destroyed, pushed, or pushed into.
            List<net.minecraft.core.BlockPos> reach = new ArrayList<>(helper.getToDestroy());
            for (net.minecraft.core.BlockPos from : helper.getToPush()) {
                // The destination cell counts too, so a block cannot be pushed into a dome.
                reach.add(from); reach.add(from.relative(dir));
            }
            // A piston outside a barrier may not touch blocks inside it.
            for (net.minecraft.core.BlockPos pos : reach) {
                for (ShieldIndex.Barrier shield : ShieldIndex.of(level).near(pos.getX() + 0.5, pos.getZ() + 0.5)) {
                    // A piston inside the same barrier may move blocks within it.
                    if (shield.covers(pos) && !shield.covers(piston)) {
                        event.setCanceled(true); return;
                    }
                }
            }
        }, () -> {});
    }

    /** Creatures may not break guarded blocks. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void creatureBreaking(net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent event) {
        if ( !(event.getEntity().level() instanceof ServerLevel level)) return;
        Guard.rule(RULES, () -> {
            if (guards(level, event.getPos())) event.setCanceled(true);
        }, () -> event.setCanceled(true));
    }

    /** Monsters spawned naturally inside a plain dome are cancelled. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void spawning(net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (ShieldIndex.of(level).isEmpty()) return;
        Mob mob = event.getEntity();
        if ( !NATURAL.contains(event.getSpawnType())) return;
        // Counts anything in the monster category or anything implementing Enemy.
        if (mob.getType().getCategory() != MobCategory.MONSTER &&  !(mob instanceof net.minecraft.world.entity.monster.Enemy)) return;
        // The test is made at the mob's mid-height.
        double x = event.getX(), y = event.getY() + mob.getBbHeight() * 0.5, z = event.getZ();
        Guard.rule(RULES, () -> {
            for (ShieldIndex.Barrier dome : ShieldIndex.of(level).near(x, z)) {
                if (dome.inside(x, y, z) && !bulward(dome)) { event.setSpawnCancelled(true); return; }
            }
        }, () -> {});
    }

    /* ---------------------------------------------------------------------
     * Records lifecycle
     * ------------------------------------------------------------------- */

    @SubscribeEvent
    public static void loaded(net.neoforged.neoforge.event.level.LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // The index is rebuilt from the saved records when a dimension loads.
        Guard.always(RECORDS, () -> reindex(level));
    }

    @SubscribeEvent
    public static void unloaded(net.neoforged.neoforge.event.level.LevelEvent.Unload event) {
        // The index goes with the dimension.
        if (event.getLevel() instanceof ServerLevel level) Guard.always(RECORDS, () -> ShieldIndex.server(level.dimension(), ShieldIndex.Index.EMPTY));
    }

    /** Forgets all server state when the server stops. */
    @SubscribeEvent
    public static void stopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        ShieldIndex.clearServer();
        unsent.clear();
        rippled.clear();
        sent.clear();
        // Reset so that the next server start resends every dimension.
        partyRevision = Long.MIN_VALUE;
        teamRevision = Long.MIN_VALUE;
    }

    @SubscribeEvent
    public static void tick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long tick = server.getTickCount();
        Guard.always(RECORDS, () -> {
            // Skipped until the overworld exists.
            if (tick % 20 == 0 && server.overworld() != null) {
                long observedParties = PartyData.get(server).revision();
                long observedTeams = TeamData.get(server).revision();
                // A party or alliance change can affect access in every dimension.
                if (observedParties != partyRevision || observedTeams != teamRevision) {
                    partyRevision = observedParties;
                    teamRevision = observedTeams;
                    // The initial Long.MIN_VALUE makes the first check resend every dimension.
                    for (ServerLevel level : server.getAllLevels()) unsent.add(level.dimension());
                }
            }
            // Pruning every 100 ticks only touches loaded chunks.
            if (tick % 100 == 0) for (ServerLevel level : server.getAllLevels()) prune(level);
            if (tick % 5 == 0 && !unsent.isEmpty()) {
                for (ServerLevel level : server.getAllLevels()) {
                    if (unsent.contains(level.dimension())) for (ServerPlayer player : level.players()) send(player);
                }
                unsent.clear();
            }
            // Clearing every 200 ticks bounds the map to the cores touched recently. A cleared
            // core may ripple once more right away.
            if (tick % 200 == 0) rippled.clear();
            // Resend to players whose set of visible domes changed.
            if (tick % 40 == 20) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    // Players with no recorded signature always differ from it and are sent a
                    // snapshot.
                    if (signature(player) != sent.getOrDefault(player.getUUID(), Long.MIN_VALUE)) send(player);
                }
            }
        });
    }

    /** Erases records whose loaded block is no longer a shield core. */
    static void prune(ServerLevel level) {
        ShieldRecords records = level.getDataStorage().get(ShieldRecords.FACTORY, "arcana_shields");
        // Uses get, so pruning never creates an archive.
        if (records == null || (records.domes.isEmpty() && records.fallen.isEmpty())) return;
        if (records.fallen.removeIf(packed -> {
            net.minecraft.world.level.block.state.BlockState state = loaded(level, BlockPos.of(packed));
            return state != null &&  !(state.getBlock() instanceof ShieldCoreBlock);
        })) records.setDirty();
        boolean reindex = records.domes.values().removeIf(dome -> {
            net.minecraft.world.level.block.state.BlockState state = loaded(level, dome.block());
            // An unloaded chunk never prunes.
            return state != null &&  !(state.getBlock() instanceof ShieldCoreBlock);
        });
        if ( !reindex) return;
        records.setDirty();
        reindex(level);
        unsent.add(level.dimension());
    }

    /* ---------------------------------------------------------------------
     * Networking
     * ------------------------------------------------------------------- */

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) Guard.always(FEATURE, player, () -> send(player));
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) Guard.always(FEATURE, player, () -> send(player));
    }

    @SubscribeEvent
    public static void travel(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) Guard.always(FEATURE, player, () -> send(player));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Forgets the signature so that the next login sends a full snapshot.
        sent.remove(event.getEntity().getUUID());
    }

    /** Whether a dome is within a player's view distance plus its radius and a margin. */
    private static boolean near(ServerPlayer player, ShieldRecords.Dome dome) {
        BlockPos pos = dome.block();
        double dx = player.getX() - (pos.getX() + 0.5), dz = player.getZ() - (pos.getZ() + 0.5);
        // For example, view distance 10 and radius 20 give 160 + 20 + 64 = 244 blocks.
        double reach = player.server.getPlayerList().getViewDistance() * 16 + dome.radius() + 64.0;
        return dx * dx + dz * dz <= reach * reach;
    }

    /**
     * A content signature over a player's view: dimension plus every visible
     * dome's core hash. Tested every two seconds, so an equal signature means
     * the client already holds these domes and the packet is withheld.
     */
    private static long signature(ServerPlayer player) {
        ShieldRecords records =
                player.serverLevel().getDataStorage().get(ShieldRecords.FACTORY, "arcana_shields");
        long signature = player.level().dimension().location().hashCode();
        if (records != null) {
            for (ShieldRecords.Dome dome : records.domes.values()) {
                // Adding the mixed hashes makes the signature independent of the archive's
                // iteration order. Different dome sets may still add up to equal sums.
                if (near(player, dome)) signature += HashCommon.mix(dome.pos);
            }
        }
        return signature;
    }

    static void send(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        ShieldRecords records =
                level.getDataStorage().get(ShieldRecords.FACTORY, "arcana_shields");
        List<ShieldPackets.Entry> entries = new ArrayList<>();
        // The domes that actually went on the wire.
        List<ShieldRecords.Dome> sent = new ArrayList<>();
        // An empty archive is still an answer; the snapshot below clears what disappeared.
        ProtectionShields.sent.put(player.getUUID(), signature(player));
        if (records != null) {
            for (ShieldRecords.Dome dome : records.domes.values()) {
                // The snapshot holds at most 512 domes.
                if (entries.size() >= 512) break;
                if (!near(player, dome)) continue;
                entries.add(new ShieldPackets.Entry(dome.pos, (byte) dome.size, dome.lit,
                        dome.reason, dome.integrity, dome.fuel, (float) dome.from, dome.changedAt,
                        allied(player.server, dome, player.getUUID()), dome.pylons,
                        dome.anchorPositions, dome.riteStart));
                sent.add(dome);
            }
        }
        PacketDistributor.sendToPlayer(player,
                new ShieldPackets.Domes(level.dimension().location(), entries));
        ShieldLayers.send(player, sent);
    }

    /** Debug view of every dome in the player's level. */
    public static List<Map<String, Object>> debug(ServerPlayer player) {
        List<Map<String, Object>> out = new ArrayList<>();
        ShieldRecords records = player.serverLevel().getDataStorage()
                .get(ShieldRecords.FACTORY, "arcana_shields");
        if (records == null) return out;
        for (ShieldRecords.Dome dome : records.domes.values()) {
            BlockPos pos = dome.block();
            var m = new java.util.LinkedHashMap<String, Object>();
            m.put("pos", java.util.List.of(pos.getX(), pos.getY(), pos.getZ()));
            m.put("owner", dome.ownerName);
            m.put("size", dome.size);
            m.put("radius", dome.radius());
            m.put("lit", dome.lit);
            m.put("reason", dome.reason);
            m.put("integrity", dome.integrity);
            m.put("fuel", dome.fuel);
            m.put("pylons", dome.pylons.length);
            m.put("name", dome.name);
            m.put("foundation", dome.foundation);
            m.put("layers", dome.layers.stream().map(l -> l.kind().id() + ":" + l.percent()
                    + (l.option().isEmpty() ? "" : ":" + l.option())
                    + (l.tier() > 0 ? ":t" + l.tier() : "")).toList());
            m.put("pending", dome.pending);
            // Live values are only available while the core is loaded.
            if (player.serverLevel().isLoaded(pos)
                    && player.serverLevel().getBlockEntity(pos) instanceof ShieldCoreBlockEntity core) {
                m.put("integrityPoints", core.integrity());
                m.put("maxIntegrity", core.maxIntegrity());
                m.put("fuelPoints", core.fuel());
                m.put("capacity", core.capacity());
            }
            out.add(m);
        }
        return out;
    }
}
