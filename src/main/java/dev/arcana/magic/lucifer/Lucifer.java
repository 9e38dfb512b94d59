package dev.arcana.magic.lucifer;

import dev.arcana.magic.eyes.EyeContent;
import dev.arcana.magic.eyes.EyeItem;
import dev.arcana.magic.eyes.HeavenEyeData;
import dev.arcana.magic.eyes.SpiritDrops;
import dev.arcana.magic.realms.RealmAngel;
import dev.arcana.magic.realms.RealmSpirits;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Lucifer: a flying boss in two phases. Killing the first phase turns him into the Emperor,
 * who casts behind an infinity shield that has to be broken first; breaking it leaves him
 * staggered. Left untouched long enough, he withdraws.
 */
public class Lucifer extends FlyingMob implements Enemy {
	public static final String FEATURE = "Lucifer";
	/** Separate guard label for the client-side effects hook. */
	public static final String EFFECTS = "Lucifer (effects)";
	public static final float HEALTH = 10000f;
	public static final int ARRIVAL_TICKS = 64;
	public static final int DEATH_TICKS = 110;
	public static final int BOUND_TICKS = 50;
	public static final int TRANSFORM_TICKS = 70;
	/** How long the Emperor reels after infinity is broken. */
	public static final int STAGGER_TICKS = 50;
	/**
	 * Untouched this long — 10 minutes — Lucifer withdraws. Touching him again rewinds the clock.
	 */
	public static final int IDLE_TICKS = 12000;
	/** The last things anyone ever sees of Lucifer in the flesh: the rise, then the fade. */
	public static final int WITHDRAW_TICKS = 60;
	/** Infinity: the phase-two shield pool. */
	public static final float SHIELD = 4000f;
	/** Phase two is a bigger beast. */
	public static final double PHASE_TWO_SCALE = 1.4;
	/** Spell ids for phase-two casting. */
	public static final int EMPEROR = 100;
	public static final int MORNING_STAR = 90;
	public static final int MORNING_STAR_CHANT = 26;
	public static final int STAR_STYLE = 666;

	public static final int STAR_SHARD = 0;
	public static final int STAR_STRIKE = 1;
	public static final int STAR_BURNOUT = 2;

	private static final double DARKNESS_RADIUS = 48.0;
	private static final int EXPERIENCE = 3000;
	/** Chance a slain Lucifer drops an unclaimed Eye of Heaven. */
	private static final float HEAVEN_EYE_CHANCE = 0.05f;

