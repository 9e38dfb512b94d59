package dev.arcana.magic.arts.quick;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsProxies;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

// Frost Dart. One dart, and a second from tier 1. Each hit chills; a full stack
// of chills freezes the mark, and a heavy hit on the frozen mark at tier 2
// shatters the ice, splintering shards into nearby enemies.
//
//   Dart     802/0   the icy shard in flight              reach 40, half-angle 60
//   Chill    802/1   the hit flash on a struck mark
//   Frozen   802/2   the ice shell a frozen mark wears
//   Shatter  802/3   the burst when the ice shatters
//   Splinter 802/4   the burst where a shard stops on a wall or burns out
@EventBusSubscriber(modid = "arcana")
public final class FrostDart {

    public static final String SPELL = "arcana:frost_dart";
    public static final int STYLE = 802;
    static final String FEATURE = "Arcana Arts: Frost Dart";
    public static final int DART = 0, CHILL = 1, FROZEN = 2, SHATTER = 3, SPLINTER = 4;
    public static final double REACH = 40, RANGE = 40, HALF_ANGLE = 60;

    static final double SPEED = 2.2;  // blocks/tick
    static final double TURN = 0.35;  // homing turn rate

    static final float DAMAGE_BASE = 3, DAMAGE_FULL = 4.5f;

    // Each hit adds chill stacks that raise the slow amplifier; a full stack
    // freezes the mark for `FREEZE_TICKS`, and the first hit on the frozen mark
    // deals bonus damage.
    public static final int MAX_STACKS = 3;
    static final int CHILL_TICKS = 60, FREEZE_TICKS = 24;
    static final int FREEZE_GAP = 80; // immunity to a new freeze after one ends: no stun-lock
    static final float FROZEN_BONUS = 1.25f;

    // A second dart from tier 1, spread sideways by `SPREAD` degrees.
    static final int DARTS = 2;
    static final double SPREAD = 8;

    // At tier 2, a hit of at least `SHATTER_HIT` on a frozen mark shatters it;
    // the shards deal `SHARD_DAMAGE` to enemies within `SHATTER_RADIUS`.
    static final float SHATTER_HIT = 12, SHARD_DAMAGE = 5;
    static final double SHATTER_RADIUS = 3;
    static final int SHARD_STACKS = 2; // chill stacks each shard adds

