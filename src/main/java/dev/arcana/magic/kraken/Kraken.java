package dev.arcana.magic.kraken;

import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * The kraken — a sea boss that lurks below its prey and sends tentacles up after them.
 *
 * <p>There is one real body and seven clickable parts placed where the body is drawn
 * ({@link KrakenPart}). While lurking it keeps station under the water near its prey and raises
 * tentacles; once enough of them are severed it <em>surfaces</em>, <em>roars</em>, and bites at
 * whatever is in front of its maw. After taking a quarter of its health at the surface, or after
 * staying up too long, it <em>dives</em> and the cycle starts again, asking for fewer cuts.
 *
 * <p>Left without prey for long enough, it sinks its tentacles and leaves.
 */
public final class Kraken extends Monster {

    public static final String FEATURE = "Kraken";

    // ---- state ----------------------------------------------------------------------------------

    /** Lurking under the water, raising tentacles. */
    public static final int DEEP = 0;
    /** The ripple, coming up to the surface. No threat yet. */
    public static final int SURFACING = 1;
    /** At the surface, biting. */
    public static final int SURFACE = 2;
    /** Sinking back under. */
    public static final int DIVING = 3;

    // ---- actions --------------------------------------------------------------------------------

    public static final int NONE = 0;
    /** The change-of-state howl. */
    public static final int ROAR = 1;
    public static final int BITE = 2;
    /** The ink-cloud: blinds and darkens players near it. */
    public static final int INK = 3;

    // ---- timing (ticks) -------------------------------------------------------------------------

    public static final int SURFACE_TICKS = 32;
    public static final int DIVE_TICKS = 32;
    /** How long the death show runs before the corpse disappears. */
    public static final int DEATH_TICKS = 100;
    /** How long the roar animation runs. */
    public static final int ROAR_TICKS = 44;
    public static final int BITE_TICKS = 24;
    public static final int INK_TICKS = 20;
    /** The bite lands here. */
    public static final int BITE_AT = 11;

    // ---- feel -----------------------------------------------------------------------------------

    /** How far below sea level the body holds station. */
    static final double DEPTH = 28.0;
    /** The least depth below sea level the body keeps while lurking. */
    static final double SHALLOWEST = 16.0;
    /** The least height the body keeps above the seabed. */
    static final double OVER_SEABED = 7.0;
    static final double HUNT_RANGE = 96.0;

    static final float BITE_DAMAGE = 26.0f;
    /** Share of its max health lost for each severed tentacle. */
    static final float CUT_WOUND = 0.06f;

    /** Share of its max health taken at the surface that sends it back down. */
    static final float DIVE_SHARE = 0.25f;
    /** Tentacles to sever before it first surfaces; {@link #CUTS_AGAIN} for every later round. */
    static final int CUTS_TO_SURFACE = 4;
    static final int CUTS_AGAIN = 3;
    /** How many tentacles it can hold up at any one time while lurking. */
    static final int TENTACLES_DEEP = 3;
    /** ...and while surfaced. */
    static final int TENTACLES_UP = 2;

    /** Ticks without prey before it leaves. */
    static final int LONELY_TICKS = 1200;
    /** Ticks after it starts leaving before it is gone. */
    public static final int LEAVE_TICKS = 90;

    // ---- synced ---------------------------------------------------------------------------------