	private static final EntityDataAccessor<Integer> SPELL =
			SynchedEntityData.defineId(Lucifer.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Long> CAST_START =
			SynchedEntityData.defineId(Lucifer.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Long> RELEASED =
			SynchedEntityData.defineId(Lucifer.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Long> ARRIVAL =
			SynchedEntityData.defineId(Lucifer.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Long> DEATH_START =
			SynchedEntityData.defineId(Lucifer.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Vector3f> RIFT =
			SynchedEntityData.defineId(Lucifer.class, EntityDataSerializers.VECTOR3);

	/** 1 fighting, 2 the Emperor. PHASE_START marks when phase two began. */
	private static final EntityDataAccessor<Integer> PHASE =
			SynchedEntityData.defineId(Lucifer.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Long> PHASE_START =
			SynchedEntityData.defineId(Lucifer.class, EntityDataSerializers.LONG);
	/** Infinity remaining: > 0 shields the Emperor. */
	private static final EntityDataAccessor<Float> SHIELD_LEFT =
			SynchedEntityData.defineId(Lucifer.class, EntityDataSerializers.FLOAT);
	/** The blink visual: tick a snap started and where it came from. */
	private static final EntityDataAccessor<Long> BLINKED =
			SynchedEntityData.defineId(Lucifer.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Vector3f> BLINK_FROM =
			SynchedEntityData.defineId(Lucifer.class, EntityDataSerializers.VECTOR3);
	/** When infinity last broke: the Emperor reels for the stagger window. */
	private static final EntityDataAccessor<Long> STAGGERED =
			SynchedEntityData.defineId(Lucifer.class, EntityDataSerializers.LONG);
	/** When the withdrawal began (-1 if not withdrawing); it runs WITHDRAW_TICKS. */
	private static final EntityDataAccessor<Long> WITHDRAW =
			SynchedEntityData.defineId(Lucifer.class, EntityDataSerializers.LONG);

	/** Visual extras slot, filled client-side so the server never loads client classes. */
	public static Consumer<Lucifer> clientTick = lucifer -> {
	};

	private static final Component TITLE = Component.translatable("bossbar.arcana.lucifer");
	private final ServerBossEvent bossBar = new ServerBossEvent(TITLE, BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_20);
	private final ServerBossEvent shieldBar = new ServerBossEvent(
			Component.translatable("bossbar.arcana.lucifer.shield"),
			BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.PROGRESS);
	UUID shellVisual;

	private long nextBlink;
	private boolean arriving;
	private boolean playerKill;
	/** The killing player, if any — told about the spoils when online. */
	private UUID killer;
	/** True for the whole time a war is on. Persisted. */
	private boolean invading;
	/** Set once the war fight is engaged; from then on angels are no longer targeted. */
	private boolean engaged;
	/** Last time a player interacted with him. The idle clock for the quiet exit. */
	private long touched;
	private Vec3 home;
	private Vec3 fallFrom;

	public Object look;
	public Lucifer(EntityType<? extends Lucifer> type, Level level) {
		super(type, level);
		this.moveControl = new LuciferFlight.SkyMove(this);
		this.setNoGravity(true);
		this.xpReward = 0;
		this.bossBar.setDarkenScreen(true);
		this.shieldBar.setVisible(false);
	}

	public static AttributeSupplier attributes() {
		return createMobAttributes()
				.add(Attributes.MAX_HEALTH, 10000.0)
				.add(Attributes.ARMOR, 20.0)
				.add(Attributes.ARMOR_TOUGHNESS, 12.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
				.add(Attributes.FLYING_SPEED, 0.7)
				.add(Attributes.MOVEMENT_SPEED, 0.4)
				.add(Attributes.FOLLOW_RANGE, 80.0)
				.add(Attributes.ATTACK_DAMAGE, 14.0)
				.build();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// The -1000 defaults put every timestamp far in the past, so the window checks on them
		// read as long over; -1 marks not started for casts, death and withdrawal.
		builder.define(SPELL, -1)
				.define(CAST_START, -1L)
				.define(RELEASED, -1000L)
				.define(ARRIVAL, -1000L)
				.define(DEATH_START, -1L)
				.define(RIFT, new Vector3f())
				.define(PHASE, 1)
				.define(PHASE_START, -1000L)
				.define(SHIELD_LEFT, 0f)
				.define(BLINKED, -1000L)
				.define(BLINK_FROM, new Vector3f())
				.define(STAGGERED, -1000L)
				.define(WITHDRAW, -1L);
	}

	@Override
	protected void registerGoals() {
		this.goalSelector.addGoal(0, new LuciferMorningStar(this));
		this.goalSelector.addGoal(1, new LuciferCasting(this));
		this.goalSelector.addGoal(1, new LuciferEmperorCasting(this));
		this.goalSelector.addGoal(2, new LuciferFlight.Hunt(this));
		this.goalSelector.addGoal(3, new LuciferFlight.Drift(this));
		this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 40.0f));
		// Squared distance check: 48 * 48 is 2304, matching a 48-block radius.
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<Player>(
				this, Player.class, 10, false, false,
				// At war, only players within 48 blocks are targets; otherwise any player is.
				p -> !this.invading || p.distanceToSqr(this) < 48 * 48));
		// War aggro: angels are valid targets while invading, until the fight is engaged.
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, RealmAngel.class,
				10, false, false,
				a -> this.invading && !this.engaged));
	}

	// --- state accessors (client reads the synced ones) ---

	public int castingSpell() {
		return this.entityData.get(SPELL);
	}

	public long castStart() {
		return this.entityData.get(CAST_START);
	}

	public long released() {
		return this.entityData.get(RELEASED);
	}

	public long arrival() {
		return this.entityData.get(ARRIVAL);
	}

	public long deathStart() {
		return this.entityData.get(DEATH_START);
	}

	public Vec3 rift() {
		Vector3f r = this.entityData.get(RIFT);
		return new Vec3(r.x, r.y, r.z);
	}

	void casting(int spell) {
		this.entityData.set(SPELL, spell);
		this.entityData.set(CAST_START, this.level().getGameTime());
	}

	void castEnded() {
		this.entityData.set(SPELL, -1);
	}

	void releasedNow() {
		this.entityData.set(RELEASED, this.level().getGameTime());
	}

	// --- phase two accessors ---

	public int phase() {
		return this.entityData.get(PHASE);
	}

	public long phaseStart() {
		return this.entityData.get(PHASE_START);
	}

	public float shield() {
		return this.entityData.get(SHIELD_LEFT);
	}

	public long blinked() {
		return this.entityData.get(BLINKED);
	}

	public Vec3 blinkFrom() {
		Vector3f f = this.entityData.get(BLINK_FROM);
		return new Vec3(f.x, f.y, f.z);
	}

	public long staggered() {
		return this.entityData.get(STAGGERED);
	}

	/** Transformation in progress (client animations, AI pause). */
	public boolean transforming() {
		// PHASE_START defaults to -1000, and after a reload only PHASE is restored, so that load
		// never counts as transforming.
		return this.phase() == 2
				&& this.level().getGameTime() - this.phaseStart() < TRANSFORM_TICKS;
	}

	/** Infinity is up. */
	public boolean shielded() {
		return this.phase() == 2 && this.shield() > 0f;
	}

	/** Reeling after infinity broke. */
	public boolean staggering() {
		// Since STAGGERED defaults to -1000, this is false until infinity has broken at least
		// once.
		return this.level().getGameTime() - this.staggered() < STAGGER_TICKS;
	}

	/** Flip to phase two: Emperor visual, infinity up, shield bar shown. */
	void enterPhaseTwo() {
		this.entityData.set(PHASE, 2);
		this.entityData.set(PHASE_START, this.level().getGameTime());
		this.entityData.set(SHIELD_LEFT, SHIELD);
		this.entityData.set(SPELL, -1);
		this.bossBar.setColor(BossEvent.BossBarColor.PURPLE);
		this.shieldBar.setProgress(1f);
		this.shieldBar.setVisible(true);
		// Let the first blink come a while after the transformation settles.
		this.nextBlink = this.level().getGameTime() + TRANSFORM_TICKS + 60;
	}

	void setShield(float amount) {
		this.entityData.set(SHIELD_LEFT, amount);
		// Progress is the fraction of SHIELD left, clamped so an overdrawn or overfilled pool
		// still gives a valid bar value.
		this.shieldBar.setProgress(Math.clamp(amount / SHIELD, 0f, 1f));
	}

	/** Infinity shattered: the stagger starts and the shield bar closes. */
	void shieldBroken() {
		this.entityData.set(STAGGERED, this.level().getGameTime());
		this.shieldBar.setVisible(false);
		this.shieldBar.removeAllPlayers();
	}

	void blinked(Vec3 from) {
		this.entityData.set(BLINK_FROM, new Vector3f((float) from.x, (float) from.y, (float) from.z));
		this.entityData.set(BLINKED, this.level().getGameTime());
	}

	/** Pull the next blink forward to at most 12 ticks from now. */
	void blinkSoon() {
		// Uses min so an already sooner blink is never delayed.
		this.nextBlink = Math.min(this.nextBlink, this.level().getGameTime() + 12);
	}

	public boolean invading() {
		return this.invading;
	}

	void invading(boolean value) {
		this.invading = value;
	}

	public boolean engaged() {
		return this.engaged;
	}

	void engaged(boolean value) {
		this.engaged = value;
	}

	// --- the quiet exit ---

	/** Client visual reads this: non-negative means his departure is running. */
	public long withdrawStart() {
		return this.entityData.get(WITHDRAW);
	}

	public boolean withdrawing() {
		return this.withdrawStart() >= 0;
	}

	/** A touch pushes the leaving out another idle period. */
	void touched() {
		this.touched = this.level().getGameTime();
		// In a war, the invasion hears about it too.
		if (this.invading) {
			Guard.run("Lucifer", () -> LuciferInvasion.touched(this));
		}
	}

	/** Too long alone: the withdrawal begins. */
	void withdraw() {
		// Runs at most once, and only on the server, for a living boss.
		if (this.withdrawing() || !this.isAlive() || !(this.level() instanceof ServerLevel)) {
			return;
		}
		this.entityData.set(WITHDRAW, this.level().getGameTime());
		this.entityData.set(SPELL, -1);
		this.setTarget(null);
		this.getNavigation().stop();
		// Releases phase-two state, as die and remove also do, before he starts to rise.
		LuciferPhaseTwo.release(this);
		LuciferSounds.withdraw(this, 0);
	}

	/** Not a good moment to act: dead, arriving, transforming, or leaving. */
	public boolean busy() {
		return !this.isAlive() || this.level().getGameTime() - this.arrival() < ARRIVAL_TICKS
				|| this.transforming() || this.withdrawing();
	}

	public Vec3 home() {
		if (this.home == null) this.home = this.position();
		return this.home;
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data) {
		this.arriving = true;
		this.setPersistenceRequired();
		return super.finalizeSpawn(level, difficulty, reason, data);
	}

	@Override
	public void tick() {
		super.tick();
		// The client pieces are a hook rather than a static call, so the server never loads
		// client classes. Guarded here too: a failure must be caught, not propagated.
		if (this.level().isClientSide()) {
			Guard.run(EFFECTS, () -> clientTick.accept(this));
		}
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		// Every server-side routine here runs through the guard labeled "Lucifer".
		if (!(this.level() instanceof ServerLevel server)) {
			return;
		}
		Guard.run(FEATURE, () -> {
		if (this.arriving) {
			this.arriving = false;
			this.entityData.set(ARRIVAL, server.getGameTime());
			// Home is placed 6 blocks above the spawn point and is set only once, on the first
			// server tick after finalizeSpawn.
			this.home = this.position().add(0, 6, 0);
			LuciferSounds.arrival(this);
		}
		long now = server.getGameTime();
		// Start the idle clock on the first tick.
		if (this.touched == 0) {
			this.touched = now;
		}

		// The quiet exit: he is done here. No loot — he went back whole.
		if (this.withdrawing()) {
			// Ticks since the withdrawal began; the rise speed grows from 0.03 to 0.12 over the
			// first 40 ticks, and he is discarded at WITHDRAW_TICKS (60).
			long out = now - this.withdrawStart();
			// Rising, faster over the first 40 ticks.
			this.setDeltaMovement(0, 0.03 + 0.09 * Math.min(1.0, out / 40.0), 0);
			LuciferSounds.withdraw(this, (int) out);
			if (out >= WITHDRAW_TICKS) {
				// Discarded instead of killed, so no death sequence, experience or spoils follow.
				this.discard();
			}
			// While withdrawing, everything below (blinks, darkness, phase-two ticking) is
			// skipped.
			return;
		}
		// Left alone too long and not name-tagged: withdraw.
		if (!this.hasCustomName() && now - this.touched >= IDLE_TICKS
				&& !this.busy() && this.castingSpell() < 0) {
			this.withdraw();
			return;
		}
		// During the transformation the bar fills back up over TRANSFORM_TICKS.
		float frac = this.getHealth() / this.getMaxHealth();
		// Scales the health fraction by transformation progress: 35 ticks into a 70-tick
		// transformation at full health the bar reads 0.5.
		this.bossBar.setProgress(this.transforming()
				? frac * Math.clamp((now - this.phaseStart()) / (float) TRANSFORM_TICKS, 0f, 1f)
				: frac);
		// At war: update the invasion every 10 ticks.
		if (this.invading && (this.tickCount + this.getId()) % 10 == 0) {
			LuciferInvasion.tick(this, server);
			// Once engaged, he stops fighting angels.
			if (this.engaged && this.getTarget() != null
					&& this.getTarget().getType() == RealmSpirits.ANGEL) {
				this.setTarget(null);
			}
		}
		if (this.phase() == 2) {
			LuciferPhaseTwo.tick(this, server);
			// The blink: interval jitters so it never reads as a metronome.
			LivingEntity blinkTarget = this.getTarget();
			if (!this.busy() && !this.staggering() && this.castingSpell() < 0
					&& now >= this.nextBlink && blinkTarget != null && blinkTarget.isAlive()) {
				LuciferPhaseTwo.blink(this, server, blinkTarget);
				// The next blink comes 60 to 104 ticks later, since nextInt(45) yields 0 to 44.
				this.nextBlink = now + 60 + this.random.nextInt(45);
			}
		}
		// Rise slowly during the arrival.
		if (now - this.arrival() < ARRIVAL_TICKS) {
			this.setDeltaMovement(0, 0.06, 0);
		}
		// Face targets properly; a turned head should be a turned body.
		LivingEntity look = this.getTarget();
		if (look != null && look.isAlive()) {
			this.getLookControl().setLookAt(look, 40f, 40f);
			this.setYRot(this.getYHeadRot());
			this.yBodyRot = this.getYHeadRot();
		}
		// Periodic darkness for players around him.
		if ((this.tickCount + this.getId()) % 120 == 0) {
			MobEffectUtil.addEffectToPlayersAround(server, this, this.position(),
					DARKNESS_RADIUS, new MobEffectInstance(MobEffects.DARKNESS, 260, 0, false, false), 200);
		}
		// Home anchor stays above the ground (surface may have risen since spawn).
		if (this.tickCount % 20 == 0 && this.home != null && look == null) {
			// Re-anchored only when idle without a target, every 20 ticks, keeping home at least
			// 10 blocks above the motion-blocking surface.
			int surface = server.getHeight(Heightmap.Types.MOTION_BLOCKING,
					BlockPos.containing(this.home).getX(), BlockPos.containing(this.home).getZ());
			if (this.home.y < surface + 10) this.home = new Vec3(this.home.x, surface + 10, this.home.z);
		}
		});
	}

	// --- fight-specific behavior ---

	@Override
	public boolean isInvulnerableTo(DamageSource source) {
		// The arrival window is untouchable, except by damage that bypasses invulnerability.
		if (this.level().getGameTime() - this.arrival() < ARRIVAL_TICKS
				&& !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			return true;
		}
		// Transforming or withdrawing: likewise untouchable.
		if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
				&& (this.transforming() || this.withdrawing())) {
			return true;
		}
		return super.isInvulnerableTo(source);
	}

	/**
	 * Damage scales down with a reduced maximum health, relative to the full {@link #HEALTH}.
	 */
	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Only player hits on the server reset the idle clock, and never once the withdrawal has
		// started, so it cannot be cancelled.
		if (source.getEntity() instanceof Player && this.level() instanceof ServerLevel
				&& !this.withdrawing()) {
			this.touched();
		}
		// Scales every hit by max health over HEALTH, so a boss with 5000 max health takes half
		// damage and the fight lasts as long as at full size; the one-point margin skips float
		// noise at the full value.
		if (this.getMaxHealth() < HEALTH - 1) {
			amount *= this.getMaxHealth() / HEALTH;
		}
		// Infinity up: no health loss, the shield takes the blow. Bypass-typed damage
		// (void, /kill) still goes through.
		if (this.shielded() && this.level() instanceof ServerLevel
				&& !this.isInvulnerableTo(source)
				&& !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			// Copied into a final local because amount is reassigned above and the lambda needs an
			// effectively final value.
			float blow = amount;
			Guard.run(FEATURE, () -> LuciferPhaseTwo.absorb(this, source, blow));
			// An absorbed hit still draws his attention when he has no target.
			if (source.getEntity() instanceof LivingEntity attacker
					&& attacker != this
					&& attacker.isAlive()
					&& !(attacker instanceof Player player && (player.isCreative() || player.isSpectator()))
					&& this.getTarget() == null) {
				this.setTarget(attacker);
			}
			// Returning false reports no damage taken, so knockback and hurt effects from the
			// normal path do not apply while infinity holds.
			return false;
		}
		boolean hurt = super.hurt(source, amount);
		// Turn on the attacker when the current target is missing, dead, or over 30 blocks away.
		if (hurt && source.getEntity() instanceof LivingEntity attacker
				&& attacker != this
				&& attacker.isAlive()
				&& !(attacker instanceof Player player && (player.isCreative() || player.isSpectator()))
				&& (this.getTarget() == null || !this.getTarget().isAlive()
						|| this.distanceToSqr(this.getTarget()) > 30 * 30)) {
			this.setTarget(attacker);
		}
		return hurt;
	}

	@Override
	public void die(DamageSource source) {
		// Guards against re-entry, since die can be reached again while the death sequence is
		// already under way.
		if (this.isRemoved() || this.dead) {
			return;
		}
		// The killing blow in phase one opens the transformation instead.
		if (this.phase() == 1 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
				&& this.level() instanceof ServerLevel) {
			// If begin reports success the death is cancelled and Lucifer lives on as the Emperor;
			// only bypass damage, a failed begin, or a second death in phase two reaches
			// super.die.
			if (Guard.run(FEATURE, () -> LuciferPhaseTwo.begin(this))) {
				return;
			}
		}
		// Remember who killed him; the spoils come later in tickDeath.
		this.playerKill = this.lastHurtByPlayerTime > 0;
		this.killer = this.playerKill && this.lastHurtByPlayer != null ? this.lastHurtByPlayer.getUUID() : null;
		super.die(source);
		if (this.level() instanceof ServerLevel server) {
			Guard.run(FEATURE, () -> {
			// The fall starts here; the rift sits just below the body.
			this.fallFrom = this.position();
			this.entityData.set(DEATH_START, server.getGameTime());
			// The rift is placed 1.2 blocks below the body; the experience and spoils later appear
			// 1.5 above it.
			this.entityData.set(RIFT, new Vector3f((float) this.getX(), (float) (this.getY() - 1.2), (float) this.getZ()));
			this.entityData.set(SPELL, -1);
			this.bossBar.setProgress(0f);
			this.shieldBar.setVisible(false);
			LuciferPhaseTwo.release(this);
			LuciferSounds.fall(this, 0);
			LuciferInvasion.over(this, true);
			});
		}
	}

	@Override
	protected void dropExperience(Entity attacker) {
		// Experience waits for the fall too.
	}

	@Override
	protected boolean shouldDropLoot() {
		return false; // the haul is spilled by tickDeath
	}

	@Override
	protected void tickDeath() {
		this.deathTime++;
		this.setDeltaMovement(Vec3.ZERO);
		if (this.level() instanceof ServerLevel server) {
			Guard.run(FEATURE, () -> {
			// After a reload mid-death fallFrom is gone, so the fall restarts from where he stands
			// now.
			if (this.fallFrom == null) {
				this.fallFrom = this.position();
			}
			if (this.deathTime > 50) {
				// The fall: accelerating downward.
				double t = Math.min(1.0, (this.deathTime - 50) / 45.0);
				this.setPos(this.fallFrom.x, this.fallFrom.y - (8.5 * t * t * t), this.fallFrom.z);
			} else if (this.deathTime % 3 == 0) {
				// The last shudders.
				this.setPos(this.fallFrom.x + (this.random.nextDouble() - 0.5) * 0.12,
						this.fallFrom.y,
						this.fallFrom.z + (this.random.nextDouble() - 0.5) * 0.12);
			}
			LuciferSounds.fall(this, this.deathTime);
			});
			// Removal waits for DEATH_TICKS (110) so the fall finishes first; spoils need a player
			// kill and the doMobLoot rule.
			if (this.deathTime >= DEATH_TICKS && !this.isRemoved()) {
				if (this.playerKill && server.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) {
					// Experience is awarded here in one call because dropExperience is left empty.
					ExperienceOrb.award(server, this.rift().add(0, 1.5, 0), EXPERIENCE);
					Guard.run(FEATURE, () -> this.spoils(server, this.rift().add(0, 1.5, 0)));
				}
				this.remove(Entity.RemovalReason.KILLED);
			}
		}
	}

	/**
	 * The post-kill spoils: the angel spirit and spirit items when available, and the rare
	 * Eye of Heaven roll, scattered in a ring at the rift.
	 */
	private void spoils(ServerLevel server, Vec3 at) {
		ArrayList<ItemStack> haul = new ArrayList<>();
		if (EyeContent.angelSpirit() != null) {
			haul.add(new ItemStack(EyeContent.angelSpirit()));
		}
		if (EyeContent.spirit() != null) {
			haul.add(new ItemStack(EyeContent.spirit()));
		}
		if (this.random.nextFloat() < HEAVEN_EYE_CHANCE) {
			// Only unclaimed eyes can drop; when none remain, the 5% roll yields nothing.
			HeavenEyeData heaven = HeavenEyeData.get(server.getServer());
			List<String> free = heaven.unclaimed();
			if (!free.isEmpty()) {
				String eye = free.get(this.random.nextInt(free.size()));
				haul.add(EyeItem.stack(eye, heaven.mint(eye)));
				server.playSound(null, at.x, at.y, at.z,
						SoundEvents.ENDER_EYE_DEATH, SoundSource.HOSTILE, 3f, 0.5f);
			}
		}
		// The killer, if online, is told about the spoils — and whether an eye dropped.
		if (this.killer != null
				&& server.getServer().getPlayerList().getPlayer(this.killer) instanceof ServerPlayer earner) {
			// The angel spirit and spirit give at most two stacks, so a third can only be the eye.
			boolean eye = haul.size() > 2; // the eye is the only possible third item
			SpiritDrops.tell(earner, ArcanaText.tr(eye
					? "arcana.lucifer.spoils.with_eye"
					: "arcana.lucifer.spoils"));
		}
		double spin = this.random.nextDouble() * Math.PI * 2;
		for (int i = 0; i < haul.size(); i++) {
			ItemEntity drop = new ItemEntity(server, at.x, at.y, at.z, haul.get(i));
			// Items are spread evenly around a circle from a random start angle, each jittered by
			// up to 0.3 radians.
			double a = spin + (Math.PI * 2 * i) / haul.size() + (this.random.nextDouble() - 0.5) * 0.6;
			drop.setDeltaMovement(Math.cos(a) * 0.14, 0.2, Math.sin(a) * 0.14);
			drop.setPickUpDelay(20);
			// Unlimited lifetime and invulnerability stop the spoils from despawning or being
			// destroyed.
			drop.setUnlimitedLifetime(); // the spoils do not despawn
			drop.setInvulnerable(true);  // nor can they be destroyed
			server.addFreshEntity(drop);
		}
	}

	// --- boss-bar wiring ---

	@Override
	public void startSeenByPlayer(ServerPlayer player) {
		super.startSeenByPlayer(player);
		this.bossBar.addPlayer(player);
		this.shieldBar.addPlayer(player);
	}

	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		super.stopSeenByPlayer(player);
		this.bossBar.removePlayer(player);
		this.shieldBar.removePlayer(player);
	}

