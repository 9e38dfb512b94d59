/*
 * Runs a frost monster whose ranged attack is fired through the Arts shot engine. Each server AI
 * step calls hunt inside Guard.run. hunt toggles an ice speed modifier, drops a target that is no
 * longer valid or is too far away, and then does one of three things: counts down a leap already
 * committed to, counts down a spit already committed to, or chooses between bite, leap, spit and
 * pathing by distance, cooldown and chance. Cooldowns are stored as absolute game times.
 * Telegraphs are broadcast as entity-event bytes, and handleEntityEvent turns them into
 * timestamps. Shards launch under a fake player that ArtsProxies binds to this entity; its UUID is
 * derived from the entity's own, so remove can unbind it by id alone.
 */
package dev.arcana.magic.cosmos;

import com.mojang.authlib.GameProfile;

import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsProxies;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.util.Guard;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * Rimewalker: a frost creature that bites at close range, leaps at mid range and sprays frozen shards at range. It
 * skates faster on ice and takes no fall damage.
 *
 * <p>The shards are fired through the Arts shots engine under a fake-player proxy bound to this creature. Attack
 * telegraphs reach the client as entity events; aim and wind-up state stay server side.</p>
 */
public final class Rimewalker extends Monster {
    /**
     * Label passed to Guard.run together with the hunt step.
     */
    public static final String FEATURE = "Rimewalker";
    /** The Arts spell id the frost shards are fired under. */
    public static final String FROST_SPELL = "arcana:rimewalker_frost";

    /**
     * handleEntityEvent intercepts these three bytes before falling through to super, so a byte
     * equal to one of them never reaches the inherited handler.
     */
    public static final byte BITE_EVENT = 72;
    public static final byte SPIT_EVENT = 73;
    public static final byte LEAP_EVENT = 74;
    /**
     * tickDeath removes the entity once deathTime reaches this count.
     */
    public static final int DEATH_TICKS = 44;
    public static final int BITE_SHOWN = 12;
    public static final int SPIT_SHOWN = 16;
    public static final int LEAP_SHOWN = 18;

    /**
     * Used as FOLLOW_RANGE; hunt drops a target by its own 48-block limit.
     */
    static final double SIGHT = 32.0;
    /**
     * A bite lands within 2.4 blocks; during a leap the reach widens by 0.6 to 3.0.
     */
    static final double BITE_REACH = 2.4;
    static final double LEAP_FROM = 6.0, LEAP_TO = 15.0;
    /**
     * Overlaps the leap window from 7 to 15 blocks; there the leap branch is tested first.
     */
    static final double SPIT_FROM = 7.0, SPIT_TO = 24.0;
    static final float SHARD_DAMAGE = 4.0F;
    /**
     * With the (i - 1) * 7 spread in spit, the three shards fan out at about -7, 0 and +7 degrees.
     */
    static final int SHARDS = 3;
    /**
     * The countdown fires when the post-decremented value reads 0, so 8 gives release on the 9th
     * hunt step after commitment.
     */
    static final int SPIT_WINDUP = 8;
    /**
     * Likewise 4 launches on the 5th hunt step.
     */
    static final int LEAP_CROUCH = 4;
    static final double SHARD_SPEED = 1.7;
    /** Skating modifier on ice: +45% base movement speed, none elsewhere. */
    static final double SKATE = 0.45;
    /**
     * skating looks the modifier up, adds it and removes it by this id.
     */
    private static final ResourceLocation SKATING = ResourceLocation.fromNamespaceAndPath("arcana",
            "rimewalker_skating");

    /**
     * Only leaped takes Long.MIN_VALUE; the three ready times default to 0, so every attack is
     * available from the first tick. leaped is read only while leaping is true, and leap sets both
     * together.
     */
    private long biteReady, spitReady, leapReady, leaped = Long.MIN_VALUE;
    // A telegraphed attack in flight: ticks until the release point fires (-1 when idle).
    private int spitIn = -1, leapIn = -1;
    /**
     * Set by leap; hunt clears it once the entity is grounded more than 5 ticks after launch.
     */
    private boolean leaping;

