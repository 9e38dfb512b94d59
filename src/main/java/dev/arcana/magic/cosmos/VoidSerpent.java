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

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * {@value #FEATURE} — a hostile flying serpent. The head is steered directly;
 * the body follows the head's path along a {@link SerpentTrail} and is split
 * into part entities, each with its own hitbox.
 *
 * <p>It roams, hunts the nearest visible player, bites when close and facing
 * its quarry, spits homing rift shots from range, and leaves through a rift
 * when no player has been near for a while.</p>
 */
public final class VoidSerpent extends Monster {

  public static final String FEATURE = "Void Serpent";
  /** Spell id of the serpent's rift shot. */
  public static final String RIFT_SPELL = "arcana:void_serpent_rift";

  private static final EntityDataAccessor<Byte> MODE =
      SynchedEntityData.defineId(VoidSerpent.class, EntityDataSerializers.BYTE);

  public static final byte ROAM = 0;
  public static final byte HUNT = 1;
  public static final byte STRIKE = 2;
  public static final byte VOLLEY = 3;
  public static final byte LEAVE = 4;

  /** Entity events broadcast when a strike or a volley begins. */
  public static final byte STRIKE_EVENT = 73;
  public static final byte VOLLEY_EVENT = 74;

  /** Length in ticks of each behaviour. */
  public static final int STRIKE_TICKS = 28;
  public static final int VOLLEY_TICKS = 36;
  public static final int DEATH_TICKS = 80;
  /** Ticks from starting to leave until the serpent is discarded. */
  public static final int LEAVE_TICKS = 30;

  public static final int ARRIVE_TICKS = 24;

  /** The beats the head spits on, inside the {@value #VOLLEY_TICKS}-beat volley. */
  static final int[] SHOTS = {11, 14, 18};

  // ──────────────────────────────────────────────────────────────────────
  // Movement. Every mode is the same flight with a different aim and speed.
  // ──────────────────────────────────────────────────────────────────────

  static final double ROAM_SPEED = 0.4;
  /** Hunting pace. */
  static final double HUNT_SPEED = 0.8;
  /** Hunting pace when far from the quarry. */
  static final double DASH_SPEED = 1.3;
  /** The strike's lunge. */
  static final double LUNGE_SPEED = 1.6;

  /** How far away a player can be seen and picked as quarry. */
  static final double SIGHT = 72.0;
  /** Distance at which the quarry is dropped. */
  static final double LOSE = 120.0;

  /** Beyond this distance the serpent opens a volley instead of closing in. */
  static final double VOLLEY_RANGE = 24.0;

  /** With no player inside this radius for long enough, the serpent leaves. */
  static final double ALONE = 160.0;

  /** Damage of one rift shot. */
  public static final float RIFT_DAMAGE = 8.0F;

  /** Launch speed of a rift shot. */
  static final double SHOT_SPEED = 2.5;

  /** Top speed a rift shot accelerates to. */
  static final double SHOT_TOP = 3.2;
  static final int SHOT_LIFE = 50;

  /** Rift shot turn rate, and the extra it gains when close to its quarry. */
  static final double HOMING = 0.11;
  static final double HOMING_CLOSE = 0.07;
  static final double CLOSING = 30.0;

  // ──────────────────────────────────────────────────────────────────────
  // The body: a head part and one part per segment, each with its own hitbox.
  // ──────────────────────────────────────────────────────────────────────

  /** Joint distances along the trail behind the neck. */
  public static final double[] JOINTS = {0.0, 0.75, 1.5, 2.25, 3.0, 3.75, 4.5, 5.25, 6.0, 6.75, 7.4375, 8.125, 8.75, 9.375, 9.9375, 11.0625};

  /** Segment widths, swelling behind the head and then tapering to the tail. */
  static final float[] WIDTHS = {0.66F, 0.78F, 0.9F, 0.97F, 1.0F, 0.97F, 0.94F, 0.88F, 0.81F, 0.72F, 0.62F, 0.53F, 0.44F, 0.34F, 0.3F};

  /** The neck's height above the entity's feet; everything behind it is trailed. */
  public static final double SPINE = 0.5;

  /**
   * The trail must be at least as long as the farthest joint, which is 11.0625, or the tail joints
   * would have no path to sit on.
   */
  private final SerpentTrail trail = new SerpentTrail(JOINTS[JOINTS.length - 1]);
  private final VoidSerpentPart[] parts;

  /** Current roaming destination. */
  private Vec3 wander;
  private int modeTicks;
  private int wanderTicks;
  /** Ticks since a player was within {@link #ALONE}. */
  private int lonely;
  /** Cooldown ticks before the next strike. */
  private int strikeReady;
  /** Game time from which the next volley may start. */
  private long volleyReady;
  /** Whether this strike has already bitten. */
  private boolean bitten;

  /** Whether the arrival rift and growl have been played. */
  private boolean announced;

  /** Client game times of the last strike and volley events, for rendering. */
  public long strikeTime = Long.MIN_VALUE;
  public long volleyTime = Long.MIN_VALUE;
  /** Client game time of the last mode change. */
  public long modeTime = Long.MIN_VALUE;
  public int arrivedAt = Integer.MIN_VALUE;

  /**
   * Client joint positions of this tick and the previous one, for
   * interpolation. {@code null} until the first client tick.
   */
  private net.minecraft.world.phys.Vec3[] jointsNow;
  private net.minecraft.world.phys.Vec3[] jointsBefore;

  public VoidSerpent(final EntityType<? extends VoidSerpent> type, final Level level) {
    super(type, level);
    setNoGravity(true);
    // Collisions are kept, because roam() re-picks its destination on horizontal or vertical
    // collision.
    noPhysics = false;
    xpReward = 120;
    // No-op controls leave steer() as the only writer of velocity and rotation, so vanilla
    // steering never overrides the flight.
    this.moveControl = new MoveControl(this) { @Override public void tick() {} };
    this.lookControl = new LookControl(this) { @Override public void tick() {} };
    // Slot 0 is the head and slots 1 to 15 are body segments. placeParts reads joints[i + 1] for
    // each width, so JOINTS must always hold exactly one more entry than WIDTHS.
    this.parts = new VoidSerpentPart[WIDTHS.length + 1];
    parts[0] = new VoidSerpentPart(this, "head", 1.3F, 0.9F, 1.0F);
    for (int i = 0; i < WIDTHS.length; i++) {
      parts[i + 1] =
          new VoidSerpentPart(this, "body" + i, WIDTHS[i], WIDTHS[i] * 0.84F, i < 10 ? 0.9F : 0.75F);
    }
    // Reserve a block of ids so the parts take the ids right after the serpent's own.
    setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
  }

  @Override
  public void setId(final int id) {
    super.setId(id);
    if (parts == null) {
      return; // Called before the parts array is built.
    }
    for (int i = 0; i < parts.length; i++) {
      // Parts take the ids directly after the serpent's own, with part i at id + i + 1. The
      // constructor reserves parts.length + 1 ids and uses the first as the serpent's id, so the
      // whole block stays unused by other entities. For example, a counter at 100 gives the
      // serpent 101, the 16 parts 102 to 117, and leaves the counter at 117.
      parts[i].setId(id + i + 1);
    }
  }

  @Override
  public boolean isMultipartEntity() {
    return true;
  }

  @Override
  public PartEntity<?>[] getParts() {
    return parts;
  }

  public static AttributeSupplier.Builder attributes() {
    return Monster.createMonsterAttributes()
        .add(Attributes.MAX_HEALTH, 420.0)
        .add(Attributes.ARMOR, 12.0)
        .add(Attributes.ARMOR_TOUGHNESS, 6.0)
        .add(Attributes.ATTACK_DAMAGE, 22.0)
        .add(Attributes.ATTACK_KNOCKBACK, 0.4)
        .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
        .add(Attributes.FOLLOW_RANGE, 72.0)
        .add(Attributes.MOVEMENT_SPEED, 0.8)
        .add(Attributes.FLYING_SPEED, 1.3);
  }

  @Override
  protected void defineSynchedData(final SynchedEntityData.Builder builder) {
    super.defineSynchedData(builder);
    builder.define(MODE, ROAM);
  }

  public byte mode() {
    return entityData.get(MODE);
  }

  private void mode(final byte mode) {
    // Re-requesting the current mode must not reset modeTicks. steer() asks for ROAM or HUNT every
    // tick, and the strike and volley timers count on modeTicks running on.
    if (mode() == mode) {
      return;
    }
    entityData.set(MODE, mode);
    modeTicks = 0;
  }

  @Override
  public void onSyncedDataUpdated(final EntityDataAccessor<?> key) {
    super.onSyncedDataUpdated(key);
    if (MODE.equals(key) && level().isClientSide) {
      modeTime = level().getGameTime();
    }
  }

  @Override
  protected void registerGoals() {
    // No goals: movement and targeting are steered directly.
  }

  @Override
  public boolean isPushable() {
    return false;
  }

  @Override
  public void push(final double x, final double y, final double z) {
    // Cannot be pushed.
  }

  @Override
  public boolean causeFallDamage(final float distance, final float multiplier,
      final DamageSource source) {
    return false;
  }

  // The body trails far outside the bounding box; inflate it so the body is not culled.
  @Override
  public AABB getBoundingBoxForCulling() {
    // The tail joint lies 11.0625 behind the neck, plus the head offset and segment widths.
    // Inflating by 13 keeps the whole body inside the box.
    return getBoundingBox().inflate(13.0);
  }

  @Override
  public boolean removeWhenFarAway(final double distance) {
    return false;
  }

  @Override
  public void checkDespawn() {
    // Only peaceful difficulty removes the serpent. Distance never despawns it.
    if (level().getDifficulty() == Difficulty.PEACEFUL && shouldDespawnInPeaceful()) {
      discard();
    }
  }

  // ──────────────────────────────────────────────────────────────────────
  // Flight. No gravity: the head is steered and the body follows
  // (SerpentTrail).
  // ──────────────────────────────────────────────────────────────────────

  @Override
  public void travel(final Vec3 input) {
    // customServerAiStep has already set the velocity, so here the serpent moves along it and then
    // keeps 98.5% of it. A pace of 1.0 drops to 0.985.
    if (isControlledByLocalInstance()) {
      move(MoverType.SELF, getDeltaMovement());
      setDeltaMovement(getDeltaMovement().scale(0.985));
    }
    calculateEntityAnimation(false);
  }

  /** Joint positions along the trail behind the neck. */
  public Vec3[] joints(final Vec3 neck) {
    return trail.along(neck, JOINTS);
  }

  /**
   * Joints interpolated between {@link #jointsBefore} and {@link #jointsNow}
   * at {@code partial}. {@code null} before the first client tick.
   */
  @javax.annotation.Nullable
  public net.minecraft.world.phys.Vec3[] drawnJoints(final float partial) {
    if (this.jointsNow == null) {
      return null;
    }
    if (this.jointsBefore == null) {
      // On the first interpolated tick the stored array itself is returned, so callers must not
      // modify it.
      return this.jointsNow;
    }
    final net.minecraft.world.phys.Vec3[] out =
        new net.minecraft.world.phys.Vec3[this.jointsNow.length];
    for (int i = 0; i < out.length; i++) {
      out[i] = this.jointsBefore[i].lerp(this.jointsNow[i], partial);
    }
    return out;
  }

  public SerpentTrail trail() {
    return trail;
  }

  /** The head's facing, from its rotation. */
  public Vec3 heading(final float partial) {
    return Vec3.directionFromRotation(
        Mth.lerp(partial, this.xRotO, this.getXRot()), Mth.rotLerp(partial, this.yRotO, this.getYRot()));
  }

  @Override
  public void tick() {
    super.tick();

    Guard.run(FEATURE, () -> {
      // Extend the trail behind the neck, then move the parts along it.
      final Vec3 neck = position().add(0.0, SPINE, 0.0);
      // A dead serpent stops extending the trail, so the body holds still. It is seeded only if it
      // died before any trail existed.
      if (isAlive()) {
        trail.push(neck, heading(1.0F).scale(-1.0));
      } else if (trail.empty()) {
        trail.seed(neck, heading(1.0F).scale(-1.0)); // Dead with no trail yet.
      }
      placeParts(neck);

      // Keep this and the previous tick's joints for the renderer to interpolate.
      if (level().isClientSide) {
        jointsBefore = jointsNow;
        jointsNow = joints(neck);
      }
    });
  }

  private void placeParts(final Vec3 neck) {
    final Vec3[] joints = joints(neck);
    final Vec3 ahead = heading(1.0F);
    // The head part is centred 1.05 ahead of the neck. The half height is subtracted because
    // setPos places a part's feet.
    final Vec3 head = neck.add(ahead.scale(1.05));
    move(parts[0], head.x, head.y - parts[0].getBbHeight() / 2.0, head.z);
    for (int i = 0; i < WIDTHS.length; i++) {
      // Each segment is centred between its two joints, so body0 sits 0.375 behind the neck.
      final Vec3 centre = joints[i].add(joints[i + 1]).scale(0.5);
      final VoidSerpentPart part = parts[i + 1];
      move(part, centre.x, centre.y - part.getBbHeight() / 2.0, centre.z);
    }
  }

  private static void move(final VoidSerpentPart part, final double x, final double y, final double z) {
    // Both the previous and the old positions are set to where the part was, so clients
    // interpolate from last tick's spot.
    part.xo = part.getX();
    part.yo = part.getY();
    part.zo = part.getZ();
    part.xOld = part.xo;
    part.yOld = part.yo;
    part.zOld = part.zo;
    part.setPos(x, y, z);
  }

  @Override
  public void handleEntityEvent(final byte id) {
    if (id == STRIKE_EVENT) {
      strikeTime = level().getGameTime();
    } else if (id == VOLLEY_EVENT) {
      volleyTime = level().getGameTime();
    } else {
      // Any other id goes to the vanilla handler, so 73 and 74 must stay clear of ids it handles.
      super.handleEntityEvent(id);
    }
  }

  // ──────────────────────────────────────────────────────────────────────
  // Targeting and behaviour.
  // ──────────────────────────────────────────────────────────────────────

  private boolean prey(final LivingEntity e) {
    return e != null
        && e.isAlive()
        && !e.isRemoved()
        && e.level() == level()
        && !e.isInvulnerable()
        && !(e instanceof VoidSerpent)
        && (!(e instanceof final Player p) || (!p.isCreative() && !p.isSpectator()));
  }

  /**
   * The current quarry. Drops it once it is no longer valid prey or farther
   * than {@link #LOSE}, and every ten ticks looks for a visible player within
   * {@link #SIGHT}.
   */
  @Nullable
  private LivingEntity quarry() {
    final LivingEntity current = getTarget();
    // Both sides are squared, so the limit is 14400. A quarry is picked within 72 blocks and only
    // dropped beyond 120.
    if (current != null && (!prey(current) || distanceToSqr(current) > LOSE * LOSE)) {
      setTarget(null);
    }
    // New players are scanned for only every ten ticks, and only while there is no quarry.
    if (getTarget() == null && tickCount % 10 == 0) {
      final Player seen =
          level().getNearestPlayer(getX(), getY(), getZ(), SIGHT,
              e -> e instanceof LivingEntity le && prey(le) && hasLineOfSight(e));
      if (seen != null) {
        setTarget(seen);
      }
    }
    return getTarget();
  }

  @Override
  protected void customServerAiStep() {
    super.customServerAiStep();
    Guard.run(FEATURE, this::steer);
  }

  private void steer() {
    modeTicks++;

    // Open the arrival rift and growl, once.
    if (!announced && level() instanceof final ServerLevel level) {
      announced = true;
      CosmosEffects.serpentRift(level, this, 0, 4.0);
      level.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_GROWL,
          SoundSource.HOSTILE, 4.0F, 0.5F);
    }

    // Leaving is final.
    if (mode() == LEAVE) {
      // LEAVE is checked before loneliness and the quarry so that no later step can switch the
      // serpent back out of it.
      leave();
      return;
    }

    // At 20 ticks per second, 600 ticks is 30 seconds with no player within 160 blocks. Named or
    // persistence-required serpents never leave.
    lonely = level().getNearestPlayer(this, ALONE) == null ? lonely + 1 : 0;
    if (lonely > 600 && !isPersistenceRequired() && !hasCustomName()) {
      mode(LEAVE);
      return;
    }

    final LivingEntity target = quarry();
    if (target == null && mode() != ROAM) {
      mode(ROAM);
    }
    if (target != null && mode() == ROAM) {
      mode(HUNT);
    }

    switch (mode()) {
      // After the two checks above, HUNT is only reached with a non-null target. Strike and volley
      // still accept null because they end in ROAM.
      case HUNT -> hunt(target);
      case STRIKE -> strike(target);
      case VOLLEY -> volley(target);
      default -> roam();
    }

    // Face the direction of travel.
    final Vec3 v = getDeltaMovement();
    // Below a speed of 0.01 the previous facing is kept, because the direction of a near-zero
    // vector is noise.
    if (v.lengthSqr() > 1.0e-4) {
      // Yaw 0 faces +Z. A velocity of (0, 0, 1) gives atan2(1, 0) = 90 degrees, minus 90, which is
      // 0. Pitch is negative when climbing and is clamped to ±80.
      final float yaw = (float) (Mth.atan2(v.z, v.x) * Mth.RAD_TO_DEG) - 90.0F;
      final float pitch = (float) (-Mth.atan2(v.y, v.horizontalDistance()) * Mth.RAD_TO_DEG);
      setYRot(yaw);
      setXRot(Mth.clamp(pitch, -80.0F, 80.0F));
      yBodyRot = yaw;
      yHeadRot = yaw;
    }
  }

  private void roam() {
    // wanderTicks only counts once a destination exists. A new one is picked 40 to 90 blocks away
    // horizontally and up to 15 blocks up or down, once the serpent is within 6 blocks of the old
    // one.
    if (wander == null
        || ++wanderTicks > 400
        || position().distanceToSqr(wander) < 36.0
        || horizontalCollision
        || verticalCollision) {
      // Pick a new destination after 400 ticks, on arrival or on collision.
      final double angle = random.nextDouble() * Math.PI * 2.0;
      final double reach = 40.0 + random.nextDouble() * 50.0;
      wander = position().add(Math.cos(angle) * reach, (random.nextDouble() - 0.5) * 30.0,
          Math.sin(angle) * reach);
      wanderTicks = 0;
    }
    fly(wander.subtract(position()), ROAM_SPEED, 0.05, 0.02, 0.35, 0.12);
  }

  private void hunt(final LivingEntity target) {
    if (strikeReady > 0) {
      strikeReady--;
    }
    final Vec3 centre = target.getBoundingBox().getCenter();
    final double distance = centre.distanceTo(position());
    final long now = level().getGameTime();
    // Out of range and in sight: open a volley.
    if (distance > VOLLEY_RANGE && now >= volleyReady && hasLineOfSight(target)) {
      mode(VOLLEY);
      level().broadcastEntityEvent(this, VOLLEY_EVENT);
      playSound(SoundEvents.ENDER_DRAGON_GROWL, 3.0F, 1.4F);
      return;
    }
    // Close and facing the quarry: strike.
    final Vec3 toward = centre.subtract(position());
    final Vec3 heading = getDeltaMovement().lengthSqr() < 1.0e-6
        ? getLookAngle() : getDeltaMovement().normalize();
    // A dot product above 0.85 means the heading is within about 32 degrees of the quarry.
    if (distance < 10.0 && strikeReady == 0 && heading.dot(toward.normalize()) > 0.85) {
      mode(STRIKE);
      bitten = false;
      level().broadcastEntityEvent(this, STRIKE_EVENT);
      playSound(SoundEvents.ENDER_DRAGON_GROWL, 2.5F, 1.1F);
      return;
    }
    // Chase, leading the quarry's movement; dash when far away.
    final boolean dash = distance > 30.0;
    final double speed = dash ? DASH_SPEED : HUNT_SPEED;
    // The aim leads the quarry by the ticks needed to cover the distance at this pace, capped at
    // 20. At 16 blocks and HUNT_SPEED that is 20 ticks; at 40 blocks dashing it would be 30.8, so
    // it is capped at 20.
    final Vec3 aim = centre
        .add(target.getDeltaMovement().scale(Math.min(20.0, distance / speed)))
        .subtract(position());
    fly(
        aim,
        speed,
        dash ? 0.075 : HOMING,
        0.05,
        dash ? 0.10 : 0.25,
        dash ? 0.2 : 0.14);
  }

  private void strike(@Nullable final LivingEntity target) {
    // modeTicks is 0 right after mode(STRIKE) and steer() increments it before this runs. Ticks 1
    // to 8 wind up, 9 to 18 lunge and 19 to 28 glide out.
    if (modeTicks <= 8) {
      // Wind up, turning toward the quarry.
      if (target != null) {
        fly(target.getBoundingBox().getCenter().subtract(position()), 0.2, 0.16, 0.08, 0.0, 0.0);
      }
    } else if (modeTicks <= 18) {
      // Lunge, biting once if the mouth reaches the quarry.
      final Vec3 aim = target == null ? getDeltaMovement()
          : target.getBoundingBox().getCenter().subtract(position());
      fly(aim, LUNGE_SPEED, 0.03, 0.30, 0.0, 0.0);
      if (target != null && !bitten) {
        // The bite reaches 1.6 blocks beyond the mouth's centre plus half the quarry's width.
        final Vec3 mouth = position().add(0.0, SPINE, 0.0).add(heading(1.0F).scale(1.7));
        if (mouth.distanceTo(target.getBoundingBox().getCenter())
            < 1.6 + target.getBbWidth() * 0.5) {
          // Set before the damage result is known, so each strike gets one bite attempt even if
          // the hit is refused.
          bitten = true;
          if (doHurtTarget(target)) {
            playSound(SoundEvents.EVOKER_FANGS_ATTACK, 2.5F, 0.5F);
          }
        }
      }
    } else {
      fly(getDeltaMovement(), 0.6, 0.02, 0.06, 0.0, 0.0);
    }
    if (modeTicks >= STRIKE_TICKS) {
      // Once a strike ends, at least 30 hunting ticks must pass before the next one.
      strikeReady = 30;
      mode(target == null ? ROAM : HUNT);
    }
  }

  private void volley(@Nullable final LivingEntity target) {
    if (target != null) {
      fly(target.getBoundingBox().getCenter().subtract(position()), 0.4, 0.10, 0.05, 0.0, 0.0);
    }
    for (final int beat : SHOTS) {
      // Shots fire at modeTicks 11, 14 and 18. Each runs in its own guard so that a failing shot
      // does not stop the volley.
      if (modeTicks == beat && target != null && level() instanceof final ServerLevel level) {
        Guard.run(FEATURE, () -> spit(level, target));
      }
    }
    if (modeTicks >= VOLLEY_TICKS) {
      // The next volley may start 120 to 179 ticks after this one ends.
      volleyReady = level().getGameTime() + 120 + random.nextInt(60);
      mode(target == null ? ROAM : HUNT);
    }
  }

  /** Open a rift, coast on for a while, then vanish. */
  private void leave() {
    // mode(LEAVE) reset modeTicks to 0 and steer() increments it first, so 1 is the first leaving
    // tick. The rift opens once, and the serpent is discarded at tick 30.
    if (modeTicks == 1 && level() instanceof final ServerLevel level) {
      CosmosEffects.serpentRift(level, this, 1, 4.0);
      level.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDERMAN_TELEPORT,
          SoundSource.HOSTILE, 3.0F, 0.4F);
    }
    fly(getDeltaMovement(), 0.4, 0.02, 0.02, 0.0, 0.0);
    if (modeTicks >= LEAVE_TICKS) {
      discard();
    }
  }

  // ──────────────────────────────────────────────────────────────────────
  // Flying.
  // ──────────────────────────────────────────────────────────────────────

  /**
   * Steer toward a direction. {@code turn} is how fast the heading follows it
   * (0..1); {@code accel} caps the change of pace per tick; {@code weave} and
   * {@code rate} add a sideways sway across the line of flight.
   */
  private void fly(
      final Vec3 toward, final double speed, final double turn, final double accel, final double weave,
      final double rate) {
    // With no direction to steer toward, the current velocity is left unchanged.
    if (toward.lengthSqr() < 1.0e-8) {
      return;
    }
    Vec3 want = toward.normalize();
    if (weave > 0.0) {
      // This is horizontal and perpendicular to the wanted direction. It is zero when flying
      // straight up or down, and then no sway is added.
      final Vec3 side = new Vec3(-want.z, 0.0, want.x);
      if (side.lengthSqr() > 1.0e-6) {
        // The sway's amplitude is weave and its period is 2π / rate ticks, which is about 52 ticks
        // at roaming's 0.12.
        want = want.add(side.normalize().scale(weave * Math.sin(tickCount * rate))).normalize();
      }
    }
    final Vec3 v = getDeltaMovement();
    final Vec3 heading = v.lengthSqr() < 1.0e-6 ? getLookAngle() : v.normalize();
    final Vec3 steered = VoidRay.turn(heading, want, turn);
    final double pace = v.length();
    final double goal = speed;
    // The pace changes by at most accel per tick. Going from 0.4 to DASH_SPEED at an accel of 0.05
    // takes 18 ticks, before travel() applies its drag.
    final double next = pace + Mth.clamp(goal - pace, -accel, accel);
    setDeltaMovement(steered.scale(next));
  }

  // ──────────────────────────────────────────────────────────────────────
  // The rift shot.
  // ──────────────────────────────────────────────────────────────────────

  /** Stable id of this serpent's fake player proxy. */
  private static UUID proxyId(final VoidSerpent serpent) {
    // This is a name-based UUID built from the serpent's UUID, so every call yields the same proxy
    // id, and remove() can unbind it.
    return UUID.nameUUIDFromBytes(
        ("arcana:void-serpent-proxy:" + serpent.getUUID()).getBytes(StandardCharsets.UTF_8));
  }

  /** The fake player that casts the serpent's shots, placed at its mouth. */
  private ServerPlayer proxy(final ServerLevel level) {
    final FakePlayer proxy =
        FakePlayerFactory.get(level, new GameProfile(proxyId(this), FEATURE));
    ArtsProxies.bind(proxy, this);
    final Vec3 eye = mouth();
    // setPos places the feet, so the eye height is subtracted to put the proxy's eye at the mouth.
    proxy.setPos(eye.x, eye.y - proxy.getEyeHeight(), eye.z);
    return proxy;
  }

  private Vec3 mouth() {
    return position().add(0.0, SPINE, 0.0).add(heading(1.0F).scale(1.8));
  }

  /** Fire one homing rift shot at the quarry, leading its movement. */
  private void spit(final ServerLevel level, final LivingEntity target) {
    final Vec3 from = mouth();
    final Vec3 centre = target.getBoundingBox().getCenter();
    final double distance = centre.distanceTo(from);
    // The lead is measured at the shot's top speed and capped at 14 ticks.
    final Vec3 lead = centre.add(target.getDeltaMovement().scale(Math.min(14.0, distance / SHOT_TOP)));
    Vec3 dir = lead.subtract(from);
    // When the quarry is at the mouth, the shot falls back to the head's facing.
    dir = dir.lengthSqr() < 1.0e-6 ? heading(1.0F) : dir.normalize();

    final ServerPlayer proxy = proxy(level);
    ArtsShots.shot(proxy, RIFT_SPELL, 971, 0, from, dir.scale(SHOT_SPEED))
        .radius(0.35)
        .life(SHOT_LIFE)
        .threat(8.0F)
        .power(6, 1)
        .fade(6)
        .protectionShields()
        .put("quarry", target.getUUID())
        .put("sender", getUUID())
        .onStep(VoidSerpent::steerShot)
        .onHit(VoidSerpent::riftStrike)
        .onEnd(VoidSerpent::riftEnded)
        .launch();
    level.playSound(null, from.x, from.y, from.z, SoundEvents.ENDER_EYE_DEATH, SoundSource.HOSTILE,
        2.5F, 0.5F + random.nextFloat() * 0.2F);
    level.playSound(null, from.x, from.y, from.z, SoundEvents.SHULKER_SHOOT, SoundSource.HOSTILE,
        2.0F, 0.5F);
  }

  /**
   * Homes the shot on its quarry, or on the serpent once the shot has been
   * reflected. A shot that loses its quarry expires soon; a reflected one gets
   * a longer life.
   */
  private static void steerShot(final ServerPlayer owner, final ArtsShots.Shot shot) {

    // Accelerates from launch speed to top speed over the first six ticks.
    final double pace = SHOT_SPEED + (SHOT_TOP - SHOT_SPEED) * Math.min(1.0, shot.age / 6.0);
    // A reflected shot homes on the serpent that sent it instead of on its original quarry.
    final UUID hunted = shot.reflections > 0 ? (UUID) shot.get("sender") : (UUID) shot.get("quarry");
    LivingEntity quarry =
        hunted != null
                && shot.level.getEntity(hunted) instanceof final LivingEntity e && e.isAlive() && !e.isRemoved()
            ? e
            : null;
    // A quarry that is no longer an enemy of the proxy counts as lost.
    if (quarry != null && !ArtsTargets.enemy(owner, quarry)) {
      quarry = null;
    }
    // data.put returns null only the first time, so the life is trimmed at most once. The first
    // two ticks are a grace period, letting a shot launch before its quarry is resolved.
    if (quarry == null && shot.age > 2 && shot.data.put("lost", true) == null) {
      shot.life = Math.min(shot.life, 8);
    }
    // On the first reflection the shot is given at least 40 ticks to fly back to the serpent.
    if (shot.reflections > 0 && shot.data.put("turned", true) == null) {
      shot.life = Math.max(shot.life, 40);
    }

    // With zero velocity the shot's heading falls back to +Z.
    Vec3 heading = shot.vel.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : shot.vel.normalize();
    if (quarry != null) {
      final Vec3 centre = quarry.getBoundingBox().getCenter();
      // The quarry's movement is measured as its displacement since last tick.
      final Vec3 moving =
          new Vec3(quarry.getX() - quarry.xo, quarry.getY() - quarry.yo, quarry.getZ() - quarry.zo);
      final Vec3 ahead = centre.add(moving.scale(Math.min(12.0, centre.distanceTo(shot.pos) / pace))).subtract(shot.pos);

      // Turn hard once reflected, barely just after launch, and harder as the shot closes in.
      final double closing = Math.clamp(1.0 - centre.distanceTo(shot.pos) / 30.0, 0.0, 1.0);
      final double grip = shot.reflections > 0 ? 0.30
          : shot.age < 3 ? 0.04
          : HOMING + HOMING_CLOSE * closing;
      if (ahead.lengthSqr() > 1.0e-6) {
        heading = VoidRay.turn(heading, ahead.normalize(), grip);
      }
    }
    // Only write the velocity when it changed noticeably.
    final Vec3 next = heading.scale(pace);
    // A squared threshold of 1.0e-4 means the shot is only marked changed when velocity moves by
    // more than 0.01.
    if (next.distanceToSqr(shot.vel) > 1.0e-4) {
      shot.vel = next;
      shot.changed();
    }
  }

  /** Damage, effects and a small push when a shot hits. */
  private static void riftStrike(
      final ServerPlayer owner, final ArtsShots.Shot shot, final LivingEntity struck, final Vec3 at) {
    // A refused hit draws no effects and gives no push.
    if (!ArtsTargets.hit(owner, RIFT_SPELL, struck, at, 8.0F, ArtsDamage.VOID)) {
      return;
    }
    final ServerLevel level = owner.serverLevel();
    ArtsVisuals.make(level, 971)
        .part(1)
        .target(struck)
        .power(shot.mastery, shot.tier)
        .at(at)
        .vector(shot.vel)
        .duration(20)
        .seed(level.random.nextInt())
        .send();
    level.playSound(null, at.x, at.y, at.z, SoundEvents.ENDER_EYE_DEATH, SoundSource.HOSTILE, 2.0F, 0.6F);
    level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1.2F, 0.5F);
    final Vec3 push = shot.vel.normalize().scale(0.2);
    struck.push(push.x, push.y, push.z);
    // This marks the struck entity so its new velocity is sent to clients.
    struck.hurtMarked = true;
  }

  /** Burst effect when a shot hits terrain, expires or loses its owner. */
  private static void riftEnded(
      @Nullable final ServerPlayer owner, final ArtsShots.Shot shot, final Vec3 at, final ArtsShots.Ending ending) {
    // Other endings draw nothing here.
    if (ending != ArtsShots.Ending.TERRAIN && ending != ArtsShots.Ending.EXPIRED
        && ending != ArtsShots.Ending.OWNER_GONE) {
      return;
    }
    ArtsVisuals.make(shot.level, 971)
        .part(2)
        .power(shot.mastery, shot.tier)
        .at(at)
        .vector(shot.vel)
        .duration(14)
        .seed(shot.level.random.nextInt())
        .send();
  }

  // ──────────────────────────────────────────────────────────────────────
  // Damage. Parts forward to the whole so the fight is against one creature.
  // ──────────────────────────────────────────────────────────────────────

  boolean hurtPart(final VoidSerpentPart part, final DamageSource source, final float amount) {
    // The head takes full damage, the first ten body segments 90%, and the rest 75%.
    return hurt(source, amount * part.damageScale);
  }

  @Override
  public boolean hurt(final DamageSource source, final float amount) {
    final boolean hurt = super.hurt(source, amount);
    // Only valid prey become the quarry when they deal damage, so creative or spectator attackers
    // are not chased.
    if (hurt && source.getEntity() instanceof final LivingEntity attacker && prey(attacker)) {
      setTarget(attacker);
      if (mode() == ROAM) {
        mode(HUNT);
      }
    }
    return hurt;
  }

  @Override
  public void remove(final Entity.RemovalReason reason) {
    super.remove(reason);
    ArtsProxies.unbind(proxyId(this));
  }

  @Override
  protected void tickDeath() {
    // Dying lasts 80 ticks, and velocity decays by 10% per tick meanwhile.
    deathTime++;
    // Slow down while dying.
    setDeltaMovement(getDeltaMovement().scale(0.9));
    // Only the server removes the serpent; clients wait for the removal to reach them.
    if (deathTime >= DEATH_TICKS && !level().isClientSide() && !isRemoved()) {
      level().broadcastEntityEvent(this, (byte) 60);
      remove(Entity.RemovalReason.KILLED);
    }
  }

  @Override
  protected SoundEvent getAmbientSound() {
    return SoundEvents.ENDER_DRAGON_AMBIENT;
  }

  @Override
  protected SoundEvent getHurtSound(final DamageSource source) {
    return SoundEvents.ENDER_DRAGON_HURT;
  }

  @Override
  protected SoundEvent getDeathSound() {
    return SoundEvents.ENDER_DRAGON_GROWL;
  }

  public float getVoicePitch() {
    return 1.25F + random.nextFloat() * 0.2F;
  }

  @Override
  protected float getSoundVolume() {
    return 3.0F;
  }

  @Override
  public int getAmbientSoundInterval() {
    return 200;
  }

  @Override
  public void addAdditionalSaveData(final CompoundTag tag) {
    super.addAdditionalSaveData(tag);
    // This is persisted so a reloaded serpent does not replay its arrival rift and growl.
    tag.putBoolean("Announced", announced);
  }

  @Override
  public void readAdditionalSaveData(final CompoundTag tag) {
    super.readAdditionalSaveData(tag);
    announced = tag.getBoolean("Announced");
  }
}
