/*
 * Runs a huge burrowing boss mob made of one head entity and 22 hitbox parts that are laid along a
 * trail of the neck's recent positions. On the server, customServerAiStep calls behave, which
 * reads the terrain ahead and picks a quarry. It then runs the one mode method matching the synced
 * MODE byte, and after that applies the shared steering, carving, swallowing, crushing and rumble.
 * Mode methods set velocity through swim and course and switch modes with mode(byte), which resets
 * modeTicks, phase and phaseTicks. tick runs on both sides to push the neck onto the trail and
 * place the parts, and the client also keeps two ticks of joints for interpolated drawing. Death
 * replaces the vanilla sequence: tickDeath climbs out, heaves up, spits loot and stomach contents
 * from the mouth and removes the body at DEATH_TICKS, while remove empties the stomach if that
 * never happened.
 */
package dev.arcana.magic.cosmos.devourer;

import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.cosmos.SerpentTrail;
import dev.arcana.magic.cosmos.VacuumRules;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.util.Guard;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.EventHooks;

/**
 * The Regolith Devourer.
 *
 * <p>The shape is not a model but a spine. On the server and the client alike, {@link
 * SerpentTrail} keeps the head's recent path and {@link #joints} slices it into 21 joints along
 * the body and the tail. Rendering and collision are built from that one line.</p>
 *
 * <p>The head swims under the regolith: it roams, hunts, ploughs just under the surface, breaches
 * and lunges at its quarry, and swallows what it catches into its stomach.</p>
 */
public final class RegolithDevourer extends Monster {

    /**
     * The label passed to every Guard.run and Guard.always call here, with a suffix for the
     * stomach, drops, death and leaving sections.
     */
    public static final String FEATURE = "Regolith Devourer";

    /**
     * Holds one of the mode bytes below, so the client can read mode() as well.
     */
    private static final EntityDataAccessor<Byte> MODE =
            SynchedEntityData.defineId(RegolithDevourer.class, EntityDataSerializers.BYTE);
    /**
     * The jaws state; on the server, devour runs only while it is true.
     */
    private static final EntityDataAccessor<Boolean> OPEN =
            SynchedEntityData.defineId(RegolithDevourer.class, EntityDataSerializers.BOOLEAN);
    /**
     * Set once the dead body lands; from then on tick, on both sides, settles the trail onto the
     * ground.
     */
    private static final EntityDataAccessor<Boolean> SLUMPED =
            SynchedEntityData.defineId(RegolithDevourer.class, EntityDataSerializers.BOOLEAN);

    /** Wander the regolith looking for prey. */
    public static final byte ROAM = 0;
    /** Below, circling, waiting for an opening. */
    public static final byte HUNT = 1;
    /** Just under the sand and coming up on the quarry. */
    public static final byte PLOW = 2;
    /** Through the surface and into the air, to fall. */
    public static final byte BREACH = 3;
    /** Driving up out of the sand straight at the quarry, mouth open. */
    public static final byte LUNGE = 4;
    /** Gone under, coming back up wherever the quarry is now. */
    public static final byte DIVE = 5;
    /** Leaving, after no one came near it for a long time. */
    public static final byte LEAVE = 6;

    // Entity event ids for the client animations.
    public static final byte SNAP_EVENT = 73;
    public static final byte ROAR_EVENT = 74;
    public static final byte SPIT_EVENT = 75;

    public static final float SCALE = 4.0F;
    /** Height of the neck above the feet. */
    public static final double SPINE = 3.5;
    /** 21 joint offsets along the trail, head first: head 0, tail 56.5. */
    public static final double[] JOINTS = {
            0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 47.75, 50, 52, 53.75, 56.5
    };
    /** Width in blocks of each body segment, between two joints. */
    static final float[] WIDTHS = {
            6.25F, 6.75F, 7.0F, 7.0F, 6.9F, 6.75F, 6.5F, 6.25F, 5.9F, 5.5F, 5.1F,
            4.75F, 4.25F, 3.75F, 3.25F, 2.75F, 2.25F, 1.75F, 1.25F, 1.0F
    };
    /** Head and maw hitboxes, blocks ahead of the neck. */
    static final double HEAD_AHEAD = 3.25;
    /**
     * Also the distance mouth() uses, and the 4.25 neck scoop plus the 4.75 step in eat add up to
     * it.
     */
    static final double MAW_AHEAD = 9.0;

    /**
     * Length of the warning phase of a real breach; a roar-only breach warns for 14 ticks instead.
     */
    public static final int WARN_TICKS = 40;
    /**
     * tickDeath removes the body at this deathTime, after crumbling it at 110.
     */
    public static final int DEATH_TICKS = 150;
    public static final int ALONE_TICKS = 2400;

    /**
     * Ticks after a breach or lunge lands, plus a random 0 to 59, before hunt may start another
     * attack.
     */
    static final int ATTACK_COOLDOWN = 110;
    /**
     * Minimum ticks between two bites on something too big to swallow.
     */
    static final int BITE_COOLDOWN = 14;
    /**
     * Ticks between two warnings in notice; one minute at 20 ticks per second.
     */
    static final int SIGN_COOLDOWN = 1200;

    // Swimming speeds, blocks per tick.
    static final double ROAM_SPEED = 0.42;
    static final double HUNT_SPEED = 0.75;
    static final double PLOW_SPEED = 0.95;
    /**
     * Used only while sinking towards the point under the breach spot.
     */
    static final double SINK_SPEED = 1.0;

    // How far under the regolith the spine tries to ride.
    static final double ROAM_DEPTH = 15.0;
    static final double HUNT_DEPTH = 7.0;
    static final double PLOW_DEPTH = 1.6;
    /**
     * How far below the spot's surface the SINK phase aims the neck before rising.
     */
    static final double BREACH_DEPTH = 26.0;
    /** How high a breach carries it. */
    public static final double RISE_HEIGHT = 18.0;
    /** How high a roar-only breach carries it. */
    public static final double ROAR_HEIGHT = 11.0;

    /**
     * Horizontal radius in which a standing player is felt; a sneaking one must be within
     * SENSE_SNEAKING.
     */
    static final double SENSE = 72.0;
    static final double SENSE_SNEAKING = 24.0;
    /**
     * A target farther than this horizontally is dropped; it is also the follow range attribute.
     */
    static final double LOSE = 140.0;
    /**
     * hunt breaches within this; the sinking warning reaches 8.5 less, and the rise aims at the
     * target only 10.5 less.
     */
    static final double BREACH_RANGE = 22.0;
    static final double PLOW_FROM = 60.0;
    /**
     * hunt may lunge only when the quarry is between LUNGE_FROM and LUNGE_TO blocks away
     * horizontally.
     */
    static final double LUNGE_FROM = 30.0;
    static final double LUNGE_TO = 46.0;
    /**
     * Horizontal speed of a lunge launch, which also sets its flight time in lungeLaunch.
     */
    static final double LUNGE_SIDE = 0.85;
    static final double LUNGE_UP = 1.0;
    /** The gravity strength used in flight (vy -= {@value} per tick), for aiming the launch. */
    static final double GRAVITY = 0.045;

    // Reaches of the maw, the sinking funnel and the eruption.
    static final double MAW = 4.4;
    /**
     * Radius of the breach funnel, both for carving and for pulling.
     */
    static final double FUNNEL = 7.5;
    /**
     * Outer radius of the eruption blast; things inside MAW are left to the maw.
     */
    static final double ERUPTION_REACH = 11.0;
    static final float BITE = 24.0F;
    static final float ERUPTION = 10.0F;
    /**
     * Damage from a body segment above ground, tried every 4 ticks.
     */
    static final float CRUSH = 6.0F;
    /**
     * Multiplier applied by hurtFromHeart.
     */
    static final float HEART_FACTOR = 3.0F;
    /** Radius of blocks scooped ahead of the neck each tick. */
    static final double EAT = 4.1;
    /** Radius while it bursts up out of the ground. */
    static final double BURST_EAT = 5.4;

    /** Keeps its chunk loaded while anything is inside the stomach. */
    static final TicketType<ChunkPos> KEEP_LOADED = TicketType.create("arcana_devourer",
            Comparator.comparingLong(ChunkPos::toLong), 60);

    /** Running devourers, by uuid. */
    static final Map<UUID, RegolithDevourer> LOADED = new HashMap<>();

    /**
     * The trail holds 56.5 blocks of path, the offset of the last joint, so the tail always has
     * path to sit on.
     */
    private final SerpentTrail trail = new SerpentTrail(JOINTS[JOINTS.length - 1]);
    /**
     * Index 0 is the head, 1 the maw, and 2 onwards the body segments, part i + 2 lying between
     * joints i and i + 1.
     */
    private final DevourerPart[] parts;
    /**
     * Its progress follows health in upkeep and its name follows setCustomName.
     */
    private final ServerBossEvent bar = new ServerBossEvent(
            Component.translatable("entity.arcana.regolith_devourer"), BossEvent.BossBarColor.YELLOW,
            BossEvent.BossBarOverlay.NOTCHED_10);

    // Per individual wandering, all derived from the uuid, so nothing needs saving.
    private double weaveRate = 0.035;
    /**
     * Defaults until setUUID replaces these with per-uuid values.
     */
    private double weavePhase;
    private double weave = 0.32;
    private double depthPhase;

    /**
     * Ticks since the last mode(byte) call; phaseTicks counts since the last phase change.
     */
    private int modeTicks;
    /**
     * Sub-state of BREACH (SINK, WARN, RISE, ARC) or of LUNGE (0 climbing, 1 in flight).
     */
    private int phase;
    private int phaseTicks;
    /**
     * Counts down to 0; hunt attacks only at 0.
     */
    private int attackReady;
    private int biteReady;
    /**
     * Ticks with no player within 200 blocks and an empty stomach; any other tick resets it to 0.
     */
    private int lonely;
    private int signReady;
    /**
     * Ticks spent on the current wander point; after 600 roam picks a new one.
     */
    private int wanderTicks;
    /**
     * Counts behave ticks so the wake visual is checked on the first and then every hundredth.
     */
    private int wakeCheck;
    @Nullable
    private Vec3 wander;
    /** Where a breach erupts. */
    @Nullable
    private Vec3 spot;
    /** Previous scoop position. */
    @Nullable
    private Vec3 lastEaten;
    /** The horizontal direction of the leap. */
    @Nullable
    private Vec3 over;

