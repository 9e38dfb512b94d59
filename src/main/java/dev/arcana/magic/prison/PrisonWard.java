package dev.arcana.magic.prison;

import dev.arcana.magic.server.EpOutput;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.shield.ShieldIndex;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** The ward that encloses a prison, and the core that holds it up. */
@EventBusSubscriber(modid = "arcana")
public final class PrisonWard {

    /** The barriers this file makes are keyed at sentinel positions, far outside any world. */
    static final int KEY_X = 32_000_000;

    /** The radius of the outermost ring. */
    public static final double OUTER = 7.0;

    /** Each fallen ring tucks the ward this much tighter. */
    public static final double STEP = 0.75;

    /** How high the core rises. */
    public static final double CORE_RISE = 3.2;

    /** Two percent of what a ward can hold, healed every second its prison stands empty. */
    public static final double HEAL = 0.02;

    /** Ticks between a core shattering and its prison opening. */
    public static final int OPENING = 60;


    /** When each broken prison finally opens. Keyed by keeper. */
    private static final Map<UUID, Long> OPENINGS = new HashMap<>();

    /** The core entity each prison has up, by keeper. */
    private static final Map<UUID, UUID> CORES = new HashMap<>();

    /** When each player last struck. */
    private static final Map<UUID, Long> SWINGS = new HashMap<>();

    /** Whether the barriers need rebuilding. */
    private static boolean stale = true;

    /** The weakest a blow's strength can be. */
    public static final double WEAKEST = 0.3;

    private PrisonWard() {}


    // the numbers

    /** How many sealed rings a ward holds, standing or not, by the keeper's EP. */
    public static int layers(long ep) {
        // Rings grow by one per tenfold EP above 100, from 1 to 6. EP 100 or less gives 1, EP 1000
        // gives 2, EP 10,000 gives 3, and EP 10,000,000 or more stays at 6.
        return (int) Math.clamp(1.0 + Math.floor(Math.log10(Math.max(100L, ep) / 100.0)), 1.0, 6.0);
    }

    /** How much of the ward each sealed ring can hold, before the next one gives. */
    public static double perLayer(long ep) {
        return 50.0 + 3.0 * Math.sqrt(Math.max(1L, ep));
    }

    /** All the damage a ward can take, standing and not. */
    public static double maximum(long ep) {
        return layers(ep) * perLayer(ep);
    }

    /** The heart's full health: thirty, and ten for every sealed ring. */
    public static float coreHealth(long ep) {
        return 30 + 10 * layers(ep);
    }

    /**
     * A blow's strength, by the EP of who struck against who holds.
     */
    public static double strength(long striker, long keeper) {
        // The EP ratio is softened by the 0.35 power, then held between 0.3 and 1.5. A striker
        // with 1/8 of the keeper's EP gives about 0.48, and one with 8 times the EP gives about
        // 2.07, which is cut to 1.5.
        return Math.clamp(Math.pow((double) Math.max(1L, striker) / Math.max(1L, keeper), 0.35), 0.3, 1.5);
    }

    /** A ward's radius, as this many sealed rings show. */
    public static double radius(int layers, int standing) {
        // Each fallen ring pulls the radius in by STEP. With 4 layers and 1 standing, the radius
        // is 7 − 0.75·3 = 4.75. With none standing it is 0, whatever the layer count.
        return standing <= 0 ? 0.0 : OUTER - STEP * (layers - standing);
    }


    // the arithmetic the rendering reads

    /**
     * A ward's health spread over its rings. A negative stored figure means full.
     */
    static double integrity(PrisonRealms.Cell cell) {
        double max = maximum(cell.ep);
        // The stored figure is held at the current maximum, so a stored ward still reads as full
        // or less if the keeper's EP drops.
        return cell.ward < 0 ? max : Math.min(cell.ward, max);
    }

    /** The rings standing. */
    static int standing(PrisonRealms.Cell cell) {
        double integrity = integrity(cell);
        if (integrity <= 1.0e-6) return 0;
        // Integrity is rounded up to whole rings, so a ring that is only partly sapped still
        // stands. The small epsilon keeps an exact multiple, such as 2 × perLayer, from rounding
        // up to one ring too many.
        return (int) Math.min(layers(cell.ep), Math.ceil(integrity / perLayer(cell.ep) - 1.0e-9));
    }

