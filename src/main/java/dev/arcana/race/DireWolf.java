package dev.arcana.race;

import dev.arcana.util.Guard;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Dire Wolf — one entity class for two entity types:
 *
 * <ul>
 *   <li><b>Pack</b> ({@code dire_wolf}) — a plain pack animal.</li>
 *   <li><b>Alpha</b> ({@code alpha_dire_wolf}) — a boss with a boss bar, which howls when it first
 *       spots its target and again below half health, and drops an {@code alpha_heart} on death.</li>
 * </ul>
 *
 * <p>Both hunt an optional quarry player, pounce after a short crouch tell, and can break off and
 * walk away ({@link #leave()}) before vanishing in smoke.
 */
public final class DireWolf extends Monster {

    /** Guard tag for races telemetry. */
    public static final String FEATURE = "Races (dire wolves)";

    /** Entity events (cosmetic tells only). */
    public static final byte BITE_EVENT = 70, POUNCE_EVENT = 71, HOWL_EVENT = 72, LEAVE_EVENT = 73;

    /** Ticks the death animation plays before the model despawns. */
    public static final int DEATH_TICKS = 46;
    /** Ticks the walk-out plays before despawn. */
    public static final int LEAVE_TICKS = 50;
    /** Ticks the standing-howl animation runs. */
    public static final int HOWL_TICKS = 60;

    /**
     * The bar exists on every wolf, pack or alpha, so remove() and stopSeenByPlayer() can clear it
     * unconditionally; only startSeenByPlayer() gates on alpha().
     */
    private final ServerBossEvent bar;

    /** Uuid of the player it's hunting. */
    private UUID quarry;

    /** True once the alpha has made its second (half-health) howl. */
    private boolean halfHowled;
    /** True once the alpha has made its first howl; each howl is sung once. */
    private boolean foundHowled;

    /** Ticks left in the walk-out, or negative when not leaving (entity despawns at 0). */
    int leaving = -1;
    /** Game-time of the last bite. */
    public long biteTime = Long.MIN_VALUE / 2;
    /** Game-time of the last pounce tell. */
    public long pounceTime = Long.MIN_VALUE / 2;
    /** Game-time the howl started (for the standing-howl pose). */
    public long howlTime = Long.MIN_VALUE / 2;
    /** Game-time the walk-out started (for the walk-out pose). */
    public long leaveTime = Long.MIN_VALUE / 2;

    /** Next game-time the wolf may pounce (cooldown). */
    long nextPounce;
    /** Game-time the current howl ends. */
    long howlUntil;

    public DireWolf(EntityType<? extends DireWolf> type, Level level) {
        super(type, level);
        // The alpha is a boss fight; the pack is a scrap.
        xpReward = type == RaceMobs.ALPHA_DIRE_WOLF ? 80 : 10;
        // Boss bar; only the alpha ever shows it to players.
        bar = new ServerBossEvent(
                Component.translatable("entity.arcana.alpha_dire_wolf"),
                BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10);
        bar.setDarkenScreen(true);
        // Persistence plus removeWhenFarAway() returning false keeps a hunting wolf loaded until
        // it leaves, dies or is discarded.
        setPersistenceRequired();
    }

    /** True for the alpha; otherwise a pack wolf. */
    public boolean alpha() {
        return getType() == RaceMobs.ALPHA_DIRE_WOLF;
    }

    /** Alpha attributes — a tough, heavy-hitting boss. */
    public static AttributeSupplier.Builder alphaAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 300.0)
                .add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.MOVEMENT_SPEED, 0.33)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.75)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.STEP_HEIGHT, 1.1)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0);
    }

    /** Pack attributes — a small pack animal. */
    public static AttributeSupplier.Builder packAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.35)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(Attributes.ARMOR, 3.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    public UUID quarry() { return quarry; }

    void quarry(UUID player) { this.quarry = player; }

    /** The quarry player, when they are in this level, alive and not spectating (else null). */
    ServerPlayer hunted() {
        // Null when there is no quarry or on the client side; the player lookup needs the server.
        if (quarry == null || !(level() instanceof ServerLevel level)) return null;
        ServerPlayer hunted = level.getServer().getPlayerList().getPlayer(quarry);
        // A quarry who logged out, changed level, died or went spectator counts as not hunted, so
        // the QuarryGoal drops them.
        return hunted != null && hunted.level() == level && hunted.isAlive() && !hunted.isSpectator()
                ? hunted : null;
    }

    /** Break off: drop the target and walk away, then vanish after {@link #LEAVE_TICKS}. */
    void leave() {
        // Idempotent: a second call while the walk-out runs would reset the countdown and resend
        // the event.
        if (leaving >= 0 || isDeadOrDying()) return;
        leaving = LEAVE_TICKS;
        level().broadcastEntityEvent(this, LEAVE_EVENT);
        setTarget(null);
        setAggressive(false);
        // Break contact: straight off, away from the quarry if known.
        Vec3 away = position().subtract(hunted() != null ? hunted().position()
                : position().add(1, 0, 0)).multiply(1, 0, 1);
        // Guards normalize() against a zero vector when the wolf stands exactly over the quarry.
        if (away.lengthSqr() < 1.0E-4) away = new Vec3(1, 0, 0);
        // The walk-out target is 24 blocks out on the flat direction; at speed 1.3 over
        // LEAVE_TICKS the wolf usually vanishes before arriving.
        Vec3 to = position().add(away.normalize().scale(24));
        getNavigation().moveTo(to.x, to.y, to.z, 1.3);
    }

    @Override
    protected void registerGoals() {
        // Goal order matters: howl (1) and pounce (2) outrank melee (3), so a howl or crouch tell
        // freezes the wolf even mid-chase.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new HowlGoal());
        goalSelector.addGoal(2, new PounceGoal());
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.25, true) {
            @Override
            public boolean canUse() {
                // Every movement or attack goal checks leaving < 0 so the walk-out path set in
                // leave() is never overridden.
                return leaving < 0 && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return leaving < 0 && super.canContinueToUse();
            }
        });
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8) {
            @Override
            public boolean canUse() {
                return leaving < 0 && super.canUse();
            }
        });
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Quarry first, then defend the pack / anyone who hurts it (attacking wolves wakes the rest).
        targetSelector.addGoal(1, new QuarryGoal());
        // Pack wolves retaliate against whoever hurt them and alert every other DireWolf nearby.
        targetSelector.addGoal(2, new HurtByTargetGoal(this, DireWolf.class).setAlertOthers(DireWolf.class));
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Player.class, true,
                p -> leaving < 0));
    }

    /** Targets the quarry player while they're hunted, within 64 blocks and not in creative. */
    private final class QuarryGoal extends TargetGoal {
        QuarryGoal() {
            super(DireWolf.this, false, false);
            setFlags(EnumSet.of(Goal.Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            ServerPlayer hunted = hunted();
            if (leaving >= 0 || hunted == null || hunted.isCreative()) return false;
            // 64 * 64 = 4096 compared with squared distance, so the quarry is dropped past 64
            // blocks.
            if (distanceToSqr(hunted) > 64 * 64) return false; // lost it in the trees
            this.targetMob = hunted;
            return true;
        }

        @Override
        public void start() {
            mob.setTarget(this.targetMob);
            super.start();
        }
    }

    /** Standing, mouth open — the alpha howls when it first spots its target close by, and once
     *  more below half health. */
    private final class HowlGoal extends Goal {
        HowlGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP)); }

        @Override
        public boolean canUse() {
            if (!alpha() || leaving >= 0 || !onGround()) return false;
            LivingEntity target = getTarget();
            // Two calls, each sung once: when the target is first seen within 40 blocks, and below
            // half health.
            if (!foundHowled && target != null
                    && distanceToSqr(target) < 40 * 40 && hasLineOfSight(target)) return true;
            // Half-health howl only fires once foundHowled is set by start(); if health drops
            // first, that call is recorded as the found-howl.
            return !halfHowled && getHealth() < getMaxHealth() * 0.5F;
        }

        @Override
        public void start() {
            // Reads foundHowled before setting it: the first howl ever is the found-howl, any
            // later one marks halfHowled so both flags end true.
            boolean half = foundHowled; // the first call was the found-howl; this one is the half-health
            foundHowled = true;
            if (half) halfHowled = true;
            howlUntil = level().getGameTime() + HOWL_TICKS;
            getNavigation().stop();
            level().broadcastEntityEvent(DireWolf.this, HOWL_EVENT);
            playSound(SoundEvents.WOLF_HOWL, 5.0F, 0.5F);
            // half tells AlphaHunt which call this was; Guard keeps a failure there from breaking
            // the goal.
            Guard.run(FEATURE, () -> AlphaHunt.howled(DireWolf.this, half));
        }

        @Override
        public boolean canContinueToUse() {
            // The howl ends after HOWL_TICKS game ticks or when the alpha dies, whichever comes
            // first.
            return level().getGameTime() < howlUntil && isAlive();
        }

        @Override
        public void tick() {
            getNavigation().stop();
            if (getTarget() != null) getLookControl().setLookAt(getTarget(), 10, 10);
        }

        @Override
        public boolean requiresUpdateEveryTick() { return true; }
    }

    /**
     * The pounce: at mid range the wolf crouch-tells for a beat then launches in a committed
     * leap. While it crouches it doesn't move, so the player can sidestep it. The alpha pounces
     * on a shorter cooldown.
     */
    private final class PounceGoal extends Goal {
        private long launchAt;

        PounceGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP, Flag.LOOK)); }

        @Override
        public boolean canUse() {
            LivingEntity target = getTarget();
            if (leaving >= 0 || target == null || !onGround()) return false;
            if (level().getGameTime() < nextPounce) return false;
            double d = distanceToSqr(target);
            // Squared bounds: pounces only between 4 and 11 blocks (16 < d < 121) with clear
            // sight.
            return d > 4 * 4 && d < 11 * 11 && hasLineOfSight(target);
        }

        @Override
        public void start() {
            // Six ticks of crouch tell; canContinueToUse() keeps the goal alive up to and
            // including launchAt so tick() sees that exact tick.
            launchAt = level().getGameTime() + 6;
            // Cooldown starts at the tell, not the leap: alpha 140–199 ticks, pack 200–259 ticks.
            nextPounce = level().getGameTime() + (alpha() ? 140 : 200) + random.nextInt(60);
            getNavigation().stop();
            level().broadcastEntityEvent(DireWolf.this, POUNCE_EVENT);
            playSound(SoundEvents.WOLF_GROWL, 1.6F, alpha() ? 0.55F : 0.8F);
        }

        @Override
        public boolean canContinueToUse() {
            return level().getGameTime() <= launchAt && getTarget() != null && isAlive();
        }

        @Override
        public void tick() {
            LivingEntity target = getTarget();
            if (target == null) return;
            getLookControl().setLookAt(target, 30, 30);
            // Exact equality works because the goal updates every tick; skipping a tick would skip
            // the leap.
            if (level().getGameTime() == launchAt) {
                Vec3 to = target.position().subtract(position());
                Vec3 flat = new Vec3(to.x, 0, to.z);
                double dist = flat.length();
                if (dist < 0.001) return;
                // Leap strength grows with distance and caps at 1.6: 5 blocks gives 1.0, 10 blocks
                // gives 1.65, clamped to 1.6.
                double power = Math.min(1.6, 0.35 + dist * 0.13);
                setDeltaMovement(flat.normalize().scale(power).add(0, 0.42, 0));
                // Marks the velocity change so it is sent to clients at once.
                hasImpulse = true;
            }
        }

        @Override
        public boolean requiresUpdateEveryTick() { return true; }
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // A leaving wolf can't bite even if a stale goal still reaches this call.
        if (leaving >= 0) return false;
        boolean ok = super.doHurtTarget(target);
        if (ok) {
            level().broadcastEntityEvent(this, BITE_EVENT);
            playSound(SoundEvents.WOLF_GROWL, 1.2F, alpha() ? 0.5F : 0.75F);
        }
        return ok;
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Client side records the game time of each tell for the renderer's poses; unknown ids
        // fall through to vanilla.
        long now = level().getGameTime();
        switch (id) {
            case BITE_EVENT -> biteTime = now;
            case POUNCE_EVENT -> pounceTime = now;
            case HOWL_EVENT -> howlTime = now;
            case LEAVE_EVENT -> leaveTime = now;
            default -> super.handleEntityEvent(id);
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide()) return;
        Guard.run(FEATURE, () -> {
            // Bar progress runs 0 to 1 from current over max health.
            if (alpha()) bar.setProgress(getHealth() / getMaxHealth());
            // Walk-out: count down, then despawn.
            if (leaving >= 0) {
                // Pre-decrement: with LEAVE_TICKS 50 the wolf vanishes on the 50th aiStep after
                // leave().
                if (--leaving <= 0) vanish();
                return;
            }
            // Once a second, let the hunt check on this wolf.
            if (quarry != null && tickCount % 20 == 0) AlphaHunt.check(this);
        });
    }

    /** The end of the walk-out: smoke, ink and a growl, then gone. */
    private void vanish() {
        if (level() instanceof ServerLevel level) {
            Vec3 at = position();
            level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + getBbHeight() * 0.5, at.z,
                    alpha() ? 40 : 18, getBbWidth() * 0.4, getBbHeight() * 0.3, getBbWidth() * 0.4, 0.02);
            level.sendParticles(ParticleTypes.SQUID_INK, at.x, at.y + getBbHeight() * 0.4, at.z,
                    alpha() ? 24 : 10, getBbWidth() * 0.3, getBbHeight() * 0.25, getBbWidth() * 0.3, 0.02);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.WOLF_GROWL, SoundSource.HOSTILE,
                    1.0F, 0.45F);
        }
        // discard() removes without death, so no loot, xp or die() callback.
        discard();
    }

    @Override
    protected void tickDeath() {
        // Hold the death pose for DEATH_TICKS, then despawn with the death poof.
        deathTime++;
        // Replaces vanilla's fixed death length; !isRemoved() keeps the poof event from being sent
        // twice.
        if (deathTime >= DEATH_TICKS && !level().isClientSide() && !isRemoved()) {
            // Event 60 is the vanilla death-poof particles.
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (!level().isClientSide()) Guard.run(FEATURE, () -> AlphaHunt.died(this, source));
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHitByPlayer) {
        super.dropCustomDeathLoot(level, source, recentlyHitByPlayer);
        if (!alpha()) return; // the pack gives nothing
        Item heart = RaceContent.item("alpha_heart");
        // The heart is only dropped when the item is registered; otherwise nothing extra drops.
        if (heart != null) {
            ItemEntity drop = new ItemEntity(level, getX(), getY() + 1.0, getZ(),
                    new ItemStack(heart));
            drop.setDeltaMovement(0, 0.25, 0);
            drop.setGlowingTag(true); // easy to spot
            level.addFreshEntity(drop);
        }
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        if (alpha()) bar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        // Removing is unconditional; removing a player that was never added is harmless.
        bar.removePlayer(player);
    }

    @Override
    public void remove(RemovalReason reason) {
        super.remove(reason);
        // Clears viewers on every removal path: death, walk-out, discard or unload.
        bar.removeAllPlayers(); // a removed wolf must not orphan the bar
    }

    /** Never despawns for distance. */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return false; }

    /** Never changes dimension. */
    @Override
    public boolean canChangeDimensions(Level from, Level to) { return false; }

    // ---------------------------------------------------------------------------------------------
    // Sounds — wolf-family vanilla.
    // ---------------------------------------------------------------------------------------------

    @Override
    protected SoundEvent getAmbientSound() {
        return getTarget() != null ? SoundEvents.WOLF_GROWL : SoundEvents.WOLF_PANT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.WOLF_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WOLF_DEATH;
    }

    /** Deep, deeper for the alpha, with a little random scatter. */
    public float getVoicePitch() {
        return (alpha() ? 0.5F : 0.72F) + random.nextFloat() * 0.1F;
    }

    @Override
    protected float getSoundVolume() {
        return alpha() ? 2.2F : 1.2F;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (quarry != null) tag.putUUID("Quarry", quarry);
        tag.putBoolean("HalfHowled", halfHowled);
        tag.putBoolean("FoundHowled", foundHowled);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        quarry = tag.hasUUID("Quarry") ? tag.getUUID("Quarry") : null;
        halfHowled = tag.getBoolean("HalfHowled");
        foundHowled = tag.getBoolean("FoundHowled");
        // A named alpha shows its custom name on the boss bar after load.
        if (hasCustomName()) bar.setName(getDisplayName());
    }

    /** A slot around {@code alpha}, for when the pack rallies behind it. */
    static Vec3 around(LivingEntity alpha, int slot, int slots) {
        // Even spread around a circle of radius 3.2, jittered up to 0.6 radians; Math.max keeps
        // slots 0 from dividing by zero.
        double angle = Math.PI * 2 * slot / Math.max(1, slots) + alpha.getRandom().nextDouble() * 0.6;
        return alpha.position().add(Math.cos(angle) * 3.2, 0, Math.sin(angle) * 3.2);
    }

    /** The alpha's howl bonus: Strength + Speed for the rallied pack. */
    void rally() {
        // 30s of each.
        addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 600, 0, false, true));
        addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 600, 0, false, true));
    }
}