    /** Surface under the head, 0.2-smoothed. NaN while nothing near is loaded. */
    private double surface = Double.NaN;
    /**
     * The surface height at the spot; every breach phase measures against this, not against the
     * tracked surface.
     */
    private double spotSurface;
    /**
     * A breach only for show: shorter warning, lower rise, no funnel, no blast and closed jaws.
     */
    private boolean roarOnly;
    /**
     * Makes erupt run once per breach, whichever RISE check reaches it first.
     */
    private boolean erupted;
    /**
     * Set when the maw swallows during a breach or lunge; a breach that swallowed skips its roar,
     * and a lunge that did skips the delayed growl.
     */
    private boolean swallowedAny;
    private boolean roared;
    /**
     * Guards spitAll so loot and stomach contents leave only once.
     */
    private boolean lootDropped;
    /**
     * Death sub-state: CLIMB, FLIGHT, then 2 once slumped.
     */
    private int dying;
    /**
     * Kept so spitAll can drop the loot late, with the killing source.
     */
    @Nullable
    private DamageSource death;
    /**
     * Top block of each funnel column, read once so the funnel depth is measured from the original
     * ground.
     */
    @Nullable
    private Map<Long, Integer> funnelTops;

    /** Last game time the snap, roar and spit animations were triggered, watched on the client. */
    public long snapTime = Long.MIN_VALUE;
    public long roarTime = Long.MIN_VALUE;
    public long spitTime = Long.MIN_VALUE;

    // This tick's joints and last tick's, for a partial-tick match to the head.
    private Vec3[] jointsNow;
    private Vec3[] jointsBefore;

    /** The provoked target; counts as prey even in creative or spectator mode. */
    @Nullable
    private UUID watcher;

    /** Breach phases. */
    static final int SINK = 0;
    static final int WARN = 1;
    static final int RISE = 2;
    /**
     * In flight under GRAVITY after the surface is broken.
     */
    static final int ARC = 3;

    /** Horizontal launch speed of a breach and of a roar-only breach. */
    static final double OVER = 0.36;
    static final double ROAR_OVER = 0.25;

    /** Death phases. */
    static final int CLIMB = 0;
    static final int FLIGHT = 1;

    /**
     * Ticks left until dive plays a growl after a lunge that swallowed nothing.
     */
    private int roarLater;

    /**
     * Sets up a body with no gravity, no collision and no AI goals: behave steers it by velocity
     * alone.
     */
    public RegolithDevourer(EntityType<? extends RegolithDevourer> type, Level level) {
        super(type, level);
        setNoGravity(true);
        // With noPhysics, move passes through blocks; carving happens separately in eat.
        this.noPhysics = true;
        this.xpReward = 500;
        this.moveControl = new MoveControl(this) {
            @Override
            public void tick() {
            } // the body is steered with velocity, not movement wants
        };
        // No-op, so that faceMotion alone sets the rotation.
        this.lookControl = new LookControl(this) {
            @Override
            public void tick() {
            }
        };

        // 20 body segments plus the head and the maw, 22 parts in all.
        this.parts = new DevourerPart[WIDTHS.length + 2];
        parts[0] = new DevourerPart(this, "head", 7.0F, 7.0F, 1.0F);
        parts[1] = new DevourerPart(this, "maw", 4.5F, 4.5F, 1.25F);
        for (int i = 0; i < WIDTHS.length; i++) {
            // Each segment is a square box as wide as its entry in WIDTHS.
            parts[i + 2] = new DevourerPart(this, "body" + i, WIDTHS[i], WIDTHS[i], i < 15 ? 0.85F : 0.7F);
        }
        // Reserves ids for the parts right after its own, so a part id is the entity id plus its index.
        setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
        this.bar.setDarkenScreen(false);
    }

