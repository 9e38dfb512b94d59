/*
 * Runs the Fire Pillar spell on the server, from aiming through eruption, damage and cleanup. A
 * plan computed in validate is kept in PREPARED for the same game tick, and begin turns it into a
 * Cast stored in ACTIVE. Each server tick then re-aims the cast until it locks. After release,
 * anchors are queued and spawned as pillars that erupt, hit living entities and finally ignite a
 * ring of ground blocks. All progress is pushed to nearby clients as seal, pillar and stop
 * visuals, and each step is recorded through CombatTrace.
 */
package dev.arcana.magic.firepillar;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.fire.FireDamage;
import dev.arcana.magic.fire.FireNet;
import dev.arcana.magic.fire.FireRitual;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Server-side Fire Pillar execution. */
@EventBusSubscriber(modid = "arcana")
public final class FirePillars {
    /**
     * Keyed by ability instance id; the linked order makes tick visit casts in the order they
     * began. Entries leave this map only through stop, which also covers clear and every cancel
     * path.
     */
    private static final Map<UUID, Cast> ACTIVE = new LinkedHashMap<>();
    /**
     * Keyed by caster UUID. Holds a plan that begin may reuse only on the tick it was made; tick
     * drops it once it is more than one tick old or its owner is dead or disconnected.
     */
    private static final Map<UUID, Prepared> PREPARED = new LinkedHashMap<>();
    /**
     * Longest distance, in blocks, that FireWorld.loadedEnd is asked for when a deflected lance is
     * cast.
     */
    private static final double LANCE_RANGE = 16.0;
    /**
     * Multiplied by the pillar radius to pad lance hit boxes; a radius of 2 gives a pad of 0.9.
     */
    private static final double LANCE_RADIUS = 0.45;

    private FirePillars() {
    }

    /**
     * Adapter that lets the fire ritual framework drive this class. With an ability, cancel stops
     * only that instance and only before release; without one, it stops every cast the caster
     * owns, released or not.
     */
    public static final FireRitual RITUAL = new FireRitual() {
        @Override public String feature() { return "Fire Pillar"; }
        @Override public void validate(ServerPlayer caster) { FirePillars.validate(caster); }
        @Override public void begin(AbilityInstance ability) { FirePillars.begin(ability); }
        @Override public void cancel(ServerPlayer caster, @Nullable AbilityInstance ability) {
            PREPARED.remove(caster.getUUID());
            if (ability != null) {
                Cast cast = ACTIVE.get(ability.id);
                if (cast != null && cast.released < 0) stop(cast, "cancelled");
                return;
            }
            // Iterates over a copy because stop removes entries from ACTIVE.
            for (Cast cast : List.copyOf(ACTIVE.values())) if (cast.owner == caster) stop(cast, "cancelled");
        }
        @Override public void clear() { FirePillars.clear(); }
        // Only an unreleased cast bound to this exact instance is stopped, so pillars already
        // released keep burning after the ability ends.
        @Override public void ended(AbilityInstance ability, AbilityState state) {
            Cast cast = ACTIVE.get(ability.id);
            if (cast != null && cast.ability == ability && cast.released < 0) stop(cast, "cancelled");
        }
    };

    /**
     * When ManaPool.remaining reports a positive value for this spell, returns at once with no
     * checks and no plan. Otherwise it enforces a server-wide limit of 64 casts and a per-caster
     * limit of 2, then plans; each refusal is thrown as an exception.
     */
    static void validate(ServerPlayer caster) {
        if (ManaPool.remaining(caster, "arcana:fire_pillar") > 0) return;
        PREPARED.remove(caster.getUUID());
        if (ACTIVE.size() >= 64) throw Refusal.of("arcana.fire_pillar.refusal.too_many");
        // Counts every cast of this caster still in ACTIVE, including released ones whose pillars
        // are still burning.
        if (ACTIVE.values().stream().filter(c -> c.owner == caster).count() >= 2) {
            throw Refusal.of("arcana.fire_pillar.refusal.still_burning");
        }
        FirePillarAim.Result result = plan(caster);
        if (result.refusal() != null) throw Refusal.of(result.refusal());
        // The game time is stored so that begin can tell whether the plan belongs to its own tick.
        PREPARED.put(caster.getUUID(), new Prepared(caster, caster.serverLevel().getGameTime(), result.plan()));
    }

    /**
     * Reuses the prepared plan only if it was made for this same player object on the current game
     * tick; otherwise it plans again and may refuse. The first seal is sent with the birth tick,
     * so elapsed starts at zero.
     */
    static void begin(AbilityInstance ability) {
        ServerPlayer caster = ability.caster;
        Prepared prepared = PREPARED.remove(caster.getUUID());
        FirePillarAim.Plan plan;
        if (prepared != null && prepared.owner == caster
                && prepared.tick == caster.serverLevel().getGameTime()) {
            plan = prepared.plan;
        } else {
            FirePillarAim.Result result = plan(caster);
            if (result.refusal() != null) throw Refusal.of(result.refusal());
            plan = result.plan();
        }
        Cast cast = new Cast(ability, plan);
        ACTIVE.put(ability.id, cast);
        publishSeal(cast, cast.born);
        trace(cast, "fire_pillar_plan", Map.of("aim", point(plan.aim()), "anchors", plan.anchors().stream()
                .map(a -> point(a.base())).toList(), "releaseAt", cast.releaseAt, "lockAt", cast.lockAt));
    }

