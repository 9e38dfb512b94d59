package dev.arcana.magic.desert;

import dev.arcana.magic.cosmos.SerpentTrail;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashSet;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.joml.Vector3f;

/**
 * The sand worm: a long body strung along a trail behind its neck, swimming under sand. It hunts by tremors, breaches the
 * surface under its quarry to bite it, and dives back down afterwards.
 * <p>
 * The body is a set of part entities laid along the trail every tick by {@link #placeParts}; hits on a part reach the worm
 * through {@link #hurtPart}, scaled by the part's multiplier.
 * <p>
 * Modes: {@link #ROAM} wanders over sand or follows a lure, {@link #HUNT} chases a quarry just under the surface,
 * {@link #BREACH} sinks, warns, rises and arcs through the air, {@link #DIVE} returns below, and {@link #LEAVE} sinks away and
 * is discarded. {@link #doing()} describes the current mode.
 */
public final class SandWorm extends Monster {

        public static final String FEATURE = "Sand Worm";

        // ---- synced state ---------------------------------------------------

        private static final EntityDataAccessor<Byte> MODE = SynchedEntityData.defineId(SandWorm.class,
                        EntityDataSerializers.BYTE);
        private static final EntityDataAccessor<Boolean> OPEN = SynchedEntityData.defineId(SandWorm.class,
                        EntityDataSerializers.BOOLEAN);
        /** The breach spot, synced so the client can place its bursts. */
        private static final EntityDataAccessor<Optional<BlockPos>> SPOT = SynchedEntityData.defineId(SandWorm.class,
                        EntityDataSerializers.OPTIONAL_BLOCK_POS);

        public static final byte ROAM = 0;
        public static final byte HUNT = 1;
        public static final byte BREACH = 2;
        public static final byte DIVE = 3;
        public static final byte LEAVE = 4;

        // ---- events ---------------------------------------------------------

        public static final byte SNAP_EVENT = 73;
        public static final byte ROAR_EVENT = 74;
        /** The worm broke the surface at the breach spot. */
        public static final byte ERUPT_EVENT = 75;
        /** The worm fell back into the sand after its arc. */
        public static final byte PLUNGE_EVENT = 76;
        /** The breach warning began: sand starts sinking at the spot. */
        public static final byte SINK_EVENT = 77;

        // ---- dimensions -----------------------------------------------------

        public static final float SCALE = 2.0F;
        /** Height of the neck above the entity's position. */
        public static final double SPINE = 1.65;
        /** Distances along the trail from the neck to each joint. */
        public static final double[] JOINTS = { 0.00, 1.625, 3.25, 4.875, 6.50, 8.125, 9.75, 11.375,
                        13.00, 14.625, 16.25, 17.875, 19.50, 21.00, 22.50, 23.875, 25.125, 26.25, 27.25, 28.00, 28.425 };

        /** Width of each body part, from the neck end to the tail; one part sits between each pair of joints. */
        static final float[] WIDTHS = { 3.10F, 3.25F, 3.25F, 3.25F, 3.20F, 3.10F, 3.05F, 3.00F,
                        2.90F, 2.75F, 2.55F, 2.40F, 2.10F, 1.90F, 1.60F, 1.40F, 1.10F, 0.90F, 0.60F, 0.45F };

        /** Where the head part sits along the heading. */
        public static final double HEAD_AHEAD = 1.6;
        /** Where the mouth sits along the heading. */
        public static final double MAW_AHEAD = 3.4;

        public static final int WARN_TICKS = 26;
        public static final int DEATH_TICKS = 110;
        /** No player nearby this long and the worm leaves. */
        public static final int ALONE_TICKS = 1200;

        // ---- body ----------------------------------------------------------

        static final double ROAM_SPEED = 0.26;
        static final double HUNT_SPEED = 0.55;
        static final double SINK_SPEED = 0.6;
        static final double ROAM_DEPTH = 9.0;
        static final double HUNT_DEPTH = 2.4;
        static final double BREACH_DEPTH = 10.0;
        /** How high the breach launch carries. */
        public static final double RISE_HEIGHT = 10.0;
        static final double GRAVITY = 0.08;

        static final double OVER = 0.45;
        static final double MAW = 2.6;
        static final double BREACH_RANGE = 6.5;
        static final double LOSE = 120.0;
        public static final float BITE = 20.0F;
        static final int ATTACK_COOLDOWN = 70;
        static final int LOST_AFTER = 40;

        // ---- breach phases -------------------------------------------------

        private static final int SINK = 0;
        private static final int WARN = 1;
        private static final int RISE = 2;
        private static final int ARC = 3;

        // ---- state ---------------------------------------------------------

        private final SerpentTrail trail = new SerpentTrail(JOINTS[JOINTS.length - 1]);
        private final SandWormPart[] parts;

        @Nullable
        private Entity quarry;
        @Nullable
        private Vec3 lure;
        @Nullable
        private Vec3 wander;
        /** Where the breach will break the surface. */
        @Nullable
        private Vec3 spot;
        private double spotSurface;
        @Nullable
        private Vec3 over;

        /** Eased surface height around the head. NaN until first felt. */
        private double surface = Double.NaN;

        private int modeTicks;
        private int phase;
        private int phaseTicks;
        private int attackReady;
        private int stillTicks;
        private int lonely;
        private int wanderTicks;
        /** Ticks in a row the probe ahead found no sand. */
        private int offSandTicks;
        private boolean erupted;
        /** Entities bitten during the current breach — once each. */
        private final Set<Integer> bitten = new HashSet<>();

        private double weaveRate = 0.03;
        private double weavePhase;
        private double weave = 0.3;

        // ---- the wave, to the eyes -----------------------------------------

        public long snapTime = Long.MIN_VALUE;
        public long roarTime = Long.MIN_VALUE;
        /** The latest burst, waiting for the client to take it. */
        @Nullable
        private Burst burst;

        /** A sand burst to draw: {@link #PLUNGE}, {@link #ERUPT} or {@link #SINKING}. */
        public record Burst(Vec3 at, int kind, long time) {
                public static final int PLUNGE = 0;
                public static final int ERUPT = 1;
                public static final int SINKING = 2;
        }
        private Vec3[] jointsNow;
        private Vec3[] jointsBefore;