    /**
     * Client-side telegraph start times, written only by handleEntityEvent; Long.MIN_VALUE / 2
     * means none has been shown yet, halved so that now minus it cannot overflow.
     */
    public long biteTime = Long.MIN_VALUE / 2;
    public long spitTime = Long.MIN_VALUE / 2;
    public long leapTime = Long.MIN_VALUE / 2;

    public Rimewalker(EntityType<? extends Rimewalker> type, Level level) {
        super(type, level);
        // Experience dropped on death.
        xpReward = 10;
    }

    public static AttributeSupplier.Builder attributes() {
        // STEP_HEIGHT 1.1 lets it walk up full blocks without jumping.
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 34.0).add(Attributes.ARMOR, 6.0)
                .add(Attributes.ATTACK_DAMAGE, 7.0).add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FOLLOW_RANGE, SIGHT).add(Attributes.KNOCKBACK_RESISTANCE, 0.3)
                .add(Attributes.STEP_HEIGHT, 1.1);
    }

    @Override
    protected void registerGoals() {
        // None of these goals attacks; bite, leap and spit all come from hunt.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Only players passing prey are auto-targeted, so creative and spectator players are
        // ignored.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true, e -> prey(e)));
    }

    // --- no fall damage ---

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Returning false cancels the fall damage.
        return false;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        // Deliberately inert: no fall damage of any distance.
    }

    @Override
    public boolean canFreeze() {
        // Also makes chill a no-op when one Rimewalker's bite or shard strikes another.
        return false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Widened by 1.6 horizontally and 0.6 vertically, so the entity keeps rendering while only
        // that margin is in view.
        return getBoundingBox().inflate(1.6, 0.6, 1.6);
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Uses the receiving side's game time, matching how the telegraph fields are described.
        long now = level().getGameTime();
        switch (id) {
            case BITE_EVENT -> biteTime = now;
            case SPIT_EVENT -> spitTime = now;
            case LEAP_EVENT -> leapTime = now;
            default -> super.handleEntityEvent(id);
        }
    }

    private boolean prey(@Nullable LivingEntity e) {
        // The same-level test rejects targets in another dimension.
        return e != null && e.isAlive() && !e.isRemoved() && e.level() == level() && !e.isInvulnerable()
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    // --- the hunt ---

    @Override
    protected void customServerAiStep() {
        // super runs first, then the hunt step through Guard.
        super.customServerAiStep();
        Guard.run(FEATURE, this::hunt);
    }

    private void hunt() {
        // Runs before the target checks, so the ice modifier is still cleared while idle.
        skating();
        LivingEntity target = getTarget();
        // 2304 is 48 squared; comparing squared distance avoids a square root.
        if (target != null && (!prey(target) || distanceToSqr(target) > 2304.0)) {
            target = null;
            setTarget(null);
        }
        long now = level().getGameTime();
        if (target == null) {
            // Losing the target cancels any crouch or wind-up in progress.
            leapIn = -1;
            spitIn = -1;
            return;
        }
        getLookControl().setLookAt(target, 30.0F, 30.0F);

        if (leapIn >= 0) { // committed to a leap: hold still through the crouch, then launch once
            getNavigation().stop();
            // With leapIn = 4, the steps read 4, 3, 2, 1, 0 and launch on the last; leapIn then
            // sits at -1.
            if (leapIn-- == 0) leap(target);
            return;
        }
        if (spitIn >= 0) { // gathering shards: hold still through the wind-up, then release the spread
            getNavigation().stop();
            // The decrement happens before the level check, so the countdown ends either way.
            if (spitIn-- == 0 && level() instanceof ServerLevel sl) spit(sl, target);
            return;
        }

        double dist = distanceTo(target);
        if (leaping) {
            // A bite is allowed mid-leap at the widened reach.
            if (dist <= BITE_REACH + 0.6 && now >= biteReady) bite(target);
            // The 5-tick margin keeps the launch tick, when it is still on the ground, from ending
            // the leap at once.
            if (onGround() && now - leaped > 5) leaping = false;
            return;
        }
        // Bite takes priority over the other attacks whenever it is in reach and off cooldown.
        if (dist <= BITE_REACH && now >= biteReady) {
            bite(target);
        } else if (onGround() && dist >= LEAP_FROM && dist <= LEAP_TO && now >= leapReady
                && hasLineOfSight(target) && random.nextFloat() < 0.08f) {
            leapIn = LEAP_CROUCH;
            // Broadcast when the leap is committed, so clients start the telegraph on the step the
            // crouch begins.
            level().broadcastEntityEvent(this, LEAP_EVENT);
            playSound(SoundEvents.GOAT_PREPARE_RAM, 1.2F, 1.4F);
        } else if (dist >= SPIT_FROM && dist <= SPIT_TO && now >= spitReady && hasLineOfSight(target)
                && random.nextFloat() < 0.06f) {
            spitIn = SPIT_WINDUP;
            level().broadcastEntityEvent(this, SPIT_EVENT);
            playSound(SoundEvents.SNOW_GOLEM_SHEAR, 1.4F, 1.6F);
        } else if (getNavigation().isDone() || tickCount % 10 == 0) {
            getNavigation().moveTo(target, 1.3);
        }
    }

    /** "Skating": faster movement on ice — added while standing on it, removed the moment it isn't. */
    private void skating() {
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        // Ice counts only while grounded, so the bonus drops as soon as it is airborne.
        boolean ice = onGround() && level().getBlockState(getBlockPosBelowThatAffectsMyMovement()).is(BlockTags.ICE);
        if (ice && !speed.hasModifier(SKATING)) {
            // On base speed 0.30 this adds 0.30 × 0.45 = 0.135, giving 0.435. The hasModifier
            // checks make it add once and remove once. Being transient, it is not saved with the
            // entity.
            speed.addTransientModifier(new AttributeModifier(SKATING, SKATE,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        } else if (!ice && speed.hasModifier(SKATING)) {
            speed.removeModifier(SKATING);
        }
    }

    // --- close range: the frost bite ---

    private void bite(LivingEntity target) {
        // The cooldown is set before damage, so a bite that fails still waits 20 ticks.
        biteReady = level().getGameTime() + 20;
        level().broadcastEntityEvent(this, BITE_EVENT);
        swing(InteractionHand.MAIN_HAND);
        // If the hit fails, the slow, the chill and the visual are all skipped.
        if (!doHurtTarget(target)) return;
        // Amplifier 1 is Slowness II for 60 ticks.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1), this);
        chill(target, 90);
        // Frost visual on the bitten target.
        if (level() instanceof ServerLevel sl) {
            Vec3 at = target.getBoundingBox().getCenter();
            ArtsVisuals.make(sl, 978).part(1).target(target).at(at)
                    .vector(at.subtract(getEyePosition())).duration(22).seed(random.nextInt()).send();
        }
        playSound(SoundEvents.PLAYER_HURT_FREEZE, 1.3F, 0.8F);
        playSound(SoundEvents.AMETHYST_CLUSTER_BREAK, 1.0F, 1.4F);
    }

    /** Stack freezing toward the freeze point, capped 60 ticks past it. */
    static void chill(LivingEntity target, int ticks) {
        if (target.canFreeze()) {
            int cap = target.getTicksRequiredToFreeze() + 60;
            // Example: requirement 140 gives a cap of 200; 180 frozen plus 90 lands at 200, not
            // 270.
            target.setTicksFrozen(Math.min(cap, target.getTicksFrozen() + ticks));
        }
    }

    // --- mid range: a leap aimed at the target's predicted position ---

    private void leap(LivingEntity target) {
        // Aims 8 ticks ahead along the target's current velocity.
        Vec3 lead = target.position().add(target.getDeltaMovement().scale(8.0)).subtract(position());
        Vec3 flat = new Vec3(lead.x, 0.0, lead.z);
        double d = flat.length();
        // For a target straight above or below, nothing launches and leapReady stays unchanged, so
        // the leap can be chosen again.
        if (d < 0.001) return;
        // 0.085 per block: 10 blocks gives 0.85, 4 blocks clamps up to 0.55, 20 blocks clamps down
        // to 1.25.
        double speed = Mth.clamp(d * 0.085, 0.55, 1.25);
        // Base lift is 0.32, plus 0.02 per block the target stands higher; a lower target adds
        // nothing.
        setDeltaMovement(flat.normalize().scale(speed).add(0.0, 0.32 + Math.max(0.0, lead.y) * 0.02, 0.0));
        // Flags the new velocity for syncing to clients.
        hasImpulse = true;
        leaping = true;
        leaped = level().getGameTime();
        // The next leap waits 80 to 139 ticks.
        leapReady = level().getGameTime() + 80 + random.nextInt(60);
        playSound(SoundEvents.GOAT_LONG_JUMP, 1.4F, 1.3F);
        if (level() instanceof ServerLevel sl) {
            ArtsVisuals.make(sl, 978).part(2).at(position())
                    .vector(new Vec3(0.0, 1.0, 0.0)).radius(1.4).duration(22).seed(random.nextInt()).send();
        }
    }

    // --- range: the frozen-shard spray ---

    /** Stable id of this creature's shooter proxy. */
    private static UUID proxyId(Rimewalker walker) {
        // A name-based UUID from the entity UUID, so the same Rimewalker gets the same proxy id on
        // every call and after reloading.
        return UUID.nameUUIDFromBytes(
                ("arcana:rimewalker-proxy:" + walker.getUUID()).getBytes(StandardCharsets.UTF_8));
    }

    /** The shooter proxy, bound to this creature and placed at its mouth. */
    private ServerPlayer proxy(ServerLevel level) {
        // FakePlayerFactory hands back the same fake player for a repeated profile, so each spit
        // reuses one proxy per level.
        FakePlayer proxy = FakePlayerFactory.get(level, new GameProfile(proxyId(this), "Rimewalker"));
        ArtsProxies.bind(proxy, this);
        Vec3 mouth = mouth();
        // Subtracts eye height so that the proxy's eye, not its feet, sits at the mouth.
        proxy.setPos(mouth.x, mouth.y - proxy.getEyeHeight(), mouth.z);
        return proxy;
    }

    private Vec3 mouth() {
        return getEyePosition().add(getLookAngle().scale(0.9));
    }

    private void spit(ServerLevel level, LivingEntity target) {
        // The next spit waits 70 to 119 ticks.
        spitReady = level.getGameTime() + 70 + random.nextInt(50);
        Vec3 from = mouth();
        Vec3 centre = target.getBoundingBox().getCenter();
        // A light lead so the volley arrives where the target is running, not where it stood when the spit formed.
        Vec3 lead = centre.add(target.getDeltaMovement().scale(Math.min(10.0, centre.distanceTo(from) / SHARD_SPEED)));
        Vec3 aim = lead.subtract(from);
        // When target and mouth coincide, it falls back to the look direction to avoid normalizing
        // a zero vector.
        aim = aim.lengthSqr() < 1.0e-6 ? getLookAngle() : aim.normalize();
        ServerPlayer proxy = proxy(level);
        for (int i = 0; i < SHARDS; i++) {
            // Each shard also gets ±1.5 degrees of random yaw and, on the next line, ±1.5 degrees
            // of pitch.
            float spread = (i - 1.0F) * 7.0F + (random.nextFloat() - 0.5F) * 3.0F;
            float rise = (random.nextFloat() - 0.5F) * 3.0F;
            Vec3 dir = aim.yRot(spread * Mth.DEG_TO_RAD).xRot(rise * Mth.DEG_TO_RAD);
            // Each shard's speed is between 0.95 and 1.05 times SHARD_SPEED.
            ArtsShots.shot(proxy, FROST_SPELL, 978, 0, from,
                            dir.scale(SHARD_SPEED * (0.95 + random.nextDouble() * 0.1)))
                    .radius(0.3).life(26).gravity(0.01).threat(SHARD_DAMAGE)
                    .power(6, 1).fade(6).protectionShields()
                    .onHit(Rimewalker::shardStrike).onEnd(Rimewalker::shardEnded).launch();
        }
        level.playSound(null, from.x, from.y, from.z, SoundEvents.SNOW_GOLEM_SHOOT, SoundSource.HOSTILE, 1.6F, 0.7F);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1.4F, 1.2F);
    }

    private static void shardStrike(ServerPlayer owner, ArtsShots.Shot shot, LivingEntity hit, Vec3 at) {
        // If ArtsTargets.hit reports no hit, there is no slow, chill, visual or sound.
        if (!ArtsTargets.hit(owner, FROST_SPELL, hit, at, SHARD_DAMAGE, ArtsDamage.FROST)) return;
        hit.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0));
        chill(hit, 40);
        ServerLevel level = owner.serverLevel();
        ArtsVisuals.make(level, 978).part(1).target(hit)
                .power(shot.mastery, shot.tier).at(at).vector(shot.vel)
                .duration(22).seed(level.random.nextInt()).send();
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1.0F, 1.6F);
    }

    private static void shardEnded(@Nullable ServerPlayer owner, ArtsShots.Shot shot, Vec3 at, ArtsShots.Ending cause) {
        // Only terrain, expiry and a vanished owner produce the burst visual; every other ending
        // is silent.
        if (cause != ArtsShots.Ending.TERRAIN && cause != ArtsShots.Ending.EXPIRED && cause != ArtsShots.Ending.OWNER_GONE) return;
        ArtsVisuals.make(shot.level, 978).part(2)
                .power(shot.mastery, shot.tier).at(at).vector(shot.vel).radius(0.6)
                .duration(22).seed(shot.level.random.nextInt()).send();
        // The glass sound plays only when a shard hits terrain.
        if (cause == ArtsShots.Ending.TERRAIN) shot.level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK,
                SoundSource.HOSTILE, 0.7F, 1.8F);
    }

    // --- damage and death ---

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        // Retaliates only when the damage landed, the attacker passes prey and no target is
        // already held.
        if (hurt && source.getEntity() instanceof LivingEntity attacker && prey(attacker) && getTarget() == null) {
            setTarget(attacker);
        }
        return hurt;
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        super.remove(reason);
        // The proxy is found through its derived id, so no reference to it is stored.
        ArtsProxies.unbind(proxyId(this));
    }

    @Override
    protected void tickDeath() {
        deathTime++;
        // deathTime also counts on the client, but only the server removes the entity, after 44
        // ticks.
        if (deathTime >= DEATH_TICKS && !level().isClientSide() && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    // --- sounds ---

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.AMETHYST_BLOCK_CHIME;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.AMETHYST_CLUSTER_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.GLASS_BREAK;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(SoundEvents.AMETHYST_BLOCK_STEP, 0.4F, 1.5F);
    }

    @Override
    public float getVoicePitch() {
        // Pitch ranges from 0.8 to 1.1.
        return 0.8F + random.nextFloat() * 0.3F;
    }

    @Override
    public int getAmbientSoundInterval() {
        // The interval is in ticks.
        return 160;
    }

    @Override
    public boolean isPushedByFluid() {
        // Currents do not push it.
        return false;
    }
}
