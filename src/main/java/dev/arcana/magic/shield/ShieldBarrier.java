package dev.arcana.magic.shield;

import dev.arcana.magic.arts.bulwark.BulwarkWall;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.prison.PrisonWard;
import dev.arcana.magic.progression.AncientRuins;
import dev.arcana.util.Guard;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.MinecartTNT;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Keeps entities on their allowed side of protection shields. Moves are clipped on both client
 * and server; crossings by players and creatures that still get through are reverted afterwards.
 *
 * <p>An allowed driver escorts its passengers across; players and enemies riding along are
 * judged on their own. Projectile ownership uses {@link ProtectionShields}.</p>
 */
@EventBusSubscriber(modid = "arcana")
public final class ShieldBarrier {
    private ShieldBarrier() {}

    /** Admission for an entity that is not leaving the barrier. */
    static boolean allowed(ShieldIndex.Barrier barrier, Entity entity, MinecraftServer server) {
        return allowed(barrier, entity, server, false);
    }

    /**
     * The single admission definition:
     * <ul>
     * <li>players pass when allied with the barrier, and every spectator passes;</li>
     * <li>servants follow their owner, or a player riding or leashing them;</li>
     * <li>a projectile or traceable entity belongs to its owner;</li>
     * <li>loose items, experience and everything else pass.</li>
     * </ul>
     */
    static boolean allowed(ShieldIndex.Barrier barrier, Entity subject, MinecraftServer server, boolean outward) {
        if (subject == null) {
            return false;
        }
        // The ward admits only its captives; anyone may leave.
        if (PrisonWard.isBarrier(barrier)) {
            return outward || PrisonWard.mayEnter(subject);
        }
        // A wall bars entry only, never leaving.
        if (BulwarkWall.isBarrier(barrier)) {
            return outward || BulwarkWall.mayEnter(server, barrier, subject);
        }
        // Layers never stop anyone leaving.
        if (outward && ShieldLayers.isLayer(barrier)) {
            return true;
        }
        // Ruin domes decide passage themselves.
        if (AncientRuins.isBarrier(barrier)) {
            return AncientRuins.mayPass(barrier, subject, outward);
        }
        if (subject instanceof MinecartTNT) {
            // TNT carts may only leave.
            return outward;
        }
        // Unowned primed TNT may only leave.
        if (subject instanceof PrimedTnt tnt && tnt.getOwner() == null) {
            return outward;
        }
        if (subject instanceof Player player) {
            return player.isSpectator() || ProtectionShields.allied(server, barrier, player.getUUID());
        }
        if (subject instanceof LivingEntity living) {
            UUID owner = PartyService.ownerId(living);
            if (owner != null) {
                return ProtectionShields.allied(server, barrier, owner);
            }
            // A player rider that is refused does not end the check; a player leash holder may
            // still admit the creature.
            if (living.getControllingPassenger() instanceof Player rider && allowed(barrier, rider, server, outward)) {
                return true;
            }
            if (living instanceof Leashable leashed && leashed.getLeashHolder() instanceof Player holder) {
                return allowed(barrier, holder, server, outward);
            }
            return false;
        }
        // Loose items and experience pass; projectiles and traceable entities follow their owner.
        if (subject instanceof ItemEntity || subject instanceof ExperienceOrb) {
            return true;
        }
        if (subject instanceof Projectile projectile) {
            return ProtectionShields.allied(server, barrier, ProtectionShields.ownerOf(projectile));
        }
        if (subject instanceof TraceableEntity traceable && traceable.getOwner() != null) {
            return ProtectionShields.allied(server, barrier, ProtectionShields.ownerOf(traceable.getOwner()));
        }
        return true;
    }
    /**
     * A mover and all of its passengers are evaluated as one body.
     */
    private static boolean passes(ShieldIndex.Barrier barrier, Entity mover, MinecraftServer server, boolean outward) {
        // Only a player driver can escort passengers, and only when that driver is itself
        // admitted.
        boolean driverOut = mover.getControllingPassenger() instanceof Player driver
                && allowed(barrier, driver, server, outward);
        for (Entity entity : mover.getSelfAndPassengers().toList()) {
            if (!allowed(barrier, entity, server, outward)) {
                // An allowed driver escorts its passengers, but never players or enemies.
                if (!driverOut || entity instanceof Player || entity instanceof Enemy) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Client-side passage test. A mover whose centre is already inside a ruin, wall, ward or layer
     * barrier keeps moving freely; otherwise a player (or a player-driven mount) passes only an
     * allied barrier, as a spectator, or a ruin while in creative mode.
     */
    private static boolean passesHere(ShieldIndex.Barrier barrier, Entity mover) {
        Player player = mover instanceof Player body ? body
                : mover.getControllingPassenger() instanceof Player rider ? rider : null;
        if ((AncientRuins.isBarrier(barrier) || BulwarkWall.isBarrier(barrier) || PrisonWard.isBarrier(barrier)
                        || ShieldLayers.isLayer(barrier))
                && barrier.inside(mover.getX(), mover.getY() + mover.getBbHeight() * 0.5, mover.getZ())) {
            return true;
        }
        return player == null || barrier.allied() || player.isSpectator()
                || AncientRuins.isBarrier(barrier) && player.isCreative();
    }

    // ---- dome clipping -----------------------------------------------------

    /**
     * Clips a requested move against every nearby barrier the entity may not pass, measured from
     * the centre of its bounding box.
     */
    public static Vec3 constrain(Entity entity, Vec3 wanted) {
        ShieldIndex.Index index = ShieldIndex.of(entity.level());
        if (index.isEmpty() || wanted.lengthSqr() < 1.0e-12) {
            return wanted;
        }
        // Projectiles and falling blocks are never clipped.
        if (entity instanceof Projectile
                || entity instanceof FallingBlockEntity) {
            return wanted;
        }
        boolean remote = entity.level().isClientSide();
        // On the client, only locally controlled entities are clipped.
        if (remote && !entity.isControlledByLocalInstance()) {
            return wanted;
        }
        AABB box = entity.getBoundingBox();
        double hx = box.getXsize() * 0.5;
        double hy = box.getYsize() * 0.5;
        double hz = box.getZsize() * 0.5;
        double cx = box.minX + hx;
        double cy = box.minY + hy;
        double cz = box.minZ + hz;
        ShieldIndex.Barrier[] near = index.near(cx, cz);
        if (near.length == 0) {
            return wanted;
        }
        // Skip barriers whose shell is out of reach of the box and this move.
        double reach = hx + hy + hz + Math.abs(wanted.x) + Math.abs(wanted.y) + Math.abs(wanted.z) + 0.05;
        Vec3[] applied = {wanted};
        for (ShieldIndex.Barrier barrier : near) {
            double dx = cx - barrier.x();
            double dy = cy - barrier.y();
            double dz = cz - barrier.z();
            double d2 = dx * dx + dy * dy + dz * dz;
            double near2 = barrier.radius() + reach;
            double far2 = barrier.radius() - reach;
            // The two radii bound a spherical shell around the barrier's surface; a box whose
            // centre lies farther out than radius plus reach, or deeper in than radius minus
            // reach, cannot touch the shell this move. With radius 10 and reach 1.5, only centres
            // between 8.5 and 11.5 from the barrier's centre are checked.
            if (d2 > near2 * near2 || far2 > 0.0 && d2 < far2 * far2) {
                continue;
            }
            // Near a ruin shell, an admitted survival player moving inward is slowed horizontally.
            if (AncientRuins.isBarrier(barrier)
                    && entity instanceof Player entrant
                    && !entrant.isCreative()
                    && !entrant.isSpectator()
                    && Math.abs(Math.sqrt(d2) - barrier.radius()) < 0.65
                    && (remote ? barrier.allied() : allowed(barrier, entity, entity.getServer(), false))) {
                double radialDistance = Math.sqrt(d2);
                // Radial component of the move; negative means the move points toward the
                // barrier's centre.
                double outward = (applied[0].x * dx + applied[0].y * dy + applied[0].z * dz) / Math.max(0.001, radialDistance);
                if (outward < 0.0) {
                    // Only horizontal speed is scaled by 0.78, so falling and jumping are
                    // unchanged.
                    applied[0] = new Vec3(applied[0].x * 0.78, applied[0].y, applied[0].z * 0.78);
                }
            }
            if (remote) {
                // Client-side prediction of the server's clip.
                final ShieldIndex.Barrier mine = barrier;
                Guard.run("Protection Shield (barrier) (client)", () -> {
                    if (!passesHere(mine, entity)) {
                        applied[0] = clip(mine, dx, dy, dz, hx, hy, hz, applied[0]);
                    }
                });
            } else {
                // If the rule fails, the move is stopped entirely.
                MinecraftServer server = entity.getServer();
                final ShieldIndex.Barrier legal = barrier;
                Guard.rule("Protection Shield (barrier)",
                        () -> {
                            // The side is taken from the box centre, so a centre strictly inside
                            // the radius is judged as leaving and one on or outside it as
                            // entering.
                            if (!passes(legal, entity, server, d2 < legal.radius() * legal.radius())) {
                                applied[0] = clip(legal, dx, dy, dz, hx, hy, hz, applied[0]);
                            }
                        },
                        () -> applied[0] = Vec3.ZERO);
            }
        }
        return applied[0];
    }

    /** Clips a move so the box stays on its current side of one barrier's shell. */
    static Vec3 clip(ShieldIndex.Barrier barrier, double cx, double cy, double cz, double hx, double hy, double hz, Vec3 wanted) {
        double radius = barrier.radius();
        double dist0 = Math.sqrt(cx * cx + cy * cy + cz * cz);
        boolean outward = dist0 >= radius;
        double px = cx + wanted.x;
        double py = cy + wanted.y;
        double pz = cz + wanted.z;
        double plen = Math.sqrt(px * px + py * py + pz * pz);
        // The move ends at the barrier's centre: allowed from inside, stopped from outside.
        if (plen < 1.0e-7) {
            return outward ? Vec3.ZERO : wanted;
        }
        // Half-extent of the box along the direction of the end point.
        double ux = px / plen;
        double uy = py / plen;
        double uz = pz / plen;
        double support = hx * Math.abs(ux) + hy * Math.abs(uy) + hz * Math.abs(uz);
        // The allowed radius is pushed out or in by the box's half-extent toward the end point,
        // but never beyond where the centre already is, so a box already overlapping the shell is
        // not pushed further.
        double k = outward ? Math.min(radius + support, dist0) : Math.max(radius - support, dist0);
        if (outward ? plen >= k : plen <= k) {
            // The end point is on the allowed side, but a move from outside may still dip
            // through the shell on the way; it is then cut at the entry point.
            return outward && dips(cx, cy, cz, wanted, k)
                    ? wanted.scale(Math.max(0.0, enter(cx, cy, cz, wanted, k) - 1.0e-4))
                    : wanted;
        }
        double rxz2 = k * k - py * py;
        // Sliding horizontally keeps a mostly sideways move along the shell; below 0.7 the end
        // point is far enough from the poles for a horizontal circle at that height to exist.
        if (Math.abs(uy) < 0.7 && rxz2 > 1.0e-6) {
            // Keep the end point's height and slide horizontally onto the allowed radius.
            double rxz = Math.sqrt(rxz2);
            double plan = Math.sqrt(px * px + pz * pz);
            double s = plan < 1.0e-7 ? 1.0 : rxz / plan;
            return new Vec3(px * s - cx, py - cy, pz * s - cz);
        }
        // Near the poles, scale the end point radially onto the allowed radius.
        double s = k / plen;
        return new Vec3(px * s - cx, py * s - cy, pz * s - cz);
    }

    /** Whether the move's path comes closer to the barrier's centre than {@code k}. */
    private static boolean dips(double cx, double cy, double cz, Vec3 wanted, double k) {
        double t2 = wanted.lengthSqr();
        if (t2 < 1.0e-12) {
            return false;
        }
        // Parameter of the point on the move segment closest to the barrier's centre, clamped to
        // the segment.
        double t = Math.clamp(-(cx * wanted.x + cy * wanted.y + cz * wanted.z) / t2, 0.0, 1.0);
        double qx = cx + wanted.x * t;
        double qy = cy + wanted.y * t;
        double qz = cz + wanted.z * t;
        return qx * qx + qy * qy + qz * qz < k * k;
    }

    /** Earliest fraction of the move at which it meets the sphere of radius {@code k}. */
    private static double enter(double cx, double cy, double cz, Vec3 wanted, double k) {
        double a = wanted.lengthSqr();
        double b = cx * wanted.x + cy * wanted.y + cz * wanted.z;
        double c = cx * cx + cy * cy + cz * cz - k * k;
        double disc = b * b - a * c;
        // With no real root the path never meets the sphere, so the whole move is kept.
        return disc < 0.0 ? 1.0 : Math.clamp((-b - Math.sqrt(disc)) / a, 0.0, 1.0);
    }

    /** Centre of an entity's box for a given feet position. */
    private static Vec3 centre(Entity entity, Vec3 origin) {
        return origin.add(0.0, entity.getBbHeight() * 0.5, 0.0);
    }

    /**
     * First barrier whose boundary the mover's centre crosses between two positions and which
     * refuses the mover, or {@code null}.
     */
    private static ShieldIndex.Barrier crossed(ServerLevel level, Entity entity, Vec3 before, Vec3 after) {
        ShieldIndex.Index index = ShieldIndex.of(level);
        if (index.isEmpty()) {
            return null;
        }
        Vec3 from = centre(entity, before);
        Vec3 to = centre(entity, after);
        // Barriers near either end of the move.
        for (ShieldIndex.Barrier[] near : new ShieldIndex.Barrier[][] {
                index.near(from.x, from.z), index.near(to.x, to.z)}) {
            for (ShieldIndex.Barrier barrier : near) {
                boolean barrierFrom = barrier.inside(from.x, from.y, from.z);
                boolean barrierTo = barrier.inside(to.x, to.y, to.z);
                if (barrierFrom == barrierTo) {
                    continue;
                }
                // Passing from inside to outside is judged as leaving, the other way as entering.
                if (!passes(barrier, entity, level.getServer(), barrierFrom)) {
                    return barrier;
                }
            }
        }
        return null;
    }

    // ---- players -----------------------------------------------------------

    /** Checks every player once per server tick. */
    @SubscribeEvent
    public static void players(ServerTickEvent.Post event) {
        var players = event.getServer().getPlayerList().getPlayers();
        // Each player is checked once per tick; if the rule fails, the tick's check is skipped
        // without any other effect.
        Guard.rule("Protection Shield (barrier)", () -> players.forEach(ShieldBarrier::hold), () -> {});
    }

    /** Last accepted position of a player's root vehicle, with its dimension. */
    private record Last(ResourceKey<Level> dimension, Vec3 position) {}

    private static final Map<UUID, Last> last = new HashMap<>();
    /** Players whose next check is skipped once, after a jump no movement explains
     *  (respawn, dimension change, being settled outside a dome). */
    private static final Set<UUID> forgiven = new HashSet<>();

    /** Runs the barrier check right after a player's movement. */
    public static void afterMove(ServerPlayer player) {
        // Nothing is recorded when the level has no barriers, so the last position is left
        // unchanged.
        if (ShieldIndex.of(player.level()).isEmpty()) {
            return;
        }
        Guard.rule("Protection Shield (barrier)", () -> hold(player), () -> {});
    }

    /**
     * Checks the player's root vehicle with all its passengers between the last accepted position
     * and now, and puts it back if it crossed a barrier that refuses it.
     */
    private static void hold(ServerPlayer player) {
        Entity mover = player.getRootVehicle();
        Vec3 pos = mover.position();
        var dimension = player.level().dimension();
        Last prev = last.get(player.getUUID());
        // Any of these cases only re-bases the last accepted position; the forgiven entry is
        // removed here, so it is spent by exactly one check.
        if (prev == null || prev.dimension != dimension || forgiven.remove(player.getUUID()) || !player.isAlive()) {
            last.put(player.getUUID(), new Last(dimension, pos));
            return;
        }
        Vec3 before = prev.position;
        ShieldIndex.Barrier barrier = crossed(player.serverLevel(), mover, before, pos);
        if (barrier == null) {
            last.put(player.getUUID(), new Last(dimension, pos));
            return;
        }
        // Put the mover back where it was last accepted.
        var back = before;
        if (mover == player) {
            // Rotation is marked relative so only the position is reset and the player's view is
            // kept.
            ShieldTravel.correct(() -> player.connection.teleport(back.x, back.y, back.z, player.getYRot(), player.getXRot(), EnumSet.of(
                    RelativeMovement.Y_ROT,
                    RelativeMovement.X_ROT)));
        } else {
            // A vehicle is moved on the server and its position sent to the driving client.
            mover.absMoveTo(back.x, back.y, back.z, mover.getYRot(), mover.getXRot());
            // The driving client controls the vehicle, so it must be told the corrected position
            // or it would keep its own.
            player.connection.send(new ClientboundMoveVehiclePacket(mover));
        }
        mover.setDeltaMovement(Vec3.ZERO);
        ProtectionShields.ripple(player.serverLevel(), barrier, centre(mover, pos), 0.35F, (byte) 3);
    }

    /**
     * Non-player entities send no movement packets, so their crossings are checked after their
     * server tick and undone. Projectiles and falling blocks are excluded.
     */
    @SubscribeEvent
    public static void creatures(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (entity instanceof Player || entity instanceof Projectile
                || entity instanceof FallingBlockEntity) {
            return;
        }
        Entity subject = entity;
        if (!(subject.level() instanceof ServerLevel level) || ShieldIndex.of(level).isEmpty() || subject.isRemoved()) {
            return;
        }
        Guard.rule("Protection Shield (barrier)", () -> {
        // The previous tick position is where the entity is put back, so a refused crossing undoes
        // exactly this tick's movement.
        Vec3 from = new Vec3(subject.xo, subject.yo, subject.zo);
        Vec3 to = subject.position();
        // A squared distance under 1.0e-10 is treated as no movement.
        if (from.distanceToSqr(to) < 1.0e-10) {
            return;
        }
        ShieldIndex.Barrier barrier = crossed(level, entity, from, to);
        if (barrier == null) {
            return;
        }
        entity.setPos(from);
        entity.setDeltaMovement(Vec3.ZERO);
        ProtectionShields.ripple(level, barrier, centre(entity, to), 0.3F, (byte) 3);
        }, () -> {});
    }

    // ---- teleports and silent repositioning --------------------------------

    /**
     * Cancels teleports that the shield travel rules refuse or that cross a barrier refusing the
     * traveller. A projectile's teleport is judged for its owner.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void teleport(EntityTeleportEvent event) {
        var event_entity = event.getEntity();
        if (!(event_entity.level() instanceof ServerLevel level) || ShieldIndex.of(level).isEmpty()) {
            return;
        }
        // An owned projectile's teleport is judged by its owner's admission; an unowned one is
        // judged as itself.
        Entity teleporter = event_entity instanceof Projectile projectile && projectile.getOwner() != null
                ? projectile.getOwner()
                : event_entity;
        Guard.rule("Protection Shield (barrier)",
                () -> {
                    Vec3 destination = event.getTarget();
                    Vec3 origin = new Vec3(event.getPrev().x, event.getPrev().y, event.getPrev().z);
                    if (!ShieldTravel.permits(teleporter, level, destination.x, destination.y, destination.z)
                        || crossed(level, teleporter, origin, destination) != null) {
                    event.setCanceled(true);
                }
                },
                () -> event.setCanceled(true));
    }

    /** A respawned player is moved out of any dome that bars them; the jump is not judged. */
    @SubscribeEvent
    public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            forgiven.add(player.getUUID());
            Guard.rule("Protection Shield (barrier)", () -> eject(player), () -> {});
        }
    }

    /** A player arriving in another dimension is treated like a respawn. */
    @SubscribeEvent
    public static void arrived(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            forgiven.add(player.getUUID());
            Guard.rule("Protection Shield (barrier)", () -> eject(player), () -> {});
        }
    }

