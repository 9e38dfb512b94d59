/*
 * Runs fire pillar spells cast by mobs on the server. A caller starts a cast with begin, calls
 * track to steer its ground mark toward a target until the mark locks, then calls release to raise
 * the pillar at a ground point checked again, or calls cancel to end it first. Casts live in a
 * static insertion-ordered map, and the server tick handler steps each one: it expires it, checks
 * the caster, erupts it, and applies contacts once per entity per pillar. A warded player may
 * absorb a hit or deflect it into a lance. Seal, Pillar and Stop payloads keep nearby clients in
 * sync, and trace records events only in dev mode.
 */
package dev.arcana.magic.firepillar;

import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.fire.FireDamage;
import dev.arcana.magic.fire.FireNet;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Registers the static tick and stopped handlers on the event bus for the mod id arcana.
 */
@EventBusSubscriber(modid = "arcana")
public final class FirePillarMobs {
    /**
     * Label under which Guard runs each cast step and reports its failures.
     */
    public static final String FEATURE = "Mob spells";

    /**
     * Dealt once per column or beam contact and once per lance hit, and passed to the absorb and
     * deflect checks as the incoming amount.
     */
    public static final float DAMAGE = 10.0F;
    /**
     * Longest reach of a deflected lance, and also the farthest a single track call may move the
     * mark to a new ground point.
     */
    private static final double LANCE_RANGE = 16.0;
    /**
     * Fraction of the pillar radius used to pad entity boxes along a lance, so a pillar radius of
     * 2 gives a padding of 0.9.
     */
    private static final double LANCE_RADIUS = 0.45;
    /**
     * Ticks after begin when the mark stops following the target; clients receive it in every
     * seal.
     */
    private static final int LOCK_AT = 28;
    /**
     * Keyed by cast id and capped at 64 entries by begin; insertion order makes tick step casts in
     * the order they started.
     */
    private static final Map<UUID, Cast> ACTIVE = new LinkedHashMap<>();

    private FirePillarMobs() {}

    /**
     * Starts the search 0.01 above the given point and returns the base only when the search finds
     * real ground, otherwise null.
     */
    public static Vec3 ground(ServerLevel level, Vec3 at) {
        FirePillarGround.Ground g = FirePillarGround.ground(level, at.x, at.z, at.y + 0.01, 2, 14);
        return g.kind() == FirePillarGround.Kind.GROUND ? g.base() : null;
    }

    /**
     * Does nothing when 64 casts are active, when the owner is not on a server level, or when
     * there is no ground near the point. Reusing an id replaces the earlier cast in the map
     * without sending a Stop payload.
     */
    public static void begin(Mob owner, UUID id, Vec3 at) {
        if (ACTIVE.size() >= 64 || !(owner.level() instanceof ServerLevel level)) return;
        Vec3 anchor = ground(level, at);
        if (anchor == null) return;
        Cast cast = new Cast(id, owner, anchor);
        ACTIVE.put(id, cast);
        // Seals at once so clients show the mark from elapsed tick 0.
        seal(cast, cast.born);
        trace(cast, "mob_fire_pillar_plan", Map.of("anchor", point(anchor)));
    }

    /**
     * Returns the cast's current target footprint so the caller can steer at a moving target.
     * The footprint follows the target until LOCK_AT ticks have passed, then stays fixed.
     * Once released, or when no cast exists, the fallback is returned.
     */
    public static Vec3 track(UUID id, LivingEntity target, Vec3 fallback) {
        Cast cast = ACTIVE.get(id);
        // Once a cast is released, the caller's own fallback is used again.
        if (cast == null || cast.released >= 0L) return fallback;
        long now = cast.level.getGameTime();
        if (cast.locked) {
            // Keepalive only. The footprint and fuse are already fixed.
            if (now - cast.lastSeal >= 10L) seal(cast, now);
            return cast.anchor;
        }
        // For example, a cast born at tick 100 locks on the first track call at tick 128 or later.
        if (now - cast.born >= LOCK_AT) {
            cast.locked = true;
            seal(cast, now);
            MagicSounds.at(cast.level, cast.anchor, "fire_pillar_lock", 1.5F, 0.9F);
            trace(cast, "mob_fire_pillar_lock", Map.of("anchor", point(cast.anchor)));
            return cast.anchor;
        }
        if (target != null && target.isAlive()) {
            Vec3 next = ground(cast.level, target.position());
            // A target that lands more than LANCE_RANGE from the current mark leaves the mark
            // where it was.
            if (next != null && next.distanceTo(cast.anchor) <= LANCE_RANGE) cast.anchor = next;
        }
        // Movement wakes the client; an unchanged mark is a 0.5s keepalive.
        boolean moved = cast.sent == null || cast.anchor.distanceTo(cast.sent) >= 0.2;
        // A mark that moved at least 0.2 since the last seal is resent no more than every 2 ticks,
        // and a still mark every 10 ticks. A 0.3 move one tick after a seal therefore waits one
        // more tick.
        if ((moved && now - cast.lastSeal >= 2) || now - cast.lastSeal >= 10) seal(cast, now);
        return cast.anchor;
    }

