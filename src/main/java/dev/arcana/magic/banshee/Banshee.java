package dev.arcana.magic.banshee;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.cosmos.devourer.ScaleArmorRules;
import dev.arcana.magic.mobspells.MobSpellReleases;
import dev.arcana.magic.mobspells.MobSpellVisuals;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.race.RacePackets;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A hovering spirit that stalks players at night.
 *
 * <p>She drifts behind her target, screams in a forward cone (damage, silence and Darkness, unless a
 * {@link ProtectionShields} shelters the victim), casts air slashes or black lightning from range,
 * and claws at point-blank. A hit while she casts may cancel the spell. Daylight without rain makes
 * her fade away.
 *
 * <p>The synched state is the current action with its start time, how visible she is, and her fade
 * progress. All combat runs server-side; both the client and server halves of her tick run inside
 * {@link Guard}.
 */
public final class Banshee extends Monster {
    /** Crash-fence and report label. */
    public static final String FEATURE = "Banshee";
    /** Source id of the silence her scream applies. */
    public static final String SPELL = "arcana:banshee";

    /* ---- actions ----------------------------------------------------------------------------- */

    /** Synched action ids. One at a time; the server keeps the timeline, the client replays it. */
    public static final byte NONE = 0;
    /**
     * Ids are stored as one synched byte and in the save tag, so renumbering changes what clients
     * and saved banshees read.
     */
    public static final byte SCREAM = 1;
    public static final byte CAST_SLASHES = 2;
    public static final byte CAST_LIGHTNING = 3;
    public static final byte CLAW = 4;

    /** How long the corpse lies before she is gone. */
    public static final int DEATH_TICKS = 48;
    /** How long her daylight fade lasts. */
    public static final int FADE_TICKS = 30;
    /** Scream: the tick of the action at which it lands, and how long the action lasts. */
    public static final int SCREAM_AT = 9;
    /**
     * SCREAM_AT must stay below SCREAM_TICKS or the action ends before the scream lands.
     */
    public static final int SCREAM_TICKS = 36;

    /** Scream reach and the cosine of its 40° half-cone. */
    static final double SCREAM_RANGE = 12.0;
    /**
     * A player counts as inside the cone when the cosine between aim and direction is at least
     * this, about 0.766.
     */
    static final double SCREAM_COS = Math.cos(Math.toRadians(40.0));
    /** The stalking band. */
    static final double STALK_NEAR = 6.0;
    /**
     * Stalk aims for STALK_FAR when closer than STALK_NEAR or farther than STALK_FAR + 4 (14); in
     * between she keeps her current distance.
     */
    static final double STALK_FAR = 10.0;
    /** Damage values. */
    static final float SCREAM_DAMAGE = 3.0f;
    static final float CLAW_DAMAGE = 5.0f;
    /** How long her scream silences (4s). */
    static final int SILENCE_TICKS = 80;
    /** How long her scream darkens its victims (2.5s). */
    static final int DARK_TICKS = 50;

    /* ---- how real she looks ------------------------------------------------------------------ */

    /** Seen-fraction she settles to when idle. */
    static final float SEEN_IDLE = 0.16f;
    /** Seen-fraction while her target is near. */
    static final float SEEN_NEAR = 0.42f;
    /** While she acts or is hurt she is fully visible. */
    static final float SEEN_ACTING = 1.0f;

    /**
     * Read by the client to pick the animation; written only by act() and endAction().
     */
    private static final EntityDataAccessor<Byte> ACTION =
            SynchedEntityData.defineId(Banshee.class, EntityDataSerializers.BYTE);
    /** Game time the current action began, so the client computes "age" identically. */
    private static final EntityDataAccessor<Long> ACTION_START =
            SynchedEntityData.defineId(Banshee.class, EntityDataSerializers.LONG);
    /**
     * Eased toward its goal a little each server tick, so clients see a fade rather than a jump.
     */
    private static final EntityDataAccessor<Float> SEEN =
            SynchedEntityData.defineId(Banshee.class, EntityDataSerializers.FLOAT);
    /** -1 while not fading; otherwise ticks her fade has run (0 on first tick). */
    private static final EntityDataAccessor<Integer> FADING = SynchedEntityData.defineId(Banshee.class, EntityDataSerializers.INT);