    /**
     * Plans with the caster's mastery level and evolution tier, both mapped through
     * FirePillarBalance, the same way the Cast constructor derives them.
     */
    private static FirePillarAim.Result plan(ServerPlayer caster) {
        return FirePillarAim.plan(caster, FirePillarBalance.level(SpellMastery.level(caster, "arcana:fire_pillar")),
                FirePillarBalance.tier(SpellEvolution.tier(caster, "arcana:fire_pillar")));
    }

    /** Release keeps the already-locked anchor set; later aim movement never changes it. */
    public static void release(AbilityInstance ability, AbilityDefinition.Action action, int eventIndex) {
        // Turns an aiming cast into queued pillars. A second release of the same cast returns
        // without effect. If the lock tick has not been reached yet, the cast locks here.
        Cast cast = ACTIVE.get(ability.id);
        // Refuses when the cast is gone, belongs to another instance, or its owner fails valid.
        if (cast == null || cast.ability != ability || !valid(cast)) throw Refusal.of("arcana.fire_pillar.refusal.interrupted");
        if (cast.released >= 0) return;
        long now = cast.level.getGameTime();
        if (!cast.locked) lock(cast, now);
        cast.released = now;
        // Damage is fixed once per cast. The action damage goes through FirePillarBalance.finite
        // with the bounds 0 and 1000 and the value 14.0, and the result is multiplied by the
        // mastery damage factor.
        cast.damage = (float) (FirePillarBalance.finite(action.damage(), 0.0, 1000.0, 14.0)
                * SpellMastery.damage(cast.owner, "arcana:fire_pillar"));
        // Each anchor in a loaded chunk is queued at its own due tick, based on its index. An
        // unloaded anchor sets its index bit in skipped instead; index 2, for example, sets bit
        // value 4.
        for (FirePillarAim.Anchor anchor : cast.plan.anchors()) {
            if (FireWorld.loaded(cast.level, BlockPos.containing(anchor.base()))) {
                cast.pending.add(new Queued(anchor, now + FirePillarBalance.due(anchor.index())));
            } else cast.skipped |= 1 << anchor.index();
        }
        // Refuses when no anchor was loaded. By this point released and the lock have already been
        // set.
        if (cast.pending.isEmpty()) throw Refusal.of("arcana.fire_pillar.refusal.gave_way");
        MagicSounds.at(cast.level, cast.owner.position(), "fire_pillar_slam", 1.2f, 1f + 0.05f * cast.tier);
        publishSeal(cast, now);
        trace(cast, "fire_pillar_release", Map.of("count", cast.pending.size(), "damage", cast.damage,
                "dues", cast.pending.stream().map(q -> q.due - now).toList()));
        // Spawns right away, so any anchor whose due tick is now appears on the release tick
        // instead of one tick later.
        spawnQueued(cast, now);
    }

    /**
     * Drops all prepared plans and stops every cast with reason cleared.
     */
    public static void clear() {
        PREPARED.clear();
        for (Cast cast : List.copyOf(ACTIVE.values())) stop(cast, "cleared");
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Expires prepared plans more than one game tick old, along with those whose owner died or
        // disconnected.
        PREPARED.values().removeIf(v -> !v.owner.isAlive() || v.owner.hasDisconnected()
                || v.owner.level().getGameTime() - v.tick > 1);
        for (Cast cast : List.copyOf(ACTIVE.values())) {
            try {
                // A cast is stopped as interrupted when Guard.enter refuses or the owner no longer
                // passes valid.
                if (!Guard.enter("Fire Pillar") || !valid(cast)) {
                    stop(cast, "interrupted");
                    continue;
                }
                long now = cast.level.getGameTime();
                // Skips a cast that was already handled at this game time.
                if (cast.lastTick == now) continue;
                cast.lastTick = now;
                // Hard lifetime: with releaseAt 30, the cast stops as expired once more than 190
                // ticks have passed since birth, whether or not it was released.
                if (now - cast.born > cast.releaseAt + 160) {
                    stop(cast, "expired");
                    continue;
                }
                // Before release the cast only aims and sends seals; no pillar exists yet.
                if (cast.released < 0) {
                    track(cast, now);
                    continue;
                }
                spawnQueued(cast, now);
                tickPillars(cast, now);
                // Completion requires both an empty spawn queue and no live pillars.
                if (cast.pending.isEmpty() && cast.live.isEmpty()) stop(cast, "completed");
            } catch (Throwable failure) {
                Guard.caught("Fire Pillar", failure, cast.owner);
                try { stop(cast, "error"); } catch (Throwable again) { Guard.recovered("Fire Pillar cleanup", again, cast.owner); }
            }
        }
    }

