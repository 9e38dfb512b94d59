package dev.arcana.magic.server;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * A tornado spell entity: a swirling column that travels along its heading and carries the entities
 * it reaches.  At the top tier it also tears loose blocks out of the ground and throws them when it
 * ends.
 *
 * <p>One tornado spell, three tiers.  The column widens and reaches higher with the tier, and the
 * size of what it can lift whole grows with it.
 */
public final class ArcanaTornado extends Projectile {
    public static final String SPELL = "arcana:tornado";

    /** Guard feature name for ordinary tornadoes (see {@link Guard}). */
    static final String FEATURE = "Tornado";
    /** Guard feature name for the giant storm tornadoes. */
    public static final String GIANT_FEATURE = "Thunder Storm (tornadoes)";

    private static final EntityDataAccessor<Integer> TIER = SynchedEntityData.defineId(ArcanaTornado.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.defineId(ArcanaTornado.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Long> BORN = SynchedEntityData.defineId(ArcanaTornado.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> ENDED = SynchedEntityData.defineId(ArcanaTornado.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> SEED = SynchedEntityData.defineId(ArcanaTornado.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COLOR = SynchedEntityData.defineId(ArcanaTornado.class, EntityDataSerializers.INT);
    /** @see #syncDebris() */
    private static final EntityDataAccessor<CompoundTag> DEBRIS = SynchedEntityData.defineId(ArcanaTornado.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Speed multiplier for growing and fading.  1 for ordinary tornadoes; giants use a higher pace.
     * Synced, so the client visuals match.
     */
    private static final EntityDataAccessor<Float> PACE = SynchedEntityData.defineId(ArcanaTornado.class, EntityDataSerializers.FLOAT);

    private static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("arcana", "tornado"));

    /** Ticks (times the pace) the column takes to grow, and to fade once it has ended. */
    public static final int GROW = 10;
    public static final int FADE = 24;

    // ── Tier table ─────────────────────────────────────────────────────────────

    /** Largest entity it lifts whole, by the longer of its standing width and height, in blocks. */
    private static final double[] REACH_LIMIT = {1.0, 2.0, 3.0};
    /** How many living things it carries at once. */
    private static final int[] CREATURES = {3, 6, 10};
    /** How many loose things — items and XP orbs — it carries at once. */
    private static final int[] LOOSE = {8, 12, 16};
    /** Travel speed, blocks per tick. */
    private static final double[] SPEED = {0.30, 0.27, 0.22};
    /** Radians a carried thing turns about the eye per tick, before height thins it out. */
    private static final double[] SPIN = {0.42, 0.36, 0.30};
    /** The most blocks one tornado holds at once. */
    private static final int MAX_DEBRIS = 8;

    // ── Live registries ────────────────────────────────────────────────────────

    /** Player -> game time their carry ends. */
    private static final Map<UUID, Long> HELD_PLAYERS = new HashMap<>();
    /** Entity -> the one tornado allowed to carry it.  Weak both ways. */
    private static final Map<Entity, WeakReference<ArcanaTornado>> HOLDERS = new WeakHashMap<>();
    /** Every live tornado, for {@link #watch} to check. */
    private static final Set<ArcanaTornado> LIVE = Collections.newSetFromMap(new WeakHashMap<>());

    // ── State ──────────────────────────────────────────────────────────────────

    private Vec3 heading = new Vec3(1, 0, 0);
    private double speed;
    private double range;
    private double travelled;
    private double grab;
    private double damage;
    private int lifetime;
    private int airborne;
    private int blocked;
    /** Client interpolation target.  Filled by {@link #lerpTo}, consumed by {@link #clientTick}. */
    private double lerpX, lerpY, lerpZ;
    private int lerpSteps;
    private boolean released;
    /** Spell id credited with mastery for the damage this tornado deals. */
    private String spell = SPELL;
    private boolean giant;
    /** Radians/tick the spirals turn about the eye; negative = {@link #SPIN} for the tier. */
    private double spinRate = -1.0;
    /** Highest a carried entity is lifted above the foot, in blocks. */
    private double carryCap = Double.MAX_VALUE;
    /** Greatest distance from the owner before the tornado ends. */
    private double leash = 128.0;
    /** Radius of a giant's home area. */
    private double homeRadius;
    /** The most blocks held in the air at once. */
    private int maxDebris = MAX_DEBRIS;
    /**
     * Ticks between rip attempts. Giants set 4.
     */
    private int ripEvery = 7;
    /** Centre of a giant's home area; null for ordinary tornadoes. */
    private Vec3 home;

    /**
     * origin is where the block was torn from. born is the game time it was torn, and seed sets
     * its orbit.
     */
    public record Debris(BlockState state, BlockPos origin, long born, int seed) {}

    /** An entity being carried, with its place in the spiral. */
    private static final class Carry {
        final Entity entity;
        final long since;
        double angle;
        double height;

        Carry(Entity entity, double angle, double height, long since) {
            this.entity = entity;
            this.angle = angle;
            this.height = height;
            this.since = since;
        }
    }

    /**
     * Insertion order keeps riders in the order they were picked up, which sets the order they
     * move in each tick.
     */
    private final Map<UUID, Carry> carried = new LinkedHashMap<>();
    private final List<Debris> debris = new ArrayList<>();
    /**
     * The client's decoded copy of DEBRIS, replaced whole on each update.
     */
    private List<Debris> seen = List.of();

    public ArcanaTornado(EntityType<? extends ArcanaTornado> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    // ── Sync ───────────────────────────────────────────────────────────────────

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        data.define(TIER, 0);
        data.define(SIZE, 1F);
        data.define(BORN, 0L);
        data.define(ENDED, -1L);
        data.define(SEED, 0);
        data.define(COLOR, 0xFFFFFF);
        data.define(DEBRIS, new CompoundTag());
        data.define(PACE, 1F);
    }

    public int tier() {
        // The tier is clamped because it indexes the tier tables. A bad synced value must not
        // overflow them.
        return Mth.clamp(entityData.get(TIER), 0, 2);
    }

    public float size() {
        // A floor of 0.2 keeps radius and height from reaching zero, since both are divided by
        // further on.
        return Math.max(0.2F, entityData.get(SIZE));
    }

    public int seed() {
        return entityData.get(SEED);
    }

    public int color() {
        return entityData.get(COLOR);
    }

    public long born() {
        return entityData.get(BORN);
    }

    /** Speed multiplier for {@link #GROW} and {@link #FADE}, clamped to 1..8. */
    public float pace() {
        return Mth.clamp(entityData.get(PACE), 1F, 8F);
    }

    /** Whether this is a giant storm tornado. */
    public boolean giant() {
        // The giant field lives only on the server. Clients recognise a giant by its synced pace
        // instead, since only giants set it above 1.
        return giant || pace() > 1.5F;
    }

    /** Game time the column let go, or {@code -1} while it is still running. */
    public long ended() {
        return entityData.get(ENDED);
    }

    public double age(float partial) {
        return level().getGameTime() - born() + partial;
    }

    /** 0 while the storm holds, rising to 1 as it fades out. */
    public double ending(float partial) {
        long end = ended();
        if (end < 0) {
            return 0;
        }
        // The fade lasts FADE × pace ticks: 24 for ordinary tornadoes, 72 for a giant at pace 3.
        return Mth.clamp((level().getGameTime() - end + partial) / (FADE * pace()), 0, 1);
    }

    /** 0 at touchdown, 1 once fully grown. */
    public double growth(float partial) {
        // Growth likewise takes 10 ticks, or 30 at pace 3.
        return Mth.clamp(age(partial) / (double) (GROW * pace()), 0.0, 1.0);
    }

    /** Blocks held in the air: the synced copy on the client, the live list on the server. */
    public List<Debris> debris() {
        return level().isClientSide ? seen : debris;
    }

    // ── Shape ──────────────────────────────────────────────────────────────────

    /** Full height of the column, in blocks. */
    public static double height(float size) {
        return 4.2 * size;
    }

    /** The column's radius at {@code t} (0 at the ground, 1 at the top) of a {@code size}d storm. */
    public static double radius(float size, double t) {
        double bottom = 0.42 * size;
        double top = 1.45 * size;
        // At size 1 the radius runs from 0.42 at the ground to 1.45 at the top. Halfway up it is
        // 0.42 + 1.03 × 0.354 ≈ 0.78, because the 1.5 power keeps the lower column narrow.
        return bottom + (top - bottom) * Math.pow(Mth.clamp(t, 0, 1), 1.5);
    }

    /**
     * Sideways offset of the column's axis at height fraction {@code t} and time {@code age}: none at
     * the ground, growing with height, so the column sways.
     */
    public static Vec3 spine(float size, double age, double t, int seed) {
        // Sway grows with the square of height: zero at the foot, 0.38 × size at the top.
        double sway = 0.38 * size * t * t;
        return new Vec3(Math.sin(age * 0.05 + seed + t * 2.2) * sway, 0,
                        Math.cos(age * 0.041 + seed * 1.7 + t * 1.9) * sway);
    }

    /**
     * Where a lifted block is: it rises from its origin into an orbit around the column over
     * {@link #LIFT_TIME} ticks.
     */
    public static Vec3 debrisAt(Vec3 foot, float size, double age, int seed, Debris d, double now) {
        double since = Math.max(0.0, now - d.born());
        double rise = smooth(Math.min(1.0, since / LIFT_TIME));
        // The golden-ratio fraction spreads blocks evenly in height. t stays in 0.22 to 0.77 of
        // the column: a seed giving frac 0.5 sits at t 0.495.
        double t = 0.22 + 0.55 * frac(d.seed() * 0.6180339);
        // 2.39996 is the golden angle in radians, so successive seeds fan out around the column.
        // Each block also gets its own orbit speed of 0.20 to 0.26 rad per tick.
        double angle = d.seed() * 2.39996 + since * (0.20 + 0.06 * frac(d.seed() * 0.377));
        double r = radius(size, t) * 1.2 + 0.5;
        Vec3 drift = spine(size, age, t, seed);
        Vec3 orbit = foot.add(drift.x + Math.cos(angle) * r, t * height(size) + Math.sin(since * 0.13 + d.seed()) * 0.35,
                drift.z + Math.sin(angle) * r);
        // rise eases from 0 to 1 over LIFT_TIME ticks. The block slides from its origin's centre
        // into the orbit without a jump.
        return Vec3.atCenterOf(d.origin()).lerp(orbit, rise);
    }

    /** How long a lifted block takes to reach the column, in ticks. */
    private static final double LIFT_TIME = 18;

    private static double smooth(double t) {
        // Smoothstep, which takes 0 to 0 and 1 to 1 with flat ends. The input is kept within 0..1
        // by its caller.
        return t * t * (3 - 2 * t);
    }

    private static double frac(double v) {
        return v - Math.floor(v);
    }

    // ── Cast ───────────────────────────────────────────────────────────────────

    public static void execute(AbilityInstance cast, AbilityDefinition.Action action, int eventIndex) {
        ServerPlayer owner = cast.caster;
        ServerLevel level = owner.serverLevel();
        Vec3 look = owner.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // 0.04 means the horizontal part of the look is under 0.2, as when looking almost straight
        // up or down. In that case the heading comes from yaw alone.
        if (flat.lengthSqr() < 0.04) {
            double yaw = Math.toRadians(owner.getYRot());
            flat = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        }
        flat = flat.normalize();

        int tier = SpellEvolution.tier(owner, SPELL);
        int mastery = SpellMastery.level(owner, SPELL);
        float size = (float) (SpellEvolution.upgrade(owner, SPELL).scale() * (1.0 + 0.02 * mastery));
        Vec3 ahead = owner.position().add(flat.scale(1.2 + 0.4 * size));
        Vec3 from = new Vec3(ahead.x, owner.getEyeY(), ahead.z);
        // The start point must be open and in plain sight of the eyes. Otherwise the spawn falls
        // back to the eye position so the tornado is not placed behind a wall.
        if (!free(level, from) || level.clip(new ClipContext(owner.getEyePosition(), from, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner)).getType() != HitResult.Type.MISS) {
            from = owner.getEyePosition();
        }
        Vec3 ground = ground(level, from, 24);
        if (ground != null) {
            // Raise the foot to the highest of four samples around it, if within three blocks, so the
            // column does not start buried on uneven ground.
            double reach = radius(size, 0) * 1.2 + 0.3;
            for (int i = 0; i < 4; i++) {
                Vec3 at = from.add(Math.cos(i * Math.PI / 2) * reach, 0, Math.sin(i * Math.PI / 2) * reach);
                Vec3 hit = free(level, at) ? ground(level, at, 24) : null;
                // Only a rise of at most three blocks is taken, so a nearby cliff does not lift
                // the foot.
                if (hit != null && hit.y > ground.y && hit.y - ground.y <= 3) {
                    ground = new Vec3(ground.x, hit.y, ground.z);
                }
            }
        }
        if (ground == null) {
            MagicServer.notice(owner, "ERROR", ArcanaText.tr("arcana.tornado.no_ground"));
            return;
        }

        // Of the caster's earlier running tornadoes, only the newest is kept; the rest wind down.
        ArrayList<ArcanaTornado> mine = new ArrayList<>(level.getEntities(MagicContent.TORNADO,
                t -> t.getOwner() == owner && t.ended() < 0 && !t.giant));
        // Oldest first, so the newest is left at the end of the list.
        mine.sort((a, b) -> Integer.compare(b.tickCount, a.tickCount));
        for (int i = 0; i < mine.size() - 1; i++) {
            mine.get(i).end(level);
        }

        ArcanaTornado tornado = new ArcanaTornado(MagicContent.TORNADO, level);
        tornado.setOwner(owner);
        tornado.setPos(from.x, ground.y, from.z);
        tornado.heading = flat;
        tornado.entityData.set(TIER, tier);
        tornado.entityData.set(SIZE, size);
        tornado.entityData.set(BORN, level.getGameTime());
        tornado.entityData.set(SEED, owner.getRandom().nextInt(65536));
        tornado.entityData.set(COLOR, MagicServer.INSTANCE.profile(owner).soulColor);
        // Mastery adds 1% speed per level.
        tornado.speed = SPEED[tier] * (1.0 + 0.01 * mastery);
        tornado.range = action.range() * (1.0 + 0.3 * tier) + mastery;
        // Lifetime covers the range at full speed plus 40 ticks. For example, range 20 at speed
        // 0.3 gives 66 + 40 = 106 ticks.
        tornado.lifetime = (int) (tornado.range / tornado.speed) + 40;
        // grab is the radius within which entities are seized. It is also the outer edge of the
        // ring rip tears blocks from: size 1 gives 2.05.
        tornado.grab = 1.3 + 0.75 * size;
        tornado.damage = action.damage() * SpellMastery.damage(owner, SPELL);
        level.addFreshEntity(tornado);
        LIVE.add(tornado);

        MagicSounds.at(level, tornado.position(), "tornado_cast", 1.0f + 0.3f * tier, 1.0f - 0.12f * tier);
        level.sendParticles(ParticleTypes.POOF, from.x, ground.y + 0.2, from.z, 6 + 4 * tier, 0.30 * size, 0.05, 0.30 * size, 0.04);
    }

    public static ArcanaTornado giant(ServerLevel level, ServerPlayer owner, String spell, Vec3 at, Vec3 heading,
            Vec3 home, double homeRadius, float size, double speed, double spin, int lifetime, double damage, int color) {
        if (Guard.off(GIANT_FEATURE)) {
            return null;
        }
        // Giants search deeper and through trees, so forests do not stop them from landing.
        Vec3 ground = ground(level, at, 32, true);
        if (ground == null) {
            return null;
        }
        Vec3 flat = new Vec3(heading.x, 0, heading.z);
        flat = flat.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : flat.normalize();
        ArcanaTornado tornado = new ArcanaTornado(MagicContent.TORNADO, level);
        tornado.setOwner(owner);
        tornado.setPos(at.x, ground.y, at.z);
        tornado.heading = flat;
        tornado.giant = true;
        tornado.spell = spell;
        tornado.home = new Vec3(home.x, 0, home.z);
        // The home radius is at least 16 blocks.
        tornado.homeRadius = Math.max(16, homeRadius);
        // The raw home radius is passed on. giantLeash applies the same floor of 16 itself.
        tornado.leash = giantLeash(homeRadius);
        tornado.spinRate = spin;
        tornado.carryCap = 20.0;
        tornado.maxDebris = 20;
        tornado.ripEvery = 4;
        tornado.entityData.set(TIER, 2);
        tornado.entityData.set(SIZE, size);
        tornado.entityData.set(PACE, 3F);
        tornado.entityData.set(BORN, level.getGameTime());
        tornado.entityData.set(SEED, owner.getRandom().nextInt(65536));
        tornado.entityData.set(COLOR, color);
        tornado.speed = speed;
        tornado.lifetime = lifetime;
        tornado.range = speed * lifetime + 16;
        tornado.grab = 1.3 + 0.75 * size;
        tornado.damage = damage;
        if (!level.addFreshEntity(tornado)) {
            return null;
        }
        LIVE.add(tornado);
        MagicSounds.at(level, tornado.position().add(0, height(size) * 0.3, 0), "tornado_cast", 4f, 0.55f);
        level.sendParticles(ParticleTypes.CLOUD, at.x, ground.y + 0.4, at.z, 40, radius(size, 0) * 1.5, 0.3, radius(size, 0) * 1.5, 0.15);
        return tornado;
    }

    /** A giant's leash: its home radius (at least 16) plus 96 blocks, never under 128. */
    public static double giantLeash(double homeRadius) {
        // Examples: a home radius of 50 gives 146; 10 is raised to 16, gives 112, and then 128.
        return Math.max(128.0, Math.max(16.0, homeRadius) + 96.0);
    }

    /**
     * Casts a tornado for a mob toward {@code aim}.  Any earlier tornado the mob still has running
     * winds down first.
     */
    public static void launchMob(Mob owner, Vec3 aim) {
        if (!(owner.level() instanceof ServerLevel level) || !owner.isAlive()) {
            return;
        }
        // The aim is flattened to the horizontal. An aim straight above or below gives a zero
        // vector, and no tornado is cast.
        Vec3 direction = aim.subtract(owner.position()).multiply(1, 0, 1).normalize();
        if (direction.lengthSqr() < 0.01) {
            return;
        }
        Vec3 from = owner.getEyePosition().add(direction.scale(1.6));
        if (!free(level, from) || level.clip(new ClipContext(owner.getEyePosition(), from, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner)).getType() != HitResult.Type.MISS) {
            from = owner.getEyePosition();
        }
        Vec3 ground = ground(level, from, 6);
        if (ground == null) {
            return;
        }
        // Unlike a player's cast, every earlier running tornado of the mob ends, so a mob has at
        // most one.
        for (ArcanaTornado previous : level.getEntities(MagicContent.TORNADO,
                t -> t.getOwner() == owner && t.ended() < 0)) {
            previous.end(level);
        }
        ArcanaTornado tornado = new ArcanaTornado(MagicContent.TORNADO, level);
        tornado.setOwner(owner);
        tornado.setPos(from.x, ground.y, from.z);
        tornado.heading = direction;
        tornado.entityData.set(TIER, 1);
        tornado.entityData.set(SIZE, 1.15F);
        tornado.entityData.set(BORN, level.getGameTime());
        tornado.entityData.set(SEED, owner.getRandom().nextInt(65536));
        tornado.entityData.set(COLOR, 0xB6E8DB);
        tornado.speed = 0.24;
        tornado.range = 24.0;
        tornado.lifetime = 120;
        tornado.grab = 2.1;
        tornado.damage = 2.0;
        tornado.carryCap = 2.4;
        tornado.leash = 48;
        if (!level.addFreshEntity(tornado)) {
            return;
        }
        LIVE.add(tornado);
        MagicSounds.at(level, tornado.position(), "tornado_cast", 1.3f, 0.9f);
    }

    /** Ends this tornado if it is still running. */
    public void blowOut() {
        if (level() instanceof ServerLevel level && ended() < 0) {
            end(level);
        }
    }

    private static Vec3 ground(ServerLevel level, Vec3 from, double depth) {
        return ground(level, from, depth, false);
    }

    /** Most tree blocks stepped through before giving up. */
    private static final int TREE_STEPS = 48;

    /**
     * The surface below {@code from}, at most {@code depth} down, or {@code null}.  Fluid surfaces
     * count only when {@code from} is not itself in fluid; with {@code throughTrees}, leaves and logs
     * are stepped through to the ground beneath.
     */
    private static Vec3 ground(ServerLevel level, Vec3 from, double depth, boolean throughTrees) {
        // When the start is dry, water and lava surfaces count as ground. When it is already in
        // fluid, only solid blocks do, so a submerged start finds the bottom.
        ClipContext.Fluid fluid = level.getFluidState(BlockPos.containing(from)).isEmpty()
                ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE;
        double bottom = from.y - depth;
        Vec3 start = from;
        // The loop runs at most TREE_STEPS clips and stops once the probe passes the depth limit.
        for (int i = 0; i < TREE_STEPS && start.y > bottom; i++) {
            BlockHitResult hit = level.clip(new ClipContext(start, new Vec3(start.x, bottom, start.z),
                ClipContext.Block.COLLIDER, fluid, CollisionContext.empty()));
            if (hit.getType() == HitResult.Type.MISS) {
                return null;
            }
            if (throughTrees && tree(level.getBlockState(hit.getBlockPos()))) {
                // The probe restarts just below the bottom of the tree block it hit, so the next
                // clip begins beneath it.
                start = new Vec3(start.x, hit.getBlockPos().getY() - 0.001, start.z);
                continue;
            }
            return hit.getLocation();
        }
        return null;
    }

    private static boolean tree(BlockState state) {
        return state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS);
    }

    private static boolean free(Level level, Vec3 at) {
        BlockPos pos = BlockPos.containing(at);
        // A block counts as free when it has no collision shape, so grass and flowers are free and
        // slabs are not.
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    // ── Simulation ─────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        // Faults are caught here rather than escaping the entity tick.  Giant tornadoes are guarded
        // under their own feature, client effects under another.
        String feature = level().isClientSide ? "Tornado (effects)" : (giant ? GIANT_FEATURE : FEATURE);
        try {
            // A feature switched off mid-flight releases everything and removes the tornado on the
            // server. The client only stops its effects.
            if (!Guard.enter(feature)) {
                if (!level().isClientSide) {
                    letGo();
                    discard();
                }
                return;
            }
            if (level().isClientSide) {
                clientTick();
            } else {
                serverTick((ServerLevel) level());
            }
        } catch (Throwable t) {
            Guard.caught(feature, t, getOwner() instanceof ServerPlayer p ? p : null);
            if (!level().isClientSide) {
                // On failure, release everything and remove the tornado.
                try { letGo(); } catch (Throwable again) { Guard.caught(FEATURE, again); }
                discard();
            }
        }
    }

    private void serverTick(ServerLevel level) {
        long now = level.getGameTime();
        LivingEntity owner = getOwner() instanceof LivingEntity l ? l : null;

        // End when the owner is gone, dead or elsewhere, the lifetime is up, or travel fails.
        if (ended() < 0 && (owner == null || !owner.isAlive() || owner.level() != level
                || tickCount > lifetime || !travel(level))) {
            end(level);
        }

        if (ended() >= 0) {
            // Removed once the fade has played out: 24 ticks, times the pace.
            if (now - ended() >= FADE * pace()) {
                discard();
            }
            return;
        }

        whirl(level, owner, now);
        // The top tier tears up blocks once fully grown.
        if (owner instanceof ServerPlayer player && tier() == 2 && tickCount > GROW * pace()
                && tickCount % ripEvery == 0 && debris.size() < maxDebris
                && random.nextFloat() < 0.5f) {
            rip(level, player, now);
        }

        if (tickCount % 20 == 0) {
            if (giant) {
                MagicSounds.at(level, position().add(0, height(size()) * 0.25, 0), "tornado_gust",
                        2.6f, 0.62f + random.nextFloat() * 0.12f);
            } else {
                MagicSounds.at(level, position(), "tornado_gust", 0.6f + 0.25f * tier(),
                        1.1f - 0.12f * tier() + random.nextFloat() * 0.15f);
            }
        }
    }

    /**
     * Steps one tick along the heading.  Returns {@code false} when the tornado should end.
     *
     * <p>It tries the heading and a few bearings either side of it, and takes the first one whose
     * way is open.  A giant also drifts back toward its home area when it strays out.
     */
    private boolean travel(ServerLevel level) {
        // A slow wobble of at most 0.02 rad per tick, phased by the seed, so tornadoes do not
        // travel in dead straight lines.
        heading = heading.yRot((float) (Math.sin(tickCount * 0.07 + seed()) * 0.02)).normalize();
        if (home != null) {
            Vec3 back = new Vec3(home.x - getX(), 0, home.z - getZ());
            double out = back.length();
            // Past 1.25 × the home radius a giant ends. Past 0.75 × it is steered home, more
            // strongly the farther out it is, up to three times the base pull.
            if (out > homeRadius * 1.25) {
                return false;
            }
            if (out > homeRadius * 0.75) {
                heading = heading.add(back.scale(0.05 / out * Math.min(3.0, 1.0 + (out - homeRadius * 0.75) / 8.0))).normalize();
            }
        }
        // Speed ramps in from 35% on the first tick to full speed around tick 8.
        double step = speed * Math.min(1, 0.35 + tickCount / 12.0);
        // How far above the foot the way is probed, and how far it may step down: 0.45 of the
        // column's height, at most 12 for giants and at least 1.2 for the others.
        double climb = giant ? Math.min(12.0, height(size()) * 0.45) : Math.max(1.2, height(size()) * 0.45);
        for (double turn : TURNS) {
            Vec3 way = heading.yRot((float) turn);
            double x = getX() + way.x * step;
            double z = getZ() + way.z * step;
            // Ticking chunks only.
            if (!level.isPositionEntityTicking(BlockPos.containing(x, getY(), z))) {
                return false;
            }
            Vec3 top = new Vec3(x, getY() + climb, z);
            // The probe sits above the foot at climb height, so only terrain taller than that
            // blocks a bearing. Giants also pass through leaves and logs.
            if ((free(level, top) || (giant && tree(level.getBlockState(BlockPos.containing(top)))))
                    && ProtectionShields.clip(level, position(), top, this) == null
                    && ProtectionShields.clip(level, position(), new Vec3(x, getY(), z), this) == null) {
                heading = way;
                blocked = 0;
                // settle runs first, so travelled grows only when the move succeeded. The tornado
                // ends once travelled reaches range.
                return settle(level, x, z, top, climb) && (travelled += step) < range;
            }
        }
        // Boxed in on every bearing: turn and try again, giving up only if that lasts.
        heading = heading.yRot(0.6F);
        return ++blocked < 30;
    }

    /**
     * Moves the tornado to {@code x, z} and toward the ground under {@code top}.  Without ground in
     * reach it hangs for a while, then sinks.  Returns {@code false} once it has been airborne too
     * long or dropped below the world.
     */
    private boolean settle(ServerLevel level, double x, double z, Vec3 top, double climb) {
        double depth = climb + 24;
        Vec3 ground = footing(level, top, depth);
        double y;
        // Ground found farther below than climb is treated like no ground. The tornado hangs in
        // place for 40 ticks, then sinks 0.6 per tick, and ends after 120.
        if (ground == null || getY() - ground.y > climb) {
            if (++airborne > 120) {
                return false;
            }
            y = airborne > 40 ? getY() - 0.6 : getY();
            // Never sink below ground that is there.
            if (ground != null) {
                y = Math.max(y, ground.y);
            }
        } else {
            airborne = 0;
            // On ground, the foot moves at most 0.7 up or 0.6 down per tick, so steps are
            // smoothed.
            y = getY() + Mth.clamp(ground.y - getY(), -0.6, 0.7);
        }
        // Below the world: end.
        if (y < level.getMinBuildHeight() - 2) {
            return false;
        }
        setPos(x, y, z);
        return true;
    }

    /** Bearings tried in order, in radians off the heading. */
    private static final double[] TURNS = {0, 0.6, -0.6, 1.2, -1.2, 1.9, -1.9};

    /**
     * The ground under {@code top}, sampled at the centre and at four points around the foot, or
     * {@code null}.  Ordinary tornadoes stand on the highest sample; giants on the median, so a
     * single tree under one side does not lift them.
     */
    private Vec3 footing(ServerLevel level, Vec3 top, double depth) {
        double reach = radius(size(), 0) * 1.2 + 0.3;
        List<Double> heights = new ArrayList<>(5);
        for (int i = -1; i < 4; i++) {
            // The seed turns the four side samples to a per-tornado angle. The centre sample at i
            // = -1 is always taken.
            double a = i * Math.PI / 2 + seed();
            Vec3 at = i < 0 ? top : top.add(Math.cos(a) * reach, 0, Math.sin(a) * reach);
            // Side samples inside solid blocks are skipped; only the centre is probed regardless.
            if (i < 0 || free(level, at) || (giant && tree(level.getBlockState(BlockPos.containing(at))))) {
                Vec3 hit = ground(level, at, depth, giant);
                if (hit != null) {
                    heights.add(hit.y);
                }
            }
        }
        if (heights.isEmpty()) {
            return null;
        }
        heights.sort(null);
        // For a giant, the middle of the sorted heights: with five samples, the third. Ordinary
        // tornadoes take the last, the highest.
        return new Vec3(top.x, giant ? heights.get(heights.size() / 2) : heights.get(heights.size() - 1), top.z);
    }

    // ── The whirl: entities ────────────────────────────────────────────────────

    private void whirl(ServerLevel level, LivingEntity owner, long now) {
        float size = size();
        int tier = tier();
        double h = height(size);
        // Entities are affected out to 2.1 × grab, but only those within grab are taken. The rest
        // are pulled or pushed.
        double reach = grab * 2.1;
        double age = now - born();
        Vec3 foot = position();
        // Riders are dropped beyond twice the carry height plus 6. A 4.2-block column gives 14.4.
        double hold = Math.min(h, carryCap) * 2 + 6;

        // Drop riders that can no longer be held or have ended up too far away.
        carried.values().removeIf(entry -> {
            boolean lost = !holdable(entry.entity, owner) || entry.entity.position().distanceTo(foot) > hold;
            if (lost) {
                HOLDERS.remove(entry.entity);
            }
            return lost;
        });

        int creatures = 0;
        int loose = 0;
        for (Carry c : carried.values()) {
            if (isLoose(c.entity)) loose++; else creatures++;
        }
        AABB box = new AABB(foot.x - reach, foot.y - 1.5, foot.z - reach, foot.x + reach, foot.y + h, foot.z + reach);
        List<Entity> near = level.getEntities(this, box, nearby -> !carried.containsKey(nearby.getUUID())
                && holdable(nearby, owner));

        for (Entity e : near) {
            double dx = e.getX() - foot.x;
            double dz = e.getZ() - foot.z;
            double d = Math.max(0.01, Math.sqrt(dx * dx + dz * dz));
            if (d > reach) {
                continue;
            }
            // Leave entities another live tornado is already carrying.
            WeakReference<ArcanaTornado> held = HOLDERS.get(e);
            ArcanaTornado holder = held == null ? null : held.get();
            // Another tornado's claim counts only while it is alive and still has the entity in
            // its carried map. A stale HOLDERS entry left by a tornado that dropped the rider
            // never blocks a new grab.
            if (holder != null && holder != this && holder.isAlive() && holder.carried.containsKey(e.getUUID())) {
                continue;
            }
            if (!inReach(level, foot, e, giant)) {
                // Blocked by a wall.
                continue;
            }
            boolean light = isLoose(e);
            boolean lifts = light || fits(e, tier);
            // Items and orbs and creatures count against separate caps. The counts are updated
            // below, so one tick cannot exceed the cap.
            if (lifts && d <= grab && (light ? loose < LOOSE[tier] : creatures < CREATURES[tier])) {
                carried.put(e.getUUID(), new Carry(e, Math.atan2(dz, dx),
                        Mth.clamp(e.getY() - foot.y, 0, h * 0.3), now));
                HOLDERS.put(e, new WeakReference<>(this));
                if (light) loose++; else creatures++;
                if (e instanceof Mob mob) {
                    mob.getNavigation().stop();
                }
                continue;
            }
            // Not taken: pull what it could lift inward; push heavy things close by around the wall.
            double tx = -dz / d;
            double tz = dx / d;
            Vec3 push;
            if (lifts) {
                double pull = 0.07 + 0.12 * (1.0 - d / reach);
                push = new Vec3(-dx / d * pull + tx * 0.06, 0.03, -dz / d * pull + tz * 0.06);
            } else {
                // Too heavy to lift: only pushed along the wall, and hurt now and then, when close.
                if (d > grab + e.getBbWidth() * 0.5) {
                    continue;
                }
                push = new Vec3(tx * 0.2 + dx / d * 0.05, 0.04, tz * 0.2 + dz / d * 0.05);
                // Adding the entity id staggers the hits, so heavy entities near the wall are
                // struck about once a second each, not all on the same tick.
                if (e instanceof LivingEntity living && (now + e.getId()) % 20 == 0) {
                    strike(level, owner, living, damage * 0.5);
                }
            }
            move(e, e.getDeltaMovement().scale(0.75).add(push));
        }

        double spin = spinRate >= 0 ? spinRate : SPIN[tier];
        for (Carry c : carried.values()) {
            Entity e = c.entity;
            // Each rider climbs to its own height, never above the carry cap.
            double top = Math.min(carryCap, h * (0.4 + 0.25 * frac(e.getId() * 0.618)));
            // Riders climb at most 0.14 blocks per tick.
            c.height = Math.min(top, c.height + 0.14);
            double t = c.height / h;
            // Turning slows with height: full 1.15 × spin at the foot, 0.8 × at the top.
            c.angle += spin * (1.15 - 0.35 * t);
            double r = radius(size, t) + 0.25 + e.getBbWidth() * 0.5;
            Vec3 drift = spine(size, age, t, seed());
            double bob = Math.sin((now - c.since) * 0.15 + e.getId()) * 0.25;
            Vec3 target = new Vec3(foot.x + drift.x + Math.cos(c.angle) * r, foot.y + c.height + bob,
                                   foot.z + drift.z + Math.sin(c.angle) * r);
            Vec3 along = new Vec3(-Math.sin(c.angle), 0, Math.cos(c.angle)).scale(spin * r);
            // Players are pulled at 0.22 of the gap rather than 0.5, since their client also moves
            // them, which keeps the motion from overshooting.
            move(e, target.subtract(e.position()).scale(e instanceof ServerPlayer ? 0.22 : 0.5).add(along));
            e.resetFallDistance();
            if (e instanceof LivingEntity living) {
                if (!(e instanceof Player)) {
                    // Non-player riders turn with the column; players keep their own view.
                    float yaw = e.getYRot() + 28f;
                    e.setYRot(yaw);
                    living.setYBodyRot(yaw);
                    living.setYHeadRot(yaw);
                }
                // Damage lands every 10 ticks after pickup, counted from each rider's own pickup
                // time.
                if ((now - c.since) % 10 == 9) {
                    strike(level, owner, living, damage);
                }
            }
            if (e instanceof ServerPlayer p) {
                // The mark outlasts each tick by 60 ticks, so holds() stays true briefly after the
                // player is dropped.
                HELD_PLAYERS.put(p.getUUID(), now + 60);
            }
        }
    }

    /** Whether a clear line runs from the column to {@code e}; with {@code throughTrees}, leaves and logs do not block. */
    private static boolean inReach(ServerLevel level, Vec3 foot, Entity e, boolean throughTrees) {
        Vec3 centre = e.getBoundingBox().getCenter();
        Vec3 from = new Vec3(foot.x, Math.max(foot.y + 0.5, centre.y), foot.z);
        // At most 12 steps through tree blocks, 0.6 blocks at a time.
        for (int i = 0; i < 12; i++) {
            BlockHitResult hit = level.clip(new ClipContext(from, centre, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, CollisionContext.empty()));
            if (hit.getType() == HitResult.Type.MISS) {
                return true;
            }
            if (!throughTrees || !tree(level.getBlockState(hit.getBlockPos()))) {
                return false;
            }
            // Step a little past the tree block and look again.
            Vec3 way = centre.subtract(from);
            double left = way.length();
            // Under 0.6 blocks left, the entity counts as reached.
            if (left < 0.6) {
                return true;
            }
            from = hit.getLocation().add(way.scale(0.6 / left));
        }
        return false;
    }

    private boolean holdable(Entity e, LivingEntity owner) {
        if (e == owner || e == this || !e.isAlive() || e.isRemoved() || e.level() != level()
                || e.isSpectator() || e.isInvulnerable() || e.isPassenger() || e.isVehicle() || e.isNoGravity()) {
            return false;
        }
        if (e instanceof Mob mob && mob.isNoAi()) {
            return false;
        }
        if (isLoose(e)) {
            return true;
        }
        if (!(e instanceof LivingEntity) || e instanceof ArmorStand || e instanceof Shulker
                || e.getType().is(Tags.EntityTypes.BOSSES)
                || e.getType() == EntityType.WARDEN || e.getType() == EntityType.ELDER_GUARDIAN) {
            return false;
        }
        if (e instanceof Player p && (p.isCreative() || p.getAbilities().flying)) {
            // Creative and flying players are never carried.
            return false;
        }
        if (e instanceof ServerPlayer windPlayer && WindFlight.active(windPlayer)) {
            return false;
        }
        // Friends of the owner and entities sheltered by a shield are never taken.
        return !MobSpellcasting.friendly(owner, e) && !ProtectionShields.shelters(e, position(), owner);
    }

    private static boolean isLoose(Entity e) {
        return e instanceof ItemEntity || e instanceof ExperienceOrb;
    }

    /** Whether the wind can lift {@code e} whole at this tier, measured in the standing pose. */
    static boolean fits(Entity e, int tier) {
        EntityDimensions d = e.getDimensions(Pose.STANDING);
        // Size is measured standing, so crouching or swimming does not let a large entity slip
        // under the limit.
        return Math.max(d.width(), d.height()) <= REACH_LIMIT[tier];
    }

    /** Sets an entity's motion, capped at 1.6 blocks per tick. */
    private static void move(Entity e, Vec3 velocity) {
        // 2.56 is 1.6 squared, which compares lengths without a square root.
        if (velocity.lengthSqr() > 2.56) {
            velocity = velocity.normalize().scale(1.6);
        }
        if (e instanceof ServerPlayer p) {
            // Players move on their own client, so the motion is sent to them directly.
            p.setDeltaMovement(velocity);
            p.connection.send(new ClientboundSetEntityMotionPacket(p));
            // The motion packet was just sent to the player by hand. Clearing hurtMarked stops the
            // usual tracker from sending the same motion a second time this tick.
            p.hurtMarked = false;
            return;
        }
        if (e instanceof Mob mob && mob.isNoAi()) {
            // A NoAi mob does not apply its own motion, so it is moved here directly and its
            // stored motion is zeroed.
            mob.move(MoverType.SELF, velocity);
            mob.setDeltaMovement(Vec3.ZERO);
        } else {
            e.setDeltaMovement(velocity);
        }
        e.hasImpulse = true;
    }

    private void strike(ServerLevel level, LivingEntity owner, LivingEntity target, double amount) {
        if (amount <= 0 || owner == null || MobSpellcasting.friendly(owner, target)) {
            return;
        }
        Registry<DamageType> types = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        DamageSource source = types.getHolder(DAMAGE)
                .map(type -> new DamageSource(type, this, owner))
                .orElseGet(() -> damageSources().indirectMagic(this, owner));
        if (target.hurt(source, (float) amount) && owner instanceof ServerPlayer mastered) {
            SpellMastery.combat(mastered, spell);
        }
    }

    // ── The tear: blocks ───────────────────────────────────────────────────────

    /**
     * Tears one loose block out of the ground in the ring around the tornado's foot and lifts it into
     * the air, if {@link #liftable} allows it.
     */
    private void rip(ServerLevel level, ServerPlayer owner, long now) {
        double inner = radius(size(), 0) + 0.8;
        // Blocks are torn only from the ring between the column's foot wall plus 0.8 and grab. A
        // grab inside that leaves no ring.
        if (grab <= inner) {
            return;
        }
        double a = random.nextDouble() * Mth.TWO_PI;
        // The square root spreads picks evenly by area across the ring, not bunched toward its
        // inner edge.
        double d = inner + Math.sqrt(random.nextDouble()) * (grab - inner);
        int x = Mth.floor(getX() + Math.cos(a) * d);
        int z = Mth.floor(getZ() + Math.sin(a) * d);
        // The block under the foot. The loop checks one block above it first, then the one under
        // the foot.
        int surface = Mth.floor(getY() - 0.01);
        for (int y = surface + 1; y >= surface; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            if (!liftable(level, owner, pos, state)) {
                // The first non-air block decides. If it cannot be lifted, nothing below it is
                // tried.
                return;
            }

            // Break particles and sound for the block, as when it is broken normally.
            level.levelEvent(2001, pos, Block.getId(state));
            level.gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(this, state));
            // If the block cannot be cleared, nothing is added to debris.
            if (!level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3)) {
                return;
            }
            debris.add(new Debris(state, pos, now, random.nextInt(65536)));
            syncDebris();
            return;
        }
    }

    /**
     * Whether a block may be lifted: a loose, soft, single block with open air above, outside any
     * protection, which the owner may build at and break (the break event is posted).
     */
    private static boolean liftable(ServerLevel level, ServerPlayer owner, BlockPos pos, BlockState state) {
        if (state.hasBlockEntity() || !state.getFluidState().isEmpty() || !level.isLoaded(pos)
                || !(state.is(BlockTags.DIRT) || state.is(BlockTags.SAND) || state.is(Tags.Blocks.GRAVELS)
                  || state.is(BlockTags.LEAVES) || state.is(BlockTags.SMALL_FLOWERS)
                  || state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.CLAY)
                  || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.FERN)
                  || state.is(Blocks.DEAD_BUSH) || state.is(Blocks.MOSS_CARPET))
                || state.is(Tags.Blocks.RELOCATION_NOT_SUPPORTED)
                || state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                || state.hasProperty(BlockStateProperties.BED_PART)) {
            return false;
        }
        float hardness = state.getDestroySpeed(level, pos);
        // Negative hardness means unbreakable. Only blocks with hardness up to 1 are taken.
        if (hardness < 0 || hardness > 1) {
            return false;
        }
        if (!level.getBlockState(pos.above()).isAir()) {
            return false;
        }
        if (ProtectionShields.protects(level, pos)) {
            return false;
        }
        if (owner == null || !owner.getAbilities().mayBuild || !level.mayInteract(owner, pos)
                || !level.getWorldBorder().isWithinBounds(pos)) {
            return false;
        }
        // A cancelled break event from any listener vetoes the lift.
        return !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, owner)).isCanceled();
    }

    private void syncDebris() {
        // The whole list is sent each time. Its size stays small because debris is capped at
        // maxDebris.
        ListTag list = new ListTag();
        for (Debris d : debris) {
            CompoundTag tag = new CompoundTag();
            tag.put("s", NbtUtils.writeBlockState(d.state()));
            tag.putInt("x", d.origin().getX());
            tag.putInt("y", d.origin().getY());
            tag.putInt("z", d.origin().getZ());
            tag.putLong("b", d.born());
            tag.putInt("k", d.seed());
            list.add(tag);
        }
        CompoundTag root = new CompoundTag();
        root.put("d", list);
        entityData.set(DEBRIS, root);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DEBRIS.equals(key) && level().isClientSide) {
            // A bad entry must not break the client's synced-data update.
            try {
                HolderLookup<Block> blocks = level().holderLookup(Registries.BLOCK);
                List<Debris> list = new ArrayList<>();
                for (Tag entry : entityData.get(DEBRIS).getList("d", Tag.TAG_COMPOUND)) {
                    CompoundTag tag = (CompoundTag) entry;
                    list.add(new Debris(NbtUtils.readBlockState(blocks, tag.getCompound("s")),
                        new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")),
                        tag.getLong("b"), tag.getInt("k")));
                }
                // The client list is replaced only once every entry has decoded, so a failed
                // update leaves it empty, never half-filled.
                seen = List.copyOf(list);
            } catch (Throwable t) {
                Guard.caught("Tornado (effects)", t);
                seen = List.of();
            }
        }
    }

    // ── Ending, and setting things down ────────────────────────────────────────

    private void end(ServerLevel level) {
        if (ended() >= 0) {
            return;
        }
        // ENDED is set before letGo, so end runs once even if letting go fails.
        entityData.set(ENDED, level.getGameTime());
        letGo();
        float size = size();
        MagicSounds.at(level, position().add(0, height(size) * 0.4, 0), "tornado_end",
                giant ? 3.5f : 1.0f + 0.4f * tier(), giant ? 0.55f : 1.1f - 0.15f * tier());
        // Large gust at the top tier, small otherwise.
        level.sendParticles(tier() == 2 ? ParticleTypes.GUST_EMITTER_LARGE : ParticleTypes.GUST_EMITTER_SMALL,
                getX(), getY() + height(size) * 0.35, getZ(), 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.4, getZ(), 12 + 10 * tier(),
                radius(size, 0) * 2.0, 0.2, radius(size, 0) * 2.0, 0.12);
    }

    /** Throws every torn-up block and flings every rider clear.  Runs only once. */
    private void letGo() {
        if (released || !(level() instanceof ServerLevel level)) {
            return;
        }
        released = true;
        Vec3 foot = position();
        long now = level.getGameTime();
        // Each one on its own: a fault with one block must not keep the others airborne.
        List<Debris> thrown = List.copyOf(debris);
        debris.clear();
        for (Debris d : thrown) {
            try {
                hurl(level, foot, d, now);
            } catch (Throwable t) {
                Guard.caught(FEATURE, t);
                // A block that could not be thrown goes back to its origin, or drops there.
                restore(level, d);
            }
        }
        try {
            syncDebris();
        } catch (Throwable t) {
            Guard.caught(FEATURE, t);
        }
        // Riders are flung outward and down.
        double fling = 0.55 + 0.2 * tier();
        for (Carry c : List.copyOf(carried.values())) {
            try {
                Entity e = c.entity;
                if (!e.isAlive() || e.isRemoved()) {
                    continue;
                }
                Vec3 out = away(e.position(), foot);
                move(e, new Vec3(out.x * fling, -0.25, out.z * fling));
                if (e instanceof ServerPlayer p) {
                    // A 40-tick window keeps holds() true while the flung player falls.
                    HELD_PLAYERS.put(p.getUUID(), now + 40);
                }
            } catch (Throwable t) {
                Guard.caught(FEATURE, t);
            }
        }
        forget();
    }

    /** Clears the riders and this tornado's entries in {@link #HOLDERS}. */
    private void forget() {
        carried.clear();
        // Besides this tornado's own entries, entries whose tornado has already been collected are
        // dropped too. That keeps HOLDERS from holding dead references for entities that are still
        // alive.
        HOLDERS.values().removeIf(ref -> ref.get() == this || ref.get() == null);
    }

    /** Puts a torn block back, or drops it where it stood if that spot was filled again. */
    private static void restore(ServerLevel level, Debris d) {
        try {
            if (!level.isLoaded(d.origin())) {
                return;
            }
            if (level.getBlockState(d.origin()).isAir()) {
                level.setBlock(d.origin(), d.state(), 3);
            } else {
                Block.dropResources(d.state(), level, d.origin());
            }
        } catch (Throwable t) {
            Guard.caught(FEATURE, t);
        }
    }

    private void hurl(ServerLevel level, Vec3 foot, Debris d, long now) {
        Vec3 at = debrisAt(foot, size(), now - born(), seed(), d, now);
        BlockPos pos = BlockPos.containing(at);
        // Up to four blocks up are searched for air, so a block is not spawned inside terrain.
        for (int i = 0; i < 4 && !level.getBlockState(pos).isAir(); i++) {
            pos = pos.above();
        }
        if (level.isLoaded(pos) && level.getBlockState(pos).isAir()) {
            Hurled block = new Hurled(level, d.state(), Vec3.atBottomCenterOf(pos),
                    getOwner() == null ? null : getOwner().getUUID());
            Vec3 out = away(at, foot);
            block.setDeltaMovement(out.x * 0.5, -0.3, out.z * 0.5);
            block.hasImpulse = true;
            level.addFreshEntity(block);
        } else {
            // Nowhere to set it: let it drop where it hung.
            Block.dropResources(d.state(), level, BlockPos.containing(at));
        }
    }

    /**
     * A torn-up block thrown from a tornado.  When it lands, the owner must be allowed to build there
     * and the place event must pass; otherwise it is dropped as items instead.
     */
    static final class Hurled extends FallingBlockEntity {
        private final UUID owner;
        private boolean judged;

        Hurled(ServerLevel level, BlockState state, Vec3 at, UUID owner) {
            super(EntityType.FALLING_BLOCK, level);
            this.owner = owner;
            net.minecraft.nbt.CompoundTag nbt = new net.minecraft.nbt.CompoundTag();
            nbt.put("BlockState", net.minecraft.nbt.NbtUtils.writeBlockState(state));
            // Time starts at 1 rather than 0, which skips the falling block's first-tick handling
            // of the block at its own position. The torn block has already been removed from the
            // world.
            nbt.putInt("Time", 1);
            nbt.putBoolean("DropItem", true);
            readAdditionalSaveData(nbt);
            blocksBuilding = true;
            setPos(at);
            // Previous position equals the spawn point, so the first frame does not slide in from
            // the origin.
            xo = at.x;
            yo = at.y;
            zo = at.z;
            // The start position is the spawn spot, not the place the block was torn from.
            setStartPos(blockPosition());
        }

        @Override
        public void move(MoverType type, Vec3 delta) {
            super.move(type, delta);
            // The landing check runs once, the first time the block touches ground. judged keeps
            // it from repeating on later moves.
            if (judged || !onGround() || !(level() instanceof ServerLevel level)) {
                return;
            }
            judged = true;
            BlockPos pos = blockPosition();
            ServerPlayer player = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
            boolean lawful;
            if (player == null || !player.getAbilities().mayBuild || !level.mayInteract(player, pos)
                    || !level.getWorldBorder().isWithinBounds(pos)) {
                lawful = false;
            } else {
                // The block about to be placed, captured for the event below.
                BlockState placed = getBlockState();
                // The snapshot captures the block currently at the spot, so the placed block is
                // reported explicitly.
                BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(
                    BlockSnapshot.create(level.dimension(), level, pos),
                    level.getBlockState(pos.below()), player) {
                    @Override
                    public BlockState getPlacedBlock() {
                        return placed;
                    }
                };
                // A cancelled place event makes the block drop as loot where it landed.
                lawful = !NeoForge.EVENT_BUS.post(event).isCanceled();
            }
            if (lawful) {
                return;
            }
            // Not allowed here: drop the block's loot instead of placing it.
            disableDrop();
            Block.dropResources(getBlockState(), level, pos);
        }

        @Override
        public ItemEntity spawnAtLocation(ItemLike item) {
            // Drops the block's own loot rather than the block item.
            if (level() instanceof ServerLevel level) {
                // Every item drop from the hurled block goes through the block's loot, at its
                // current position. The return is null because no single item entity stands for
                // it.
                Block.dropResources(getBlockState(), level, blockPosition());
            }
            return null;
        }
    }

    private static Vec3 away(Vec3 at, Vec3 foot) {
        Vec3 out = new Vec3(at.x - foot.x, 0, at.z - foot.z);
        // At the eye itself the direction falls back to +x, never zero.
        return out.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : out.normalize();
    }

    // ── Hooks ──────────────────────────────────────────────────────────────────

    @Override
    public void remove(RemovalReason reason) {
        // Riders and blocks are released before removal, whatever the reason.
        if (!level().isClientSide && !released) {
            // Release riders and blocks before the entity goes.
            try { letGo(); } catch (Throwable t) { Guard.caught(FEATURE, t); }
        }
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (level().isClientSide) {
            return;
        }
        LIVE.remove(this);
        // Not released yet: put the torn blocks back where they were.
        if (!released && level() instanceof ServerLevel level) {
            // Marked released first, so any later letGo does nothing and the blocks are not thrown
            // as well as put back. Torn blocks return to where they came from instead of being
            // flung as falling blocks.
            released = true;
            for (Debris d : List.copyOf(debris)) {
                restore(level, d);
            }
            debris.clear();
        }
        forget();
    }

    @Override
    public boolean isPickable() {
        return false;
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
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    /** Culling box covering the whole column, not just the entity's own small box. */
    @Override
    public AABB getBoundingBoxForCulling() {
        float size = size();
        // Covers the widest part of the column plus room for orbiting debris: size 1 gives a
        // half-width of 4.7.
        double r = radius(size, 1) * 1.5 + 2.5;
        double h = height(size) + 2.0;
        return new AABB(getX() - r, getY() - 1.0, getZ() - r, getX() + r, getY() + h, getZ() + r);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Drawn up to 256 blocks times the view scale, far beyond the default, since the column is
        // large.
        double limit = 256 * getViewScale();
        return distance < limit * limit;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        return false;
    }

    @Override
    public boolean isOnFire() {
        return false;
    }

    // ── World watch ────────────────────────────────────────────────────────────

    /**
     * Ends tornadoes whose owner is gone, dead, in another level, disconnected or beyond the leash,
     * and removes those standing in chunks that no longer tick.
     */
    public static void watch(MinecraftServer server) {
        for (ArcanaTornado tornado : List.copyOf(LIVE)) {
            if (tornado.isRemoved() || !(tornado.level() instanceof ServerLevel level)) {
                LIVE.remove(tornado);
                continue;
            }
            Entity owner = tornado.getOwner();
            // An owner that is no longer a living entity, dead, elsewhere, disconnected or farther
            // than the leash ends the tornado.
            boolean gone = !(owner instanceof LivingEntity living) || !living.isAlive()
                    || living.isRemoved() || living.level() != level
                    || living.distanceToSqr(tornado) > tornado.leash * tornado.leash
                    || living instanceof ServerPlayer p && p.hasDisconnected();
            // A tornado in a chunk that has stopped ticking is removed at once. Its own tick would
            // never run again to release riders.
            boolean frozen = !level.isPositionEntityTicking(tornado.blockPosition());
            if (gone && tornado.ended() < 0) {
                tornado.end(level);
            }
            if (frozen) {
                // Nothing would tick its riders any more: release them and remove it.
                tornado.letGo();
                tornado.discard();
            }
        }
    }

    /** Removes every tornado in every level at once. */
    public static void stopAll(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            for (ArcanaTornado tornado : List.copyOf(level.getEntities(MagicContent.TORNADO, t -> true))) {
                // Each one on its own: a fault letting go of one must not keep the others running.
                try {
                    tornado.letGo();
                } catch (Throwable t) {
                    Guard.caught(FEATURE, t);
                }
                tornado.discard();
            }
        }
        HELD_PLAYERS.clear();
        HOLDERS.clear();
        LIVE.clear();
    }

    /** Whether this player is, or was very recently, carried by a tornado. */
    public static boolean holds(ServerPlayer player) {
        // Expired entries are removed only when read here, or by stopAll.
        Long until = HELD_PLAYERS.get(player.getUUID());
        if (until == null) {
            return false;
        }
        if (player.level().getGameTime() > until) {
            HELD_PLAYERS.remove(player.getUUID());
            return false;
        }
        return true;
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        // At least one step, so the slide always runs.
        lerpSteps = Math.max(1, steps);
    }

    /** The position the client is currently sliding toward. */
    public double lerpTargetX() {
        return lerpSteps > 0 ? lerpX : getX();
    }

    public double lerpTargetY() {
        return lerpSteps > 0 ? lerpY : getY();
    }

    public double lerpTargetZ() {
        return lerpSteps > 0 ? lerpZ : getZ();
    }

    // ── Client effects ─────────────────────────────────────────────────────────

    private void clientTick() {
        if (lerpSteps > 0) {
            lerpPositionAndRotationStep(lerpSteps, lerpX, lerpY, lerpZ, getYRot(), getXRot());
            lerpSteps--;
        }
        double end = ending(0);
        if (end >= 1) {
            return;
        }
        float size = size();
        int tier = tier();
        Level level = level();

        BlockPos below = BlockPos.containing(getX(), getY() - 0.2, getZ());
        BlockState ground = level.getBlockState(below);
        boolean water = level.getFluidState(below).is(FluidTags.WATER)
                || level.getFluidState(blockPosition()).is(FluidTags.WATER);
        boolean lava = level.getFluidState(below).is(FluidTags.LAVA);
        double foot = radius(size, 0);

        // Ground dust: fewer while growing or fading, more for larger columns (up to three times).
        double grow = growth(0);
        // Size counts between 1 and 3 times, so small columns still raise dust and large ones are
        // capped. For example, size 6 at tier 2 fully grown gives 6 × 2 = 12 per tick.
        int dust = (int) Math.round((2 + tier * 2) * (1 - end) * grow * Math.clamp(size / 3.0, 1.0, 3.0));
        for (int i = 0; i < dust; i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            // Around the foot, swirling along the wall.
            double r = foot * (1.3 + random.nextDouble() * 1.6);
            double tang = 0.14 + 0.06 * tier;
            double x = getX() + Math.cos(a) * r;
            double z = getZ() + Math.sin(a) * r;
            double vx = -Math.sin(a) * tang - Math.cos(a) * 0.03;
            double vz = Math.cos(a) * tang - Math.sin(a) * 0.03;
            if (water) {
                level.addParticle(random.nextBoolean() ? ParticleTypes.SPLASH : ParticleTypes.BUBBLE_POP,
                        x, getY() + 0.15, z, vx, 0.25, vz);
            } else if (lava) {
                level.addParticle(random.nextInt(4) == 0 ? ParticleTypes.LAVA : ParticleTypes.LARGE_SMOKE,
                        x, getY() + 0.15, z, vx * 0.5, 0.08, vz * 0.5);
            } else if (!ground.isAir() && ground.getRenderShape() != RenderShape.INVISIBLE) {
                level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground).setPos(below),
                        x, getY() + 0.1, z, vx, 0.12 + random.nextDouble() * 0.2, vz);
            }
        }

        // Smoke somewhere up the wall.
        if (random.nextFloat() < (0.35 + 0.25 * tier) * (1 - end)) {
            double t = random.nextDouble();
            double a = random.nextDouble() * Mth.TWO_PI;
            double r = radius(size, t);
            level.addParticle(ParticleTypes.WHITE_SMOKE, getX() + Math.cos(a) * r,
                    getY() + t * height(size), getZ() + Math.sin(a) * r,
                    -Math.sin(a) * 0.12, 0.04, Math.cos(a) * 0.12);
        }

        // The top tier throws up pillars of ground dust.
        if (tier == 2 && random.nextFloat() < 0.2f * (1 - end) && !water && !lava && !ground.isAir()
                && ground.getRenderShape() != RenderShape.INVISIBLE) {
            level.addParticle(new BlockParticleOption(ParticleTypes.DUST_PILLAR, ground).setPos(below),
                    getX() + (random.nextDouble() - 0.5) * foot * 3, getY() + 0.1,
                    getZ() + (random.nextDouble() - 0.5) * foot * 3, 0, 0.4, 0);
        }
    }
}
