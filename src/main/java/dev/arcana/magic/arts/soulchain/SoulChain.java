package dev.arcana.magic.arts.soulchain;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.dispel.Dispel;
import dev.arcana.magic.arts.quick.QuickAim;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * SOUL CHAIN: a thrown chain that binds the soul it hits to the caster.
 *
 * <p>The throw is a shot; if it lands on a living target, a cord runs from the caster's hand
 * to the target's body. The target is held within the leash, pulled back when past it, and
 * may not teleport out of it. Struggling past the strain point wears the bind down, and other
 * players can strike the cord to wear it further until it snaps. Binds are swept on the
 * server tick.
 */
@EventBusSubscriber(modid = "arcana")
public final class SoulChain {
    public static final String SPELL = "arcana:soul_chain";
    public static final String FEATURE = "Soul Chain";
    /**
     * The part numbers below select which look of this style an effect draws.
     */
    public static final int STYLE = 0x5E8;
    public static final int THROW = 0;
    public static final int BIND = 1;
    public static final int STRUCK = 2;
    public static final int SNAP = 3;
    public static final int FADE = 4;

    public static final double RANGE = 24;
    public static final double SPEED = 2.2;
    public static final double RADIUS = 0.35;
    /** The free length of the cord, in blocks. */
    public static final double LEASH = 6;
    /** How far a swing reaches when striking a cord. */
    public static final double REACH = 4.5;
    public static final float DAMAGE = 3;
    public static final float DAMAGE_FULL = 4;
    /** How long a grip holds before the cord lets go on its own. */
    public static final int TICKS = 120;
    public static final int TICKS_FULL = 160;
    /** The bind's wear stock, spent on struggling and on swings. */
    public static final float HEALTH = 16;
    public static final float HEALTH_FULL = 20;
    /** How far past the leash the cord starts to strain and wear. */
    public static final double STRAIN = 2.5;
    /** Far enough past the leash, the cord gives. */
    public static final double SNAP_PAST = 18;
    /** What a struggling soul costs the bind each tick past the strain point. */
    public static final float STRAIN_WEAR = 0.10f;
    /** A swing sooner than this after the previous one lands weaker. */
    public static final int RECHARGE = 12;
    public static final int SNAP_TICKS = 24;
    public static final int FADE_TICKS = 26;

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, RANGE,
        SoulChain::release);

    /**
     * The tether, keyed by its caster.
     *
     * <p>Its last seen endpoints, its health and what its looks last showed are mutated in
     * place rather than copied every tick.
     */
    static final class Bind {
        final UUID caster;
        final UUID target;
        final UUID look;
        final ServerLevel level;
        final double leash;
        final long until;
        final float max;
        final int mastery;
        final int tier;
        final int seed;
        /** The wear the bind has left. */
        float health;
        /** True while the victim is out past the strain point. */
        boolean strained;
        /** What the last looks showed, so the looks are not re-aimed every tick for nothing. */
        boolean shownStrain;
        float shownHealth = -1;
        /** Where the two ends were when last seen, so a bind that ends unseen can still end
         *  in the place everyone looked at it. */
        Vec3 lastHand;
        Vec3 lastBody;

        Bind(UUID caster, UUID target, UUID look, ServerLevel level, double leash, long until,
                float health, int mastery, int tier, int seed, Vec3 hand, Vec3 body) {
            this.caster = caster;
            this.target = target;
            this.look = look;
            this.level = level;
            this.leash = leash;
            this.until = until;
            this.max = health;
            this.health = health;
            this.mastery = mastery;
            this.tier = tier;
            this.seed = seed;
            this.lastHand = hand;
            this.lastBody = body;
        }
    }

    /** Why a bind ended — a snap leaves a break in the cord, a fade leaves a dissolve. */
    enum Ending { FADE, SNAP }

    /** The live binds, keyed by caster: a Soul Chain Sorcerer holds one soul at a time. */
    private static final Map<UUID, Bind> BINDS = new LinkedHashMap<>();
    /** When each player last struck a cord, for the recharge window. */
    private static final Map<UUID, Long> STRUCK_AT = new HashMap<>();
    private static boolean registered;
    private static int bound;
    private static int broken;
    private static int faded;
    private static int strikes;
    private static int pearls;
    private static String last = "";

    private SoulChain() {}

    /** Where the cord leaves the caster: ahead of, to the right of and below the eyes. */
    public static Vec3 hand(LivingEntity p) {
        Vec3 look = p.getLookAngle();
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross product vanish, so a fixed sideways axis
        // stands in.
        right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
        return p.getEyePosition().add(look.scale(0.5))
            .add(right.scale(0.38)).add(0, -0.45, 0);
    }

    /** The point on an entity the cord clips to: a little above mid-body. */
    public static Vec3 body(LivingEntity e) {
        return e.position().add(0, e.getBbHeight() * 0.58, 0);
    }

    // ----- CAST -----

    private static void release(ServerPlayer p, ArtsCast cast) {
        ServerLevel level = p.serverLevel();
        Vec3 from = hand(p);
        Vec3 aim = QuickAim.point(p, RANGE);
        Vec3 dir = aim == null ? p.getLookAngle() : aim.subtract(from);
        dir = dir.lengthSqr() < 1e-6 ? p.getLookAngle() : dir.normalize();

        float damage = (float) cast.scale(DAMAGE, DAMAGE_FULL);
        // Tier 1 lasts 1.5 times as long and tier 2 or higher twice as long.
        int ticks = (int) Math.round(cast.scale(TICKS, TICKS_FULL)
            * (cast.tier >= 2 ? 2.0 : cast.tier == 1 ? 1.5 : 1.0));
        // Health is multiplied by 1 plus the tier clamped to 0..2, so tier 2 or higher has three
        // times the base stock.
        float health = (float) (cast.scale(HEALTH, HEALTH_FULL) * (1 + Math.clamp(cast.tier, 0, 2)));
        // Life is ceil(24 / 2.2) + 1 = 12 ticks, just enough to cover the full range.
        ArtsShots.shot(p, SPELL, STYLE, THROW, from, dir.scale(SPEED)).radius(RADIUS)
            .life((int) Math.ceil(RANGE / SPEED) + 1).threat(damage)
            .power(cast.mastery, cast.tier)
            .fade(6)
            .onHit((owner, shot, struck, at) -> {
                // Only a hit that lands binds.
                if (!ArtsTargets.hit(owner, SPELL, struck, at, damage, ArtsDamage.SOUL)) return;
                bind(owner, struck, shot, ticks, health);
            })
            .onEnd((owner, shot, at, ending) -> {
                if (ending == ArtsShots.Ending.TERRAIN || ending == ArtsShots.Ending.SHIELD
                    || ending == ArtsShots.Ending.BLOCKED) {
                    ArtsTargets.sound(shot.level, at, SoundEvents.CHAIN_HIT, 0.8f, 0.8f);
                }
            })
            .launch();
        ArtsTargets.sound(level, from, SoundEvents.CHAIN_PLACE, 1f, 0.7f);
        ArtsTargets.sound(level, from, SoundEvents.SOUL_ESCAPE.value(), 0.8f, 0.9f);
    }

    /** The throw found a soul: record the tether and start the looks. Re-casting over an
     *  existing bind replaces it — one chain, one soul — and the old cord fades. */
    private static void bind(ServerPlayer owner, LivingEntity struck, ArtsShots.Shot shot,
            int ticks, float health) {
        // A caster can never bind itself, and a dead target is not bound.
        if (struck == owner || !struck.isAlive()) return;
        ServerLevel level = owner.serverLevel();
        // A boss cannot be bound: show the cord snapping at once.
        if (ArtsTargets.boss(struck)) {
            ArtsVisuals.make(level, STYLE).part(SNAP).owner(owner)
                .power(shot.mastery, shot.tier).at(hand(owner))
                .points(List.of(body(struck), body(struck)))
                .vector(new Vec3(0, 0, LEASH)).radius(struck.getBbWidth())
                .duration(24).seed(level.random.nextInt()).send();
            ArtsTargets.sound(level, struck.position(), SoundEvents.CHAIN_BREAK, 1f, 0.7f);
            return;
        }

        // The old bind is removed before its ending plays and before the new one is stored under
        // the same caster key.
        Bind old = BINDS.remove(owner.getUUID());
        if (old != null) end(old, owner, null, Ending.FADE, null);
        // A bound soul is pulled off whatever it rides.
        if (struck.isPassenger()) struck.stopRiding();

        long now = level.getGameTime();
        int seed = level.random.nextInt();
        ArtsVisuals.Effect look = ArtsVisuals.make(level, STYLE).part(BIND).owner(owner)
            .target(struck).power(shot.mastery, shot.tier).at(body(struck))
            .vector(new Vec3(1, 0, LEASH)).radius(struck.getBbWidth())
            .duration(ticks + 40).seed(seed).live();
        BINDS.put(owner.getUUID(), new Bind(owner.getUUID(), struck.getUUID(), look.id(),
            level, LEASH, now + ticks, health, shot.mastery, shot.tier, seed,
            hand(owner), body(struck)));
        bound++;
        last = "bound " + ArcanaText.english(struck.getName()) + " for " + ticks
            + " ticks, " + health + " health";
        ArtsTargets.sound(level, struck.position(), SoundEvents.CHAIN_PLACE, 1.2f, 0.6f);
        ArtsTargets.sound(level, struck.position(), SoundEvents.SOUL_ESCAPE.value(), 1f, 0.6f);
        if (struck instanceof ServerPlayer s) {
            s.displayClientMessage(ArcanaText.tr("arcana.soul_chain.bound_you",
                owner.getName()), true);
        }
    }

    // ----- THE TETHER -----

    /** Sweep every bind: end the spent, hold the living ones to their tethers, refresh their
     *  looks. The looks are only resent when the bind has something to say. */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (BINDS.isEmpty()) return;
        Guard.run(FEATURE, () -> {
            MinecraftServer server = event.getServer();
            Iterator<Bind> it = BINDS.values().iterator();
            while (it.hasNext()) {
                Bind b = it.next();
                ServerPlayer caster = server.getPlayerList().getPlayer(b.caster);
                Entity entity = b.level.getEntity(b.target);
                LivingEntity target = entity instanceof LivingEntity l ? l : null;
                long now = b.level.getGameTime();

                // The order decides the ending: a missing or dead end fades, either end in another
                // level snaps, running out of time fades, and only then is the tether held.
                Ending why = null;
                if (caster == null || !caster.isAlive() || caster.isSpectator()
                        || target == null || !target.isAlive() || target.isRemoved()) {
                    why = Ending.FADE;
                } else if (caster.serverLevel() != b.level || target.level() != b.level) {
                    why = Ending.SNAP;
                } else if (now >= b.until) {
                    why = Ending.FADE;
                } else {
                    why = hold(b, caster, target);
                }
                if (why != null) {
                    // The bind is dropped through the iterator before its ending plays, which is
                    // the only removal that keeps this loop valid.
                    it.remove();
                    end(b, caster, target, why, null);
                } else {
                    show(b);
                }
            }
        });
    }

    /**
     * Hold one bind to its tether; returns why it ended, or null to keep it.
     */
    @Nullable
    private static Ending hold(Bind b, ServerPlayer caster, LivingEntity target) {
        b.lastHand = hand(caster);
        b.lastBody = body(target);
        // A bound soul is pulled off whatever it rides.
        if (target.isPassenger()) target.stopRiding();

        Vec3 d = target.getBoundingBox().getCenter()
            .subtract(caster.getBoundingBox().getCenter());
        double distance = d.length();
        // Strain is reset every tick and only set again below, so it reflects this tick alone.
        b.strained = false;

        if (distance > b.leash + SNAP_PAST) return Ending.SNAP;
        // The near-zero check keeps the division on the next lines from blowing up when both
        // centres coincide.
        if (distance <= b.leash || distance < 1e-6) return null;

        double past = distance - b.leash;
        Vec3 out = d.scale(1 / distance);
        Vec3 v = target.getDeltaMovement();
        // Strip the outward part of the motion.
        double away = v.dot(out);
        // Only motion heading away from the caster is removed; motion back toward the caster or
        // sideways is left alone.
        if (away > 0) v = v.subtract(out.scale(away));

        if (target instanceof ServerPlayer) {
            // A player is pulled back through its motion, sent to the client.
            v = v.subtract(out.scale(Math.min(1.1, 0.1 + 0.3 * past)));
            target.setDeltaMovement(v);
            // Marks the motion to be sent to the client; a player's own client moves it, so
            // without this the pull would not be felt.
            target.hurtMarked = true;
        } else {
            // A mob's pathfinder does not read momentum: stop it, and pull on the body.
            if (target instanceof Mob mob) {
                mob.getNavigation().stop();
            }
            // The step is never longer than the overshoot, so a mob is brought back to the leash
            // edge and not past it: 0.1 past moves 0.1, 1 past moves 0.45.
            target.move(MoverType.SELF, out.scale(-Math.min(past, 0.15 + 0.3 * past)));
            target.setDeltaMovement(v);
        }
        target.hasImpulse = true;
        // Fall distance is cleared while the target rises or is being pulled upward toward a
        // caster above it, so a soul hauled up a cliff does not take fall damage for it.
        if (v.y >= 0 || out.y < 0) target.fallDistance = 0;

        if (past > STRAIN) {
            b.strained = true;
            // Example: at 16 health, a soul kept past the strain point wears the bind out in 160
            // ticks.
            b.health -= STRAIN_WEAR;
            if (b.health <= 0) return Ending.SNAP;
        }
        return null;
    }

    /** Update the bind's looks, but only when its health or strain has visibly changed. */
    private static void show(Bind b) {
        float share = Math.clamp(b.health / Math.max(0.01f, b.max), 0, 1);
        // Looks are resent only when the shown share moves by 0.04 or more, about 25 steps over
        // the full bar, or when strain flips.
        if (Math.abs(share - b.shownHealth) < 0.04 && b.strained == b.shownStrain) return;
        ArtsVisuals.Effect effect = ArtsVisuals.current(b.look);
        // With no live effect to update, the shown values stay stale so the change is retried next
        // tick.
        if (effect == null) return;
        b.shownHealth = share;
        b.shownStrain = b.strained;
        ArtsVisuals.update(effect.with(BIND, b.lastBody,
            new Vec3(share, b.strained ? 1 : 0, b.leash), effect.born(), effect.duration(),
            effect.points()), b.level);
    }

    // ----- THE ENDINGS -----

    private static void end(Bind b, @Nullable ServerPlayer caster, @Nullable LivingEntity target,
            Ending why, @Nullable Vec3 at) {
        ServerLevel level = b.level;
        // A bind that ends because someone is gone falls back to the last endpoints it was
        // seen at.
        Vec3 hand = caster != null && caster.level() == level ? hand(caster) : b.lastHand;
        Vec3 held = target != null && target.isAlive() && target.level() == level
            ? body(target) : b.lastBody;
        float share = Math.clamp(b.health / Math.max(0.01f, b.max), 0, 1);
        double width = target != null ? target.getBbWidth() : 0.6;

        ArtsVisuals.finish(b.look, 2);
        if (why == Ending.SNAP) {
            // A strike passes where it hit; otherwise the cord breaks at the midpoint between hand
            // and body.
            Vec3 brk = at != null ? at : hand.add(held.subtract(hand).scale(0.5));
            ArtsVisuals.make(level, STYLE).part(SNAP).owner(b.caster)
                .power(b.mastery, b.tier).at(hand).points(List.of(held, brk))
                .vector(new Vec3(share, 1, b.leash)).radius(width)
                .duration(SNAP_TICKS).seed(b.seed).send();
            ArtsTargets.sound(level, brk, SoundEvents.CHAIN_BREAK, 1.2f, 0.75f);
            ArtsTargets.sound(level, brk, SoundEvents.SOUL_ESCAPE.value(), 1f, 1.3f);
            broken++;
        } else {
            ArtsVisuals.make(level, STYLE).part(FADE).owner(b.caster)
                .power(b.mastery, b.tier).at(hand).points(List.of(held))
                .vector(new Vec3(share, 0, b.leash)).radius(width)
                .duration(FADE_TICKS).seed(b.seed).send();
            ArtsTargets.sound(level, held, SoundEvents.SOUL_ESCAPE.value(), 0.8f, 1.1f);
            faded++;
        }
        last = (why == Ending.SNAP ? "broke" : "faded") + " with "
            + Math.round(b.health * 10f) / 10f + " health";
        if (target instanceof ServerPlayer s && s.isAlive()) {
            s.displayClientMessage(ArcanaText.tr(why == Ending.SNAP
                ? "arcana.soul_chain.broke" : "arcana.soul_chain.let_go"), true);
        }
    }

    // ----- STRIKES -----

    /** Any player's swing may strike a cord held by someone else. */
    @SubscribeEvent
    public static void swung(PlayerTickEvent.Pre event) {
        if (BINDS.isEmpty() || !(event.getEntity() instanceof ServerPlayer p)) return;
        // Swinging with swingTime still at -1 marks only the first tick of a swing, so one swing
        // strikes at most once.
        if (!p.swinging || p.swingTime != -1) return;
        Guard.run(FEATURE, p, () -> strike(p));
    }

    /**
     * If the player's swing is aimed along a cord, it wears that bind down, by an amount
     * built from the player's attack damage and how long it had been since their last swing.
     *
     * <p>The block hit is consulted first only to bound the reach, and then the swing is laid
     * against every live cord belonging to someone else. Allies of a cord's caster cannot
     * strike it.
     */
    private static void strike(ServerPlayer p) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        double reach = REACH;
        BlockHitResult block = p.level().clip(new ClipContext(eye, eye.add(look.scale(reach)),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (block.getType() != HitResult.Type.MISS)
            reach = block.getLocation().distanceTo(eye);

        Bind best = null;
        Vec3 bestAt = null;
        double bestAlong = reach;
        for (Bind b : BINDS.values()) {
            if (b.level != p.level() || b.caster.equals(p.getUUID())) continue;
            ServerPlayer caster = p.server.getPlayerList().getPlayer(b.caster);
            if (caster != null && SaintTargets.ally(caster, p)) continue;
            List<Vec3> path = path(b.lastHand, b.lastBody, b.leash, 10);
            for (int i = 1; i < path.size(); i++) {
                double[] hit = nearest(eye, look, reach, path.get(i - 1), path.get(i));
                // Hits closer than 0.8 blocks to the eye are ignored, and only a nearer hit than
                // the best so far replaces it, so the swing lands on the first cord along the
                // look.
                if (hit == null || hit[0] >= bestAlong || hit[0] < 0.8) continue;
                bestAlong = hit[0];
                best = b;
                bestAt = path.get(i - 1).add(path.get(i).subtract(path.get(i - 1))
                    .scale(hit[1]));
            }
        }
        if (best == null) return;

        // A living soul in front of the cord is what got swung at.
        LivingEntity aimed = ArtsTargets.aimed(p, bestAlong);
        // Another living entity nearer than the cord takes the swing instead, and the cord is left
        // untouched.
        if (aimed != null && aimed.getBoundingBox().getCenter().distanceTo(eye) < bestAlong)
            return;

        long now = p.serverLevel().getGameTime();
        // A player with no recorded swing is treated as fully recharged.
        long previous = STRUCK_AT.getOrDefault(p.getUUID(), now - RECHARGE);
        STRUCK_AT.put(p.getUUID(), now);
        // Example: a swing 6 ticks after the last gives charge 0.5; a swing in the same tick still
        // gives 0.2.
        double charge = Math.clamp((now - previous) / (double) RECHARGE, 0.2, 1);
        // The blow is at least 1 times the charge, even with no attack damage.
        float blow = (float) (Math.max(1.0,
            p.getAttributeValue(Attributes.ATTACK_DAMAGE))
            * charge);

        best.health -= blow;
        strikes++;
        ServerLevel level = best.level;
        ArtsVisuals.make(level, STYLE).part(STRUCK).owner(p)
            .power(best.mastery, best.tier).at(bestAt).vector(look)
            .duration(12).seed(level.random.nextInt()).send();
        ArtsTargets.sound(level, bestAt, SoundEvents.CHAIN_HIT, 1.2f, 0.6f + 0.3f * (float) charge);

        if (best.health <= 0) {
            // Removed here before ending so the sweep never sees a spent bind; this runs after the
            // loop over BINDS, so no iterator is disturbed.
            BINDS.remove(best.caster);
            LivingEntity target = level.getEntity(best.target) instanceof LivingEntity l ? l : null;
            end(best, p.server.getPlayerList().getPlayer(best.caster), target, Ending.SNAP, bestAt);
        }
    }

    // ----- GEOMETRY -----

    /** Points along a cord from hand to body, sagging below the line the slacker it is. */
    public static List<Vec3> path(Vec3 hand, Vec3 body, double leash, int n) {
        Vec3 d = body.subtract(hand);
        double distance = d.length();
        // Slack is 1 at zero span and 0 once the span reaches the leash; the 0.5 floor keeps a
        // tiny leash from dividing by near zero.
        double slack = Math.clamp(1 - distance / Math.max(0.5, leash), 0, 1);
        // Example: a 3-block span on a 6-block leash gives slack 0.5 and sag 3 × 0.25 × 0.5 =
        // 0.375 blocks.
        double sag = distance * 0.25 * slack;
        ArrayList<Vec3> out = new ArrayList<>(n + 1);
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            // A parabola that is 0 at both ends and -1 at the middle, so the lowest point sits sag
            // blocks below the midpoint.
            double arc = -4 * t * (1 - t);
            out.add(hand.add(d.scale(t)).add(0, arc * sag, 0));
        }
        return out;
    }

    /**
     * Closest approach between a ray (eye along look, out to reach) and one segment of the
     * cord. Returns {alongRay, alongSegment}, or null when the gap between the two is wider
     * than half a block.
     */
    @Nullable
    static double[] nearest(Vec3 eye, Vec3 look, double reach, Vec3 a, Vec3 b) {
        // The ray is scaled to its full reach, so s runs 0..1 over the reach and t runs 0..1 from
        // a to b; the returned first value is s times reach, a distance in blocks from the eye.
        Vec3 u = look.scale(reach);
        Vec3 v = b.subtract(a);
        Vec3 w = eye.subtract(a);
        double uu = u.dot(u), uv = u.dot(v), vv = v.dot(v);
        double uw = u.dot(w), vw = v.dot(w);
        double den = uu * vv - uv * uv;
        // When the ray and segment are parallel (den near zero), any ray point is as good, so s
        // starts at 0 and t is solved from it.
        double s = den < 1e-9 ? 0 : Math.clamp((uv * vw - vv * uw) / den, 0, 1);
        double t = vv < 1e-9 ? 0 : Math.clamp((uv * s + vw) / vv, 0, 1);
        // Re-solve the ray side against the clamped segment point.
        s = uu < 1e-9 ? 0 : Math.clamp((uv * t - uw) / uu, 0, 1);
        Vec3 onRay = eye.add(u.scale(s));
        Vec3 onChain = a.add(v.scale(t));
        // Half a block either side of the cord counts as touching it.
        if (onRay.distanceTo(onChain) > 0.5) return null;
        return new double[] { s * reach, t };
    }

    // ----- THE HOLD ON TELEPORTS -----

    /**
     * A soul on a cord does not teleport out of it: an ender pearl, chorus fruit or enderman
     * teleport that would land past the leash is refused, and a bound player is told.
     */
    @SubscribeEvent
    public static void teleport(EntityTeleportEvent event) {
        if (BINDS.isEmpty() || !(event.getEntity() instanceof LivingEntity e)
            || e.level().isClientSide) return;
        boolean spell = event instanceof EntityTeleportEvent.EnderPearl
            || event instanceof EntityTeleportEvent.ChorusFruit
            || event instanceof EntityTeleportEvent.EnderEntity;
        if (!spell) return;
        Guard.run(FEATURE, () -> {
            for (Bind b : BINDS.values()) {
                // Only binds in the entity's own level can refuse its teleport.
                if (!b.target.equals(e.getUUID()) || e.level() != b.level) continue;
                ServerPlayer caster = b.level.getServer().getPlayerList().getPlayer(b.caster);
                if (caster == null) continue;
                Vec3 landing = event.getTarget().add(0, e.getBbHeight() * 0.5, 0);
                // A landing within the leash plus one block is allowed; the half-height lift
                // compares body centre against the caster's centre as the tether does.
                if (landing.distanceTo(caster.getBoundingBox().getCenter()) <= b.leash + 1) continue;
                event.setCanceled(true);
                pearls++;
                if (e instanceof ServerPlayer s) {
                    s.displayClientMessage(ArcanaText.tr("arcana.soul_chain.held"), true);
                }
                // One refusal is enough; later binds on the same soul are not checked.
                return;
            }
        });
    }

    // ----- THE REST -----

    /** Strip every cord holding this soul: each bind snaps rather than being waited out. */
    public static int cleanse(LivingEntity target) {
        int freed = 0;
        Iterator<Bind> it = BINDS.values().iterator();
        while (it.hasNext()) {
            Bind b = it.next();
            // All binds on this soul are ended, since several casters may hold the same target.
            if (!b.target.equals(target.getUUID())) continue;
            it.remove();
            end(b, b.level.getServer().getPlayerList().getPlayer(b.caster),
                target, Ending.SNAP, null);
            freed++;
        }
        return freed;
    }

    // ----- LIFECYCLE -----

    @SubscribeEvent
    public static void starting(ServerStartingEvent event) {
        // Dispel registration survives server restarts in the same process, so it is done once
        // only.
        if (registered) return;
        registered = true;
        // A dispel of Saint rank or higher snaps the bind its target is holding.
        Dispel.register((caster, target, ceiling) -> {
            if (ceiling.ordinal() < MagicCatalog.Rank.SAINT.ordinal())
                return List.of();
            // BINDS is keyed by caster, so this ends the bind held by the dispelled entity, not
            // one placed on it.
            Bind b = BINDS.remove(target.getUUID());
            if (b == null) return List.of();
            Entity entity = b.level.getEntity(b.target);
            LivingEntity held = entity instanceof LivingEntity l ? l : null;
            end(b, target instanceof ServerPlayer sp ? sp : null, held, Ending.SNAP, null);
            return List.of(FEATURE);
        });
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Binds hold levels and entity ids that mean nothing once the server is gone.
        BINDS.clear();
        STRUCK_AT.clear();
    }

    // ----- SERVICES -----

    /** True when this soul is held by any cord. */
    public static boolean bound(LivingEntity e) {
        for (Bind b : BINDS.values()) if (b.target.equals(e.getUUID())) return true;
        return false;
    }

    /** What this caster and their binds have come to. */
    public static Map<String, Object> debug(ServerPlayer p) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        Bind mine = BINDS.get(p.getUUID());
        if (mine != null) {
            out.put("health", Math.round(mine.health * 100f) / 100.0);
            out.put("max", mine.max);
            out.put("left", mine.until - mine.level.getGameTime());
            out.put("strained", mine.strained);
            Entity held = mine.level.getEntity(mine.target);
            out.put("target", held == null ? "?" : ArcanaText.english(held.getName()));
            out.put("distance", held == null ? -1
                : Math.round(held.getBoundingBox().getCenter().distanceTo(
                    p.getBoundingBox().getCenter()) * 100.0) / 100.0);
        }
        // How many casters are holding this player.
        out.put("boundBy", BINDS.values().stream()
            .filter(b -> b.target.equals(p.getUUID())).count());
        out.put("chains", BINDS.size());
        out.put("bound", bound);
        out.put("broken", broken);
        out.put("faded", faded);
        out.put("strikes", strikes);
        out.put("pearls", pearls);
        out.put("last", last);
        return out;
    }
}