    /** Client-side per-tick hook; a no-op by default. */
    public static Consumer<Banshee> clientTick = b -> {
    };

    /** Game-time cooldowns, server-side. */
    private long screamReady;
    private long castReady;
    private long lightningReady;
    /**
     * Each holds the game time at which that move may start again; zero means ready at once.
     */
    private long clawReady;

    /** Server: ticks left in the current action; -1 when free. */
    private int actionTicks = -1;
    /** Id of the spell being cast; null once released or cancelled. */
    @Nullable
    private UUID castId;
    @Nullable
    private Vec3 castAt;

    /** The spot her wander drifts around. Saved with her. */
    @Nullable
    private BlockPos home;

    /**
     * Drift replaces ground movement, and no-gravity keeps her aloft from the first tick.
     */
    public Banshee(EntityType<? extends Banshee> type, Level level) {
        super(type, level);
        this.xpReward = 15;
        this.moveControl = new Drift(this);
        this.setNoGravity(true);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FLYING_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // An ACTION_START far in the past keeps actionAge() large before any action, so no timed
        // step can match by chance.
        builder.define(ACTION, NONE)
                .define(ACTION_START, -1000L)
                .define(SEEN, SEEN_IDLE)
                .define(FADING, -1);
    }

    @Override
    protected void registerGoals() {
        // Act has the lowest priority number and shares MOVE with Stalk and Wander, so a started
        // action takes movement from them.
        this.goalSelector.addGoal(1, new Act());
        this.goalSelector.addGoal(2, new Stalk());
        this.goalSelector.addGoal(5, new Wander());
    }

    /* ---- synched state, for client & animation ---------------------------------------------------- */

    /** Which action is playing (NONE while she circles). */
    public byte action() {
        return this.entityData.get(ACTION);
    }

    /** Ticks the current action has run, computed from its start time. */
    public int actionAge() {
        // Narrowed to int; ages stay small because the start is reset on every action.
        return (int) (this.level().getGameTime() - this.entityData.get(ACTION_START));
    }

    public long actionStart() {
        return this.entityData.get(ACTION_START);
    }

    /** How much of her is drawn: ~0.16 idle, {@value #SEEN_NEAR} when near her target, 1 while acting. */
    public float seen() {
        return this.entityData.get(SEEN);
    }

    /** -1 while she endures; otherwise the ticks her fade has run. */
    public int fading() {
        return this.entityData.get(FADING);
    }

    /* ---- body rules ---------------------------------------------------------------------------------- */

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    public boolean shouldShowName() {
        return false;
    }

    /* ---- tick ------------------------------------------------------------------------------------------ */

    @Override
    public void tick() {
        // She passes through blocks during her own movement and never falls.
        this.noPhysics = true;
        // noPhysics is set only around super.tick() so her own movement ignores blocks while other
        // checks still see her as solid.
        super.tick();
        this.noPhysics = false;
        this.setNoGravity(true);
        // Each side runs inside its own crash guard.
        if (this.level().isClientSide) {
            // The client hook runs for effects only; the client side never runs combat or
            // targeting.
            Guard.run("Banshee (effects)", () -> clientTick.accept(this));
            return;
        }
        Guard.run(FEATURE, this::serverTick);
    }

