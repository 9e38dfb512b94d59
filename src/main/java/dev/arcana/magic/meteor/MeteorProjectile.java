/*
 * Drives a meteor spell's stone on the server, from the cast to its landing blast. initialize sets
 * the synced size, tier, variant and seed, scales damage and radius by the caster's output, and
 * sets a velocity that reaches the landing point after a fixed number of ticks. Each game tick,
 * flight runs at most once: it drops stones that are too old, too fast or no longer valid, then
 * either carves an aimed path and strikes entities in order, or, after a deflection or clash,
 * sweeps for the nearest block or entity contact. impact detonates the blast, records a combat
 * trace and removes the stone.
 */
package dev.arcana.magic.meteor;

import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.deflectingaura.DeflectableProjectile;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.explosionshot.ExplosionShotBlast;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.event.EventHooks;

/** Server-authoritative flying stone that carries a meteor spell's payload. */
public final class MeteorProjectile extends Projectile implements DeflectableProjectile {
    @Override
    public String arcanaSpell() {
        return spell();
    }

    /**
     * Synced so clients can size the stone; onSyncedDataUpdated rebuilds the collision box when it
     * changes.
     */
    private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.defineId(
            MeteorProjectile.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> TIER = SynchedEntityData.defineId(
            MeteorProjectile.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SHOWER = SynchedEntityData.defineId(
            MeteorProjectile.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> SEED = SynchedEntityData.defineId(
            MeteorProjectile.class,
            EntityDataSerializers.INT);

    /**
     * Overwritten by initialize; also reported as the deflection threat.
     */
    private float damage = 12F;
    /**
     * Blast radius passed to detonate; travel also uses it to choose which struck entities are
     * left to the blast instead of hurt directly.
     */
    private float radius = 3F;
    /**
     * Cast id set by initialize and passed to the flight visuals and the impact trace.
     */
    private UUID instance = new UUID(0L, 0L);
    /**
     * Incremented once per flight step; the stone is discarded once it passes 220.
     */
    private int age;
    /**
     * Non-null only while the stone is aimed; deflection and clash clear it, which moves flight
     * from travel to the free-flight sweep.
     */
    private Vec3 target;
    private Vec3 landingCenter;
    /**
     * Sum of the counts returned by each carve call, reported as pathDestroyed in the trace.
     */
    private int carvedBlocks;
    /**
     * Entities already hit on this flight; canHitEntity excludes them so each is struck at most
     * once, until a deflection clears the set.
     */
    private final Set<UUID> struck = new HashSet<>();
    /**
     * Game time of the last flight step, so the normal tick and tickOutsideSimulation cannot both
     * advance the stone in the same game tick.
     */
    private long lastServerTick = Long.MIN_VALUE;

    public MeteorProjectile(EntityType<? extends MeteorProjectile> type, Level level) {
        super(type, level);
        // With no gravity the velocity set in initialize stays constant, so the stone flies in a
        // straight line to its mark.
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The 2.5 default matches the fallback used in getDimensions and makeBoundingBox.
        builder.define(SIZE, 2.5F);
        builder.define(TIER, 0);
        builder.define(SHOWER, true);
        builder.define(SEED, 0);
    }

    public float size() {
        return entityData.get(SIZE);
    }

    public int tier() {
        return entityData.get(TIER);
    }

    public boolean shower() {
        return entityData.get(SHOWER);
    }

    public int seed() {
        return entityData.get(SEED);
    }

    public float blastRadius() {
        return radius;
    }

    /** Stable spell id for this stone's variant. */
    public String spell() {
        return shower() ? "arcana:meteor_shower" : "arcana:giant_meteor";
    }

    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        // Take the initial velocity straight from the spawn packet.
        setDeltaMovement(packet.getXa(), packet.getYa(), packet.getZa());
    }

    /** Advance the projectile outside the normal entity tick and replicate its pose. */
    void tickOutsideSimulation() {
        // Only the server steps the stone here, and only once per game tick.
        if (!(level() instanceof ServerLevel level)
            || lastServerTick == level.getGameTime()
            || isRemoved()) {
            return;
        }
        tick();
        // Send position and motion every other tick.
        if (!isRemoved() && level.getGameTime() % 2L == 0L) {
            level.getChunkSource().broadcast(this, new ClientboundTeleportEntityPacket(this));
            level.getChunkSource().broadcast(this, new ClientboundSetEntityMotionPacket(this));
        }
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // Base-class construction asks for dimensions before subclass SynchedEntityData storage exists.
        float size = entityData == null ? 2.5F : size();
        return EntityDimensions.scalable(size, size);
    }

    @Override
    protected AABB makeBoundingBox() {
        // The box is centered on position, not on the feet: inflating the point by half the size
        // gives a 2.5-wide box for the default size. This is why initialize raises the landing
        // point by half the size.
        double radius = entityData == null ? 2.5D * 0.5D : size() * 0.5D;
        return new AABB(position(), position()).inflate(radius);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (SIZE.equals(key)) {
            // Keep collision bounds in step with the synced size.
            refreshDimensions();
            setBoundingBox(makeBoundingBox());
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 589824 is 768 squared, so the stone renders out to 768 blocks.
        return distance <= 589824.0D;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean isOnFire() {
        return false;
    }

    @Override
    public void arcanaClashTurn(LivingEntity quarry) {
        // Drop the aimed approach and continue as a free-flying stone.
        target = null;
        landingCenter = null;
        struck.remove(quarry.getUUID());
        // Capping age at 110 leaves at most 110 more steps before the 220 limit: a stone at age
        // 200 drops to 110, while one at age 50 keeps its age.
        age = Math.min(age, 110);
    }

    @Override
    public void arcanaDeflect(ServerPlayer defender, Vec3 outgoing) {
        // Damage and radius stay as cast; previously struck entities may be
        // hit again.
        target = null;
        landingCenter = null;
        struck.clear();
        // Points from the defender's center to the stone; if the stone sits at that center, the
        // outgoing direction is used instead.
        Vec3 outward = position().subtract(defender.getBoundingBox().getCenter());
        if (outward.lengthSqr() < 0.00000001D) {
            outward = outgoing;
        }
        // The stone is pushed along the nearest axis by half its size plus 0.12, clearing the
        // defender's box on that face. A 2.5-size stone moves 1.37 blocks.
        Direction face = Direction.getNearest(outward.x, outward.y, outward.z);
        double padding = size() * 0.5D + 0.12D;
        setPos(position().add(
            face.getStepX() * padding,
            face.getStepY() * padding,
            face.getStepZ() * padding));
        if (level() instanceof ServerLevel level) {
            MeteorVisuals.flight(level, instance, this, age);
        }
    }

    @Override
    public double arcanaDeflectionThreat() {
        return damage;
    }

    /** Sets up the owner, payload and aimed flight path. */
    void initialize(
            ServerPlayer owner,
            UUID cast,
            boolean shower,
            int practice,
            int tier,
            Vec3 origin,
            Vec3 target) {
        setOwner(owner);
        instance = cast;
        entityData.set(SHOWER, shower);
        // Tier is stored as returned by MeteorBalance.tier, not as passed in.
        entityData.set(TIER, MeteorBalance.tier(tier));
        // One output factor multiplies size, damage and radius, so all three scale together.
        double output = SpellOutput.factor(
            owner,
            shower ? "arcana:meteor_shower" : "arcana:giant_meteor");
        entityData.set(SIZE, (float) (
            MeteorBalance.size(shower, practice, tier) * output));
        entityData.set(SEED, owner.getRandom().nextInt());
        damage = (float) (
            MeteorBalance.damage(shower, practice, tier) * output);
        radius = (float) (
            MeteorBalance.radius(shower, practice, tier) * output);
        setPos(origin);
        this.target = target;
        // Aim the rock's center, slightly sunk into the ground, at the mark.
        landingCenter = target.add(0D, size() * 0.5D - 0.06D, 0D);
        // Dividing the distance by the flight ticks makes the stone arrive in that many steps: 40
        // blocks over 20 ticks gives 2 blocks per tick. Velocities above 8 blocks per tick are
        // discarded in flight.
        setDeltaMovement(landingCenter.subtract(origin).scale(
                1D / MeteorBalance.flightTicks(shower, practice)));
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Uses the combat owner reported by DeflectingAura rather than getOwner, and rejects every
        // target unless that owner is a server player.
        Entity authority = DeflectingAura.combatOwner(this);
        return authority instanceof ServerPlayer owner
            && entity instanceof LivingEntity
            && entity.isAlive()
            && entity.isPickable()
            && !entity.isSpectator()
            && !struck.contains(entity.getUUID())
            && !DeflectingAura.ignores(this, entity)
            && super.canHitEntity(entity)
            && entity != owner
            && !SummonAction.friendly(owner, entity);
    }

    @Override
    public void tick() {
        try {
            flight();
        } catch (Throwable failure) {
            // Discarding before reporting stops a failing stone from throwing again on later
            // ticks.
            discard();
            Guard.caught(
                    "Meteor magic",
                    failure,
                    getOwner() instanceof ServerPlayer owner ? owner : null);
        }
    }

    private void flight() {
        if (level() instanceof ServerLevel level) {
            // On the client there is no per-tick guard; the client path below only advances the
            // stone by its velocity.
            if (lastServerTick == level.getGameTime()) {
                return;
            }
            lastServerTick = level.getGameTime();
        }
        // Pre-incrementing means the stone is discarded on its 221st step. A squared speed above
        // 64 means more than 8 blocks per tick, and a non-finite value covers NaN or infinite
        // motion.
        if (++age > 220
            || !Double.isFinite(getDeltaMovement().lengthSqr())
            || getDeltaMovement().lengthSqr() > 64D) {
            discard();
            return;
        }
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        // When MeteorGeometry.arrives reports that this step reaches the landing center, the step
        // is cut short there.
        boolean arriving = target != null
            && MeteorGeometry.arrives(from, to, landingCenter);
        if (arriving) {
            // Never step past the selected mark.
            to = landingCenter;
        }
        // The segment's box, widened by half the stone's size plus one block, bounds the entity
        // and block queries and the chunk-load check.
        AABB swept = new AABB(from, to).inflate(size() * 0.5D + 1D);
        // Owner checks require the same live player object still registered with the server and in
        // this level; the height checks allow up to one stone size below the floor and 256 blocks
        // above the build limit.
        if (level() instanceof ServerLevel serverLevel
            && (!(getOwner() instanceof ServerPlayer owner)
                || !owner.isAlive()
                || owner.isSpectator()
                || owner.hasDisconnected()
                || owner.server.getPlayerList().getPlayer(owner.getUUID()) != owner
                || owner.level() != serverLevel
                || !Meteors.loaded(serverLevel, swept)
                || to.y < serverLevel.getMinBuildHeight() - size()
                || to.y > serverLevel.getMaxBuildHeight() + 256)) {
            // Drop stones whose owner, level or flight volume is no longer valid.
            discard();
            return;
        }
        super.tick();
        if (level() instanceof ServerLevel travelLevel && target != null) {
            // Aimed stones carve their path and strike entities along it in order.
            travel(travelLevel, from, to, swept, arriving);
            return;
        }
        if (!level().isClientSide) {
            Collision nearest = terrain(from, to, swept);
            // terrain discards the stone when it examines too many boxes.
            if (isRemoved()) {
                return;
            }
            double distance = nearest == null
                ? Double.MAX_VALUE
                : from.distanceToSqr(nearest.center);
            for (Entity entity : level().getEntities(this, swept, this::canHitEntity)) {
                Optional<Vec3> intersection = MeteorGeometry.sweep(
                    entity.getBoundingBox(),
                    from,
                    to,
                    size() * 0.5D + entity.getPickRadius());
                // An entity replaces the current contact only if it is strictly closer than the
                // nearest block or entity found so far.
                if (intersection.isEmpty()
                    || from.distanceToSqr(intersection.get()) >= distance) {
                    continue;
                }
                Vec3 center = intersection.get();
                Vec3 contact = MeteorGeometry.closest(entity.getBoundingBox(), center);
                nearest = new Collision(center, new EntityHitResult(entity, contact));
                distance = from.distanceToSqr(center);
            }
            if (nearest != null) {
                setPos(nearest.center);
                // A cancelled impact event discards the stone unless the cancellation came from a
                // deflection this tick, which has already redirected it.
                if (!EventHooks.onProjectileImpact(this, nearest.hit)) {
                    impact(nearest.hit);
                } else if (!DeflectingAura.wasDeflectedThisTick(this)) {
                    discard();
                }
                return;
            }
        }
        // No contact, or on the client: the stone advances the full step.
        setPos(to);
        updateRotation();
        // Visuals refresh every fourth game tick during flight.
        if (level() instanceof ServerLevel flightLevel
            && flightLevel.getGameTime() % 4L == 0L) {
            MeteorVisuals.flight(
                    flightLevel,
                    instance,
                    this,
                    age);
        }
    }

    private void travel(
            ServerLevel level,
            Vec3 from,
            Vec3 to,
            AABB swept,
            boolean arriving) {
        // Carving and damage need a server-player owner; without one the stone is discarded.
        if (!(DeflectingAura.combatOwner(this) instanceof ServerPlayer owner)) {
            discard();
            return;
        }
        java.util.List<Collision> contacts = new ArrayList<>();
        for (Entity entity : level.getEntities(this, swept, this::canHitEntity)) {
            Optional<Vec3> intersection = MeteorGeometry.sweep(
                    entity.getBoundingBox(),
                    from,
                    to,
                    size() * 0.5D + entity.getPickRadius());
            if (intersection.isPresent()) {
                contacts.add(new Collision(
                        intersection.get(),
                        new EntityHitResult(
                                entity,
                                MeteorGeometry.closest(
                                        entity.getBoundingBox(),
                                        intersection.get()))));
            }
        }
        // Sorting by distance from the start applies hits in the order the stone reaches them.
        contacts.sort(Comparator.comparingDouble(
                contact -> from.distanceToSqr(contact.center)));
        // The cursor marks where carving stopped, so each carve covers only the stretch up to the
        // next contact before that entity is struck.
        Vec3 cursor = from;
        for (Collision contact : contacts) {
            carvedBlocks += ExplosionShotBlast.carve(
                    level,
                    owner,
                    this,
                    cursor,
                    contact.center,
                    size() * 0.5F,
                    tier());
            setPos(contact.center);
            if (EventHooks.onProjectileImpact(this, contact.hit)) {
                if (!isRemoved() && !DeflectingAura.wasDeflectedThisTick(this)) {
                    discard();
                }
                return;
            }
            // If the stone was removed or its aim cleared (as arcanaDeflect and arcanaClashTurn
            // do), the rest of this aimed leg is abandoned.
            if (isRemoved() || target == null) {
                return;
            }
            // The cast holds because canHitEntity admits only living entities.
            LivingEntity living = (LivingEntity) ((EntityHitResult) contact.hit).getEntity();
            // Recorded whether or not damage lands, so the entity is never hit again on this
            // flight.
            struck.add(living.getUUID());
            // Entities outside the landing blast take the impact damage
            // directly; those inside are left to the blast.
            if (MeteorGeometry.closest(living.getBoundingBox(), target)
                            .distanceToSqr(target) > radius * radius
                    && living.hurt(
                            level.damageSources().explosion(this, owner),
                            damage)) {
                // Summon notification and mastery credit happen only when hurt reports that damage
                // was applied.
                SummonAction.ownerHit(owner, living);
                SpellMastery.combat(owner, spell());
            }
            cursor = contact.center;
        }
        // Carves the stretch after the last contact, out to the end of this step.
        carvedBlocks += ExplosionShotBlast.carve(
                level,
                owner,
                this,
                cursor,
                to,
                size() * 0.5F,
                tier());
        setPos(to);
        updateRotation();
        if (arriving) {
            // The landing hit faces up at the mark; the 0.001 drop makes a mark lying exactly on a
            // block top resolve to the block beneath it.
            BlockHitResult hit = new BlockHitResult(
                    target,
                    Direction.UP,
                    BlockPos.containing(target.add(0D, -0.001D, 0D)),
                    false);
            if (!EventHooks.onProjectileImpact(this, hit)) {
                impact(hit);
            } else if (!DeflectingAura.wasDeflectedThisTick(this)) {
                discard();
            }
        } else if (level.getGameTime() % 4L == 0L) {
            MeteorVisuals.flight(
                    level,
                    instance,
                    this,
                    age);
        }
    }

    /**
     * center is the stone's center at contact; hit carries the contact point on the struck
     * surface.
     */
    private record Collision(Vec3 center, HitResult hit) {}

    /** Return the earliest terrain contact along one leg. */
    private Collision terrain(Vec3 from, Vec3 to, AABB swept) {
        Collision nearest = null;
        // After 4096 boxes the stone is discarded and null is returned, so the caller checks
        // isRemoved before using the result.
        int examined = 0;
        for (VoxelShape shape :
                level().getBlockCollisions(this, swept)) {
            for (AABB block : shape.toAabbs()) {
                if (++examined > 4096) {
                    discard();
                    return null;
                }
                Optional<Vec3> intersection = MeteorGeometry.sweep(
                    block, from, to, size() * 0.5D);
                // A block replaces the current contact only when earlierContact judges this
                // intersection earlier than the one already kept.
                if (intersection.isEmpty() || !MeteorGeometry.earlierContact(
                        from,
                        intersection.get(),
                        MeteorGeometry.closest(block, intersection.get()),
                        nearest == null ? null : nearest.center,
                        nearest == null ? null : nearest.hit.getLocation())) {
                    continue;
                }
                Vec3 center = intersection.get();
                Vec3 contact = MeteorGeometry.closest(block, center);
                // The normal runs from the surface contact to the stone's center; when they
                // coincide, the reversed motion is used as the face direction.
                Vec3 normal = center.subtract(contact);
                Direction direction = normal.lengthSqr() > 0.00000001D
                    ? Direction.getNearest(normal.x, normal.y, normal.z)
                    : Direction.getNearest(
                        -getDeltaMovement().x,
                        -getDeltaMovement().y,
                        -getDeltaMovement().z);
                // Nudging the contact 0.001 against the face picks the block that was hit rather
                // than its empty neighbor.
                BlockPos pos = BlockPos.containing(
                    contact.add(
                        -direction.getStepX() * 0.001D,
                        -direction.getStepY() * 0.001D,
                        -direction.getStepZ() * 0.001D));
                nearest = new Collision(
                    center,
                    new BlockHitResult(contact, direction, pos, false));
            }
        }
        return nearest;
    }

    private void impact(HitResult hit) {
        if (!(level() instanceof ServerLevel level)
                || !(DeflectingAura.combatOwner(this) instanceof ServerPlayer owner)
                || isRemoved()) {
            return;
        }
        try {
            // 768 is passed alongside the payload; it matches the render distance used above.
            ExplosionShotBlast.detonate(
                    level,
                    owner,
                    this,
                    hit.getLocation(),
                    damage,
                    radius,
                    tier(),
                    spell(),
                    768);

            // LinkedHashMap keeps the trace fields in the order they are written.
            LinkedHashMap<String, Object> trace = new LinkedHashMap<>();
            trace.put("kind", "meteor_impact");
            trace.put("spell", spell());
            trace.put("caster", owner.getUUID().toString());
            trace.put("instance", instance.toString());
            trace.put("projectile", getUUID().toString());
            trace.put("tick", level.getGameTime());
            trace.put("tier", tier());
            trace.put("position", Meteors.point(hit.getLocation()));
            trace.put("size", size());
            trace.put("radius", radius);
            trace.put("damage", damage);
            trace.put("pathDestroyed", carvedBlocks);
            // Block hits record an empty string as the hit entity.
            trace.put(
                "hit",
                hit instanceof EntityHitResult entity
                    ? entity.getEntity().getUUID().toString()
                    : "");
            CombatTrace.record(trace);
        } finally {
            // A single stone lands only once.
            discard();
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // No state beyond the base projectile data is saved.
        super.addAdditionalSaveData(tag);
    }

    /**
     * damage, target and the other fields set by initialize are not saved, so a reloaded stone
     * cannot resume its flight.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A loaded stone expires on its next tick.
        age = 220;
    }

    @Override
    public void remove(RemovalReason reason) {
        try {
            // Close this stone's visuals when it leaves the world.
            if (!isRemoved() && level() instanceof ServerLevel level) {
                MeteorVisuals.despawn(
                        level,
                        getUUID(),
                        position());
            }
        } finally {
            super.remove(reason);
        }
    }
}