    /** How much of the top standing ring is left, as a 1 to 0 fraction. */
    static double layerFraction(PrisonRealms.Cell cell) {
        int standing = standing(cell);
        if (standing <= 0) return 0.0;
        // The fraction is the part of the top ring that is left. With perLayer 80 and integrity
        // 200, 3 rings stand and the fraction is (200 − 160)/80 = 0.5.
        return Math.clamp(
            (integrity(cell) - (standing - 1) * perLayer(cell.ep)) / perLayer(cell.ep), 0.0, 1.0);
    }

    /** The core's health, standing. */
    static float core(PrisonRealms.Cell cell) {
        float max = coreHealth(cell.ep);
        return cell.core < 0 ? max : (float) Math.min(cell.core, max);
    }


    // barriers

    /** The barrier id a cell's ward keys by. Sentinel coordinates, outside any world. */
    static long key(int index) {
        return BlockPos.asLong(KEY_X + index, 0, 0);
    }

    /** Whether a barrier key is a ward's sentinel key. */
    public static boolean isKey(long key) {
        int x = BlockPos.getX(key);
        // Any x within a million of KEY_X counts as a ward key, which leaves room for that many
        // cell indices before keys stop being recognised.
        return x >= KEY_X && x < KEY_X + 1_000_000;
    }

    /** The synthetic key marks a ward barrier apart from a real shield. */
    public static boolean isBarrier(ShieldIndex.Barrier barrier) {
        return isKey(barrier.core());
    }

    /** Only spectators pass through a ward. */
    public static boolean mayEnter(Entity e) {
        return e instanceof Player player && player.isSpectator();
    }

    /** Where a ward stands: over the core. */
    public static Vec3 center(PrisonCaves.Layout layout) {
        return layout.core();
    }

    /**
     * A keeper's ward as the rest of the magic reads it.
     *
     * 1 holding, 2 opening.
     */
    public static int state(MinecraftServer server, UUID keeper) {
        return OPENINGS.containsKey(keeper) ? 2 : 1;
    }

    /** Whether a ward is opening between its shattering and its release. */
    static boolean opening(UUID keeper) {
        return OPENINGS.containsKey(keeper);
    }


    // the barriers

    /**
     * Build a barrier for every standing ward from its stored damage, and hand the set to the shield
     * index.
     */
    static void rebuild(MinecraftServer server) {
        stale = false;
        ServerLevel realm = server.getLevel(PrisonRealms.DIMENSION);
        if (realm == null) return;
        ArrayList<ShieldIndex.Barrier> barriers = new ArrayList<>();
        for (var entry : PrisonRealms.cells(server).entrySet()) {
            PrisonRealms.Cell cell = entry.getValue();
            int standing = standing(cell);
            // An opening prison gets no barrier even while its rings still stand.
            if (standing <= 0 || OPENINGS.containsKey(entry.getKey())) continue;
            Vec3 center = center(cell.layout(realm));
            barriers.add(new ShieldIndex.Barrier(key(cell.index), entry.getKey(),
                center.x, center.y, center.z, radius(layers(cell.ep), standing), false));
        }
        ShieldIndex.prisonServer(PrisonRealms.DIMENSION, new ShieldIndex.Index(barriers));
    }

    /** A ward changed, so remind the tick. */
    static void changed() {
        stale = true;
    }


    // striking one

    /**
     * Something struck a ward: sap the rings, scaled by the strength of the nearest prisoner.
     *
     * @param contact the point of impact, or null to measure from the ward's centre
     * @param amount  the damage to the rings
     */
    public static void absorb(ServerLevel level, ShieldIndex.Barrier barrier, double amount, Vec3 contact) {
        UUID keeper = barrier.owner();
        PrisonRealms.Cell cell = keeper == null ? null : PrisonRealms.cell(level.getServer(), keeper);
        if (cell == null || amount <= 0) return;
        ServerPlayer striker = striker(level, keeper, contact != null ? contact
            : new Vec3(barrier.x(), barrier.y(), barrier.z()));
        // the nearest prisoner's EP stands for the striker's, or the keeper's own when none is there
        long ep = striker != null ? EpOutput.shown(striker) : cell.ep;
        strike(level, keeper, cell, amount * strength(ep, cell.ep), contact);
    }