    /** Domes may change while a player is offline, so a joining player is checked again. */
    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Guard.rule("Protection Shield (barrier)", () -> eject(player), () -> {});
        }
    }

    /** Moves the player out of any dome that bars them. */
    static void settle(ServerPlayer player) {
        Guard.rule("Protection Shield (barrier)", () -> eject(player), () -> {});
    }

    /**
     * Teleports the player to the first free, admitted spot outside a dome that contains and bars
     * them, searching outward from the dome's centre. Walls, wards and layers are skipped.
     */
    private static void eject(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 at = player.getBoundingBox().getCenter();
        final double EPS = 0.001;
        final int MAX_CHUNK_LOADS = 6;
        int chunkLoads = 0;
        for (ShieldIndex.Barrier domes : ShieldIndex.of(level).near(at.x, at.z)) {
            if (domes.inside(at.x, at.y, at.z)
                    && !BulwarkWall.isBarrier(domes)
                    && !PrisonWard.isBarrier(domes)
                    && !ShieldLayers.isLayer(domes)
                    && !allowed(domes, player, level.getServer())) {
                // Horizontal bearing from the dome's centre to the player.
                double ux = at.x - domes.x();
                double uz = at.z - domes.z();
                double len = Math.sqrt(ux * ux + uz * uz);
                if (len < EPS) {
                    ux = 1;
                    uz = 0;
                    len = 1;
                }
                ux /= len;
                uz /= len;
                for (int k = 0; k < 24; k++) {
                    // Walk outward, fanning alternately to either side of the bearing.
                    double reach = domes.radius() + 2.0 + k * 2;
                    // Angles for k = 0, 1, 2, 3, 4 are 0, 0, +0.15, -0.15, +0.3 radians, so each
                    // side is tried in turn while the radius grows by 2 per step.
                    double ang = ((k % 2 == 0) ? 1 : -1) * (k / 2) * 0.15;
                    double jx = ux * Math.cos(ang) - uz * Math.sin(ang);
                    double jz = ux * Math.sin(ang) + uz * Math.cos(ang);
                    // Candidate columns start 2 blocks beyond the shell, and after 24 steps reach
                    // radius plus 48.
                    int x = (int) Math.floor(domes.x() + jx * reach);
                    int z = (int) Math.floor(domes.z() + jz * reach);
                    // Load at most a few missing chunks per call.
                    if (!level.hasChunk(x >> 4, z >> 4)) {
                        if (chunkLoads >= MAX_CHUNK_LOADS) {
                            // Once the limit is reached, unloaded candidates are skipped but
                            // already loaded ones are still tried.
                            continue;
                        }
                        chunkLoads++;
                        level.getChunk(x >> 4, z >> 4);
                    }
                    int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    // A column with no blocking surface above the world floor offers no landing.
                    if (topY <= level.getMinBuildHeight()) {
                        continue;
                    }
                    var footprint = player.getDimensions(player.getPose());
                    var landing = footprint.makeBoundingBox(x + 0.5, topY, z + 0.5);
                    // The landing must be free, inside the world border, and admitted by every shield.
                    if (level.noCollision(player, landing)
                            && level.getWorldBorder().isWithinBounds(x, z)
                            && ProtectionShields.admits(level, player, landing)) {
                        player.teleportTo(level, x + 0.5, topY, z + 0.5, player.getYRot(), player.getXRot());
                        // The teleport is itself a jump the tick check must not judge as a
                        // crossing.
                        forgiven.add(player.getUUID());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Whether the player stands on the upper shell of a barrier that bars them, within a small
     * tolerance of its surface.
     */
    public static boolean restingOnShell(ServerPlayer player) {
        ShieldIndex.Index index = ShieldIndex.of(player.level());
        if (index.isEmpty()) {
            return false;
        }
        AABB box = player.getBoundingBox();
        Vec3 centre = box.getCenter();
        double halfHeight = box.getYsize() * 0.5;
        for (ShieldIndex.Barrier barrier : index.near(centre.x, centre.z)) {
            // Only barriers whose centre is at or below the player's centre can carry the player
            // on their upper shell.
            if (centre.y < barrier.y()
                    || allowed(barrier, player, player.server)) {
                continue;
            }
            double d = Math.sqrt(barrier.distanceSqr(centre.x, centre.y, centre.z));
            // The lowest point of the box counts as resting when it lies from 0.05 below to 0.3
            // above the shell's radius.
            boolean exposed = d - halfHeight >= barrier.radius() - 0.05 && d - halfHeight <= barrier.radius() + 0.3;
            if (exposed) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping both entries makes the next check after rejoining start from a fresh position.
        last.remove(event.getEntity().getUUID());
        forgiven.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        last.clear();
        forgiven.clear();
    }
}
