package dev.arcana.magic.rifttravel;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The rift gate entity: an inert, non-colliding entity whose state and shape live in synced data.
 *
 * <p>The phase clock is the {@linkplain Level#getGameTime() game tick}, not a per-instance age;
 * {@code since} records when the current state was entered, and animation runs off
 * {@code gameTime - since}.
 */
public final class RiftGate extends Entity {

    public enum State { DORMANT, SEAM, OPEN, LINGER, CLOSING, HEALING }

    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.defineId(RiftGate.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> SINCE = SynchedEntityData.defineId(RiftGate.class, EntityDataSerializers.LONG);
    /** Game tick of the tear; {@code 0} by default. */
    private static final EntityDataAccessor<Long> TEAR_AT = SynchedEntityData.defineId(RiftGate.class, EntityDataSerializers.LONG);
    /** Game tick a lingering gate lasts until; {@code 0} by default. */
    private static final EntityDataAccessor<Long> LINGER_UNTIL = SynchedEntityData.defineId(RiftGate.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> SEED = SynchedEntityData.defineId(RiftGate.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> WIDTH = SynchedEntityData.defineId(RiftGate.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HEIGHT = SynchedEntityData.defineId(RiftGate.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> FACING = SynchedEntityData.defineId(RiftGate.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> TIER = SynchedEntityData.defineId(RiftGate.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COLOR = SynchedEntityData.defineId(RiftGate.class, EntityDataSerializers.INT);
    /** Whether this is the exit-side gate. */
    private static final EntityDataAccessor<Boolean> EXIT = SynchedEntityData.defineId(RiftGate.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(RiftGate.class, EntityDataSerializers.OPTIONAL_UUID);

    public RiftGate(EntityType<? extends RiftGate> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(STATE, State.DORMANT.ordinal());
        builder.define(SINCE, 0L);
        builder.define(TEAR_AT, 0L);
        builder.define(LINGER_UNTIL, 0L);
        builder.define(SEED, 0);
        builder.define(WIDTH, 1.1f);
        builder.define(HEIGHT, 2.0f);
        builder.define(FACING, 0f);
        builder.define(TIER, 0);
        builder.define(COLOR, 0xB58CFF);
        builder.define(EXIT, false);
        builder.define(OWNER, Optional.empty());
    }

    // --- configuration (synced) ------------------------------------------------------------------

    void setup(UUID owner, boolean exit, float yrot, float width, float height, int tier, int color, int seed) {
        // A null owner is stored as an empty Optional, and owner() then returns null.
        this.entityData.set(OWNER, Optional.ofNullable(owner));
        this.entityData.set(EXIT, exit);
        // A non-finite yaw would poison the synced facing and the cull box, so it falls back to 0.
        float yaw = Float.isFinite(yrot) ? yrot : 0f;
        this.entityData.set(FACING, yaw);
        // yRotO is set as well so the first interpolated frame does not sweep from the old
        // rotation to the new one.
        this.setYRot(yaw); // keep the entity rotation in line with the synced facing
        this.yRotO = yaw;
        // Width and height are clamped to 0.2..6 and 0.5..8, and NaN or infinity falls back to the
        // defaults defined in defineSynchedData, so the cull box and geometry always get finite
        // sizes.
        this.entityData.set(WIDTH, Float.isFinite(width) ? Math.clamp(width, 0.2f, 6.0f) : 1.1f);
        this.entityData.set(HEIGHT, Float.isFinite(height) ? Math.clamp(height, 0.5f, 8.0f) : 2.0f);
        this.entityData.set(TIER, RiftTravelBalance.tier(tier));
        this.entityData.set(COLOR, color);
        this.entityData.set(SEED, seed);
    }

    /**
     * STATE and SINCE are always written together so every state's age is measured from its own
     * entry tick; setting one without the other would replay or skip the previous state's curve.
     */
    void state(State s, long gameTick) {
        this.entityData.set(STATE, s.ordinal());
        this.entityData.set(SINCE, gameTick);
    }

    void tearAt(long gameTime) { this.entityData.set(TEAR_AT, gameTime); }

    void lingerUntil(long gameTime) { this.entityData.set(LINGER_UNTIL, gameTime); }

    // --- synced reads (client render + server logic) --------------------------------------------

    public State state() {
        int ord = this.entityData.get(STATE);
        State[] all = State.values();
        // An ordinal outside the enum falls back to CLOSING, so a corrupt or out-of-range synced
        // value ends up fading the gate out instead of throwing during a render or tick.
        return ord >= 0 && ord < all.length ? all[ord] : State.CLOSING;
    }
    public long since() { return this.entityData.get(SINCE); }

    /** Age of the current state, in ticks, for animation curves. Uses the level clock client-side and server-side alike. */
    public float stateAge(float partialTick) {
        // The clamp at zero covers a since tick that lies ahead of this side's clock, e.g. a
        // client whose game time trails the server's by a tick or two after the state changes.
        return Math.max(0f, (float) (this.level().getGameTime() - since()) + partialTick);
    }

    /** Game tick of the tear; {@code 0} by default. */
    public long tearAt() { return this.entityData.get(TEAR_AT); }
    /** Game tick a lingering gate lasts until; {@code 0} by default. */
    public long lingerUntil() { return this.entityData.get(LINGER_UNTIL); }

    public int seed() { return this.entityData.get(SEED); }
    public float gateWidth() { return this.entityData.get(WIDTH); }
    public float gateHeight() { return this.entityData.get(HEIGHT); }
    public float facing() { return this.entityData.get(FACING); }
    public int tier() { return this.entityData.get(TIER); }
    public int color() { return this.entityData.get(COLOR); }
    public boolean exit() { return this.entityData.get(EXIT); }
    public UUID owner() { return this.entityData.get(OWNER).orElse(null); }

    /** Overall presence 0..1 for opening/closing reveals. */
    public float presence(float partialTick) {
        float age = stateAge(partialTick);
        return switch (state()) {
            // Each case spreads the ease over a fixed tick count: SEAM reaches full after 6 ticks,
            // CLOSING fades over 16 and HEALING over 12, so at age 8 CLOSING passes ease(0.5) and
            // sits halfway through its fade.
            case SEAM -> (float) RiftGeometry.ease(age / 6.0);
            case OPEN, LINGER -> 1.0f;
            case CLOSING -> (float) (1.0 - RiftGeometry.ease(age / 16.0f));
            case HEALING -> (float) (1.0 - RiftGeometry.ease(age / 12.0f));
            // DORMANT only reveals up to 0.6, leaving a faint seam rather than a full gate.
            case DORMANT -> (float) (0.6 * RiftGeometry.ease(age / 6.0));
        };
    }

    // --- the gate stays put; server-side ticking is handed to RiftGates ---------------------------

    @Override
    public void tick() {
        super.tick();
        // Velocity is zeroed every tick so nothing can carry the gate away from its spawn point,
        // even with physics and gravity already off.
        this.setDeltaMovement(Vec3.ZERO);
        // Gate logic runs on the server only; clients just read the synced data to render.
        if (this.level() instanceof ServerLevel) RiftGates.tickGuarded(this);
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The throat reaches out front and the frame rises above the spawn point: widen the cull box
        // to cover both.
        double out = Math.max(gateWidth() * 0.5 + 0.6, RiftTravelBalance.throatDepth(gateHeight()) + 0.6);
        Vec3 c = this.position();
        return new AABB(c.x - out, c.y - 0.6, c.z - out, c.x + out, c.y + gateHeight() + 0.8, c.z + out);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so this renders the gate out to 128 blocks.
        return distance < 128.0 * 128.0;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // All the real state lives in synced data; nothing is persisted (the entity is temporary).
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * The gate is never written to disk; with no save data it cannot be reloaded, and a restart
     * leaves no orphaned gates.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return true;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        return false;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    /**
     * Ignoring block triggers stops pressure plates, tripwires and similar blocks from firing
     * under a gate that is supposed to be inert.
     */
    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    @Override
    public boolean displayFireAnimation() {
        return false;
    }

    @Override
    public boolean dampensVibrations() {
        return true;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }
}