    /** Something touched a ward: show it on the surface where it touched. */
    public static void touched(ServerLevel level, ShieldIndex.Barrier barrier, Vec3 point, float strength) {
        if (point == null) return;
        event(level.getServer(), barrier.owner(), surface(barrier, point), 0, Math.min(1f, strength));
    }


    // your own hand

    /**
     * A prisoner's swing at their prison's ward, struck where their look meets it within reach.
     */
    static void swing(ServerPlayer player) {
        PrisonRealms.Prison prison = PrisonRealms.prisonOf(player);
        PrisonRealms.Cell cell = prison == null ? null : PrisonRealms.cell(player.server, prison.keeper());
        if (cell == null || OPENINGS.containsKey(prison.keeper())) return;
        if (player.isSpectator() || !player.isAlive()) return;

        long now = player.serverLevel().getGameTime();
        Long last = SWINGS.get(player.getUUID());
        // Swings by one player closer than 4 game ticks apart are dropped.
        if (last != null && now - last < 4) return;

        int standing = standing(cell);
        if (standing <= 0) return;
        Vec3 center = center(prison.layout());
        double radius = radius(layers(cell.ep), standing);

        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        double t = enter(eye, look, center, radius);
        double reach = player.entityInteractionRange() + 0.75;
        if (t < 0 || t > reach) return;
        Vec3 at = eye.add(look.scale(t));

        // a block between you and the ward stops the blow
        if (player.level().clip(new ClipContext(eye, at, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
            player)).getType() != HitResult.Type.MISS) return;

        SWINGS.put(player.getUUID(), now);

        // the swing's own charge out of vanilla's cooldown, so a winding-up swing still counts
        float charge = player.getAttackStrengthScale(0.5f);
        player.resetAttackStrengthTicker();

        // Damage runs from 20% of attack damage at zero charge to 100% at full charge. At half
        // charge it is 0.2 + 0.8·0.25 = 0.4.
        double damage = player.getAttributeValue(Attributes.ATTACK_DAMAGE)
            * (0.2 + 0.8 * charge * charge);
        if (damage <= 0) return;
        strike(player.serverLevel(), prison.keeper(), cell,
            damage * strength(EpOutput.shown(player), cell.ep), at);
    }

    /** The near entry of a ray against a sphere, or -1 for a miss. */
    static double enter(Vec3 origin, Vec3 direction, Vec3 center, double radius) {
        Vec3 offset = origin.subtract(center);
        double projection = offset.dot(direction);
        double constant = offset.lengthSqr() - radius * radius;
        // An eye already inside the sphere yields no entry, so a prisoner inside their own ward
        // can't strike it by swinging.
        if (constant <= 0) return -1.0; // origin inside
        double discriminant = projection * projection - constant;
        if (discriminant < 0) return -1.0;
        // This is the nearer root. A negative one means the sphere lies behind the ray.
        double t = -projection - Math.sqrt(discriminant);
        return t >= 0 ? t : -1.0;
    }

    private static Vec3 surface(ShieldIndex.Barrier barrier, Vec3 point) {
        Vec3 center = new Vec3(barrier.x(), barrier.y(), barrier.z());
        Vec3 out = point.subtract(center);
        // A point at the centre has no direction, so straight up on the sphere is used instead.
        if (out.lengthSqr() < 1.0e-6) return center.add(0, barrier.radius(), 0);
        return center.add(out.normalize().scale(barrier.radius()));
    }