    private static final EntityDataAccessor<Byte> STATE =
            SynchedEntityData.defineId(Kraken.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> STATE_START =
            SynchedEntityData.defineId(Kraken.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Byte> ACTION =
            SynchedEntityData.defineId(Kraken.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> ACTION_START =
            SynchedEntityData.defineId(Kraken.class, EntityDataSerializers.LONG);
    /** It has given up on its prey and is going away. */
    private static final EntityDataAccessor<Boolean> LEAVING =
            SynchedEntityData.defineId(Kraken.class, EntityDataSerializers.BOOLEAN);

    /** Client-side effects hook; does nothing until the client sets it. */
    public static Consumer<Kraken> clientTick = kraken -> {};

    // ---- state ----------------------------------------------------------------------------------

    private final KrakenPart[] parts;
    private final ServerBossEvent bar = (ServerBossEvent) new ServerBossEvent(
                    Component.translatable("entity.arcana.kraken"), BossEvent.BossBarColor.BLUE,
                    BossEvent.BossBarOverlay.NOTCHED_10)
            .setDarkenScreen(true);

    private final List<UUID> tentacles = new ArrayList<>();
    /** The one it hunts, by sending its tentacles after them. */
    @Nullable
    private UUID prey;
    private int cuts;
    /** Severed tentacles needed before it surfaces this round. */
    private int needCuts = CUTS_TO_SURFACE;
    private int actionTicks = -1;
    private int lonely;
    private int leftFor;
    private long tentacleReady;
    private long biteReady;
    private long inkReady;
    /** Its health when it reached the surface — what it loses from there decides the dive. */
    private float surfacedHealth;
    private double riseFrom;
    private double sinkTo;
    /** The depth it is lurking at, refreshed every ten ticks. */
    private double lurkY = Double.NaN;

    public Kraken(EntityType<? extends Kraken> type, Level level) {
        super(type, level);
        this.parts = new KrakenPart[] {
                // Head — the widest of the dome.
                new KrakenPart(this, "head", 0, 3, -1, 16, 13, 1),
                // Eyes — on the mantle's sides.
                new KrakenPart(this, "eye_l", -9.6, 4.5, -0.5, 4, 9, 2),
                new KrakenPart(this, "eye_r", 9.6, 4.5, -0.5, 4, 9, 2),
                // Maw — in front of the head.
                new KrakenPart(this, "maw", 0, 3, -11, 8, 8, 1.5f),
                // The trailing mantle.
                new KrakenPart(this, "mantle_a", 0, 7, 14, 15, 14, 0.6f),
                new KrakenPart(this, "mantle_b", 0, 13, 28, 13, 12, 0.6f),
                new KrakenPart(this, "mantle_c", 0, 19, 42, 8, 8, 0.6f)
        };
        // Reserves one id for the body and one per part: with seven parts the counter advances by
        // 8, and the body takes the first of them after the part that was previously last, so body
        // and parts get consecutive ids.
        this.setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.xpReward = 600;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 2400.0)
                .add(Attributes.ARMOR, 12.0)
                .add(Attributes.ARMOR_TOUGHNESS, 6.0)
                .add(Attributes.ATTACK_DAMAGE, 26.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, HUNT_RANGE);
    }

    @Override
    public void setId(int id) {
        // Parts take the next ids after the body, part i at id + i + 1; they must follow the body
        // whenever its id is reassigned, so clients can match parts to the body.
        super.setId(id);
        // setId is called from the Entity constructor before parts is assigned, so parts is still
        // null on that first call.
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                parts[i].setId(id + i + 1);
            }
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STATE, (byte) DEEP)
                .define(STATE_START, -1000L)
                .define(ACTION, (byte) NONE)
                .define(ACTION_START, -1000L)
                .define(LEAVING, false);
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    // ---- immovability ---------------------------------------------------------------------------

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {}

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The real body is small; the drawn one reaches far beyond it.
        return getBoundingBox().inflate(60, 40, 60);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 320 * 320;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    // ---- readouts -------------------------------------------------------------------------------

    public int state() {
        return entityData.get(STATE);
    }

    public int stateTime() {
        return (int) (level().getGameTime() - entityData.get(STATE_START));
    }

    public long stateStart() {
        return entityData.get(STATE_START);
    }

    public int action() {
        return entityData.get(ACTION);
    }

    public int actionAge() {
        return (int) (level().getGameTime() - entityData.get(ACTION_START));
    }

    public long actionStart() {
        return entityData.get(ACTION_START);
    }

    /** 0 until it has been leaving for 50 ticks, then rising to 1 over the next 40. */
    public float leaving(float partial) {
        // Clamps the elapsed leaving time to a 0..1 fraction: for example, at leftFor 70 it gives
        // 0.5.
        return entityData.get(LEAVING) ? (float) Mth.clamp((leftFor + partial - 50f) / 40.0, 0.0, 1.0) : 0f;
    }

    public boolean isLeaving() {
        return entityData.get(LEAVING);
    }

    private void state(int value) {
        entityData.set(STATE, (byte) value);
        entityData.set(STATE_START, level().getGameTime());
    }

    private void act(int value, int ticks) {
        entityData.set(ACTION, (byte) value);
        entityData.set(ACTION_START, level().getGameTime());
        this.actionTicks = ticks;
    }

    /** Takes {@code provoker} as its prey and lurks; the first tentacle may come two seconds later. */
    public void wake(ServerPlayer provoker) {
        this.prey = provoker.getUUID();
        state(DEEP);
        this.tentacleReady = level().getGameTime() + 40L;
    }

    // ---- the ground it stands on ----------------------------------------------------------------

    Vec3 front() {
        return TentacleShape.facing(getYRot());
    }

    /** A point on the body, in its own frame — its parts, its eye. */
    public Vec3 local(double right, double up, double forward) {
        Vec3 f = front();
        Vec3 r = new Vec3(-f.z, 0, f.x);
        return position().add(r.scale(right)).add(0, up, 0).add(f.scale(-forward));
    }

    /** How hidden the mantle is, 0..1. */
    public float lurk() {
        return switch (state()) {
            case DEEP -> 1f;
            // Smoothstep, running 1 to 0 over the rise; diving runs 0 to 1.
            case SURFACING -> 1f - (float) ease(stateTime() / (double) SURFACE_TICKS);
            case DIVING -> (float) ease(stateTime() / (double) DIVE_TICKS);
            default -> 0f;
        };
    }

    static double ease(double t) {
        t = Mth.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * The body's depth for one spot of the sea: {@link #DEPTH} below the surface, but at least
     * {@link #OVER_SEABED} above the seabed and never shallower than {@link #SHALLOWEST} below the surface.
     */
    public static double lurkDepth(ServerLevel level, double x, double z) {
        int sea = level.getSeaLevel();
        int floor = sea - 1;
        var c = new BlockPos.MutableBlockPos(Mth.floor(x), floor, Mth.floor(z));
        // Scans down at most 64 blocks from sea level; a column that is water all the way stops
        // the scan at sea - 64, and the result is treated as the seabed.
        while (floor > sea - 64 && level.getFluidState(c.setY(floor)).is(FluidTags.WATER)) {
            floor--;
        }
        double toWater = sea - SHALLOWEST;
        double toSeabed = floor + 1 + OVER_SEABED;
        // The seabed clearance wins over DEPTH, and the SHALLOWEST cap wins over both. With sea 63
        // and the top non-water block at 40: toSeabed is 48, sea - DEPTH is 35, so the max is 48,
        // and min with toWater 47 gives 47.
        return Math.min(toWater, Math.max(toSeabed, sea - DEPTH));
    }

    /** Where each part is drawn this tick. Position-only — nothing here steers the body. */
    private void placeParts() {
        float lurk = lurk();
        for (KrakenPart part : parts) {
            // While it lurks, the mantle parts are pulled down toward the head's height.
            double y = part.name.startsWith("mantle") ? Mth.lerp(lurk, part.y, 4.0) : part.y;
            Vec3 at = local(part.x, y, part.z);
            part.xo = part.getX();
            part.yo = part.getY();
            part.zo = part.getZ();
            part.setPos(at.x, at.y - part.getBbHeight() / 2, at.z);
        }
    }

    // ---- behaviour ------------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        if (!isDeadOrDying()) {
            placeParts();
        }
        if (entityData.get(LEAVING) && !isDeadOrDying()) {
            leftFor++;
        }

        if (level().isClientSide) {
            // Client-only effects, guarded.
            Guard.run("Kraken (effects)", () -> clientTick.accept(this));
            return;
        }
        Guard.run("Kraken", this::serverTick);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!level().isClientSide) {
            bar.setProgress(getHealth() / getMaxHealth());
        }
    }

