/*
 * Casts and flies a gravity-free explosive shot for the explosion shot spell. execute aims along
 * the caster's eye ray, stopping at the first block or the nearest non-friendly living entity,
 * then spawns the shot at a muzzle point beside the main hand and fires it at that aim point.
 * Size, radius, damage and speed are scaled by mastery, evolution tier and the SpellOutput factor.
 * On each server tick, tickFlight sweeps one motion step for the earliest block or hittable entity
 * and passes any contact through the projectile impact event; impact then hands the blast to
 * ExplosionShotBlast and discards the shot. Size, tier and radius are synced to clients, while
 * damage, range, traveled distance, age and launch point are saved with the entity and clamped
 * when loaded.
 */
package dev.arcana.magic.explosionshot;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.magic.deflectingaura.DeflectableProjectile;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.util.Guard;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Zero-gravity explosive projectile that detonates at the point where it
 * hits a block or an entity.
 */
public final class ExplosionShotProjectile extends Projectile implements DeflectableProjectile {
    /**
     * Lifetime in ticks: tickFlight discards the shot once age reaches 100, and a clash caps age
     * at 50.
     */
    private static final int BOMB_TTL_TICKS = 100;

    @Override
    public String arcanaSpell() {
        return "arcana:explosion_shot";
    }

    /** Deflection needs no extra handling for this projectile. */
    @Override
    public void arcanaDeflect(ServerPlayer defender, Vec3 outgoing) {
    }

    @Override
    public void arcanaClashTurn(LivingEntity quarry) {
        // Reset the travel budget and cap the age so the bomb keeps flying after a clash.
        traveled = 0.0;
        // After a clash the shot has the full range again and at least 50 more ticks of life,
        // because age is capped at 100 / 2 = 50.
        age = Math.min(age, BOMB_TTL_TICKS / 2);
    }

    @Override
    public double arcanaDeflectionThreat() {
        // The threat is the shot's damage as set at cast time or on load.
        return damage;
    }