    /** The prisoner of this keeper nearest the blow. */
    private static ServerPlayer striker(ServerLevel level, UUID keeper, Vec3 point) {
        ServerPlayer best = null;
        double nearest = Double.MAX_VALUE;
        for (ServerPlayer player : level.players()) {
            PrisonRealms.Prison prison = PrisonRealms.prisonOf(player);
            if (prison == null || !prison.keeper().equals(keeper)) continue;
            double d = player.distanceToSqr(point);
            if (d < nearest) { nearest = d; best = player; }
        }
        return best;
    }


    // the blow itself

    /**
     * Spend damage from the rings, show the hit, and announce every ring that falls.
     */
    static void strike(ServerLevel level, UUID keeper, PrisonRealms.Cell cell, double amount, Vec3 at) {
        if (amount <= 0 || OPENINGS.containsKey(keeper)) return;
        int before = standing(cell);
        if (before <= 0) return;

        // Clamped at zero, so overkill never stores a negative figure, which would read as "full".
        cell.ward = Math.max(0.0, integrity(cell) - amount);
        PrisonRealms.changed(level.getServer());
        int after = standing(cell);

        Vec3 center = center(cell.layout(level));
        Vec3 point = at != null ? at : center.add(0, OUTER, 0);
        // Hit strength is four times the share of one ring that the blow takes, held between 0.25
        // and 1. A blow of a quarter ring or more shows at full strength.
        event(level.getServer(), keeper, point, 0, (float) Math.clamp(amount / perLayer(cell.ep) * 4.0, 0.25, 1.0));
        sound(level, point, "prison_ward_hit", 0.9f, 0.75f + level.random.nextFloat() * 0.2f);

        if (after < before) {
            // the radius moved, so the barrier has to
            changed();
            // One ring-fall event is sent for each ring lost, from the highest down, so a single
            // heavy blow can announce several.
            for (int layer = before; layer > after; layer--) {
                event(level.getServer(), keeper, center, 1, layer);
            }
            sound(level, center, "prison_ward_break", 2.0f, after == 0 ? 0.5f : 0.7f);
            if (after == 0) {
                tell(level.getServer(), keeper, ArcanaText.tr("arcana.prison.ward.fallen"));
            }
        }
        PrisonElevator.retell(level.getServer(), keeper);
    }


    // the core

    /** The core was wounded: store its health on the cell. */
    static void wounded(PrisonCore core) {
        PrisonRealms.Cell cell = PrisonRealms.cell(core.getServer(), core.keeper());
        if (cell == null) return;
        cell.core = Math.max(0f, core.getHealth());
        PrisonRealms.changed(core.getServer());
        event(core.getServer(), core.keeper(), core.position().add(0, 0.7, 0), 2, 1);
        PrisonElevator.retell(core.getServer(), core.keeper());
    }

    /** The core shattered. The prison opens, and everyone inside learns so. */
    static void shattered(PrisonCore core) {
        MinecraftServer server = core.getServer();
        UUID keeper = core.keeper();
        // Only the first shattering schedules an opening. Later calls while it is pending change
        // nothing.
        if (server == null || keeper == null || OPENINGS.containsKey(keeper)) return;
        // The deadline uses overworld game time, the same clock step reads.
        OPENINGS.put(keeper, server.overworld().getGameTime() + OPENING);
        changed();
        event(server, keeper, core.position().add(0, 0.7, 0), 3, 1);
        tell(server, keeper, ArcanaText.tr("arcana.prison.ward.core_shatters"));
        ServerPlayer owner = server.getPlayerList().getPlayer(keeper);
        if (owner != null) {
            MagicServer.notice(owner, "INFO", ArcanaText.tr("arcana.prison.ward.core_broken"));
        }
        PrisonElevator.retell(server, keeper);
    }

