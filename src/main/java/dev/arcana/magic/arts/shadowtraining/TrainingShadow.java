/*
 * Runs a hostile mob that duels one player inside a numbered arena, throwing back that player's
 * own attack spells at one tier and three mastery levels lower, and warding itself with their
 * auras. Outside code calls setup with the trainee, the arena slot and the list from moves(), and
 * may then call intensify. From there customServerAiStep drives think(), which each tick picks
 * melee, a new cast, channelling, a teleport step or strafing. Player spells fire through a fake
 * proxy player bound to the shadow, and boss spells run through BossSpells keyed by the cast's
 * UUID. Hits from the trainee pass through ward(), which drains a pool that breaks and later
 * refills.
 */
package dev.arcana.magic.arts.shadowtraining;

import com.mojang.authlib.GameProfile;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsProxies;
import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.unique.PastCasting;
import dev.arcana.magic.arts.unique.TheOneIWas;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.AuraRules;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.deflectingaura.DeflectingAuraBalance;
import dev.arcana.magic.deflectingaura.SpellRays;
import dev.arcana.magic.mobspells.BossSpells;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.magic.rebirth.PastLives;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.skills.SkillUpgrades;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * The shadow raised by Shadow Training. It fights the trainee with their own spells,
 * a tier below theirs, and guards itself with their auras.
 */
public final class TrainingShadow extends PathfinderMob implements Enemy {
    /**
     * The trainee's UUID, synced so clients can tell whose shadow this is; it is empty until setup
     * or a save load fills it.
     */
    private static final EntityDataAccessor<Optional<UUID>> TRAINEE =
            SynchedEntityData.defineId(TrainingShadow.class, EntityDataSerializers.OPTIONAL_UUID);
    /** Game time it rose at. */
    private static final EntityDataAccessor<Long> RISEN =
            SynchedEntityData.defineId(TrainingShadow.class, EntityDataSerializers.LONG);
    /** Game time it faded at, or negative. */
    private static final EntityDataAccessor<Long> FADED =
            SynchedEntityData.defineId(TrainingShadow.class, EntityDataSerializers.LONG);
    /** Game time until which it is shown casting. */
    private static final EntityDataAccessor<Long> CAST_UNTIL =
            SynchedEntityData.defineId(TrainingShadow.class, EntityDataSerializers.LONG);

    /** It rises before it acts; meanwhile it cannot be hurt. */
    public static final int RISE_TICKS = 30;
    /** Ticks from fading until it is discarded. */
    public static final int FADE_TICKS = 32;

    /** Spells it never throws. */
    static final Set<String> NOT_IN_A_DUEL = Set.of(
            "arcana:shadow_passage", "arcana:transposition", "arcana:phase_corridor",
            "arcana:rift_travel", "arcana:frostline_road", "arcana:the_duel",
            "arcana:shadow_clone", "arcana:lodestar_seal",
            "arcana:trade_wind", "arcana:maelstrom");

    /** Only cast while the trainee is channelling, and then before anything else. */
    static final String COUNTER = "arcana:counterspell";

    /** Closer than this it backs off; further out than FAR it closes in. */
    static final double NEAR = 6.0;
    static final double FAR = 15.0;
    /** Inside this it may strike. */
    static final double REACH = 2.6;

    /**
     * One thing it can throw. {@code mob} is set when the move runs as a boss spell rather
     * than through the proxy player; {@code tint} colours its windup.
     */
    record Move(String spell, int tier, int mastery, PastCasting.Aim aim, int chant, int cooldown,
            @Nullable MobSpellcasting.Spell mob, int tint) {}

    /** A cast in progress; it goes off at {@code release}. */
    private static final class Casting {
        /**
         * The move being cast; channel and release read its aim, mob spell, chant and mastery from
         * here.
         */
        final Move move;
        /**
         * Game time the windup began; channel passes now minus this to BossSpells.charge as the
         * elapsed ticks.
         */
        final long start;
        /**
         * start plus the move's chant, so a chant of 20 begun at 1000 goes off at 1020.
         */
        final long release;
        /** Identifies this cast to the boss spell run. */
        final UUID id = UUID.randomUUID();
        /**
         * Mutable because channel pulls it toward the trainee each tick, and a boss spell's charge
         * may replace it.
         */
        Vec3 aim;