    public static final int HIT_SHOWN = 16;
    public static final int SHATTER_SHOWN = 30;
    public static final int SPLINTER_SHOWN = 24;
    public static final int THAW = 12;

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, REACH,
            FrostDart::release);

    private FrostDart() {}

    private static void release(ServerPlayer p, ArtsCast cast) {
        float damage = (float) cast.scale(DAMAGE_BASE, DAMAGE_FULL);
        // The movement term is scaled by 1000 and the distance term by 0.001, so any difference in
        // movement outweighs distance, which only separates creatures moving equally. Still
        // creatures count as 0 movement through moving().
        QuickAim.Aim chosen = QuickAim.choose(p, REACH, RANGE, HALF_ANGLE, e -> -moving(e)
                * 1000 + e.distanceToSqr(p) * 0.001);
        LivingEntity target = chosen.creature();
        Vec3 eye = p.getEyePosition();
        // Aim at the chosen point, or at the look point when none was chosen.
        Vec3 aim = chosen.point() != null ? chosen.point() : QuickAim.point(p, REACH);
        Vec3 dir = aim.subtract(eye);
        // Guard against normalizing a near-zero vector when the aim point sits at the eye; the
        // look direction is used instead.
        dir = dir.lengthSqr() < 1.0e-6 ? p.getLookAngle() : dir.normalize();

        // The dart count switches at tier 1; CHILL equals 1 and is used here only as that number.
        int darts = cast.tier >= CHILL ? DARTS : 1;
        // Flight ticks, rounded up, plus a small margin.
        int life = (int) Math.ceil(29.09090909090909) + 4;
        for (int i = 0; i < darts; i++) {
            // With two darts the headings are turned -4 and +4 degrees (half of SPREAD each way);
            // a single dart flies straight.
            double turn = darts == 1 ? 0 : (i == 0 ? -0.5 : 0.5) * SPREAD;
            Vec3 heading = dir.yRot((float) Math.toRadians(turn));
            // Each dart homes on the chosen creature and wall.
            ArtsShots.shot(p, SPELL, STYLE, DART, eye.add(dir.scale(0.7)).add(0, -0.15, 0),
                        heading.scale(SPEED)).radius(0.2).life(life).homing(target, TURN)
                        .homingWall(chosen.wall(), TURN).threat(damage).power(cast.mastery, cast.tier).fade(5)
                        .onHit((owner, shot, struck, at) -> strike(owner, shot, struck, at, damage))
                        .onEnd((owner, shot, at, ending) -> ended(shot, at, ending))
                        .launch();
        }
        ArtsTargets.sound(p, eye, SoundEvents.AMETHYST_BLOCK_HIT, 0.9f, 1.7f);
        ArtsTargets.sound(p, eye, SoundEvents.PLAYER_HURT_FREEZE, 0.25f, 1.9f);
    }

    /** Moving speed, blocks/tick: horizontal plus half the vertical.
     *  0 below {@code STILL}. */
    static double moving(LivingEntity e) {
        // xo/yo/zo hold the previous tick's position, so this is distance moved in one tick.
        double dx = e.getX() - e.xo, dy = e.getY() - e.yo, dz = e.getZ() - e.zo;
        double speed = Math.sqrt(dx * dx + dz * dz) + Math.abs(dy) * 0.5;
        return speed < STILL ? 0 : speed;
    }

    static final double STILL = 0.05;

    private static void strike(ServerPlayer owner, ArtsShots.Shot shot, LivingEntity e, Vec3 at,
            float damage) {
        // A hit that does not land adds no flash, sound or chill.
        if (!ArtsTargets.hit(owner, SPELL, e, at, damage, ArtsDamage.FROST)) return;
        ServerLevel level = owner.serverLevel();
        ArtsVisuals.make(level, STYLE).part(CHILL).owner(owner).target(e).power(shot.mastery, shot.tier)
                .at(at).vector(shot.vel).duration(HIT_SHOWN).seed(level.random.nextInt()).send();
        ArtsTargets.sound(level, at, SoundEvents.GLASS_HIT, 0.8f, 1.6f);
        if (e.isAlive()) chill(owner, e, shot.mastery, shot.tier, 1);
    }

    /** A shard stopped by terrain or a shield, or one that burns out, shows the
     *  splinter burst; a wall stop also plays a glass sound. */
    private static void ended(ArtsShots.Shot shot, Vec3 at, ArtsShots.Ending ending) {
        boolean wall = ending == ArtsShots.Ending.TERRAIN || ending == ArtsShots.Ending.SHIELD;
        if (!wall && ending != ArtsShots.Ending.EXPIRED) return;
        ArtsVisuals.make(shot.level, STYLE).part(SPLINTER).owner(shot.owner).power(shot.mastery, shot.tier)
                .at(at).vector(shot.vel).duration(SPLINTER_SHOWN).seed(shot.level.random.nextInt())
                .send();
        if (wall) ArtsTargets.sound(shot.level, at, SoundEvents.GLASS_HIT, 0.5f, 1.9f);
    }

    /** Add chill stacks (reset when the last hit is older than {@code CHILL_TICKS}),
     *  re-apply the slow at the new amplifier, and freeze on a full stack unless
     *  the mark is immune or a boss. */
    private static void chill(ServerPlayer owner, LivingEntity e, int mastery, int tier, int add) {
        ServerLevel level = owner.serverLevel();
        long now = level.getGameTime();
        Chill c = CHILLS.computeIfAbsent(e.getUUID(), k -> new Chill(level));
        // A new Chill starts with lastHit 0, so its first hit almost always resets stacks to 0
        // here. Stacks also reset once more than CHILL_TICKS pass between hits.
        if (now - c.lastHit > CHILL_TICKS) c.stacks = 0; // last hit outlived the chill
        c.lastHit = now;
        c.owner = owner.getUUID();
        c.mastery = mastery;
        c.tier = tier;

        // lastHit, owner, mastery and tier are refreshed before this return, so hits on a frozen
        // mark still keep the entry alive and set who gets the shatter, but add no stacks and no
        // slow.
        if (c.frozen(now)) return; // already frozen: no stacks while frozen
        c.stacks = Math.min(MAX_STACKS, c.stacks + add);
        // The amplifier is stacks minus one: 1 stack gives amplifier 0, and a full 3 gives 2.
        e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, CHILL_TICKS, c.stacks - 1,
                false, true, true), owner);

        // A boss, or a mark still inside its gap after the last freeze, stays at 3 stacks and full
        // slow without freezing.
        if (c.stacks >= MAX_STACKS && now >= c.immuneUntil && !ArtsTargets.boss(e)) freeze(owner, e, c, now);
    }

    private static void freeze(ServerPlayer owner, LivingEntity e, Chill c, long now) {
        ServerLevel level = owner.serverLevel();
        c.stacks = 0;
        // Example: frozen at tick 1000 means frozen until 1024 and immune to a new freeze until
        // 1104.
        c.frozenUntil = now + FREEZE_TICKS;
        c.immuneUntil = c.frozenUntil + FREEZE_GAP;
        c.bonus = true;
        // The stun holds the mark in place while frozen.
        ArtsStatus.apply(e, ArtsStatus.Kind.STUN, SPELL, owner.getUUID(), FREEZE_TICKS, 1.0);
        // Replace, never stack: finish any previous shell first.
        if (c.shell != null) ArtsVisuals.finish(c.shell, 4);
        // The shell is sized to the target's current bounding box.
        c.shell = ArtsVisuals.make(level, STYLE).part(FROZEN).owner(owner).target(e)
                .power(c.mastery, c.tier).at(e.position()).radius(Math.max(0.4, e.getBbWidth()))
                .vector(new net.minecraft.world.phys.Vec3(0, e.getBbHeight(), 0))
                .duration(44).seed(level.random.nextInt()).live().id();
        ArtsTargets.sound(level, e.position(), SoundEvents.GLASS_PLACE, 1.0f, 0.6f);
        ArtsTargets.sound(level, e.position(), SoundEvents.PLAYER_HURT_FREEZE, 0.8f, 0.8f);
    }

    // Damage hook: the first hit on a frozen mark gets the bonus, and a heavy
    // enough hit stages a shatter.
    private static float incoming(LivingIncomingDamageEvent event, LivingEntity target,
            @Nullable LivingEntity attacker, boolean spell, float amount) {
        // Fast path: most damage events happen with no chilled marks at all.
        if (CHILLS.isEmpty()) return amount;
        Chill c = CHILLS.get(target.getUUID());
        if (c == null) return amount;
        long now = c.level.getGameTime();
        if (!c.frozen(now)) return amount;

        float out = amount;
        // The bonus is applied before the shatter check, so it counts toward SHATTER_HIT: a 10 hit
        // becomes 12.5 and shatters at tier 2.
        if (c.bonus) { // first hit on the frozen mark
            c.bonus = false;
            out = amount * FROZEN_BONUS;
        }
        // From tier 2, a hit of at least SHATTER_HIT breaks the ice.
        if (c.tier >= 2 && out >= SHATTER_HIT) {
            // Ending the freeze now makes frozen() false for any later hit this tick, so at most
            // one Shatter is staged per freeze.
            c.frozenUntil = now; // the hit ends the freeze
            SHATTERS.add(new Shatter(c.owner, target.getUUID(), c.level, c.mastery));
        }
        return out;
    }

    // The shatter is deferred to the server tick rather than run inside the
    // damage event.
    private record Shatter(UUID owner, UUID victim, ServerLevel level, int mastery) {}
    /**
     * Filled from the damage hook and drained on the next server tick.
     */
    private static final List<Shatter> SHATTERS = new ArrayList<>();

    private static void shatter(Shatter s) {
        // The victim may be unloaded or gone by the time the shatter runs, in which case only the
        // shell is finished.
        LivingEntity victim = s.level().getEntity(s.victim()) instanceof LivingEntity l ? l : null;
        // The shell breaks even when the mark is not loaded.
        Chill c = CHILLS.get(s.victim());
        if (c != null && c.shell != null) { ArtsVisuals.finish(c.shell, 3); c.shell = null; }
        if (victim == null) return;
        // Remove the stun right away.
        ArtsStatus.remove(victim, ArtsStatus.Kind.STUN, SPELL);
        ServerPlayer owner = ArtsProxies.player(s.level().getServer(), s.owner());
        Vec3 center = victim.getBoundingBox().getCenter();

        ArtsVisuals.make(s.level(), STYLE).part(SHATTER).owner(s.owner()).target(victim).power(s.mastery(), 2)
                        .at(victim.position()).radius(SHATTER_RADIUS).vector(new net.minecraft.world.phys.Vec3(0, victim.getBbHeight(), 0))
                        .duration(SHATTER_SHOWN).seed(s.level().random.nextInt()).send();
        ArtsTargets.sound(s.level(), center, SoundEvents.GLASS_BREAK, 1.2f, 0.75f);
        ArtsTargets.sound(s.level(), center, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.0f, 1.2f);
        // Shards need the owner online and in the same level as the shatter; otherwise only the
        // burst and sounds play.
        if (owner == null || owner.level() != s.level()) return;

        // Shards hit nearby enemies other than the shattered mark.
        for (LivingEntity e : ArtsTargets.enemies(owner, center, SHATTER_RADIUS, 16)) {
            // The shattered mark has already taken the heavy hit and is not hit again by its own
            // shards.
            if (e == victim) continue;
            if (!ArtsTargets.hit(owner, SPELL, e, center, SHARD_DAMAGE, ArtsDamage.FROST) || !e.isAlive()) continue;
            // Shards add extra chill stacks.
            chill(owner, e, s.mastery(), 2, SHARD_STACKS);
        }
    }

    /**
     * Each server tick: run staged shatters, then thaw shells and drop stale chills.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Cheap exit on ticks with nothing to do.
        if (CHILLS.isEmpty() && SHATTERS.isEmpty()) return;
        Guard.run(FEATURE, () -> {
            // Staged shatters run before the chill sweep.
            if (!SHATTERS.isEmpty()) {
                // Shard hits pass through the damage hook and can stage new shatters while this
                // loop runs. Copying and clearing first avoids changing the list being iterated;
                // those new shatters run next tick.
                List<Shatter> due = List.copyOf(SHATTERS);
                SHATTERS.clear();
                for (Shatter s : due) shatter(s);
            }
            Iterator<Map.Entry<UUID, Chill>> it = CHILLS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Chill> entry = it.next();
                Chill c = entry.getValue();
                // Each chill reads time from its own level, as marks may be in different
                // dimensions.
                long now = c.level.getGameTime();
                // Thawed or gone marks lose their shell; a live thaw plays a sound.
                Entity e = c.level.getEntity(entry.getKey());
                boolean gone = !(e instanceof LivingEntity living) || !living.isAlive();
                if (c.shell != null && (gone || !c.frozen(now))) {
                    ArtsVisuals.finish(c.shell, THAW);
                    c.shell = null;
                    // gone is false here only when e is a living entity, so e is not null.
                    if (!gone) ArtsTargets.sound(c.level, e.position(), SoundEvents.GLASS_BREAK, 0.5f, 1.4f);
                }
                // An entry is kept for up to CHILL_TICKS * 2 (120 ticks) after its last hit, or
                // while its freeze immunity lasts, so the immunity outlives the stacks. Gone marks
                // are dropped right after their shell is finished.
                if (!gone && (now - c.lastHit <= CHILL_TICKS * 2 || now < c.immuneUntil)) continue;
                it.remove();
            }
        });
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Both collections hold ServerLevel references and game times from the stopped server;
        // clearing them keeps them from carrying into the next one.
        CHILLS.clear();
        SHATTERS.clear();
    }

    /** Debug view of the chills this player owns and the player's live dart count. */
    public static Map<String, Object> debug(ServerPlayer p) {
        java.util.ArrayList<Map<String, Object>> chilled = new java.util.ArrayList<>();
        long now = p.level().getGameTime();
        for (Map.Entry<UUID, Chill> entry : CHILLS.entrySet()) {
            Chill c = entry.getValue();
            if (!p.getUUID().equals(c.owner)) continue;
            // Map.of rejects null values; every value here is a primitive or a string, so none is
            // null.
            chilled.add(Map.of("entity", entry.getKey().toString(), "stacks", c.stacks,
                        "frozen", c.frozen(now), "frozenLeft", Math.max(0L, c.frozenUntil - now),
                        "immuneLeft", Math.max(0L, c.immuneUntil - now), "bonus", c.bonus));
        }
        return Map.of("chilled", chilled, "shots", Integer.valueOf(ArtsShots.of(p.getUUID(), SPELL).size()));
    }

    /** One mark's chill state: stacks, the frozen hold, and the pending bonus. */
    private static final class Chill {
        final ServerLevel level;
        UUID owner;
        int stacks, mastery, tier;
        long lastHit;
        /**
         * Long.MIN_VALUE makes a new mark neither frozen nor immune for any game time.
         */
        long frozenUntil = Long.MIN_VALUE;
        long immuneUntil = Long.MIN_VALUE;
        /**
         * Set on each freeze and cleared by the first hit that lands while frozen.
         */
        boolean bonus;
        /** The live ice shell visual while frozen, or null. */
        @Nullable UUID shell;

        Chill(ServerLevel level) { this.level = level; }

        /** Every frozen check reads from here. */
        boolean frozen(long now) { return now < frozenUntil; }
    }
    private static final Map<UUID, Chill> CHILLS = new HashMap<>();

    static {
        // Registers the damage hook.
        ArtsStatus.listen(FrostDart::incoming);
    }
}