    /**
     * Ignores unknown ids and second releases. The slam sound plays at the caster, not at the
     * mark.
     */
    public static void release(UUID id) {
        Cast cast = ACTIVE.get(id);
        if (cast == null || cast.released >= 0L) return;
        long now = cast.level.getGameTime();
        if (!cast.locked) cast.locked = true; // early release seals the spot it was judged on
        cast.released = now;
        MagicSounds.at(cast.level, cast.owner.position(), "fire_pillar_slam", 1.2F, 1.05F);
        // Checks ground again with a tighter search than ground(); if there is no ground or the
        // block is not loaded, the cast ends as no_ground.
        FirePillarGround.Ground g = FirePillarGround.ground(cast.level, cast.anchor.x, cast.anchor.z, cast.anchor.y + 0.01, 1, 6);
        if (g.kind() != FirePillarGround.Kind.GROUND || !FireWorld.loaded(cast.level, BlockPos.containing(g.base()))) {
            stop(cast, "no_ground");
            return;
        }
        seal(cast, now);
        Pillar p = new Pillar(g.base(), (float) FirePillarBalance.radius(0, 0), now);
        // Headroom above the base, measured up to the full beam length, which caps both the column
        // and the beam.
        double c = FirePillarGround.ceiling(cast.level, cast.owner, p.base, FirePillarBalance.beam(0, 0));
        // Column height is the balance height cut down to the headroom and kept within 0.5..64, so
        // a height of 12 under 8 blocks of headroom gives 8.
        p.height = (float) Math.clamp(Math.min(FirePillarBalance.height(0, 0), c), 0.5, 64.0);
        // The beam is never shorter than the column. With a beam of 30, headroom 8 and height 8,
        // the beam is 8 and capped is true.
        p.beam = (float) Math.clamp(
                Math.max(p.height, Math.min(FirePillarBalance.beam(0, 0), c)), p.height, 128.0);
        p.capped = c < FirePillarBalance.beam(0, 0) - 0.001;
        cast.pillar = p;
        // Sends the pillar at age 0; it erupts 3 ticks later in step.
        publish(cast, p, now);
        trace(cast, "mob_fire_pillar_release", Map.of("base", point(p.base)));
    }

    public static void cancel(UUID id) {
        Cast cast = ACTIVE.get(id);
        // Has no effect after release, so a raised pillar always runs its course.
        if (cast != null && cast.released < 0L) stop(cast, "cancelled");
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        // Iterates over a copy because stop removes entries from ACTIVE during the loop. A step
        // that Guard reports as failed is stopped as error.
        for (Cast cast : java.util.List.copyOf(ACTIVE.values())) {
            if (!Guard.run(FEATURE, () -> step(cast))) Guard.always(FEATURE, () -> stop(cast, "error"));
        }
    }