        public SandWorm(EntityType<? extends SandWorm> type, Level level) {
                super(type, level);
                setNoGravity(true);
                noPhysics = true;
                xpReward = 120;
                moveControl = new MoveControl(this) {
                        @Override
                        public void tick() {
                                // The worm steers its own body; vanilla's move control must not argue with it.
                        }
                };
                lookControl = new LookControl(this) {
                        @Override
                        public void tick() {
                        }
                };

                // Two fixed parts, head and maw, come before one body part per WIDTHS entry: 20
                // widths give 22 parts.
                parts = new SandWormPart[WIDTHS.length + 2];
                // The last argument is the damage multiplier used by hurtPart; a hit on the maw
                // counts 1.25 times and a body hit 0.9 times.
                parts[0] = new SandWormPart(this, "head", 3.4F, 3.4F, 1.00F);
                parts[1] = new SandWormPart(this, "maw", 2.8F, 2.8F, 1.25F);
                for (int i = 0; i < WIDTHS.length; i++)
                        parts[i + 2] = new SandWormPart(this, "body" + i, WIDTHS[i], WIDTHS[i], 0.9F);
                // Reserves one id for the worm and one for each part in a single step, so setId
                // can hand the parts the ids right after the worm's; with 22 parts the counter
                // advances by 23.
                setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void setId(int id) {
                super.setId(id);
                // The super constructor calls setId before parts is assigned, so parts can still
                // be null here.
                if (parts != null)
                        for (int i = 0; i < parts.length; i++)
                                parts[i].setId(id + i + 1);
        }

        @Override
        public void setUUID(UUID id) {
                super.setUUID(id);
                // Each worm weaves on its own rhythm, seeded from its UUID.
                Random r = new Random(id.getMostSignificantBits() ^ id.getLeastSignificantBits());
                // The rate falls in [0.02, 0.045), the phase in [0, 2π) and the amplitude in
                // [0.22, 0.42).
                weaveRate = 0.02 + r.nextDouble() * 0.025;
                weavePhase = r.nextDouble() * Math.PI * 2.0;
                weave = 0.22 + r.nextDouble() * 0.2;
        }

        @Override
        public boolean isMultipartEntity() {
                return true;
        }

        @Override
        @SuppressWarnings("unchecked")
        public PartEntity<?>[] getParts() {
                return parts;
        }

        // ---- attributes + data ----------------------------------------------

        public static AttributeSupplier.Builder attributes() {
                return Monster.createMonsterAttributes()
                                .add(Attributes.MAX_HEALTH, 400.0)
                                .add(Attributes.ARMOR, 8.0)
                                .add(Attributes.ARMOR_TOUGHNESS, 4.0)
                                .add(Attributes.ATTACK_DAMAGE, BITE)
                                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                                .add(Attributes.FOLLOW_RANGE, 120.0)
                                .add(Attributes.MOVEMENT_SPEED, HUNT_SPEED);
        }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
                super.defineSynchedData(builder);
                builder.define(MODE, ROAM).define(OPEN, false).define(SPOT, Optional.empty());
        }

        public byte mode() {
                return entityData.get(MODE);
        }

        public boolean open() {
                return entityData.get(OPEN);
        }

        private void mode(byte mode) {
                if (mode() != mode)
                        entityData.set(MODE, mode);
                modeTicks = 0;
                phase = SINK;
                phaseTicks = 0;
        }

        private void open(boolean open) {
                if (open() != open)
                        entityData.set(OPEN, open);
        }

        private void phase(int phase) {
                this.phase = phase;
                phaseTicks = 0;
        }

        // ---- body + exemptions ----------------------------------------------

        @Override
        protected void registerGoals() {
                // No goals: all behaviour runs from customServerAiStep.
        }

        @Override
        public boolean isPushable() {
                return false;
        }

        @Override
        public void push(double x, double y, double z) {
        }

        @Override
        protected void pushEntities() {
        }

        @Override
        public boolean isAffectedByFluids() {
                return false;
        }