        Casting(Move move, long start, Vec3 aim) {
            this.move = move;
            this.start = start;
            this.release = start + move.chant();
            this.aim = aim;
        }
    }

    /** What it can throw. */
    private final List<Move> moves = new ArrayList<>();
    /** Game time each move is next ready, by spell id. */
    private final Map<String, Long> ready = new HashMap<>();
    /** Moves whose cast failed. It does not try them again. */
    private final Set<String> broken = new HashSet<>();
    /** Which arena it stands in, which fixes its centre. */
    private int slot;

    /**
     * Game-time gates for the four actions in think(); each action is skipped until the clock
     * reaches its value.
     */
    private long nextCast;
    private long nextStep;
    private long nextTurn;
    private long nextSwing;
    /** Circling direction: 1 or -1. */
    private int side = 1;

    /**
     * Non-null exactly while a windup runs; think() hands the tick to channel instead of moving or
     * striking while it is set.
     */
    @Nullable
    private Casting casting;
    /**
     * Created in setup and shown only to the trainee; it stays null after a save load, so every
     * use checks for null.
     */
    @Nullable
    private ServerBossEvent bar;

    /** Own aura tiers; absorbing is -1 when the trainee lacks it. */
    private int absorbTier = -1;
    /**
     * Defaults to 0 rather than -1, and setup leaves it at 0 when the trainee lacks the deflecting
     * aura, so the shadow can still deflect at tier 0.
     */
    private int deflectTier = 0;
    /** Its own ward pool; negative while broken. */
    private double ward = -1;
    /**
     * Pool size; showWard and debug divide by or report it, and intensify scales it.
     */
    private double wardMax = 100;
    /**
     * While game time is below this the ward is down: ward() lets everything through and showWard
     * shows the broken state.
     */
    private long wardDownUntil;
    /** Shadow Intensity level applied. */
    private int intensity;

    /**
     * Gives no experience on death; everything else is set by setup.
     */
    public TrainingShadow(EntityType<? extends TrainingShadow> type, Level level) {
        super(type, level);
        this.xpReward = 0;
    }