    private static void step(Cast cast) {
        long now = cast.level.getGameTime();
        // Runs each cast at most once per game-time value.
        if (cast.lastTick == now) return;
        cast.lastTick = now;
        // Hard limit of 196 ticks after begin, whatever phase the cast is in.
        if (now - cast.born > 196L) {
            stop(cast, "expired");
            return;
        }
        if (cast.released < 0L) {
            // Before release, the only check is that the caster is still alive, present and on the
            // same level.
            if (!cast.owner.isAlive() || cast.owner.isRemoved() || cast.owner.level() != cast.level) {
                stop(cast, "caster");
            }
            return;
        }
        Pillar p = cast.pillar;
        if (p == null) {
            stop(cast, "completed");
            return;
        }
        // Ticks since release; the pillar erupts at 3, refreshes at 10 and 20, and finishes at 23.
        int age = (int) (now - p.born);
        if (!FireWorld.loaded(cast.level, p.base)) {
            stop(cast, "unloaded");
            return;
        }
        if (age >= 3 && !p.erupted) {
            p.erupted = true;
            publish(cast, p, now);
            MagicSounds.at(cast.level, p.base, "fire_pillar_erupt", 3.0F, 1.0F);
            MagicSounds.at(cast.level, p.base, "fire_pillar_boom", 2.5F, 1.0F);
        }
        // Contacts apply only on the ages FirePillarBalance allows, and only while the caster is
        // still on this level.
        if (FirePillarBalance.contactAge(age) && cast.owner.level() == cast.level) {
            contacts(cast, p, now);
        }
        if (age >= 23) {
            // A finished pillar leaves the map directly, without the Stop payload that stop()
            // sends.
            ACTIVE.remove(cast.id, cast);
            trace(cast, "mob_fire_pillar_end", Map.of("reason", "completed", "hits", cast.hits));
            return;
        }
        if (age > 0 && age % 10 == 0) publish(cast, p, now);
    }

    /** Closed slab distance -- an overlapping target is touching by definition. */
    private static boolean column(AABB box, double x, double z, double r, double bottom, double top) {
        if (box.maxY < bottom || box.minY > top) return false;
        double dx = Math.max(box.minX - x, Math.max(0.0, x - box.maxX));
        double dz = Math.max(box.minZ - z, Math.max(0.0, z - box.maxZ));
        return dx * dx + dz * dz <= r * r;
    }

    private static Vec3 closest(AABB box, Vec3 to) {
        // Clamps each coordinate into the box, giving the box point nearest to the target point.
        return new Vec3(Math.clamp(to.x, box.minX, box.maxX), Math.clamp(to.y, box.minY, box.maxY),
                Math.clamp(to.z, box.minZ, box.maxZ));
    }

    private static boolean warded(LivingEntity e, Mob authority) {
        // Only server players whose deflecting or absorbing aura works against this mob count as
        // warded.
        return e instanceof ServerPlayer sp
                && (DeflectingAura.canDeflect(sp, authority) || AbsorbingAura.canAbsorb(sp, authority));
    }

