package dev.arcana.magic.cosmos;

import dev.arcana.util.Guard;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Regolith Burrower — a large crawler that hunts from under the moon's dust.
 *
 * <p>State machine (synced): LURK idles buried and invulnerable; a nearby
 * player sets it TUNNELling toward them, then WARN — dust jets up around it,
 * the warning — then EMERGE bursts out with a dust cloud and a small
 * knockback shockwave. FIGHT faces and strikes; SUBMERGE dives back down,
 * into TUNNEL if it still has prey, otherwise into LURK.
 *
 * <p><b>Grab.</b> In FIGHT a snap that lands on a small-enough prey grabs it:
 * the victim is held at the maw and chewed every CHEW_EVERY ticks, and after
 * CHEW_TICKS it is thrown. Taking BREAK_FREE damage while holding makes it let
 * go. Bosses are never grabbed.
 *
 * <p>Geometry: strikes within a forward cone, never a radial aura.
 */
public final class RegolithBurrower extends Monster {

    public static final String FEATURE = "Regolith Burrower";

    // --- behaviour states, synced so the client plays the matching timing -----
    private static final EntityDataAccessor<Byte> STATE =
            SynchedEntityData.defineId(RegolithBurrower.class, EntityDataSerializers.BYTE);

    public static final byte LURK = 0;      // buried
    public static final byte EMERGE = 1;   // burst out of the ground
    public static final byte FIGHT = 2;    // face / strike
    public static final byte SUBMERGE = 3; // dive back underground
    public static final byte TUNNEL = 4;   // buried approach
    public static final byte WARN = 5;     // telegraph — dust jets

    // --- entity events, handled in handleEntityEvent ----------------------------
    /** Starts the client's strike animation clock. */
    public static final byte STRIKE_EVENT = 72;

    /** The jaws have closed on a victim. */
    public static final byte GRAB_EVENT = 73;

    /** The held victim is being thrown. */
    public static final byte THROW_EVENT = 74;

    // --- the grab: hold a victim, chew it, then throw it. Synced so the client
    //     knows whether the jaws hold someone.
    private static final EntityDataAccessor<Boolean> HOLDING =
            SynchedEntityData.defineId(RegolithBurrower.class, EntityDataSerializers.BOOLEAN);

    public static final int GRAB_SHOWN = 12;
    /** How long the throw lasts. */
    public static final int THROW_TICKS = 14;
    /** When, in the throw, the victim is flung. */
    public static final int THROW_AT = 9;
    /** How long a victim is held and chewed before being thrown: 3 seconds. */
    public static final int CHEW_TICKS = 60;
    /** One chew per this many ticks. */
    public static final int CHEW_EVERY = 10;
    /** Ticks after a release before it may grab again. */
    public static final int GRAB_COOLDOWN = 200;

    /** Damage per chew. */
    static final float CHEW_DAMAGE = 2f;

    /** Damage to the Burrower while it's holding that makes it let go. */
    static final float BREAK_FREE = 15f;

    /** Entities held by any burrower, so no victim is held twice. */
    private static final java.util.Set<UUID> HELD =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static final float SCALE = 2.6f;

    // --- timings, ticks ---------------------------------------------------------
    public static final int WARN_TICKS = 26;     // telegraph — time to get clear / read it
    public static final int EMERGE_TICKS = 24;   // burst + recovery
    public static final int SUBMERGE_TICKS = 20;
    public static final int STRIKE_TICKS = 16;   // jaw-snap wind-up + recovery
    public static final int STRIKE_HIT = 9;      // the bite lands here, mid-snap
    public static final int DEATH_TICKS = 54;
    /** Ticks between snaps. */
    static final int STRIKE_COOLDOWN = 30;

    // --- AI geometry --------------------------------------------------------------
    static final double SENSE = 12;     // detects prey that close
    static final double REACH = 6.5;    // starts the snap here
    static final double CHASE = 32;
    static final double TUNNEL_SPEED = 0.35;
    /** Horizontal distance to the prey at which the tunnel surfaces. */
    static final double AMBUSH = 1.5;
    /** Radius of the emergence dust and shockwave. */
    static final double BURST = 3.6;

    /** The buried body: a low, wide box. */
    static final EntityDimensions BURIED = EntityDimensions.scalable(3.0f, 0.5f);