    /**
     * Synced so clients can size both the model and the hitbox; onSyncedDataUpdated refreshes
     * dimensions whenever this value changes.
     */
    private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.defineId(
            ExplosionShotProjectile.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> TIER = SynchedEntityData.defineId(
            ExplosionShotProjectile.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(
            ExplosionShotProjectile.class, EntityDataSerializers.FLOAT);

    /**
     * Damage is server-side only and not synced; execute or readAdditionalSaveData overwrites this
     * default.
     */
    private float damage = 16.0F;
    private double range = 64.0;
    /**
     * Distance flown so far; tickFlight compares it with range and discards the shot once it is
     * used up.
     */
    private double traveled;
    private int age;
    /**
     * Null until execute, recreateFromPacket or readAdditionalSaveData sets it, so launchPosition
     * must fall back to the current position.
     */
    private Vec3 launch;

    public ExplosionShotProjectile(EntityType<? extends ExplosionShotProjectile> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults hold until execute or a load sets real values.
        builder.define(SIZE, 0.45F);
        builder.define(TIER, 0);
        builder.define(RADIUS, 3.0F);
    }

    /** Synchronized model diameter, also used for the hitbox. */
    public float visualSize() {
        return entityData.get(SIZE);
    }

    public int masteryTier() {
        return entityData.get(TIER);
    }

    public float blastRadius() {
        return entityData.get(RADIUS);
    }

    /** Starting point of the flight, or the current position if unknown. */
    public Vec3 launchPosition() {
        return launch == null ? position() : launch;
    }

    /** Dimensions follow the synchronized visual size. */
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        float size = visualSize();
        return EntityDimensions.scalable(size, size);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (SIZE.equals(key)) {
            // refreshDimensions recomputes the bounding box through getDimensions, so a client's
            // hitbox follows the synced size.
            refreshDimensions();
        }
    }

    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        // Launch is not synced, so on a client the spawn position serves as the launch point.
        launch = position();
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    /** Never rendered as burning. */
    @Override
    public boolean isOnFire() {
        return false;
    }

    public static void execute(AbilityInstance cast, AbilityDefinition.Action action, int eventIndex) {
        ServerPlayer owner = cast.caster;
        ServerLevel level = owner.serverLevel();
        // A dead or spectating caster fires nothing.
        if (!owner.isAlive() || owner.isSpectator()) {
            return;
        }
        Vec3 look = owner.getLookAngle().normalize();
        Vec3 eye = owner.getEyePosition();
        // A non-finite range becomes 64; any other value is clamped to 1..64, so 100 gives 64 and
        // 0.2 gives 1.
        double reach = Double.isFinite(action.range())
                ? Math.clamp(action.range(), 1.0, 64.0)
                : 64.0;
        // Aim along the eye ray first: nearest block, then the nearest living target in front of it.
        Vec3 endpoint = loadedAim(level, eye, look, reach);
        BlockHitResult block = level.clip(new ClipContext(
                eye, endpoint, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        Vec3 aim = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : endpoint;
        // Distances are compared squared throughout, so nearest holds the squared distance to the
        // current aim.
        double nearest = eye.distanceToSqr(aim);
        // Candidates come from the owner's box swept along the look vector by reach and grown by
        // one block; living, pickable, non-spectator entities pass only if SummonAction.friendly
        // rejects them.
        for (Entity candidate : level.getEntities(owner,
                owner.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0),
                entity -> entity instanceof LivingEntity && entity.isAlive() && entity.isPickable()
                        && !entity.isSpectator() && !SummonAction.friendly(owner, entity))) {
            AABB box = candidate.getBoundingBox().inflate(candidate.getPickRadius());
            // If the eye is already inside a target's box, the hit is the eye itself at distance
            // 0, so that target wins.
            java.util.Optional<Vec3> hit = box.contains(eye) ? java.util.Optional.of(eye) : box.clip(eye, aim);
            // The test is strict, so an entity replaces the block aim only if it is closer.
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < nearest) {
                aim = hit.get();
                nearest = eye.distanceToSqr(aim);
            }
        }
        double yaw = Math.toRadians(owner.getYRot());
        // The muzzle sits beside the main hand, below and in front of the eye.
        double handedness = owner.getMainArm() == HumanoidArm.LEFT ? -1.0 : 1.0;
        // Horizontal right-hand vector from yaw. At yaw 0 (facing +Z) it is (-1, 0, 0), and a
        // left-handed caster negates it.
        Vec3 right = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
        // At scale 1 with a right main arm, the muzzle is 0.12 to the side, 0.42 below and 0.6 in
        // front of the eye; every offset scales with the player's size.
        Vec3 muzzle = eye.add(right.scale(0.12 * owner.getScale() * handedness))
                .add(0.0, -0.42 * owner.getScale(), 0.0)
                .add(look.scale(0.6 * owner.getScale()));
        // The eye-to-muzzle ray is clipped so the muzzle is never placed beyond a wall the caster
        // is pressed against.
        BlockHitResult muzzleBlock = level.clip(new ClipContext(
                eye, muzzle, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        boolean obstructed = muzzleBlock.getType() == HitResult.Type.BLOCK;
        if (obstructed) {
            // Pull the muzzle back just in front of the blocking surface.
            muzzle = muzzleBlock.getLocation().add(eye.subtract(muzzle).normalize().scale(0.02));
        }
        int mastery = SpellMastery.level(owner, "arcana:explosion_shot");
        int tier = SpellEvolution.tier(owner, "arcana:explosion_shot");
        ExplosionShotProjectile shot = new ExplosionShotProjectile(
                ExplosionShotContent.PROJECTILE, level);
        shot.setOwner(owner);
        double output = SpellOutput.factor(owner, "arcana:explosion_shot");
        // Size and radius are each multiplied by the SpellOutput factor after the balance tables
        // are applied.
        shot.entityData.set(SIZE, (float) (ExplosionShotBalance.diameter(mastery, tier) * output));
        shot.entityData.set(TIER, tier);
        shot.entityData.set(RADIUS, (float) (ExplosionShotBalance.radius(mastery, tier) * output));
        // A non-finite action damage uses 16; any other value is clamped to 0..1000. For example,
        // 20 with multiplier 1.5 and output 1 gives 30.
        shot.damage = (float) (finite(action.damage(), 0.0, 1000.0, 16.0)
                * ExplosionShotBalance.damageMultiplier(mastery, tier) * output);
        shot.range = reach;
        shot.setPos(muzzle);
        // Recording the muzzle lets launchPosition report the true start on the server.
        shot.launch = muzzle;
        Vec3 toward = aim.subtract(muzzle);
        // If the aim lies within 0.001 blocks of the muzzle (the limit is squared), the look
        // vector is used so the shot is never fired along a zero vector.
        if (toward.lengthSqr() < 1.0E-6) {
            toward = look;
        }
        // The shot flies toward the aim at the mastery speed, with zero inaccuracy.
        shot.shoot(toward.x, toward.y, toward.z,
                (float) ExplosionShotBalance.speed(mastery), 0.0F);
        // If the level refuses the entity, no sound plays and no impact is tried.
        if (!level.addFreshEntity(shot)) {
            return;
        }
        level.playSound(null, muzzle.x, muzzle.y, muzzle.z,
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.1F, 0.65F + 0.06F * tier);
        level.playSound(null, muzzle.x, muzzle.y, muzzle.z,
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.45F, 0.8F);
        // A muzzle inside a block impacts immediately, through the regular impact event.
        if (obstructed) {
            // onProjectileImpact returns true when the impact is cancelled. In that case the shot
            // is discarded unless a deflecting aura turned it this tick.
            if (!EventHooks.onProjectileImpact(shot, muzzleBlock)) {
                shot.impact(muzzleBlock);
            } else if (!DeflectingAura.wasDeflectedThisTick(shot)) {
                shot.discard();
            }
        }
    }

    /** Walks the ray and returns the last point that is loaded, inside build height and inside the world border. */
    private static Vec3 loadedAim(ServerLevel level, Vec3 start, Vec3 direction, double range) {
        // If even the first 0.5-block step is unloaded, above build height or outside the border,
        // the start point itself is returned.
        Vec3 end = start;
        // Steps are 0.5 blocks and the last one is clamped to range. With range 1.2 the loop
        // checks 0.5, 1.0 and then 1.5 clamped to 1.2.
        for (double distance = 0.5; distance < range + 0.5; distance += 0.5) {
            Vec3 next = start.add(direction.scale(Math.min(distance, range)));
            BlockPos pos = BlockPos.containing(next);
            if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)
                    || !level.getWorldBorder().isWithinBounds(pos)) {
                break;
            }
            end = next;
        }
        return end;
    }

    /** Hostile living targets only, judged against the reflecting player if the shot was deflected. */
    @Override
    protected boolean canHitEntity(Entity target) {
        // A reflecting player replaces the original owner for friendliness checks, and with
        // neither owner present nothing can be hit.
        ServerPlayer original = getOwner() instanceof ServerPlayer player ? player : null;
        ServerPlayer reflected = DeflectingAura.reflectedOwner(this);
        ServerPlayer owner = reflected == null ? original : reflected;
        return target instanceof LivingEntity && target.isAlive() && !target.isSpectator()
                && target.isPickable() && !DeflectingAura.ignores(this, target)
                && super.canHitEntity(target) && owner != null && target != owner
                && !SummonAction.friendly(owner, target);
    }

    @Override
    public void tick() {
        try {
            // Every Throwable from the flight step is caught, including errors.
            tickFlight();
        } catch (Throwable failure) {
            // Discard first so a failing projectile is not kept, then report to the owner.
            discard();
            Guard.caught("Explosion Shot", failure,
                    getOwner() instanceof ServerPlayer owner ? owner : null);
        }
    }

    private void tickFlight() {
        Vec3 start = position();
        Vec3 motion = getDeltaMovement();
        // Non-finite motion, a speed above 8 blocks per tick (squared 64), the age cap or a
        // used-up range each end the shot before it moves.
        if (!Double.isFinite(motion.lengthSqr()) || motion.lengthSqr() > 64.0
                || age >= BOMB_TTL_TICKS || traveled >= range) {
            discard();
            return;
        }
        // The step is clamped to the remaining range, so traveled never exceeds it. With speed 3,
        // range 64 and 62 traveled, the step is 2.
        double distance = Math.min(motion.length(), range - traveled);
        Vec3 end = start.add(motion.normalize().scale(distance));
        if (!level().isClientSide) {
            // Drop the shot once its owner is gone or the sweep leaves loaded space.
            if (!(getOwner() instanceof ServerPlayer owner) || !owner.isAlive()
                    || owner.isSpectator()
                    || owner.server.getPlayerList().getPlayer(owner.getUUID()) != owner
                    || owner.level() != level() || !loadedSweep(start, end)) {
                discard();
                return;
            }
        }
        // super.tick runs only after the owner and sweep checks pass, and age counts only ticks
        // that got this far.
        super.tick();
        age++;
        if (!level().isClientSide) {
            // Blocks are tested by collision shape and fluids are ignored; stop limits the entity
            // search to the part of the step before any wall.
            BlockHitResult block = level().clip(new ClipContext(
                    start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            Vec3 stop = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : end;
            HitResult nearestHit = block;
            double nearest = start.distanceToSqr(stop);
            // The entity query box adds half the shot's size plus one block around the step.
            AABB bounds = new AABB(start, end).inflate(visualSize() * 0.5 + 1.0);
            for (Entity target : level().getEntities(this, bounds, this::canHitEntity)) {
                // Each target's box is grown by its pick radius plus half the shot's size, so the
                // shot's own width counts. A size of 0.45 adds 0.225.
                AABB box = target.getBoundingBox().inflate(target.getPickRadius() + visualSize() * 0.5);
                java.util.Optional<Vec3> hit = box.contains(start) ? java.util.Optional.of(start)
                        : box.clip(start, stop);
                // Keep equal block/entity contacts block-first, while still preferring the earliest entity.
                if (!hit.isEmpty() && !(start.distanceToSqr(hit.get()) >= nearest)
                        && visibleContact(start, hit.get(), target)) {
                    // A contact is recorded only if visibleContact finds no block before the
                    // target's real box, so the inflated box cannot reach around a wall.
                    nearest = start.distanceToSqr(hit.get());
                    nearestHit = new EntityHitResult(target, hit.get());
                }
            }
            // MISS remains only when the clip found no block and no entity was accepted.
            if (nearestHit.getType() != HitResult.Type.MISS) {
                // The shot moves to the contact point first, so the event and the blast both see
                // the impact position.
                setPos(nearestHit.getLocation());
                if (!EventHooks.onProjectileImpact(this, nearestHit)) {
                    impact(nearestHit);
                } else if (!DeflectingAura.wasDeflectedThisTick(this)) {
                    discard();
                }
                // Returning here skips the normal advance: the shot has either detonated, been
                // discarded or been turned by a deflection.
                return;
            }
        }
        setPos(end);
        traveled += distance;
        // updateRotation turns the shot to face its current motion.
        updateRotation();
        // With a full step that lands exactly on range, for example traveled 64 of 64, the shot is
        // removed at the end of this tick.
        if (traveled >= range || age >= BOMB_TTL_TICKS) {
            discard();
        }
    }

    /** True when no block lies between the start and the target's actual body. */
    private boolean visibleContact(Vec3 start, Vec3 contact, Entity target) {
        AABB actual = target.getBoundingBox();
        // The body point is the point on the target's real box nearest the contact, found by
        // clamping each axis.
        Vec3 body = new Vec3(
                Mth.clamp(contact.x, actual.minX, actual.maxX),
                Mth.clamp(contact.y, actual.minY, actual.maxY),
                Mth.clamp(contact.z, actual.minZ, actual.maxZ));
        BlockHitResult wall = level().clip(new ClipContext(
                start, body, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return wall.getType() == HitResult.Type.MISS;
    }

    private boolean loadedSweep(Vec3 start, Vec3 end) {
        // Both ends of the step must lie inside build height and the world border.
        if (level().isOutsideBuildHeight(BlockPos.containing(start))
                || level().isOutsideBuildHeight(BlockPos.containing(end))
                || !level().getWorldBorder().isWithinBounds(BlockPos.containing(start))
                || !level().getWorldBorder().isWithinBounds(BlockPos.containing(end))) {
            return false;
        }
        AABB bounds = new AABB(start, end).inflate(visualSize() * 0.5 + 1.0);
        // Flooring before the shift by 4 turns block coordinates into chunk coordinates, negatives
        // included: -0.5 floors to -1, which lies in chunk -1.
        int minX = Mth.floor(bounds.minX) >> 4;
        int maxX = Mth.floor(bounds.maxX) >> 4;
        int minZ = Mth.floor(bounds.minZ) >> 4;
        int maxZ = Mth.floor(bounds.maxZ) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Every chunk column under the sweep box must be loaded; Y 0 is used only to form
                // a position, since only X and Z select the chunk.
                if (!level().hasChunkAt(new BlockPos(x << 4, 0, z << 4))) {
                    return false;
                }
            }
        }
        return true;
    }

    private void impact(HitResult hit) {
        // Nothing detonates on the client, without a player owner, or if the shot is already
        // removed.
        if (!(level() instanceof ServerLevel level) || !(getOwner() instanceof ServerPlayer owner)
                || isRemoved()) {
            return;
        }
        try {
            // A reflected shot detonates on behalf of the player who deflected it.
            ServerPlayer reflected = DeflectingAura.reflectedOwner(this);
            // The finally block discards the shot even if detonate throws; the exception still
            // reaches tick, which reports it.
            ExplosionShotBlast.detonate(level, reflected == null ? owner : reflected,
                    this, hit.getLocation(), damage, blastRadius(), masteryTier());
        } finally {
            discard();
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("ExplosionDamage", damage);
        tag.putFloat("ExplosionSize", visualSize());
        tag.putInt("ExplosionTier", masteryTier());
        tag.putFloat("ExplosionRadius", blastRadius());
        tag.putDouble("ExplosionRange", range);
        tag.putDouble("ExplosionTraveled", traveled);
        tag.putInt("ExplosionAge", age);
        if (launch != null) {
            tag.putDouble("LaunchX", launch.x);
            tag.putDouble("LaunchY", launch.y);
            tag.putDouble("LaunchZ", launch.z);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key reads as 0 and is clamped like any other value; only a non-finite value
        // falls back to the default.
        damage = (float) finite(tag.getFloat("ExplosionDamage"), 0.0, 1000.0, 16.0);
        entityData.set(SIZE, (float) finite(tag.getFloat("ExplosionSize"), 0.1, 2.0, 0.45));
        entityData.set(TIER, ExplosionShotBalance.tier(tag.getInt("ExplosionTier")));
        entityData.set(RADIUS, (float) finite(tag.getFloat("ExplosionRadius"), 0.1, 8.4F, 3.0));
        range = finite(tag.getDouble("ExplosionRange"), 1.0, 64.0, 64.0);
        // A non-finite traveled value becomes 64, which exhausts any range, so the shot is
        // discarded on its next tick.
        traveled = finite(tag.getDouble("ExplosionTraveled"), 0.0, 64.0, 64.0);
        // An age of 100 or more is stored as 100, which also ends the shot on its next tick.
        age = Math.clamp(tag.getInt("ExplosionAge"), 0, BOMB_TTL_TICKS);
        // Each launch coordinate is clamped to ±3.0E7 and falls back to the current position if it
        // is non-finite; with no LaunchX key the current position is used.
        launch = tag.contains("LaunchX") ? new Vec3(
                finite(tag.getDouble("LaunchX"), -3.0E7, 3.0E7, getX()),
                finite(tag.getDouble("LaunchY"), -3.0E7, 3.0E7, getY()),
                finite(tag.getDouble("LaunchZ"), -3.0E7, 3.0E7, getZ())) : position();
    }

    /**
     * Non-finite input returns the fallback and anything else is clamped. finite(NaN, 0, 1000, 16)
     * gives 16, and finite(2000, 0, 1000, 16) gives 1000.
     */
    private static double finite(double value, double min, double max, double fallback) {
        return Double.isFinite(value) ? Math.clamp(value, min, max) : fallback;
    }
}