    /**
     * Locks once lockAt ticks have passed since birth. After locking, it only refreshes the seal
     * every 10 ticks. Before locking, it replans each tick and keeps the previous plan when the
     * new one is refused. It then compares the result with the last plan sent.
     */
    private static void track(Cast cast, long now) {
        if (!cast.locked && now - cast.born >= cast.lockAt) {
            lock(cast, now);
            return;
        }
        if (cast.locked) {
            if (now - cast.lastSeal >= 10) publishSeal(cast, now);
            return;
        }
        FirePillarAim.Result result = plan(cast.owner);
        if (result.plan() != null) cast.plan = result.plan();
        // The plan counts as moved when nothing has been sent yet, the anchor count changed, or
        // any anchor base moved by 0.2 blocks or more.
        boolean moved = cast.sent == null || cast.sent.anchors().size() != cast.plan.anchors().size();
        for (int i = 0; !moved && i < cast.plan.anchors().size(); i++) {
            moved = cast.plan.anchors().get(i).base().distanceTo(cast.sent.anchors().get(i).base()) >= 0.2;
        }
        // Because && binds tighter than ||, a moved plan is sent when at least 2 ticks have passed
        // since the last seal. An unmoved plan is sent every 10 ticks.
        if (moved && now - cast.lastSeal >= 2 || now - cast.lastSeal >= 10) publishSeal(cast, now);
    }

    /**
     * locked is set before the seal is published, so the seal carries the locked flag. The sound
     * plays at the first anchor.
     */
    private static void lock(Cast cast, long now) {
        cast.locked = true;
        publishSeal(cast, now);
        MagicSounds.at(cast.level, cast.plan.anchors().getFirst().base(), "fire_pillar_lock", 1.5f,
                0.9f + 0.05f * cast.tier);
        trace(cast, "fire_pillar_lock", Map.of("target", point(cast.plan.anchors().getFirst().base()),
                "count", cast.plan.anchors().size(), "releaseIn", cast.releaseAt - (now - cast.born)));
    }

    /**
     * Walks a copy of the queue because due entries are removed inside the loop. Entries not yet
     * due stay queued for a later tick.
     */
    private static void spawnQueued(Cast cast, long now) {
        for (Queued queued : List.copyOf(cast.pending)) {
            if (queued.due > now) continue;
            cast.pending.remove(queued);
            FirePillarAim.Anchor anchor = queued.anchor;
            // Searches for ground from just above the anchor height. Anything other than GROUND
            // skips the anchor and republishes the seal so that clients see the skipped bit.
            FirePillarGround.Ground ground = FirePillarGround.ground(cast.level, anchor.base().x, anchor.base().z,
                    anchor.base().y + 0.01, 1, 6);
            if (ground.kind() != FirePillarGround.Kind.GROUND) {
                cast.skipped |= 1 << anchor.index();
                trace(cast, "fire_pillar_skip", Map.of("index", anchor.index(), "reason", ground.kind().name().toLowerCase()));
                publishSeal(cast, now);
                continue;
            }
            double R = FirePillarBalance.radius(cast.practice, cast.tier);
            double H = FirePillarBalance.height(cast.practice, cast.tier);
            double B = FirePillarBalance.beam(cast.practice, cast.tier);
            // The pillar stands on the ground point found here, not on the raw anchor position.
            // Its radius is fixed from practice and tier.
            Pillar pillar = new Pillar(anchor.index(), ground.base(), (float) R, now);
            reclip(cast, pillar, H, B);
            cast.live.add(pillar);
            publish(cast, pillar, now);
            trace(cast, "fire_pillar_spawn", Map.of("index", anchor.index(), "base", point(pillar.base),
                    "delay", now - cast.released));
        }
    }

    /**
     * Fits height and beam under the ceiling c found up to beam length B. Height is min(H, c) kept
     * within 0.5 to 64. Beam is min(B, c) raised to at least the height and capped at 128. Capped
     * means the ceiling fell short of B. With H 8, B 20 and c 12, this gives height 8, beam 12 and
     * capped true.
     */
    private static void reclip(Cast cast, Pillar pillar, double H, double B) {
        double c = FirePillarGround.ceiling(cast.level, cast.owner, pillar.base, B);
        pillar.height = (float) Math.clamp(Math.min(H, c), 0.5, 64.0);
        pillar.beam = (float) Math.clamp(Math.max(pillar.height, Math.min(B, c)), pillar.height, 128.0);
        pillar.capped = c < B - 0.001;
    }

    /**
     * Age counts ticks since spawn. A pillar in an unloaded chunk is dropped without igniting
     * anything.
     */
    private static void tickPillars(Cast cast, long now) {
        for (Pillar p : List.copyOf(cast.live)) {
            int age = (int) (now - p.born);
            if (!FireWorld.loaded(cast.level, p.base)) {
                cast.live.remove(p);
                trace(cast, "fire_pillar_skip", Map.of("index", p.index, "reason", "unloaded"));
                continue;
            }
            // Eruption happens once, at age 3 or later.
            if (age >= 3 && !p.erupted) erupt(cast, p, now);
            if (FirePillarBalance.contactAge(age)) contacts(cast, p, now);
            // At age 23, contacts for that tick have already run; the ground ring is then ignited
            // and the pillar removed.
            if (age >= 23) {
                igniteRing(cast, p);
                cast.live.remove(p);
                continue;
            }
            // Refreshes the pillar visual at ages 10 and 20. The erupt call sends the one at age
            // 3.
            if (age > 0 && age % 10 == 0) publish(cast, p, now);
        }
    }

