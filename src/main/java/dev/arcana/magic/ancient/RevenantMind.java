package dev.arcana.magic.ancient;

import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.ShriekParticleOption;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * A revenant's brain, run as a single goal every tick on the server. It finishes its current action (sense, attack,
 * wail), then answers a packmate's call, senses nearby players, prowls when it has no target and hunts when it has one.
 * A wail sets off nearby shriekers and calls idle revenants in range to the same prey.
 */
final class RevenantMind extends Goal {
    /** Run the sense scan at most every this many ticks. */
    static final int SCAN_EVERY = 10;
    /** Cooldown between swings. */
    static final int ATTACK_EVERY = 24;
    /** Cooldown between wails. */
    static final int WAIL_COOLDOWN = 600;
    /** Ticks a target may stay out of range before it is dropped. */
    static final int LOSE_AFTER = 100;
    /** Radius within which other revenants hear a wail. */
    static final int CALL_RADIUS = 24;
    /** Radius within which the wail sets off shriekers. */
    static final int SHRIEK_RADIUS = 20;
    /** Distance at which a swing starts. */
    static final double REACH = 3.2;
    /** Horizontal speed of the lunge. */
    static final double LUNGE = 0.42;
    /** Navigation speed while hunting. */
    static final double CHASE = 1.25;
    /** Navigation speed while prowling. */
    static final double PROWL = 0.55;
    /** Distance beyond which a revenant walks back to its nearest packmate. */
    static final double PACK_SPREAD = 10.0;
    /** Darkness duration applied by a landed hit. */
    static final int DARKNESS_TICKS = 140;
    private final SculkRevenant me;
    private long nextScan, nextPath, nextAttack, nextWail, nextWander;
    /** When the target was first out of range; -1 while in range. */
    private long lostSince = -1;
    private boolean walking;
    /** A felt target still owes a wail once the sense pause is over. */
    private boolean wailAfterSense;
    private boolean lunged, struck, shrieked;
    /** Current behaviour ("wail"/"prowl"/"hunt"/"attack" ...), for debugging; never decides anything. */
    String doing = "";
    RevenantMind(SculkRevenant me) {
        this.me = me;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override public boolean canUse() { return me.isAlive(); }
    @Override public boolean canContinueToUse() { return me.isAlive(); }
    @Override public boolean requiresUpdateEveryTick() { return true; }
    @Override public void stop() { me.getNavigation().stop(); }

    @Override
    public void tick() {
        if (me.level() instanceof ServerLevel sl) {
            Guard.run("Sculk Revenant", () -> think(sl));
        }
    }

    /** One decision step: a running action finishes first, then calls, sensing, prowling or hunting. */
    private void think(ServerLevel sl) {
        long now = sl.getGameTime();
        // Action 4 overrides everything, including a pending call and a dead target check.
        if (me.action() == 4) {
            // Leaving: stand still and do nothing else.
            me.getNavigation().stop();
            doing = "leave";
            return;
        }
        LivingEntity target = me.getTarget();
        // A target that stopped being a valid enemy or became kin is dropped before anything else
        // uses it.
        if (target != null && !valid(target)) {
            drop();
            target = null;
        }
        // A packmate's call lands once its delay has passed, if we are still free.
        if (called != null && now >= calledAt) {
            LivingEntity who = called;
            called = null;
            if (target == null && valid(who)) {
                acquire(who, false);
                return;
            }
        }

        // age is read before any switch branch resets the action with act(0).
        double age = me.actionAge(0);
        switch (me.action()) {
            case 1 -> {
                // Sensing holds for 20 ticks; after it ends the code falls through to the normal
                // decision on the same tick.
                if (age < 20.0) {
                    hold(target);
                    doing = "sense";
                    return;
                }
                me.act(0);
                // A felt target gets its wail once the sense pause is over.
                if (target != null && wailAfterSense && now >= nextWail) {
                    wail(now);
                    return;
                }
            }
            case 2 -> {
                if (age < 14.0) {
                    attacking(sl, target, age);
                    doing = "attack";
                    return;
                }
                me.act(0);
            }
            case 3 -> {
                if (age < 30.0) {
                    hold(target);
                    doing = "wail";
                    // The shriek fires once, 5 ticks into the 30-tick wail; shrieked is reset only
                    // by wail().
                    if (!shrieked && age >= 5.0) {
                        shrieked = true;
                        shriek(sl, target, now);
                    }
                    return;
                }
                me.act(0);
            }
            default -> { }
        }

        if (target == null) {
            if (now >= nextScan) {
                // The 0 to 3 tick jitter keeps revenants that spawned together from all scanning
                // on the same tick.
                nextScan = now + SCAN_EVERY + me.getRandom().nextInt(4);
                ServerPlayer felt = feel(sl);
                if (felt != null) {
                    acquire(felt, true);
                    return;   // start sensing; nothing else this tick
                }
            }
            prowl(sl, now);
            return;
        }
        hunt(target, now);
    }

    /** Hostile to us, and not one of the ancient city's kin. */
    private boolean valid(LivingEntity e) {
        return MobSpellcasting.enemy(me, e) && !AncientCity.kin(e);
    }

    /** The nearest valid player within that player's sense range. */
    private ServerPlayer feel(ServerLevel level) {
        ServerPlayer best = null;
        double bd = Double.MAX_VALUE;
        for (ServerPlayer p : level.players()) {
            if (!valid(p)) continue;
            double d = p.distanceTo(me);
            // Each player's own sense range is used, so the nearest player is skipped if they are
            // out of their range while a farther one is inside theirs.
            if (d < bd && d <= AncientCity.senseRange(p)) {
                best = p;
                bd = d;
            }
        }
        return best;
    }

    /** Take a target and pause to sense it. A felt target owes a wail, unless another revenant nearby is already wailing at it. */
    private void acquire(LivingEntity target, boolean felt) {
        me.setTarget(target);
        lostSince = -1;
        walking = false;
        me.getNavigation().stop();
        // This keeps a group that feels the same player at once from all wailing; only one owes
        // the wail.
        wailAfterSense = felt && !(me.level() instanceof ServerLevel sl && wailingNear(sl, target));
        me.act(1);
        AncientCity.sound(me, SoundEvents.WARDEN_SNIFF, 1.1f, 1.35f + me.getRandom().nextFloat() * 0.15f);
        doing = "sense";
    }

    /** Lose the target and go back to prowling. */
    private void drop() {
        me.setTarget(null);
        lostSince = -1;
        me.getNavigation().stop();
        doing = "prowl";
    }

    /** Turn on an attacker; if it is a fresh target and we are idle and off cooldown, wail at once. */
    void provoked(LivingEntity attacker) {
        // Being hit again by the current target changes nothing, so repeated hits cannot restart a
        // wail.
        if (!valid(attacker) || me.getTarget() == attacker) {
            return;
        }
        boolean fresh = me.getTarget() == null;
        me.setTarget(attacker);
        lostSince = -1;
        // Only a revenant with no target and no running action wails at once; one busy or on
        // cooldown just switches target.
        if (fresh && me.action() == 0 && me.level().getGameTime() >= nextWail) {
            wail(me.level().getGameTime());
        }
    }

    /** Whether this revenant is wailing at this prey, or sensing it with a wail still owed. */
    boolean wailing(LivingEntity prey) {
        // Counting a sensing revenant with an owed wail lets others see a wail that has not
        // started yet.
        return me.getTarget() == prey
            && (me.action() == 3
                || (me.action() == 1 && wailAfterSense));
    }

    /** Whether another living revenant within call radius is already wailing at this prey. */
    private boolean wailingNear(ServerLevel sl, LivingEntity prey) {
        for (SculkRevenant o : sl.getEntitiesOfClass(SculkRevenant.class,
                me.getBoundingBox().inflate(CALL_RADIUS),
                r -> r != me && r.isAlive())) {
            if (o.mind != null && o.mind.wailing(prey)) {
                return true;
            }
        }
        return false;
    }

    /** Answer a packmate's wail: take this prey at the given time, unless we already have a target or a call. */
    void call(LivingEntity prey, long at) {
        // The first call wins; later calls are ignored until it lands or the revenant has a
        // target.
        if (me.getTarget() != null || called != null) {
            return;
        }
        called = prey;
        calledAt = at;
    }

    /** Target this player at once and wail; false if they are not a valid target. */
    boolean force(ServerPlayer player) {
        // force ignores the wail cooldown and any running action, restarting the wail.
        if (!valid(player)) {
            return false;
        }
        me.setTarget(player);
        wail(me.level().getGameTime());
        return true;
    }

    // The prey we were called to, and when to take it.
    private LivingEntity called;
    private long calledAt;

    /** Start the wail and its cooldown. */
    private void wail(long now) {
        me.act(3);
        me.getNavigation().stop();
        nextWail = now + WAIL_COOLDOWN;
        shrieked = false;
        doing = "wail";
    }

    /** The wail itself: sounds and particles, set off nearby shriekers, call idle revenants in range, and record it for debugging. */
    private void shriek(ServerLevel sl, LivingEntity target, long now) {
        AncientCity.sound(me, SoundEvents.SCULK_SHRIEKER_SHRIEK, 2.4f, 0.7f);
        AncientCity.sound(me, SoundEvents.WARDEN_ROAR, 0.5f, 1.6f);
        double kx = me.getX(), ky = me.getEyeY() + 0.3, kz = me.getZ();
        for (int i = 0; i < 4; i++) {
            sl.sendParticles(new ShriekParticleOption(i * 5), kx, ky, kz, 1, 0, 0, 0, 0);
        }
        sl.sendParticles(ParticleTypes.SCULK_SOUL, me.getX(), me.getY() + 1.4, me.getZ(), 6, 0.3, 0.3, 0.3, 0.03);

        // Only a player target sets off shriekers.
        int quieted = target instanceof ServerPlayer sp
            ? AncientCity.setOffShriekers(sl, me.blockPosition(), sp, SHRIEK_RADIUS)
            : 0;

        // Call every idle revenant in range, each after its own short delay.
        int answered = 0;
        if (target != null) {
            for (SculkRevenant o : sl.getEntitiesOfClass(SculkRevenant.class,
                    me.getBoundingBox().inflate(CALL_RADIUS),
                    r -> r != me && r.isAlive())) {
                if (o.mind != null && o.getTarget() == null) {
                    // Each revenant's delay is 3 to 11 ticks from its id, so the pack answers
                    // staggered rather than on one tick.
                    o.mind.call(target, now + 3 + Math.floorMod(o.getId() * 7919 + 13, 9));
                    answered++;
                }
            }
        }
        // Record the wail for debugging.
        AncientCity.LAST_WAIL.clear();
        AncientCity.LAST_WAIL.put("by", me.getId());
        AncientCity.LAST_WAIL.put("at", target == null ? "" : ArcanaText.english(target.getName()));
        AncientCity.LAST_WAIL.put("shriekers", quieted);
        AncientCity.LAST_WAIL.put("answered", answered);
        AncientCity.LAST_WAIL.put("time", now);
    }

    /** Chase the target, dropping it once it stays out of range too long, and swing when close. */
    private void hunt(LivingEntity target, long now) {
        double dist = me.distanceTo(target);
        // A player keeps the revenant at 1.5 times their sense range plus 8 blocks, e.g. a range
        // of 16 gives 32; anything else always gets 32.
        double keep = target instanceof ServerPlayer sp
            ? (AncientCity.senseRange(sp) * 1.5 + 8.0)
            : 32.0;
        if (dist > keep) {
            // Being out of range starts a clock; only more than LOSE_AFTER ticks in a row drops
            // the target, and coming back in range resets it.
            if (lostSince < 0) {
                lostSince = now;
            } else if (now - lostSince > LOSE_AFTER) {
                drop();
                return;
            }
        } else {
            lostSince = -1;
        }
        me.getLookControl().setLookAt(target, 30.0f, 30.0f);
        // The height limit of 2.5 stops swings at a target on a ledge above or below it.
        if (dist <= REACH && Math.abs(target.getY() - me.getY()) < 2.5 && now >= nextAttack && me.hasLineOfSight(target)) {
            me.act(2);
            nextAttack = now + ATTACK_EVERY;
            struck = false;
            lunged = false;
            me.getNavigation().stop();
            face(target);
            AncientCity.sound(me, SoundEvents.SKELETON_AMBIENT, 1.0f, 0.45f);
            doing = "attack";
            return;
        }
        doing = "hunt";
        // The path is refreshed at most every 8 ticks unless the navigation already finished, to
        // keep pathfinding cost down while following a moving target.
        if (now >= nextPath || me.getNavigation().isDone()) {
            nextPath = now + 8;
            me.getNavigation().moveTo(target, CHASE);
        }
    }

    /** Hold through the swing: stay put, face them, lunge once, and land the hit once if line of sight survived the wind-up. */
    private void attacking(ServerLevel level, LivingEntity target, double age) {
        me.getNavigation().stop();
        if (target != null) {
            me.getLookControl().setLookAt(target, 60.0f, 60.0f);
            face(target);
        }
        if (!lunged && age >= 4.0) {
            lunged = true;
            AncientCity.sound(me, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 0.55f);
            // The lunge only happens from the ground and beyond 1.6 blocks, so a close target is
            // not overshot and the revenant does not gain height in the air.
            if (target != null && me.onGround() && me.distanceTo(target) > 1.6) {
                Vec3 to = target.position().subtract(me.position());
                Vec3 flat = new Vec3(to.x, 0, to.z).normalize().scale(LUNGE);
                me.setDeltaMovement(flat.x, 0.14, flat.z);
            }
        }
        if (!struck && age >= 7.0) {
            struck = true;
            // The hit is checked again at tick 7 with a slightly longer reach of 3.6 than the 3.2
            // start, so a target that stepped back a little is still struck, but one that broke
            // line of sight is not.
            if (target == null || !target.isAlive() || me.distanceTo(target) > 3.6 || !me.hasLineOfSight(target)) {
                return;
            }
            // Darkness and effects follow only a hit that landed.
            if (me.doHurtTarget(target)) {
                target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, DARKNESS_TICKS, 0), me);
                level.sendParticles(ParticleTypes.SCULK_CHARGE_POP, target.getX(), target.getY() + target.getBbHeight() * 0.6, target.getZ(), 10, 0.25, 0.3, 0.25, 0.02);
                AncientCity.sound(target, SoundEvents.WARDEN_ATTACK_IMPACT, 0.7f, 1.5f);
            }
        }
    }

    /** Stand still and turn to the target. */
    private void hold(LivingEntity target) {
        me.getNavigation().stop();
        if (target != null) {
            me.getLookControl().setLookAt(target, 40.0f, 40.0f);
            face(target);
        }
    }

    private void face(LivingEntity target) {
        float yaw = (float)(Mth.atan2(target.getZ() - me.getZ(), target.getX() - me.getX()) * Mth.RAD_TO_DEG) - 90.0f;
        float y = Mth.rotLerp(0.35f, me.getYRot(), yaw);
        me.setYRot(y);
        me.yBodyRot = y;
    }

    /** Prowl: walk back to a packmate that strayed too far, otherwise to a random spot, pausing to listen in between. */
    private void prowl(ServerLevel level, long now) {
        if (walking) {
            if (!me.getNavigation().isDone()) {
                doing = "prowl";
                return;
            }
            walking = false;
            // After arriving it listens for 50 to 189 ticks before moving again.
            nextWander = now + 50 + me.getRandom().nextInt(140);
        }
        if (now < nextWander) {
            doing = "listen";
            if (me.getRandom().nextInt(90) == 0) {
                AncientCity.sound(me, SoundEvents.SCULK_CLICKING, 0.6f, 0.55f + me.getRandom().nextFloat() * 0.2f);
            }
            return;
        }
        BlockPos to = null;
        SculkRevenant strayed = packmate(level);
        // Only a packmate farther than PACK_SPREAD pulls the revenant; otherwise it wanders.
        if (strayed != null && me.distanceTo(strayed) > PACK_SPREAD) {
            to = strayed.blockPosition();
        }
        if (to == null) {
            to = wanderSpot(level);
        }
        if (to != null && me.getNavigation().moveTo(to.getX() + 0.5, to.getY(), to.getZ() + 0.5, PROWL)) {
            walking = true;
            doing = "prowl";
        } else {
            // A failed path or no spot found waits 40 ticks instead of retrying every tick.
            nextWander = now + 40;
        }
    }

    /** The nearest living revenant of the same pack within 40 blocks. */
    private SculkRevenant packmate(ServerLevel level) {
        SculkRevenant best = null;
        double bd = Double.MAX_VALUE;
        for (SculkRevenant o : level.getEntitiesOfClass(SculkRevenant.class,
                me.getBoundingBox().inflate(40.0),
                r -> r != me && r.isAlive() && r.pack == me.pack)) {
            double d = o.distanceToSqr(me);
            if (d < bd) {
                bd = d;
                best = o;
            }
        }
        return best;
    }

    /**
     * A random standable spot at least 5 blocks away (Manhattan). Prefers one inside the city, but falls back to the
     * first standable spot found elsewhere.
     */
    private BlockPos wanderSpot(ServerLevel level) {
        RandomSource r = me.getRandom();
        BlockPos fallback = null;
        for (int i = 0; i < 10; i++) {
            int dx = me.getBlockX() + r.nextInt(25) - 12;
            int dz = me.getBlockZ() + r.nextInt(25) - 12;
            // Offsets range -12 to +12 on each axis; spots under 5 blocks Manhattan away are
            // skipped so each walk covers some ground.
            if (Math.abs(dx - me.getBlockX()) + Math.abs(dz - me.getBlockZ()) < 5) {
                continue;
            }
            // Heights are tried from 3 above down to 4 below, so the highest standable floor in
            // that column is taken.
            for (int dy = 3; dy >= -4; dy--) {
                BlockPos feet = new BlockPos(dx, me.getBlockY() + dy, dz);
                if (!level.hasChunkAt(feet) || !AncientCity.standable(level, feet, 3)) {
                    continue;
                }
                // A spot inside the city wins outright...
                if (AncientCity.inCity(level, feet)) {
                    return feet;
                }
                // ...otherwise the first standable spot is kept as the fallback.
                if (fallback == null) {
                    fallback = feet;
                }
                // Only the first standable height in a column is considered, even if it is outside
                // the city.
                break;
            }
        }
        return fallback;
    }
}
