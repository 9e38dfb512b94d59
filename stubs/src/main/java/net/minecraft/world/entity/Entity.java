// Stand-in for Minecraft's Entity: anything in a level, keeping id, UUID, type, position, motion, rotation, tags and data.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    protected static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x, y, z;
    private Vec3 position;
    private BlockPos blockPosition;
    private AABB bb;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private double motionX, motionY, motionZ;
    public int tickCount;
    public boolean noPhysics;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean minorHorizontalCollision;
    public float fallDistance;
    public int invulnerableTime;
    public boolean noCulling;
    protected boolean onGround;
    protected boolean wasTouchingWater;
    protected boolean firstTick = true;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private int remainingFireTicks;
    private int ticksFrozen;
    private boolean noGravity;
    private boolean invisible;
    private boolean glowing;
    private boolean silent;
    private boolean invulnerable;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private int airSupply = 300;
    private Pose pose = Pose.STANDING;
    private EntityDimensions dimensions;
    protected final SynchedEntityData entityData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.scalable(0.6f, 1.8f) : type.getDimensions();
        this.entityData = null;
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public SynchedEntityData getEntityData() { return entityData; }

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public String getStringUUID() { return uuid.toString(); }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public Vec3 position() { return position; }

    public BlockPos blockPosition() { return blockPosition; }

    public AABB getBoundingBox() { return bb; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public double getX(double scale) { return x + getBbWidth() * scale; }

    public double getY(double scale) { return y + getBbHeight() * scale; }

    public double getZ(double scale) { return z + getBbWidth() * scale; }

    public double getEyeY() { return y + getEyeHeight(); }

    public float getEyeHeight() { return dimensions.eyeHeight(); }

    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPosRaw(double x, double y, double z) { setPos(x, y, z); }

    public void absMoveTo(double x, double y, double z) {
        setPos(x, y, z);
        setOldPosAndRot();
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        setYRot(yRot);
        setXRot(xRot);
        absMoveTo(x, y, z);
    }

    public void moveTo(double x, double y, double z) { absMoveTo(x, y, z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) { absMoveTo(x, y, z, yRot, xRot); }

    public void setOldPosAndRot() {
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    public float getYHeadRot() { return yRot; }

    public void setYHeadRot(float rot) { }

    public float getViewYRot(float partialTick) { return partialTick == 1.0f ? yRot : yRotO + (yRot - yRotO) * partialTick; }

    public float getViewXRot(float partialTick) { return partialTick == 1.0f ? xRot : xRotO + (xRot - xRotO) * partialTick; }

    public void setDeltaMovement(double dx, double dy, double dz) {
        motionX = dx;
        motionY = dy;
        motionZ = dz;
    }

    public void push(double dx, double dy, double dz) {
        setDeltaMovement(motionX + dx, motionY + dy, motionZ + dz);
        hasImpulse = true;
    }

    public void tick() { baseTick(); }

    public void baseTick() {
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        yRotO = yRot;
        xRotO = xRot;
        if (remainingFireTicks > 0) remainingFireTicks--;
        firstTick = false;
        tickCount++;
    }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public void resetFallDistance() { fallDistance = 0; }

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    public double getGravity() { return 0.0; }

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    public boolean isCurrentlyGlowing() { return glowing; }

    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }

    public boolean hasGlowingTag() { return glowing; }

    public boolean isSilent() { return silent; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }

    public boolean isCrouching() { return pose == Pose.CROUCHING; }

    public boolean isSprinting() { return sprinting; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public boolean isSwimming() { return swimming; }

    public void setSwimming(boolean swimming) { this.swimming = swimming; }

    public int getAirSupply() { return airSupply; }

    public void setAirSupply(int air) { this.airSupply = air; }

    public int getMaxAirSupply() { return 300; }

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) {
        this.pose = pose;
        this.dimensions = getDimensions(pose);
    }

    public boolean hasPose(Pose pose) { return this.pose == pose; }

    public EntityDimensions getDimensions(Pose pose) { return type == null ? dimensions : type.getDimensions(); }

    public void refreshDimensions() { this.dimensions = getDimensions(pose); }

    public float getBbWidth() { return dimensions.width(); }

    public float getBbHeight() { return dimensions.height(); }

    public float getPickRadius() { return 0.0f; }

    // fire
    public int getRemainingFireTicks() { return remainingFireTicks; }

    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }

    public void igniteForSeconds(float seconds) { igniteForTicks(Math.round(seconds * 20)); }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) remainingFireTicks = ticks;
    }

    public void clearFire() { remainingFireTicks = 0; }

    public boolean isOnFire() { return remainingFireTicks > 0 && !fireImmune(); }

    public boolean fireImmune() { return type != null && type.fireImmune(); }

    public int getTicksFrozen() { return ticksFrozen; }

    public void setTicksFrozen(int ticks) { this.ticksFrozen = ticks; }

    public boolean canFreeze() { return true; }

    // tags
    public Set<String> getTags() { return tags; }

    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    public boolean removeTag(String tag) { return tags.remove(tag); }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // removal
    public void remove(RemovalReason reason) { setRemoved(reason); }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public void kill() { remove(RemovalReason.KILLED); }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        ejectPassengers();
        stopRiding();
        onRemovedFromLevel();
    }

    public void onAddedToLevel() { }

    public void onRemovedFromLevel() { }

    public void onClientRemoval() { }

    public boolean isRemoved() { return removalReason != null; }

    public RemovalReason getRemovalReason() { return removalReason; }

    public boolean isAlive() { return !isRemoved(); }

    public boolean shouldBeSaved() { return removalReason == null || removalReason.shouldSave(); }

    // passengers and vehicle
    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    public boolean isPassenger() { return vehicle != null; }

    public Entity getVehicle() { return vehicle; }

    public boolean hasPassenger(Entity e) { return passengers.contains(e); }

    public boolean startRiding(Entity target) { return startRiding(target, false); }

    public boolean startRiding(Entity target, boolean force) {
        if (target == this || target == vehicle) return false;
        if (!force && !target.canAddPassenger(this)) return false;
        if (vehicle != null) stopRiding();
        vehicle = target;
        target.addPassenger(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (Entity p : new ArrayList<>(passengers)) p.stopRiding();
    }

    protected void addPassenger(Entity passenger) { passengers.add(passenger); }

    protected void removePassenger(Entity passenger) { passengers.remove(passenger); }

    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }

    protected boolean canRide(Entity vehicle) { return true; }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }

    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }

    public List<Entity> getIndirectPassengers() {
        List<Entity> out = new ArrayList<>();
        for (Entity p : passengers) {
            out.add(p);
            out.addAll(p.getIndirectPassengers());
        }
        return out;
    }

    public boolean hasIndirectPassenger(Entity e) { return getIndirectPassengers().contains(e); }

    public LivingEntity getControllingPassenger() { return null; }

    // damage
    public boolean hurt(DamageSource source, float amount) { return !isInvulnerableTo(source); }

    public boolean isInvulnerableTo(DamageSource source) { return isRemoved() || invulnerable; }

    public boolean isAttackable() { return true; }

    public boolean isPickable() { return false; }

    public boolean isPushable() { return false; }

    public boolean canBeCollidedWith() { return false; }

    public boolean isSpectator() { return false; }

    public boolean isAlliedTo(Entity other) { return false; }

    public boolean is(Entity other) { return this == other; }

    public void handleEntityEvent(byte event) { }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    public boolean isPushedByFluid() { return true; }

    public boolean isMultipartEntity() { return false; }

    public boolean shouldRenderAtSqrDistance(double distSqr) { return true; }

    public boolean canChangeDimensions(Level from, Level to) { return true; }

    public boolean shouldShowName() { return false; }

    public boolean dampensVibrations() { return false; }

    public boolean isInWater() { return wasTouchingWater; }

    public void setSharedFlagOnFire(boolean onFire) { if (!onFire) clearFire(); else if (remainingFireTicks <= 0) remainingFireTicks = 1; }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }

        public boolean shouldSave() { return save; }
    }
}