    private static void contacts(Cast cast, Pillar pillar, long now) {
        Mob authority = cast.owner;
        ServerLevel level = cast.level;
        // Column radius and top grow with the eruption.
        double R = pillar.radius;
        // Growth is measured from eruption, 3 ticks after release.
        double g = FirePillarBalance.growth(now - pillar.born - 3);
        // The column widens from 55% to 100% of the radius as growth goes from 0 to 1, so R 2 at
        // growth 0.5 gives 1.55.
        double colR = R * (0.55 + 0.45 * g);
        double colBottom = pillar.base.y - 0.5;
        double colTop = pillar.base.y + pillar.height * g;
        // The beam is a narrower shaft from the growing column top up to the fixed beam top.
        double beamR = R * 0.45;
        double beamTop = pillar.base.y + pillar.beam;
        // Pads the search box by 3 blocks on each side so moving bodies near the edge are still
        // found.
        AABB query = new AABB(pillar.base.x - colR - 3, colBottom, pillar.base.z - colR - 3,
                pillar.base.x + colR + 3, beamTop + 0.5, pillar.base.z + colR + 3);
        List<Contact> contacts = new ArrayList<>();
        // Skips the caster, dead, spectating, unpickable and invulnerable entities, entities this
        // pillar already touched, and the caster's friends.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, query,
                e -> e != authority && e.isAlive() && !e.isSpectator() && e.isPickable()
                        && !e.isInvulnerable() && !pillar.touched.contains(e.getUUID())
                        && !MobSpellcasting.friendly(authority, e))) {
            // Include the interpolated prior box: a fast target can cross the footprint
            // between server ticks without a current sample ever intersecting it.
            AABB box = e.getBoundingBox().expandTowards(e.xo - e.getX(),
                    e.yo - e.getY(), e.zo - e.getZ());
            // Warded players get a slightly larger box, so near misses still reach their ward.
            if (warded(e, authority)) box = box.inflate(0.12);
            boolean inColumn = column(box, pillar.base.x, pillar.base.z, colR, colBottom, colTop);
            boolean inBeam = !inColumn
                    && column(box, pillar.base.x, pillar.base.z, beamR, colTop, beamTop);
            if (!inColumn && !inBeam) continue;
            // The axis point sits on the pillar centre line at the body's mid height, kept 0.1
            // inside the pillar's vertical extent.
            Vec3 axis = new Vec3(pillar.base.x, Math.clamp(e.getBoundingBox().getCenter().y,
                    colBottom + 0.1, beamTop - 0.1), pillar.base.z);
            Vec3 body = closest(e.getBoundingBox(), axis);
            double d = (axis.x - body.x) * (axis.x - body.x) + (axis.z - body.z) * (axis.z - body.z);
            // Blocks between the axis and the body, or a protection shield, stop the contact.
            if (d > 0.0025 && level.clip(new ClipContext(axis, body,
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, authority))
                    .getType() != HitResult.Type.MISS
                    || ProtectionShields.shelters(e, axis, authority)) continue;
            contacts.add(new Contact(e, axis, body, d, inColumn, box));
        }
        // The nearest 32 contacts resolve this tick; the others stay untouched and can be hit on a
        // later contact tick.
        contacts.sort(java.util.Comparator.comparingDouble(Contact::distance));
        for (Contact c : contacts.stream().limit(32).toList()) {
            resolve(cast, pillar, c, now);
        }
    }

    /** One axis/target relation on a best-effort tick snapshot. */
    private record Contact(LivingEntity target, Vec3 axis, Vec3 body, double distance,
                           boolean column, AABB box) {}

    private static void resolve(Cast cast, Pillar pillar, Contact contact, long now) {
        LivingEntity e = contact.target;
        Mob authority = cast.owner;
        ServerLevel level = cast.level;
        // Marking the entity first means it resolves once per pillar, even when a ward takes the
        // hit or the damage fails.
        pillar.touched.add(e.getUUID());
        if (e instanceof ServerPlayer defender && warded(e, authority)) {
            Vec3 incoming = contact.box.getCenter().subtract(authority.position());
            // Uses the direction from the caster to the target, or straight up when the two points
            // coincide.
            incoming = incoming.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : incoming.normalize();
            // Absorption first, then deflection into a lance.
            if (AbsorbingAura.absorbRay(defender, authority, incoming,
                    contact.body, DAMAGE)) {
                trace(cast, "mob_fire_pillar_ward", Map.of(
                        "target", e.getUUID().toString(), "mode", "absorb"));
                return;
            }
            Vec3 out = DeflectingAura.deflectRay(defender, authority, incoming,
                    contact.body, DAMAGE);
            // A deflection that fails FireNet.coordinate or is near zero falls through to normal
            // damage.
            if (out != null && FireNet.coordinate(out) && out.lengthSqr() > 1.0E-6) {
                lance(cast, pillar, defender, contact.body, out.normalize(), now);
                trace(cast, "mob_fire_pillar_ward", Map.of(
                        "target", e.getUUID().toString(), "mode", "deflect"));
                return;
            }
        }
        // When hurt reports no damage, there is no fire, launch or hit count.
        if (!e.hurt(FireDamage.source(level, FireDamage.FIRE_PILLAR, authority, authority), DAMAGE)) return;
        e.igniteForSeconds(FirePillarBalance.burnSeconds(0));
        boolean launched = false;
        if (contact.column) {
            // Each body is launched at most once per pillar.
            double res = Math.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
            double up = FirePillarBalance.knockUp(0);
            Vec3 v = e.getDeltaMovement();
            // Adding to knocked is evaluated first, so the entity is recorded even when resistance
            // or its current upward speed prevents the launch.
            launched = pillar.knocked.add(e.getUUID()) && res < 1.0 && up * (1.0 - res) > v.y;
            if (launched) {
                Vec3 radial = new Vec3(e.getX() - pillar.base.x, 0, e.getZ() - pillar.base.z);
                radial = radial.lengthSqr() < 1.0E-6 ? Vec3.ZERO : radial.normalize();
                // Keeps 40% of horizontal speed and adds an outward push of 0.18. Both the push
                // and the lift scale by (1 - res), so res 0.5 with up 1.0 gives a lift of 0.5.
                Vec3 next = new Vec3(v.x * 0.4 + radial.x * 0.18 * (1.0 - res),
                        up * (1.0 - res), v.z * 0.4 + radial.z * 0.18 * (1.0 - res));
                // Bound the launch velocity.
                if (FireNet.coordinate(next) && next.lengthSqr() <= 4.0) {
                    e.setDeltaMovement(next);
                    // Flags the entity so the new velocity is sent to clients.
                    e.hurtMarked = true;
                }
            }
        }
        cast.hits++;
        // Plays the hit sound at most once every 2 ticks per pillar. The sentinel is checked
        // directly because now minus Long.MIN_VALUE would overflow.
        if (pillar.lastHitSound == Long.MIN_VALUE || now - pillar.lastHitSound >= 2) {
            pillar.lastHitSound = now;
            MagicSounds.at(level, contact.body, "fire_pillar_hit", 0.8F, 1.0F);
        }
        trace(cast, "mob_fire_pillar_hit", Map.of("target", e.getUUID().toString(),
                "damage", DAMAGE, "health", e.getHealth(), "beam", !contact.column, "launched", launched));
    }

    private static void lance(Cast cast, Pillar pillar, ServerPlayer defender, Vec3 at, Vec3 dir, long now) {
        // Each cast fires at most 6 lances, and a lance counts even if it hits nothing or is too
        // short to draw.
        if (cast.lances >= 6) return;
        ServerLevel level = cast.level;
        Vec3 from = at.add(dir.scale(0.3));
        // The lance starts 0.3 out from the body so it does not begin inside the defender. It is
        // cut at the loaded area, then at the first solid block.
        Vec3 end = FireWorld.loadedEnd(level, from, dir, LANCE_RANGE);
        BlockHitResult clip = level.clip(new ClipContext(from, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, defender));
        boolean capped = clip.getType() == HitResult.Type.BLOCK;
        if (capped) end = clip.getLocation();
        double pad = pillar.radius * LANCE_RADIUS;
        LivingEntity target = null;
        double nearest = Double.MAX_VALUE;
        Vec3 stop = end;
        // Entities are filtered by the defender's side, not the caster's, and the nearest padded
        // box the ray enters becomes the target and the lance's end.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, end).inflate(pad + 1.0),
                e -> e != defender && e.isAlive() && !e.isSpectator() && e.isPickable()
                        && !e.isInvulnerable() && !pillar.touched.contains(e.getUUID())
                        && !SummonAction.friendly(defender, e)
                        && !ProtectionShields.shelters(e, from, defender))) {
            var hit = e.getBoundingBox().inflate(pad).clip(from, end);
            if (hit.isPresent() && from.distanceToSqr(hit.get()) < nearest) {
                nearest = from.distanceToSqr(hit.get());
                target = e;
                stop = hit.get();
            }
        }
        float length = (float) Math.min(64.0, from.distanceTo(stop));
        cast.lances++;
        // Lances shorter than 0.5 send no visual.
        if (length >= 0.5F) {
            UUID id = UUID.randomUUID();
            Vec3 d = dir;
            FirePillarVisuals.publish(defender, () -> new FirePillarVisuals.Pillar(
                    level.dimension().location(), cast.id, id, 1, 0, from,
                    (float) d.x, (float) d.y, (float) d.z,
                    (float) Math.clamp(pad, 0.1, 8.0), length, length, 0.0F, 0, capped, 0, now),
                    payload -> FireNet.near(level, from, 256.0, null, payload));
        }
        if (target == null) return;
        // Marked as touched even if the damage fails.
        pillar.touched.add(target.getUUID());
        if (target.hurt(FireDamage.source(level, FireDamage.FIRE_PILLAR, defender, defender), DAMAGE)) {
            target.igniteForSeconds(FirePillarBalance.burnSeconds(0));
            cast.hits++;
            trace(cast, "mob_fire_pillar_hit", Map.of("target", target.getUUID().toString(),
                    "damage", DAMAGE, "lance", true, "authority", defender.getUUID().toString()));
        }
    }

    /**
     * Updates lastSeal and sent, which the track throttle reads. Flags are bit 1 for locked and
     * bit 2 for released, so a released lock sends 3. Elapsed is kept within 0..76.
     */
    private static void seal(Cast cast, long now) {
        cast.lastSeal = now;
        cast.sent = cast.anchor;
        int flags = (cast.locked ? 1 : 0) | (cast.released >= 0L ? 2 : 0);
        int elapsed = Math.clamp(now - cast.born, 0, 76);
        Vec3 anchor = cast.anchor;
        FirePillarVisuals.publish(null, () -> new FirePillarVisuals.Seal(
                cast.level.dimension().location(), cast.id, cast.owner.getUUID(), List.of(anchor),
                1, 0, (float) FirePillarBalance.radius(0, 0), 0, elapsed,
                LOCK_AT, 36, flags, now),
                payload -> FireNet.near(cast.level, anchor, 160.0, null, payload));
    }

    /**
     * Sends an upright pillar (direction 0,1,0) with its age kept within 0..200 to clients within
     * 256 blocks of the base.
     */
    private static void publish(Cast cast, Pillar pillar, long now) {
        int age = Math.clamp(now - pillar.born, 0, 200);
        FirePillarVisuals.publish(null, () -> new FirePillarVisuals.Pillar(
                cast.level.dimension().location(), cast.id, pillar.id, 0, 0, pillar.base,
                0.0F, 1.0F, 0.0F, pillar.radius, pillar.height, pillar.beam,
                0.0F, 0, pillar.capped, age, now),
                payload -> FireNet.near(cast.level, pillar.base, 256.0, null, payload));
    }

    private static void stop(Cast cast, String reason) {
        // Removing by both id and instance makes repeated stops no-ops and leaves a newer cast
        // under the same id in place.
        if (!ACTIVE.remove(cast.id, cast)) return;
        Vec3 at = cast.anchor;
        FirePillarVisuals.publish(null, () -> new FirePillarVisuals.Stop(
                cast.level.dimension().location(), cast.id),
                payload -> FireNet.near(cast.level, at, 256.0, null, payload));
        trace(cast, "mob_fire_pillar_end", Map.of("reason", reason, "hits", cast.hits));
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops all casts so none of them outlive the server.
        ACTIVE.clear();
    }

    public static Map<String, Object> debug() {
        // Snapshot of each active cast for debugging: caster, lock and release state, and mark.
        return Map.of("pillars", ACTIVE.values().stream().map(c -> Map.of(
                "caster", c.owner.getUUID().toString(), "locked", c.locked,
                "released", c.released >= 0L, "anchor", point(c.anchor))).toList());
    }

    private static List<Double> point(Vec3 at) {
        return List.of(at.x, at.y, at.z);
    }

    private static void trace(Cast cast, String kind, Map<String, Object> detail) {
        // Records only when the JVM system property arcana.dev is true.
        if (!Boolean.getBoolean("arcana.dev")) return;
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("kind", kind);
        data.put("caster", cast.owner.getUUID().toString());
        data.put("instance", cast.id.toString());
        data.put("tick", cast.level.getGameTime());
        data.putAll(detail);
        CombatTrace.record(data);
    }

    /** An erupted pillar; base is the verified ground point. */
    private static final class Pillar {
        final UUID id = UUID.randomUUID();
        final Vec3 base;
        final float radius;
        final long born;
        float height;
        float beam;
        boolean capped;
        boolean erupted;
        long lastHitSound = Long.MIN_VALUE;
        /**
         * Entities already resolved by the column or hit by a lance, so each is affected once per
         * pillar.
         */
        final Set<UUID> touched = new HashSet<>();
        // Targets already launched by this pillar.
        final Set<UUID> knocked = new HashSet<>();

        Pillar(Vec3 base, float radius, long born) {
            this.base = base;
            this.radius = radius;
            this.born = born;
        }
    }

    /**
     * State of one cast from begin until removal. A released value of -1 means not yet released,
     * and lastTick stops a second step within the same game tick.
     */
    private static final class Cast {
        final UUID id;
        final Mob owner;
        final ServerLevel level;
        final long born;
        Vec3 anchor;
        Vec3 sent;
        boolean locked;
        long released = -1L;
        long lastSeal = Long.MIN_VALUE;
        long lastTick = Long.MIN_VALUE;
        Pillar pillar;
        int lances;
        int hits;

        Cast(UUID id, Mob owner, Vec3 anchor) {
            this.id = id;
            this.owner = owner;
            this.anchor = anchor;
            this.level = (ServerLevel) owner.level();
            this.born = level.getGameTime();
        }
    }
}
