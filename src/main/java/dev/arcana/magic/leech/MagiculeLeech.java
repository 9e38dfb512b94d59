/*
 * Implements a small hostile mob whose server tick runs a four-state machine kept in synched data:
 * hanging from a ceiling, crawling and hunting, latched to a player's back while draining that
 * player's ManaPool bank, and sated until it burrows away. choosePrey picks the nearest valid
 * player, the Hunt goal walks toward that target, and then either leaps at it or grips for eight
 * ticks before latch pins the leech in place with back(). While latched, feed drains the bank
 * every ten ticks into stored until detach ends the feed for one of the Off reasons and sets
 * cooldowns. On death, giveBack returns stored magicule to the drained player if that player is
 * nearby. Clients see only the state, host ids, fullness and event bytes, which handleEntityEvent
 * turns into animation timestamps.
 */
package dev.arcana.magic.leech;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.util.Guard;

import java.util.EnumSet;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A small crawler that latches onto a player's back and drains their
 * magicule from the {@link ManaPool} bank into its own stomach.
 *
 * <ul>
 *   <li>The feed only debits the bank; an empty pool makes it give up.</li>
 *   <li>It senses players carrying at least {@value #PREY_MIN} magicule,
 *       with a sense range that grows with the bank.</li>
 *   <li>When it is full it drops off and later burrows away; killed, it
 *       gives the stored magicule back to the player it drank from.</li>
 * </ul>
 *
 * One host at a time; all drain happens server-side.
 */
public final class MagiculeLeech extends Monster {

    public static final String FEATURE = "Magicule Leech";

    /** ArtsStatus id for the leech's regen status. */
    public static final String STATUS = "arcana:magicule_leech";

    /**
     * Values of the synched STATE byte. CRAWL is the default, and it is also the state a LATCHED
     * leech is saved as.
     */
    public static final byte CRAWL = 0;
    public static final byte HANG = 1;
    public static final byte LATCHED = 2;
    public static final byte SATED = 3;
    /**
     * Entity event ids sent with broadcastEntityEvent; on the client handleEntityEvent turns each
     * into a timestamp. SHAKEN_EVENT is sent on every detach, whatever the reason.
     */
    public static final byte LEAP_EVENT = 81;
    public static final byte LATCH_EVENT = 82;
    public static final byte SHAKEN_EVENT = 83;
    public static final byte BURROW_EVENT = 84;
    /**
     * tickDeath counts deathTime up to these: the burst sounds play at tick 18 and the entity is
     * removed at tick 28.
     */
    public static final int DEATH_TICKS = 28; // burst puff, then gone
    public static final int BURST_AT = 18;
    /**
     * Same length as the countdown that burrow() starts.
     */
    public static final int BURROW_TICKS = 24;

    // === balance ==========================================================
    static final double DRAIN_SHARE = 0.015; // of max bank per feed tick
    /**
     * Floor on each feed's drain: a bank maximum of 100 gives 100 * 0.015 = 1.5, so 2 is taken
     * instead; a maximum of 1000 gives 15.
     */
    static final double DRAIN_MIN = 2.0;
    static final double CAPACITY_SHARE = 0.25; // share of max bank it will carry
    /**
     * Floor on the belly size: a maximum of 100 gives 25, which is raised to 40; a maximum of 1000
     * gives 250.
     */
    static final double CAPACITY_MIN = 40.0;
    static final double PREY_MIN = 5.0; // minimum bank worth hunting
    static final double LEAP_RANGE = 4.5; // blocks
    static final double SENSE_MIN = 6.0; // blocks
    static final double SENSE_MAX = 32.0; // blocks
    static final int SATED_TICKS = 600; // ~30s sated before it burrows
    /**
     * Counts feeds, and a feed happens every 10 ticks, so six empty feeds in a row take 60 ticks.
     */
    static final int DRY_LIMIT = 6; // ~3s of a dry pool and it gives up
    static final int SHAKES = 3;
    static final int SHAKE_WINDOW = 50; // ticks (2.5s) for the three shakes
    /**
     * Hitbox used only in HANG; hangFrom uses its height to place the body just under the roof
     * block.
     */
    static final EntityDimensions HANGING = EntityDimensions.scalable(0.5f, 1.05f).withEyeHeight(0.2f);

    // === synched ==========================================================
    private static final EntityDataAccessor<Byte> STATE = SynchedEntityData.defineId(MagiculeLeech.class, EntityDataSerializers.BYTE);
    /**
     * Entity id of the current host, or -1 when there is none. LAST_HOST keeps the id after
     * detach, and giveBack repoints it on death.
     */
    private static final EntityDataAccessor<Integer> HOST = SynchedEntityData.defineId(MagiculeLeech.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LAST_HOST = SynchedEntityData.defineId(MagiculeLeech.class, EntityDataSerializers.INT);
    /**
     * stored divided by capacity, capped at 1, mirrored to clients.
     */
    private static final EntityDataAccessor<Float> FULLNESS = SynchedEntityData.defineId(MagiculeLeech.class, EntityDataSerializers.FLOAT);

    /** Client-only effects driver; a no-op by default. */
    public static Consumer<MagiculeLeech> clientTick = leech -> {};

    // === host state (server, persists) ====================================
    @Nullable
    private UUID drankFrom; // whose bank fills the belly
    /**
     * Magicule drunk so far. It belongs to drankFrom, and it is what giveBack returns.
     */
    private double stored;
    /**
     * Recomputed from the host's bank maximum on every latch.
     */
    private double capacity = CAPACITY_MIN;
    /**
     * Earliest game time of the next leap; each leap sets it 40 ticks ahead.
     */
    private long leapReady;
    /**
     * detach sets it 100 ticks ahead; before then mayLatch refuses and Hunt will not leap.
     */
    private long latchReady; // brief refusal after any detach
    /**
     * Set 40 ticks ahead for SHAKEN, WASHED, BURNED and STRUCK; choosePrey and Hunt both wait for
     * it.
     */
    private long stunnedUntil; // knocked off: re-acquires late
    /**
     * Starts far in the past, at half of Long.MIN_VALUE so that subtracting it from the game time
     * cannot overflow, so elapsed-time checks read as long expired.
     */
    private long satedAt = Long.MIN_VALUE / 2;
    private long shakeStart = Long.MIN_VALUE / 2;
    /**
     * Game time of the last leap or drop; used to end the leaping flag.
     */
    private long leapAt;
    private int shakes;
    private int dry;
    /**
     * Consecutive ticks spent in bite range.
     */
    private int gripping;
    /**
     * -1 means it is not burrowing; otherwise the ticks left until it is discarded.
     */
    private int burrowing = -1;
    private boolean leaping;
    private boolean wasSneaking; // edge for the shake
    private boolean climbing; // set from horizontal collision; enables climbing
    /**
     * Saved with the entity as the name of an Off value.
     */
    private String lastOff = ""; // why it came off last

    // === client one-shots ================================================
    public long leapTime = Long.MIN_VALUE;
    public long latchTime = Long.MIN_VALUE;
    public long shakenTime = Long.MIN_VALUE;
    public long burrowTime = Long.MIN_VALUE;

    public MagiculeLeech(EntityType<? extends MagiculeLeech> type, Level level) {
        super(type, level);
        this.xpReward = 5;
    }

    public static AttributeSupplier.Builder attributes() {
        // A step height of 1 lets it walk up full blocks without jumping.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.24)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // HOST and LAST_HOST start at -1, which resolves to no entity.
        builder.define(STATE, CRAWL).define(HOST, -1).define(LAST_HOST, -1).define(FULLNESS, 0.0f);
    }

    @Override
    protected void registerGoals() {
        // Hunt needs CRAWL and Leave needs SATED, so the two never run together; the stroll and
        // look goals fill in when neither runs.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new Hunt());
        this.goalSelector.addGoal(2, new Leave());
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.7));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Climbs walls while crawling.
        return new WallClimberNavigation(this, level);
    }

    @Override
    public boolean onClimbable() {
        // climbing is refreshed every server tick from horizontalCollision, and it counts only in
        // CRAWL, so a hanging or latched leech never climbs.
        return climbing && this.state() == CRAWL;
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Together with the empty checkFallDamage below, drops from a ceiling or off a host never
        // hurt it.
        return false;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    @Override
    public boolean isPushable() {
        // Collisions can move it only when it is loose; a hanging or latched leech holds its
        // position.
        return this.state() == CRAWL || this.state() == SATED;
    }

    @Override
    protected void doPush(Entity entity) {
        // While latched it overlaps its host's box, so it does not push anything.
        if (this.state() != LATCHED) super.doPush(entity);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Never despawn with a belly on it: stored magicule is real.
        return this.state() != LATCHED && this.stored <= 0.0 && super.removeWhenFarAway(distance);
    }

    @Override
    public boolean requiresCustomPersistence() {
        // The counterpart of removeWhenFarAway: latched or carrying magicule keeps it saved.
        return this.state() == LATCHED || this.stored > 0.0 || super.requiresCustomPersistence();
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return this.state() == HANG ? HANGING : super.getDefaultDimensions(pose);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // A STATE change on either side refreshes the box, so the hanging size applies on clients
        // too.
        if (STATE.equals(key)) this.refreshDimensions();
    }

    public byte state() {
        return this.entityData.get(STATE);
    }

    public float fullness() {
        return this.entityData.get(FULLNESS);
    }

    @Nullable
    public Player host() {
        // Resolves the synched id; -1, or an id that is not a player, gives null.
        return this.level().getEntity(this.entityData.get(HOST)) instanceof Player p ? p : null;
    }

    /** The last player it latched onto; kept after it comes off. */
    @Nullable
    public Player lastHost() {
        return this.level().getEntity(this.entityData.get(LAST_HOST)) instanceof Player p ? p : null;
    }

    private void state(byte state) {
        this.entityData.set(STATE, state);
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Records the client's game time for the event so effects can be timed from it.
        long now = this.level().getGameTime();
        switch (id) {
            case LEAP_EVENT -> this.leapTime = now;
            case LATCH_EVENT -> this.latchTime = now;
            case SHAKEN_EVENT -> this.shakenTime = now;
            case BURROW_EVENT -> this.burrowTime = now;
            default -> super.handleEntityEvent(id);
        }
    }

    /**
     * Where the leech sits on its host: behind the body, following the
     * body's yaw rather than the head's.
     */
    public static Vec3 back(Entity host, float partial) {
        // Body yaw is interpolated by the partial tick; a host that is not a LivingEntity uses its
        // plain yaw instead.
        double yaw = Math.toRadians(host instanceof LivingEntity living
                ? Mth.lerp(partial, living.yBodyRotO, living.yBodyRot)
                : host.getYRot());
        // Offset 0.17 along (sin, -cos) of the yaw, opposite to where the body faces, at 56% of
        // the host's height: on a 1.8-tall player that is about 1.0 up.
        return host.getPosition(partial).add(
                Math.sin(yaw) * 0.17, host.getBbHeight() * 0.56, -Math.cos(yaw) * 0.17);
    }

    @Nullable
    public static MagiculeLeech on(Player host) {
        // Looks within 3 blocks around the host's box for a leech latched to this host; prey uses
        // it to allow only one leech per host.
        for (MagiculeLeech leech : host.level().getEntitiesOfClass(MagiculeLeech.class, host.getBoundingBox().inflate(3))) {
            if (leech.state() == LATCHED && leech.host() == host) return leech;
        }
        return null;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            // The client runs only the effects hook; every state change happens in serverTick.
            Guard.run("Magicule Leech (effects)", () -> clientTick.accept(this));
            return;
        }
        Guard.run("Magicule Leech", this::serverTick);
    }

    private void serverTick() {
        // Taken from this tick's collision so that onClimbable follows the wall contact.
        this.climbing = this.horizontalCollision;
        long now = this.level().getGameTime();
        switch (this.state()) {
            case HANG -> this.hang();
            case LATCHED -> this.feed(now);
            case SATED -> {
                // Once burrowing it counts down and discards. Otherwise it waits SATED_TICKS after
                // satedAt and until it is on the ground. After a reload satedAt is far in the past
                // again, so a saved sated leech burrows on its first grounded tick.
                if (this.burrowing >= 0) {
                    if (--this.burrowing <= 0) this.discard();
                } else if (now - this.satedAt > SATED_TICKS && this.onGround()) {
                    this.burrow();
                }
            }
            default -> {
                // CRAWL path. Mid-leap, touching the target's box (its own box grown by 0.3) with
                // permission to latch means it latches. The leap ends only once it is grounded
                // more than 3 ticks after launch, so the launch tick, still on the ground, does
                // not end it.
                if (this.leaping && this.getTarget() instanceof ServerPlayer target) {
                    if (this.getBoundingBox().inflate(0.3).intersects(target.getBoundingBox()) && this.mayLatch(target)) {
                        this.latch(target);
                    } else if (this.onGround() && now - this.leapAt > 3) {
                        this.leaping = false;
                    }
                } else if (this.leaping && this.onGround() && now - this.leapAt > 3) {
                    this.leaping = false;
                }
                // Prey is re-chosen every 10 ticks.
                if (this.tickCount % 10 == 0) this.choosePrey(now);
            }
        }
    }

    private void hang() {
        // Pinned in place every tick while hanging.
        this.setNoGravity(true);
        this.setDeltaMovement(Vec3.ZERO);
        this.getNavigation().stop();
        // The scan for prey runs only every fifth tick.
        if (this.tickCount % 5 != 0) return;
        if (this.level() instanceof ServerLevel level) {
            // A column from the leech 12 blocks down, widened by 2.2 on each horizontal side.
            AABB below = this.getBoundingBox().expandTowards(0, -12, 0).inflate(2.2, 0, 2.2);
            // It drops onto the first visible prey it finds.
            for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, below, p -> this.prey(p) && this.sees(p))) {
                this.drop(player);
                return;
            }
        }
    }

    private void drop(@Nullable ServerPlayer onto) {
        this.state(CRAWL);
        this.setNoGravity(false);
        // A small downward push. With no target (hit while hanging) it simply falls and crawls.
        this.setDeltaMovement(0, -0.15, 0);
        if (onto != null) {
            this.setTarget(onto);
            this.leaping = true;
            this.leapAt = this.level().getGameTime();
            this.level().broadcastEntityEvent(this, LEAP_EVENT);
        }
        this.playSound(SoundEvents.SLIME_JUMP_SMALL, 0.8f, 0.6f);
    }

    private boolean sees(Entity e) {
        Vec3 from = this.getEyePosition();
        Vec3 to = e.getEyePosition();
        // Line of sight between the two eye positions, blocked only by block collision shapes;
        // fluids are ignored.
        return this.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    /** A live bank that is not someone else's. */
    boolean prey(@Nullable Entity e) {
        // Rejects anything that is not a live server player in this level, and creative or
        // spectator players.
        if (!(e instanceof ServerPlayer player) || !player.isAlive() || player.isRemoved()
                || player.level() != this.level() || player.isCreative() || player.isSpectator()) return false;
        // ManaPool.refresh supplies the player's current bank.
        double magicule = ManaPool.refresh(player);
        if (magicule < PREY_MIN) return false;
        // Sense radius grows with the bank, clamped to [SENSE_MIN, SENSE_MAX].
        double sense = Mth.clamp(SENSE_MIN + 4.0 * Math.log1p(magicule / 100.0), SENSE_MIN, SENSE_MAX);
        if (this.distanceToSqr(player) > sense * sense) return false;
        // A player carrying another leech is not prey; the leech's own host still is.
        MagiculeLeech carried = on(player);
        return carried == null || carried == this;
    }

    private void choosePrey(long now) {
        // Waits out a stun.
        if (!(this.level() instanceof ServerLevel level) || now < this.stunnedUntil) return;
        // Keeps the current target while it is still valid; otherwise it takes the nearest prey.
        if (this.getTarget() != null && this.prey(this.getTarget())) return;
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer player : level.players()) {
            if (!this.prey(player)) continue;
            double d = this.distanceToSqr(player);
            if (d < bestDistance) {
                best = player;
                bestDistance = d;
            }
        }
        // Null when nothing qualifies, which clears the target.
        this.setTarget(best);
    }

    private boolean mayLatch(ServerPlayer player) {
        // A burning player cannot be latched, matching the BURNED detach in feed.
        return this.level().getGameTime() >= this.latchReady && this.prey(player) && !player.isOnFire();
    }

    void latch(ServerPlayer host) {
        this.leaping = false;
        this.gripping = 0;
        this.state(LATCHED);
        this.entityData.set(HOST, host.getId());
        this.entityData.set(LAST_HOST, host.getId());
        // The belly holds only one player's magicule: a new host resets stored and fullness, while
        // the same host again keeps them.
        if (!host.getUUID().equals(this.drankFrom)) {
            this.drankFrom = host.getUUID();
            this.stored = 0;
            this.entityData.set(FULLNESS, 0.0f);
        }
        // Capacity follows the current host's maximum, floored at CAPACITY_MIN.
        this.capacity = Math.max(CAPACITY_MIN, ManaPool.maximum(host) * CAPACITY_SHARE);
        this.dry = 0;
        this.shakes = 0;
        // Records the current sneak so that a sneak already held at latch time does not count as a
        // shake.
        this.wasSneaking = host.isShiftKeyDown();
        // With no physics or gravity it is moved only by setPos on each feed tick.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.getNavigation().stop();
        this.setDeltaMovement(Vec3.ZERO);
        this.setPos(back(host, 1));
        // The bite.
        host.hurt(this.damageSources().mobAttack(this), 1);
        this.level().broadcastEntityEvent(this, LATCH_EVENT);
        host.displayClientMessage(Component.translatable("arcana.magicule_leech.latched").withStyle(ChatFormatting.LIGHT_PURPLE), true);
        this.level().playSound(null, host.getX(), host.getY(), host.getZ(), SoundEvents.SLIME_SQUISH_SMALL, SoundSource.HOSTILE, 1.2f, 0.6f);
        this.level().playSound(null, host.getX(), host.getY(), host.getZ(), SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.HOSTILE, 1.0f, 0.7f);
        // Applies the effect and status at once, without waiting for the first drain.
        this.feedEffects(host);
    }

    private void feed(long now) {
        // A vanished, dead, spectating or cross-level host ends the feed as LOST.
        if (!(this.host() instanceof ServerPlayer host) || !host.isAlive() || host.isRemoved()
                || host.level() != this.level() || host.isSpectator()) {
            this.detach(Off.LOST);
            return;
        }
        // Kept on the host's back: yaw follows the body.
        this.setPos(back(host, 1));
        this.setDeltaMovement(Vec3.ZERO);
        // Faces the way the host's body faces.
        this.setYRot(host.yBodyRot);
        this.yBodyRot = host.yBodyRot;
        // Fire or lava on the host burns it off before any drain.
        if (host.isOnFire() || host.isInLava()) {
            this.detach(Off.BURNED);
            return;
        }
        boolean sneaking = host.isShiftKeyDown();
        // Counts only presses, not held sneaks. A press more than 50 ticks after the window opened
        // starts a new window: presses at 0, 20 and 40 shake it off, while at 0, 20 and 60 the
        // third press opens a new window with one shake.
        if (sneaking && !this.wasSneaking) {
            if (now - this.shakeStart > SHAKE_WINDOW) {
                this.shakeStart = now;
                this.shakes = 0;
            }
            if (++this.shakes >= SHAKES) {
                // Set here because the return skips the wasSneaking update below.
                this.wasSneaking = true;
                this.detach(Off.SHAKEN);
                return;
            }
        }
        this.wasSneaking = sneaking;
        // Drains only every 10 ticks.
        if (this.tickCount % 10 != 0) return;
        double max = ManaPool.maximum(host);
        // Asks for 1.5% of the maximum, at least 2; drain may take less.
        double took = drain(host, Math.max(DRAIN_MIN, max * DRAIN_SHARE));
        this.stored += took;
        // Any successful take resets the dry streak.
        this.dry = took > 0 ? 0 : this.dry + 1;
        this.entityData.set(FULLNESS, (float) Math.min(1.0, this.stored / this.capacity));
        this.feedEffects(host);
        // Reached only on multiples of 10, so the sound plays on every fourth feed.
        if (this.tickCount % 40 == 0) {
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.GENERIC_DRINK, SoundSource.HOSTILE, 0.5f, 0.55f);
        }
        // Full is checked before dry, so a feed that both fills it and empties the pool ends as
        // SATED.
        if (this.stored >= this.capacity) this.detach(Off.SATED);
        else if (this.dry >= DRY_LIMIT) this.detach(Off.DRY);
    }

    private void feedEffects(ServerPlayer host) {
        // Short-lived, continually refreshed while attached.
        host.addEffect(new MobEffectInstance(LeechContent.leeched(), 40, 0, false, true, true), this);
        // Regen status tied to this leech.
        ArtsStatus.apply(host, ArtsStatus.Kind.REGEN, STATUS, this.getUUID(), 40, -1.0);
    }

    /** Pulls up to {@code amount} out of the bank; returns what was taken. */
    static double drain(ServerPlayer player, double amount) {
        // With 50 in the bank, asking for 30 leaves 20 and returns 30; with 10 in the bank it
        // takes 10; with nothing it returns 0 and changes nothing.
        double has = ManaPool.refresh(player);
        double take = Math.min(amount, has);
        if (take <= 0) return 0;
        // Overflow above the maximum is vented first.
        double max = ManaPool.maximum(player);
        // With 120 in the bank, a maximum of 100 and a take of 30: 20 is vented as overflow and
        // the remaining 10 comes off the refreshed bank.
        if (has > max) {
            double over = Math.min(take, has - max);
            ManaPool.ventOverflow(player, over);
            if (take > over) ManaPool.set(player, Math.max(0, ManaPool.refresh(player) - (take - over)));
        } else {
            ManaPool.set(player, Math.max(0, has - take));
        }
        return take;
    }

    /**
     * Reasons a leech comes off; each sets different cooldowns, messages and push strength in
     * detach.
     */
    enum Off { SHAKEN, WASHED, BURNED, SATED, DRY, LOST, STRUCK }

    void detach(Off why) {
        Player host = this.host();
        this.lastOff = why.name();
        // Only SATED leaves the SATED state; every other reason returns to CRAWL.
        this.state(why == Off.SATED ? SATED : CRAWL);
        this.entityData.set(HOST, -1);
        this.noPhysics = false;
        this.setNoGravity(false);
        long now = this.level().getGameTime();
        // Five seconds before it may latch onto anyone again.
        this.latchReady = now + 100;
        if (why == Off.SATED) {
            this.satedAt = now;
            this.setTarget(null);
        }
        if (why == Off.DRY) this.setTarget(null);
        // The brief stun applies to SHAKEN, WASHED, BURNED and STRUCK.
        if (why != Off.SATED && why != Off.DRY && why != Off.LOST) this.stunnedUntil = now + 40;
        if (host instanceof ServerPlayer player) {
            // Washed off keeps the effect; otherwise it is removed.
            if (why != Off.WASHED && player.hasEffect(LeechContent.leeched())) {
                player.removeEffect(LeechContent.leeched());
            }
            ArtsStatus.remove(player, ArtsStatus.Kind.REGEN, STATUS);
            // Pushes it out from the host's back, away from where the body faces.
            double yaw = Math.toRadians(player.yBodyRot);
            Vec3 away = new Vec3(Math.sin(yaw), 0, -Math.cos(yaw));
            this.setPos(back(player, 1).add(away.scale(0.3)));
            // Shaken off flies harder and higher (0.45 out, 0.35 up) than the other reasons (0.2
            // out, 0.15 up).
            this.setDeltaMovement(away.scale(why == Off.SHAKEN ? 0.45 : 0.2).add(0, why == Off.SHAKEN ? 0.35 : 0.15, 0));
            String feedback = switch (why) {
                case SHAKEN -> "arcana.magicule_leech.shaken";
                case WASHED -> "arcana.magicule_leech.washed";
                case BURNED -> "arcana.magicule_leech.burned";
                case SATED -> "arcana.magicule_leech.sated";
                default -> null;
            };
            if (feedback != null) player.displayClientMessage(Component.translatable(feedback).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        // Sent for every reason, so clients see one shared detach cue.
        this.level().broadcastEntityEvent(this, SHAKEN_EVENT);
        this.playSound(why == Off.BURNED ? SoundEvents.FIRE_EXTINGUISH : SoundEvents.SLIME_SQUISH_SMALL, 0.9f, 0.7f);
    }

    private void burrow() {
        // A countdown that serverTick lowers each tick until it discards the leech.
        this.burrowing = 24; // ~1.2s
        this.getNavigation().stop();
        this.level().broadcastEntityEvent(this, BURROW_EVENT);
        this.playSound(SoundEvents.ROOTED_DIRT_BREAK, 1.0f, 0.7f);
    }

    // === combat ===========================================================

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Fire damage is doubled before the base damage is applied.
        if (source.is(DamageTypeTags.IS_FIRE)) amount *= 2.0f;
        if (this.state() == HANG && !this.level().isClientSide && !this.isInvulnerableTo(source)) {
            // Hit while hanging: it drops.
            this.drop(null);
        }
        boolean hurt = super.hurt(source, amount);
        // Only after damage has landed, while it is still latched and alive, and only from an
        // attacker other than the host: a 35% chance to knock it off.
        if (hurt && this.state() == LATCHED && this.isAlive()
                && source.getEntity() != null && source.getEntity() != this.host() && this.random.nextFloat() < 0.35f) {
            this.detach(Off.STRUCK);
        }
        return hurt;
    }

    @Override
    public void die(DamageSource source) {
        // A leech dying while latched releases its host and clears the effect and the regen status
        // directly, without detach.
        if (!this.level().isClientSide && this.state() == LATCHED) {
            Player host = this.host();
            this.entityData.set(HOST, -1);
            if (host instanceof ServerPlayer player) {
                if (player.hasEffect(LeechContent.leeched())) player.removeEffect(LeechContent.leeched());
                ArtsStatus.remove(player, ArtsStatus.Kind.REGEN, STATUS);
            }
            this.noPhysics = false;
            this.setNoGravity(false);
        }
        if (!this.level().isClientSide) {
            // Runs after the latch is cleared, so stored magicule is returned before the base
            // death handling.
            Guard.run("Magicule Leech", this::giveBack);
        }
        super.die(source);
    }

    /**
     * Death is not theft: the stored magicule goes back to the player it
     * was drunk from, if that player is online and within 64 blocks.
     * Otherwise it is lost.
     */
    private void giveBack() {
        // Nothing to return without stored magicule, a known source player and a server level.
        if (this.stored <= 0 || this.drankFrom == null || !(this.level() instanceof ServerLevel level)) return;
        Player owner = level.getPlayerByUUID(this.drankFrom);
        // The player must be online in this level and within 64 blocks.
        if (owner instanceof ServerPlayer player && player.distanceToSqr(this) < 64.0 * 64.0) {
            ManaPool.restore(player, this.stored);
            MagicServer.INSTANCE.sync(player, false);
            // Point the burst at the player it drank from.
            this.entityData.set(LAST_HOST, player.getId());
            player.displayClientMessage(Component.translatable("arcana.magicule_leech.burst").withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        // Zeroed either way, so the magicule can never be returned twice.
        this.stored = 0;
    }

    @Override
    protected void tickDeath() {
        // Its own timing replaces the base death countdown.
        this.deathTime++;
        if (this.deathTime == BURST_AT && !this.level().isClientSide) {
            this.playSound(SoundEvents.SLIME_DEATH_SMALL, 1.2f, 0.6f);
            this.playSound(SoundEvents.AMETHYST_CLUSTER_BREAK, 1.0f, 1.3f);
        }
        // Removes it once, on the server, when the burst is done.
        if (this.deathTime >= DEATH_TICKS && !this.level().isClientSide && !this.isRemoved()) {
            this.remove(RemovalReason.KILLED);
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.SILVERFISH_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.SLIME_HURT_SMALL;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SLIME_SQUISH_SMALL;
    }

    @Override
    public float getVoicePitch() {
        // Pitch between 0.55 and 0.65.
        return 0.55f + this.random.nextFloat() * 0.1f;
    }

    // === persistence ======================================================

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // LATCHED is saved as CRAWL, so a loaded leech is never pinned to a host it has no id for.
        tag.putByte("LeechState", this.state() == LATCHED ? CRAWL : this.state());
        tag.putDouble("Stored", this.stored);
        tag.putDouble("Capacity", this.capacity);
        if (this.drankFrom != null) tag.putUUID("DrankFrom", this.drankFrom);
        tag.putByte("LiveState", this.state());
        tag.putString("LastOff", this.lastOff);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        byte saved = tag.getByte("LeechState");
        if (saved == LATCHED) saved = CRAWL; // a leech never silently reattaches after a server bounce
        this.state(saved);
        // Gravity is off only when it is loaded hanging.
        this.setNoGravity(saved == HANG);
        this.stored = tag.getDouble("Stored");
        // Capacity is at least 40, so the fullness below never divides by less.
        this.capacity = Math.max(CAPACITY_MIN, tag.getDouble("Capacity"));
        this.drankFrom = tag.hasUUID("DrankFrom") ? tag.getUUID("DrankFrom") : null;
        // Fullness is recomputed from the loaded values.
        this.entityData.set(FULLNESS, (float) Math.min(1.0, this.stored / this.capacity));
    }

    public void hangFrom(BlockPos roof) {
        // The state is set before refreshDimensions so the hanging box is used; the leech is then
        // centred under the roof block with its top at the block's underside and a random yaw.
        this.state(HANG);
        this.refreshDimensions();
        this.setNoGravity(true);
        this.moveTo(roof.getX() + 0.5, roof.getY() - HANGING.height(), roof.getZ() + 0.5,
                this.random.nextFloat() * 360.0f, 0);
    }

    // === AI ===============================================================

    /** Chases the current prey, then leaps at it or grips on at close range. */
    private final class Hunt extends Goal {
        Hunt() {
            // Claims movement and look so lower-priority goals cannot steer it while hunting.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Only while crawling toward a player target and not stunned.
            return state() == CRAWL && getTarget() instanceof ServerPlayer
                    && level().getGameTime() >= stunnedUntil;
        }

        @Override
        public boolean canContinueToUse() {
            // Also drops out once the target stops being valid prey.
            return this.canUse() && prey(getTarget());
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Needed so the eight-tick grip counts every tick.
            return true;
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }

        @Override
        public void tick() {
            if (!(getTarget() instanceof ServerPlayer target)) return;
            getLookControl().setLookAt(target, 30, 30);
            long now = level().getGameTime();
            double distance = distanceTo(target);
            // In bite range it has to stay there for 8 ticks in a row; stepping out resets the
            // count.
            if (distance < 1.1 && mayLatch(target)) {
                // At bite range it has to hold on for 8 ticks before it latches.
                if (++gripping >= 8) latch(target);
                return;
            }
            gripping = 0;
            // Leaps only from the ground, within 4.5 blocks, past both cooldowns and with line of
            // sight.
            if (!leaping && onGround() && distance <= LEAP_RANGE
                    && now >= leapReady && now >= latchReady && sees(target)) {
                leap(target);
            } else if (!leaping && (getNavigation().isDone() || tickCount % 8 == 0)) {
                getNavigation().moveTo(target, 1.15);
            }
        }

        private void leap(ServerPlayer target) {
            // Aims at 55% of the target's height, plus 5 ticks of its current motion.
            Vec3 aim = target.position().add(0, target.getBbHeight() * 0.55, 0)
                    .add(target.getDeltaMovement().scale(5)); // a small lead on a moving target
            Vec3 to = aim.subtract(position());
            double flat = Math.sqrt(to.x * to.x + to.z * to.z);
            // Flight time is about 0.5 blocks per tick, clamped to 4–9 ticks; a target 3 blocks
            // away gives 6 ticks.
            double ticks = Mth.clamp(flat / 0.5, 4, 9);
            // Horizontal speed covers the distance in that time; vertical speed adds 0.04 per tick
            // of flight, clamped to 0.25–0.7. A rise of 1 over 6 ticks gives 1/6 + 0.24 ≈ 0.41.
            setDeltaMovement(to.x / ticks, Mth.clamp(to.y / ticks + 0.04 * ticks, 0.25, 0.7), to.z / ticks);
            leaping = true;
            leapAt = now();
            // 40 ticks before the next leap.
            leapReady = now() + 40;
            level().broadcastEntityEvent(MagiculeLeech.this, LEAP_EVENT);
            playSound(SoundEvents.SLIME_JUMP_SMALL, 1.0f, 0.5f);
        }
    }

    private long now() {
        return level().getGameTime();
    }

    /** A sated leech moves away from nearby players until it burrows. */
    private final class Leave extends Goal {
        Leave() {
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Runs while sated until the burrow countdown starts.
            return state() == SATED && burrowing < 0;
        }

        @Override
        public void tick() {
            Player near = level().getNearestPlayer(MagiculeLeech.this, 10);
            // Every 10 ticks it paths toward a point 8 blocks directly away from the nearest
            // player within 10 blocks.
            if (near != null && tickCount % 10 == 0) {
                Vec3 away = position().subtract(near.position()).normalize().scale(8).add(position());
                getNavigation().moveTo(away.x, away.y, away.z, 1.1);
            }
        }
    }
}