    private int stateTicks;
    private int strike;       // snap progress, in FIGHT
    private int cooldown;     // ticks until it may snap again
    private int idle;         // FIGHT ticks without a target
    private int far;          // FIGHT ticks with the target out of reach

    // The grab. Server-only; HOLDING carries the fact to the client.
    @Nullable
    private UUID held;
    private int holdTicks;
    /** Ticks into the throw; negative = not throwing. */
    private int throwTicks = -1;
    /** Tick count before which this Burrower won't grab again. */
    private int grabReady;
    /** Damage taken mid-hold toward BREAK_FREE. */
    private float struggle;

    // Client animation clocks: level game time of the last matching event,
    // Long.MIN_VALUE when unset.
    public long strikeTime = Long.MIN_VALUE;
    /** Set on GRAB_EVENT. */
    public long grabTime = Long.MIN_VALUE;
    /** Set on THROW_EVENT. */
    public long throwTime = Long.MIN_VALUE;

    public RegolithBurrower(EntityType<? extends RegolithBurrower> type, Level level) {
        super(type, level);
        // With no gravity, its height comes only from tunnel()'s setPos.
        setNoGravity(true);   // it places itself; gravity must not pull it
        xpReward = 30;
        // The AI drives the body directly (setPos/ setDeltaMovement); replace the
        // stock controllers with no-ops so they can't double-drive it.
        this.moveControl = new MoveControl(this) { @Override public void tick() {} };
        this.lookControl = new LookControl(this) { @Override public void tick() {} };
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 100)
                .add(Attributes.ARMOR, 10)
                .add(Attributes.ARMOR_TOUGHNESS, 4)
                .add(Attributes.ATTACK_DAMAGE, 13)  // the jaw-snap
                .add(Attributes.ATTACK_KNOCKBACK, 1)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1)
                .add(Attributes.FOLLOW_RANGE, CHASE)
                .add(Attributes.MOVEMENT_SPEED, TUNNEL_SPEED);
    }

    // --- synced state ----------------------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STATE, LURK);
        builder.define(HOLDING, false);
    }

    /** Whether its jaws hold a victim right now. */
    public boolean holding() {
        return entityData.get(HOLDING);
    }

    public byte state() {
        return entityData.get(STATE);
    }

    public boolean buried() {
        return buriedState(state());
    }

    /** Every state spent underground, including the approach and the dive. */
    private static boolean buriedState(byte s) {
        return s == LURK || s == TUNNEL || s == WARN || s == SUBMERGE;
    }

    private void state(byte state) {
        entityData.set(STATE, state);
        stateTicks = 0;
        strike = 0;
        // Dimensions are refreshed on both sides: here on the server, and in onSyncedDataUpdated
        // on the client.
        this.refreshDimensions();
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (STATE.equals(key)) refreshDimensions();
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        byte s = state();
        // SUBMERGE counts as buried for damage and picking but keeps the full body size, so the
        // dive animation has room to play.
        return (s == LURK || s == TUNNEL || s == WARN) ? BURIED : super.getDefaultDimensions(pose);
    }

    // --- no goals: the state machine below drives it per tick ----------------------

    @Override
    protected void registerGoals() {
        // Intentionally empty — see behave().
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(double x, double y, double z) {}

    @Override
    protected void pushEntities() {}

    // Buried, it is terrain: not pickable and not seen as an enemy.
    @Override
    public boolean isPickable() {
        return !buried() && super.isPickable();
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        return !buried() && super.canBeSeenAsEnemy();
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        return getBoundingBox().inflate(9, 4, 9);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Buried, only damage that bypasses invulnerability reaches it.
        if (buried() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
        return super.isInvulnerableTo(source);
    }

    // It moves only by its own delta and position, never by walking a path.
    @Override
    public void travel(Vec3 input) {
        // Only the side that controls the entity applies the delta, and the delta is cleared
        // afterward so motion never carries over to the next tick.
        if (this.isControlledByLocalInstance()) {
            this.move(MoverType.SELF, this.getDeltaMovement());
            this.setDeltaMovement(Vec3.ZERO);
        }
        this.calculateEntityAnimation(false);
    }

    // --- triggers --------------------------------------------------------------------

    @Override
    public void handleEntityEvent(byte id) {
        long now = this.level().getGameTime();
        if (id == STRIKE_EVENT) strikeTime = now;
        else if (id == GRAB_EVENT) grabTime = now;
        else if (id == THROW_EVENT) throwTime = now;
        else super.handleEntityEvent(id);
    }

    private boolean prey(@Nullable LivingEntity e) {
        return e != null
                && e.isAlive()
                && !e.isRemoved()
                && e.level() == this.level()
                && !e.isInvulnerable()
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    private double flat(Entity e) {
        return Math.hypot(e.getX() - this.getX(), e.getZ() - this.getZ());
    }

    /** Current tracked prey, dropped once it is no longer prey or too far away. */
    @Nullable
    private LivingEntity quarry() {
        var current = this.getTarget();
        // Prey is dropped beyond 40 blocks flat or 20 blocks vertically, wider than CHASE, so a
        // target pulled away at the FIGHT edge is still kept.
        if (current != null && (!prey(current) || flat(current) > 40.0 || Math.abs(current.getY() - this.getY()) > 20.0)) {
            this.setTarget(null);
        }
        return this.getTarget();
    }

    // --- the burrow state machine (server) -----------------------------------------------

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        Guard.run(FEATURE, this::behave);
    }

    private void behave() {
        stateTicks++;
        switch (state()) {
            case LURK -> {
                // Scanning only every 5th tick keeps the player search cheap while buried.
                if (this.tickCount % 5 != 0) return;
                // The 16-block search radius is only a prefilter; SENSE (12 flat) and a height gap
                // under 10 decide.
                var near = this.level().getNearestPlayer(this.getX(), this.getY(), this.getZ(), 16.0,
                        e -> e instanceof LivingEntity le && prey(le) && flat(e) <= SENSE && Math.abs(e.getY() - this.getY()) < 10);
                if (near != null) {
                    this.setTarget(near);
                    state(TUNNEL);
                }
            }
            case TUNNEL -> tunnel();
            case WARN -> warn();
            case EMERGE -> {
                // The shockwave fires at tick 9 of EMERGE, reusing the STRIKE_HIT timing.
                if (stateTicks == STRIKE_HIT) burst();
                if (stateTicks >= EMERGE_TICKS) {
                    state(FIGHT);
                    idle = 0;
                    far = 0;
                }
            }
            case FIGHT -> fight();
            case SUBMERGE -> {
                // The dive effects fire 6 ticks into SUBMERGE; the state ends at 20 and goes back
                // to TUNNEL only if a target survives quarry()'s checks.
                if (stateTicks == 6) dive();
                if (stateTicks >= SUBMERGE_TICKS) {
                    state(quarry() != null ? TUNNEL : LURK);
                }
            }
            default -> {}
        }
    }

    /**
     * TUNNEL: buried, glide toward prey, snapping to the surface height at
     * each step. Surfaces (WARN) once close enough or after 240 ticks, but only
     * over moon ground; otherwise it keeps moving. Drops to LURK if the prey is
     * lost.
     */
    private void tunnel() {
        var target = quarry();
        if (target == null) {
            state(LURK);
            return;
        }
        var toward = new Vec3(target.getX() - this.getX(), 0, target.getZ() - this.getZ());
        double dist = toward.length();
        // Surfacing waits for moon ground even after the 240-tick limit, so off the moon's blocks
        // it can tunnel indefinitely.
        if ((dist <= AMBUSH || stateTicks > 240) && emergeHere()) {
            state(WARN);
            return;
        }
        if (dist > 0.001) {
            // Each step is at most TUNNEL_SPEED, clamped to the remaining distance so it never
            // overshoots the prey.
            var step = toward.scale(Math.min(TUNNEL_SPEED, dist) / dist);
            double nx = this.getX() + step.x, nz = this.getZ() + step.z;
            int top = this.level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    net.minecraft.util.Mth.floor(nx), net.minecraft.util.Mth.floor(nz));
            // It moves only when the surface at the next column is within 24 blocks of its current
            // height; otherwise it stays put that tick but still turns toward the prey.
            if (Math.abs(top - this.getY()) <= 24) this.setPos(nx, top, nz);
            // atan2 gives degrees from +X; subtracting 90 converts that to the entity yaw
            // convention, where 0 faces +Z.
            float yaw = (float) (net.minecraft.util.Mth.atan2(step.z, step.x) * (180f / (float) Math.PI)) - 90f;
            this.setYRot(yaw);
            this.yBodyRot = yaw;
            this.yHeadRot = yaw;
        }
    }

    /**
     * WARN: dust jets up around it and digging sounds play, growing as the
     * telegraph runs down; then it emerges.
     */
    private void warn() {
        if (this.level() instanceof ServerLevel level) {
            if (stateTicks == 1) {
                CosmosEffects.dust(level, this.position(), 3, BURST, this.getLookAngle());
                level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.WARDEN_DIG, SoundSource.HOSTILE, 3f, 0.55f);
                level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 2.5f, 0.4f);
            }
            if (stateTicks == WARN_TICKS / 2) {
                level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.WARDEN_DIG, SoundSource.HOSTILE, 3f, 0.7f);
            }
            // More jets, rising faster, as the wind-up runs down.
            var dust = new net.minecraft.core.particles.BlockParticleOption(
                    net.minecraft.core.particles.ParticleTypes.DUST_PILLAR, dev.arcana.magic.realms.MoonContent.DUST.defaultBlockState());
            double crack = (double) stateTicks / WARN_TICKS;
            // Jets per tick rise from 1 to 4 over the 26-tick warning; for example, at tick 13
            // crack is 0.5, giving 2 jets.
            int jets = 1 + (int) (crack * 3);
            for (int i = 0; i < jets; i++) {
                double a = this.random.nextDouble() * Math.PI * 2;
                double r = this.random.nextDouble() * BURST;
                double px = this.getX() + Math.cos(a) * r, pz = this.getZ() + Math.sin(a) * r;
                // A count of 0 makes the offsets a direction, so each jet shoots straight up with
                // a speed that grows as crack approaches 1.
                level.sendParticles(dust, px, this.getY() + 0.1, pz, 0, 0, 1, 0, 0.4 + crack * 0.9 + this.random.nextDouble() * 0.3);
                level.sendParticles(dust, px, this.getY() + 0.1, pz, 3, 0.2, 0.1, 0.2, 0.1);
            }
            if (stateTicks >= WARN_TICKS) state(EMERGE);
        }
    }

    private void fight() {
        // throwTicks is checked as well as held because fling() clears held while the throw is
        // still running.
        if (held != null || throwTicks >= 0) {
            holding(quarry());
            return;
        }
        var target = quarry();

        if (strike > 0) {
            // Locked into the wind-up: the bite lands at STRIKE_HIT.
            strike++;
            // If the target was lost mid-swing, the wind-up still plays out with no bite.
            if (strike == STRIKE_HIT && target != null) snap(target);
            if (strike >= STRIKE_TICKS) {
                strike = 0;
                // The cooldown begins only after the whole 16-tick snap, so snaps begin at least
                // 46 ticks apart.
                cooldown = STRIKE_COOLDOWN;
            }
            return;
        }
        if (cooldown > 0) cooldown--;

        if (target == null) {
            // Nobody to fight: it drops back into the dirt after a short watch.
            if (++idle > 100) state(SUBMERGE);
            return;
        }
        idle = 0;

        face(target);
        double dist = flat(target);
        if (cooldown == 0 && dist <= REACH && Math.abs(target.getY() - this.getY()) < 7) {
            strike = 1;                                  // start the snap; the damage lands at STRIKE_HIT
            this.level().broadcastEntityEvent(this, STRIKE_EVENT);
            this.playSound(SoundEvents.EVOKER_FANGS_ATTACK, 2.5f, 0.4f + this.random.nextFloat() * 0.1f);
            this.playSound(SoundEvents.RAVAGER_ATTACK, 2f, 0.5f);
        }

        // A target that keeps its distance long enough makes it dive and tunnel after it.
        far = dist > 8.5 ? far + 1 : 0;
        if (far > 40 && dist < CHASE) state(SUBMERGE);
    }

    private void face(Entity target) {
        float yaw = (float) (net.minecraft.util.Mth.atan2(target.getZ() - this.getZ(), target.getX() - this.getX()) * (180f / (float) Math.PI)) - 90f;
        // Turns at most 10 degrees per tick, so a fast-circling target can slip out of the bite
        // cone.
        this.setYRot(net.minecraft.util.Mth.approachDegrees(this.getYRot(), yaw, 10f));
        this.yBodyRot = this.getYRot();
        this.yHeadRot = this.getYRot();
    }

    /**
     * The bite. Range and facing are re-checked at the impact tick, so a
     * target that moved out of the forward cone is missed.
     */
    private void snap(LivingEntity target) {
        var toward = new Vec3(target.getX() - this.getX(), 0, target.getZ() - this.getZ());
        var facing = Vec3.directionFromRotation(0, this.getYRot());
        // The hit box allows 1.5 blocks beyond the REACH that starts the snap, and a cone of about
        // 78 degrees either side of facing (dot >= 0.2). A target standing inside the centre
        // counts as on target.
        boolean onTarget = flat(target) <= REACH + 1.5
                && (toward.lengthSqr() <= 1.0E-4 || toward.normalize().dot(facing) >= 0.2);
        if (!onTarget) {
            this.playSound(SoundEvents.EVOKER_FANGS_ATTACK, 1.5f, 0.35f);
            return;
        }
        if (this.doHurtTarget(target)) {
            this.playSound(SoundEvents.PLAYER_ATTACK_CRIT, 2f, 0.5f);
            // A grab needs the bite to have landed, the victim to have survived it and
            // GRAB_COOLDOWN to have passed since the last release.
            if (target.isAlive() && grabbable(target) && this.tickCount >= grabReady) grab(target);
        }
    }

    /**
     * Only players or man-sized entities can be grabbed, never bosses, and
     * never someone another burrower already holds.
     */
    private boolean grabbable(LivingEntity e) {
        return prey(e)
                && !HELD.contains(e.getUUID())
                && !dev.arcana.magic.arts.ArtsTargets.boss(e)
                && (e instanceof Player || (e.getBbHeight() <= 2.2 && e.getBbWidth() <= 1.5));
    }

    private void grab(LivingEntity victim) {
        this.held = victim.getUUID();
        HELD.add(this.held);
        holdTicks = 0;
        struggle = 0;
        entityData.set(HOLDING, true);
        this.level().broadcastEntityEvent(this, GRAB_EVENT);
        this.playSound(SoundEvents.RAVAGER_ROAR, 2.5f, 0.7f);
        if (victim instanceof ServerPlayer p) p.displayClientMessage(Component.translatable("arcana.regolith_burrower.grabbed"), true);
    }

    /** The held victim, or null if it can't be found. */
    @Nullable
    private LivingEntity heldBody() {
        return held != null && this.level() instanceof ServerLevel level
                && level.getEntity(held) instanceof LivingEntity le ? le : null;
    }

    /** Where the mouth is, in world space: 6.6 up from the feet and 1.4 forward. */
    private Vec3 maw() {
        return this.position().add(0, 6.6, 0).add(Vec3.directionFromRotation(0, this.getYRot()).scale(1.4));
    }

    /**
     * While holding: keep the victim at the maw, chew every CHEW_EVERY ticks,
     * and after CHEW_TICKS start the throw. Lets go once the victim is gone or
     * no longer prey.
     */
    private void holding(@Nullable LivingEntity target) {
        var victim = heldBody();
        if (throwTicks >= 0) {
            // Throwing: keep it held until THROW_AT, then fling it.
            throwTicks++;
            // The victim stays pinned for throw ticks 1 to 8, is flung on tick 9 and is untouched
            // after that; if it disappeared mid-throw, the timer still runs to the end.
            if (victim != null && throwTicks < THROW_AT) keep(victim);
            if (throwTicks == THROW_AT && victim != null) fling(victim);
            if (throwTicks >= THROW_TICKS) {
                throwTicks = -1;
                release();
                cooldown = STRIKE_COOLDOWN;
            }
            return;
        }
        if (victim == null || !victim.isAlive() || victim.level() != this.level() || !prey(victim)) {
            release();
            return;
        }
        if (target != victim) this.setTarget(victim);   // stay on the victim
        face(victim);
        holdTicks++;
        keep(victim);
        if (holdTicks % CHEW_EVERY == 0) chew(victim);
        if (holdTicks >= CHEW_TICKS) {
            throwTicks = 0;
            this.level().broadcastEntityEvent(this, THROW_EVENT);
            this.playSound(SoundEvents.RAVAGER_ATTACK, 2.5f, 0.6f);
        }
    }

    /** Pull the victim to the maw every tick. */
    private void keep(LivingEntity victim) {
        // The victim is centred on the maw by lowering it by half its own height.
        var seat = maw().subtract(0, victim.getBbHeight() * 0.5, 0);
        var wantDelta = seat.subtract(victim.position());
        // Players are moved by velocity so their client follows; anything else
        // is placed directly.
        if (victim instanceof ServerPlayer p) {
            // Moving the player 60% of the remaining gap each tick closes in on the seat smoothly
            // without overshooting it.
            p.setDeltaMovement(wantDelta.scale(0.6));
            p.hurtMarked = true;    // so the velocity reaches the client
            // Heavy slowness, refreshed every second while held.
            if (holdTicks % 20 == 1)
                p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 25, 6, false, false));
        } else {
            if (victim instanceof Mob mob) mob.getNavigation().stop();
            victim.setPos(seat.x, seat.y, seat.z);
            victim.setDeltaMovement(Vec3.ZERO);
        }
        victim.fallDistance = 0;
    }

    /** One mouthful: damage past the hurt cooldown, sounds and dust. */
    private void chew(LivingEntity victim) {
        // Resetting the hurt cooldown makes each chew land. Without it, chews 10 ticks apart would
        // fall inside the victim's invulnerability window and be ignored. Over CHEW_TICKS 60 that
        // is 6 chews at 2 damage, 12 in all.
        victim.invulnerableTime = 0;
        victim.hurt(damageSources().mobAttack(this), CHEW_DAMAGE);
        this.playSound(SoundEvents.GENERIC_EAT, 2f, 0.5f + this.random.nextFloat() * 0.2f);
        this.playSound(SoundEvents.ROOTED_DIRT_BREAK, 1.5f, 0.6f);
        // HELD is static and shared by every burrower in every level, so a victim can only ever be
        // held by one at a time; every path that drops a victim must remove its UUID here or it
        // can never be grabbed again.
        if (this.level() instanceof ServerLevel level) {
            var at = maw();
            level.sendParticles(
                    new net.minecraft.core.particles.BlockParticleOption(
                            net.minecraft.core.particles.ParticleTypes.BLOCK, dev.arcana.magic.realms.MoonContent.DUST.defaultBlockState()),
                    at.x, at.y, at.z, 8, 0.5, 0.4, 0.5, 0.1);
        }
    }

    /** The throw: the victim goes up and forward, the way the body faces. */
    private void fling(LivingEntity victim) {
        // fling() clears held but leaves HOLDING true until release() at THROW_TICKS, so the
        // client still shows the jaws full during the throw's recovery, ticks 9 to 14.
        var away = Vec3.directionFromRotation(0, this.getYRot());
        victim.setDeltaMovement(away.x * 1.1, 0.75, away.z * 1.1);
        victim.hurtMarked = true;
        victim.fallDistance = 0;
        this.playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 2.5f, 0.5f);
        // After this, held is null, so release() at the end of the throw finds nothing left to
        // remove from HELD.
        HELD.remove(victim.getUUID());
        this.held = null;
    }

    private void release() {
        if (held != null) HELD.remove(held);
        this.held = null;
        holdTicks = 0;
        throwTicks = -1;
        entityData.set(HOLDING, false);
        grabReady = this.tickCount + GRAB_COOLDOWN;
    }

    /**
     * EMERGE: the buried mass bursts upward — dust, sounds, and a small
     * shockwave that hurts and pushes back nearby prey.
     */
    private void burst() {
        if (!(this.level() instanceof ServerLevel level)) return;
        CosmosEffects.dust(level, this.position(), 0, 4.6, this.getLookAngle());
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 3f, 0.8f);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 3f, 0.55f);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5f, 0.5f);
        // Radial dust fountain around the body.
        var dust = new net.minecraft.core.particles.BlockParticleOption(
                net.minecraft.core.particles.ParticleTypes.DUST_PILLAR, dev.arcana.magic.realms.MoonContent.DUST.defaultBlockState());
        for (int i = 0; i < 24; i++) {
            double a = this.random.nextDouble() * Math.PI * 2;
            double r = this.random.nextDouble() * BURST;
            level.sendParticles(dust, this.getX() + Math.cos(a) * r, this.getY() + 0.1, this.getZ() + Math.sin(a) * r, 0,
                    Math.cos(a) * 0.4, 1, Math.sin(a) * 0.4, 0.9 + this.random.nextDouble() * 0.7);
        }
        // The shockwave: throw close prey outward.
        for (var e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(this.position(), this.position()).inflate(BURST, 3, BURST),
                e -> e != this && prey(e))) {
            // The query box is square; this trims it to a circle of radius BURST.
            if (flat(e) > BURST) continue;
            var away = new Vec3(e.getX() - this.getX(), 0, e.getZ() - this.getZ());
            // Prey right at the centre gets a fixed +X direction so normalising never divides by
            // zero.
            if (away.lengthSqr() < 1.0E-4) away = new Vec3(1, 0, 0); else away = away.normalize();
            e.hurt(damageSources().mobAttack(this), 6f);
            e.push(away.x * 0.8, 0.55, away.z * 0.8);
            e.hurtMarked = true;
        }
    }

    private void dive() {
        if (!(this.level() instanceof ServerLevel level)) return;
        CosmosEffects.dust(level, this.position(), 1, BURST, this.getLookAngle());
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.WARDEN_DIG, SoundSource.HOSTILE, 2.5f, 0.8f);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.SAND_BREAK, SoundSource.HOSTILE, 2f, 0.5f);
    }

    /** Whether the ground below the current spot is moon ground. */
    private boolean emergeHere() {
        var below = this.level().getBlockState(net.minecraft.core.BlockPos.containing(this.getX(), this.getY() - 0.5, this.getZ()));
        return below.is(dev.arcana.magic.realms.MoonContent.SURFACE) || below.is(dev.arcana.magic.realms.MoonContent.DUST)
                || below.is(dev.arcana.magic.realms.MoonContent.STONE) || below.is(dev.arcana.magic.realms.MoonContent.BASALT);
    }

    // --- lifecycle ----------------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // A living attacker that counts as prey becomes the target, unless it is
        // busy holding someone.
        boolean hurt = super.hurt(source, amount);
        // A damaging attacker only becomes the target when the jaws are empty, so a bystander's
        // hit cannot pull it off the victim it is holding.
        if (hurt && source.getEntity() instanceof LivingEntity attacker && attacker != this
                && prey(attacker) && held == null) {
            this.setTarget(attacker);
        }
        // BREAK_FREE: enough damage while holding makes it let go.
        if (hurt && held != null && throwTicks < 0 && (struggle += amount) >= BREAK_FREE) {
            var victim = heldBody();
            if (victim instanceof ServerPlayer p) p.displayClientMessage(Component.translatable("arcana.regolith_burrower.free"), true);
            // The strike event is reused here so the client plays its snap animation as the jaws
            // open.
            this.level().broadcastEntityEvent(this, STRIKE_EVENT);
            this.playSound(SoundEvents.RAVAGER_HURT, 2.5f, 0.5f);
            // Removal happens for unloads and dimension changes as well as death, so the shared
            // HELD set is cleared here rather than only in die().
            release();
        }
        return hurt;
    }

    @Override
    public void remove(RemovalReason reason) {
        // This only clears the shared HELD set; HOLDING and the other hold fields are left as they
        // are because the entity is going away.
        if (held != null) HELD.remove(held);   // don't leave the victim marked as held
        super.remove(reason);
    }

    @Override
    public void die(DamageSource source) {
        if (!this.level().isClientSide()) release();
        super.die(source);
    }

    @Override
    protected void tickDeath() {
        deathTime++;
        if (deathTime == 40 && this.level() instanceof ServerLevel level) {
            // One dust cloud in front of the body.
            CosmosEffects.dust(level, this.position().add(this.getLookAngle().scale(4)), 2, 5.0, this.getLookAngle());
        }
        if (deathTime >= DEATH_TICKS && !this.level().isClientSide() && !this.isRemoved()) {
            // Event 60 is the vanilla death-poof particle event; without it the body would vanish
            // without particles at removal.
            this.level().broadcastEntityEvent(this, (byte) 60);
            this.remove(RemovalReason.KILLED);
        }
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getAmbientSound() {
        return buried() ? null : SoundEvents.SILVERFISH_AMBIENT;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.RAVAGER_HURT;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getDeathSound() {
        return SoundEvents.RAVAGER_DEATH;
    }

    @Override
    public float getVoicePitch() {
        return 0.45f + this.random.nextFloat() * 0.1f;
    }

    @Override
    protected float getSoundVolume() {
        return 2.5f;
    }

    @Override
    public void playAmbientSound() {
        // Silent while buried.
        if (!buried()) super.playAmbientSound();
    }

    // --- persistence ---------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putByte("BurrowerState", state());
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A saved buried state reloads as LURK, any other as FIGHT.
        if (tag.contains("BurrowerState"))
            state(buriedState(tag.getByte("BurrowerState")) ? LURK : FIGHT);
    }
}
