// Stand-in for Minecraft's Entity: anything in a level, keeping id, UUID, type, position, motion, rotation, box, tags and data.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

public abstract class Entity implements SyncedDataHolder {
    protected static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static double viewScale = 1.0;

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    protected final RandomSource random = RandomSource.create();
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private net.minecraft.world.level.ChunkPos chunkPosition = new net.minecraft.world.level.ChunkPos(0, 0);
    // The block state at blockPosition, read from the level when first asked after a move (null until then).
    private BlockState inBlockState;
    // How far it has walked, and at what distance the next step sounds.
    public float walkDist;
    private float nextStep = 1.0f;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private Vec3 deltaMovement = Vec3.ZERO;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public int tickCount;
    public boolean noPhysics;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public boolean blocksBuilding;
    public float fallDistance;
    public int invulnerableTime;
    public boolean noCulling;
    public PortalProcessor portalProcess;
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
    private Component customName;
    private Vec3 packetPosition = Vec3.ZERO;
    private java.util.Collection<ItemEntity> capturedDrops;
    private boolean customNameVisible;
    private Pose pose = Pose.STANDING;
    private EntityDimensions dimensions;
    protected final SynchedEntityData entityData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) { }

    public SynchedEntityData getEntityData() { return entityData; }

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public String getStringUUID() { return uuid.toString(); }

    public String getScoreboardName() { return getStringUUID(); }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public DamageSources damageSources() { return level.damageSources(); }

    public RandomSource getRandom() { return random; }

    public void onAddedToLevel() { }

    // Takes id, UUID, position, rotation and motion from the packet that spawned this entity on a client.
    public void recreateFromPacket(net.minecraft.network.protocol.game.ClientboundAddEntityPacket packet) {
        setId(packet.getId());
        setUUID(packet.getUUID());
        moveTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
        setDeltaMovement(packet.getXa(), packet.getYa(), packet.getZa());
    }

    public void onRemovedFromLevel() { }

    // ---- position

    public Vec3 position() { return position; }

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public double getY(double scale) { return position.y + getBbHeight() * scale; }

    public int getBlockX() { return blockPosition.getX(); }

    public int getBlockY() { return blockPosition.getY(); }

    public int getBlockZ() { return blockPosition.getZ(); }

    public BlockPos blockPosition() { return blockPosition; }

    /**
     * Always the block 0.2 below the feet. Minecraft's getOnPos looks only 1.0E-5 below and
     * prefers the block the entity is known to rest on.
     */
    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2, position.z); }

    public BlockPos getOnPosLegacy() { return getOnPos(); }

    public BlockPos getBlockPosBelowThatAffectsMyMovement() { return BlockPos.containing(position.x, bb.minY - 0.5, position.z); }

    public BlockState getBlockStateOn() { return level.getBlockState(getOnPos()); }

    public net.minecraft.world.level.ChunkPos chunkPosition() { return chunkPosition; }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
    }

    public double getEyeY() { return position.y + getEyeHeight(); }

    public float getEyeHeight() { return dimensions.eyeHeight(); }

    public final float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()) + getEyeHeight(), Mth.lerp(partialTick, zo, getZ()));
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            BlockPos at = BlockPos.containing(x, y, z);
            if (!at.equals(blockPosition)) {
                blockPosition = at;
                inBlockState = null;
                if (at.getX() >> 4 != chunkPosition.x || at.getZ() >> 4 != chunkPosition.z) chunkPosition = new net.minecraft.world.level.ChunkPos(at);
            }
        }
    }

    public void absMoveTo(double x, double y, double z) {
        // Minecraft clamps x and z before storing xo and zo as well; here the old position keeps
        // the unclamped values.
        setPos(Mth.clamp(x, -3.0E7, 3.0E7), y, Mth.clamp(z, -3.0E7, 3.0E7));
        xo = x;
        yo = y;
        zo = z;
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        absMoveTo(x, y, z);
        setYRot(yRot % 360.0f);
        setXRot(Mth.clamp(xRot, -90.0f, 90.0f) % 360.0f);
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }

    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
        setBoundingBox(makeBoundingBox());
    }

    public void moveTo(BlockPos pos, float yRot, float xRot) { moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot); }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    public void teleportTo(double x, double y, double z) {
        // Moves on clients too, and puts passengers straight above at the box height rather than
        // through positionRider. Minecraft's version moves only on a server level and places
        // riders with positionRider.
        moveTo(x, y, z, yRot, xRot);
        for (Entity p : getPassengers()) p.setPos(x, y + getBbHeight(), z);
    }

    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        double nx = relative.contains(RelativeMovement.X) ? getX() + x : x;
        double ny = relative.contains(RelativeMovement.Y) ? getY() + y : y;
        double nz = relative.contains(RelativeMovement.Z) ? getZ() + z : z;
        float ny2 = relative.contains(RelativeMovement.Y_ROT) ? this.yRot + yRot : yRot;
        float nx2 = relative.contains(RelativeMovement.X_ROT) ? this.xRot + xRot : xRot;
        if (target != level) {
            level.removeEntityFromStore(this);
            level = target;
            moveTo(nx, ny, nz, ny2, nx2);
            target.addFreshEntity(this);
        } else {
            moveTo(nx, ny, nz, ny2, nx2);
        }
        return true;
    }

    public void teleportRelative(double dx, double dy, double dz) { teleportTo(getX() + dx, getY() + dy, getZ() + dz); }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = getX() - px, dy = getY() - py, dz = getZ() - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    // ---- rotation and view

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot; }

    protected void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0f);
        setXRot(xRot % 360.0f);
    }

    public void turn(double dYaw, double dPitch) {
        float dx = (float) dPitch * 0.15f, dy = (float) dYaw * 0.15f;
        setXRot(Mth.clamp(getXRot() + dx, -90.0f, 90.0f));
        setYRot(getYRot() + dy);
        xRotO = Mth.clamp(xRotO + dx, -90.0f, 90.0f);
        yRotO += dy;
    }

    public float getYHeadRot() { return 0.0f; }

    public void setYHeadRot(float rot) { }

    public void setYBodyRot(float rot) { }

    public float getViewYRot(float partialTick) { return partialTick == 1.0f ? yRot : Mth.lerp(partialTick, yRotO, yRot); }

    public float getViewXRot(float partialTick) { return partialTick == 1.0f ? xRot : Mth.lerp(partialTick, xRotO, xRot); }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180f);
        float yaw = -yRot * ((float) Math.PI / 180f);
        float cy = Mth.cos(yaw), sy = Mth.sin(yaw), cp = Mth.cos(pitch), sp = Mth.sin(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }

    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }

    public Vec3 getForward() { return Vec3.directionFromRotation(0.0f, getYRot()); }

    public Vec3 getUpVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick) - 90.0f, getViewYRot(partialTick)); }

    public Direction getDirection() { return Direction.fromYRot(getYRot()); }

    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        double h = Math.sqrt(dx * dx + dz * dz);
        setXRot(Mth.wrapDegrees((float) (-(Mth.atan2(dy, h) * 180.0 / Math.PI))));
        setYRot(Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * 180.0 / Math.PI) - 90.0f));
        setYHeadRot(getYRot());
        xRotO = getXRot();
        yRotO = getYRot();
    }

    // ---- motion

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }

    public void setDeltaMovement(double dx, double dy, double dz) { setDeltaMovement(new Vec3(dx, dy, dz)); }

    public void addDeltaMovement(Vec3 add) { setDeltaMovement(deltaMovement.add(add)); }

    public void push(double dx, double dy, double dz) {
        setDeltaMovement(deltaMovement.add(dx, dy, dz));
        hasImpulse = true;
    }

    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || other.noPhysics || noPhysics) return;
        double dx = other.getX() - getX(), dz = other.getZ() - getZ();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max < 0.01) return;
        double d = Math.sqrt(max);
        dx = dx / d * Math.min(1.0, 1.0 / d) * 0.05;
        dz = dz / d * Math.min(1.0, 1.0 / d) * 0.05;
        if (!isVehicle() && isPushable()) push(-dx, 0.0, -dz);
        if (!other.isVehicle() && other.isPushable()) other.push(dx, 0.0, dz);
    }

    public Vec3 getKnownMovement() { return deltaMovement; }

    public void moveRelative(float speed, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 v = (len > 1.0 ? input.normalize() : input).scale(speed);
        float s = Mth.sin(getYRot() * ((float) Math.PI / 180f)), c = Mth.cos(getYRot() * ((float) Math.PI / 180f));
        setDeltaMovement(deltaMovement.add(v.x * c - v.z * s, v.y, v.z * c + v.x * s));
    }

    // Moves by the given amount, stopped by the level's collision boxes along each axis.
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            return;
        }
        movement = maybeBackOffFromEdge(movement, type);
        // Only the boxes in the way stop the move. Minecraft's move also lets the entity step up
        // onto low blocks, slows it in blocks such as cobweb, and applies block speed factors;
        // none of that happens here.
        Vec3 done = collide(movement);
        setPos(getX() + done.x, getY() + done.y, getZ() + done.z);
        horizontalCollision = !Mth.equal(movement.x, done.x) || !Mth.equal(movement.z, done.z);
        verticalCollision = movement.y != done.y;
        verticalCollisionBelow = verticalCollision && movement.y < 0.0;
        boolean wasOnGround = onGround;
        onGround = verticalCollision && movement.y < 0.0;
        if (onGround) {
            if (!wasOnGround && fallDistance > 0.0f) {
                causeFallDamage(fallDistance, 1.0f, damageSources().fall());
                level.gameEvent(GameEvent.HIT_GROUND, position(), GameEvent.Context.of(this, level.getBlockState(getOnPos())));
            }
            resetFallDistance();
        } else if (movement.y < 0.0) {
            fallDistance -= (float) done.y;
        }
        if (horizontalCollision) {
            setDeltaMovement(Mth.equal(movement.x, done.x) ? deltaMovement.x : 0.0, deltaMovement.y,
                    Mth.equal(movement.z, done.z) ? deltaMovement.z : 0.0);
        }
        if (verticalCollision) setDeltaMovement(deltaMovement.x, 0.0, deltaMovement.z);
        // Walking on the ground: a step each block of distance on the block underfoot, sounding (unless sneaking) and a game event,
        // as the entity's movement emission says.
        MovementEmission emission = getMovementEmission();
        if (onGround && type == MoverType.SELF && emission.emitsAnything()) {
            walkDist += (float) Math.sqrt(done.x * done.x + done.z * done.z) * 0.6f;
            if (walkDist > nextStep) {
                nextStep = (int) walkDist + 1;
                BlockPos on = getOnPos();
                BlockState under = level.getBlockState(on);
                if (!under.isAir() && emission.emitsSounds() && !isSteppingCarefully()) playStepSound(on, under);
                if (!under.isAir() && emission.emitsEvents()) level.gameEvent(GameEvent.STEP, position(), GameEvent.Context.of(this, under));
            }
        }
        updateInWaterState();
    }

    // A move the entity itself makes may be cut short here to keep it from stepping off an edge (nothing does that by default).
    protected Vec3 maybeBackOffFromEdge(Vec3 movement, MoverType type) { return movement; }

    private Vec3 collide(Vec3 m) { return collideBoundingBox(this, m, getBoundingBox(), level, List.of()); }

    // How much of the move the box can make, axis by axis (y, x, z): each axis is cut short at the first block box
    // (or extra shape, or solid entity) in the way.
    public static Vec3 collideBoundingBox(Entity entity, Vec3 move, AABB box, Level level, List<net.minecraft.world.phys.shapes.VoxelShape> shapes) {
        List<AABB> obstacles = new ArrayList<>();
        AABB sweep = box.expandTowards(move);
        for (net.minecraft.world.phys.shapes.VoxelShape shape : level.getBlockCollisions(entity, sweep)) obstacles.addAll(shape.toAabbs());
        for (net.minecraft.world.phys.shapes.VoxelShape shape : shapes) obstacles.addAll(shape.toAabbs());
        for (Entity other : level.getEntities(entity, sweep.inflate(1.0E-7), Entity::canBeCollidedWith)) {
            if (entity == null || !entity.isPassengerOfSameVehicle(other)) obstacles.add(other.getBoundingBox());
        }
        // Axes are always taken in the order y, x, z. Minecraft's collision takes y first, then
        // whichever of x and z is larger.
        double dy = clipAxis(1, box, move.y, obstacles);
        box = box.move(0.0, dy, 0.0);
        double dx = clipAxis(0, box, move.x, obstacles);
        box = box.move(dx, 0.0, 0.0);
        double dz = clipAxis(2, box, move.z, obstacles);
        return new Vec3(dx, dy, dz);
    }

    // The part of the offset along one axis (0 x, 1 y, 2 z) the box can travel before touching an obstacle that overlaps it on the other two.
    private static double clipAxis(int axis, AABB box, double offset, List<AABB> obstacles) {
        if (Math.abs(offset) < 1.0E-7) return 0.0;
        double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ};
        for (AABB o : obstacles) {
            double[] olo = {o.minX, o.minY, o.minZ}, ohi = {o.maxX, o.maxY, o.maxZ};
            boolean overlaps = true;
            for (int a = 0; a < 3; a++) {
                if (a != axis && (ohi[a] <= lo[a] + 1.0E-7 || olo[a] >= hi[a] - 1.0E-7)) overlaps = false;
            }
            if (!overlaps) continue;
            if (offset > 0.0 && ohi[axis] > lo[axis] && olo[axis] >= hi[axis] - 1.0E-7) offset = Math.min(offset, olo[axis] - hi[axis]);
            else if (offset < 0.0 && olo[axis] < hi[axis] && ohi[axis] <= lo[axis] + 1.0E-7) offset = Math.max(offset, ohi[axis] - lo[axis]);
        }
        return offset;
    }

    public boolean onGround() { return onGround; }

    public static double getViewScale() { return viewScale; }

    protected MovementEmission getMovementEmission() { return MovementEmission.ALL; }

    // The base position a client moves this entity from; the stand-in sends no packets, so it is kept only.
    public void syncPacketPositionCodec(double x, double y, double z) {
        packetPosition = new Vec3(x, y, z);
    }

    // One step of smoothing toward a target position and rotation, over the given number of remaining steps.
    protected void lerpPositionAndRotationStep(int steps, double x, double y, double z, double yRot, double xRot) {
        double f = 1.0 / steps;
        double nx = Mth.lerp(f, getX(), x), ny = Mth.lerp(f, getY(), y), nz = Mth.lerp(f, getZ(), z);
        float nyRot = (float) Mth.rotLerp(f, getYRot(), yRot), nxRot = (float) Mth.lerp(f, getXRot(), xRot);
        setPos(nx, ny, nz);
        setRot(nyRot, nxRot);
    }

    // What the eyes look at within the distance: the first block (and fluid if asked) on the line of sight.
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    // Moves to another level as a new entity of the same kind carrying this one's state (this one is removed); within the
    // same level it just moves. Null when NeoForge's travel event is cancelled or nothing could be made.
    public Entity changeDimension(net.minecraft.world.level.portal.DimensionTransition transition) {
        if (!(level instanceof ServerLevel from) || isRemoved()) return null;
        ServerLevel to = transition.newLevel();
        if (!net.neoforged.neoforge.common.CommonHooks.onTravelToDimension(this, to.dimension())) return null;
        ejectPassengers();
        stopRiding();
        Entity moved = this;
        if (to != from) {
            moved = getType().create(to);
            if (moved == null) return null;
            moved.restoreFrom(this);
            setRemoved(RemovalReason.CHANGED_DIMENSION);
        }
        Vec3 at = transition.pos();
        moved.moveTo(at.x, at.y, at.z, transition.yRot(), transition.xRot());
        moved.setDeltaMovement(transition.speed());
        if (moved != this) to.addFreshEntity(moved);
        transition.postDimensionTransition().onTransition(moved);
        return moved;
    }

    // Takes over another entity's saved state (as when it moves between levels), keeping this one's id.
    public void restoreFrom(Entity other) {
        CompoundTag tag = other.saveWithoutId(new CompoundTag());
        tag.remove("Dimension");
        load(tag);
    }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public void resetFallDistance() { fallDistance = 0.0f; }

    /**
     * Minecraft's version passes the fall on to any passengers before returning false; here it
     * does nothing.
     */
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    protected double getDefaultGravity() { return 0.0; }

    public double getGravity() { return isNoGravity() ? 0.0 : getDefaultGravity(); }

    protected void applyGravity() {
        double g = getGravity();
        if (g != 0.0) setDeltaMovement(deltaMovement.add(0.0, -g, 0.0));
    }

    // ---- ticking

    public void tick() { baseTick(); }

    public void baseTick() {
        xOld = getX();
        yOld = getY();
        zOld = getZ();
        xo = getX();
        yo = getY();
        zo = getZ();
        xRotO = getXRot();
        yRotO = getYRot();
        if (vehicle != null && vehicle.isRemoved()) stopRiding();
        if (portalProcess != null && !portalProcess.tick()) portalProcess = null;
        updateInWaterState();
        if (remainingFireTicks > 0) {
            // A fire-immune entity loses all its fire ticks at once here. In Minecraft it loses
            // four per tick.
            if (fireImmune() || wasTouchingWater) remainingFireTicks = 0;
            else {
                // This burn damage also lands while the entity stands in lava. Minecraft skips it
                // there and deals only the lava damage.
                if (remainingFireTicks % 20 == 0 && !level.isClientSide) hurt(damageSources().onFire(), 1.0f);
                remainingFireTicks--;
            }
        }
        if (isInLava()) {
            igniteForSeconds(15.0f);
            if (!level.isClientSide) hurt(damageSources().lava(), 4.0f);
            fallDistance *= 0.5f;
        }
        if (canSpawnSprintParticle()) spawnSprintParticle();
        checkBelowWorld();
        firstTick = false;
        tickCount++;
    }

    protected void checkBelowWorld() {
        if (getY() < level.getMinBuildHeight() - 64) onBelowWorld();
    }

    protected void onBelowWorld() { discard(); }

    public boolean canSpawnSprintParticle() {
        return isSprinting() && !isInWater() && !isSpectator() && !isCrouching() && !isInLava() && isAlive();
    }

    // The dust kicked up by running: particles are not drawn here.
    protected void spawnSprintParticle() { }

    // Called by portal blocks the entity stands in.
    public void setAsInsidePortal(net.minecraft.world.level.block.Portal portal, BlockPos pos) {
        if (portalProcess != null && portalProcess.isSamePortal(portal)) {
            portalProcess.updateEntryPosition(pos.immutable());
            portalProcess.setAsInsidePortalThisTick(true);
        } else {
            portalProcess = new PortalProcessor(portal, pos.immutable());
        }
    }

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    public void positionRider(Entity passenger) {
        if (!hasPassenger(passenger)) return;
        Vec3 at = getPassengerRidingPosition(passenger);
        // The passenger's own vehicle attachment point is not subtracted, as it is in Minecraft's
        // positionRider.
        passenger.setPos(at.x, at.y, at.z);
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return getPassengerAttachmentPoint(passenger, dimensions, 1.0f).add(position());
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float scale) {
        // Always the top centre of the box. Any passenger attachment points set on the dimensions
        // are ignored, unlike in Minecraft, which reads them per passenger.
        return new Vec3(0.0, dims.height(), 0.0);
    }

    public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return Vec3.ZERO; }

    public boolean isControlledByLocalInstance() { return !level.isClientSide; }

    // ---- fluids

    protected void updateInWaterState() {
        // Only the fluid in the block at the feet counts. Minecraft measures water and lava over
        // the whole bounding box.
        wasTouchingWater = level.getFluidState(blockPosition).is(FluidTags.WATER);
    }

    public boolean isInWater() { return wasTouchingWater; }

    public boolean isInLava() { return level.getFluidState(blockPosition).is(FluidTags.LAVA); }

    public boolean isEyeInFluid(TagKey<Fluid> fluid) {
        return level.getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).is(fluid);
    }

    // How deep the entity stands in a fluid of the kind, from its feet up to the fluid's surface in its block.
    public double getFluidHeight(TagKey<Fluid> fluid) {
        net.minecraft.world.level.material.FluidState state = level.getFluidState(blockPosition);
        if (!state.is(fluid)) return 0.0;
        return Math.max(0.0, blockPosition.getY() + state.getAmount() / 9.0 - getY());
    }

    public boolean isUnderWater() { return isEyeInFluid(FluidTags.WATER); }

    /**
     * No bubble-column check here. Minecraft's isInWaterOrBubble is also true inside a bubble
     * column.
     */
    public boolean isInWaterOrBubble() { return isInWater(); }

    // NeoForge: the fluid type around the entity's feet and how high it stands there.
    public net.neoforged.neoforge.fluids.FluidType getInFluidType() {
        net.minecraft.world.level.material.FluidState fluid = level.getFluidState(blockPosition);
        if (fluid.is(FluidTags.WATER)) return net.neoforged.neoforge.common.NeoForgeMod.WATER_TYPE.value();
        if (fluid.is(FluidTags.LAVA)) return net.neoforged.neoforge.common.NeoForgeMod.LAVA_TYPE.value();
        return net.neoforged.neoforge.common.NeoForgeMod.EMPTY_TYPE.value();
    }

    public boolean isInFluidType(java.util.function.BiPredicate<net.neoforged.neoforge.fluids.FluidType, Double> predicate) {
        net.neoforged.neoforge.fluids.FluidType type = getInFluidType();
        if (type == net.neoforged.neoforge.common.NeoForgeMod.EMPTY_TYPE.value()) return false;
        double height = level.getFluidState(blockPosition).getAmount() / 9.0;
        return predicate.test(type, height);
    }

    public boolean canSwimInFluidType(net.neoforged.neoforge.fluids.FluidType type) { return type.canSwim(this); }

    public boolean isInWaterOrRain() { return isInWater() || isInRain(); }

    // Rain falls on its feet or on the top of its box.
    private boolean isInRain() {
        return level.isRainingAt(blockPosition) || level.isRainingAt(BlockPos.containing(getX(), getBoundingBox().maxY, getZ()));
    }

    public boolean isInWaterRainOrBubble() { return isInWaterOrRain(); }

    public boolean isInWall() {
        if (noPhysics) return false;
        AABB eye = AABB.ofSize(getEyePosition(), getBbWidth() * 0.8, 1.0E-6, getBbWidth() * 0.8);
        return !level.noCollision(this, eye);
    }

    // ---- flags

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    public boolean isInvisibleTo(Player player) {
        if (player.isSpectator()) return false;
        PlayerTeam team = getTeam();
        return (team == null || player.getTeam() != team || !team.canSeeFriendlyInvisibles()) && isInvisible();
    }

    public boolean isCurrentlyGlowing() { return glowing; }

    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }

    public boolean isSilent() { return silent; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }

    public boolean isSteppingCarefully() { return isShiftKeyDown(); }

    public boolean isCrouching() { return hasPose(Pose.CROUCHING); }

    public boolean isSprinting() { return sprinting; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public boolean isSwimming() { return swimming; }

    public void setSwimming(boolean swimming) { this.swimming = swimming; }

    public boolean isVisuallySwimming() { return hasPose(Pose.SWIMMING); }

    public boolean isVisuallyCrawling() { return isVisuallySwimming() && !isInWater(); }

    public int getAirSupply() { return airSupply; }

    public void setAirSupply(int air) { this.airSupply = air; }

    public int getMaxAirSupply() { return 300; }

    public boolean isSpectator() { return false; }

    public boolean isAttackable() { return true; }

    public boolean isPickable() { return false; }

    public boolean isPushable() { return false; }

    public boolean canBeCollidedWith() { return false; }

    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }

    public boolean mayInteract(Level level, BlockPos pos) { return true; }

    public boolean isPushedByFluid() { return true; }

    public boolean isMultipartEntity() { return false; }

    public boolean shouldBeSaved() {
        return (removalReason == null || removalReason.shouldSave()) && !isPassenger() && (!isVehicle() || !hasExactlyOnePlayerPassenger());
    }

    public boolean hasExactlyOnePlayerPassenger() { return passengers.size() == 1 && passengers.get(0) instanceof Player; }

    public boolean shouldRenderAtSqrDistance(double distSqr) {
        // Minecraft's version also multiplies this distance by the view scale and uses 1 when the
        // box size is NaN.
        double d = getBoundingBox().getSize() * 64.0;
        return distSqr < d * d;
    }

    public boolean shouldRender(double x, double y, double z) { return shouldRenderAtSqrDistance(distanceToSqr(x, y, z)); }

    public boolean shouldShowName() { return isCustomNameVisible() && hasCustomName(); }

    public boolean dampensVibrations() { return false; }

    public boolean isIgnoringBlockTriggers() { return false; }

    public boolean canChangeDimensions(Level from, Level to) { return true; }

    public boolean canUsePortal(boolean allowPassengers) { return (allowPassengers || !isPassenger()) && isAlive(); }

    public boolean isAlliedTo(Entity other) {
        PlayerTeam team = getTeam();
        return team != null && team == other.getTeam();
    }

    public PlayerTeam getTeam() { return level.getScoreboard().getPlayersTeam(getScoreboardName()); }

    // The colour of its glow outline: its team's colour, and the stand-in's teams carry none, so white.
    public int getTeamColor() {
        return 0xFFFFFF;
    }

    public boolean is(Entity other) { return this == other; }

    public void handleEntityEvent(byte event) { }

    public boolean skipAttackInteraction(Entity attacker) { return false; }

    public boolean ignoreExplosion(net.minecraft.world.level.Explosion explosion) { return false; }

    public void thunderHit(ServerLevel level, LightningBolt bolt) {
        remainingFireTicks++;
        if (remainingFireTicks == 0) igniteForSeconds(8.0f);
        hurt(damageSources().lightningBolt(), 5.0f);
    }

    // ---- size

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) {
        this.pose = pose;
        refreshDimensions();
    }

    public boolean hasPose(Pose pose) { return this.pose == pose; }

    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }

    public void refreshDimensions() {
        // No NeoForge size event is posted, so listeners cannot change the new dimensions as they
        // can in NeoForge.
        dimensions = getDimensions(pose);
        setBoundingBox(makeBoundingBox());
    }

    public float getBbWidth() { return dimensions.width(); }

    public float getBbHeight() { return dimensions.height(); }

    public float getPickRadius() { return 0.0f; }

    public AABB getBoundingBox() { return bb; }

    public void setBoundingBox(AABB box) { this.bb = box; }

    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }

    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }

    public EntityAttachments getAttachments() { return dimensions.attachments(); }

    // ---- fire and frost

    public int getRemainingFireTicks() { return remainingFireTicks; }

    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }

    public void igniteForSeconds(float seconds) { igniteForTicks(Mth.floor(seconds * 20.0f)); }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) remainingFireTicks = ticks;
    }

    public void clearFire() { remainingFireTicks = Math.min(0, remainingFireTicks); }

    public boolean isOnFire() { return !fireImmune() && remainingFireTicks > 0; }

    public boolean displayFireAnimation() { return isOnFire() && !isSpectator(); }

    public boolean fireImmune() { return type.fireImmune(); }

    public int getTicksFrozen() { return ticksFrozen; }

    public void setTicksFrozen(int ticks) { this.ticksFrozen = ticks; }

    public int getTicksRequiredToFreeze() { return 140; }

    public float getPercentFrozen() { return (float) Math.min(ticksFrozen, getTicksRequiredToFreeze()) / getTicksRequiredToFreeze(); }

    /**
     * True for every type. Minecraft's canFreeze is false for types in the freeze-immune entity
     * tag.
     */
    public boolean canFreeze() { return true; }

    // ---- tags, data and names

    public Set<String> getTags() { return tags; }

    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public Component getCustomName() { return customName; }

    public void setCustomName(Component name) { this.customName = name; }

    public boolean hasCustomName() { return customName != null; }

    public boolean isCustomNameVisible() { return customNameVisible; }

    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    protected Component getTypeName() { return type.getDescription(); }

    public Component getName() { return customName != null ? customName : getTypeName(); }

    public Component getDisplayName() { return getName(); }

    public void sendSystemMessage(Component message) { }

    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!silent) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public void gameEvent(net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event) { level.gameEvent(this, event, position()); }

    public void gameEvent(net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event, Entity cause) { level.gameEvent(cause, event, position()); }

    public ItemEntity spawnAtLocation(ItemLike item) { return spawnAtLocation(new ItemStack(item), 0.0f); }

    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0f); }

    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        if (capturedDrops != null) capturedDrops.add(item);
        else level.addFreshEntity(item);
        return item;
    }

    public java.util.Collection<ItemEntity> captureDrops() { return capturedDrops; }

    // While a collection is set, dropped items gather there instead of joining the level (NeoForge's drop capture).
    public java.util.Collection<ItemEntity> captureDrops(java.util.Collection<ItemEntity> drops) {
        java.util.Collection<ItemEntity> old = capturedDrops;
        capturedDrops = drops;
        return old;
    }

    public void awardKillScore(Entity killed, int score, DamageSource source) { }

    public boolean killedEntity(ServerLevel level, LivingEntity killed) { return true; }

    public ItemStack getPickResult() { return null; }

    public void playerTouch(Player player) { }

    public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer player) { }

    public void stopSeenByPlayer(net.minecraft.server.level.ServerPlayer player) { }

    protected void playStepSound(BlockPos pos, BlockState state) { }

    public net.minecraft.world.level.material.PushReaction getPistonPushReaction() { return net.minecraft.world.level.material.PushReaction.NORMAL; }

    public Vec3 getLightProbePosition(float partialTick) { return getEyePosition(partialTick); }

    // NeoForge: the parts of a multipart entity, none for a plain one.
    public net.neoforged.neoforge.entity.PartEntity<?>[] getParts() { return null; }

    public boolean shouldRiderSit() { return true; }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setRot(yRot, xRot);
    }

    public double lerpTargetX() { return getX(); }

    public double lerpTargetY() { return getY(); }

    public double lerpTargetZ() { return getZ(); }

    public float lerpTargetXRot() { return getXRot(); }

    public float lerpTargetYRot() { return getYRot(); }

    public net.minecraft.world.InteractionResult interact(Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    // ---- removal

    public void remove(RemovalReason reason) { setRemoved(reason); }

    public void discard() { remove(RemovalReason.DISCARDED); }

    /**
     * Minecraft's kill also sends an entity-die game event; this one only removes the entity.
     */
    public void kill() { remove(RemovalReason.KILLED); }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (reason.shouldDestroy()) stopRiding();
        for (Entity p : getPassengers()) p.stopRiding();
        if (level != null) level.removeEntityFromStore(this);
    }

    public boolean isRemoved() { return removalReason != null; }

    public RemovalReason getRemovalReason() { return removalReason; }

    public boolean isAlive() { return !isRemoved(); }

    // ---- passengers and vehicle

    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    public boolean isPassenger() { return vehicle != null; }

    public Entity getVehicle() { return vehicle; }

    public boolean hasPassenger(Entity e) { return passengers.contains(e); }

    public boolean startRiding(Entity target) { return startRiding(target, false); }

    public boolean startRiding(Entity target, boolean force) {
        if (target == vehicle || target == this) return false;
        for (Entity v = target.vehicle; v != null; v = v.vehicle) if (v == this) return false;
        if (!force && (!canRide(target) || !target.canAddPassenger(this))) return false;
        if (!mountEvent(target, true)) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        vehicle = target;
        target.addPassenger(this);
        return true;
    }

    // NeoForge's EntityMountEvent: whether getting on (or off) the vehicle goes ahead.
    private boolean mountEvent(Entity target, boolean mounting) {
        return !net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityMountEvent(this, target, level, mounting)).isCanceled();
    }

    public void stopRiding() {
        if (vehicle != null && mountEvent(vehicle, false)) {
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

    /**
     * There is no boarding cooldown check here. Minecraft's canRide also waits for that cooldown
     * to run out.
     */
    protected boolean canRide(Entity vehicle) { return !isShiftKeyDown(); }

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

    public Stream<Entity> getSelfAndPassengers() { return Stream.concat(Stream.of(this), getIndirectPassengers().stream()); }

    public boolean hasIndirectPassenger(Entity e) { return getIndirectPassengers().contains(e); }

    public LivingEntity getControllingPassenger() { return null; }

    // ---- damage

    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        markHurt();
        return false;
    }

    protected void markHurt() { hurtMarked = true; }

    // NeoForge: EntityInvulnerabilityCheckEvent gets the vanilla answer and has the last word.
    public boolean isInvulnerableTo(DamageSource source) {
        boolean vanilla = isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY) && !source.isCreativePlayer()
                || source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE) && fireImmune();
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityInvulnerabilityCheckEvent(this, source, vanilla)).isInvulnerable();
    }

    // ---- saving

    public boolean save(CompoundTag tag) {
        // Minecraft's save checks only the removal reason and returns false when the type cannot
        // be serialized. This one also refuses a vehicle carrying exactly one player. When the
        // type cannot be serialized, it puts a null id instead of returning false.
        if (isPassenger() || !shouldBeSaved()) return false;
        tag.putString("id", getEncodeId());
        saveWithoutId(tag);
        return true;
    }

    public String getEncodeId() {
        return type.canSerialize() ? EntityType.getKey(type).toString() : null;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", newDoubleList(getX(), getY(), getZ()));
        tag.put("Motion", newDoubleList(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(getYRot()));
        rot.add(FloatTag.valueOf(getXRot()));
        tag.put("Rotation", rot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putShort("Air", (short) airSupply);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        // Only the plain text of the name is kept, so any styling is lost. Minecraft saves the
        // component as JSON.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowing) tag.putBoolean("Glowing", true);
        if (ticksFrozen > 0) tag.putInt("TicksFrozen", ticksFrozen);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        if (isVehicle()) {
            ListTag list = new ListTag();
            for (Entity p : passengers) {
                CompoundTag pt = new CompoundTag();
                p.vehicle = null;
                if (p.save(pt)) list.add(pt);
                p.vehicle = this;
            }
            if (!list.isEmpty()) tag.put("Passengers", list);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rot = tag.getList("Rotation", Tag.TAG_FLOAT);
        // Motion and position are taken as saved. Minecraft's load zeroes motion components above
        // 10, clamps x and z to ±3.0E7 and rejects non-finite values.
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (pos.size() == 3) setPosRaw(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        if (rot.size() == 2) {
            setYRot(rot.getFloat(0));
            setXRot(rot.getFloat(1));
        }
        setOldPosAndRot();
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        if (tag.contains("Air")) airSupply = tag.getShort("Air");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        customName = tag.contains("CustomName") ? Component.literal(tag.getString("CustomName")) : null;
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        glowing = tag.getBoolean("Glowing");
        ticksFrozen = tag.getInt("TicksFrozen");
        tags.clear();
        ListTag list = tag.getList("Tags", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        setBoundingBox(makeBoundingBox());
        readAdditionalSaveData(tag);
    }

    protected ListTag newDoubleList(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    public enum MovementEmission {
        NONE(false, false), SOUNDS(true, false), EVENTS(false, true), ALL(true, true);

        private final boolean sounds;
        private final boolean events;

        MovementEmission(boolean sounds, boolean events) {
            this.sounds = sounds;
            this.events = events;
        }

        public boolean emitsAnything() { return sounds || events; }

        public boolean emitsEvents() { return events; }

        public boolean emitsSounds() { return sounds; }
    }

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