    /**
     * Only tier 2 changes the terrain. A crater is blasted half a block below the base, sink is
     * set from the floor found beneath, and the pillar is refitted. If the beam is still capped
     * and the point just above it is loaded, a second crater of radius 2.5 breaks that roof and
     * the pillar is refitted again. A crater failing with IllegalArgumentException is reported,
     * and the eruption goes on.
     */
    private static void erupt(Cast cast, Pillar p, long now) {
        double H = FirePillarBalance.height(cast.practice, cast.tier), B = FirePillarBalance.beam(cast.practice, cast.tier);
        boolean roof = false;
        if (cast.tier == 2) {
            double blast = FirePillarBalance.blastRadius(cast.practice);
            try {
                FirePillarBlast.crater(cast.owner, p.base.add(0, -0.5, 0), (float) blast);
            } catch (IllegalArgumentException bad) {
                Guard.recovered("Fire Pillar", bad, cast.owner);
            }
            double f = FirePillarGround.floor(cast.level, p.base.x, p.base.z, p.base.y + 0.5, 6);
            // With a base at y 64 and a floor at 61, sink is 3. With no floor found (NaN), sink is
            // blast plus 0.5, at most 6.
            p.sink = (float) (Double.isNaN(f) ? Math.min(6, blast + 0.5) : Math.clamp(p.base.y - f, 0, 6));
            reclip(cast, p, H, B);
            if (p.capped) {
                Vec3 up = p.base.add(0, p.beam + 0.5, 0);
                if (FireWorld.loaded(cast.level, up)) {
                    roof = true;
                    try {
                        FirePillarBlast.crater(cast.owner, up, 2.5f);
                    } catch (IllegalArgumentException bad) {
                        Guard.recovered("Fire Pillar", bad, cast.owner);
                    }
                    reclip(cast, p, H, B);
                }
            }
        }
        p.erupted = true;
        publish(cast, p, now);
        MagicSounds.at(cast.level, p.base, "fire_pillar_erupt", 3f, 1f + 0.08f * p.index);
        // Below tier 2 the eruption also plays a boom.
        if (cast.tier < 2) {
            MagicSounds.at(cast.level, p.base, "fire_pillar_boom", 2.5f, 1f + 0.06f * p.index);
        }
        trace(cast, "fire_pillar_erupt", Map.of("pillar", p.id.toString(), "index", p.index,
                "base", point(p.base), "radius", p.radius, "height", p.height, "beam", p.beam,
                "sink", p.sink, "capped", p.capped, "roof", roof, "delay", now - cast.released));
    }

    /**
     * Tests an AABB against a vertical cylinder. It first requires overlap with the bottom-to-top
     * span in Y, then compares the horizontal distance from the axis to the nearest point of the
     * box with r. dx is 0 when x lies within the box's X range; for a box spanning 2 to 3 and x of
     * 0.5, dx is 1.5.
     */
    private static boolean column(AABB box, double x, double z, double r, double bottom, double top) {
        if (box.maxY < bottom || box.minY > top) return false;
        double dx = Math.max(box.minX - x, Math.max(0, x - box.maxX));
        double dz = Math.max(box.minZ - z, Math.max(0, z - box.maxZ));
        return dx * dx + dz * dz <= r * r;
    }

    /**
     * Returns the point of the box nearest to the given point by clamping each coordinate.
     */
    private static Vec3 closest(AABB box, Vec3 to) {
        return new Vec3(Math.clamp(to.x, box.minX, box.maxX), Math.clamp(to.y, box.minY, box.maxY),
                Math.clamp(to.z, box.minZ, box.maxZ));
    }

    /**
     * The caster authority is passed as both the direct and the causing entity of the fire damage.
     */
    private static DamageSource source(ServerLevel level, Entity authority) {
        return FireDamage.source(level, FireDamage.FIRE_PILLAR, authority, authority);
    }

    /**
     * True only for players whose deflecting or absorbing aura can act against this authority.
     */
    private static boolean warded(LivingEntity entity, Entity authority) {
        return entity instanceof ServerPlayer player && (DeflectingAura.canDeflect(player, authority)
                || AbsorbingAura.canAbsorb(player, authority));
    }