    private void serverTick() {
        if (this.home == null) {
            this.home = this.blockPosition();
        }
        // Presence: fully shown while acting or hurt, half-shown near her target, near-ghost otherwise.
        float seen = this.action() != NONE || this.hurtTime > 0 ? SEEN_ACTING
                : this.getTarget() != null && this.distanceToSqr(this.getTarget()) < 64.0 ? SEEN_NEAR : SEEN_IDLE;
        float current = this.seen();
        if (Math.abs(current - seen) > 0.005f) {
            // The step is capped at +0.12 and -0.03 per tick: from idle 0.16 she reaches 1.0 in 7
            // ticks, but takes 28 ticks to fall back.
            this.entityData.set(SEEN, current + net.minecraft.util.Mth.clamp(seen - current, -0.03f, 0.12f));
        }

        int fading = this.fading();
        // Once fading she does nothing else; after FADE_TICKS (30) ticks she is discarded.
        if (fading >= 0) {
            this.entityData.set(FADING, fading + 1);
            if (fading + 1 >= FADE_TICKS) {
                this.discard();
            }
            return;
        }
        // Daylight without rain starts her fade, whatever she is doing.
        if (this.tickCount % 20 == 0 && this.level().isDay() && !this.level().isRaining()) {
            this.entityData.set(FADING, 0);
            this.playSound(SoundEvents.SOUL_ESCAPE.value(), 1.2f, 0.7f);
            return;
        }
        if (this.tickCount % 10 == 0) {
            this.choosePrey();
        }
    }

    /** Prey: a live, non-creative, non-spectator player in her level within 32 blocks. */
    private boolean prey(@Nullable LivingEntity entity) {
        return entity instanceof ServerPlayer player && player.isAlive() && !player.isRemoved()
                && player.level() == this.level() && !player.isCreative() && !player.isSpectator()
                && this.distanceToSqr(player) < 32 * 32;
    }

    private void choosePrey() {
        // A target that still counts as prey is kept, even beyond the 24-block range used to pick
        // a new one.
        if (this.prey(this.getTarget())) {
            return;
        }
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer best = null;
        // New prey must lie within 24 blocks, which is narrower than the 32-block keep range in
        // prey().
        double bestDistance = 24.0 * 24.0;
        for (ServerPlayer player : level.players()) {
            if (this.prey(player)) {
                double distance = this.distanceToSqr(player);
                if (distance < bestDistance) {
                    best = player;
                    bestDistance = distance;
                }
            }
        }
        // Clears the target when nobody qualifies, which lets Wander start again.
        this.setTarget(best);
    }

    /* ---- combat ------------------------------------------------------------------------------------------ */

    /** Starts an action for {@code ticks}; the goal holds her still for the duration. Server-side. */
    private void act(byte action, int ticks) {
        this.entityData.set(ACTION, action);
        // Clients compute the age from this start time, so the server's timed steps and the
        // animation stay in step.
        this.entityData.set(ACTION_START, this.level().getGameTime());
        this.actionTicks = ticks;
    }

    private void endAction() {
        this.entityData.set(ACTION, NONE);
        this.actionTicks = -1;
    }