    /** The prey, if still alive, in survival, in this level and within hunting range. */
    @Nullable
    ServerPlayer preyPlayer() {
        if (prey == null || !(level() instanceof ServerLevel level)) {
            return null;
        }
        return level.getPlayerByUUID(prey) instanceof ServerPlayer p
                && p.isAlive()
                && !p.isSpectator()
                && !p.isCreative()
                && p.level() == level()
                && p.position().subtract(position()).horizontalDistance() < HUNT_RANGE
                ? p
                : null;
    }

    private void serverTick() {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        if (entityData.get(LEAVING)) {
            leaving(level);
            return;
        }

        // Drops tentacles that are unloaded, gone or dead, so the per-state limits on how many are
        // up count only living ones.
        tentacles.removeIf(id -> !(level.getEntity(id) instanceof KrakenTentacle t) || !t.isAlive());
        ServerPlayer target = preyPlayer();

        if (target == null) {
            // The last prey is gone; take whoever is near.
            target = findPrey(level);
        }
        if (target == null) {
            lonely++;
            // A diving kraken is not sent away mid-dive; leave() itself turns a surfaced or
            // surfacing one into a dive.
            if (lonely >= LONELY_TICKS && state() != DIVING) {
                leave();
            }
        } else {
            lonely = 0;
        }
        if (tickCount % 20 == 0) {
            updateBar(level);
        }

        // actionTicks counts down once per server tick and clears the synced action when it passes
        // below zero; -1 means no action is running, so NONE is not set again every tick.
        if (actionTicks >= 0 && --actionTicks < 0) {
            entityData.set(ACTION, (byte) NONE);
        }
        int time = stateTime();
        double sea = level.getSeaLevel();

        switch (state()) {
            case DEEP -> {
                if (target != null) {
                    // Keep station 26 blocks off the prey, on the side it is already on.
                    Vec3 away = position().subtract(target.position()).multiply(1, 0, 1);
                    // Closer than one block horizontally, the direction would be degenerate, so a
                    // fixed +x direction is used instead.
                    away = away.lengthSqr() < 1.0 ? new Vec3(1, 0, 0) : away.normalize();
                    Vec3 goal = target.position().add(away.scale(26.0));

                    // The depth is only re-read every ten ticks.
                    if (Double.isNaN(lurkY) || tickCount % 10 == 0) {
                        lurkY = lurkDepth(level, goal.x, goal.z);
                    }
                    glide(new Vec3(goal.x, lurkY, goal.z), 0.22);
                    turnTo(target.position(), 2f);
                    raiseTentacles(level, target, TENTACLES_DEEP);
                    if (cuts >= needCuts) {
                        surface(level, target);
                    }
                }
            }
            case SURFACING -> {
                if (time == 1) {
                    // The warning: a ring of ripples where it will come up.
                    KrakenEffects.send(level, 2, new Vec3(getX(), sea - 0.1, getZ()), 30.0, 52, 1f);
                }
                // Rises along a smoothstep from the depth it surfaced at to three blocks under sea
                // level over SURFACE_TICKS.
                setPos(getX(), Mth.lerp(ease(time / (double) SURFACE_TICKS), riseFrom, sea - 3), getZ());
                if (time >= SURFACE_TICKS) {
                    state(SURFACE);
                    roar(level);
                    // Recorded after the roar, so the dive check measures only damage taken once
                    // it is fully up.
                    surfacedHealth = getHealth();
                }
            }
            case SURFACE -> {
                setPos(getX(), sea - 3, getZ());
                if (target != null) {
                    if (action() == NONE) {
                        turnTo(target.position(), 2.5f);
                    }
                    raiseTentacles(level, target, TENTACLES_UP);
                    // The bite damage lands on the BITE_AT tick of the bite action; the action was
                    // started on an earlier tick and stays BITE until actionTicks runs out.
                    if (action() == BITE && actionAge() == BITE_AT) {
                        bite(level);
                    } else if (action() == NONE && level.getGameTime() >= biteReady && inBite(target)) {
                        act(BITE, BITE_TICKS);
                        // Next bite waits 100 to 159 ticks.
                        biteReady = level.getGameTime() + 100 + random.nextInt(60);
                        playSound(SoundEvents.RAVAGER_ATTACK, 4f, 0.4f);
                    }
                }
                // It goes down on a wound it took up here, or after a minute at the surface.
                if (surfacedHealth - getHealth() >= getMaxHealth() * DIVE_SHARE || time > 1200) {
                    dive();
                }
            }
            case DIVING -> {
                setPos(getX(), Mth.lerp(ease(time / (double) DIVE_TICKS), sea - 3, sinkTo), getZ());
                if (time >= DIVE_TICKS) {
                    // Next round: lurk where it sank, and ask for fewer cuts.
                    state(DEEP);
                    // Lurks at the depth it sank to, so it does not snap to a fresh depth reading
                    // on the first lurking tick.
                    this.lurkY = sinkTo;
                    this.cuts = 0;
                    this.needCuts = CUTS_AGAIN;
                }
            }
        }
    }

