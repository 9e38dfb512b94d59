/*
 * Runs a wraith's combat and idle behaviour as one goal. Each tick, `think` drops an invalid
 * target and then either advances the act in progress through `carryOn` or, when idle, drifts
 * around home or circles the target and picks a new act in `decide`. An act starts in `begin`,
 * which sets up its state and sounds. `carryOn` then steps it on the `elapsed` tick counter until
 * `end` sets the next pause. `abort` tears down any pending cero charge and unreleased storm
 * bolts. All cooldowns are absolute game-time ticks compared with `now()`, and the static helpers
 * find this goal in the wraith's selector to abort it, force an act or report the current one.
 */
package dev.arcana.magic.spirit;

import dev.arcana.magic.cosmic.CosmicVisuals;
import dev.arcana.magic.mobspells.BossSpells;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

final class WraithMind extends Goal {
    /**
     * NONE means idle. `last` remembers the most recent finished act so `decide` can avoid
     * repeating it.
     */
    enum Act { NONE, SHRIEK, CERO, STORM, REND, SHIFT, BITE }

    /**
     * Cero timings in elapsed ticks: the aim tracks the target through tick 24, fires at tick 30,
     * and the act finishes at tick 38.
     */
    static final int CERO_CHARGE = 30, CERO_LOCK = 24, CERO_END = 38;
    /**
     * Both are distances in blocks, compared with `distanceTo` results in `decide`.
     */
    static final double BITE_REACH = 3.2, SHIFT_RANGE = 30.0;

    private final HollowWraith w;

    private Act act = Act.NONE, last = Act.NONE;
    /**
     * Incremented at the start of `carryOn`, so the first carried tick after `begin` sees 1.
     */
    private int elapsed;
    private LivingEntity prey;

    /**
     * Absolute game times. An action is ready once `now()` reaches its value, so the zero defaults
     * leave everything ready at first.
     */
    private long nextAct, ceroReady, stormReady, rendReady, biteReady, nextWhim;
    private long lungeUntil, nextWander;
    /**
     * Angle in radians around the target, advanced by `orbitSpeed` every stalking tick.
     */
    private double orbit, orbitSpeed;
    private double orbitRadius = 10.0, lift = 2.0;
    /**
     * Consecutive ticks without line of sight to the target, reset to zero on sight.
     */
    private int blind;
    /**
     * `shrieked` is the last player shrieked at, so a shriek is not repeated on them too soon.
     * `hunted` detects a change of target.
     */
    private UUID shrieked, hunted;
    private long shriekedAt;

    // cero: the charge gathered at the mouth and the point it will be fired at
    private UUID charge;
    private Vec3 aim;

    // black lightning fires as three staggered bolts
    static final int STORM_COPIES = 3, STORM_CHANT = 36, STORM_STAGGER = 4;
    /**
     * One bolt of the storm. `at` is the elapsed tick of its release: 36 + i × (4 + 0..2), so copy
     * 1 fires at 40–42 and copy 2 at 44–48.
     */
    private static final class Copy {
        final UUID id = UUID.randomUUID();
        final boolean primary;
        final int at;
        Vec3 aim;
        boolean released;
        Copy(boolean primary, Vec3 aim, int at) { this.primary = primary; this.aim = aim; this.at = at; }
    }
    /**
     * Filled by `begin` for STORM and emptied when the storm finishes or is aborted.
     */
    private final List<Copy> copies = new ArrayList<>();