    /**
     * The scream: a forward cone from her eyes toward her target. Players inside it, in her line of
     * sight and not sheltered by {@link ProtectionShields}, take damage, are silenced (breaking any
     * channel or ability windup) and get Darkness. The cone is drawn for clients as an effect.
     */
    private void scream() {
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        // Her cone follows her target, not her model.
        Vec3 eye = this.getEyePosition();
        // Aims at the target's eyes when there is a target; without one it falls back to where her
        // model looks.
        Vec3 aim = this.getTarget() != null
                ? this.getTarget().getEyePosition().subtract(eye).normalize()
                : this.getLookAngle();
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                this.getBoundingBox().inflate(SCREAM_RANGE + 1.0))) {
            if (player.isSpectator() || player.isCreative()) {
                continue;
            }
            Vec3 to = player.getBoundingBox().getCenter().subtract(eye);
            if (to.lengthSqr() > SCREAM_RANGE * SCREAM_RANGE
                    || to.normalize().dot(aim) < SCREAM_COS
                    || !this.hasLineOfSight(player)) {
                continue;
            }
            if (ProtectionShields.shelters(player, eye, this)) {
                continue; // the shield eats the whole scream
            }
            // Resetting invulnerability lets the scream hurt a player who was just hit by
            // something else.
            player.invulnerableTime = 0; // the scream always lands
            player.hurt(this.damageSources().sonicBoom(this), SCREAM_DAMAGE);
            ArtsStatus.Status silenced = ArtsStatus.apply(player, ArtsStatus.Kind.SILENCE, SPELL, this.getUUID(), SILENCE_TICKS, 0);
            // A null or refused status counts as resisted: Darkness still applies, but spells and
            // abilities are not broken.
            boolean silence = silenced != null && !silenced.refused;
            if (silence) {
                // Break whatever is in progress.
                MagicServer server = MagicServer.INSTANCE;
                if (!server.channelOf(player).isEmpty()) {
                    server.cancelChannel(player, ArcanaText.tr("arcana.banshee.broke_spell"));
                }
                if (!AbilityManager.INSTANCE.preparingAbility(player.getUUID()).isEmpty()) {
                    AbilityManager.INSTANCE.cancel(player, ArcanaText.tr("arcana.banshee.broke_spell"));
                }
                // Sent only on silence, after both cancels, so the player gets one sync that
                // reflects them.
                server.sync(player, false);
            }
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, DARK_TICKS, 0), this);
            player.displayClientMessage(ArcanaText.tr(silence ? "arcana.banshee.silenced" : "arcana.banshee.steadfast")
                    .withStyle(ChatFormatting.AQUA), true);
        }
        // The cone, drawn for clients.
        RacePackets.effect(level, "wail", eye,
                eye.add(aim.scale(SCREAM_RANGE)), (float) SCREAM_RANGE, 30, 0xCFEFFF, this.random.nextLong(), List.of());
        this.playSound(SoundEvents.GHAST_SCREAM, 2.4f, 1.35f);
        this.playSound(SoundEvents.WARDEN_SONIC_CHARGE, 0.7f, 1.7f);
        this.playSound(SoundEvents.ALLAY_DEATH, 1.2f, 0.5f);
    }

    /** The claw: a normal melee hit, adding Slowness II when it lands. */
    private void claw(LivingEntity target) {
        if (this.doHurtTarget(target)) {
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 1), this);
        }
        this.playSound(SoundEvents.PHANTOM_BITE, 1.0f, 0.6f);
    }

    /** Light damage hurts her 50% more. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Guard.enter is checked first, so the light-damage bonus is only applied when it returns
        // true.
        if (Guard.enter(FEATURE) && ScaleArmorRules.of(source, "light")) {
            amount *= 1.5f;
        }
        boolean hurt = super.hurt(source, amount);
        // A hit while she casts has an even chance to cancel the spell; the scream is not interrupted.
        if (hurt && !this.level().isClientSide && (this.action() == CAST_SLASHES || this.action() == CAST_LIGHTNING)
                && this.random.nextFloat() < 0.5f) {
            this.cancelCast();
        }
        return hurt;
    }

    /** Cancels the current cast, tells clients it ended, and frees her. */
    private void cancelCast() {
        // With no castId the spell was already released, so clients get no second end message.
        if (this.castId != null) {
            MobSpellVisuals.send(this, this.castId,
                    this.action() == CAST_LIGHTNING ? MobSpellcasting.Spell.BLACK_LIGHTNING : MobSpellcasting.Spell.AIR_SLASHES,
                    true);
        }
        this.castId = null;
        this.endAction();
    }

    @Override
    public void die(DamageSource source) {
        // An unreleased cast is ended first, so clients don't keep a charging spell from a dead
        // caster.
        if (!this.level().isClientSide && this.castId != null) {
            this.cancelCast();
        }
        super.die(source);
        if (!this.level().isClientSide) {
            this.playSound(SoundEvents.GHAST_HURT, 2.0f, 0.5f);
        }
    }

    /** The corpse lies for {@link #DEATH_TICKS}, then she is gone. */
    @Override
    protected void tickDeath() {
        // Replaces the default death timer so the corpse stays for DEATH_TICKS (48) instead.
        this.deathTime++;
        if (this.deathTime >= DEATH_TICKS && !this.level().isClientSide && !this.isRemoved()) {
            this.remove(RemovalReason.KILLED);
        }
    }

    /* ---- sound: vanilla sounds, pitched low ---------------------------------------------------------------- */

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.SOUL_ESCAPE.value();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.VEX_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ALLAY_DEATH;
    }

    @Override
    public float getVoicePitch() {
        return 0.5f + this.random.nextFloat() * 0.12f;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 160;
    }

    /* ---- tag -------------------------------------------------------------------------------------------- */

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (this.home != null) {
            tag.putLong("Home", this.home.asLong());
        }
        // Action and Seen are written but never read back, so a loaded banshee starts with NONE
        // and SEEN_IDLE.
        tag.putByte("Action", this.action());
        tag.putFloat("Seen", this.seen());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Home")) {
            this.home = BlockPos.of(tag.getLong("Home"));
        }
    }

    /* ---- drift ----------------------------------------------------------------------------------------------- */

    /** A bobbing point about a block above the ground at (x, z), never more than six blocks below her. */
    Vec3 hover(double x, double z) {
        int ground = this.level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z));
        // The id offset puts each banshee on its own bob phase; the bob ranges ±0.35 blocks.
        double bob = Math.sin((this.tickCount + this.getId() * 13) * 0.06) * 0.35;
        // If the ground is more than 6 blocks below her, this floor keeps her from diving down to
        // it.
        return new Vec3(x, Math.max(ground, net.minecraft.util.Mth.floor(this.getY()) - 6) + 1.1 + bob, z);
    }

    /** Flight: she drifts toward a point rather than walking to it, facing her motion or her target. */
    private static final class Drift extends MoveControl {
        private final Banshee banshee;

        Drift(Banshee banshee) {
            super(banshee);
            this.banshee = banshee;
        }

        @Override
        public void tick() {
            if (this.operation != Operation.MOVE_TO) {
                return;
            }
            Vec3 to = new Vec3(this.wantedX - this.banshee.getX(), this.wantedY - this.banshee.getY(),
                    this.wantedZ - this.banshee.getZ());
            double length = to.length();
            // Within 0.3 blocks she counts as arrived and her speed is halved.
            if (length < 0.3) {
                this.operation = Operation.WAIT;
                this.banshee.setDeltaMovement(this.banshee.getDeltaMovement().scale(0.5));
                return;
            }
            double speed = this.speedModifier * 0.045;
            // Keeps 86% of her old velocity and adds 0.045 × speed modifier per tick toward the
            // goal, giving a gliding drift.
            this.banshee.setDeltaMovement(this.banshee.getDeltaMovement().scale(0.86).add(to.scale(speed / length)));
            // Face her motion, or her target when she has one.
            if (this.banshee.getTarget() == null) {
                Vec3 heading = this.banshee.getDeltaMovement();
                this.banshee.setYRot(-(float) net.minecraft.util.Mth.atan2(heading.x, heading.z) * net.minecraft.util.Mth.RAD_TO_DEG);
            } else {
                double dx = this.banshee.getTarget().getX() - this.banshee.getX();
                double dz = this.banshee.getTarget().getZ() - this.banshee.getZ();
                this.banshee.setYRot(-(float) net.minecraft.util.Mth.atan2(dx, dz) * net.minecraft.util.Mth.RAD_TO_DEG);
            }
            this.banshee.yBodyRot = this.banshee.getYRot();
        }
    }

    /* ---- goals ------------------------------------------------------------------------------------------------ */

    /** Owns the actions: it picks one when prey is in range, and holds her still until it ends. */
    private final class Act extends Goal {
        Act() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // The checks are ordered: claw, then scream, then cast. Starting an action here also
            // sets its cooldown.
            if (Banshee.this.fading() >= 0 || !Banshee.this.prey(Banshee.this.getTarget())) {
                return false;
            }
            LivingEntity target = Banshee.this.getTarget();
            long now = Banshee.this.level().getGameTime();
            double distance = Banshee.this.distanceTo(target);
            // Claw first: her point-blank answer.
            if (distance <= 2.4 && now >= Banshee.this.clawReady) {
                Banshee.this.act(CLAW, 14);
                Banshee.this.clawReady = now + 26;
                return true;
            }
            // Then the scream, only while the line to her target is open.
            if (distance <= SCREAM_RANGE - 1 && now >= Banshee.this.screamReady && Banshee.this.hasLineOfSight(target)) {
                Banshee.this.act(SCREAM, SCREAM_TICKS);
                Banshee.this.screamReady = now + 240 + Banshee.this.random.nextInt(80);
                return true;
            }
            // Then her spells, cast from range: the cast is announced to clients now and released later in tick().
            if (distance >= 5.0 && distance <= 22.0 && now >= Banshee.this.castReady && Banshee.this.hasLineOfSight(target)) {
                // Lightning needs its own 600-tick cooldown to be up and then a 35% roll;
                // otherwise she casts slashes.
                boolean lightning = now >= Banshee.this.lightningReady && Banshee.this.random.nextFloat() < 0.35f;
                Banshee.this.castId = UUID.randomUUID();
                if (lightning) {
                    Banshee.this.castAt = target.position();
                    Banshee.this.act(CAST_LIGHTNING, 36);
                    Banshee.this.lightningReady = now + 600;
                    MobSpellVisuals.send(Banshee.this, Banshee.this.castId, MobSpellcasting.Spell.BLACK_LIGHTNING, false);
                } else {
                    Banshee.this.act(CAST_SLASHES, 20);
                    MobSpellVisuals.send(Banshee.this, Banshee.this.castId, MobSpellcasting.Spell.AIR_SLASHES, false);
                }
                Banshee.this.castReady = now + 100 + Banshee.this.random.nextInt(60);
                return true;
            }
            return false;
        }

        @Override
        public boolean canContinueToUse() {
            // The actionTicks check keeps the goal from holding on after the countdown reaches
            // zero.
            return Banshee.this.action() != NONE && Banshee.this.actionTicks > 0 && Banshee.this.isAlive();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            LivingEntity target = Banshee.this.getTarget();
            // Scaling velocity by 0.6 each tick stops her quickly while she acts.
            Banshee.this.setDeltaMovement(Banshee.this.getDeltaMovement().scale(0.6)); // brake hard, then act
            if (target != null) {
                Banshee.this.getLookControl().setLookAt(target, 60.0f, 60.0f);
            }
            int age = Banshee.this.actionAge();
            switch (Banshee.this.action()) {
                case SCREAM -> {
                    if (age == SCREAM_AT) {
                        Banshee.this.scream();
                    }
                }
                case CAST_SLASHES -> {
                    // The slashes go at the live target.
                    if (age == 14 && target != null && Banshee.this.prey(target)) {
                        MobSpellReleases.airSlashes(Banshee.this, target);
                        MobSpellVisuals.send(Banshee.this, Banshee.this.castId, MobSpellcasting.Spell.AIR_SLASHES, true);
                        Banshee.this.castId = null;
                    }
                }
                case CAST_LIGHTNING -> {
                    // The mark follows the target while she winds up and freezes before the release.
                    if (target != null && age < 20) {
                        Banshee.this.castAt = target.position();
                    }
                    if (age == 24 && Banshee.this.castAt != null) {
                        MobSpellReleases.blackLightning(Banshee.this, Banshee.this.castAt);
                        MobSpellVisuals.send(Banshee.this, Banshee.this.castId, MobSpellcasting.Spell.BLACK_LIGHTNING, true);
                        Banshee.this.castId = null;
                    }
                }
                case CLAW -> {
                    // The reach check is 3.0, a little more than the 2.4 needed to start the claw,
                    // so a slight step back still gets hit.
                    if (age == 6 && target != null && Banshee.this.distanceTo(target) <= 3.0f) {
                        Banshee.this.claw(target);
                    }
                }
                default -> {
                }
            }
            // Counts down once per goal tick; endAction() clears ACTION so Stalk can run again.
            if (--Banshee.this.actionTicks <= 0) {
                Banshee.this.endAction();
            }
        }

        @Override
        public void stop() {
            // Any action interrupted mid-cast is cancelled so clients see it end.
            if (Banshee.this.castId != null) {
                Banshee.this.cancelCast();
            } else if (Banshee.this.action() != NONE) {
                Banshee.this.endAction();
            }
        }
    }

    /** Keeps her hovering behind her target at a distance. */
    private final class Stalk extends Goal {
        Stalk() {
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            return Banshee.this.fading() < 0 && Banshee.this.prey(Banshee.this.getTarget()) && Banshee.this.action() == NONE;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            LivingEntity target = Banshee.this.getTarget();
            // Only every 8 ticks, so Drift can make progress toward each goal before it moves.
            if (target == null || Banshee.this.tickCount % 8 != 0) {
                return;
            }
            // Aim behind the target, pushed out to the far band when too close or too far, and swung
            // sideways by an offset that shifts every 40 ticks so she won't settle.
            double yaw = Math.toRadians(target.getYRot());
            // The unit vector points away from the target's facing, i.e. behind them.
            Vec3 behind = new Vec3(Math.sin(yaw), 0.0, -Math.cos(yaw)); // behind them
            double distance = Banshee.this.distanceTo(target);
            double want = distance < STALK_NEAR ? STALK_FAR : (distance > STALK_FAR + 4 ? STALK_FAR : distance);
            // swing is a step from -0.75 to 0.75 in 0.25s. For example, id 1 at tick 0 gives (37 %
            // 7 − 3) × 0.25 = −0.25.
            double swing = (((Banshee.this.getId() * 37 + Banshee.this.tickCount / 40) % 7) - 3) * 0.25;
            Vec3 side = new Vec3(-behind.z, 0.0, behind.x).scale(swing);
            Vec3 spot = target.position().add(behind.add(side).normalize().scale(want));
            Vec3 hover = Banshee.this.hover(spot.x, spot.z);
            // Beyond 14 blocks she moves faster to close the gap.
            Banshee.this.getMoveControl().setWantedPosition(hover.x, hover.y, hover.z, distance > STALK_FAR + 4 ? 1.3 : 0.8);
        }
    }

    /** With nobody to hunt, she drifts between spots around her home. */
    private final class Wander extends Goal {
        Wander() {
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // A 1-in-40 roll on each check keeps her idle drifting occasional.
            return Banshee.this.fading() < 0 && Banshee.this.getTarget() == null && Banshee.this.random.nextInt(40) == 0;
        }

        @Override
        public boolean canContinueToUse() {
            return false; // one move order per start
        }

        @Override
        public void start() {
            Vec3 centre = Banshee.this.home != null
                    ? Vec3.atCenterOf(Banshee.this.home)
                    : Banshee.this.position();
            // Picks a point up to 8 blocks from the home centre along each axis.
            double dx = centre.x + (Banshee.this.random.nextDouble() - 0.5) * 16.0;
            double dz = centre.z + (Banshee.this.random.nextDouble() - 0.5) * 16.0;
            Vec3 at = Banshee.this.hover(dx, dz);
            Banshee.this.getMoveControl().setWantedPosition(at.x, at.y, at.z, 0.5);
        }
    }
}