    /** Free every prisoner, reset the ward and core, and remove the core entity. */
    private static void open(MinecraftServer server, UUID keeper) {
        // Removed first, so the barrier rebuild and the other checks treat this prison as holding
        // again.
        OPENINGS.remove(keeper);
        int freed = PrisonRealms.freeAll(server, keeper);

        PrisonRealms.Cell cell = PrisonRealms.cell(server, keeper);
        if (cell != null) {
            // −1 marks both ward and core as full for the next keeper's stay.
            cell.ward = -1;
            cell.core = -1;
            PrisonRealms.changed(server);
        }
        ServerLevel realm = server.getLevel(PrisonRealms.DIMENSION);
        UUID id = CORES.remove(keeper);
        if (realm != null && id != null && realm.getEntity(id) instanceof PrisonCore core) core.discard();
        changed();

        ServerPlayer owner = server.getPlayerList().getPlayer(keeper);
        if (owner != null) {
            MagicServer.notice(owner, "INFO", ArcanaText.plural("arcana.prison.ward.broken_open", freed));
        }
    }


    // the tick

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        Guard.run("Prison ward", () -> step(server));
    }

    private static void step(MinecraftServer server) {
        long now = server.overworld().getGameTime();

        // The loop runs over a copy, because open removes entries from OPENINGS.
        for (var entry : new ArrayList<>(OPENINGS.entrySet())) {
            if (now >= entry.getValue()) open(server, entry.getKey());
        }
        // Opening runs before the rebuild, so a prison opened this tick loses its barrier in the
        // same tick.
        if (stale) rebuild(server);
        // Core upkeep and expulsion run every 10 ticks, and healing every 20, both at phase 3.
        if (now % 10 != 3) return;

        ServerLevel realm = server.getLevel(PrisonRealms.DIMENSION);
        if (realm == null) return;

        // which prisons have someone in them, read once for both sweeps
        Set<UUID> occupied = new HashSet<>();
        for (ServerPlayer player : realm.players()) {
            PrisonRealms.Prison prison = PrisonRealms.prisonOf(player);
            if (prison != null) occupied.add(prison.keeper());
        }

        // a core up for every prison with someone in it
        for (UUID keeper : occupied) {
            if (OPENINGS.containsKey(keeper)) continue;
            summon(realm, keeper);
        }

        // anyone inside a standing ward is thrown back out
        for (ServerPlayer player : realm.players()) {
            expel(player);
        }

        if (now % 20 != 3) return;
        for (var entry : PrisonRealms.cells(server).entrySet()) {
            PrisonRealms.Cell cell = entry.getValue();
            if (OPENINGS.containsKey(entry.getKey())) continue;

            // a core at zero health opens its prison
            if (cell.core == 0.0) {
                OPENINGS.put(entry.getKey(), now + OPENING);
                changed();
                continue;
            }
            // wards heal only while their prison stands empty
            if (occupied.contains(entry.getKey())) continue;

            // A negative stored figure means full and needs no healing.
            boolean hurt = (cell.ward >= 0 && cell.ward < maximum(cell.ep))
                || (cell.core >= 0 && cell.core < coreHealth(cell.ep));
            if (!hurt) continue;

            int before = standing(cell);
            // Each pass adds 2% of the maximum. From empty, a ward takes 50 passes to refill,
            // which is 1000 ticks.
            cell.ward = Math.min(maximum(cell.ep), integrity(cell) + HEAL * maximum(cell.ep));
            // at full the stored figures clear back to the full marker
            if (cell.ward >= maximum(cell.ep)) {
                cell.ward = -1;
                // The core is reset to full together with the ward, even though only the ward
                // heals step by step.
                cell.core = -1;
            }
            PrisonRealms.changed(server);
            // A rebuild is asked for only when the ring count, and so the radius, changed.
            if (standing(cell) != before) changed();
        }
    }

    /** A player inside a standing ward, pushed out past its edge. */
    private static void expel(ServerPlayer player) {
        PrisonRealms.Prison prison = PrisonRealms.prisonOf(player);
        PrisonRealms.Cell cell = prison == null || player.isSpectator()
            ? null : PrisonRealms.cell(player.server, prison.keeper());
        if (cell == null || OPENINGS.containsKey(prison.keeper())) return;

        int standing = standing(cell);
        if (standing <= 0) return;
        Vec3 center = center(prison.layout());
        double radius = radius(layers(cell.ep), standing);

        // measured at the middle of the body
        Vec3 body = player.position().add(0, player.getBbHeight() * 0.5, 0);
        Vec3 out = new Vec3(body.x - center.x, 0, body.z - center.z);
        // The check uses full 3D distance, but the push is horizontal only.
        if (body.distanceToSqr(center) >= radius * radius) return;
        // A player standing right on the axis is sent opposite the layout's outward direction.
        out = out.lengthSqr() < 1.0e-4 ? prison.layout().outward().scale(-1) : out.normalize();

        // The player is placed 0.8 beyond the edge, at a height of at least 151.
        double shove = radius + 0.8;
        Vec3 at = new Vec3(center.x + out.x * shove,
            Math.max(player.getY(), 151.0), center.z + out.z * shove);
        player.connection.teleport(at.x, at.y, at.z, player.getYRot(), player.getXRot());
        player.setDeltaMovement(out.scale(0.3));
        // This forces the new velocity to be sent to the client.
        player.hurtMarked = true;

        event(player.server, prison.keeper(), center.add(out.scale(radius)), 0, 1);
    }

    /** Put a core up for a keeper's prison, if none is alive. */
    private static void summon(ServerLevel realm, UUID keeper) {
        PrisonRealms.Cell cell = PrisonRealms.cell(realm.getServer(), keeper);
        if (cell == null) return;

        UUID id = CORES.get(keeper);
        // A live core is left alone. A dead, missing or unloaded one is replaced.
        if (id != null && realm.getEntity(id) instanceof PrisonCore core && core.isAlive()) return;

        Vec3 at = center(cell.layout(realm));
        // No core is spawned into an unloaded chunk. The next pass tries again.
        if (!realm.isLoaded(net.minecraft.core.BlockPos.containing(at))) return;

        PrisonCore created = PrisonCore.create(realm, keeper, at,
            coreHealth(cell.ep), core(cell), cell.color);
        if (realm.addFreshEntity(created)) CORES.put(keeper, created.getUUID());
    }


    // what the clients draw

    /**
     * One keeper's picture: layers, standing, how far along the top one is, and the heart's health
     * as a fraction.
     */
    static double[] picture(MinecraftServer server, UUID keeper) {
        PrisonRealms.Cell cell = PrisonRealms.cell(server, keeper);
        // A keeper with no cell reads as one full ring and a full core.
        if (cell == null) return new double[] {1, 1, 1, 1};
        return new double[] {
            layers(cell.ep),
            OPENINGS.containsKey(keeper) ? 0 : standing(cell),
            layerFraction(cell),
            core(cell) / coreHealth(cell.ep)
        };
    }

    /**
     * The barrier key of a keeper's ward. 0 means the keeper has no cell.
     */
    static long wallKey(MinecraftServer server, UUID keeper) {
        PrisonRealms.Cell cell = PrisonRealms.cell(server, keeper);
        // The keeper has no cell here, so 0 serves as the no-cell answer.
        return cell == null ? 0L : key(cell.index);
    }

    /** Tell every prisoner of this keeper what happened on the ward. */
    private static void event(MinecraftServer server, UUID keeper, Vec3 at, int kind, float strength) {
        if (server == null || keeper == null) return;
        PrisonPackets.WardEvent packet = new PrisonPackets.WardEvent(at, kind, strength);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PrisonRealms.Prison prison = PrisonRealms.prisonOf(player);
            if (prison == null || !prison.keeper().equals(keeper)) continue;
            PacketDistributor.sendToPlayer(player, packet);
        }
    }

    private static void tell(MinecraftServer server, UUID keeper, Component message) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PrisonRealms.Prison prison = PrisonRealms.prisonOf(player);
            if (prison != null && prison.keeper().equals(keeper)) {
                player.displayClientMessage(message, true);
            }
        }
    }

    private static void sound(ServerLevel level, Vec3 at, String name, float volume, float pitch) {
        SoundEvent sound = PrisonChains.sound(name);
        if (sound != null) level.playSound(null, at.x, at.y, at.z, sound, SoundSource.HOSTILE, volume, pitch);
    }


    // lifecycle

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // rebuild the barriers on the first tick
        stale = true;
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        OPENINGS.clear();
        CORES.clear();
        SWINGS.clear();
        stale = true;
    }
}