    WraithMind(HollowWraith w) {
        this.w = w;
        // Claiming MOVE and LOOK keeps other goals that need these flags from running alongside
        // this one.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Needed because `elapsed`, `blind` and the orbit angle count one step per tick.
     */
    @Override public boolean requiresUpdateEveryTick() { return true; }
    /**
     * The goal runs only while the wraith lives and is not leaving. `stop` then aborts any act in
     * progress.
     */
    @Override public boolean canUse() { return w.isAlive() && !w.leaving; }
    @Override public boolean canContinueToUse() { return canUse(); }
    @Override public void stop() { abort(); }

    private long now() { return w.level().getGameTime(); }

    private boolean valid(LivingEntity e) {
        // Squared distance check, so enemies within 56 blocks stay valid.
        return e != null && MobSpellcasting.enemy(w, e) && w.distanceToSqr(e) <= 56 * 56;
    }

    @Override
    public void tick() {
        // When `Guard.run` reports failure, `abort` drops any half-finished act and its pending
        // effects.
        if (!Guard.run("Hollow Wraith", this::think)) abort();
    }

    private void think() {
        LivingEntity target = w.getTarget();
        // An invalid target is cleared on the wraith itself too, not only locally.
        if (target != null && !valid(target)) { w.setTarget(null); target = null; }

        // An act in progress takes precedence over stalking and deciding.
        if (act != Act.NONE) { carryOn(target); return; }

        // just reappeared after a rend or shift; let that animation play out first
        if (w.action() == 5 && w.actionAge(0.0F) < 14.0) { hold(); return; }

        if (target == null) {
            hunted = null;
            linger();
            return;
        }

        if (!target.getUUID().equals(hunted)) {
            // a fresh target: pick up the circle from where it stands and hold off briefly
            hunted = target.getUUID();
            // Starting the orbit at the current bearing avoids a sudden swing across the target.
            orbit = Math.atan2(w.getZ() - target.getZ(), w.getX() - target.getX());
            // `Math.max` keeps any longer pause already pending.
            nextAct = Math.max(nextAct, now() + 15);
            blind = 0;
        }

        stalk(target);
        decide(target);
    }

    /** Out of the hunt: drift slowly between points around its home. */
    private void linger() {
        Vec3 home = w.home != null ? w.home : w.position();
        // A new wander point is chosen only every 50–139 ticks.
        if (now() < nextWander) return;
        RandomSource r = w.getRandom();
        nextWander = now() + 50 + r.nextInt(90);

        double a = r.nextDouble() * Math.PI * 2;
        double d = 3 + r.nextDouble() * 10;
        double x = home.x + Math.cos(a) * d, z = home.z + Math.sin(a) * d;
        // Floats 2.5–6 blocks above the highest motion-blocking block at the chosen point, 3–13
        // blocks from home.
        int ground = w.level().getHeight(Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(x), (int) Math.floor(z));
        w.getMoveControl().setWantedPosition(x, ground + 2.5 + r.nextDouble() * 3.5, z, 0.35 + r.nextDouble() * 0.25);
    }

    /** A wide, antsy circle that widens and narrows and occasionally doubles back — it stalks, it
     *  doesn't wheel at the horizon. Losing sight of the target counts up how long it has been blind. */
    private void stalk(LivingEntity target) {
        long now = now();
        RandomSource r = w.getRandom();

        if (now >= nextWhim) {
            // Speed magnitude is 0.016–0.048 rad per tick. There is a 30% chance of reversing the
            // current direction, and a zero speed counts as positive.
            orbitSpeed = (0.016 + r.nextDouble() * 0.032) * (r.nextFloat() < 0.3 ? -Math.signum(orbitSpeed == 0 ? 1 : orbitSpeed) : Math.signum(orbitSpeed == 0 ? 1 : orbitSpeed));
            orbitRadius = 7.0 + r.nextDouble() * 7.0;
            // Multiplying two randoms skews the lift toward low values within 0.2–2.6.
            lift = 0.2 + r.nextDouble() * r.nextDouble() * 2.4;
            nextWhim = now + 30 + r.nextInt(90);
        }
        orbit += orbitSpeed;

        // Sway adds ±1.3 to the radius and hover adds ±0.8 to the height. The entity id shifts the
        // phase so separate wraiths do not move in step.
        double sway = Math.sin(now * 0.071 + w.getId()) * 1.3;
        double rad = orbitRadius + sway;
        double hover = lift + Math.sin(now * 0.05 + w.getId() * 1.7) * 0.8;

        if (now < lungeUntil) {
            // During a lunge it aims at a point 1.2 blocks short of the target's eyes, on its own
            // side.
            Vec3 want = target.getEyePosition().add(target.getEyePosition().subtract(w.getEyePosition()).normalize().scale(-1.2));
            w.getMoveControl().setWantedPosition(want.x, want.y, want.z, 1.9);
        } else {
            w.getMoveControl().setWantedPosition(target.getX() + Math.cos(orbit) * rad,
                    target.getEyeY() + hover, target.getZ() + Math.sin(orbit) * rad, 1.1);
        }
        blind = w.hasLineOfSight(target) ? 0 : blind + 1;
    }

    private void hold() { w.getMoveControl().setWantedPosition(w.getX(), w.getY(), w.getZ(), 0.2); }

    private void decide(LivingEntity target) {
        long now = now();
        double d = w.distanceTo(target);
        // Reflects the line-of-sight check made by `stalk` this same tick.
        boolean sees = blind == 0;

        // A bite during a lunge ignores `nextAct`, so a lunge can end in a bite at once.
        if (sees && now < lungeUntil && d <= BITE_REACH && now >= biteReady) { begin(Act.BITE, target); return; }

        if (now < nextAct) return;

        // Each player is shrieked at once per 1200 ticks. A different player can trigger a shriek
        // straight away.
        if (sees && d < 36.0 && target instanceof Player
                && (!target.getUUID().equals(shrieked) || now - shriekedAt > 1200)) { begin(Act.SHRIEK, target); return; }

        // a target hidden for too long, or too far off, makes it shift toward them
        if (blind > 60 || d > SHIFT_RANGE) { begin(Act.SHIFT, target); return; }
        // Every remaining act needs line of sight.
        if (!sees) return;

        if (d <= BITE_REACH && now >= biteReady) { begin(Act.BITE, target); return; }

        List<Act> options = new ArrayList<>();
        // The cero needs 4–38 blocks of distance and an unobstructed mouth.
        if (now >= ceroReady && d >= 4 && d <= 38 && mouthClear()) options.add(Act.CERO);
        if (now >= stormReady && d <= 26 && BossSpells.subject(w, MobSpellcasting.Spell.BLACK_LIGHTNING, target) != null)
            options.add(Act.STORM);
        if (now >= rendReady && d >= 3 && d <= 13.0) options.add(Act.REND);
        // Removing `last` only when there is an alternative prevents the same act twice in a row
        // without emptying the list.
        if (options.size() > 1) options.remove(last);

        RandomSource r = w.getRandom();
        // The chance of a lunge is 50% with no act available and 18% otherwise. The lunge lasts 40
        // ticks, and the wraith re-decides after 10.
        if (now >= biteReady && d < 12 && now >= lungeUntil && r.nextFloat() < (options.isEmpty() ? 0.5f : 0.18f)) {
            lungeUntil = now + 40;
            nextAct = now + 10;
            return;
        }
        if (options.isEmpty()) { nextAct = now + 10; return; }
        begin(options.get(r.nextInt(options.size())), target);
    }

    /** The cero must fire from the mouth — it cannot be charged with the mouth inside a solid block. */
    private boolean mouthClear() {
        Vec3 mouth = WraithCero.mouth(w);
        BlockPos pos = BlockPos.containing(mouth);
        // An empty collision shape means the block at the mouth does not obstruct, for example
        // air.
        return w.level().getBlockState(pos).getCollisionShape(w.level(), pos).isEmpty();
    }

    private void begin(Act next, LivingEntity target) {
        act = next;
        prey = target;
        elapsed = 0;
        // Clears any lunge so the stalking movement does not keep rushing during the act.
        lungeUntil = 0;
        // The cast assumes this goal runs only on the server.
        var level = (ServerLevel) w.level();

        switch (next) {
            case SHRIEK -> {
                shrieked = target.getUUID();
                shriekedAt = now();
                w.act(1);
                HollowWraiths.sound(w, SoundEvents.GHAST_SCREAM, 3.0f, 0.45f);
                HollowWraiths.sound(w, SoundEvents.SCULK_SHRIEKER_SHRIEK, 2.2f, 0.55f);
            }
            case CERO -> {
                w.act(2);
                aim = target.getBoundingBox().getCenter();
                // The returned handle is held until the cero fires or is aborted, and only one is
                // held at a time.
                charge = WraithCero.charge(w);
                HollowWraiths.sound(w, SoundEvents.GHAST_WARN, 2.5f, 0.55f);
                HollowWraiths.sound(w, SoundEvents.WARDEN_SONIC_CHARGE, 2.5f, 1.25f);
            }
            case STORM -> {
                w.act(3);
                copies.clear();
                LivingEntity subject = BossSpells.subject(w, MobSpellcasting.Spell.BLACK_LIGHTNING, target);
                // Aims at the spell's chosen subject, falling back to the target when there is
                // none.
                Vec3 at = BossSpells.aim(w, MobSpellcasting.Spell.BLACK_LIGHTNING, subject != null ? subject : target);
                RandomSource r = w.getRandom();
                double turn = r.nextDouble() * Math.PI * 2;
                for (int i = 0; i < STORM_COPIES; i++) {
                    Vec3 spot = at;
                    if (i > 0) {
                        // Copy 1 lands at angle `turn` and copy 2 opposite it, each jittered by up
                        // to ±0.45 rad at 3.5–6 blocks from the primary spot.
                        double a = turn + Math.PI * 2 * (i - 1) / 2.0 + (r.nextDouble() - 0.5) * 0.9;
                        double rad = 3.5 + r.nextDouble() * 2.5;
                        spot = at.add(Math.cos(a) * rad, 0, Math.sin(a) * rad);
                    }
                    copies.add(new Copy(i == 0, spot, STORM_CHANT + i * (STORM_STAGGER + r.nextInt(3))));
                }
                // Each copy is begun with its own id so it can be charged, released or cancelled
                // separately.
                for (Copy copy : copies) BossSpells.begin(w, MobSpellcasting.Spell.BLACK_LIGHTNING, target, copy.aim, copy.id);
                HollowWraiths.sound(w, SoundEvents.GHAST_SCREAM, 2.6f, 0.4f);
                CosmicVisuals.sound(level, w.getEyePosition(), MobSpellcasting.Spell.BLACK_LIGHTNING.sound, 2.2f, 0.7f);
            }
            case REND, SHIFT -> {
                w.act(4);
                HollowWraiths.sound(w, SoundEvents.ENDERMAN_TELEPORT, 1.5f, 0.45f);
                HollowWraiths.sound(w, SoundEvents.SOUL_ESCAPE.value(), 2.0f, 0.7f);
            }
            case BITE -> {
                w.act(6);
                Vec3 lunge = target.getEyePosition().subtract(w.getEyePosition());
                // Skips normalising a near-zero vector when the eyes almost coincide.
                if (lunge.lengthSqr() > 1.0e-4) w.setDeltaMovement(lunge.normalize().scale(0.55));
                HollowWraiths.sound(w, SoundEvents.GHAST_HURT, 1.6f, 0.4f);
            }
            default -> { }
        }
    }

    private void carryOn(LivingEntity target) {
        elapsed++;
        // `prey` is fixed at `begin`, so the act follows it even if the wraith's target changes,
        // and its validity is rechecked every tick.
        boolean alive = prey != null && valid(prey);

        switch (act) {
            case SHRIEK -> {
                hold();
                // Darkness lands on tick 4, and the shriek ends on tick 16.
                if (elapsed == 4) dread();
                if (elapsed >= 16) end(20 + w.getRandom().nextInt(20));
            }
            case CERO -> {
                hold();
                // Losing the target before the release cancels the charge. After firing, the act
                // plays out to CERO_END.
                if (!alive && elapsed < CERO_CHARGE) { abort(); return; }
                // the line keeps aiming until just before the release, then holds
                if (alive && elapsed <= CERO_LOCK) {
                    Vec3 v = prey.getDeltaMovement();
                    // Leads the target by 6 ticks of horizontal motion and 3 ticks of vertical
                    // motion, with falling speed capped at 0.2 per tick.
                    aim = prey.getBoundingBox().getCenter().add(v.x * 6, Math.max(-0.2, v.y) * 3, v.z * 6);
                }
                if (alive) w.getLookControl().setLookAt(aim.x, aim.y, aim.z, 60.0f, 60.0f);
                if (elapsed == CERO_CHARGE) {
                    // fired from the mouth, not the eye position
                    Vec3 mouth = WraithCero.mouth(w);
                    // Passes true here, whereas `abort` passes false for a charge that never
                    // fired.
                    WraithCero.release(charge, true);
                    charge = null;
                    // The direction runs from the mouth to the locked aim point.
                    WraithCero.fire(w, mouth, aim.subtract(mouth));
                }
                if (elapsed >= CERO_END) {
                    // Cooldown of 120–179 ticks.
                    ceroReady = now() + 120 + w.getRandom().nextInt(60);
                    end(18 + w.getRandom().nextInt(22));
                }
            }
            case STORM -> {
                hold();
                // Aborts only while some bolt is still unreleased.
                if (!alive && copies.stream().anyMatch(c -> !c.released)) { abort(); return; }
                for (Copy copy : copies) {
                    if (copy.released) continue;
                    // Only the primary bolt keeps retargeting, and only during the chant.
                    if (copy.primary && elapsed <= STORM_CHANT)
                        copy.aim = BossSpells.charge(w, MobSpellcasting.Spell.BLACK_LIGHTNING, prey, copy.aim, elapsed, copy.id);
                    if (elapsed >= copy.at) {
                        copy.released = true;
                        BossSpells.release(w, MobSpellcasting.Spell.BLACK_LIGHTNING, prey, copy.aim, copy.id);
                    }
                }
                // Ends 6 ticks after the last copy's release tick. `copies` holds STORM_COPIES
                // entries here, so `getLast` has an element.
                if (copies.stream().allMatch(c -> c.released) && elapsed >= copies.getLast().at + 6) {
                    copies.clear();
                    stormReady = now() + 200 + w.getRandom().nextInt(80);
                    // Set here because `end` skips STORM.
                    last = Act.STORM;
                    end(20 + w.getRandom().nextInt(25));
                }
            }
            case REND, SHIFT -> {
                hold();
                // Tick 12 applies the power. If the prey was lost, only the animation state
                // changes. Resetting `blind` stops an immediate repeat shift.
                if (elapsed == 12) {
                    if (alive && act == Act.REND) WraithSpells.rend(w, prey);
                    else if (alive) WraithSpells.shift(w, prey);
                    w.act(5);
                    blind = 0;
                }
                if (elapsed >= 26) {
                    // Only rend gets a cooldown, so shift is held back just by the pause.
                    if (act == Act.REND) rendReady = now() + 110 + w.getRandom().nextInt(50);
                    end(14 + w.getRandom().nextInt(20));
                }
            }
            case BITE -> {
                // The bite lands on tick 5 only if the prey's centre is within reach plus 0.6 of
                // the eyes.
                if (elapsed == 5 && alive && w.getEyePosition().distanceTo(prey.getBoundingBox().getCenter()) <= BITE_REACH + 0.6)
                    WraithSpells.bite(w, prey);
                if (elapsed >= 9) {
                    biteReady = now() + 26 + w.getRandom().nextInt(14);
                    w.victim(null);
                    end(12 + w.getRandom().nextInt(12));
                }
            }
            // Any other act ends after a 10-tick pause.
            default -> end(10);
        }
    }

    private void dread() {
        // Affects players within a box inflated by 24 who are enemies and are either the prey or
        // within 16 blocks.
        for (Player player : w.level().getEntitiesOfClass(Player.class, w.getBoundingBox().inflate(24.0), p ->
                MobSpellcasting.enemy(w, p) && (p == prey || w.distanceToSqr(p) < 16 * 16))) {
            // 120 ticks of Darkness at the lowest level, not ambient and with particles hidden.
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 120, 0, false, false), w);
        }
    }

    private void end(int pause) {
        // STORM sets `last` itself, and BITE never becomes `last`.
        if (act != Act.STORM && act != Act.BITE) last = act;
        act = Act.NONE;
        prey = null;
        nextAct = now() + pause;
        w.act(0);
    }

    void abort() {
        if (charge != null) { WraithCero.release(charge, false); charge = null; }
        for (Copy copy : copies) if (!copy.released) BossSpells.cancel(w, MobSpellcasting.Spell.BLACK_LIGHTNING, copy.id);
        copies.clear();
        // Resets the animation only for a wraith still active, and only if an act was running.
        if (act != Act.NONE && w.isAlive() && !w.leaving) w.act(0);
        act = Act.NONE;
        prey = null;
        w.victim(null);
    }

    /**
     * Aborts every mind goal in the wraith's selector.
     */
    static void release(HollowWraith w) {
        for (WrappedGoal wrapped : w.goalSelector.getAvailableGoals())
            if (wrapped.getGoal() instanceof WraithMind mind) mind.abort();
    }

    /** Starts a wraith power directly, cutting off whatever it was doing; fails without a valid target. */
    static boolean force(HollowWraith w, String name) {
        for (WrappedGoal wrapped : w.goalSelector.getAvailableGoals())
            if (wrapped.getGoal() instanceof WraithMind mind) return mind.forceAct(name);
        return false;
    }

    private boolean forceAct(String name) {
        LivingEntity target = w.getTarget();
        if (!valid(target)) return false;
        Act next;
        // Matches act names case-insensitively. An unknown name returns false without touching the
        // current act.
        try { next = Act.valueOf(name.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException unknown) { return false; }
        if (next == Act.NONE) return false;
        if (next == Act.CERO && !mouthClear()) return false;
        // Aborting first cancels any held charge or storm bolts before the new act starts.
        abort();
        begin(next, target);
        return true;
    }

    /** What the mind is doing right now. */
    String doing() { return act.name(); }

    static String doing(HollowWraith w) {
        for (WrappedGoal wrapped : w.goalSelector.getAvailableGoals())
            if (wrapped.getGoal() instanceof WraithMind mind) return mind.doing();
        // A wraith without this goal reports idle.
        return "NONE";
    }
}