        @Override
        public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
                return false;
        }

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
        public boolean dampensVibrations() {
                return true;
        }

        /** On peaceful the worm leaves instead of despawning. */
        @Override
        public void checkDespawn() {
                if (level().getDifficulty() == Difficulty.PEACEFUL && mode() != LEAVE && isAlive())
                        mode(LEAVE);
        }

        /** Immune to falling, drowning, suffocation, cramming and freezing. */
        @Override
        public boolean isInvulnerableTo(DamageSource source) {
                return source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypeTags.IS_DROWNING)
                                || source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.CRAMMING)
                                || source.is(DamageTypeTags.IS_FREEZING)
                                || super.isInvulnerableTo(source);
        }

        /** Grows the culling box to cover every joint of the body. */
        @Override
        public AABB getBoundingBoxForCulling() {
                if (jointsNow == null)
                        return getBoundingBox().inflate(34.0);
                AABB box = getBoundingBox().inflate(6.0);
                for (Vec3 p : jointsNow)
                        box = box.minmax(new AABB(p, p).inflate(2.5));
                return box;
        }

        /** No friction at all: the body carries whatever speed the last stroke left it. */
        @Override
        public void travel(Vec3 input) {
                // With no friction the speed set by swim is carried on unchanged; nothing here
                // drags it down.
                if (isControlledByLocalInstance())
                        move(MoverType.SELF, getDeltaMovement());
                calculateEntityAnimation(false);
        }

        /** Returns the pending burst and clears it. */
        @Nullable
        public Burst takeBurst() {
                Burst out = burst;
                // Each burst is handed out once; a second call before the next event returns null.
                burst = null;
                return out;
        }

        @Override
        public void handleEntityEvent(byte id) {
                long now = level().getGameTime();
                if (id == SNAP_EVENT) {
                        snapTime = now;
                } else if (id == ROAR_EVENT) {
                        roarTime = now;
                } else if (id == ERUPT_EVENT || id == PLUNGE_EVENT || id == SINK_EVENT) {
                        // The burst lands at the breach spot when there is one; a plunge lands at the neck, otherwise
                        // the mouth.
                        Optional<BlockPos> spot = entityData.get(SPOT);
                        // Eruptions and sinking use the synced spot when it is present; a plunge
                        // always lands at the neck, and with no spot the others fall back to the
                        // mouth.
                        Vec3 at = id != PLUNGE_EVENT && !spot.isEmpty() ? spot.get().getBottomCenter()
                                        : id == PLUNGE_EVENT ? neck() : mouth();
                        double g = ground(level(), at);
                        // The burst is moved down to ground level when the column is loaded,
                        // otherwise it stays at the point's own height.
                        burst = new Burst(new Vec3(at.x, Double.isNaN(g) ? at.y : g, at.z),
                                        id == ERUPT_EVENT ? Burst.ERUPT : id == SINK_EVENT ? Burst.SINKING : Burst.PLUNGE, now);
                } else {
                        super.handleEntityEvent(id);
                }
        }

        // ---- anatomy and its sensors -----------------------------------------

        /** The trail's anchor, a fixed height above the entity's position. */
        public Vec3 neck() {
                return position().add(0.0, SPINE, 0.0);
        }

        public Vec3 neck(float partial) {
                return getPosition(partial).add(0.0, SPINE, 0.0);
        }

        public Vec3 heading(float partial) {
                return Vec3.directionFromRotation(Mth.lerp(partial, xRotO, getXRot()), Mth.rotLerp(partial, yRotO, getYRot()));
        }

        /** Where the jaws bite. */
        public Vec3 mouth() {
                return neck().add(heading(1.0F).scale(MAW_AHEAD));
        }

        /** The joint positions along the trail with its anchor at {@code neck}. */
        public Vec3[] joints(Vec3 neck) {
                return trail.along(neck, JOINTS);
        }

        /** Between-tick smoothed joints for drawing; {@code null} when nothing is drawn. */
        @Nullable
        public Vec3[] drawnJoints(float partial) {
                if (jointsNow == null)
                        return null;
                if (jointsBefore == null)
                        return jointsNow;
                Vec3[] out = new Vec3[jointsNow.length];
                for (int i = 0; i < out.length; i++)
                        out[i] = jointsBefore[i].lerp(jointsNow[i], partial);
                return out;
        }

        // ---- the body itself -------------------------------------------------

        @Override
        public void tick() {
                super.tick();
                Guard.run(FEATURE, () -> {
                        Vec3 neck = neck();
                        // The trail is pushed before the parts are placed, so the parts follow
                        // this tick's neck rather than lagging one tick behind.
                        trail.push(neck, heading(1.0F).scale(-1.0));
                        if (isDeadOrDying())
                                trail.settle(p -> ground(level(), p), 1.2, 0.35);
                        placeParts(neck);
                        if (level().isClientSide) {
                                // The previous joints are kept so drawnJoints can interpolate
                                // between ticks; on the first client tick jointsBefore is null and
                                // the current joints are drawn as they are.
                                jointsBefore = jointsNow;
                                jointsNow = joints(neck);
                        }
                });
        }

        /** Lays the head, the maw and one body part between each pair of joints along the trail. */
        private void placeParts(Vec3 neck) {
                Vec3[] j = joints(neck);
                Vec3 heading = heading(1.0F);
                place(parts[0], neck.add(heading.scale(HEAD_AHEAD)));
                place(parts[1], neck.add(heading.scale(MAW_AHEAD)));
                for (int i = 0; i < WIDTHS.length; i++)
                        place(parts[i + 2], j[i].add(j[i + 1]).scale(0.5));
        }

        private static void place(SandWormPart part, Vec3 centre) {
                // Old and current positions are both moved to the previous spot so the client
                // interpolates parts from where they were, not from a stale position.
                part.xo = part.getX();
                part.yo = part.getY();
                part.zo = part.getZ();
                part.xOld = part.xo;
                part.yOld = part.yo;
                part.zOld = part.zo;
                // setPos takes the feet; lower by half the height so the box is centred on the point.
                part.setPos(centre.x, centre.y - part.getBbHeight() / 2.0F, centre.z);
        }

        /** Top of the motion-blocking column under a point, NaN when its chunk is not loaded. */
        public static double ground(Level level, Vec3 at) {
                int x = Mth.floor(at.x);
                int z = Mth.floor(at.z);
                // Block coordinates shifted right by 4 give chunk coordinates; an unloaded chunk
                // yields NaN instead of loading it.
                if (!level.hasChunk(x >> 4, z >> 4))
                        return Double.NaN;
                return level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        }

        /** Whether the top block of the column is sand. */
        public static boolean sandy(Level level, double x, double z) {
                int bx = Mth.floor(x);
                int bz = Mth.floor(z);
                if (!level.hasChunk(bx >> 4, bz >> 4))
                        return false;
                // The heightmap gives the first free height, so the top block is one below it.
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz) - 1;
                return level.getBlockState(new BlockPos(bx, top, bz)).is(BlockTags.SAND);
        }

        /**
         * Eases the surface it swims under. Samples the ground under the neck and 3 and 6 blocks ahead in the travel
         * direction, and eases toward the highest.
         */
        private void feel() {
                Vec3 head = neck();
                Vec3 ahead = new Vec3(getDeltaMovement().x, 0.0, getDeltaMovement().z);
                // Below a speed of 0.01 the direction is too noisy, so the yaw is used as the
                // look-ahead direction instead.
                ahead = ahead.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0.0F, getYRot()) : ahead.normalize();
                double seen = Double.NaN;
                for (double look : new double[] { 0.0, 3.0, 6.0 }) {
                        double g = ground(level(), head.add(ahead.scale(look)));
                        // The highest of the three samples is kept, so the worm rises ahead of a
                        // dune rather than ploughing into it.
                        if (!Double.isNaN(g) && (Double.isNaN(seen) || g > seen))
                                seen = g;
                }
                if (Double.isNaN(seen))
                        return; // every sample unset: keep the last numbers we believed
                // Halves the gap each tick: a surface of 60 and a new reading of 64 give 62, then
                // 63.
                surface = Double.isNaN(surface) ? seen : surface + (seen - surface) * 0.5;
        }

        /** How far the neck is below the eased surface; 0 while the surface is unknown. */
        public double depth() {
                // Positive means the neck is below the surface; a negative value means it is above
                // it.
                return Double.isNaN(surface) ? 0.0 : surface - neck().y;
        }

        // ---- quarry ---------------------------------------------------------

        /** A thumping thumper, or a live, vulnerable creature in this level that is not a worm nor a creative or spectating player. */
        boolean prey(@Nullable Entity e) {
                if (e instanceof Thumper t)
                        return t.isAlive() && t.thumping();
                return e instanceof LivingEntity living && living.isAlive() && !living.isRemoved()
                                && living.level() == level() && !living.isInvulnerable() && !(living instanceof SandWorm)
                                && !(living instanceof Player p && (p.isCreative() || p.isSpectator()));
        }

        /** Keeps (or takes) a quarry by the loudest tremors in earshot; a player standing still too long is lost. */
        @Nullable
        private Entity hunt() {
                // A quarry more than 120 blocks away, or no longer valid prey, is dropped.
                if (quarry != null && (!prey(quarry) || quarry.distanceToSqr(this) > 120.0 * 120.0))
                        quarry = null;
                if (quarry instanceof Player p) {
                        // Only a player is counted as still. A quarry making under 20 tremor
                        // loudness adds one tick, and after more than 40 such ticks its last
                        // position becomes a lure.
                        stillTicks = Tremors.of(p) < 20.0F ? stillTicks + 1 : 0;
                        if (stillTicks > LOST_AFTER) {
                                lure = quarry.position();
                                quarry = null;
                                stillTicks = 0;
                        }
                }
                // Tremors are sampled only every 10 ticks.
                if (tickCount % 10 == 0 && level() instanceof ServerLevel sl) {
                        var heard = Tremors.loudest(sl, neck(), this);
                        // A held quarry is only swapped for one clearly louder than it.
                        if (heard != null && (quarry == null || heard.entity() != null
                                        && heard.loudness() > Tremors.loudness(quarry) + 25.0F)) {
                                if (heard.entity() != null) {
                                        quarry = heard.entity();
                                        stillTicks = 0;
                                } else if (quarry == null) {
                                        lure = heard.at();
                                }
                        }
                }
                setTarget(quarry instanceof LivingEntity living ? living : null);
                return quarry;
        }

        // ---- the hunt -------------------------------------------------------

        @Override
        protected void customServerAiStep() {
                super.customServerAiStep();
                Guard.run(FEATURE, this::behave);
        }

        private void behave() {
                if (!(level() instanceof ServerLevel sl))
                        return;
                modeTicks++;
                phaseTicks++;
                if (attackReady > 0)
                        attackReady--;
                feel();

                // A worm no player has come near for long enough leaves.
                lonely = sl.getNearestPlayer(this, 180.0) == null ? lonely + 1 : 0;
                // A named worm, or one marked persistent, never leaves for lack of players.
                if (mode() != LEAVE && lonely > ALONE_TICKS && !isPersistenceRequired() && !hasCustomName())
                        mode(LEAVE);

                // A leaving worm does not listen for quarry at all.
                Entity target = mode() == LEAVE ? null : hunt();
                switch (mode()) {
                        case HUNT -> chase(sl, target);
                        case BREACH -> breach(sl, target);
                        case DIVE -> dive(target);
                        case LEAVE -> leave();
                        default -> roam(sl, target);
                }
                // Runs after the mode step so the facing matches this tick's motion; keepToSand
                // then adjusts that motion.
                faceMotion();
                fallInAir();
                keepToSand(sl);
                // The jaws bite every tick they are open, so the rise and the arc both reach prey
                // before snap closes them.
                if (open())
                        bite(sl);
                wave(sl);
        }

        /**
         * Re-aims the worm's nose: no more than {@code maxAngle} radians from {@code current}, toward {@code want}. The swim
         * direction is built from the result, so "how fast can it change its course" lives here once.
         */
        static Vec3 turn(Vec3 current, Vec3 want, double maxAngle) {
                // Both vectors are expected to be unit length. The clamp keeps rounding error from
                // giving acos a value outside [-1, 1].
                double angle = Math.acos(Math.clamp(current.dot(want), -1.0, 1.0));
                if (angle <= maxAngle)
                        return want;
                Vec3 axis = current.cross(want);
                // When the two directions are parallel or opposite the cross product vanishes, so
                // any axis perpendicular to current is used instead.
                if (axis.lengthSqr() < 1.0E-8)
                        axis = current.cross(Math.abs(current.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0));
                axis = axis.normalize();
                // This is the Rodrigues rotation of current by maxAngle about an axis
                // perpendicular to it, so the result stays unit length.
                return current.scale(Math.cos(maxAngle))
                                .add(axis.cross(current).scale(Math.sin(maxAngle))).normalize();
        }

        /** Where the body is currently going: its motion when it has some, else its facing. */
        private Vec3 headingNow() {
                Vec3 moving = getDeltaMovement();
                return moving.lengthSqr() < 1.0E-6 ? heading(1.0F) : moving.normalize();
        }

        /** Turns toward {@code direction} by at most {@code turnRate} and eases the pace toward {@code speed}. */
        private void swim(Vec3 direction, double speed, double turnRate, double accel) {
                if (direction.lengthSqr() < 1.0E-8)
                        return;
                Vec3 heading = turn(headingNow(), direction.normalize(), turnRate);
                double thrust = getDeltaMovement().length();
                // The speed moves at most accel per tick toward the target: from 0.1 toward 0.55
                // with accel 0.03 it becomes 0.13.
                thrust += Mth.clamp(speed - thrust, -accel, accel);
                setDeltaMovement(heading.scale(thrust));
        }

        /**
         * The course to lay in: horizontally toward {@code goal} with an optional sideways weave, and vertically toward
         * {@code depth} below the felt surface, kept inside the build limits.
         */
        private Vec3 course(Vec3 goal, double depth, double weaving) {
                Vec3 head = neck();
                Vec3 toward = new Vec3(goal.x - head.x, 0.0, goal.z - head.z);
                double span = toward.length();
                // Within 0.001 of the goal horizontally, the current heading is kept to avoid
                // dividing by zero.
                Vec3 ahead = span < 1.0E-3 ? new Vec3(headingNow().x, 0.0, headingNow().z) : toward.scale(1.0 / span);
                if (ahead.lengthSqr() < 1.0E-6)
                        ahead = new Vec3(1.0, 0.0, 0.0);
                ahead = ahead.normalize();
                if (weaving > 0.0) {
                        Vec3 side = new Vec3(-ahead.z, 0.0, ahead.x);
                        // The side offset swings by ±weaving along the perpendicular, with the
                        // rate and phase set in setUUID.
                        ahead = ahead.add(side.scale(weaving * Math.sin(tickCount * weaveRate + weavePhase))).normalize();
                }
                // While the surface is unknown, g - depth works out to the neck's own height, so
                // there is no climb.
                double g = Double.isNaN(surface) ? head.y + depth : surface;
                // The target height stays 6 above the minimum build height and 12 below the
                // maximum.
                double want = Mth.clamp(g - depth, level().getMinBuildHeight() + 6, level().getMaxBuildHeight() - 12);
                // This works like a spring with damping: 20% of the height error minus half the
                // current vertical speed, clamped to ±1. For example, 5 below with no vertical
                // speed gives 1.0.
                double climb = Mth.clamp((want - head.y) * 0.2 - getDeltaMovement().y * 0.5, -1.0, 1.0);
                return new Vec3(ahead.x, climb, ahead.z);
        }

        /** Points the body along its motion. */
        private void faceMotion() {
                Vec3 moving = getDeltaMovement();
                if (moving.lengthSqr() <= 1.0E-4)
                        return;
                // Minecraft pitch is negative when facing up, hence the minus sign.
                float pitch = (float) -(Mth.atan2(moving.y, moving.horizontalDistance()) * Mth.RAD_TO_DEG);
                // For near-vertical motion the yaw is left unchanged, since atan2 of two near-zero
                // values has no meaningful angle.
                if (moving.horizontalDistance() > 1.0E-3) {
                        // The -90 turns atan2's angle, measured from +X, into Minecraft yaw, where
                        // zero faces +Z.
                        float yaw = (float) (Mth.atan2(moving.z, moving.x) * Mth.RAD_TO_DEG) - 90.0F;
                        setYRot(yaw);
                        yBodyRot = yaw;
                        yHeadRot = yaw;
                }
                // Pitch is kept short of ±90 so directionFromRotation still gives a usable
                // horizontal part.
                setXRot(Mth.clamp(pitch, -89.0F, 89.0F));
        }

        /** Whether the worm is in the rise or arc of a breach. */
        public boolean airborne() {
                return mode() == BREACH && phase >= RISE;
        }

        /** Pulls a worm that is above the ground outside a breach back down. */
        private void fallInAir() {
                if (airborne() || isDeadOrDying())
                        return;
                double g = ground(level(), neck());
                if (Double.isNaN(g))
                        return;
                // The neck counts as above ground once it is more than 0.4 above the ground
                // height.
                double above = neck().y - (g - 0.6);
                if (above <= 0.0)
                        return;
                Vec3 moving = getDeltaMovement();
                // The drop is at least 0.25 plus a fifth of the height above ground, grows by at
                // least 0.12 per tick from the current vertical speed, and is capped at 1.4 per
                // tick.
                double drop = Math.max(-1.4, Math.min(moving.y - 0.12, -0.25 - above * 0.2));
                setDeltaMovement(moving.x * 0.9, drop, moving.z * 0.9);
        }

        /**
         * Keeps the worm over sand: probes five blocks ahead, and when the probe leaves sand turns toward the nearest side
         * bearing that is sand, or back when none is. Unloaded or out-of-border ground turns it back too.
         */
        private void keepToSand(ServerLevel sl) {
                // The rise, arc and warning must not be turned aside; the sink phase is still
                // steered.
                if (airborne() || mode() == BREACH && phase == WARN)
                        return;
                Vec3 ahead = new Vec3(getDeltaMovement().x, 0.0, getDeltaMovement().z);
                if (ahead.lengthSqr() < 1.0E-4)
                        return;
                ahead = ahead.normalize();
                Vec3 head = neck();
                Vec3 feels = head.add(ahead.scale(5.0));
                if (!sl.isPositionEntityTicking(BlockPos.containing(feels))
                                || !sl.getWorldBorder().isWithinBounds(BlockPos.containing(feels))) {
                        // An unticked chunk or the world border ahead turns the worm back, up to
                        // 0.25 rad per tick, keeping its speed.
                        setDeltaMovement(turn(headingNow(), new Vec3(-ahead.x, getDeltaMovement().y, -ahead.z).normalize(), 0.25).scale(getDeltaMovement().length()));
                        wander = null;
                        return;
                }
                if (sandy(sl, feels.x, feels.z)) {
                        offSandTicks = 0;
                        return;
                }
                offSandTicks++;
                // Try bearings in growing steps of π/7, each side in turn, and take the first over sand.
                for (int step = 1; step <= 6; step++)
                        for (int dir : new int[] { 1, -1 }) {
                                double a = dir * step * Math.PI / 7.0;
                                Vec3 heading = new Vec3(ahead.x * Math.cos(a) - ahead.z * Math.sin(a), 0.0,
                                                                        ahead.x * Math.sin(a) + ahead.z * Math.cos(a));
                                Vec3 feel = head.add(heading.scale(5.0));
                                if (sandy(sl, feel.x, feel.z)) {
                                        setDeltaMovement(turn(headingNow(), new Vec3(heading.x, getDeltaMovement().y, heading.z).normalize(),
                                                                                0.35).scale(Math.max(0.15, getDeltaMovement().length() * 0.9)));
                                        return;
                                }
                        }
                // With no sand in any bearing it turns back, at least 0.12 fast, and drops its
                // wander point.
                setDeltaMovement(turn(headingNow(), new Vec3(-ahead.x, 0.0, -ahead.z), 0.3).scale(Math.max(0.12, getDeltaMovement().length() * 0.8)));
                wander = null;
        }

        private void roam(ServerLevel level, @Nullable Entity target) {
                open(false);
                if (target != null && attackReady == 0) {
                        mode(HUNT);
                        return;
                }
                Vec3 goal = lure;
                // A lure is given up when it is within 6 blocks or after 400 ticks in this mode.
                if (goal != null && (Math.hypot(goal.x - getX(), goal.z - getZ()) < 6.0 || modeTicks > 400)) {
                        lure = null;
                        goal = null;
                }
                if (goal == null) {
                        // No lure: wander. A new wander point is picked when the old one is reached or has been
                        // followed too long, from up to twelve random sandy spots 24 to 64 blocks away.
                        if (wander == null || ++wanderTicks > 500 || Math.hypot(wander.x - getX(), wander.z - getZ()) < 10.0) {
                                wanderTicks = 0;
                                wander = null;
                                for (int i = 0; i < 12 && wander == null; i++) {
                                        double a = random.nextDouble() * Math.PI * 2.0;
                                        double r = 24.0 + random.nextDouble() * 40.0;
                                        double bx = getX() + Math.cos(a) * r;
                                        double bz = getZ() + Math.sin(a) * r;
                                        if (sandy(level, bx, bz))
                                                wander = new Vec3(bx, getY(), bz);
                                }
                                // No sand found: head back the way it came.
                                if (wander == null)
                                        wander = position().add(headingNow().scale(-20.0));
                        }
                        goal = wander;
                }
                // A lure is followed at 0.385 instead of the 0.26 roaming pace.
                swim(course(goal, ROAM_DEPTH, weave), lure != null ? 0.385 : ROAM_SPEED, 0.05, 0.02);
        }

        private void chase(ServerLevel level, @Nullable Entity target) {
                open(false);
                if (target == null) {
                        mode(ROAM);
                        return;
                }
                Vec3 head = neck();
                double d = Math.hypot(target.getX() - head.x, target.getZ() - head.z);

                // Only a quarry standing on sand, not far above the ground, can be breached.
                boolean reachable = sandy(level, target.getX(), target.getZ())
                                && target.getY() - ground(level, target.position()) < 6.0;
                if (!reachable) {
                        // After more than 240 ticks of hunting without a reachable quarry, the
                        // quarry is given up.
                        if (modeTicks > 240) {
                                quarry = null;
                                mode(ROAM);
                                return;
                        }
                        // Circle the unreachable quarry until it comes back onto sand.
                        Vec3 ring = target.position().add(new Vec3(Math.cos(tickCount * 0.022), 0.0, Math.sin(tickCount * 0.022)).scale(14.0));
                        swim(course(ring, 3.4, 0.0), 0.33, 0.07, 0.03);
                        return;
                }
                if (d < BREACH_RANGE && attackReady == 0) {
                        startBreach(target.position());
                        return;
                }
                // The weave only applies beyond 30 blocks, so the final approach is straight.
                swim(course(target.position(), HUNT_DEPTH, d > 30.0 ? weave * 0.4 : 0.0), HUNT_SPEED, 0.09, 0.03);
        }

        private void startBreach(Vec3 at) {
                mode(BREACH);
                erupted = false;
                bitten.clear();
                over = null;
                double g = ground(level(), at);
                // With the spot's column unloaded, the eased surface height is used; it can still
                // be NaN if no surface was ever felt.
                spot = new Vec3(at.x, Double.isNaN(g) ? surface : g, at.z);
                // spotSurface is fixed when the breach starts; later moves of the spot change only
                // x and z.
                spotSurface = spot.y;
                showSpot();
                phase(SINK);
        }

        private void showSpot() {
                Optional<BlockPos> shown = Optional.of(BlockPos.containing(spot.x, spotSurface, spot.z));
                // The synced value is only set when it changes, to avoid sending the same value to
                // clients again.
                if (!entityData.get(SPOT).equals(shown))
                        entityData.set(SPOT, shown);
        }

        /**
         * Which way the arc carries: the current horizontal motion, else toward the target from the spot, else a random
         * direction.
         */
        private Vec3 overDirection(@Nullable Entity target) {
                Vec3 bored = new Vec3(getDeltaMovement().x, 0.0, getDeltaMovement().z);
                if (bored.lengthSqr() > 1.0E-3)
                        return bored.normalize();
                if (target != null && spot != null) {
                        Vec3 toward = new Vec3(target.getX() - spot.x, 0.0, target.getZ() - spot.z);
                        if (toward.lengthSqr() > 1.0E-3)
                                return toward.normalize();
                }
                double a = random.nextDouble() * Math.PI * 2.0;
                return new Vec3(Math.cos(a), 0.0, Math.sin(a));
        }

        /**
         * The breach: sink below the spot, warn with sinking sand, rise out with the jaws open, then arc through the air
         * and fall back in.
         */
        private void breach(ServerLevel level, @Nullable Entity target) {
                if (spot == null) {
                        mode(ROAM);
                        return;
                }
                Vec3 head = neck();
                switch (phase) {
                        case SINK -> {
                                // The spot only follows a quarry within 9.75 blocks of it, 1.5
                                // times the breach range.
                                if (target != null && Math.hypot(target.getX() - spot.x, target.getZ() - spot.z) < BREACH_RANGE * 1.5) {
                                        // Follow a quarry that moves while the worm sinks.
                                        spot = new Vec3(target.getX(), spot.y, target.getZ());
                                        showSpot();
                                }
                                Vec3 bore = new Vec3(spot.x, spotSurface - BREACH_DEPTH, spot.z).subtract(head);
                                swim(bore, SINK_SPEED, 0.14, 0.06);
                                // The worm moves on to the warning once it is within 2.5 blocks
                                // sideways and 3 vertically of 10 below the spot, or after 50
                                // ticks regardless.
                                if (Math.hypot(bore.x, bore.z) < 2.5 && Math.abs(bore.y) < 3.0 || phaseTicks > 50) {
                                        over = overDirection(target);
                                        phase(WARN);
                                }
                        }
                        case WARN -> {
                                if (phaseTicks == 1) {
                                        level.broadcastEntityEvent(this, SINK_EVENT);
                                        level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.WARDEN_DIG, SoundSource.HOSTILE, 4.0F, 0.55F);
                                        level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.SAND_BREAK, SoundSource.HOSTILE, 3.0F, 0.4F);
                                }
                                if (phaseTicks % 6 == 3)
                                        level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.SAND_BREAK, SoundSource.HOSTILE, 2.5F, 0.45F + phaseTicks * 0.01F);
                                pour(level, phaseTicks / (double) WARN_TICKS);
                                Vec3 settle = new Vec3(spot.x - head.x, 0.0, spot.z - head.z).scale(0.2);
                                // Keeps a gentle upward lean with a slight drift toward the arc
                                // direction while the sand sinks.
                                swim(new Vec3(settle.x + over.x * 0.15, 1.0, settle.z + over.z * 0.15), 0.12, 0.14, 0.08);
                                if (phaseTicks >= WARN_TICKS) {
                                        phase(RISE);
                                        open(true);
                                }
                        }
                        case RISE -> {
                                // Launch upward; while the mouth is still below the surface, steer it toward the quarry.
                                double vy = Math.sqrt(2.0 * GRAVITY * RISE_HEIGHT);
                                Vec3 toward = new Vec3(over.x * OVER, vy, over.z * OVER);
                                Vec3 m = mouth();
                                double dy = spotSurface - m.y;
                                Vec3 want = toward;
                                if (dy > 0.0) {
                                        Vec3 quarryNow = target != null && Math.hypot(target.getX() - spot.x, target.getZ() - spot.z) < BREACH_RANGE * 1.5
                                                        ? target.position() : spot;
                                        // Estimated ticks until the mouth reaches the surface, at
                                        // least 1, so the sideways steer closes the gap in time.
                                        double flight = Math.max(1.0, dy / vy);
                                        Vec3 up = new Vec3((quarryNow.x - m.x) / flight, 0.0, (quarryNow.z - m.z) / flight);
                                        // The sideways steer is capped at 0.55 per tick.
                                        if (up.length() > 0.55)
                                                up = up.normalize().scale(0.55);
                                        want = new Vec3(up.x, vy, up.z);
                                }
                                swim(want, toward.length(), 0.08, 0.12);
                                if (!erupted && m.y >= spotSurface - 0.8)
                                        erupt(level);
                                // After 60 ticks the worm erupts and arcs anyway, so a blocked
                                // rise cannot hang.
                                if (head.y >= spotSurface - 0.3 || phaseTicks > 60) {
                                        if (!erupted)
                                                erupt(level);
                                        Vec3 moving = getDeltaMovement();
                                        // Ensures the arc starts with at least 75% of launch speed
                                        // upward.
                                        if (moving.y < vy * 0.75)
                                                setDeltaMovement(moving.x, vy * 0.75, moving.z);
                                        phase(ARC);
                                }
                        }
                        case ARC -> {
                                Vec3 moving = getDeltaMovement().add(0.0, -GRAVITY, 0.0);
                                // For the first 6 ticks the horizontal motion blends 30% per tick
                                // toward the arc direction times OVER.
                                if (phaseTicks <= 6)
                                        moving = new Vec3(moving.x + (over.x * OVER - moving.x) * 0.3, moving.y,
                                                        moving.z + (over.z * OVER - moving.z) * 0.3);
                                setDeltaMovement(moving);
                                // The jaws snap shut once the climb has slowed below 0.25 per
                                // tick.
                                if (open() && moving.y < 0.25)
                                        snap();
                                if (phaseTicks % 3 == 0)
                                        trickle(level);
                                double in = ground(level, head);
                                // The worm is back in once it is falling and its neck is 0.5 below
                                // the ground; after 120 ticks it dives regardless.
                                if (moving.y < 0.0 && !Double.isNaN(in) && head.y < in - 0.5 || phaseTicks > 120) {
                                        // Back into the sand: splash, cool down, and roar if nothing was bitten.
                                        splash(level, new Vec3(head.x, Double.isNaN(in) ? head.y : in, head.z), 40);
                                        level.broadcastEntityEvent(this, PLUNGE_EVENT);
                                        level.playSound(null, head.x, head.y, head.z, SoundEvents.SAND_BREAK, SoundSource.HOSTILE, 4.0F, 0.5F);
                                        // The cooldown lasts 70 to 119 ticks.
                                        attackReady = ATTACK_COOLDOWN + random.nextInt(50);
                                        if (bitten.isEmpty())
                                                roar(level);
                                        mode(DIVE);
                                }
                        }
                        default -> mode(ROAM);
                }
        }

        /** The warning: sand particles over the spot, spreading as {@code eased} grows from 0 to 1. */
        private void pour(ServerLevel level, double eased) {
                BlockParticleOption sand = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SAND.defaultBlockState());
                // The radius grows from 1.5 to 4.5 and the count from 6 to 16 as eased goes from 0
                // to 1.
                double radius = 1.5 + eased * 3.0;
                int count = 6 + (int) (eased * 10.0);
                for (int i = 0; i < count; i++) {
                        double a = random.nextDouble() * Math.PI * 2.0;
                        double r = random.nextDouble() * radius;
                        level.sendParticles(sand, spot.x + Math.cos(a) * r, spotSurface + 0.1, spot.z + Math.sin(a) * r, 1, 0.0, 0.0, 0.0, 0.05);
                }
                if (phaseTicks % 3 == 0) {
                        double a = random.nextDouble() * Math.PI * 2.0;
                        double r = random.nextDouble() * radius;
                        level.sendParticles(SAND_DUST, spot.x + Math.cos(a) * r, spotSurface + 0.2, spot.z + Math.sin(a) * r,
                                        2, 0.3, 0.1, 0.3, 0.02);
                }
        }

        private static final Vector3f SAND = new Vector3f(0.86F, 0.74F, 0.52F);
        private static final DustParticleOptions SAND_DUST = new DustParticleOptions(SAND, 2.2F);

        private void erupt(ServerLevel level) {
                erupted = true;
                splash(level, new Vec3(spot.x, spotSurface, spot.z), 90);
                level.broadcastEntityEvent(this, ERUPT_EVENT);
                level.playSound(null, spot.x, spotSurface, spot.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.5F, 0.5F);
                level.playSound(null, spot.x, spotSurface, spot.z, SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 5.0F, 0.45F);
                level.playSound(null, spot.x, spotSurface, spot.z, SoundEvents.SAND_BREAK, SoundSource.HOSTILE, 5.0F, 0.6F);
        }

        private void splash(ServerLevel level, Vec3 at, int count) {
                BlockParticleOption sand = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SAND.defaultBlockState());
                level.sendParticles(sand, at.x, at.y + 0.3, at.z, count, 1.6, 0.4, 1.6, 0.35);
                level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState()),
                                at.x, at.y + 2.0, at.z, count / 3, 2.2, 1.4, 2.2, 0.02);
                level.sendParticles(ParticleTypes.POOF, at.x, at.y + 0.5, at.z, count / 6, 1.2, 0.3, 1.2, 0.08);
        }

        /** Sand falling from every third joint that is more than a block above the ground. */
        private void trickle(ServerLevel level) {
                Vec3[] j = joints(neck());
                BlockParticleOption sand = new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState());
                for (int i = 0; i < j.length; i += 3) {
                        Vec3 a = j[i];
                        double g = ground(level, a);
                        if (!Double.isNaN(g) && a.y > g + 1.0)
                                level.sendParticles(sand, a.x, a.y - 0.8, a.z, 2, 0.6, 0.3, 0.6, 0.0);
                }
        }

        private void dive(@Nullable Entity target) {
                open(false);
                swim(course(target != null ? target.position() : position().add(headingNow().scale(30.0)), ROAM_DEPTH, 0.0), 0.364, 0.08, 0.03);
                // The dive ends once the worm is deeper than 5.4, 60% of roam depth, or after 80
                // ticks.
                if (depth() > ROAM_DEPTH * 0.6 || modeTicks > 80)
                        mode(target != null && attackReady == 0 ? HUNT : ROAM);
        }

        private void leave() {
                open(false);
                swim(new Vec3(headingNow().x, -0.8, headingNow().z), ROAM_SPEED, 0.05, 0.03);
                // The worm is discarded once 18 below the surface or after 200 ticks.
                if (depth() > 18.0 || modeTicks > 200)
                        discard();
        }

        // ---- jaws -----------------------------------------------------------

        /** Closes the jaws mid-arc. */
        private void snap() {
                open(false);
                level().broadcastEntityEvent(this, SNAP_EVENT);
                playSound(SoundEvents.EVOKER_FANGS_ATTACK, 3.0F, 0.5F);
                playSound(SoundEvents.RAVAGER_ATTACK, 3.0F, 0.55F);
        }

        /** A roar from the neck, with an event for the client. */
        private void roar(ServerLevel level) {
                level.broadcastEntityEvent(this, ROAR_EVENT);
                Vec3 at = neck();
                level.playSound(null, at.x, at.y, at.z, SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 5.0F, 0.35F);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 2.0F, 0.55F);
        }

        /** Bites prey near the mouth, once each per breach, flinging them away; thumpers near the mouth are eaten. */
        private void bite(ServerLevel level) {
                Vec3 maw = mouth();
                AABB reach = new AABB(maw, maw).inflate(4.1);
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, reach, this::prey)) {
                        if (bitten.contains(e.getId()))
                                continue;
                        // The bounding box is only a broad search; the real reach is 2.6 plus 0.6
                        // of the target's width, measured from its centre.
                        if (e.getBoundingBox().getCenter().distanceTo(maw) > MAW + e.getBbWidth() * 0.6)
                                continue;
                        // Marked as bitten before the hit so a failed hit is not retried during
                        // the same breach.
                        bitten.add(e.getId());
                        if (doHurtTarget(e)) {
                                // Flung away from the mouth, or along the arc when directly in it.
                                Vec3 heave = new Vec3(e.getX() - maw.x, 0.0, e.getZ() - maw.z);
                                if (heave.lengthSqr() < 1.0E-4)
                                        heave = new Vec3(over != null ? over.x : 1.0, 0.0, over != null ? over.z : 0.0);
                                else
                                        heave = heave.normalize();
                                e.setDeltaMovement(heave.x * 0.6, 1.25, heave.z * 0.6);
                                // Forces the new motion to be sent to the client, which owns
                                // player movement.
                                e.hurtMarked = true;
                                playSound(SoundEvents.EVOKER_FANGS_ATTACK, 3.0F, 0.6F);
                        }
                }
                for (Thumper t : level.getEntitiesOfClass(Thumper.class, reach,
                                t -> t.isAlive() && t.position().distanceTo(maw) < 3.8)) {
                        bitten.add(t.getId());
                        t.eaten();
                }
        }

        /** While swimming fast near the surface: a sand wake behind the head and a digging rumble. */
        private void wave(ServerLevel level) {
                double depth = depth();
                double sped = getDeltaMovement().horizontalDistance();
                // Shows only while moving at least 0.15 horizontally, no more than 6 below the
                // surface and no more than 1 above it.
                if (airborne() || sped < 0.15 || depth > BREACH_DEPTH - 4.0 || depth < -1.0 || isDeadOrDying())
                        return;
                Vec3 head = neck();
                if (tickCount % 2 == 0) {
                        BlockParticleOption sand = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SAND.defaultBlockState());
                        Vec3 heading = headingNow();
                        for (int i = 0; i < 3; i++) {
                                double behind = random.nextDouble() * 4.0;
                                double offset = (random.nextDouble() - 0.5) * 3.0;
                                double px = head.x - heading.x * behind - heading.z * offset;
                                double pz = head.z - heading.z * behind + heading.x * offset;
                                double g = ground(level, new Vec3(px, head.y, pz));
                                if (!Double.isNaN(g) && sandy(level, px, pz))
                                        level.sendParticles(sand, px, g + 0.1, pz, 2, 0.3, 0.05, 0.3, 0.12);
                        }
                }
                if (tickCount % 10 == 0) {
                        // Quieter the deeper the worm swims.
                        float volume = (float) (2.6 * (1.0 - Math.max(0.0, depth) / 8.0));
                        double g = Double.isNaN(surface) ? head.y : surface;
                        level.playSound(null, head.x, g, head.z, SoundEvents.WARDEN_DIG, SoundSource.HOSTILE,
                                        volume, 0.5F + random.nextFloat() * 0.15F);
                        if (tickCount % 30 == 0)
                                level.playSound(null, head.x, g, head.z, SoundEvents.SAND_BREAK, SoundSource.HOSTILE, volume, 0.45F);
                }
        }

        /** A part was struck: the damage, scaled by the part's multiplier, lands on the worm. */
        boolean hurtPart(SandWormPart part, DamageSource source, float amount) {
                return hurt(source, amount * part.damageScale);
        }

        // ---- damage ---------------------------------------------------------

        @Override
        public boolean hurt(DamageSource source, float amount) {
                if (source.getEntity() instanceof LivingEntity lord
                                && lord.getMainHandItem().is(DesertContent.CRYSKNIFE) && source.getDirectEntity() == lord)
                        amount *= 1.5F;
                boolean struck = super.hurt(source, amount);
                if (struck && !level().isClientSide && source.getEntity() instanceof LivingEntity lord
                                && lord != this && prey(lord) && quarry == null)
                        quarry = lord;
                return struck;
        }

        @Override
        public void die(DamageSource source) {
                super.die(source);
                if (!level().isClientSide) {
                        open(false);
                        setDeltaMovement(Vec3.ZERO);
                        Vec3 at = neck();
                        level().playSound(null, at.x, at.y, at.z, SoundEvents.RAVAGER_DEATH, SoundSource.HOSTILE, 4.0F, 0.4F);
                        level().playSound(null, at.x, at.y, at.z, SoundEvents.SAND_BREAK, SoundSource.HOSTILE, 4.0F, 0.4F);
                }
        }

        /** Drops the loot at the mouth, held close above the ground, then restores the position. */
        @Override
        protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
                Vec3 mouth = mouth();
                double g = ground(level, mouth);
                Vec3 keep = position();
                // The loot drops between 0.5 and 4 above the ground under the mouth.
                setPos(mouth.x, Double.isNaN(g) ? Math.max(mouth.y, keep.y) : Math.max(g + 0.5, Math.min(mouth.y, g + 4.0)),
                                mouth.z);
                try {
                        super.dropAllDeathLoot(level, source);
                } finally {
                        setPos(keep.x, keep.y, keep.z);
                }
        }

        /** The corpse sinks toward the ground and is removed after {@link #DEATH_TICKS}. */
        @Override
        protected void tickDeath() {
                deathTime++;
                if (!level().isClientSide) {
                        Vec3 head = neck();
                        double g = ground(level(), head);
                        if (!Double.isNaN(g) && head.y > g + 1.3)
                                setPos(getX(), Math.max(g + 1.3 - SPINE, getY() - 0.4), getZ());
                        if (deathTime >= DEATH_TICKS && !isRemoved())
                                remove(RemovalReason.KILLED);
                }
        }

        // ---- persistence, intent --------------------------------------------

        @Override
        public void addAdditionalSaveData(CompoundTag tag) {
                super.addAdditionalSaveData(tag);
                // A breach is saved as roaming, since its spot and phase are not saved and cannot
                // be resumed.
                tag.putByte("ArcanaMode", mode() == BREACH ? ROAM : mode());
        }

        @Override
        public void readAdditionalSaveData(CompoundTag tag) {
                super.readAdditionalSaveData(tag);
                if (tag.contains("ArcanaMode"))
                        mode(tag.getByte("ArcanaMode"));
        }

        /** The current mode, quarry and lure as text. */
        public String doing() {
                String m = switch (mode()) {
                        case HUNT -> "hunt";
                        case BREACH -> "breach:" + phase;
                        case DIVE -> "dive";
                        case LEAVE -> "leave";
                        default -> "roam";
                };
                return m + (quarry == null ? "" : " -> " + ArcanaText.english(quarry.getName()))
                                + (lure != null ? " (lured)" : "");
        }

        /** Sets a quarry and clears the cooldown; a roaming worm starts hunting at once. */
        public void provoke(Entity prey) {
                quarry = prey;
                stillTicks = 0;
                attackReady = 0;
                // A worm in any other mode keeps it; the new quarry is picked up when it next
                // hunts.
                if (mode() == ROAM)
                        mode(HUNT);
        }
}