	@Override
	public void setCustomName(Component name) {
		super.setCustomName(name);
		this.bossBar.setName(name != null ? name : TITLE);
	}

	@Override
	public void remove(Entity.RemovalReason reason) {
		// The boss bars are cleared for every removal reason, including unloading.
		super.remove(reason);
		this.bossBar.removeAllPlayers();
		this.shieldBar.removeAllPlayers();
		if (!this.level().isClientSide) {
			Guard.run(FEATURE, () -> {
				LuciferPhaseTwo.release(this);
				// Destroyed for good: the war is over.
				if (reason.shouldDestroy()) {
					LuciferInvasion.over(this, false);
				}
			});
		}
	}

	// --- persistence ---

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		if (this.home != null) {
			tag.putDouble("ArcanaHomeX", this.home.x);
			tag.putDouble("ArcanaHomeY", this.home.y);
			tag.putDouble("ArcanaHomeZ", this.home.z);
		}
		tag.putInt("ArcanaPhase", this.phase());
		tag.putFloat("ArcanaInfinity", this.shield());
		// Wars resume after a reload — including the idle exit.
		tag.putBoolean("ArcanaInvasion", this.invading);
		tag.putLong("ArcanaTouched", this.touched);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		if (tag.contains("ArcanaHomeY")) {
			// Home is read only when it was saved; otherwise it falls back lazily to the current
			// position in home().
			this.home = new Vec3(tag.getDouble("ArcanaHomeX"), tag.getDouble("ArcanaHomeY"), tag.getDouble("ArcanaHomeZ"));
		}
		if (this.hasCustomName()) {
			this.bossBar.setName(this.getCustomName());
		}
		this.invading = tag.getBoolean("ArcanaInvasion");
		this.touched = tag.getLong("ArcanaTouched");
		// A reload mid-phase-two must not snap him back to phase one.
		if (tag.getInt("ArcanaPhase") == 2) {
			this.entityData.set(PHASE, 2);
			this.entityData.set(SHIELD_LEFT, tag.getFloat("ArcanaInfinity"));
			this.bossBar.setColor(BossEvent.BossBarColor.PURPLE);
			this.shieldBar.setProgress(Math.clamp(this.shield() / SHIELD, 0f, 1f));
			this.shieldBar.setVisible(this.shield() > 0f);
		}
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		return false;
	}

	@Override
	public boolean requiresCustomPersistence() {
		return true;
	}

	@Override
	protected boolean shouldDespawnInPeaceful() {
		return true;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean canBeLeashed() {
		return false;
	}

	@Override
	public boolean canChangeDimensions(Level source, Level target) {
		return false;
	}

	@Override
	protected boolean canRide(Entity vehicle) {
		return false;
	}

	/**
	 * Hardwired to true, so he never despawns; withdrawal and death are the ways he leaves.
	 */
	@Override
	public boolean isPersistenceRequired() {
		return true;
	}

	// --- presentation ---

	@Override
	public AABB getBoundingBoxForCulling() {
		// The visuals reach well past the hitbox and grow with scale.
		return this.getBoundingBox().inflate(4.5 * this.getScale(), 2.5 * this.getScale(), 4.5 * this.getScale());
	}

	@Override
	public int getMaxHeadYRot() {
		return 50;
	}

	@Override
	public int getMaxHeadXRot() {
		return 60;
	}

	@Override
	protected SoundEvent getAmbientSound() {
		return SoundEvents.VEX_AMBIENT;
	}

	@Override
	protected SoundEvent getHurtSound(DamageSource source) {
		return SoundEvents.ALLAY_HURT;
	}

	@Override
	protected SoundEvent getDeathSound() {
		return null; // the fall sounds are played in tickDeath
	}

	@Override
	public float getVoicePitch() {
		return 0.38f + this.random.nextFloat() * 0.08f;
	}

	@Override
	protected float getSoundVolume() {
		return 3.0f;
	}

	@Override
	public int getAmbientSoundInterval() {
		return 160;
	}

	@Override
	public SoundSource getSoundSource() {
		return SoundSource.HOSTILE;
	}
}