    /** The nearest player within 64 blocks who is swimming or in a boat, checked once a second. */
    @Nullable
    private ServerPlayer findPrey(ServerLevel level) {
        if (tickCount % 20 != 0) {
            return null;
        }
        ServerPlayer best = null;
        // 4096 is 64 squared, so only players closer than 64 blocks horizontally can be taken.
        double bestDistance = 4096.0;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()
                    || player.isCreative()
                    || !player.isAlive()) {
                continue;
            }
            double d = player.position().subtract(position()).horizontalDistanceSqr();
            if (d >= bestDistance) {
                continue;
            }
            if (player.isInWater() || player.getVehicle() instanceof Boat) {
                best = player;
                bestDistance = d;
            }
        }
        if (best != null) {
            this.prey = best.getUUID();
        }
        return best;
    }

    /** Moves toward {@code goal} at a steady speed. */
    private void glide(Vec3 goal, double speed) {
        Vec3 to = goal.subtract(position());
        double d = to.length();
        if (d < 0.2) {
            return;
        }
        // Moves at most speed blocks per tick and never past the goal; within 0.2 blocks it stops,
        // to avoid jitter.
        Vec3 step = to.scale(Math.min(1, speed / d));
        setPos(getX() + step.x, getY() + step.y, getZ() + step.z);
    }

    private void turnTo(Vec3 at, float step) {
        // atan2 gives the angle from the +x axis; subtracting 90 degrees turns it into this game's
        // yaw, where 0 faces +z.
        float want = (float) (Mth.atan2(at.z - getZ(), at.x - getX()) * Mth.RAD_TO_DEG) - 90f;
        float yaw = Mth.approachDegrees(getYRot(), want, step);
        setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
    }

    /** Whether no tentacle nearby is holding {@code player}. */
    static boolean free(LivingEntity player) {
        for (KrakenTentacle t : player.level()
                .getEntitiesOfClass(KrakenTentacle.class, player.getBoundingBox().inflate(48))) {
            if (t.victim() == player) {
                return false;
            }
        }
        return true;
    }

    /**
     * Raises a tentacle in open water 9 to 16 blocks from {@code target}, once the cooldown has passed
     * and fewer than {@code max} are up.
     */
    private void raiseTentacles(ServerLevel level, ServerPlayer target, int max) {
        long now = level.getGameTime();
        if (now < tentacleReady || tentacles.size() >= max) {
            return;
        }
        // The cooldown is set before trying, so a tick where all eight spots fail still waits 50
        // to 89 ticks before trying again.
        this.tentacleReady = now + 50 + random.nextInt(40);

        // A ring around the prey, several attempts, before giving up until the next cooldown.
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Distance is 9 to 16 blocks from the prey.
            double distance = 9 + random.nextDouble() * 7;
            double x = target.getX() + Math.cos(angle) * distance;
            double z = target.getZ() + Math.sin(angle) * distance;
            Double water = waterTop(level, x, z);
            if (water == null) {
                continue;
            }

            KrakenTentacle tentacle = KrakenContent.TENTACLE.create(level);
            if (tentacle == null) {
                return;
            }
            tentacle.moveTo(x, water, z, 0f, 0f);
            float yaw = (float) (Mth.atan2(target.getZ() - z, target.getX() - x) * Mth.RAD_TO_DEG) - 90f;
            tentacle.raise(getUUID(), target.getUUID(), yaw);
            level.addFreshEntity(tentacle);
            tentacles.add(tentacle.getUUID());

            level.playSound(null, x, water, z, SoundEvents.ELDER_GUARDIAN_AMBIENT, SoundSource.HOSTILE, 3f, 0.45f);
            return;
        }
    }

    /** The surface under a column that is all water down to a floor — never out on a bar. */
    @Nullable
    static Double waterTop(ServerLevel level, double x, double z) {
        var column = BlockPos.containing(x, level.getSeaLevel() - 1, z);
        if (!level.isLoaded(column) || !level.getFluidState(column).is(FluidTags.WATER)) {
            return null;
        }
        // Needs at least 13 blocks of water starting at sea level - 1, so tentacles never rise
        // over shallows.
        for (int down = 1; down <= 12; down++) {
            if (!level.getFluidState(column.below(down)).is(FluidTags.WATER)) {
                return null; // Too shallow here.
            }
        }
        int top = column.getY();
        // Climbs to the top of the water column, for water standing above sea level; the result
        // sits 0.9 into the top block.
        while (level.getFluidState(BlockPos.containing(x, top + 1, z)).is(FluidTags.WATER) && top < level.getMaxBuildHeight()) {
            top++;
        }
        return top + 0.9;
    }

    /** One of {@code this}'s tentacles has been severed. */
    void tentacleCut(KrakenTentacle tentacle) {
        if (!(level() instanceof ServerLevel level) || isDeadOrDying()) {
            return;
        }
        cuts++;
        tentacles.remove(tentacle.getUUID());
        // Each cut costs 6% of max health, 144 of the 2400 default.
        hurt(damageSources().mobAttack(tentacle), getMaxHealth() * CUT_WOUND);
        roar(level);
    }

    private void surface(ServerLevel level, ServerPlayer target) {
        // Up 32 blocks off the prey, on the side it was lurking on.
        Vec3 away = position().subtract(target.position()).multiply(1, 0, 1);
        away = away.lengthSqr() < 1.0 ? new Vec3(1, 0, 0) : away.normalize();
        Vec3 at = target.position().add(away.scale(32.0));

        riseFrom = lurkDepth(level, at.x, at.z);
        setPos(at.x, riseFrom, at.z);
        float yaw = (float) (Mth.atan2(target.getZ() - at.z, target.getX() - at.x) * Mth.RAD_TO_DEG) - 90f;
        setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
        state(SURFACING);

        level.playSound(null, at.x, at.y, at.z, SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 4f, 0.5f);
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(this) < 96.0 * 96.0) {
                player.displayClientMessage(
                        Component.translatable("arcana.kraken.surfaces").withStyle(ChatFormatting.DARK_AQUA), true);
            }
        }
    }

    private void dive() {
        // Off a server level there is no depth to read, so it simply sinks 20 blocks.
        this.sinkTo = level() instanceof ServerLevel level ? lurkDepth(level, getX(), getZ()) : getY() - 20;
        state(DIVING);
        playSound(SoundEvents.GENERIC_SPLASH, 6f, 0.4f);
    }

    /** The howl: two roars from its eye and a shake, stronger when it is not lurking. */
    private void roar(ServerLevel level) {
        act(ROAR, ROAR_TICKS);
        Vec3 eye = local(0, 6, -10);
        level.playSound(null, eye.x, eye.y, eye.z, SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 6f, 0.3f);
        level.playSound(null, eye.x, eye.y, eye.z, SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 4f, 0.5f);
        // Shake strength is 0.7 while lurking and 1.4 otherwise.
        shake(level, eye, state() == DEEP ? 0.7f : 1.4f, 70, 40);
    }

    // ---- attacks --------------------------------------------------------------------------------

    private boolean inBite(LivingEntity target) {
        Vec3 to = target.position().subtract(local(0, 0, -9)).multiply(1, 0, 1);
        double d = to.length();
        // Bites only targets 2 to 26 blocks from a point nine blocks ahead of the body and within
        // about 35 degrees of its facing, since the cosine must be above 0.82.
        return d >= 2 && d <= 26 && to.normalize().dot(front()) > 0.82;
    }

    /** The crush: hits everything along a line out from the maw and throws it back. */
    private void bite(ServerLevel level) {
        Vec3 maw = local(0, 3, -12);
        Vec3 f = front();
        HashSet<Entity> hit = new HashSet<>();
        // Samples seven points 3.5 blocks apart, reaching 21 blocks out from the maw; the set
        // keeps an entity that overlaps several boxes from being hit twice.
        for (int k = 0; k <= 6; k++) {
            Vec3 at = maw.add(f.scale(k * 3.5));
            for (Entity e : level.getEntities(this, new AABB(at, at).inflate(6, 5, 6), e -> e.isAlive()
                    && !(e instanceof KrakenTentacle)
                    && !(e instanceof TentaclePart)
                    && !(e instanceof KrakenPart))) {
                if (!hit.add(e)) {
                    continue;
                }
                if (e instanceof Boat boat) {
                    // 1000 damage on a boat.
                    boat.hurt(damageSources().mobAttack(this), 1000f);
                } else if (e instanceof LivingEntity living && !(e instanceof Player player && (player.isSpectator() || player.isCreative()))) {
                    // Clears hurt immunity so the bite lands even right after another hit.
                    living.invulnerableTime = 0;
                    if (living.hurt(damageSources().mobAttack(this), BITE_DAMAGE)) {
                        // Knocks the target along -front and upward, and marks it so the new
                        // velocity is sent to the client.
                        e.setDeltaMovement(e.getDeltaMovement().add(f.scale(-1.1)).add(0, 0.6, 0));
                        e.hurtMarked = true;
                    }
                }
            }
        }
        level.playSound(null, maw.x, maw.y, maw.z, SoundEvents.EVOKER_FANGS_ATTACK, SoundSource.HOSTILE, 5f, 0.35f);
        level.sendParticles(
                ParticleTypes.SPLASH, maw.x, maw.y, maw.z, 80, 8, 1, 8, 0.3);
        shake(level, maw, 1.2f, 50, 20);
    }

    /** The ink: a black cloud that blinds and darkens players near it. */
    private void ink(ServerLevel level) {
        act(INK, INK_TICKS);
        inkReady = level.getGameTime() + 300;
        Vec3 at = local(0, 2, -14);
        KrakenEffects.send(level, 1, at, 16.0, 160, 1f);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, new AABB(at, at).inflate(18, 10, 18))) {
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 80, 0), this);
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 120, 0), this);
        }
        playSound(SoundEvents.SQUID_SQUIRT, 6f, 0.3f);
    }

    /** A screen shake for players within {@code reach}. */
    static void shake(ServerLevel level, Vec3 at, float strength, double reach, int ticks) {
        KrakenEffects.send(level, 0, at, reach, ticks, strength);
    }

    // ---- going quiet ----------------------------------------------------------------------------

    /** Left without prey too long, it sinks its tentacles, drops the bar and goes. */
    private void leave() {
        if (entityData.get(LEAVING)) {
            return;
        }
        entityData.set(LEAVING, true);
        entityData.set(ACTION, (byte) NONE);
        if (state() == SURFACE || state() == SURFACING) {
            dive();
        }
        if (level() instanceof ServerLevel level) {
            for (UUID id : tentacles) {
                if (level.getEntity(id) instanceof KrakenTentacle t) {
                    t.sink();
                }
            }
        }
        tentacles.clear();
        bar.removeAllPlayers();
    }

    private void leaving(ServerLevel level) {
        if (state() == DIVING) {
            // Finishes a dive begun by leave(), then glides back and down at 0.3 blocks per tick
            // until LEAVE_TICKS have passed since leaving began.
            setPos(getX(), Mth.lerp(ease(stateTime() / (double) DIVE_TICKS), level.getSeaLevel() - 3, sinkTo), getZ());
            if (stateTime() >= DIVE_TICKS) {
                state(DEEP);
            }
        }
        if (state() == DEEP) {
            glide(position().add(front().scale(-8.0)).add(0, -4, 0), 0.3);
        }
        if (leftFor >= LEAVE_TICKS) {
            discard();
        }
    }

    // ---- damage ---------------------------------------------------------------------------------

    /** Called from {@link KrakenPart}: hits take half while it is surfacing or diving. */
    boolean hurtFromPart(KrakenPart part, DamageSource source, float amount) {
        if (state() == SURFACING || state() == DIVING) {
            amount *= 0.5f;
        }
        return hurt(source, amount);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.IS_DROWNING)) {
            return false;
        }
        // Damage credited to one of its tentacles only counts when the tentacle itself dealt it.
        if (source.getEntity() instanceof KrakenTentacle && !(source.getDirectEntity() instanceof KrakenTentacle)) {
            return false;
        }
        boolean hurt = super.hurt(source, amount);
        if (hurt && !level().isClientSide && state() == SURFACE && level() instanceof ServerLevel level) {
            // At the surface, each hit that lands has a 30% chance to ink, once the 300-tick ink
            // cooldown has passed and no action is running.
            if (level.getGameTime() >= inkReady && action() == NONE && random.nextFloat() < 0.3f) {
                ink(level);
            }
        }
        return hurt;
    }

    @Override
    public void die(DamageSource source) {
        if (!level().isClientSide && level() instanceof ServerLevel level) {
            for (UUID id : tentacles) {
                if (level.getEntity(id) instanceof KrakenTentacle t) {
                    t.kill();
                }
            }
            tentacles.clear();
            // The last thing it does is put its ink down.
            KrakenEffects.send(
                    level, 1, local(0, 0, -6), 24.0, 200, 1f);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.ELDER_GUARDIAN_DEATH, SoundSource.HOSTILE, 6f, 0.4f);
            for (ServerPlayer player : level.players()) {
                if (player.distanceToSqr(this) < 128.0 * 128.0) {
                    player.displayClientMessage(
                            Component.translatable("arcana.kraken.slain").withStyle(ChatFormatting.AQUA), true);
                }
            }
        }
        super.die(source);
    }

    /** The loot is dropped from just under sea level rather than from the body's depth. */
    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        double y = getY();
        // Moves to just under sea level only for the drop, then back, so the drops spawn near the
        // surface.
        setPos(getX(), level.getSeaLevel() - 0.7, getZ());
        super.dropAllDeathLoot(level, source);
        setPos(getX(), y, getZ());
    }

    /** Scatters drops over a few blocks around the body. */
    @Nullable
    @Override
    public ItemEntity spawnAtLocation(ItemStack stack, float offset) {
        if (stack.isEmpty() || level().isClientSide) {
            return null;
        }
        var item = new ItemEntity(
                level(),
                getX() + (random.nextDouble() - 0.5) * 4.0,
                getY() + offset,
                getZ() + (random.nextDouble() - 0.5) * 4.0,
                stack,
                (random.nextDouble() - 0.5) * 0.06,
                0.05,
                (random.nextDouble() - 0.5) * 0.06);
        item.setDefaultPickUpDelay();
        // If drops are being captured, the item is handed to that list and not added to the level
        // directly.
        var captured = this.captureDrops();
        if (captured != null) {
            captured.add(item);
        } else {
            level().addFreshEntity(item);
        }
        return item;
    }

    @Override
    protected void tickDeath() {
        deathTime++;
        // The body is removed 100 ticks after death, the same as DEATH_TICKS.
        if (deathTime >= 100 && !level().isClientSide && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    // ---- the boss bar ----------------------------------------------------------------------------

    private void updateBar(ServerLevel level) {
        // Iterates a copy because removePlayer changes the bar's player set.
        for (ServerPlayer player : List.copyOf(bar.getPlayers())) {
            // Players are removed from the bar beyond 160 blocks but added within 128, so the bar
            // does not flicker for players near one edge.
            if (player.distanceToSqr(this) > 160.0 * 160.0 || player.level() != level) {
                bar.removePlayer(player);
            }
        }
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(this) <= 128.0 * 128.0 && !bar.getPlayers().contains(player)) {
                bar.addPlayer(player);
            }
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bar.removePlayer(player);
    }

    @Override
    public void remove(RemovalReason reason) {
        super.remove(reason);
        bar.removeAllPlayers();
    }

    // ---- sound ----------------------------------------------------------------------------------

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.ELDER_GUARDIAN_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ELDER_GUARDIAN_DEATH;
    }

    @Override
    public float getVoicePitch() {
        return 0.35f + random.nextFloat() * 0.1f;
    }

    @Override
    protected float getSoundVolume() {
        return 4f;
    }

    // ---- persistence ----------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (prey != null) {
            tag.putUUID("Prey", prey);
        }
        tag.putInt("Cuts", cuts);
        tag.putInt("NeedCuts", needCuts);
        tag.putByte("KrakenState", (byte) state());
        tag.putByte("KrakenAction", (byte) action());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.prey = tag.hasUUID("Prey") ? tag.getUUID("Prey") : null;
        this.cuts = tag.getInt("Cuts");
        this.needCuts = tag.contains("NeedCuts") ? tag.getInt("NeedCuts") : CUTS_TO_SURFACE;
        // A kraken is never loaded mid-transition: surfacing loads as surfaced, diving as lurking.
        int saved = tag.getByte("KrakenState");
        // Transitions are not saved, so a surfacing state loads as surfaced and a diving one loads
        // as lurking. The state start is reset to the load time.
        state(saved == SURFACE || saved == SURFACING ? SURFACE : DEEP);
    }

    // ---- op commands ----------------------------------------------------------------------------

    /** Makes it surface next to its prey at once. */
    public void forceSurface() {
        if (level() instanceof ServerLevel level && preyPlayer() instanceof ServerPlayer p) {
            surface(level, p);
        }
    }

    public void forceDive() {
        if (state() == SURFACE) {
            dive();
        }
    }

    public void forceTentacle() {
        this.tentacleReady = 0;
        if (level() instanceof ServerLevel level && preyPlayer() instanceof ServerPlayer p) {
            // Allows up to eight tentacles, past the normal limit; the cooldown was cleared just
            // before.
            raiseTentacles(level, p, 8);
        }
    }
}
