package dev.arcana.magic.nimbus;

import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.WindFlight;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Flying Nimbus: a cloud that comes when called, flies down under its friend and carries them, refuses a
 * clouded heart, and otherwise drifts wild around a home point.
 *
 * <p>Movement, state and passengers are decided on the server; other clients only lerp. The state and the tick
 * it was entered are synced as plain ints so clients can read {@link #state()} and {@link #inState()}.
 */
public final class Nimbus extends Entity {
  public static final String FEATURE = "Flying Nimbus";

  public static final int WILD = 0, ARRIVING = 1, WAITING = 2, CARRYING = 3, DEPARTING = 4, REFUSING = 5, LANDING = 6;
  /**
   * All durations are in ticks; at the usual 20 ticks a second ARRIVAL_TICKS is 3 seconds and
   * WILD_TICKS is 8 minutes.
   */
  public static final int ARRIVAL_TICKS = 60, LAND_TICKS = 7, WAIT_TICKS = 200, DEPART_TICKS = 34,
      POOF_TICKS = 18, REFUSE_TICKS = 30, WILD_TICKS = 9600;
  public static final double FAR = 36, HIGH = 26, TOP = 0.875, POWER = 4.8, SPEED = 1.5;
  public static final int TIER = 2;

  /**
   * STATE and SINCE are synced so clients can compute inState() without their own timers.
   */
  private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.defineId(Nimbus.class, EntityDataSerializers.INT);
  private static final EntityDataAccessor<Integer> SINCE = SynchedEntityData.defineId(Nimbus.class, EntityDataSerializers.INT);
  private static final EntityDataAccessor<Optional<UUID>> FRIEND = SynchedEntityData.defineId(Nimbus.class, EntityDataSerializers.OPTIONAL_UUID);

  /** Client-side steering hook, run while the local player controls the cloud; does nothing by default. */
  public static Consumer<Nimbus> pilot = none -> {
  };

  // server-side flight data; not saved
  private Vec3 from = Vec3.ZERO, home, away = new Vec3(0, 1, 0), landFrom = Vec3.ZERO;
  /**
   * swerve and turn are only ever 1 or -1 and pick the side of a curve.
   */
  private double swerve = 1, turn = 1;
  /**
   * Counts server ticks in the current state and is reset by state(int); it drives every leg's
   * timing.
   */
  private int stateTicks;

  // client lerp; vanilla shape
  private int lerpSteps;
  private double lerpX, lerpY, lerpZ;
  private float lerpYRot, lerpXRot;

  public Nimbus(EntityType<? extends Nimbus> type, Level level) {
    super(type, level);
    setNoGravity(true);
    noPhysics = true; // passes through blocks except while carrying
  }

  /** The call: spawns high up ahead of its friend and starts arriving. */
  static Nimbus called(ServerLevel level, ServerPlayer friend) {
    Nimbus nimbus = new Nimbus(NimbusContent.NIMBUS, level);
    // Aims ahead of the friend with up to 60 degrees of spread either side; Minecraft yaw plus 90
    // turns it into a math angle for cos and sin.
    double angle = Math.toRadians(friend.getYRot() + 90 + (level.random.nextDouble() - 0.5) * 120);
    Vec3 at = friend.position().add(0, HIGH, 0);
    // try nearer spots until one is entity-ticking; otherwise start straight above the friend
    for (double far : new double[] { FAR, FAR * 0.6, FAR * 0.3 }) {
      // Height scales with distance, so the nearer probes start lower: at FAR*0.3 the base height
      // is 7.8 plus up to 6.
      Vec3 probe = friend.position().add(Math.cos(angle) * far, HIGH * far / FAR + level.random.nextDouble() * 6,
          Math.sin(angle) * far);
      if (level.isPositionEntityTicking(BlockPos.containing(probe))) {
        at = probe;
        break;
      }
    }
    // Faces back along the angle toward the friend.
    nimbus.moveTo(at.x, at.y, at.z, (float) Math.toDegrees(angle) + 90, 0);
    nimbus.from = at;
    nimbus.swerve = level.random.nextBoolean() ? 1 : -1; // which side it sweeps around from
    nimbus.entityData.set(FRIEND, Optional.of(friend.getUUID()));
    nimbus.state(ARRIVING);
    return nimbus;
  }

  /** A wild cloud drifting around the given home point. */
  static Nimbus wild(ServerLevel level, Vec3 at) {
    Nimbus nimbus = new Nimbus(NimbusContent.NIMBUS, level);
    nimbus.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360, 0);
    nimbus.home = at;
    nimbus.state(WILD);
    return nimbus;
  }

  @Override
  protected void defineSynchedData(SynchedEntityData.Builder builder) {
    builder.define(STATE, WILD);
    builder.define(SINCE, 0);
    builder.define(FRIEND, Optional.empty());
  }

  public int state() {
    return entityData.get(STATE);
  }

  public int since() {
    return entityData.get(SINCE);
  }

  public @Nullable UUID friend() {
    return entityData.get(FRIEND).orElse(null);
  }

  /** Ticks spent in the current state, derived from the broadcast stamp so clients agree on it. */
  public int inState() {
    return (int) level().getGameTime() - since();
  }

  /**
   * Every state change restamps SINCE and zeroes stateTicks, so re-entering the same state
   * restarts its timing.
   */
  void state(int state) {
    entityData.set(STATE, state);
    entityData.set(SINCE, (int) level().getGameTime());
    stateTicks = 0;
    // Collision is on only while carrying, so a ridden cloud cannot pass through walls.
    noPhysics = state != CARRYING; // boarding shuts passing through off; leaving turns it back on
    if (state == LANDING) {
      landFrom = position();
    }
  }

  /** Whether the cloud is still on its way to its friend. */
  boolean coming() {
    int state = state();
    return state == ARRIVING || state == WAITING || state == LANDING;
  }

  @Nullable ServerPlayer friendPlayer() {
    UUID uuid = friend();
    return uuid != null && level() instanceof ServerLevel level ? level.getServer().getPlayerList().getPlayer(uuid) : null;
  }

  // --- riding ---

  @Override
  public @Nullable LivingEntity getControllingPassenger() {
    return getFirstPassenger() instanceof Player player ? player : null;
  }

  @Override
  protected boolean canAddPassenger(Entity passenger) {
    // Only one rider, and only the player whose UUID is the friend; an empty friend never matches.
    return getPassengers().isEmpty() && passenger instanceof Player && passenger.getUUID().equals(friend());
  }

  @Override
  protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
    // Raises the rider by TOP above the cloud's origin, added to their own attachment height.
    return new Vec3(0, TOP + passenger.getVehicleAttachmentPoint(this).y, 0);
  }

  @Override
  public boolean shouldRiderSit() {
    return false;
  }

  @Override
  protected void removePassenger(Entity passenger) {
    super.removePassenger(passenger);
    // Only a carried rider who dismounts gets a leap; leave(false) then skips a second leap.
    if (!level().isClientSide && state() == CARRYING) {
      leap(passenger);
      leave(false);
    }
  }

  /** Pushes a leaving rider up and forward along their look direction. */
  private static void leap(Entity rider) {
    Vec3 look = rider.getLookAngle().multiply(1, 0, 1);
    // Looking straight up or down leaves a near-zero flat vector, which is kept unnormalized so
    // only the upward push applies.
    if (look.lengthSqr() > 1.0E-4) {
      look = look.normalize();
    }
    rider.setDeltaMovement(rider.getDeltaMovement().add(look.scale(0.4)).add(0, 0.56, 0));
    rider.hurtMarked = true;
  }

  /** Who may be lifted: a living, free, steady player with room above their head. */
  static boolean boardable(ServerPlayer player) {
    if (!player.isAlive() || player.isSpectator() || player.isPassenger() || player.isSleeping()) {
      return false;
    }
    // A short fall under one block still counts as steady, so a small hop does not block boarding.
    boolean steady = player.onGround() || player.isInWater() || player.onClimbable()
        || player.getAbilities().flying || WindFlight.active(player) || player.fallDistance < 1;
    // Needs room for the lifted position TOP above their current box.
    return steady && player.level().noCollision(player, player.getBoundingBox().move(0, TOP, 0));
  }

  void board(ServerPlayer player) {
    if (!PureHeart.pure(player)) { // checked again here, in case the heart slipped on the way
      refuse(player);
      return;
    }
    if (WindFlight.active(player)) { // wind flight ends before boarding
      MagicServer.INSTANCE.endPassive(player, WindFlight.activeSpell(player), false, null);
    }
    // Snaps the cloud to the player before riding so they are not pulled through space.
    moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0);
    setDeltaMovement(Vec3.ZERO);
    // CARRYING is set before startRiding so collision is already on and canAddPassenger sees the
    // friend.
    state(CARRYING);
    if (!player.startRiding(this, true)) {
      state(WAITING); // riding failed; wait and try landing again
      return;
    }
    player.resetFallDistance();
    NimbusContent.sound(this, NimbusContent.BOARD, 1, 1);
    NimbusCall.onBoard(player, this);
  }

  private void refuse(ServerPlayer player) {
    state(REFUSING);
    player.displayClientMessage(ArcanaText.tr("arcana.nimbus.refused",
        ArcanaText.num(PureHeart.of(player)), ArcanaText.num(100L),
        ArcanaText.num(50L)).withStyle(style -> style.withColor(0xC8A0A0)), false);
    NimbusContent.sound(this, NimbusContent.PUFF, 0.8F, 0.7F);
  }

  /** Departs, launching any riders off with a leap. */
  void leave() {
    leave(true);
  }

  void leave(boolean leap) {
    // Idempotent: a second call while departing does nothing, which prevents re-rolling the
    // heading.
    if (state() == DEPARTING || level().isClientSide) {
      return;
    }
    // heads off roughly the way it faces, with some randomness
    double angle = Math.toRadians(getYRot() + 90) + (random.nextDouble() - 0.5) * 1.2;
    away = new Vec3(Math.cos(angle), 0, Math.sin(angle));
    turn = random.nextBoolean() ? 1 : -1; // a curving drift, not a ruler line
    state(DEPARTING);
    // Copied because stopRiding changes the passenger list while it is being walked.
    for (Entity rider : List.copyOf(getPassengers())) {
      rider.stopRiding();
      if (leap) {
        leap(rider);
      }
    }
    NimbusContent.sound(this, NimbusContent.DEPART, 1, 1.1F);
  }

  // --- the living ---

  @Override
  public void tick() {
    super.tick();
    // Set each tick on both sides because clients never run state(int) and only see the synced
    // state.
    noPhysics = state() != CARRYING;
    if (level().isClientSide) {
      // The rider's client moves the cloud itself and feeds the position codec so lerp updates do
      // not fight it.
      if (isControlledByLocalInstance()) { // the local rider steers and moves the cloud
        lerpSteps = 0;
        syncPacketPositionCodec(getX(), getY(), getZ());
        pilot.accept(this);
        move(MoverType.SELF, getDeltaMovement());
      } else if (lerpSteps > 0) {
        lerpPositionAndRotationStep(lerpSteps, lerpX, lerpY, lerpZ, lerpYRot, lerpXRot);
        lerpSteps--;
      }
      return;
    }
    stateTicks++;
    Guard.run(FEATURE, () -> {
      switch (state()) {
        case ARRIVING -> arrive();
        case WAITING -> await();
        case CARRYING -> carry();
        case LANDING -> land();
        case REFUSING -> {
          hover();
          if (stateTicks >= REFUSE_TICKS) {
            leave();
          }
        }
        case WILD -> drift();
        default -> depart(); // DEPARTING
      }
    });
  }

  @Override
  public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
    lerpX = x;
    lerpY = y;
    lerpZ = z;
    lerpYRot = yRot;
    lerpXRot = xRot;
    // Clamps the vanilla step count to 1 or 2, so a lerp over 3 ticks becomes 2.
    lerpSteps = Math.clamp(steps, 1, 2); // fast-moving target: clients catch up within two steps
  }

  @Override
  public double lerpTargetX() {
    return lerpSteps > 0 ? lerpX : getX();
  }

  @Override
  public double lerpTargetY() {
    return lerpSteps > 0 ? lerpY : getY();
  }

  @Override
  public double lerpTargetZ() {
    return lerpSteps > 0 ? lerpZ : getZ();
  }

  @Override
  public float lerpTargetYRot() {
    return lerpSteps > 0 ? lerpYRot : getYRot();
  }

  @Override
  public float lerpTargetXRot() {
    return lerpSteps > 0 ? lerpXRot : getXRot();
  }

  private void glide(Vec3 to) {
    Vec3 step = to.subtract(position());
    setDeltaMovement(step);
    if (step.horizontalDistanceSqr() > 1.0E-4) { // face the way it travels, softly
      // The constant converts radians to degrees; minus 90 converts to Minecraft yaw.
      float facing = (float) (Mth.atan2(step.z, step.x) * 57.2957763671875) - 90;
      setYRot(Mth.rotLerp(0.3F, getYRot(), facing));
    }
    // setPos without move() means no collision here; collision only matters client-side while
    // carrying.
    setPos(to.x, to.y, to.z);
  }

  private void hover() {
    setDeltaMovement(Vec3.ZERO);
  }

  // --- legs ---

  private void arrive() {
    ServerPlayer friend = friendPlayer();
    if (friend == null || !friend.isAlive() || friend.level() != level()) {
      leave();
      return;
    }
    // t runs 0 to 1 over ARRIVAL_TICKS and is held at 1 afterwards.
    double t = Math.min(1, stateTicks / (double) ARRIVAL_TICKS);
    Vec3 to = under(friend);
    Vec3 flat = to.subtract(from).multiply(1, 0, 1);
    // Falls back to +Z when the start is straight above the target, avoiding normalizing a zero
    // vector.
    Vec3 dir = flat.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.normalize();
    Vec3 side = new Vec3(-dir.z, 0, dir.x).scale(swerve);
    Vec3 a = to.add(side.scale(10)).add(dir.scale(2)).add(0, 5, 0);     // wide outbound loop
    Vec3 b = to.add(side.scale(4)).add(dir.scale(9)).add(0, 1.5, 0);    // sweeping onto the path
    double e = 1 - Math.pow(1 - t, 1.6); // eases out toward the end
    double u = 1 - e;
    // Cubic Bezier from the start through a and b to the point under the friend, sampled at the
    // eased e.
    Vec3 at = from.scale(u * u * u).add(a.scale(3 * u * u * e)).add(b.scale(3 * u * e * e)).add(to.scale(e * e * e));
    glide(at);
    // At tick 53 of 60, with LAND_TICKS of 7, landing ends on the same tick the arrival would
    // have.
    if (stateTicks == 53 && boardable(friend) && PureHeart.pure(friend)) {
      state(LANDING); // lands straight away, about LAND_TICKS before the arrival ends
      return;
    }
    if (t >= 1) {
      if (!PureHeart.pure(friend)) {
        refuse(friend);
      } else {
        state(WAITING);
      }
    }
  }

  private void land() {
    ServerPlayer friend = friendPlayer();
    if (friend == null || !friend.isAlive() || friend.level() != level()) {
      leave();
      return;
    }
    double t = Math.min(1, stateTicks / (double) LAND_TICKS);
    double e = t * t * (3 - 2 * t); // smoothstep: settling, not dropping
    glide(landFrom.lerp(friend.position(), e));
    if (stateTicks < LAND_TICKS) {
      return;
    }
    if (boardable(friend)) {
      board(friend);
    } else {
      state(WAITING); // they can't be lifted right now; wait again
    }
  }

  private void await() {
    ServerPlayer friend = friendPlayer();
    // Gives up after WAIT_TICKS, on a change of dimension, or beyond 96 blocks.
    if (friend == null || !friend.isAlive() || friend.level() != level() || stateTicks > WAIT_TICKS || friend.distanceToSqr(this) > 96 * 96) {
      if (friend != null && stateTicks > WAIT_TICKS) {
        friend.displayClientMessage(ArcanaText.tr("arcana.nimbus.gone"), true);
      }
      leave();
      return;
    }
    boolean ready = boardable(friend);
    // 3.375 keeps the cloud well under the friend while they are not boardable.
    Vec3 to = ready ? under(friend) : friend.position().subtract(0, 3.375, 0); // holds below the friend until they can board
    Vec3 step = to.subtract(position());
    double cap = 0.7;
    // Moves at most 0.7 blocks a tick toward the target.
    glide(step.length() > cap ? position().add(step.normalize().scale(cap)) : to);
    // Hands over to LANDING within 2.5 blocks, and landFrom is taken from here.
    if (ready && position().distanceTo(to) < 2.5) {
      state(LANDING);
    }
  }

  private static Vec3 under(Player player) {
    // A grounded player is met at their feet; an airborne one TOP below so they land on its top.
    return player.onGround() ? player.position() : player.position().subtract(0, TOP, 0);
  }

  @Override
  public Vec3 getLightProbePosition(float partial) {
    return getPosition(partial).add(0, 1.125, 0);
  }

  private void carry() {
    if (!(getControllingPassenger() instanceof ServerPlayer rider)) {
      leave();
      return;
    }
    rider.resetFallDistance();
    resetFallDistance();
    if (!PureHeart.pure(rider)) { // a heart that clouds aloft is set down without a leap
      rider.displayClientMessage(
          ArcanaText.tr("arcana.nimbus.clouded_aboard").withStyle(style -> style.withColor(0xC8A0A0)), false);
      leave(false);
    }
  }

  private void depart() {
    double t = stateTicks;
    // The heading rotates a little more each tick, from 4 degrees upward, curving the path the way
    // turn says.
    away = away.yRot((float) (turn * Math.toRadians(4 + t * 0.35))); // swings its heading round over the climb
    // Both grow quadratically and cap at 2.6 and 1.6, e.g. speed at t=10 is 0.85.
    double speed = Math.min(2.6, 0.25 + 0.006 * t * t);
    double climb = Math.min(1.6, 0.05 + 0.0035 * t * t);
    glide(position().add(away.scale(speed)).add(0, climb, 0));
    // The puff at tick 32 comes just before the discard at DEPART_TICKS of 34.
    if (stateTicks == 32 && level() instanceof ServerLevel level) {
      Vec3 p = position().add(0, 0.45, 0);
      level.sendParticles(new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.3F), 1.6F), p.x, p.y, p.z, 24, 0.7, 0.35, 0.7, 0.02);
      level.sendParticles(ParticleTypes.POOF, p.x, p.y, p.z, 10, 0.5, 0.25, 0.5, 0.02);
      NimbusContent.sound(this, NimbusContent.PUFF, 0.9F, 1.2F);
    }
    if (stateTicks >= DEPART_TICKS) {
      discard();
    }
  }

  private void drift() {
    // home is null for a cloud created by the constructor rather than wild().
    if (home == null) {
      home = position();
    }
    if (stateTicks > WILD_TICKS) {
      leave(); // a wild cloud moves on after a while
      return;
    }
    // Offsetting by the id mod 17 keeps several clouds at one home out of step.
    double a = tickCount * 0.012 + getId() % 17;
    Vec3 target = home.add(Math.cos(a) * 9, Math.sin(tickCount * 0.021) * 1.5, Math.sin(a * 1.3) * 7);
    Player near = level().getNearestPlayer(this, 10);
    if (near instanceof ServerPlayer player && !player.isSpectator()) {
      Vec3 toward = player.position().add(0, 0.6, 0).subtract(position());
      // Hearts of 80 or more draw it in to 3 blocks; under 50 push it away; between, it just
      // drifts.
      if (PureHeart.of(player) >= 80) {
        if (toward.length() > 3) { // drifts toward a pure heart, stopping close by
          target = position().add(toward.normalize().scale(SPEED));
        } else {
          target = position();
        }
      } else if (PureHeart.of(player) < 50) {
        target = position().subtract(toward.normalize().scale(2));
      }
    }
    Vec3 step = target.subtract(position());
    double cap = 0.09;
    // Wild movement is capped at 0.09 blocks a tick.
    glide(step.length() > cap ? position().add(step.normalize().scale(cap)) : target);
  }

  // --- contact ---

  @Override
  public InteractionResult interact(Player player, InteractionHand hand) {
    if (level().isClientSide) {
      return InteractionResult.SUCCESS;
    }
    if (!(player instanceof ServerPlayer sp)) {
      return InteractionResult.CONSUME;
    }
    Guard.run(FEATURE, sp, () -> {
      if (state() == WILD) {
        NimbusSpawns.charm(sp, this);
      } else if (state() == WAITING && sp.getUUID().equals(friend()) && boardable(sp)) {
        state(LANDING); // the friend can board a waiting cloud by using it
      }
    });
    return InteractionResult.CONSUME;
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
  public boolean isPickable() {
    return !isRemoved();
  }

  @Override
  public boolean canBeCollidedWith() {
    return false;
  }

  @Override
  public boolean isPushable() {
    return false;
  }

  @Override
  public boolean shouldBeSaved() {
    return false; // never saved with the chunk
  }

  @Override
  protected void readAdditionalSaveData(CompoundTag tag) {
  } // nothing is saved

  @Override
  protected void addAdditionalSaveData(CompoundTag tag) {
  } // nothing is saved

  @Override
  public boolean isAttackable() {
    return false;
  }

  @Override
  public SoundSource getSoundSource() {
    return SoundSource.NEUTRAL;
  }
}