    /**
     * The column grows from 0.55 R to R as growth goes from 0 to 1, measured from the eruption at
     * age 3. It reaches sink plus 0.5 below the base. Above the column top, a thinner beam of 0.45
     * R reaches up to the beam height. Query boxes get a 3 block horizontal margin.
     */
    private static void contacts(Cast cast, Pillar p, long now) {
        ServerPlayer authority = cast.owner;
        ServerLevel level = cast.level;
        double R = p.radius;
        double g = FirePillarBalance.growth(now - p.born - 3);
        double colR = R * (0.55 + 0.45 * g), colBottom = p.base.y - p.sink - 0.5;
        double colTop = p.base.y + p.height * g, beamR = R * 0.45, beamTop = p.base.y + p.beam;

        AABB query = new AABB(p.base.x - colR - 3, colBottom, p.base.z - colR - 3,
                p.base.x + colR + 3, beamTop + 0.5, p.base.z + colR + 3);
        ArrayList<Contact> contacts = new ArrayList<>();
        // Leaves out the caster, dead, spectating, unpickable and invulnerable entities, friendly
        // summons, and anything this pillar has already touched.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, query, candidate ->
                candidate != authority && candidate.isAlive() && !candidate.isSpectator()
                        && candidate.isPickable() && !candidate.isInvulnerable()
                        && !p.touched.contains(candidate.getUUID())
                        && !SummonAction.friendly(authority, candidate))) {
            // The box is stretched back to the previous tick position, so an entity that crossed
            // the pillar between ticks still counts.
            AABB box = e.getBoundingBox().expandTowards(e.xo - e.getX(), e.yo - e.getY(), e.zo - e.getZ());
            if (warded(e, authority)) {
                // Warded players get a box 0.12 larger in every direction for both overlap tests.
                box = box.inflate(0.12);
            }
            boolean inColumn = column(box, p.base.x, p.base.z, colR, colBottom, colTop);
            // The beam is tested only when the column missed, so a hit counts as a column hit
            // whenever both overlap.
            boolean inBeam = !inColumn && column(box, p.base.x, p.base.z, beamR, colTop, beamTop);
            if (!inColumn && !inBeam) {
                continue;
            }
            // The test point on the pillar axis sits at the entity's center height, kept just
            // inside the column bottom and beam top. It is paired with the nearest point of the
            // unswept box.
            Vec3 axis = new Vec3(p.base.x, Math.clamp(e.getBoundingBox().getCenter().y,
                    colBottom + 0.1, beamTop - 0.1), p.base.z);
            Vec3 body = closest(e.getBoundingBox(), axis);
            double d = (axis.x - body.x) * (axis.x - body.x) + (axis.z - body.z) * (axis.z - body.z);
            // The block line-of-sight check is skipped when the entity is within 0.05 blocks
            // horizontally (0.0025 squared). The shield check always runs, and either one drops
            // the contact.
            if (d > 0.0025 && level.clip(new ClipContext(axis, body, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, authority)).getType() != HitResult.Type.MISS
                    || ProtectionShields.shelters(e, axis, authority)) {
                continue;
            }
            contacts.add(new Contact(e, axis, body, d, inColumn, box));
        }
        // Nearest entities are resolved first, and at most 32 per pillar per tick.
        contacts.sort(Comparator.comparingDouble(Contact::distance));
        for (Contact contact : contacts.stream().limit(32).toList()) {
            resolve(cast, p, contact, now);
        }
    }

    /**
     * The target is marked touched before anything else, so each pillar handles an entity once
     * even if a ward takes the hit or hurt fails. A warded player is tested for absorption first,
     * then deflection, using the direction from the caster's position to the box center, or
     * straight up when the two coincide. An absorbed or deflected hit deals no damage to the
     * defender.
     */
    private static void resolve(Cast cast, Pillar p, Contact c, long now) {
        LivingEntity e = c.target;
        ServerPlayer authority = cast.owner;
        ServerLevel level = cast.level;
        p.touched.add(e.getUUID());
        if (e instanceof ServerPlayer defender && warded(e, authority)) {
            Vec3 center = c.box.getCenter();
            Vec3 incoming = center.subtract(authority.position());
            incoming = incoming.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : incoming.normalize();
            if (AbsorbingAura.absorbRay(defender, authority, incoming, c.body, cast.damage,
                    AuraAttack.shot("arcana:fire_pillar"))) {
                trace(cast, "fire_pillar_ward", Map.of("pillar", p.id.toString(),
                        "target", e.getUUID().toString(), "mode", "absorb"));
                return;
            }
            Vec3 out = DeflectingAura.deflectRay(defender, authority, incoming, c.body, cast.damage,
                    AuraAttack.shot("arcana:fire_pillar"));
            // A deflection leads to a lance only when the returned vector passes
            // FireNet.coordinate and is not zero. Otherwise the normal damage path below runs.
            if (out != null && FireNet.coordinate(out) && out.lengthSqr() > 1e-6) {
                lance(cast, p, defender, c.body, out.normalize(), now);
                trace(cast, "fire_pillar_ward", Map.of("pillar", p.id.toString(),
                        "target", e.getUUID().toString(), "mode", "deflect"));
                return;
            }
        }
        // When hurt reports no damage, there is no ignition, knockback, hit count or mastery
        // progress.
        if (!e.hurt(source(level, authority), cast.damage)) return;
        e.igniteForSeconds(FirePillarBalance.burnSeconds(cast.tier));
        boolean launched = false;
        if (c.column) {
            double res = Math.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1);
            double up = FirePillarBalance.knockUp(cast.tier);
            Vec3 v = e.getDeltaMovement();
            // The add runs first, so every entity hit by a column is recorded even if it is not
            // launched. Each entity can be launched once per cast across all pillars, and only if
            // the lift scaled by 1 minus resistance exceeds its current upward speed.
            launched = cast.knocked.add(e.getUUID()) && res < 1 && up * (1 - res) > v.y;
            if (launched) {
                Vec3 radial = new Vec3(e.getX() - p.base.x, 0, e.getZ() - p.base.z);
                radial = radial.lengthSqr() < 1e-6 ? Vec3.ZERO : radial.normalize();
                // Keeps 40% of horizontal velocity and adds an outward push of 0.18 scaled by
                // resistance. With resistance 0.5 and lift 1.0, the new vertical speed is 0.5.
                Vec3 next = new Vec3(v.x * 0.4 + radial.x * 0.18 * (1 - res), up * (1 - res),
                        v.z * 0.4 + radial.z * 0.18 * (1 - res));
                // Applied only when the vector passes FireNet.coordinate and its speed is at most
                // 2. hurtMarked makes the server send the new velocity to clients.
                if (FireNet.coordinate(next) && next.lengthSqr() <= 4) {
                    e.setDeltaMovement(next);
                    e.hurtMarked = true;
                }
            }
        }
        cast.hits++;
        SpellMastery.combat(cast.owner, "arcana:fire_pillar");
        // Hit sounds for a pillar play at most once every 2 ticks.
        if (p.lastHitSound == Long.MIN_VALUE || now - p.lastHitSound >= 2) {
            p.lastHitSound = now;
            MagicSounds.at(level, c.body, "fire_pillar_hit", 0.8f, 1f + 0.05f * cast.tier);
        }
        trace(cast, "fire_pillar_hit", Map.of("pillar", p.id.toString(), "index", p.index,
                "target", e.getUUID().toString(), "damage", cast.damage, "health", e.getHealth(),
                "beam", !c.column, "launched", launched, "authority", authority.getUUID().toString()));
    }

    /**
     * Fires a lance along the deflected direction, with the defender as authority. A cast fires at
     * most 6. The lance starts 0.3 blocks past the deflection point and is shortened by the first
     * solid block, which marks it capped.
     */
    private static void lance(Cast cast, Pillar p, ServerPlayer defender, Vec3 at, Vec3 dir, long now) {
        if (cast.lances >= 6) return;
        ServerLevel level = cast.level;
        Vec3 from = at.add(dir.scale(0.3));
        Vec3 end = FireWorld.loadedEnd(level, from, dir, LANCE_RANGE);
        BlockHitResult clip = level.clip(new ClipContext(from, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, defender));
        boolean capped = clip.getType() == HitResult.Type.BLOCK;
        if (capped) end = clip.getLocation();
        double pad = p.radius * LANCE_RADIUS;
        LivingEntity target = null;
        double nearest = Double.MAX_VALUE;
        Vec3 stop = end;
        // Picks the nearest entity whose padded box the segment crosses. It leaves out the
        // defender, its friendly summons, entities already touched by this pillar, and anything a
        // shield shelters from the start point.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, end).inflate(pad + 1), candidate ->
                        candidate != defender && candidate.isAlive() && !candidate.isSpectator()
                                && candidate.isPickable() && !candidate.isInvulnerable()
                                && !p.touched.contains(candidate.getUUID())
                                && !SummonAction.friendly(defender, candidate)
                                && !ProtectionShields.shelters(candidate, from, defender))) {
            Optional<Vec3> hit = e.getBoundingBox().inflate(pad).clip(from, end);
            if (hit.isPresent() && from.distanceToSqr(hit.get()) < nearest) {
                nearest = from.distanceToSqr(hit.get());
                target = e;
                stop = hit.get();
            }
        }
        // The counter grows even when the lance is too short to show. A visual is sent only at 0.5
        // blocks or longer.
        float length = (float) Math.min(64, from.distanceTo(stop));
        cast.lances++;
        if (length >= 0.5f) {
            UUID id = UUID.randomUUID();
            Vec3 d = dir;
            FirePillarVisuals.publish(cast.owner, () -> new FirePillarVisuals.Pillar(level.dimension().location(),
                    cast.ability.id, id, 1, p.index, from, (float) d.x, (float) d.y,
                    (float) d.z, (float) Math.clamp(pad, 0.1, 8), length, length, 0, cast.tier, capped, 0, now),
                    payload -> FireNet.near(level, from, 256, null, payload));
        }
        trace(cast, "fire_pillar_lance", Map.of("from", point(from), "to", point(stop),
                "authority", defender.getUUID().toString()));
        if (target == null) return;
        // The target is marked touched, so this pillar will not hit it again by contact. A lance
        // hit ignites but never launches.
        p.touched.add(target.getUUID());
        if (target.hurt(source(level, defender), cast.damage)) {
            target.igniteForSeconds(FirePillarBalance.burnSeconds(cast.tier));
            cast.hits++;
            trace(cast, "fire_pillar_hit", Map.of("pillar", p.id.toString(), "index", p.index,
                    "target", target.getUUID().toString(), "damage", cast.damage,
                    "health", target.getHealth(), "lance", true, "authority", defender.getUUID().toString()));
        }
    }

    /**
     * Places n fire spots evenly around the pillar at the tier's ignite radius. The start angle
     * comes from the low 10 bits of the pillar id, so each pillar has a different but fixed
     * rotation; for n 4, the spots lie 90 degrees apart. It does nothing when n is 0 or the owner
     * fails valid.
     */
    private static void igniteRing(Cast cast, Pillar p) {
        int n = FirePillarBalance.igniteCount(cast.tier);
        if (n == 0 || !valid(cast)) return;
        ServerPlayer owner = cast.owner;
        ServerLevel level = cast.level;
        double phase = (p.id.getLeastSignificantBits() & 1023) / 1024.0 * Math.PI * 2;
        double r = FirePillarBalance.igniteRadius(cast.practice, cast.tier);
        ArrayList<String> results = new ArrayList<>();
        ArrayList<List<Double>> positions = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            double angle = phase + k * Math.PI * 2 / n;
            double x = p.base.x + Math.cos(angle) * r, z = p.base.z + Math.sin(angle) * r;
            FirePillarGround.Ground g = FirePillarGround.ground(level, x, z, p.base.y + 0.01, 1, 6);
            // A spot without ground is recorded as no_ground and gets no position entry.
            if (g.kind() != FirePillarGround.Kind.GROUND) {
                results.add("no_ground");
                continue;
            }
            BlockPos f = g.block(), b = f.above();
            positions.add(List.of((double) b.getX(), (double) b.getY(), (double) b.getZ()));
            double ox = b.getX() + 0.5 - owner.getX(), oz = b.getZ() + 0.5 - owner.getZ();
            // A spot is held back when the block above the floor lies within 1.5 blocks
            // horizontally of the owner (2.25 is 1.5 squared). It is also held back when the owner
            // or a friendly living entity is inside that block's box grown by 1. Otherwise fire is
            // lit on the top face of the floor block.
            if (ox * ox + oz * oz < 2.25 || !level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(b).inflate(1), e -> e.isAlive() && (e == owner || SummonAction.friendly(owner, e))).isEmpty()) {
                results.add("friend_near");
            } else results.add(FireWorld.ignite(owner, new BlockHitResult(Vec3.atCenterOf(f).add(0, .5, 0),
                    Direction.UP, f, false)));
        }
        trace(cast, "fire_pillar_ignite", Map.of("pillar", p.id.toString(), "attempted", n,
                "placed", results.stream().filter("placed"::equals).count(), "results", results,
                "positions", positions));
    }

    /**
     * Records the seal time and the plan sent, which track compares against. Slots is a bitmask of
     * anchor indices, so indices must lie from 0 to 31 to get distinct bits. Flag bit 1 means
     * locked, and bit 2 means released.
     */
    private static void publishSeal(Cast cast, long now) {
        cast.lastSeal = now;
        cast.sent = cast.plan;
        List<FirePillarAim.Anchor> anchors = cast.plan.anchors();
        int slots = 0;
        for (FirePillarAim.Anchor a : anchors) {
            slots |= 1 << a.index();
        }
        int flags = (cast.locked ? 1 : 0) | (cast.released >= 0 ? 2 : 0);
        int s = slots;
        int f = flags;
        // Skipped bits are reported only after release, and only for anchors in the current plan.
        int skipped = cast.released >= 0 ? cast.skipped & slots : 0;
        List<Vec3> points = anchors.stream().map(FirePillarAim.Anchor::base).toList();
        // Elapsed ticks are clamped between 0 and releaseAt plus 40. The seal goes to players
        // within 160 blocks of the first anchor.
        int elapsed = Math.clamp(now - cast.born, 0, cast.releaseAt + 40);
        FirePillarVisuals.publish(cast.owner, () -> new FirePillarVisuals.Seal(cast.level.dimension().location(),
                cast.ability.id, cast.owner.getUUID(), points, s, skipped,
                (float) FirePillarBalance.radius(cast.practice, cast.tier), cast.tier, elapsed,
                Math.min(cast.lockAt, cast.releaseAt), cast.releaseAt, f, now),
                payload -> FireNet.near(cast.level, points.getFirst(), 160, cast.owner, payload));
    }

    /**
     * Sends a straight-up pillar with its age clamped between 0 and 200, to players within 256
     * blocks. The fourth argument is 0 here, while lances pass 1.
     */
    private static void publish(Cast cast, Pillar p, long now) {
        int age = Math.clamp(now - p.born, 0, 200);
        FirePillarVisuals.publish(cast.owner, () -> new FirePillarVisuals.Pillar(cast.level.dimension().location(),
                cast.ability.id, p.id, 0, p.index, p.base, 0, 1, 0,
                p.radius, p.height, p.beam, p.sink, cast.tier, p.capped, age, now),
                payload -> FireNet.near(cast.level, p.base, 256, null, payload));
    }

    /**
     * Removes the cast only if ACTIVE still maps its id to this very cast, so a repeated stop does
     * nothing and the end is traced once. Every reason except completed also sends a Stop visual.
     */
    private static void stop(Cast cast, String reason) {
        if (!ACTIVE.remove(cast.ability.id, cast)) return;
        if (!"completed".equals(reason)) {
            Vec3 at = cast.plan.anchors().getFirst().base();
            FirePillarVisuals.publish(cast.owner, () -> new FirePillarVisuals.Stop(cast.level.dimension().location(),
                    cast.ability.id), payload -> FireNet.near(cast.level, at, 256, cast.owner, payload));
        }
        // Erupted counts only pillars still live at the moment of stopping.
        trace(cast, "fire_pillar_end", Map.of("reason", reason, "hits", cast.hits,
                "erupted", cast.live.stream().filter(p -> p.erupted).count()));
    }

    /**
     * Requires the owner to be alive, present, connected and not spectating. It must still be in
     * the level the cast began in and still be the player list's current entity for its UUID.
     */
    private static boolean valid(Cast cast) {
        return cast.owner.isAlive() && !cast.owner.isRemoved() && !cast.owner.hasDisconnected()
                && !cast.owner.isSpectator() && cast.owner.serverLevel() == cast.level
                && cast.owner.server.getPlayerList().getPlayer(cast.owner.getUUID()) == cast.owner;
    }

    /**
     * Unlike the ritual's cancel with an instance, this stops casts already released as well.
     */
    private static void cancelAll(ServerPlayer player) {
        PREPARED.remove(player.getUUID());
        for (Cast cast : List.copyOf(ACTIVE.values())) {
            if (cast.owner == player) stop(cast, "cancelled");
        }
    }

    /**
     * On logout, the player's casts and prepared plan are cancelled, guarded so a failure is
     * reported.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Guard.always("Fire Pillar (cleanup)", () -> cancelAll(player));
        }
    }

    /**
     * Changing dimension cancels right away instead of waiting for valid to fail on the next tick.
     */
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Guard.always("Fire Pillar (cleanup)", () -> cancelAll(player));
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        Guard.always("Fire Pillar (cleanup)", FirePillars::clear);
    }

    private static List<Double> point(Vec3 at) { return List.of(at.x, at.y, at.z); }

    /**
     * Shared fields go in first. The detail entries are added last, so they replace any shared key
     * with the same name.
     */
    private static void trace(Cast cast, String kind, Map<String, Object> detail) {
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("kind", kind);
        data.put("caster", cast.owner.getUUID().toString());
        data.put("instance", cast.ability.id.toString());
        data.put("tick", cast.level.getGameTime());
        data.put("tier", cast.tier);
        data.put("level", cast.practice);
        data.putAll(detail);
        CombatTrace.record(data);
    }

    /**
     * A plan from validate, bound to the player object and the game tick it was made on.
     */
    private record Prepared(ServerPlayer owner, long tick, FirePillarAim.Plan plan) {
    }

    /**
     * An anchor waiting to spawn. due is an absolute game time.
     */
    private record Queued(FirePillarAim.Anchor anchor, long due) {
    }

    /**
     * distance is the squared horizontal distance from the axis to the body. column is true for
     * column hits and false for beam hits. box is the swept and possibly inflated box.
     */
    private record Contact(LivingEntity target, Vec3 axis, Vec3 body, double distance, boolean column, AABB box) {
    }

    /**
     * State of one casting, from begin until stop. Practice and tier are fixed when it is created.
     * releaseAt and lockAt are tick offsets from born, derived from the ability speed. released
     * stays at -1 until release stores the game time.
     */
    private static final class Cast {
        final AbilityInstance ability;
        final ServerPlayer owner;
        final ServerLevel level;
        final int practice;
        final int tier;
        final int releaseAt;
        final int lockAt;
        final long born;
        /**
         * Replaced while aiming until the lock. sent is the plan carried by the last seal.
         */
        FirePillarAim.Plan plan;
        FirePillarAim.Plan sent;
        boolean locked;
        long released = -1;
        long lastTick = Long.MIN_VALUE;
        long lastSeal = Long.MIN_VALUE;
        float damage;
        int hits;
        int lances;
        /**
         * Bitmask of anchor indices that were unloaded at release or found no ground.
         */
        int skipped;
        final List<Queued> pending = new ArrayList<>();
        final List<Pillar> live = new ArrayList<>();
        /**
         * Entities launched by any pillar of this cast, so each one is launched at most once.
         */
        final Set<UUID> knocked = new HashSet<>();

        Cast(AbilityInstance ability, FirePillarAim.Plan plan) {
            this.ability = ability;
            owner = ability.caster;
            level = owner.serverLevel();
            this.plan = plan;
            practice = FirePillarBalance.level(SpellMastery.level(owner, "arcana:fire_pillar"));
            tier = FirePillarBalance.tier(SpellEvolution.tier(owner, "arcana:fire_pillar"));
            releaseAt = FirePillarBalance.releaseAt(ability.speed);
            lockAt = FirePillarBalance.lockAt(ability.speed);
            born = level.getGameTime();
        }
    }

    /**
     * One spawned pillar. base is the ground point, and radius is fixed. Height, beam, sink and
     * capped are refitted by reclip and erupt. touched makes each entity hit at most once per
     * pillar, whether by contact or by lance.
     */
    private static final class Pillar {
        final UUID id = UUID.randomUUID();
        final int index;
        final Vec3 base;
        final float radius;
        final long born;
        float height;
        float beam;
        float sink;
        boolean capped;
        boolean erupted;
        final Set<UUID> touched = new HashSet<>();
        long lastHitSound = Long.MIN_VALUE;

        Pillar(int index, Vec3 base, float radius, long born) {
            this.index = index;
            this.base = base;
            this.radius = radius;
            this.born = born;
        }
    }
}