    /**
     * Base values only; setup replaces the 20 health with a value taken from the trainee.
     */
    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.ATTACK_KNOCKBACK, 0.5)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The defaults are chosen so a shadow not yet set up counts as neither rising, fading nor
        // casting: with RISEN at -1000 the game time is already more than RISE_TICKS past it,
        // FADED at -1 is negative, and CAST_UNTIL at -1000 lies in the past.
        super.defineSynchedData(builder);
        builder.define(TRAINEE, Optional.empty())
                .define(RISEN, -1000L)
                .define(FADED, -1L)
                .define(CAST_UNTIL, -1000L);
    }

    @Nullable
    public UUID trainee() {
        return entityData.get(TRAINEE).orElse(null);
    }

    public long risenAt() {
        return entityData.get(RISEN);
    }

    public long fadedAt() {
        return entityData.get(FADED);
    }

    public boolean fading() {
        return fadedAt() >= 0;
    }

    public long castUntil() {
        return entityData.get(CAST_UNTIL);
    }

    /**
     * Read from synced data, so a client can show the casting pose for the same window the server
     * set in begin.
     */
    public boolean casting() {
        return level().getGameTime() < castUntil();
    }

    /**
     * True for RISE_TICKS after setup stamps RISEN; while true, think() only stands and looks, and
     * isInvulnerableTo and ward() refuse all harm.
     */
    boolean rising() {
        return level().getGameTime() - risenAt() < RISE_TICKS;
    }

    int slot() {
        return slot;
    }

    /**
     * Must run once before the shadow acts, since it sets the trainee, moves, auras, ward and
     * timers that think() and ward() rely on. Anything passed in moves is copied into the shadow's
     * own list.
     */
    void setup(ServerPlayer trainee, int slot, List<Move> moves) {
        entityData.set(TRAINEE, Optional.of(trainee.getUUID()));
        entityData.set(RISEN, level().getGameTime());
        this.slot = slot;
        this.moves.clear();
        this.moves.addAll(moves);

        // Twice the trainee's max health, at least 8.
        double health = Math.max(8f, trainee.getMaxHealth() * 2f);
        AttributeInstance max = getAttribute(Attributes.MAX_HEALTH);
        if (max != null) {
            max.setBaseValue(health);
        }
        // Starts at the new maximum rather than at the old 20.
        setHealth((float) health);

        Component name = ArcanaText.tr("entity.arcana.training_shadow.named",
                ArcanaText.user(trainee.getGameProfile().getName()));
        setCustomName(name);

        // Tier of each aura is read only if the trainee knows the spell; a trainee at absorbing
        // tier 3 gives the shadow tier 2, and tier 0 stays 0.
        LinkedHashSet<String> known = MagicServer.INSTANCE.profile(trainee).spells;
        // Its own tier, one below the trainee's.
        this.absorbTier = known.contains("arcana:absorbing_aura")
                ? Math.max(0, SpellEvolution.tier(trainee, "arcana:absorbing_aura") - 1) : -1;
        this.deflectTier = known.contains("arcana:deflecting_aura")
                ? Math.max(0, SpellEvolution.tier(trainee, "arcana:deflecting_aura") - 1) : 0;
        // The pool is sized from the deflecting tier only, even when the shadow will absorb.
        this.wardMax = AuraRules.poolMax(deflectTier, 1);
        this.ward = wardMax;

        // Nothing in the first moments after rising.
        this.nextCast = level().getGameTime() + RISE_TICKS + 10 + random.nextInt(20);
        this.nextStep = level().getGameTime() + RISE_TICKS + 40;

        // Named like the shadow; think() keeps its progress at health over max, and showWard
        // rewrites its name.
        bar = new ServerBossEvent(name, BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
        bar.addPlayer(trainee);
    }

    /**
     * Shadow Intensity: more health and a bigger ward per level.
     */
    void intensify(int level) {
        this.intensity = Math.max(0, level);
        double health = getMaxHealth() * (1.0 + 0.20 * intensity);
        AttributeInstance max = getAttribute(Attributes.MAX_HEALTH);
        if (max != null) {
            max.setBaseValue(health);
        }
        setHealth((float) health);
        this.wardMax = AuraRules.poolMax(deflectTier, 1) * (1.0 + 0.25 * intensity);
        this.ward = wardMax;
        showWard();
    }

    int intensity() {
        return intensity;
    }

    /**
     * Uses the higher of its own level and the session's, so level 2 gives 1.3.
     */
    double damageFactor() {
        return 1.0 + 0.15 * Math.max(intensity, TrainingSessions.intensity(this));
    }

    /** How long a broken ward stays down; shorter with intensity. */
    private int wardDown() {
        return Math.max(80, 200 - 25 * intensity);
    }

    /** Puts the ward state into the boss bar name. */
    private void showWard() {
        if (bar == null) {
            return;
        }
        Component name = getName();
        long now = level().getGameTime();
        Component state = now < wardDownUntil
                ? ArcanaText.tr("arcana.shadow_training.ward.broken")
                : ArcanaText.tr("arcana.shadow_training.ward",
                        ArcanaText.num(Math.round(100.0 * Math.max(0.0, ward < 0.0 ? wardMax : ward)
                                / Math.max(1.0, wardMax))));
        bar.setName(intensity > 0
                ? ArcanaText.tr("arcana.shadow_training.bar.intensity", name, state, ArcanaText.num(intensity))
                : ArcanaText.tr("arcana.shadow_training.bar", name, state));
    }

    /**
     * The trainee's attack spells the shadow can throw back.
     */
    static List<Move> moves(ServerPlayer trainee) {
        ArrayList<Move> out = new ArrayList<>();
        for (String id : MagicServer.INSTANCE.profile(trainee).spells) {
            MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(id);
            if (spell == null || id.equals("arcana:shadow_training")
                    || !PastLives.attacks(spell)) {
                continue;
            }
            if (PastCasting.BODY_BOUND.contains(id) || NOT_IN_A_DUEL.contains(id)
                    || spell.rank() == MagicCatalog.Rank.GOD) {
                continue;
            }
            Art art = ArtsSpells.art(id);
            // Held, repeating spells are left out.
            if (art != null && spell.repeatWhileHeld()) {
                continue;
            }
            MobSpellcasting.Spell mob = null;
            if (art == null || art.release() == null) {
                // Without a release art it can only run the matching enemy-aimed mob spell.
                for (MobSpellcasting.Spell each : MobSpellcasting.Spell.values()) {
                    if (each.catalog.equals(id) && each.aim == MobSpellcasting.Aim.ENEMY) {
                        mob = each;
                    }
                }
                if (mob == null) {
                    continue;
                }
            }
            // One tier below the trainee.
            int tier = Math.max(0, SpellEvolution.tier(trainee, id) - 1);
            // Three mastery levels below the trainee.
            int mastery = Math.max(0, SpellMastery.level(trainee, id) - 3);
            // A mob windup of 50 becomes 36, a catalog chant of 5 becomes 14.
            int chant = mob != null ? Math.clamp(mob.windup, 14, 36)
                    : Math.clamp(spell.chantTicks(), 14, 32);
            long cooldown = mob != null ? mob.cooldown : PastCasting.cooldown(id);
            out.add(new Move(id, tier, mastery, PastCasting.aimFor(id),
                    chant,
                    Math.clamp(cooldown, 40, 260),
                    mob,
                    TheOneIWas.tint(id, 0x6A4AB8)));
        }
        return out;
    }

    /**
     * Runs the brain inside Guard.run, so a failure in one tick is handled there instead of
     * propagating out of the mob's tick.
     */
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        Guard.run("Shadow Training", this::think);
    }

    /**
     * Order matters: bar and ward display first, then fading, a missing trainee, rising and an
     * active cast each end the tick early. A strike does not end it, so the shadow can swing and
     * start a cast on the same tick. A step is tried only when no cast started, and strafing runs
     * only when no step happened.
     */
    private void think() {
        long now = level().getGameTime();
        if (bar != null) {
            bar.setProgress(Math.clamp(getHealth() / getMaxHealth(), 0f, 1f));
        }
        // The ward text changes rarely, so it is refreshed once every 10 ticks.
        if (now % 10 == 0) {
            showWard();
        }
        if (fading()) {
            getNavigation().stop();
            // With FADE_TICKS at 32, a shadow faded at tick 500 is discarded at tick 532 or later.
            if (now - fadedAt() >= FADE_TICKS) {
                discard();
            }
            return;
        }
        ServerPlayer trainee = TrainingSessions.traineeOf(this);
        // A session that no longer resolves the trainee ends the shadow by fading.
        if (trainee == null) {
            fade();
            return;
        }
        setTarget(trainee);
        if (rising()) {
            getNavigation().stop();
            lookAt(trainee, 30, 30);
            return;
        }
        if (casting != null) {
            channel(trainee, now);
            return;
        }
        double d = distanceTo(trainee);
        if (d < REACH && now >= nextSwing) {
            strike(trainee, now);
        }
        if (now >= nextCast && begin(trainee, now)) {
            return;
        }
        if (now >= nextStep && dodge(trainee, d)) {
            step(trainee, now);
            return;
        }
        move(trainee, now, d);
    }

    /** Strafes around the trainee, keeping between NEAR and FAR. */
    private void move(ServerPlayer t, long now, double d) {
        getNavigation().stop();
        lookAt(t, 30, 30);
        getLookControl().setLookAt(t, 30, 30);
        if (now >= nextTurn) {
            side = random.nextBoolean() ? 1 : -1;
            nextTurn = now + 25 + random.nextInt(50);
        }
        float forward = d > FAR ? 0.75f : (d < NEAR ? -0.6f : (float) (random.nextFloat() - 0.5f) * 0.2f);
        getMoveControl().strafe(forward, side * 0.55f);
        if (onGround() && random.nextInt(80) == 0) {
            getJumpControl().jump();
        }
    }

    /**
     * Sometimes steps away when the trainee channels or stands close.
     */
    private boolean dodge(ServerPlayer t, double d) {
        boolean chanting = AbilityManager.INSTANCE.isActive(t.getUUID());
        // && binds tighter than ||: a channelling trainee gives a 1 in 10 chance per tick,
        // standing within 3.5 blocks gives 1 in 14, and both can trigger.
        return chanting && random.nextInt(10) == 0 || d < 3.5 && random.nextInt(14) == 0;
    }

    /**
     * Teleports to a free spot around the trainee inside the arena. If none is found it
     * tries again shortly.
     */
    private void step(ServerPlayer t, long now) {
        BlockPos centre = ShadowRealm.centre(slot);
        double base = Math.atan2(getZ() - t.getZ(), getX() - t.getX());
        for (int attempt = 0; attempt < 8; attempt++) {
            double a = base + side * (0.8 + random.nextDouble() * 0.9) * ((attempt % 2 == 0) ? 1 : -1);
            double r = 7.0 + random.nextDouble() * 4.0;
            Vec3 at = new Vec3(t.getX() + Math.cos(a) * r, 65.0, t.getZ() + Math.sin(a) * r);
            double dx = at.x - (centre.getX() + 0.5), dz = at.z - (centre.getZ() + 0.5);
            if (dx * dx + dz * dz > 18.0 * 18.0) {
                continue;
            }
            if (!level().noCollision(this, getDimensions(getPose()).makeBoundingBox(at))) {
                continue;
            }
            ServerLevel level = (ServerLevel) level();
            // The same effect plays at the departure point before the teleport and at the arrival
            // point after it.
            ArtsVisuals.make(level, 122).part(8).target(this)
                    .at(position()).duration(30).send();
            level.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.6f, 0.5f);
            teleportTo(at.x, at.y, at.z);
            getNavigation().stop();
            ArtsVisuals.make(level, 122).part(8).target(this)
                    .at(at).duration(30).send();
            nextStep = now + 80 + random.nextInt(70);
            side = -side;
            return;
        }
        nextStep = now + 20;
    }

    /**
     * Swings at most once per 22 ticks.
     */
    private void strike(ServerPlayer t, long now) {
        swing(InteractionHand.MAIN_HAND);
        doHurtTarget(t);
        nextSwing = now + 22;
        // Sometimes steps away soon after a swing.
        if (random.nextInt(3) == 0) {
            // min keeps an already sooner step from being pushed back.
            nextStep = Math.min(nextStep, now + 6);
        }
    }

    /** Returns whether it started a cast. */
    private boolean begin(ServerPlayer t, long now) {
        if (moves.isEmpty() || !hasLineOfSight(t)) {
            nextCast = now + 10;
            return false;
        }
        ArrayList<Move> options = new ArrayList<>();
        boolean chanting = AbilityManager.INSTANCE.isActive(t.getUUID());
        for (Move move : moves) {
            if (broken.contains(move.spell())) {
                continue;
            }
            if (ready.getOrDefault(move.spell(), 0L) > now) {
                continue;
            }
            // The counterspell is only used against a channelling trainee, and then it is the only option.
            if (move.spell().equals(COUNTER)) {
                if (chanting) {
                    options.clear();
                    options.add(move);
                    break;
                }
                continue;
            }
            options.add(move);
        }
        if (options.isEmpty()) {
            nextCast = now + 10;
            return false;
        }
        Move move = options.get(random.nextInt(options.size()));
        Casting c = new Casting(move, now, PastCasting.point(t, move.aim()));
        casting = c;
        // The synced casting window runs 4 ticks past the release.
        entityData.set(CAST_UNTIL, c.release + 4);
        getNavigation().stop();
        // The cooldown counts from the release.
        ready.put(move.spell(), c.release + move.cooldown());
        nextCast = c.release + 16 + random.nextInt(34);

        ServerLevel level = (ServerLevel) level();
        if (move.mob() != null) {
            // Boss spells draw their own windup, keyed by the cast's id so charge, release and
            // cancel reach the same run.
            BossSpells.begin(this, move.mob(), t, c.aim, c.id);
        } else {
            // Windup visual in the move's tint.
            ArtsVisuals.make(level, 122).part(6)
                    .owner(this).target(this).at(getEyePosition())
                    .vector(new Vec3((move.tint() >> 16) & 0xFF, (move.tint() >> 8) & 0xFF, move.tint() & 0xFF))
                    .duration(move.chant() + 8).points(List.of(c.aim)).send();
        }
        level.playSound(null, getX(), getY() + 1, getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.HOSTILE, 0.9f, 0.45f + random.nextFloat() * 0.1f);
        return true;
    }

    /**
     * Stands still facing the trainee until the cast is released.
     */
    private void channel(ServerPlayer t, long now) {
        Casting c = casting;
        getNavigation().stop();
        getMoveControl().strafe(0, 0);
        lookAt(t, 60, 60);
        getLookControl().setLookAt(t, 60, 60);

        // The aim follows the trainee every tick.
        c.aim = c.aim.lerp(PastCasting.point(t, c.move.aim()), 0.25);
        if (now < c.release) {
            if (c.move.mob() != null) {
                c.aim = BossSpells.charge(this, c.move.mob(), t, c.aim, (int) (now - c.start), c.id);
            }
            return;
        }
        casting = null;
        release(t, c);
    }

    /**
     * Fires the move: a boss spell directly, a player spell through the proxy aimed at {@code c.aim}.
     */
    private void release(ServerPlayer t, Casting c) {
        if (c.move.mob() != null) {
            BossSpells.release(this, c.move.mob(), t, c.aim, c.id);
            return;
        }
        ServerPlayer proxy = proxy();
        if (proxy == null) {
            return;
        }
        Vec3 eye = getEyePosition();
        Vec3 dir = c.aim.subtract(eye);
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(dir.y, dir.horizontalDistance()));
        proxy.setPos(eye.x, eye.y - proxy.getEyeHeight(), eye.z);
        proxy.setYRot(yaw);
        proxy.setXRot(pitch);
        proxy.setYHeadRot(yaw);
        proxy.yRotO = yaw;
        proxy.xRotO = pitch;
        proxy.yBodyRot = yaw;
        // Lets the proxy pass building checks that spells may make.
        proxy.getAbilities().mayBuild = true;
        // A cast that fails outright marks the move broken.
        boolean ran = Guard.run("Shadow Training (shadow spells)", () -> {
            try {
                ArtsSpells.fire(proxy, c.move.spell(), c.move.mastery(), c.move.tier());
            } catch (IllegalStateException | IllegalArgumentException refused) {
                // Refused by the spell itself: not broken, tried again later.
                ready.put(c.move.spell(), level().getGameTime() + 40);
            }
        });
        if (!ran) {
            broken.add(c.move.spell());
        }
    }

    /**
     * The fake player that casts for the shadow, bound to it.
     */
    @Nullable
    private ServerPlayer proxy() {
        UUID id = trainee();
        if (id == null || !(level() instanceof ServerLevel level)) {
            return null;
        }
        FakePlayer proxy = FakePlayerFactory.get(level, new GameProfile(proxyId(id), "Shadow"));
        ArtsProxies.bind(proxy, this);
        return proxy;
    }

    /** Derived from the trainee, so it is always the same proxy. */
    static UUID proxyId(UUID trainee) {
        return UUID.nameUUIDFromBytes(
                ("arcana:training-shadow-proxy:" + trainee).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Ends any windup and resets the synced window to its default so clients stop showing the
     * cast. A boss spell is cancelled through BossSpells; the proxy binding for the trainee is
     * dropped in every case.
     */
    private void stopCasting() {
        Casting c = casting;
        casting = null;
        if (c != null && c.move.mob() != null) {
            BossSpells.cancel(this, c.move.mob(), c.id);
        }
        entityData.set(CAST_UNTIL, -1000L);
        UUID id = trainee();
        if (id != null) {
            ArtsProxies.unbind(proxyId(id));
        }
    }

    /**
     * The shadow's ward against a spell ray, or null when the target is no shadow.
     */
    @Nullable
    static SpellRays.Defense defend(ServerPlayer attacker, LivingEntity target,
                                    Vec3 incoming, Vec3 at, double threat) {
        return target instanceof TrainingShadow shadow
                ? shadow.ward(attacker, incoming, at, threat, SpellRays.attack()) : null;
    }

    /**
     * The shadow's own ward against its trainee: it absorbs or deflects the attack and drains
     * its pool, breaking when the pool is spent. Null when the attack gets through.
     */
    @Nullable
    SpellRays.Defense ward(ServerPlayer attacker, Vec3 incoming, Vec3 at, double threat,
                           AuraAttack attack) {
        if ((absorbTier < 0 && deflectTier < 0) || rising() || fading() || isDeadOrDying()
                || !attacker.getUUID().equals(trainee())) {
            return null;
        }
        long now = level().getGameTime();
        if (now < wardDownUntil) {
            return null;
        }
        // A near-zero incoming direction could not be normalized, so such hits pass.
        if (incoming.lengthSqr() < 1.0e-8) {
            return null;
        }
        if (ward < 0) {
            ward = wardMax;
        }
        // With both auras it picks one at random per hit.
        boolean deflect = deflectTier >= 0 && (absorbTier < 0 || random.nextBoolean());
        // Beams are absorbed rather than deflected when it can.
        if (deflect && absorbTier >= 0 && attack.kind() == AuraAttack.Kind.BEAM) {
            deflect = false;
        }
        AuraRules.Verdict verdict = AuraRules.verdict(deflect,
                deflect ? deflectTier : absorbTier, attack);
        if (verdict == AuraRules.Verdict.PASS) {
            return null;
        }
        if (verdict == AuraRules.Verdict.BREAK) {
            breakWard(now);
            return null;
        }
        if (SkillUpgrades.bypasses(attacker,
                deflect ? "arcana:deflecting_aura" : "arcana:absorbing_aura",
                deflect ? deflectTier : absorbTier)) {
            return null;
        }
        ServerPlayer proxy = proxy();
        if (proxy == null) {
            return null;
        }
        Vec3 outgoing = null;
        if (deflect) {
            // The surface normal runs from the box centre to the hit point; a hit at the centre
            // falls back to the reversed incoming direction.
            Vec3 normal = at.subtract(getBoundingBox().getCenter());
            normal = normal.lengthSqr() < 1.0e-6 ? incoming.scale(-1).normalize() : normal.normalize();
            DeflectingAuraBalance.Vec d = DeflectingAuraBalance.direction(
                    new DeflectingAuraBalance.Vec(incoming.x, incoming.y, incoming.z),
                    new DeflectingAuraBalance.Vec(normal.x, normal.y, normal.z),
                    getUUID().getLeastSignificantBits() ^ now);
            outgoing = new Vec3(d.x(), d.y(), d.z());
        }
        ServerLevel level = (ServerLevel) level();
        ArtsVisuals.make(level, 122).part(deflect ? 10 : 9)
                .target(this).at(at).vector(deflect ? outgoing : incoming.normalize())
                .duration(26).send();
        MagicSounds.at(level, at, deflect ? "deflecting_aura_hit" : "absorbing_aura_hit", 0.75f, 0.8f);
        // At least 1 is drained per hit and a non-finite threat counts as 1: a 100 pool hit for 30
        // drops to 70, and a 0.2 hit costs 1.
        ward -= Math.max(1.0, Double.isFinite(threat) ? threat : 1.0);
        if (ward <= 0) {
            breakWard(now);
        }
        showWard();
        // Returns the proxy as defender; outgoing stays null for absorbed hits, which callers such
        // as wardProjectile read as absorbed.
        return new SpellRays.Defense(proxy, outgoing);
    }

    /** Breaks the ward for a while, with shards and a glass sound. */
    private void breakWard(long now) {
        ward = -1;
        wardDownUntil = now + wardDown();
        ServerLevel level = (ServerLevel) level();
        // Seven shards thrown out radially, jittered.
        Vec3 center = getBoundingBox().getCenter();
        // Seeded from the id and time, so the shards for one break are reproducible.
        Random shards = new Random(getUUID().getMostSignificantBits() ^ now);
        for (int i = 0; i < 7; i++) {
            // Seven evenly spaced angles 2π/7 apart, each pushed on by up to 0.6 radians, with
            // lift from -0.25 to 0.55 before normalizing.
            double angle = i * Math.PI * 2.0 / 7 + shards.nextDouble() * 0.6;
            double lift = shards.nextDouble() * 0.8 - 0.25;
            Vec3 out = new Vec3(Math.cos(angle), lift, Math.sin(angle)).normalize();
            ArtsVisuals.make(level, 122).part(10)
                    .target(this)
                    .at(center.add(out.scale(0.7))
                            .add(0, shards.nextDouble() * 0.8 - 0.4, 0))
                    .vector(out).duration(22 + shards.nextInt(12)).send();
        }
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 0.9f, 0.8f);
        showWard();
    }

    /** Wards a projectile: absorbed ones vanish, deflected ones fly off as the shadow's own. */
    boolean wardProjectile(ServerPlayer attacker, Projectile projectile, Vec3 at) {
        Vec3 velocity = projectile.getDeltaMovement();
        SpellRays.Defense defense = ward(attacker, velocity, at,
                DeflectingAura.threatOf(projectile), AuraAttack.of(projectile));
        if (defense == null) {
            return false;
        }
        if (defense.outgoing() == null) {
            projectile.discard();
            return true;
        }
        Vec3 motion = defense.outgoing().scale(Math.min(64.0, Math.max(0.5, velocity.length())));
        projectile.setOwner(this);
        projectile.setPos(at.add(defense.outgoing().scale(0.4)));
        projectile.setDeltaMovement(motion);
        projectile.hasImpulse = true;
        projectile.hurtMarked = true;
        projectile.setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        projectile.setXRot((float) Math.toDegrees(Math.atan2(motion.y, motion.horizontalDistance())));
        ((ServerLevel) level()).getChunkSource().broadcast(projectile,
                new ClientboundSetEntityMotionPacket(projectile));
        return true;
    }

    /**
     * Reports the damage actually taken to the session.
     */
    @Override
    protected void actuallyHurt(DamageSource source, float amount) {
        float before = getHealth();
        super.actuallyHurt(source, amount);
        float dealt = before - getHealth();
        if (dealt > 0 && !level().isClientSide) {
            Guard.run("Shadow Training", () -> TrainingSessions.shadowHit(this, source, dealt));
        }
    }

    /**
     * Starts fading out; it is discarded after {@link #FADE_TICKS}.
     */
    void fade() {
        if (fading() || level().isClientSide) {
            return;
        }
        stopCasting();
        entityData.set(FADED, level().getGameTime());
        getNavigation().stop();
        if (bar != null) {
            bar.removeAllPlayers();
        }
        ArtsVisuals.make((ServerLevel) level(), 122)
                .part(7).target(this).at(position())
                .duration(62).send();
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Immune while rising and while fading.
        return rising() || fading() || super.isInvulnerableTo(source);
    }

    @Override
    public void die(DamageSource source) {
        // The dead flag and removal check keep the session from hearing of one defeat twice.
        if (!level().isClientSide && !isRemoved() && !dead) {
            stopCasting();
            if (bar != null) {
                bar.removeAllPlayers();
            }
            Guard.run("Shadow Training", () -> TrainingSessions.shadowDefeated(this));
            ArtsVisuals.make((ServerLevel) level(), 122).part(7)
                    .target(this).at(position()).duration(62).send();
            level().playSound(null, getX(), getY() + 1, getZ(), SoundEvents.WITHER_SKELETON_DEATH,
                    SoundSource.HOSTILE, 1.0f, 0.6f);
        }
        super.die(source);
    }

    @Override
    protected void tickDeath() {
        // Removed on the server once the death has run for 32 ticks.
        if (++deathTime >= 32 && !level().isClientSide && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Every removal path ends the cast and hides the bar, including discard after fading.
        if (!level().isClientSide) {
            stopCasting();
            if (bar != null) {
                bar.removeAllPlayers();
            }
        }
        super.remove(reason);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public boolean shouldShowName() {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        UUID id = trainee();
        if (id != null) {
            tag.putUUID("trainee", id);
        }
        tag.putInt("slot", slot);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("trainee")) {
            entityData.set(TRAINEE, Optional.of(tag.getUUID("trainee")));
        }
        slot = tag.getInt("slot");
    }

    /** State of this shadow for diagnostics. */
    Map<String, Object> debug() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("id", getId());
        out.put("health", Math.round(getHealth() * 10) / 10.0);
        out.put("max", Math.round(getMaxHealth() * 10) / 10.0);
        out.put("pos", List.of(Math.round(getX() * 10) / 10.0, Math.round(getY() * 10) / 10.0,
                Math.round(getZ() * 10) / 10.0));
        out.put("rising", rising());
        out.put("fading", fading());
        out.put("casting", casting == null ? "" : casting.move.spell());
        out.put("moves", moves.stream().map(m -> m.spell() + "@" + m.tier()
                + (m.mob() != null ? "(mob)" : "")).toList());
        out.put("broken", List.copyOf(broken));
        out.put("auras", (absorbTier >= 0 ? "absorbing@" + absorbTier + " " : "")
                + (deflectTier >= 0 ? "deflecting@" + deflectTier : ""));
        out.put("ward", Math.round(Math.max(0, ward < 0 && level().getGameTime() >= wardDownUntil
                ? wardMax : ward)));
        out.put("wardMax", Math.round(wardMax));
        out.put("wardDownFor", Math.max(0L, wardDownUntil - level().getGameTime()));
        out.put("intensity", intensity);
        DamageSource last = getLastDamageSource();
        out.put("lastHurt", last == null ? "" : last.getMsgId()
                + (last.getEntity() == null ? "" : " by " + ArcanaText.english(last.getEntity().getName())));
        return out;
    }
}