    @Override
    public void setId(int id) {
        // Parts take the next ids in order, part i getting id + i + 1.
        super.setId(id);
        // The check covers any call made before the parts array is assigned in the constructor.
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                parts[i].setId(id + i + 1);
            }
        }
    }

    @Override
    public void setUUID(UUID id) {
        super.setUUID(id);
        // Seeded from the uuid, so the same body gets the same weave after a reload: rate 0.025 to
        // 0.045, amplitude 0.24 to 0.44, both phases anywhere on the circle.
        Random rand = new Random(id.getMostSignificantBits() ^ id.getLeastSignificantBits());
        weaveRate = 0.025 + rand.nextDouble() * 0.020;
        weavePhase = rand.nextDouble() * Math.PI * 2;
        weave = 0.24 + rand.nextDouble() * 0.20;
        depthPhase = rand.nextDouble() * Math.PI * 2;
    }

    // -- Multipart boilerplate ----------------------------------------------------------------

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    /**
     * Follow range is LOSE and movement speed HUNT_SPEED; the actual swimming speeds come from the
     * constants above.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 3000.0D)
                .add(Attributes.ARMOR, 14.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 8.0D)
                .add(Attributes.ATTACK_DAMAGE, 24.0D)
                .add(Attributes.ATTACK_KNOCKBACK, 1.5D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.FOLLOW_RANGE, LOSE)
                .add(Attributes.MOVEMENT_SPEED, HUNT_SPEED);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MODE, ROAM);
        builder.define(OPEN, false);
        builder.define(SLUMPED, false);
    }

    // -- Synced state -------------------------------------------------------------------------

    /** @return ROAM, HUNT, PLOW, BREACH, LUNGE, DIVE or LEAVE */
    public byte mode() {
        return entityData.get(MODE);
    }

    /** @return Whether the jaws are wide open; drives the animation state. */
    public boolean open() {
        return entityData.get(OPEN);
    }

    /**
     * Resets the counters even when the mode does not change, so a call with the current mode
     * restarts its timers.
     */
    private void mode(byte mode) {
        if (mode() != mode) {
            entityData.set(MODE, mode);
        }
        modeTicks = 0;
        phase = 0;
        phaseTicks = 0;
    }

    private void open(boolean open) {
        if (open() != open) {
            entityData.set(OPEN, open);
        }
    }

    /**
     * Moves to another sub-state of the current mode and restarts phaseTicks.
     */
    private void phase(int next) {
        this.phase = next;
        this.phaseTicks = 0;
    }

    // -- Physics: it swims the regolith, not the usual collision system ------------------------

    @Override
    protected void registerGoals() {
        // No GoalSelector: the body is carried where it is sent.
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(double x, double y, double z) {
        // Nothing pushes it.
    }

    @Override
    protected void pushEntities() {
    }

    @Override
    public boolean isAffectedByFluids() {
        return false;
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    /**
     * Never despawns by distance; checkDespawn removes it only on peaceful difficulty.
     */
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    @Override
    public boolean shouldShowName() {
        return false;
    }

    @Override
    public void checkDespawn() {
        if (level().getDifficulty() == Difficulty.PEACEFUL && shouldDespawnInPeaceful()) {
            discard();
        }
    }

    /**
     * Immune to the damage its way of moving would cause, such as lying inside blocks, cramming or
     * falling, and to vacuum and its own stomach acid.
     */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return source.is(DamageTypeTags.IS_FALL)
                || source.is(DamageTypeTags.IS_DROWNING)
                || source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.CRAMMING)
                || source.is(DamageTypeTags.IS_FREEZING)
                || source.is(VacuumRules.VACUUM)
                || source.is(DevourerStomach.ACID)
                || super.isInvulnerableTo(source);
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // A big fixed box until the joints are known, then one covering every joint.
        if (jointsNow == null) {
            return getBoundingBox().inflate(70.0D);
        }
        // Each joint adds a box of 4 blocks around it, so the culling box spans the whole body.
        AABB bb = getBoundingBox().inflate(14.0D);
        for (Vec3 joint : jointsNow) {
            bb = bb.minmax(new AABB(joint, joint).inflate(4.0D));
        }
        return bb;
    }

    /**
     * Replaces vanilla travel with a plain move by the current velocity, with no input, drag or
     * gravity from travel.
     */
    @Override
    public void travel(Vec3 input) {
        if (isControlledByLocalInstance()) {
            move(MoverType.SELF, getDeltaMovement());
        }
        calculateEntityAnimation(false);
    }

    /**
     * On the client, records the game time of each animation event for the renderer to read.
     */
    @Override
    public void handleEntityEvent(byte id) {
        long now = level().getGameTime();
        if (id == SNAP_EVENT) {
            snapTime = now;
        } else if (id == ROAR_EVENT) {
            roarTime = now;
        } else if (id == SPIT_EVENT) {
            spitTime = now;
        } else {
            super.handleEntityEvent(id);
        }
    }

    // -- Geometry, shared by both sides ------------------------------------------------------

    /** @return The neck, {@link #SPINE} blocks above the feet. */
    public Vec3 neck() {
        return position().add(0.0, SPINE, 0.0);
    }

    public Vec3 neck(float partial) {
        return getPosition(partial).add(0.0, SPINE, 0.0);
    }

    /**
     * Pitch and yaw are interpolated separately; rotLerp takes the short way around.
     */
    public Vec3 heading(float partial) {
        return Vec3.directionFromRotation(Mth.lerp(partial, xRotO, getXRot()),
                Mth.rotLerp(partial, yRotO, getYRot()));
    }

    /** @return The tip of the mouth, where bites and scoops start. */
    public Vec3 mouth() {
        return neck().add(heading(1.0F).scale(MAW_AHEAD));
    }

    /** The 21 joints behind the neck. Same function on both sides. */
    public Vec3[] joints(Vec3 neck) {
        // Both sides push the same neck positions onto their trail, so they compute the same
        // joints.
        return trail.along(neck, JOINTS);
    }

    /**
     * Joints at a partial tick, lerped between the two most recent ticks: part entities only know
     * their own pose, so the render has to read the spine directly.
     *
     * @return Null before any tick has run.
     */
    @Nullable
    public Vec3[] drawnJoints(float partial) {
        if (jointsNow == null) {
            return null;
        }
        if (jointsBefore == null) {
            return jointsNow;
        }
        // Lerps each joint from last tick to this one; at partial 0.5 each is the midpoint of its
        // two positions.
        Vec3[] out = new Vec3[jointsNow.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = jointsBefore[i].lerp(jointsNow[i], partial);
        }
        return out;
    }

    // -- The spine ----------------------------------------------------------------------------

    @Override
    public void tick() {
        // Runs on both sides; the AI itself runs in customServerAiStep.
        super.tick();
        Guard.run(FEATURE, () -> {
            Vec3 neck = neck();
            // The backward heading is pushed with the neck point.
            trail.push(neck, heading(1.0F).scale(-1.0));
            if (entityData.get(SLUMPED)) {
                // The dead body settles onto the ground.
                trail.settle(target -> ground(level(), target), 1.6, 0.3D);
            }
            // Parts are placed every tick on both sides, since they are not moved on their own.
            placeParts(neck);

            if (level().isClientSide) {
                // Kept on the client only, for drawnJoints.
                jointsBefore = jointsNow;
                jointsNow = joints(neck);
            }
        });
    }

    /**
     * Head box 3.25 blocks and maw box 9 blocks ahead of the neck; each body part sits at the
     * midpoint of its two joints.
     */
    private void placeParts(Vec3 neck) {
        Vec3[] joints = joints(neck);
        Vec3 heading = heading(1.0F);
        place(parts[0], neck.add(heading.scale(HEAD_AHEAD)));
        place(parts[1], neck.add(heading.scale(MAW_AHEAD)));
        for (int i = 0; i < WIDTHS.length; i++) {
            place(parts[i + 2], joints[i].add(joints[i + 1]).scale(0.5));
        }
    }

    private static void place(DevourerPart part, Vec3 center) {
        // Old positions are set to the current one before moving, so interpolation runs from last
        // tick's place to the new one.
        part.xo = part.getX();
        part.yo = part.getY();
        part.zo = part.getZ();
        part.xOld = part.xo;
        part.yOld = part.yo;
        part.zOld = part.zo;
        // Lowered by half its height so the box is centred on the point rather than standing on
        // it.
        part.setPos(center.x, center.y - part.getBbHeight() / 2.0F, center.z);
    }

    /** @return The heightmap height under the block the point lands in, or NaN when unloaded. */
    private static double height(Level level, double x, double z) {
        int px = Mth.floor(x);
        int pz = Mth.floor(z);
        // Block to chunk coordinates; an unloaded chunk gives NaN rather than a false height.
        if (!level.hasChunk(px >> 4, pz >> 4)) {
            return Double.NaN;
        }
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz);
    }

    private static double ground(Level level, Vec3 at) {
        int px = Mth.floor(at.x);
        int pz = Mth.floor(at.z);
        if (!level.hasChunk(px >> 4, pz >> 4)) {
            return Double.NaN;
        }
        // The client has no NO_LEAVES heightmap.
        return level.getHeight(level.isClientSide
                ? Heightmap.Types.MOTION_BLOCKING
                : Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz);
    }

    // -- Surface sense ------------------------------------------------------------------------

    /**
     * Tracks the terrain ahead of the head: probes ahead and to both sides, takes the highest and
     * eases the tracked surface towards it.
     */
    private void feel() {
        Vec3 neck = neck();
        Vec3 ahead = new Vec3(getDeltaMovement().x, 0.0, getDeltaMovement().z);
        // Uses the horizontal motion, or the yaw when it moves less than 0.01 blocks per tick.
        ahead = ahead.lengthSqr() < 1.0E-4
                ? Vec3.directionFromRotation(0.0F, getYRot())
                : ahead.normalize();
        Vec3 right = new Vec3(-ahead.z, 0.0, ahead.x);

        double best = Double.NaN;
        // Three probes: 13 blocks straight ahead, and 8 to each side 3 blocks ahead.
        for (Vec3 probe : new Vec3[]{
                neck.add(ahead.scale(13.0)),
                neck.add(right.scale(8.0)).add(ahead.scale(3.0)),
                neck.subtract(right.scale(8.0)).add(ahead.scale(3.0))}) {
            double h = height(level(), probe.x, probe.z);
            if (!Double.isNaN(h) && (Double.isNaN(best) || h > best)) {
                best = h;
            }
        }
        if (Double.isNaN(best)) {
            return; // nothing loaded here: keep the last known surface
        }
        // Moves a fifth of the way each tick: a surface at 60 with a probe at 70 becomes 62, then
        // 63.6.
        surface = Double.isNaN(surface) ? best : surface + (best - surface) * 0.2;
    }

    /** Median ground height at the point and at eight points around it, for where a breach comes out. */
    double groundNear(double x, double z) {
        // One sample at the point and eight on a ring of radius 10 at 45° steps; unloaded ones are
        // skipped.
        List<Double> samples = new ArrayList<>(9);
        for (int i = -1; i < 8; i++) {
            double angle = i * Math.PI / 4.0;
            double range = i < 0 ? 0.0 : 10.0;
            double h = height(level(), x + Math.cos(angle) * range, z + Math.sin(angle) * range);
            if (!Double.isNaN(h)) {
                samples.add(h);
            }
        }
        if (samples.isEmpty()) {
            return Double.NaN;
        }
        Collections.sort(samples);
        // With all 9 loaded this is the fifth-lowest; with 4 loaded it is the third-lowest.
        return samples.get(samples.size() / 2);
    }

    /** @return Blocks of regolith above the neck; 0 while the surface is unknown. */
    public double depth() {
        // Positive while the neck is under the surface, negative above it.
        return Double.isNaN(surface) ? 0.0 : surface - neck().y;
    }

    // -- Sense and targeting -------------------------------------------------------------------

    /** Whether an entity is something this body may go after. */
    private boolean prey(@Nullable LivingEntity entity) {
        // Only living, present, vulnerable entities in the same level and not another devourer;
        // creative and spectator players count only when they are the provoked watcher.
        return entity != null
                && entity.isAlive()
                && !entity.isRemoved()
                && entity.level() == level()
                && !entity.isInvulnerable()
                && !(entity instanceof RegolithDevourer)
                && (!(entity instanceof Player player)
                || (!player.isCreative() && !player.isSpectator())
                || entity.getUUID().equals(watcher));
    }

    /**
     * A player is felt within 72 blocks horizontally, or 24 when sneaking, less than 24 above the
     * ground, and not inside a protection shield.
     */
    private boolean feels(Player player) {
        if (!prey(player)) {
            return false;
        }
        double horizontal = Math.hypot(player.getX() - getX(), player.getZ() - getZ());
        if (horizontal > (player.isShiftKeyDown() ? SENSE_SNEAKING : SENSE)) {
            return false;
        }
        double ground = height(level(), player.getX(), player.getZ());
        return !Double.isNaN(ground)
                && player.getY() - ground < 24.0
                && !ProtectionShields.protects(level(), player.blockPosition());
    }

    @Nullable
    private LivingEntity quarry() {
        // Drops a target that is no longer prey, is farther than LOSE or is shielded, then looks
        // for a felt player every 10 ticks.
        LivingEntity current = getTarget();
        if (current != null && (!prey(current)
                || Math.hypot(current.getX() - getX(), current.getZ() - getZ()) > LOSE
                || ProtectionShields.protects(level(), current.blockPosition()))) {
            setTarget(null);
        }
        if (getTarget() == null && tickCount % 10 == 0) {
            Player felt = level().getNearestPlayer(getX(), getY(), getZ(), 112.0,
                    e -> e instanceof Player p && feels(p));
            if (felt != null) {
                setTarget(felt);
            }
        }
        return getTarget();
    }

    // -- Behaviour ----------------------------------------------------------------------------

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        Guard.run(FEATURE, this::behave);
    }

    /**
     * Server only: counts down timers, reads terrain and quarry, runs the current mode, then
     * applies the shared motion and effects.
     */
    private void behave() {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Registered every tick, since this path runs only while it is loaded and ticking.
        LOADED.put(getUUID(), this);
        this.modeTicks++;
        this.phaseTicks++;
        if (attackReady > 0) {
            attackReady--;
        }
        if (biteReady > 0) {
            biteReady--;
        }
        if (signReady > 0) {
            signReady--;
        }

        // The surface is updated before the mode runs, so course and depth use this tick's value.
        feel();
        upkeep(serverLevel);

        LivingEntity target = quarry();
        boolean inside = DevourerStomach.occupied(this);
        lonely = serverLevel.getNearestPlayer(this, 200.0) == null && !inside ? lonely + 1 : 0;

        // After 2400 lonely ticks it leaves, unless it is persistent or named.
        if (mode() != LEAVE && lonely > 2400 && !isPersistenceRequired() && !hasCustomName()) {
            mode(LEAVE);
        }

        switch (mode()) {
            case HUNT -> hunt(serverLevel, target);
            case PLOW -> plough(serverLevel, target);
            case BREACH -> breach(serverLevel, target);
            case LUNGE -> lunge(serverLevel, target);
            case DIVE -> dive(target);
            case LEAVE -> leave();
            // ROAM and any unknown byte both roam.
            default -> roam(serverLevel, target);
        }

        // Turns to face the velocity the mode just set; fallInAir and steerClear then adjust it,
        // and eat follows the adjusted heading.
        faceMotion();
        fallInAir();
        steerClear(serverLevel);
        // Every mode carves through what it swims; only the open maw swallows.
        eat(serverLevel);
        if (open()) {
            devour(serverLevel);
        }
        // Crushing is tried every 4 ticks only.
        if (tickCount % 4 == 0) {
            crush(serverLevel);
        }
        rumble(serverLevel);
    }

    private void upkeep(ServerLevel level) {
        // Clamped, so health above maximum still shows a full bar.
        bar.setProgress(Math.clamp(getHealth() / getMaxHealth(), 0.0F, 1.0F));
        if (tickCount % 10 == 0) {
            Set<ServerPlayer> nearby = new HashSet<>();
            for (ServerPlayer player : level.players()) {
                // 12100 is 110 squared: players within 110 blocks, plus anyone inside the stomach,
                // see the bar.
                if (player.distanceToSqr(this) < 12100.0) {
                    nearby.add(player);
                }
            }
            nearby.addAll(DevourerStomach.inside(this));
            // Iterates a copy because removePlayer changes the set being read.
            for (ServerPlayer old : List.copyOf(bar.getPlayers())) {
                if (!nearby.contains(old)) {
                    bar.removePlayer(old);
                }
            }
            for (ServerPlayer player : nearby) {
                bar.addPlayer(player);
            }
        }
        // On the first call and every 100 after, restarts the wake visual if it is gone.
        if (++wakeCheck % 100 == 1 && !ArtsVisuals.alive(wakeId())) {
            ArtsVisuals.make(level, 979).part(0).id(wakeId()).target(this)
                    .at(position()).radius(80.0).duration(72000).live();
        }
        // Renewed every 10 ticks while anything is inside the stomach.
        if (tickCount % 10 == 0 && DevourerStomach.occupied(this)) {
            keepLoaded(level);
        }
    }

    /** Keeps the chunk it is in loaded, at level 4. */
    void keepLoaded(ServerLevel level) {
        level.getChunkSource().addRegionTicket(KEEP_LOADED, chunkPosition(), 4, chunkPosition());
    }

    /** The stable id its wake visual is kept alive under. */
    UUID wakeId() {
        // A name-based UUID from a fixed prefix and its own uuid, so the wake id is the same after
        // a reload.
        return UUID.nameUUIDFromBytes(
                ("arcana:devourer-wake:" + getUUID()).getBytes(StandardCharsets.UTF_8));
    }

    // -- Steering -----------------------------------------------------------------------------

    /** Turns a unit vector towards another by at most {@code radians}. */
    static Vec3 turn(Vec3 from, Vec3 towards, double radians) {
        // Angle from the dot product; within the limit it jumps straight to the target direction.
        double angle = Math.acos(Math.clamp(from.dot(towards), -1.0, 1.0));
        if (angle <= radians) {
            return towards;
        }
        Vec3 axis = from.cross(towards);
        // Parallel or opposite vectors have no cross product, so any axis perpendicular to from is
        // used.
        if (axis.lengthSqr() < 1.0E-8) {
            axis = from.cross(Math.abs(from.y) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0));
        }
        axis = axis.normalize();
        // Rodrigues, with the axis perpendicular to `from`.
        return from.scale(Math.cos(radians))
                .add(axis.cross(from).scale(Math.sin(radians)))
                .normalize();
    }

    /** @return Heading from momentum, or the facing while nearly still. */
    private Vec3 headingNow() {
        // Heading from momentum, or the facing when moving less than 0.001 blocks per tick.
        Vec3 move = getDeltaMovement();
        return move.lengthSqr() < 1.0E-6 ? heading(1.0F) : move.normalize();
    }

    /**
     * Turns the momentum towards {@code desire}, at most {@code turnRate} radians per tick, and
     * accelerates towards {@code speed}: a body this long never snaps, it banks into its turns.
     */
    private void swim(Vec3 desire, double speed, double turnRate, double accel) {
        // A near-zero desire leaves the velocity as it is.
        if (desire.lengthSqr() < 1.0E-8) {
            return;
        }
        Vec3 heading = turn(headingNow(), desire.normalize(), turnRate);
        double pace = getDeltaMovement().length();
        // Speed moves at most accel per tick towards speed: at 0.5 with target 0.75 and accel 0.03
        // it becomes 0.53.
        pace += Mth.clamp(speed - pace, -accel, accel);
        setDeltaMovement(heading.scale(pace));
    }

    /**
     * The swim goal for a target point: flat course plus weave, and a climb towards the wanted
     * depth under the surface.
     */
    private Vec3 course(Vec3 target, double sink, double weaving) {
        // Returns a direction, not a velocity: unit horizontal steering plus a vertical climb;
        // swim normalises it.
        Vec3 neck = neck();
        Vec3 flat = new Vec3(target.x - neck.x, 0.0, target.z - neck.z);
        double distance = flat.length();
        // With the target almost straight above or below, it keeps its current horizontal heading,
        // else +x.
        Vec3 steer = distance < 1.0E-3
                ? new Vec3(headingNow().x, 0.0, headingNow().z)
                : flat.scale(1.0 / distance);
        if (steer.lengthSqr() < 1.0E-6) {
            steer = new Vec3(1.0, 0.0, 0.0);
        }
        steer = steer.normalize();
        if (weaving > 0.0) {
            // The weave adds a sideways part up to weaving times the unit steer, swinging with the
            // sine of the uuid's rate and phase.
            steer = steer.add(new Vec3(-steer.z, 0.0, steer.x).scale(
                    weaving * Math.sin(tickCount * weaveRate + weavePhase))).normalize();
        }

        // With the surface unknown, the wanted height equals the neck height, so it holds its
        // depth.
        double ground = Double.isNaN(surface) ? neck.y + sink : surface;
        double want = Mth.clamp(ground - sink,
                level().getMinBuildHeight() + 6, level().getMaxBuildHeight() - 12.0);
        // Proportional with damping: 5 blocks too low while rising 0.1 gives 0.5 - 0.06 = 0.44,
        // clamped to ±0.8.
        double climb = Mth.clamp((want - neck.y) * 0.10 - getDeltaMovement().y * 0.6, -0.8, 0.8);
        return new Vec3(steer.x, climb, steer.z);
    }

    /** Faces the direction of motion. */
    private void faceMotion() {
        // Below 0.01 blocks per tick it keeps its rotation.
        Vec3 move = getDeltaMovement();
        if (move.lengthSqr() <= 1.0E-4) {
            return;
        }
        float pitch = (float) (-Mth.atan2(move.y, move.horizontalDistance()) * Mth.RAD_TO_DEG);
        if (move.horizontalDistance() > 1.0E-3) {
            // Yaw is measured from +z, so motion along +z gives atan2 of 90° minus 90, that is 0.
            float yaw = (float) (Mth.atan2(move.z, move.x) * Mth.RAD_TO_DEG) - 90.0F;
            setYRot(yaw);
            yBodyRot = yaw;
            yHeadRot = yaw;
        }
        // Pitch is negative when moving up, clamped short of straight up or down.
        setXRot(Mth.clamp(pitch, -89.0F, 89.0F));
    }

    /** Whether it is in the air on purpose: rising or falling in a breach, or lunging. */
    public boolean airborne() {
        // Rising and arcing in a breach, or any part of a lunge; fallInAir leaves these alone.
        byte m = mode();
        return m == BREACH && phase >= 2 || m == LUNGE;
    }

    /** Falls, capped at 1.2 blocks per tick, when above the surface and not leaping. */
    private void fallInAir() {
        // Only falls when the neck is at least 1.5 blocks above the surface and not leaping:
        // 0.0675 per tick added, capped at 1.2 total speed.
        if (airborne() || Double.isNaN(surface) || depth() > -1.5) {
            return;
        }
        Vec3 after = getDeltaMovement().add(0.0, -0.0675, 0.0);
        setDeltaMovement(after.length() > 1.2 ? after.normalize().scale(1.2) : after);
    }

    // -- Kinds of motion ----------------------------------------------------------------------

    /**
     * Never drives the body into unloaded ground or past the world border.
     */
    private void steerClear(ServerLevel level) {
        // Probes 14 blocks along the heading; a point out of entity ticking range or outside the
        // world border turns it back.
        Vec3 ahead = neck().add(headingNow().scale(14.0));
        BlockPos ahead0 = BlockPos.containing(ahead);
        if (level.isPositionEntityTicking(ahead0)
                && level.getWorldBorder().isWithinBounds(ahead0)) {
            return;
        }
        // Aims at the reversed horizontal motion and turns 0.2 radian a tick towards it, keeping
        // its speed.
        Vec3 away = new Vec3(-getDeltaMovement().x, getDeltaMovement().y, -getDeltaMovement().z);
        setDeltaMovement(turn(headingNow(),
                away.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : away.normalize(), 0.2)
                .scale(getDeltaMovement().length()));
        // The wander point likely lay that way, so roam picks another.
        wander = null;
    }

    /**
     * Wanders between far points at depth; any quarry moves it to notice.
     */
    private void roam(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null) {
            notice(level, target);
            return;
        }
        open(false);

        // A new point when none is set, after 600 ticks, or within 12 blocks: 70 to 160 blocks
        // away in a random direction.
        if (wander == null || ++wanderTicks > 600
                || Math.hypot(wander.x - getX(), wander.z - getZ()) < 12.0) {
            double angle = random.nextDouble() * Math.PI * 2;
            double distance = 70.0 + random.nextDouble() * 90.0;
            wander = position().add(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
            wanderTicks = 0;
            // Now and then, with a player around, it ploughs just under the surface instead.
            if (random.nextDouble() < 0.22 && level.getNearestPlayer(this, 180.0) != null) {
                mode(PLOW);
                return;
            }
        }
        // Depth swings between 11 and 19 blocks, one cycle about every 1571 ticks.
        double sink = ROAM_DEPTH + 4.0 * Math.sin(tickCount * 0.004 + depthPhase);
        swim(course(wander, sink, weave), ROAM_SPEED, 0.045, 0.02);
    }

    /**
     * Something came close: warns the players nearby and, if shallow enough, breaches for a roar;
     * then hunts.
     */
    private void notice(ServerLevel level, LivingEntity target) {
        // Warns players within 120 blocks at most once per SIGN_COOLDOWN, then hunts.
        Guard.run(FEATURE + " (stomach)", () -> DevourerStomach.prepare(this));
        if (signReady == 0) {
            signReady = SIGN_COOLDOWN;
            for (ServerPlayer player : level.players()) {
                if (player.distanceToSqr(this) < 14400.0) {
                    player.displayClientMessage(
                            Component.translatable("arcana.regolith_devourer.sign"), true);
                    player.playNotifySound(SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 0.9F, 0.35F);
                }
            }
            // Shallow enough: come up for a warning roar.
            if (depth() < 30.0) {
                startBreach(level, neck(), true);
                return;
            }
        }
        mode(HUNT);
    }

    /**
     * Circles below at hunting depth and chooses between ploughing, lunging and breaching.
     */
    private void hunt(ServerLevel level, @Nullable LivingEntity target) {
        open(false);
        if (target == null) {
            mode(ROAM);
            return;
        }
        Vec3 quarry = target.position();
        double horizontal = Math.hypot(quarry.x - getX(), quarry.z - getZ());

        // Only after 40 ticks in this mode, so a fresh hunt does not flip back to ploughing at
        // once.
        if (horizontal > PLOW_FROM && modeTicks > 40) {
            mode(PLOW); // too far: plough after it
            return;
        }

        if (attackReady == 0 && modeTicks > 20) {
            Vec3 toward = new Vec3(quarry.x - getX(), 0.0, quarry.z - getZ());
            Vec3 facing = new Vec3(headingNow().x, 0.0, headingNow().z);
            // The quarry counts as ahead within about 37° of the facing (dot above 0.8).
            boolean ahead = toward.lengthSqr() > 1.0E-4 && facing.lengthSqr() > 1.0E-4
                    && toward.normalize().dot(facing.normalize()) > 0.8;

            // Inside the lunge window and ahead, there is a 3% chance each tick to lunge.
            if (horizontal >= LUNGE_FROM && horizontal <= LUNGE_TO && ahead && random.nextFloat() < 0.03) {
                startLunge();
                return;
            }
            if (horizontal <= BREACH_RANGE) {
                // The emergence point leads a moving quarry.
                Vec3 moving = new Vec3(target.getX() - target.xo, 0.0, target.getZ() - target.zo);
                startBreach(level, quarry.add(moving.scale(
                        Math.min(20.0, 8.0 / Math.max(0.05, moving.length())))), false);
                return;
            }
        }
        swim(course(quarry, HUNT_DEPTH, weave * 0.6), HUNT_SPEED, 0.07, 0.03);
    }

    /**
     * Rides 1.6 blocks under the surface; without a quarry it drifts along the wander point and
     * returns to roaming.
     */
    private void plough(ServerLevel level, @Nullable LivingEntity target) {
        if (target == null) {
            open(false);
            // The limit is redrawn each tick from 160, 200, 240 or 280, so it ends at a random
            // tick in that range and surely after 280.
            if (wander == null || modeTicks > 160 + random.nextInt(4) * 40) {
                mode(ROAM);
                return;
            }
            swim(course(wander, PLOW_DEPTH, weave * 0.7), PLOW_SPEED * 0.8, 0.045, 0.025);
            return;
        }
        Vec3 quarry = target.position();
        double horizontal = Math.hypot(quarry.x - getX(), quarry.z - getZ());

        Vec3 toward = new Vec3(quarry.x - getX(), 0.0, quarry.z - getZ());
        boolean ahead = toward.lengthSqr() > 1.0E-4
                && toward.normalize().dot(new Vec3(headingNow().x, 0.0, headingNow().z).normalize()) > 0.85;
        // Opens the jaws within 16 blocks while the quarry is within about 32° of the heading.
        open(horizontal < 16.0 && ahead);

        // Within 26 blocks with closed jaws and the attack ready, it drops back to hunting, which
        // breaches within 22.
        if (horizontal < 26.0 && attackReady == 0 && !open()) {
            mode(HUNT);
            return;
        }
        // Within 8 blocks but not ahead means it passed the quarry, so it dives to turn round.
        if (horizontal < 8.0 && !ahead) {
            mode(DIVE); // went past it
            return;
        }
        swim(course(quarry, PLOW_DEPTH, weave * 0.4), PLOW_SPEED, 0.05, 0.03);
    }

    // -- Breach and lunge ---------------------------------------------------------------------

    private void startBreach(ServerLevel level, Vec3 at, boolean roar) {
        // mode resets the phase first; phase at the end then picks SINK or, for a roar, straight
        // to WARN.
        mode(BREACH);
        roarOnly = roar;
        erupted = false;
        swallowedAny = false;
        roared = false;
        over = null;
        funnelTops = null;
        double surfaceY = groundNear(at.x, at.z);
        // The spot's height is the median of the ground around it, or the tracked surface when
        // none is loaded.
        spot = new Vec3(at.x, Double.isNaN(surfaceY) ? surface : surfaceY, at.z);
        spotSurface = spot.y;
        phase(roar ? WARN : SINK);
    }

    /** Horizontal direction of the leap: towards the target, else along the motion, else random. */
    private Vec3 overDirection(@Nullable LivingEntity target) {
        // Only towards a target more than 4 blocks from the spot, horizontally.
        if (target != null && spot != null) {
            Vec3 to = new Vec3(target.getX() - spot.x, 0.0, target.getZ() - spot.z);
            if (to.lengthSqr() > 16.0) {
                return to.normalize();
            }
        }
        Vec3 flat = new Vec3(getDeltaMovement().x, 0.0, getDeltaMovement().z);
        if (flat.lengthSqr() > 1.0E-3) {
            return flat.normalize();
        }
        double angle = random.nextDouble() * Math.PI * 2;
        return new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
    }

    /** The launch velocity of a breach. */
    private Vec3 breachLaunch() {
        // Vertical speed that peaks at the wanted height under GRAVITY: sqrt(2 × 0.045 × 18) ≈
        // 1.27 for a breach, ≈ 0.99 for a roar.
        double vy = Math.sqrt(2.0 * GRAVITY * (roarOnly ? ROAR_HEIGHT : RISE_HEIGHT));
        double side = roarOnly ? ROAR_OVER : OVER;
        return new Vec3(over.x * side, vy, over.z * side);
    }

    /**
     * Runs the breach in phases: sink under the spot, warn, rise out through it, arc through the
     * air and land into a dive.
     */
    private void breach(ServerLevel level, @Nullable LivingEntity target) {
        if (spot == null) {
            mode(target == null ? ROAM : HUNT);
            return;
        }
        Vec3 neck = neck();
        switch (phase) {
            case 0 -> {
                open(false);
                // Aims BREACH_DEPTH below the spot's surface.
                Vec3 under = new Vec3(spot.x, spotSurface - BREACH_DEPTH, spot.z);
                Vec3 to = under.subtract(neck);
                swim(to, SINK_SPEED, 0.10, 0.05);
                double flat = Math.hypot(to.x, to.z);
                // Done when within 3.5 blocks horizontally and 6 vertically, or after 70 ticks
                // whatever the distance.
                if ((flat < 3.5 && Math.abs(to.y) < 6.0) || phaseTicks > 70) {
                    // Emerge where it actually is if it did not get close to the spot.
                    if (flat > 6.0) {
                        // More than 6 blocks short, the spot moves over the neck.
                        spot = new Vec3(neck.x, groundNear(neck.x, neck.z), neck.z);
                    }
                    // A spot over unloaded ground falls back to the tracked surface.
                    spotSurface = Double.isNaN(spot.y) ? surface : spot.y;
                    spot = new Vec3(spot.x, spotSurface, spot.z);
                    phase(WARN);
                }
            }
            case 1 -> {
                int length = roarOnly ? 14 : WARN_TICKS;
                // On the first warning tick: picks the leap direction, starts effects and sounds,
                // and warns players close enough to the spot.
                if (phaseTicks == 1) {
                    over = overDirection(target);
                    DevourerEffects.effect(level, 1,
                            spot, roarOnly ? 4.0 : 7.5, length + 4, getLookAngle());
                    level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.WARDEN_DIG,
                            SoundSource.HOSTILE, 4.0F, 0.40F);
                    level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.ROOTED_DIRT_BREAK,
                            SoundSource.HOSTILE, 3.0F, 0.35F);
                    if (!roarOnly) {
                        for (ServerPlayer player : level.players()) {
                            // Within 13.5 blocks horizontally and 10 vertically of the spot.
                            if (Math.hypot(player.getX() - spot.x, player.getZ() - spot.z) < BREACH_RANGE - 8.5
                                    && Math.abs(player.getY() - spot.y) < 10.0) {
                                player.displayClientMessage(
                                        Component.translatable("arcana.regolith_devourer.sinking"), true);
                            }
                        }
                    }
                }
                // A dig sound every 10 ticks, its pitch rising 0.004 per tick.
                if (phaseTicks % 10 == 5) {
                    level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.WARDEN_DIG,
                            SoundSource.HOSTILE, 4.0F, 0.45F + phaseTicks * 0.004F);
                }
                // Creeps up at 0.15 a tick while pulling over the spot and leaning a quarter
                // towards the leap direction.
                Vec3 under = new Vec3(spot.x - neck.x, 0.0, spot.z - neck.z).scale(0.15);
                Vec3 lean = over == null ? Vec3.ZERO : over.scale(0.25);
                swim(new Vec3(under.x + lean.x, 1.0, under.z + lean.z), 0.15, 0.12, 0.08);
                if (!roarOnly) {
                    // The funnel deepens as the warning goes, from 0 to 1 over its length.
                    sink(level, phaseTicks / (double) length);
                }
                if (phaseTicks >= length) {
                    if (over == null) {
                        over = overDirection(target);
                    }
                    phase(RISE);
                    // A real breach rises with open jaws; a roar keeps them shut.
                    open(!roarOnly);
                }
            }
            case 2 -> {
                Vec3 launch = breachLaunch();
                Vec3 mouth = mouth();
                // While below the surface, steer horizontally at the aim point, capped at 0.6;
                // vertical speed stays that of the launch.
                Vec3 want = launch;
                // Blocks the mouth still has to climb; below the surface it steers across so as to
                // reach the aim by then.
                double left = spotSurface - mouth.y;
                if (left > 0.0) {
                    Vec3 aim = spot;
                    if (target != null && !roarOnly
                            && Math.hypot(target.getX() - spot.x, target.getZ() - spot.z) < BREACH_RANGE - 10.5) {
                        aim = target.position();
                    }
                    // Ticks left at launch speed: 20 blocks at 1.27 is about 15.7 ticks, so an aim
                    // 8 blocks off needs about 0.51 a tick, under the 0.6 cap.
                    double time = Math.max(1.0, left / launch.y);
                    Vec3 across = new Vec3((aim.x - mouth.x) / time, 0.0, (aim.z - mouth.z) / time);
                    if (across.length() > 0.6) {
                        across = across.normalize().scale(0.6);
                    }
                    want = new Vec3(across.x, launch.y, across.z);
                }
                // The full launch speed is about 1.32 for a breach (0.36 across, 1.27 up).
                swim(want, launch.length(), 0.06, 0.09);

                if (!erupted && mouth.y >= spotSurface - 1.0) {
                    erupt(level);
                }
                // Once the neck is at the surface, or after 80 ticks, it erupts if it has not yet,
                // keeps at least 70% of the launch climb and starts the arc.
                if (neck.y >= spotSurface - 0.5 || phaseTicks > 80) {
                    if (!erupted) {
                        erupt(level);
                    }
                    Vec3 v = getDeltaMovement();
                    if (v.y < launch.y * 0.7) {
                        setDeltaMovement(v.x, launch.y * 0.7, v.z);
                    }
                    phase(ARC);
                }
            }
            case 3 -> {
                // Falls at GRAVITY per tick; a real breach bends its horizontal path 0.01 radian a
                // tick towards the target.
                Vec3 v = getDeltaMovement().add(0.0, -GRAVITY, 0.0);
                if (target != null && !roarOnly) {
                    v = bendToward(v, target, neck, 0.01);
                }
                setDeltaMovement(v);
                // Snaps shut near the top, once the climb drops below 0.3.
                if (open() && v.y < 0.3) {
                    snap();
                }
                // Roars once while falling, for a roar or for a breach that caught nothing.
                if (!roared && v.y < -0.1 && (roarOnly || !swallowedAny)) {
                    roared = true;
                    roar(level);
                }
                double below = groundBelow(level, neck);
                // Lands when falling with the neck more than a block below the ground, or after
                // 160 ticks.
                if (v.y < 0.0 && !Double.isNaN(below) && neck.y < below - 1.0 || phaseTicks > 160) {
                    Vec3 landing = new Vec3(neck.x, Double.isNaN(below) ? neck.y : below, neck.z);
                    DevourerEffects.effect(level, 3, landing, 6.0, 30, v);
                    DevourerEffects.effect(level, 4, landing, 40.0, 18, v);
                    level.playSound(null, neck.x, neck.y, neck.z, SoundEvents.WARDEN_DIG,
                            SoundSource.HOSTILE, 4.0F, 0.5F);
                    attackReady = ATTACK_COOLDOWN + random.nextInt(60);
                    mode(DIVE);
                }
            }
            default -> mode(HUNT);
        }
    }

    /** Ground under the point: the heightmap or the tracked surface, whichever is higher. */
    private double groundBelow(ServerLevel level, Vec3 at) {
        // The higher of the heightmap and the tracked surface; either alone if the other is NaN,
        // NaN if both are.
        double under = height(level, at.x, at.z);
        return Double.isNaN(under) ? surface : Double.isNaN(surface) ? under : Math.max(under, surface);
    }

    /** Steers a flight's horizontal motion at the quarry, at most {@code radians}/tick. */
    private static Vec3 bendToward(Vec3 v, LivingEntity target, Vec3 from, double radians) {
        // Leaves the velocity alone when barely moving horizontally or within 2 blocks of the
        // target.
        Vec3 horizontal = new Vec3(v.x, 0.0, v.z);
        Vec3 toward = new Vec3(target.getX() - from.x, 0.0, target.getZ() - from.z);
        if (horizontal.lengthSqr() < 1.0E-4 || toward.lengthSqr() < 4.0) {
            return v;
        }
        Vec3 bent = turn(horizontal.normalize(), toward.normalize(), radians).scale(horizontal.length());
        return new Vec3(bent.x, v.y, bent.z);
    }

    /** Carves a sinking funnel around the emergence point and pulls what stands on it inwards. */
    private void sink(ServerLevel level, double progress) {
        // Carves at most 40 blocks per tick and does nothing where mob griefing is not allowed for
        // it.
        if (!EventHooks.canEntityGrief(level, this)) {
            return;
        }
        if (funnelTops == null) {
            funnelTops = new HashMap<>();
        }
        // Full 4.5-block depth once progress reaches about 0.87.
        double deepest = 4.5 * Math.min(1.0, progress * 1.15);
        int r = (int) Math.ceil(FUNNEL);
        int eaten = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r && eaten < 40; dx++) {
            for (int dz = -r; dz <= r && eaten < 40; dz++) {
                double horizontal = Math.sqrt(dx * dx + dz * dz);
                if (horizontal > FUNNEL) {
                    continue;
                }
                int x = Mth.floor(spot.x) + dx;
                int z = Mth.floor(spot.z) + dz;
                // Packs the block column into one long, used only as a map key.
                long key = ChunkPos.asLong(x, z);
                Integer top = funnelTops.get(key);
                if (top == null) {
                    double h = height(level, x, z);
                    if (Double.isNaN(h)) {
                        continue; // never carves into unloaded columns
                    }
                    top = (int) h;
                    funnelTops.put(key, top);
                }
                double edge = horizontal / FUNNEL;
                // Depth falls off with the square of the distance: halfway out at progress 0.5 it
                // is 2.59 × 0.25 × (0.85 + 0.3 × rough), about 0.65 when rough gives 0.5, so 1
                // block.
                int floor = top - (int) Math.round(
                        deepest * (1.0 - edge) * (1.0 - edge)
                                * (0.85 + 0.3 * DevourerCarving.rough(x, top, z)));
                for (int y = top - 1; y >= floor && eaten < 40; y--) {
                    pos.set(x, y, z);
                    if (DevourerCarving.eatOne(level, pos, true)) {
                        eaten++;
                    }
                }
            }
        }
        // What stands over the funnel slides towards its centre.
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(spot, spot).inflate(FUNNEL, 5.0, FUNNEL), this::prey)) {
            Vec3 to = new Vec3(spot.x - living.getX(), 0.0, spot.z - living.getZ());
            double distance = to.length();
            if (distance > FUNNEL || distance < 0.3 || !living.onGround()) {
                continue;
            }
            // Pull grows towards the centre: at 3.75 blocks it is 0.07 × 0.5 = 0.035 per tick
            // inwards, plus a small downward push.
            Vec3 pull = to.scale(0.07 * (1.0 - distance / FUNNEL) / distance);
            living.setDeltaMovement(living.getDeltaMovement().add(pull.x, -0.02, pull.z));
            living.hurtMarked = true;
        }
    }

    /** The surface bursts: effects and sounds, and for a real breach damage and knockback around. */
    private void erupt(ServerLevel level) {
        // Every breach gets the burst and sounds; only a real one hurts and throws what stands
        // around.
        erupted = true;
        double size = roarOnly ? 6.0 : 10.0;
        DevourerEffects.effect(level, 2, spot, size, 60, new Vec3(0, 1, 0));
        DevourerEffects.effect(level, 4, spot,
                roarOnly ? 50.0 : 70.0, 30, new Vec3(0, 1, 0));
        level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.WARDEN_EMERGE,
                SoundSource.HOSTILE, 5.0F, 0.55F);
        level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 4.0F, 0.45F);
        level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.RAVAGER_ROAR,
                SoundSource.HOSTILE, 4.0F, 0.35F);
        if (roarOnly) {
            return;
        }
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(spot, spot).inflate(ERUPTION_REACH, 8.0, ERUPTION_REACH), this::prey)) {
            double horizontal = Math.hypot(living.getX() - spot.x, living.getZ() - spot.z);
            // Only between MAW and ERUPTION_REACH; the maw deals with what is closer.
            if (horizontal > ERUPTION_REACH || horizontal < MAW) {
                continue;
            }
            Vec3 away = new Vec3(living.getX() - spot.x, 0.0, living.getZ() - spot.z).normalize();
            living.hurt(damageSources().mobAttack(this), ERUPTION);
            // Throw falls off with distance: at 4.4 blocks the strength is 0.76, at 11 it is 0.4,
            // plus 0.65 of it and 0.2 upwards.
            double strength = 1.0 - horizontal / ERUPTION_REACH * 0.6;
            living.setDeltaMovement(living.getDeltaMovement()
                    .add(away.x * strength, 0.65 * strength + 0.2, away.z * strength));
            living.hurtMarked = true;
        }
    }

    // -- Lunge --------------------------------------------------------------------------------

    private void startLunge() {
        // Starts at phase 0, climbing; swallowedAny decides the delayed growl.
        mode(LUNGE);
        swallowedAny = false;
    }

    /** Horizontal unit towards the target; the current heading if it is on the target. */
    private Vec3 toward(LivingEntity target, Vec3 neck) {
        // Within a block of the target it keeps its own heading, else +x.
        Vec3 to = new Vec3(target.getX() - neck.x, 0.0, target.getZ() - neck.z);
        if (to.lengthSqr() < 1.0) {
            to = new Vec3(headingNow().x, 0.0, headingNow().z);
        }
        return to.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : to.normalize();
    }

    /** Initial velocity aimed to meet the quarry at half its height. */
    private Vec3 lungeLaunch(LivingEntity target, Vec3 neck) {
        // Solves the rise under gravity over the flight time: 38 blocks away gives max(10, 38 /
        // 0.85) ≈ 44.7 ticks, and a 0.9 rise needs (0.9 + 0.0225 × 44.7²) / 44.7 ≈ 1.03, within
        // 0.6 to 1.4.
        Vec3 dir = toward(target, neck);
        double horizontal = Math.hypot(target.getX() - neck.x, target.getZ() - neck.z);
        double time = Math.max(10.0, horizontal / LUNGE_SIDE);
        double from = Double.isNaN(surface) ? neck.y : Math.max(neck.y, surface);
        double rise = target.getY() + target.getBbHeight() * 0.5 - from;
        double vy = Mth.clamp((rise + GRAVITY / 2.0 * time * time) / time, 0.6, 1.4);
        return new Vec3(dir.x * LUNGE_SIDE, vy, dir.z * LUNGE_SIDE);
    }

    /**
     * Climbs at the quarry until it breaks the surface, then flies a ballistic arc with open jaws
     * and dives.
     */
    private void lunge(ServerLevel level, @Nullable LivingEntity target) {
        Vec3 neck = neck();
        if (phase == 0) {
            if (target == null) {
                mode(DIVE);
                return;
            }
            Vec3 dir = toward(target, neck);
            Vec3 climb = new Vec3(dir.x * 0.85, 1.0, dir.z * 0.85);
            swim(climb, climb.length(), 0.1, 0.08);
            // Launches on reaching half a block under the surface; with the surface unknown it
            // never does and dives after 80 ticks.
            if (!Double.isNaN(surface) && neck.y >= surface - 0.5) {
                Vec3 launch = lungeLaunch(target, neck);
                setDeltaMovement(launch);
                phase(1);
                open(true);
                DevourerEffects.effect(level, 2,
                        new Vec3(neck.x, surface, neck.z), 6.0, 50, launch);
                DevourerEffects.effect(level, 4,
                        new Vec3(neck.x, surface, neck.z), 50.0, 24, launch);
                level.playSound(null, neck.x, neck.y, neck.z, SoundEvents.WARDEN_EMERGE,
                        SoundSource.HOSTILE, 4.0F, 0.7F);
                level.playSound(null, neck.x, neck.y, neck.z, SoundEvents.RAVAGER_ROAR,
                        SoundSource.HOSTILE, 4.0F, 0.45F);
            }
            if (phaseTicks > 80) {
                mode(DIVE);
            }
            return;
        }

        // In flight, falls at GRAVITY and bends 0.015 radian a tick towards the target.
        Vec3 v = getDeltaMovement().add(0.0, -GRAVITY, 0.0);
        if (target != null) {
            v = bendToward(v, target, neck, 0.015);
        }
        setDeltaMovement(v);
        double below = groundBelow(level, neck);
        // Lands after 4 ticks once falling with the neck 1.5 blocks below the ground, or after 120
        // ticks whatever happens.
        if (phaseTicks > 4 && v.y < 0.0 && !Double.isNaN(below) && neck.y < below - 1.5
                || phaseTicks > 120) {
            if (open()) {
                snap();
            }
            DevourerEffects.effect(level, 3,
                    new Vec3(neck.x, Double.isNaN(below) ? neck.y : below, neck.z), 5.0, 30, v);
            level.playSound(null, neck.x, neck.y, neck.z, SoundEvents.WARDEN_DIG,
                    SoundSource.HOSTILE, 4.0F, 0.55F);
            // A lunge that caught nothing growls 20 ticks later, from dive.
            if (!swallowedAny) {
                roarLater = 20;
            }
            attackReady = ATTACK_COOLDOWN + random.nextInt(60);
            mode(DIVE);
        }
    }

    /**
     * Goes 10 blocks under; for its first 16 ticks it holds a course 20 blocks ahead, then swims
     * at the quarry, and after 40 ticks hunts or roams.
     */
    private void dive(@Nullable LivingEntity target) {
        open(false);
        Vec3 heading = headingNow();
        Vec3 goal = target != null && modeTicks > 16
                ? target.position()
                : neck().add(heading.x * 20.0, 0.0, heading.z * 20.0);
        swim(course(goal, 10.0, weave * 0.5), HUNT_SPEED, 0.06, 0.04);
        // Counts roarLater down and growls on the tick it reaches 0.
        if (roarLater > 0 && --roarLater == 0 && level() instanceof ServerLevel sl) {
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_GROWL,
                    SoundSource.HOSTILE, 3.0F, 0.4F);
        }
        if (modeTicks > 40) {
            mode(target != null ? HUNT : ROAM);
        }
    }

    /**
     * Sinks away and removes itself after 120 ticks or once 40 blocks deep.
     */
    private void leave() {
        open(false);
        Vec3 heading = headingNow();
        swim(new Vec3(heading.x, -0.6, heading.z), ROAM_SPEED, 0.05, 0.03);
        if (modeTicks > 120 || depth() > 40.0) {
            discard();
        }
    }

    // -- Biting and carving -------------------------------------------------------------------

    private void snap() {
        // Closes the jaws and tells clients to play the snap.
        open(false);
        level().broadcastEntityEvent(this, SNAP_EVENT);
        playSound(SoundEvents.EVOKER_FANGS_ATTACK, 4.0F, 0.35F);
        playSound(SoundEvents.RAVAGER_ATTACK, 4.0F, 0.4F);
    }

    private void roar(ServerLevel level) {
        level.broadcastEntityEvent(this, ROAR_EVENT);
        Vec3 at = neck();
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ENDER_DRAGON_GROWL,
                SoundSource.HOSTILE, 6.0F, 0.35F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.RAVAGER_ROAR,
                SoundSource.HOSTILE, 6.0F, 0.30F);
        DevourerEffects.effect(level, 4, at, 60.0,
                34, new Vec3(0, 1, 0));
    }

    /** The open maw: swallows what it can, bites what it cannot, and takes in items. */
    private void devour(ServerLevel level) {
        // Checks the box around the mouth, then the centre distance, allowing for half the
        // entity's width.
        Vec3 mouth = mouth();
        AABB box = new AABB(mouth, mouth).inflate(MAW + 2.0);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, box, this::prey)) {
            if (living.getBoundingBox().getCenter().distanceTo(mouth) > MAW + living.getBbWidth() * 0.5) {
                continue;
            }
            // Whatever can be swallowed is never bitten, even if the swallow fails.
            if (DevourerStomach.swallowable(living)) {
                if (DevourerStomach.swallow(this, living)) {
                    swallowedAny = true;
                }
                continue;
            }
            // Others are bitten, one bite across all of them per cooldown.
            if (biteReady == 0) {
                biteReady = BITE_COOLDOWN;
                if (doHurtTarget(living)) {
                    playSound(SoundEvents.EVOKER_FANGS_ATTACK, 3.0F, 0.4F);
                }
            }
        }
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box,
                i -> i.isAlive() && i.position().distanceTo(mouth) < MAW)) {
            DevourerStomach.swallowItem(this, item);
        }
    }

    /** Body segments above ground hurt and knock aside what they touch. */
    private void crush(ServerLevel level) {
        // Skips the head and maw; only body segments crush.
        for (int i = 2; i < parts.length; i++) {
            DevourerPart part = parts[i];
            AABB box = part.getBoundingBox();
            Vec3 centre = box.getCenter();
            // Buried means the centre lies more than half the part's height under the heightmap;
            // over unloaded ground the comparison with NaN is false, so the segment still crushes.
            if (centre.y < height(level, centre.x, centre.z) - part.getBbHeight() * 0.5) {
                continue; // buried segments crush nothing
            }
            for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, box.inflate(0.3), this::prey)) {
                // Spares what is still within the later half of its hurt cooldown.
                if (living.invulnerableTime > 10) {
                    continue; // still protected from a recent hit
                }
                Vec3 away = living.position().subtract(centre);
                away = new Vec3(away.x, 0.0, away.z);
                away = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : away.normalize();
                if (living.hurt(damageSources().mobAttack(this), CRUSH)) {
                    living.setDeltaMovement(living.getDeltaMovement().add(away.x * 0.7, 0.45, away.z * 0.7));
                    living.hurtMarked = true;
                }
            }
        }
    }

    /**
     * Carves out what the head passes through: a scoop ahead of the neck, wider while bursting out
     * of the ground, and a narrower one at the maw.
     */
    private void eat(ServerLevel level) {
        // Where mob griefing is not allowed for it, nothing is carved and the previous scoop is
        // forgotten.
        if (!EventHooks.canEntityGrief(level, this)) {
            lastEaten = null;
            return;
        }
        Vec3 heading = headingNow();
        Vec3 centre = neck().add(heading.scale(4.25));
        // Bursting means rising in a breach, or climbing in a lunge (phase 0).
        boolean bursting = mode() == BREACH && phase == RISE || mode() == LUNGE && phase == SINK;
        double radius = bursting && Math.abs(neck().y - spotSurfaceOr(neck())) < 9.0
                ? BURST_EAT : EAT;
        DevourerCarving.eat(level, this, centre, lastEaten, radius);
        // The maw scoop; the previous centre plus 4.75 along the heading lands near last tick's
        // maw.
        DevourerCarving.eat(level, this, neck().add(heading.scale(MAW_AHEAD)),
                lastEaten == null ? null : lastEaten.add(heading.scale(4.75)), 2.6);
        lastEaten = centre;
    }

    /**
     * The breach spot's surface once a spot has been set, else the tracked surface.
     */
    private double spotSurfaceOr(Vec3 at) {
        return spot == null ? surface : spotSurface;
    }

    // -- Presence -----------------------------------------------------------------------------

    /** The rumble rides under the sand: louder the shallower it swims. */
    private void rumble(ServerLevel level) {
        // Silent unless moving at 0.2 or more between 2 above and 14 below the surface.
        double depth = depth();
        double speed = getDeltaMovement().length();
        if (speed < 0.2 || depth > 14.0 || depth < -2.0) {
            return;
        }
        if (tickCount % 9 == 0) {
            Vec3 at = neck();
            // 2.5 at the surface or above, falling to about 0.31 at 14 deep; the sand sound joins
            // every 27th tick.
            float loud = (float) (2.5 * (1.0 - Math.max(0.0, depth) / 16.0));
            level.playSound(null, at.x, Double.isNaN(surface) ? at.y : surface, at.z,
                    SoundEvents.WARDEN_DIG, SoundSource.HOSTILE, loud, 0.45F + random.nextFloat() * 0.15F);
            if (tickCount % 27 == 0) {
                level.playSound(null, at.x, Double.isNaN(surface) ? at.y : surface, at.z,
                        SoundEvents.SAND_BREAK, SoundSource.HOSTILE, loud * 1.2F, 0.5F);
            }
        }
    }

    // -- Damage -------------------------------------------------------------------------------

    boolean hurtPart(DevourerPart part, DamageSource source, float amount) {
        // Damage on a part is scaled by that part's damageScale.
        return hurt(source, amount * part.damageScale);
    }

    /**
     * Clears the hurt cooldown first, so a heart hit always lands, at three times its amount.
     */
    boolean hurtFromHeart(DamageSource source, float amount) {
        if (!isAlive()) {
            return false;
        }
        invulnerableTime = 0;
        return hurt(source, amount * HEART_FACTOR);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // A living prey that hurts it becomes its target, if it has none.
        boolean hurt = super.hurt(source, amount);
        if (hurt && source.getEntity() instanceof LivingEntity living
                && living != this && prey(living) && living.level() == level() && getTarget() == null) {
            setTarget(living);
        }
        return hurt;
    }

    @Override
    public void die(DamageSource source) {
        // Records only the first death, so repeated calls keep the first source.
        boolean first = !isRemoved() && !dead;
        super.die(source);
        if (first && level() instanceof ServerLevel) {
            death = source;
            open(false);
            bar.setProgress(0.0F);
        }
    }

    /**
     * Vanilla drops at death are held back; spitAll drops them later from the mouth.
     */
    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // Loot leaves through the mouth in spitAll, during the death sequence.
        this.death = source;
    }

    private void spitAll(ServerLevel level) {
        if (lootDropped) {
            return;
        }
        // Set first so later calls from tickDeath or remove return at once.
        lootDropped = true;
        Vec3 mouth = mouth();
        Vec3 forward = headingNow();
        level.broadcastEntityEvent(this, SPIT_EVENT);
        level.playSound(null, mouth.x, mouth.y, mouth.z, SoundEvents.PLAYER_BURP,
                SoundSource.HOSTILE, 5.0F, 0.3F);
        level.playSound(null, mouth.x, mouth.y, mouth.z, SoundEvents.SLIME_SQUISH,
                SoundSource.HOSTILE, 4.0F, 0.4F);
        DevourerStomach.release(this, mouth, forward);

        if (death != null) {
            Vec3 actual = position();
            // Drops are made with the body moved to the mouth, then it is put back.
            setPos(mouth.x, mouth.y - 0.5, mouth.z);
            // Keep a player kill credited so player-only drops still come out this late.
            if (lastHurtByPlayer != null) {
                // Keeps the player kill counted for loot that needs one.
                lastHurtByPlayerTime = 100;
            }
            Guard.run(FEATURE + " (drops)", () -> super.dropAllDeathLoot(level, death));
            setPos(actual);

            AABB near = new AABB(mouth, mouth).inflate(2.5);
            // Only things just created at the mouth, age 1 or less, are flung forward with some
            // scatter.
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, near, i -> i.getAge() <= 1)) {
                item.setDeltaMovement(forward.scale(0.10).add(
                        (random.nextDouble() - 0.5) * 0.16, 0.08 + random.nextDouble() * 0.14,
                        (random.nextDouble() - 0.5) * 0.16));
            }
            for (ExperienceOrb orb : level.getEntitiesOfClass(ExperienceOrb.class, near,
                    o -> o.tickCount <= 1)) {
                orb.setDeltaMovement(forward.scale(0.08).add(
                        (random.nextDouble() - 0.5) * 0.12, 0.10, (random.nextDouble() - 0.5) * 0.12));
            }
        }
    }

    @Override
    protected void tickDeath() {
        // Server side only, under its own guard; the vanilla death removal is replaced by this
        // longer sequence.
        this.deathTime++;
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        Guard.run(FEATURE + " (death)", () -> {
            Vec3 neck = neck();
            double ground = groundBelow(level, neck);
            // Where no ground is known, the neck itself counts as ground.
            if (Double.isNaN(ground)) {
                ground = neck.y;
            }
            if (deathTime % 10 == 1 && DevourerStomach.occupied(this)) {
                keepLoaded(level);
            }
            Vec3 facing = new Vec3(headingNow().x, 0.0, headingNow().z);
            facing = facing.lengthSqr() < 1.0E-4
                    ? Vec3.directionFromRotation(0.0F, getYRot())
                    : facing.normalize();
            // Climbs out of the ground, heaves up, spits out its loot and falls to slump.
            Vec3 heave = new Vec3(facing.x * 0.3, Math.sqrt(0.972), facing.z * 0.3);
            switch (dying) {
                case CLIMB -> {
                    // While still 0.5 below ground and under 60 ticks, it turns up towards the
                    // heave and carves its way.
                    if (neck.y < ground - 0.5 && deathTime < 60) {
                        Vec3 heading = turn(headingNow(), heave.normalize(), 0.10);
                        double pace = getDeltaMovement().length();
                        pace += Mth.clamp(heave.length() - pace, -0.08, 0.08);
                        setDeltaMovement(heading.scale(pace));
                        eatOnDeath(level);
                        break;
                    }
                    // Near the ground and climbing slower than 60% of the heave, it is thrown up
                    // at that velocity.
                    if (neck.y < ground + 2.0 && getDeltaMovement().y < heave.y * 0.6) {
                        setDeltaMovement(heave);
                    }
                    dying = FLIGHT;
                }
                case FLIGHT -> {
                    // Falls at 1.2 × GRAVITY, 0.054 per tick.
                    Vec3 v = getDeltaMovement().add(0.0, -GRAVITY * 1.2, 0.0);
                    setDeltaMovement(v);
                    // Spits at the top of the heave, once the climb ends.
                    if (!lootDropped && v.y <= 0.0) {
                        spitAll(level);
                    }
                    // Slumps on reaching 1.2 blocks above ground while falling, or at deathTime
                    // 121 or more, spitting first if it has not.
                    if (v.y < 0.0 && neck.y <= ground + 1.2 || deathTime > 120) {
                        if (!lootDropped) {
                            spitAll(level);
                        }
                        dying = 2;
                        entityData.set(SLUMPED, true);
                        setDeltaMovement(Vec3.ZERO);
                        Vec3 landing = new Vec3(neck.x, ground, neck.z);
                        DevourerEffects.effect(level, 3, landing, 7.0, 34, facing);
                        DevourerEffects.effect(level, 4, landing, 50.0, 20, facing);
                        level.playSound(null, neck.x, ground, neck.z, SoundEvents.GENERIC_EXPLODE.value(),
                                SoundSource.HOSTILE, 3.0F, 0.4F);
                    }
                }
                default -> setDeltaMovement(Vec3.ZERO);
            }
            faceMotion();
            // The body crumbles at tick 110 and is removed at DEATH_TICKS.
            if (deathTime == 110) {
                DevourerEffects.crumble(level, joints(neck()), 46);
                level.playSound(null, neck.x, neck.y, neck.z, SoundEvents.SAND_BREAK,
                        SoundSource.HOSTILE, 4.0F, 0.4F);
            }
            if (deathTime >= DEATH_TICKS && !isRemoved()) {
                level.broadcastEntityEvent(this, (byte) 60); // the vanilla death smoke
                remove(RemovalReason.KILLED);
            }
        });
    }

    /** The dying body still carves what it climbs through. */
    private void eatOnDeath(ServerLevel level) {
        // Carves like eat, but only the neck scoop.
        if (!EventHooks.canEntityGrief(level, this)) {
            return;
        }
        Vec3 centre = neck().add(headingNow().scale(4.25));
        DevourerCarving.eat(level, this, centre, lastEaten, EAT);
        lastEaten = centre;
    }

    @Override
    public void remove(RemovalReason reason) {
        // A removal that saves the entity, or happens while the server stops, keeps the stomach;
        // any other empties it through the mouth.
        Guard.always(FEATURE + " (leaving)", () -> {
            if (level() instanceof ServerLevel serverLevel) {
                boolean shutdown = serverLevel.getServer().isStopped()
                        || !serverLevel.getServer().isRunning();
                // Unless the server stops or it is only unloaded, empty the stomach through the mouth.
                if (!shutdown && !reason.shouldSave() && !lootDropped) {
                    if (isDeadOrDying()) {
                        spitAll(serverLevel);
                    } else {
                        DevourerStomach.release(this, mouth(), headingNow());
                    }
                }
                ArtsVisuals.finish(wakeId(), 20);
                bar.removeAllPlayers();
                // Removes the map entry only if it still points to this instance.
                LOADED.remove(getUUID(), this);
            }
        });
        super.remove(reason);
    }

    // -- Sounds -------------------------------------------------------------------------------

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        // Silent deeper than 3 blocks under the surface.
        return depth() > 3.0 ? null : SoundEvents.ENDER_DRAGON_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.RAVAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ENDER_DRAGON_DEATH;
    }

    @Override
    public float getVoicePitch() {
        return 0.35F + random.nextFloat() * 0.1F;
    }

    @Override
    protected float getSoundVolume() {
        return 5.0F;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 240;
    }

    // -- Persistence --------------------------------------------------------------------------

    @Override
    public void setCustomName(@Nullable Component name) {
        // Keeps the boss bar showing the custom name, or the default name when it is cleared.
        super.setCustomName(name);
        bar.setName(name != null ? name : Component.translatable("entity.arcana.regolith_devourer"));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // The depth is saved as 0 while the surface is unknown.
        super.addAdditionalSaveData(tag);
        tag.putInt("SignReady", signReady);
        tag.putByte("Mode", mode());
        tag.putInt("Phase", phase);
        tag.putDouble("Depth", Double.isNaN(surface) ? 0.0 : depth());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The bar is a field, so a saved custom name is applied to it again here.
        signReady = tag.getInt("SignReady");
        if (hasCustomName()) {
            bar.setName(getCustomName());
        }
    }

    /** Sets it on the target at once with the named attack. */
    void provoke(ServerLevel level, LivingEntity target, String attack) {
        // The watcher counts as prey even in creative or spectator; clearing attackReady lets hunt
        // attack at once, and an unknown name just hunts.
        watcher = target.getUUID();
        setTarget(target);
        attackReady = 0;
        switch (attack) {
            case "breach" -> startBreach(level, target.position(), false);
            case "roar" -> startBreach(level, neck(), true);
            case "lunge" -> {
                mode(HUNT);
                startLunge();
            }
            case "plow" -> mode(PLOW);
            default -> mode(HUNT);
        }
    }
}
