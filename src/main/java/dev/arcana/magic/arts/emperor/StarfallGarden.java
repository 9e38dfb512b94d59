package dev.arcana.magic.arts.emperor;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsBlast;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsTerrain;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellVariants;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Starfall Garden: seeds rain across a wide ring around the aimed point. Small seeds strike their spot and
 * sometimes sprout flora; great seeds fall as craters that each raise one plant. Grown plants work on a
 * rhythm by variant - thorn lashes, healing fruit, poison clouds, exploding pods, snaring roots or rising
 * walls - and at tier 2 the garden becomes one organism that strikes foes and mends allies inside it.
 * When it ends, the visuals fade and any walls crumble away.
 */
@EventBusSubscriber(modid = "arcana")
public final class StarfallGarden {

    public static final String SPELL = "arcana:starfall_garden";
    public static final int STYLE = 0x12E;

    // Visual parts. 0-8 shared garden effects; 16+k = an upright plant of variant kind k.
    public static final int GARDEN = 0;
    public static final int IMPACT = 1;
    public static final int LASH = 2;
    public static final int CLOUD = 3;
    public static final int SNARE = 4;
    public static final int POP = 5;
    public static final int FEED = 6;
    public static final int ORGANISM = 7;
    public static final int STRIKE = 8;
    public static final int PLANT = 16;

    /** The six variants, in part-offset order. */
    public static final List<String> KINDS = List.of("wild", "fruit", "poison", "pods", "roots", "walls");
    public static final int WILD = 0;
    public static final int FRUIT = 1;
    public static final int POISON = 2;
    public static final int PODS = 3;
    public static final int ROOTS = 4;
    public static final int WALLS = 5;

    /** Ticks over which seeds keep falling. */
    public static final int RAIN_TICKS = 80;
    /** Ticks a seed takes to fall from the canopy. */
    public static final int FALL_TICKS = 14;
    /** Tick at which the organism connects the garden. */
    public static final int ORGANISM_AT = 100;
    /** Ticks after the organism appears before it starts striking. */
    public static final int ORGANISM_GROW = 30;
    /** Ticks between pod-artillery shells of one plant. */
    public static final int POD_REGROW = 100;
    /** Height of the canopy the seeds drop from. */
    public static final double FALL_HEIGHT = 40;

    static final double RANGE = 48;
    /** Seed hit radius. */
    static final double SEED_REACH = 1.3;
    static final int WITHER_TICKS = 40;
    /** Ticks between a plant's work. */
    static final int LASH_EVERY = 30;
    static final int FRUIT_EVERY = 40;
    static final int CLOUD_EVERY = 40;
    static final int ROOT_EVERY = 60;
    static final int STRIKE_EVERY = 20;
    static final int ROOT_TICKS = 40;
    static final int POISON_TICKS = 80;
    static final int WALL_HEIGHT = 4;
    static final int REGEN_TICKS = 120;
    static final int REGEN_TOPUP = 20;
    static final double LASH_RANGE = 8;
    static final double FRUIT_RANGE = 7;
    static final double CLOUD_RADIUS = 5;
    static final double POD_RANGE = 4;
    static final double ROOT_RANGE = 9;
    static final double WALL_REACH = 4;
    static final double WALL_WIDTH = 7;
    static final float HEAL = 3;
    static final float ROOT_DAMAGE = 4;
    static final float POD_RADIUS = 3;

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.POINT, RANGE, StarfallGarden::check,
            StarfallGarden::release);

    /** Decorative flora for rained seeds on grassy ground, weighted by repetition; the great seeds set the real plants. */
    private static final BlockState[] FLORA = {
            Blocks.SHORT_GRASS.defaultBlockState(), Blocks.SHORT_GRASS.defaultBlockState(),
            Blocks.SHORT_GRASS.defaultBlockState(), Blocks.FERN.defaultBlockState(),
            Blocks.FERN.defaultBlockState(), Blocks.DANDELION.defaultBlockState(),
            Blocks.POPPY.defaultBlockState(), Blocks.AZURE_BLUET.defaultBlockState(),
            Blocks.OXEYE_DAISY.defaultBlockState(), Blocks.CORNFLOWER.defaultBlockState(),
            Blocks.ALLIUM.defaultBlockState(), Blocks.LILY_OF_THE_VALLEY.defaultBlockState()};

    /** Ground search reach under each landing column: real terrain is irregular, the seeds follow it down. */
    public static final int GROUND_REACH = 24;

    private StarfallGarden() {}

    public static double radius(int mastery) { return 18 + mastery; }

    /** Base 30s, +2s per mastery, +10s at tier 2. */
    public static int lifeTicks(int mastery, int tier) { return 20 * (30 + 2 * mastery + (tier >= 2 ? 10 : 0)); }

    public static int seedCount(int mastery) { return 120 + 12 * mastery; }

    public static int greatSeeds(int mastery) { return 10 + mastery; }

    public static float seedDamage(int mastery) { return 3 + 0.3f * mastery; }

    /** Every point of mastery widens a great seed's crater. */
    public static float craterRadius(int mastery) { return 1.8f + 0.08f * mastery; }

    public static float craterDamage(int mastery) { return 8 + 0.5f * mastery; }

    /**
     * Shrinks by 2 ticks per mastery; at mastery 20 this reaches 0 and beyond that it goes
     * negative, so plants grow on landing.
     */
    public static int growTicks(int mastery) { return 40 - 2 * mastery; }

    /** Standing height of a grown plant. */
    public static double plantHeight(int mastery) { return 9.0 + 0.5 * mastery; }

    public static float lashDamage(int mastery) { return 6 + 0.6f * mastery; }

    public static float podDamage(int mastery) { return 12 + mastery; }

    public static float strikeDamage(int mastery) { return 8 + 0.4f * mastery; }

    /**
     * Where seed {@code i} lands, relative to the center: seeds 0..greats-1 are great seeds, spread on a
     * golden-angle spiral over the ring, and the rest scatter across the whole disc. Pure, so the same seed
     * always gives the same landings.
     */
    public static Vec3 landing(int seed, int i, int mastery) {
        double r = radius(mastery);
        double turn = ArtsBlast.hash(seed, 7) * Math.PI * 2;
        int greats = greatSeeds(mastery);
        double angle;
        double dist;
        if (i < greats) {
            // 2.39996 radians is the golden angle, which spreads successive seeds evenly; the
            // small jitter keeps the spiral from looking machined.
            angle = i * 2.39996 + turn + (ArtsBlast.hash(seed, i + 40) - 0.5) * 0.3;
            // The square root spreads great seeds evenly by area rather than bunching them at the
            // center; the 0.86 keeps them inside the rim. For greats 10, seed 0 sits at about 0.32
            // of that span and seed 9 at about 0.98.
            dist = r * 0.86 * Math.sqrt((i + 1.2) / (greats + 0.6))
                    + (ArtsBlast.hash(seed, i + 80) - 0.5) * 1.4;
        } else {
            angle = i * 2.39996 + turn + (ArtsBlast.hash(seed, i + 200) - 0.5) * 0.5;
            // A square root of a uniform value gives an even density over the disc.
            dist = r * Math.sqrt(ArtsBlast.hash(seed, i + 600));
        }
        return new Vec3(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
    }

    /** The tick (offset into the rain) a seed falls on. */
    public static int landingTick(int seed, int i, int mastery) {
        int greats = greatSeeds(mastery);
        // Great seeds land on ticks 16..73, ordinary seeds on 14..79; all fall within RAIN_TICKS
        // (80), so rain() covers every seed.
        if (i < greats) return 16 + (int) (ArtsBlast.hash(seed, i + 900) * 58);
        return 14 + (int) (ArtsBlast.hash(seed, i + 300) * 66);
    }

    /** A plant's variation seed. Pure. */
    public static int plantSeed(int gardenSeed, int i) { return gardenSeed * 31 + (i + 1) * 7919; }

    /** The fixed horizontal lean of a plant (unit vector). */
    public static Vec3 bendDirection(int plantSeed) {
        double a = ArtsBlast.hash(plantSeed, 1) * Math.PI * 2;
        return new Vec3(Math.cos(a), 0, Math.sin(a));
    }

    /**
     * Where a point on a plant's stem sits relative to its base: {@code u} of the way up the grown height,
     * leaning along {@link #bendDirection} by a sine curve whose size scales with the height.
     */
    public static Vec3 stemOffset(int plantSeed, double height, double u) {
        // The lean is 7% to 17% of the plant's height, so taller plants bend further.
        double bend = height * (0.07 + 0.1 * ArtsBlast.hash(plantSeed, 2));
        double wave = 0.8 + 0.5 * ArtsBlast.hash(plantSeed, 3);
        return bendDirection(plantSeed).scale(bend * Math.sin(u * Math.PI * wave)).add(0, height * u, 0);
    }

    /** The pod's offset from a plant's base: low beside the stem, in a per-plant direction. */
    public static Vec3 podOffset(int plantSeed) {
        double a = ArtsBlast.hash(plantSeed, 21) * Math.PI * 2;
        return new Vec3(Math.cos(a) * 1.35, 0.55, Math.sin(a) * 1.35);
    }

    /**
     * The ground height at (x, z) nearest to {@code near}: searched outward up and down, then further down.
     * Returns {@code near} if the chunk is missing or no ground is found.
     */
    public static double ground(LevelReader level, double x, double z, double near) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        int y0 = Mth.floor(near);
        // An unloaded chunk would read as air, so the start height is kept instead of searching
        // it.
        if (!level.hasChunk(SectionPos.blockToSectionCoord(bx), SectionPos.blockToSectionCoord(bz))) return near;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Outward from the start so a nearly level area keeps its own height and only real relief moves the grounding.
        for (int d = 0; d <= GROUND_REACH; d++) {
            // Checking up before down at each distance means a tie prefers the higher surface.
            if (topAt(level, pos, bx, y0 + d, bz)) return y0 + d;
            if (d > 0 && topAt(level, pos, bx, y0 - d, bz)) return y0 - d;
        }
        // Reached only when no surface lies within GROUND_REACH either way.
        if (floor(level, pos.set(bx, y0, bz))) return near; // buried in solid ground: keep the start height
        // The deeper search is capped at 160 blocks below the start and at the world's floor.
        int bottom = Math.max(level.getMinBuildHeight(), y0 - 160);
        for (int y = y0 - GROUND_REACH - 1; y >= bottom; y--)
            if (floor(level, pos.set(bx, y, bz))) return y + 1;
        return near;
    }

    private static boolean topAt(BlockGetter level, BlockPos.MutableBlockPos pos, int x, int y, int z) {
        // A surface is a floor block with no floor block directly above it.
        return floor(level, pos.set(x, y - 1, z)) && !floor(level, pos.set(x, y, z));
    }

    /** Whether a state is things stand on: solid or liquid, and not foliage (treetops and eaves don't count). */
    public static boolean floor(BlockGetter level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        return (s.blocksMotion() || !s.getFluidState().isEmpty()) && !(s.getBlock() instanceof LeavesBlock);
    }

    /** One grown plant of the garden, with its own visual so it lives and dies alone. */
    static final class Plant {
        final int index;
        final int seed;
        final int landed;
        final UUID visual = UUID.randomUUID();
        Vec3 base;
        ArtsVisuals.Effect effect;
        boolean grown;
        int podReady;
        int wallRow = -1;
        /** The wall's ground columns, raised row by row. */
        List<BlockPos> wallColumns = List.of();

        Plant(int index, int seed, Vec3 base, int landed) {
            this.index = index;
            this.seed = seed;
            this.base = base;
            this.landed = landed;
        }
    }

    /** A single placed wall block, kept so the garden can crumble. */
    record Placed(ServerLevel level, BlockPos pos) {}

    /** One live garden: owned by its caster, driven by an ArtsTasks task. */
    static final class Garden {
        final UUID owner;
        final UUID visual = UUID.randomUUID();
        final ServerLevel level;
        final Vec3 center;
        final double radius;
        final double height;
        final int mastery;
        final int tier;
        final int seed;
        final int kind;
        final int life;
        final int grow;
        final int greats;
        final Vec3[] offsets;
        final int[] ticks;
        final List<Plant> plants = new ArrayList<>();
        /** Roots-variant snares: the game time until which each foe can't be snared again. */
        final Map<UUID, Long> rooted = new HashMap<>();
        final List<Placed> walls = new ArrayList<>();
        ArtsTasks.Task task;
        UUID organism;
        int seedsLanded;
        int sprouts;
        int blows;

        Garden(ServerPlayer owner, Vec3 center, int mastery, int tier, int seed, int kind) {
            this.owner = owner.getUUID();
            this.level = owner.serverLevel();
            this.center = center;
            this.mastery = mastery;
            this.tier = tier;
            this.seed = seed;
            this.kind = kind;
            this.radius = StarfallGarden.radius(mastery);
            this.height = StarfallGarden.plantHeight(mastery);
            this.life = StarfallGarden.lifeTicks(mastery, tier);
            this.grow = StarfallGarden.growTicks(mastery);
            this.greats = StarfallGarden.greatSeeds(mastery);
            int n = StarfallGarden.seedCount(mastery);
            this.offsets = new Vec3[n];
            this.ticks = new int[n];
            for (int i = 0; i < n; i++) {
                this.offsets[i] = StarfallGarden.landing(seed, i, mastery);
                this.ticks[i] = StarfallGarden.landingTick(seed, i, mastery);
            }
        }
    }

    /**
     * At most one garden per caster; replaced on a new cast and removed when the garden ends.
     */
    private static final Map<UUID, Garden> BY_OWNER = new HashMap<>();
    /** Wall blocks waiting to crumble, top-down, a few per tick. */
    private static final List<Placed> CRUMBLING = new ArrayList<>();

    static void check(ServerPlayer p, ArtsCast cast) {
        int kind = WILD;
        if (cast.tier >= 1) {
            MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(SPELL);
            MagicCatalog.Variant chosen = spell == null ? null
                    : SpellVariants.chosen(MagicServer.INSTANCE.profile(p), spell);
            // An unknown variant id gives indexOf -1, clamped to wild.
            if (chosen != null) kind = Math.max(0, KINDS.indexOf(chosen.id()));
        }
        cast.data.put("kind", kind);
    }

    static void release(ServerPlayer p, ArtsCast cast) {
        ServerLevel level = p.serverLevel();
        Garden old = BY_OWNER.get(p.getUUID());
        if (old != null) ArtsTasks.cancel(old.task); // a second cast replaces the first, never stacks
        // Pulled back slightly along the look so a point on a block face lands on the caster's
        // side of it.
        Vec3 aimed = cast.point == null ? p.position() : cast.point.subtract(p.getLookAngle().scale(0.15));
        Vec3 center = new Vec3(aimed.x, ground(level, aimed.x, aimed.z, aimed.y), aimed.z);
        int kind = cast.data.get("kind") instanceof Integer k ? k : WILD;
        // Below tier 1 the variant is always wild, whatever the cast data holds.
        Garden g = new Garden(p, center, cast.mastery, cast.tier, cast.seed(), cast.tier >= 1 ? kind : WILD);
        BY_OWNER.put(p.getUUID(), g);

        ArtsVisuals.make(level, STYLE).id(g.visual).part(GARDEN).owner(p).power(g.mastery, g.tier)
                .at(center).radius(g.radius).seed(g.seed).duration(g.life + 40).live();
        Vec3 sky = center.add(0, FALL_HEIGHT, 0);
        ArtsTargets.sound(level, sky, SoundEvents.BEACON_ACTIVATE, 5.0f, 0.6f);
        ArtsTargets.sound(level, center, SoundEvents.AMETHYST_BLOCK_CHIME, 4.0f, 0.5f);
        ArtsTargets.sound(level, center, SoundEvents.CHORUS_FLOWER_GROW, 4.0f, 0.6f);
        // The task runs for the garden's life; step returning true keeps it going until then.
        g.task = ArtsTasks.start(p, SPELL, g.life, (task, caster, age) -> step(g, caster, age),
                (task, caster, reason) -> end(g, reason));
    }

    private static boolean step(Garden g, ServerPlayer caster, int age) {
        if (age <= RAIN_TICKS) rain(g, caster, age);
        for (Plant plant : g.plants) tend(g, caster, plant, age);
        if (g.tier >= 2) organism(g, caster, age);
        // Every 100 ticks, snare cooldowns that have expired are dropped so the map doesn't grow
        // with every foe ever snared.
        if (age % 100 == 0) g.rooted.values().removeIf(until -> until < g.level.getGameTime());
        if (age % 50 == 25 && age > RAIN_TICKS)
            ArtsTargets.sound(g.level, g.center, SoundEvents.AMETHYST_BLOCK_CHIME, 2.0f,
                    0.5f + g.level.random.nextFloat() * 0.2f);
        return true;
    }

    /** Seeds falling on this tick strike their spot and sometimes sprout. Sounds are rationed: no seed storm. */
    private static void rain(Garden g, ServerPlayer caster, int age) {
        ServerLevel level = g.level;
        int sprouted = 0;
        boolean chime = false;
        float damage = seedDamage(g.mastery);
        for (int i = 0; i < g.ticks.length; i++) {
            // Linear scan of all seeds each rain tick; at mastery 0 that is 120 entries for each
            // of 80 ticks.
            if (g.ticks[i] != age) continue;
            double x = g.center.x + g.offsets[i].x;
            double z = g.center.z + g.offsets[i].z;
            // Each seed is grounded from the center's height, so seeds follow slopes across the
            // ring.
            Vec3 at = new Vec3(x, ground(level, x, z, g.center.y), z);
            g.seedsLanded++;
            if (i < g.greats) great(g, caster, i, at, age);
            else {
                for (LivingEntity e : ArtsTargets.enemies(caster, at, SEED_REACH, 4))
                    ArtsTargets.hit(caster, SPELL, e, at.add(0, 6, 0), damage, ArtsDamage.NATURE);
                // At most three sprouts per tick, and only about 55% of seeds try.
                if (sprouted < 3 && ArtsBlast.hash(g.seed, i + 1500) < 0.55
                        && sprout(caster, at, g.seed + i * 13)) {
                    sprouted++;
                    g.sprouts++;
                }
                // At most one seed per tick plays the landing sounds.
                if (!chime && ArtsBlast.hash(g.seed, i + 1700) < 0.4) {
                    chime = true;
                    ArtsTargets.sound(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f,
                            1.2f + level.random.nextFloat() * 0.6f);
                    ArtsTargets.sound(level, at, SoundEvents.GRASS_BREAK, 0.6f,
                            0.8f + level.random.nextFloat() * 0.3f);
                }
            }
        }
    }

    /** Plant a decorative flower if the blocks allow it; untouchable ground is left alone. */
    private static boolean sprout(ServerPlayer caster, Vec3 at, int seed) {
        ServerLevel level = caster.serverLevel();
        BlockPos pos = BlockPos.containing(at.x, at.y + 0.01, at.z);
        // Only an empty, loaded block can take a flower; anything already there stays.
        if (!level.isLoaded(pos) || !level.getBlockState(pos).isAir()) return false;
        BlockState ground = level.getBlockState(pos.below());
        BlockState flora;
        // The index is clamped because a hash of exactly 1.0 would otherwise run past the end of
        // the array.
        if (ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.PODZOL) || ground.is(Blocks.MOSS_BLOCK))
            flora = FLORA[Math.min(FLORA.length - 1, (int) (ArtsBlast.hash(seed, 17) * FLORA.length))];
        else if (ground.is(BlockTags.BASE_STONE_OVERWORLD) || ground.is(Blocks.COBBLESTONE) || ground.is(Blocks.MOSSY_COBBLESTONE))
            flora = Blocks.MOSS_CARPET.defaultBlockState();
        else return false;
        // setBlock flag 3 updates neighbours and sends the change to clients.
        if (!flora.canSurvive(level, pos) || !ArtsTargets.safeBlock(caster, pos)) return false;
        return level.setBlock(pos, flora, 3);
    }

    /** A great seed: a crater, and the plant it raises on the spot. */
    private static void great(Garden g, ServerPlayer caster, int i, Vec3 at, int age) {
        ServerLevel level = g.level;
        float r = craterRadius(g.mastery);
        ArtsBlast.blast(caster, at, craterDamage(g.mastery), r, g.tier, SPELL);
        ArtsVisuals.make(level, STYLE).part(IMPACT).owner(caster).power(g.mastery, g.tier)
                .at(at).radius(r).duration(40).seed(plantSeed(g.seed, i) + 5).send();
        ArtsTargets.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 3.2f, 0.55f + level.random.nextFloat() * 0.15f);
        ArtsTargets.sound(level, at, SoundEvents.ROOTED_DIRT_BREAK, 2.5f, 0.6f);
        ArtsTargets.sound(level, at, SoundEvents.AMETHYST_CLUSTER_BREAK, 2.0f, 0.7f + level.random.nextFloat() * 0.2f);

        // The base takes the lower of the two heights so a crater dug by the blast lowers the
        // plant into it.
        Vec3 base = new Vec3(at.x, Math.min(at.y, ground(level, at.x, at.z, at.y)), at.z);
        Plant plant = new Plant(i, plantSeed(g.seed, i), base, age);
        plant.effect = ArtsVisuals.make(level, STYLE).id(plant.visual).part(PLANT + g.kind).owner(caster)
                .power(g.mastery, g.tier).at(base).radius(g.height).seed(plant.seed)
                .duration(g.life - age + 40 + ORGANISM_GROW).live();
        g.plants.add(plant);
    }

    /** A standing plant's rhythm: grow out, then its kind's work on its beat. */
    private static void tend(Garden g, ServerPlayer caster, Plant plant, int age) {
        ServerLevel level = g.level;
        // Ticks since this plant's great seed landed; every growth and wall-row timing below
        // counts from it, not from the cast.
        int since = age - plant.landed;
        if (!plant.grown) {
            // Fires on exactly one tick, a third of the way through growth; with mastery 0, grow
            // is 40 and this is tick 13.
            if (since == g.grow / 3) {
                ArtsTargets.sound(level, plant.base, SoundEvents.BONE_MEAL_USE, 2.0f, 0.6f);
                ArtsTargets.sound(level, plant.base, SoundEvents.CHORUS_FLOWER_GROW, 2.2f, 0.5f + level.random.nextFloat() * 0.2f);
            }
            // Until grown the plant does no work, so nothing below runs during growth.
            if (since < g.grow) return;
            plant.grown = true;
            // Arms the pod the moment the plant is grown.
            plant.podReady = age;
            Vec3 head = plant.base.add(0, g.height, 0);
            ArtsTargets.sound(level, head, SoundEvents.AZALEA_LEAVES_PLACE, 2.5f, 0.5f);
            ArtsTargets.sound(level, head, SoundEvents.BIG_DRIPLEAF_TILT_UP, 2.0f, 0.55f);
            if (g.kind == WALLS) {
                prepareWall(g, plant);
                plant.wallRow = 0;
            }
        }
        // A per-plant offset of 0..599 ticks added to the age, so plants of one garden don't all
        // act on the same tick of their beat.
        int phase = (int) (ArtsBlast.hash(plant.seed, 3) * 600);
        switch (g.kind) {
            case FRUIT -> { if ((age + phase) % FRUIT_EVERY == 0) feed(g, caster, plant); }
            case POISON -> { if ((age + phase) % CLOUD_EVERY == 0) exhale(g, caster, plant); }
            // Checked every 5 ticks, but podReady gates the shot: a pod fires at once on growing,
            // then not again until POD_REGROW (100) ticks after its last burst.
            case PODS -> { if ((age + phase) % 5 == 0 && age >= plant.podReady) pod(g, caster, plant, age); }
            case ROOTS -> { if ((age + phase) % ROOT_EVERY == 0) snare(g, caster, plant); }
            case WALLS -> {
                // Rows rise one every 3 ticks after growth: row 0 at once, row 1 three ticks
                // later, up to WALL_HEIGHT rows; wallRow stays -1 for other kinds.
                if (plant.wallRow >= 0 && plant.wallRow < WALL_HEIGHT && since - g.grow >= plant.wallRow * 3)
                    raise(g, caster, plant, age);
            }
            default -> { if ((age + phase) % LASH_EVERY == 0) lash(g, caster, plant); }
        }
    }

    // Wild - thorn lash: the first foe in sight is struck and, unless a boss, pulled toward the plant.
    private static void lash(Garden g, ServerPlayer caster, Plant plant) {
        ServerLevel level = g.level;
        Vec3 from = plant.base.add(stemOffset(plant.seed, g.height, 0.62));
        LivingEntity target = null;
        // Line of sight from the upper stem, else from low on the plant.
        for (LivingEntity e : ArtsTargets.enemies(caster, plant.base.add(0, 1.5, 0), LASH_RANGE, 6)) {
            // Line of sight is tried from the upper stem first, then from low on the plant; the
            // first foe seen either way is taken.
            if (open(caster, from, e.getEyePosition()) || open(caster, plant.base.add(0, 1.2, 0), e.getEyePosition())) {
                target = e;
                break;
            }
        }
        if (target == null) return;
        Vec3 to = target.getBoundingBox().getCenter();
        // Pull only if the hit landed; bosses are struck but never moved.
        if (ArtsTargets.hit(caster, SPELL, target, from, lashDamage(g.mastery), ArtsDamage.NATURE) && !ArtsTargets.boss(target)) {
            // Knockback moves opposite to the given direction, so passing target minus plant pulls
            // the target toward the plant.
            target.knockback(0.9, target.getX() - plant.base.x, target.getZ() - plant.base.z);
            // Marks the entity so the new velocity is sent to clients.
            target.hurtMarked = true;
        }
        g.blows++;
        ArtsVisuals.make(level, STYLE).part(LASH).owner(caster).power(g.mastery, g.tier)
                .at(to).points(List.of(from, to)).duration(12).seed(plant.seed + g.blows * 131).send();
        ArtsTargets.sound(level, from, SoundEvents.PLAYER_ATTACK_SWEEP, 1.8f, 0.5f + level.random.nextFloat() * 0.15f);
        ArtsTargets.sound(level, to, SoundEvents.GRASS_BREAK, 1.4f, 0.6f);
    }

    private static boolean open(ServerPlayer caster, Vec3 from, Vec3 to) {
        return caster.serverLevel().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                caster)).getType() == HitResult.Type.MISS;
    }

    // Fruit - mend: allies in reach heal, and players are fed.
    private static void feed(Garden g, ServerPlayer caster, Plant plant) {
        List<LivingEntity> allies = ArtsTargets.allies(caster, plant.base.add(0, 1.0, 0), FRUIT_RANGE, true, 8);
        if (allies.isEmpty()) return;
        ArrayList<Vec3> points = new ArrayList<>();
        for (LivingEntity a : allies) {
            ArtsTargets.heal(caster, SPELL, a, HEAL);
            if (a instanceof ServerPlayer sp) nourish(sp, 2, 2.0f);
            points.add(a.position());
        }
        Vec3 fruit = plant.base.add(stemOffset(plant.seed, g.height, 0.45));
        ArtsVisuals.make(g.level, STYLE).part(FEED).owner(caster).power(g.mastery, g.tier)
                .at(fruit).radius(FRUIT_RANGE).points(points).duration(30)
                .seed(plant.seed + (int) g.level.getGameTime()).send();
        ArtsTargets.sound(g.level, fruit, SoundEvents.CAVE_VINES_PICK_BERRIES, 1.4f, 0.8f + g.level.random.nextFloat() * 0.2f);
        ArtsTargets.sound(g.level, fruit, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 1.4f);
    }

    /**
     * Feed a player directly, like eating: hunger points and saturation capped at the new hunger level.
     */
    static void nourish(ServerPlayer p, int food, float saturation) {
        FoodData data = p.getFoodData();
        // Hunger is capped at 20, the game's full bar.
        data.setFoodLevel(Math.min(20, data.getFoodLevel() + food));
        // Saturation is capped at the new hunger level, so it can never exceed food.
        data.setSaturation(Math.min(data.getFoodLevel(), data.getSaturationLevel() + saturation));
    }

    // Poison - spore cloud: a foe in range triggers an exhale that poisons and weakens everyone close by.
    private static void exhale(Garden g, ServerPlayer caster, Plant plant) {
        ServerLevel level = g.level;
        Vec3 at = plant.base.add(0, 1.5, 0);
        // Triggered by a foe within ROOT_RANGE (9), but the cloud itself only reaches CLOUD_RADIUS
        // (5).
        if (ArtsTargets.enemies(caster, at, ROOT_RANGE, 1).isEmpty()) return;
        for (LivingEntity e : ArtsTargets.enemies(caster, at, CLOUD_RADIUS, 24)) {
            // Amplifier 1 is Poison II for POISON_TICKS (4 s).
            e.addEffect(new MobEffectInstance(MobEffects.POISON, POISON_TICKS, 1), caster);
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, POISON_TICKS, 0), caster);
        }
        ArtsVisuals.make(level, STYLE).part(CLOUD).owner(caster).power(g.mastery, g.tier)
                .at(plant.base).radius(CLOUD_RADIUS)
                .points(List.of(plant.base.add(StarfallGarden.stemOffset(plant.seed, g.height, 0.82))))
                .duration(46).seed(plant.seed + (int) level.getGameTime()).send();
        ArtsTargets.sound(level, at, SoundEvents.FIRE_EXTINGUISH, 1.4f, 0.45f);
        ArtsTargets.sound(level, at, SoundEvents.PUFFER_FISH_BLOW_OUT, 1.6f, 0.55f);
    }

    // Pods - spore artillery: an armed pod bursts toward the nearest foe, then regrows.
    private static void pod(Garden g, ServerPlayer caster, Plant plant, int age) {
        ServerLevel level = g.level;
        Vec3 pod = plant.base.add(StarfallGarden.podOffset(plant.seed));
        List<LivingEntity> near = ArtsTargets.enemies(caster, pod, POD_RANGE, 1);
        if (near.isEmpty()) return;
        // The first enemy returned; with a limit of 1 that is the only one.
        Vec3 toward = near.getFirst().getBoundingBox().getCenter().subtract(pod);
        // Burst halfway to the foe.
        Vec3 at = pod.add(toward.scale(0.5));
        ArtsBlast.blast(caster, at, podDamage(g.mastery), POD_RADIUS, g.tier, SPELL);
        // The next shot waits POD_REGROW ticks from this one.
        plant.podReady = age + POD_REGROW;
        ArtsVisuals.make(level, STYLE).part(POP).owner(caster).power(g.mastery, g.tier)
                .at(pod).radius(POD_RADIUS).points(List.of(at)).duration(30).seed(plant.seed + age).send();
        ArtsTargets.sound(level, pod, SoundEvents.SLIME_BLOCK_BREAK, 2.0f, 0.5f);
        ArtsTargets.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 2.2f, 1.2f + level.random.nextFloat() * 0.2f);
        // If the ground under the plant was blasted away, drop its base down to the new floor.
        double floorY = ground(level, plant.base.x, plant.base.z, plant.base.y);
        double drop = 0.0;
        // A drop of half a block or less is ignored to avoid jitter.
        if (floorY < plant.base.y - 0.5) {
            drop = plant.base.y - floorY;
            plant.base = new Vec3(plant.base.x, floorY, plant.base.z);
        }
        // Push the new base, the plant's age in regrow periods and the drop to the plant's visual.
        ArtsVisuals.Effect e = plant.effect;
        // The second vector carries the plant's age in regrow periods and the drop distance; other
        // fields keep their values.
        plant.effect = e.with(e.phase(), plant.base,
                new Vec3((age - plant.landed) / (double) POD_REGROW, drop, 0), e.born(), e.duration(), e.points());
        if (ArtsVisuals.alive(plant.visual)) ArtsVisuals.update(plant.effect, level);
    }

    // Roots - snap traps: each foe near the plant is hurt and, unless a boss, rooted; then left alone for a while.
    private static void snare(Garden g, ServerPlayer caster, Plant plant) {
        ServerLevel level = g.level;
        long now = level.getGameTime();
        int sounds = 0;
        for (LivingEntity e : ArtsTargets.enemies(caster, plant.base.add(0, 1.0, 0), ROOT_RANGE, 12)) {
            // A foe snared within the last ROOT_EVERY ticks is skipped, so overlapping root plants
            // can't chain-root it.
            if (g.rooted.getOrDefault(e.getUUID(), 0L) > now) continue; // snared recently
            g.rooted.put(e.getUUID(), now + ROOT_EVERY);
            ArtsStatus.Status held = ArtsTargets.boss(e) ? null : ArtsStatus.apply(e, ArtsStatus.Kind.ROOT,
                    SPELL, caster.getUUID(), ROOT_TICKS, 1.0);
            ArtsTargets.hit(caster, SPELL, e, e.position(), ROOT_DAMAGE, ArtsDamage.NATURE);
            ArtsVisuals.Spec roots = ArtsVisuals.make(level, STYLE).part(SNARE).owner(caster).target(e)
                    .power(g.mastery, g.tier).at(e.position()).radius(Math.max(0.5, e.getBbWidth()))
                    .seed(plant.seed + e.getId() * 17 + (int) now);
            // A boss or a refused root still gets the damage above, with only a short visual.
            if (held == null || held.refused) roots.duration(16).send(); // not rooted: a brief visual only
            else if (held.visual == null || !ArtsVisuals.alive(held.visual))
                held.visual = roots.duration(ROOT_TICKS + 30).live().id();
            // Otherwise the live root already on them stays instead of stacking.
            if (sounds++ < 3) {
                ArtsTargets.sound(level, e.position(), SoundEvents.ROOTED_DIRT_BREAK, 1.6f, 0.6f + level.random.nextFloat() * 0.2f);
                ArtsTargets.sound(level, e.position(), SoundEvents.HANGING_ROOTS_BREAK, 1.4f, 0.5f);
            }
        }
    }

    // Walls: a curved wall of moss and roots grows out of the ground on the outer side of each plant, row by row.
    private static void prepareWall(Garden g, Plant plant) {
        Vec3 out = new Vec3(plant.base.x - g.center.x, 0, plant.base.z - g.center.z);
        // A plant within one block of the center has no clear outward direction, so a per-plant
        // random one is used.
        if (out.lengthSqr() < 1) {
            double a = ArtsBlast.hash(plant.seed, 31) * Math.PI * 2;
            out = new Vec3(Math.cos(a), 0, Math.sin(a));
        } else out = out.normalize();
        double facing = Math.atan2(out.z, out.x);
        // 1.75 radians, about 100 degrees, centered on the outward direction, sampled at 15 points
        // 4 blocks out.
        double arc = 1.75;
        // Insertion-ordered set: nearby samples can round to one block, and duplicates are dropped
        // while keeping the arc in order.
        LinkedHashSet<BlockPos> columns = new LinkedHashSet<>();
        for (int k = 0; k <= 14; k++) {
            double a = facing + (k / 14.0 - 0.5) * arc;
            double x = plant.base.x + Math.cos(a) * WALL_REACH;
            double z = plant.base.z + Math.sin(a) * WALL_REACH;
            double top = ground(g.level, x, z, plant.base.y);
            if (Math.abs(top - plant.base.y) > 5.0) continue; // never climb a cliff
            columns.add(BlockPos.containing(x, top, z));
        }
        plant.wallColumns = List.copyOf(columns);
    }

    private static void raise(Garden g, ServerPlayer caster, Plant plant, int age) {
        ServerLevel level = g.level;
        // Advances the row even if nothing is placed, so a blocked row is never retried.
        int row = plant.wallRow++;
        int n = plant.wallColumns.size();
        int placed = 0;
        for (int c = 0; c < n; c++) {
            // Taper the end columns to three rows.
            int h = (c == 0 || c == n - 1) ? WALL_HEIGHT - 1 : WALL_HEIGHT;
            if (row >= h) continue;
            BlockPos pos = plant.wallColumns.get(c).above(row);
            if (!level.isLoaded(pos)) continue;
            // Blocks are never placed inside a living entity.
            if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(pos)).isEmpty())
                continue; // someone stands here: skip this block
            BlockState original = level.getBlockState(pos);
            if (!replaceable(original)) continue;
            BlockState state = wallBlock(plant.seed, c, row, h);
            // Placed blocks last to the garden's end plus 80 ticks.
            if (!ArtsTerrain.place(caster, pos, state, g.life - age + 80, null, StarfallGarden::replaceable))
                continue;
            g.walls.add(new Placed(level, pos.immutable()));
            // A whisper of material as the row rises.
            if (placed++ % 2 == 0) level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    pos.getX() + 0.5, pos.getY() + 0.3, pos.getZ() + 0.5, 5, 0.3, 0.2, 0.3, 0.05);
        }
        if (placed > 0) {
            // n is at least 1 whenever placed is positive, so the middle column exists.
            BlockPos mid = plant.wallColumns.get(n / 2).above(row);
            Vec3 at = new Vec3(mid.getX() + 0.5, mid.getY(), mid.getZ() + 0.5);
            ArtsTargets.sound(level, at, row == 0 ? SoundEvents.MANGROVE_ROOTS_PLACE
                    : row + 1 >= WALL_HEIGHT ? SoundEvents.AZALEA_LEAVES_PLACE : SoundEvents.MOSS_PLACE,
                    1.8f, 0.6f + row * 0.1f);
            if (row == 0) ArtsTargets.sound(level, at, SoundEvents.ROOTED_DIRT_BREAK, 1.6f, 0.5f);
        }
    }

    private static boolean replaceable(BlockState s) {
        // Only air or replaceable blocks with no fluid and no block entity, so water and
        // containers are left alone.
        return s.isAir() || (s.canBeReplaced() && s.getFluidState().isEmpty() && !s.hasBlockEntity());
    }

    /** Grown wall: mostly roots at the base, mostly moss above. */
    private static BlockState wallBlock(int seed, int column, int row, int height) {
        double roll = ArtsBlast.hash(seed, column * 7 + row * 131 + 5);
        if (row == 0) return roll < 0.65 ? Blocks.MANGROVE_ROOTS.defaultBlockState() : Blocks.MOSS_BLOCK.defaultBlockState();
        if (row + 1 >= height) return roll < 0.55 ? Blocks.MOSS_BLOCK.defaultBlockState() : Blocks.MANGROVE_ROOTS.defaultBlockState();
        return roll < 0.7 ? Blocks.MOSS_BLOCK.defaultBlockState() : Blocks.MANGROVE_ROOTS.defaultBlockState();
    }

    // Tier 2 - organism: once the garden connects, on a beat it strikes every foe inside it and
    // mends, shields and feeds every ally inside it.
    private static void organism(Garden g, ServerPlayer caster, int age) {
        ServerLevel level = g.level;
        // Formed exactly at ORGANISM_AT and only if some great seed has already raised a plant.
        if (age == ORGANISM_AT && g.organism == null && !g.plants.isEmpty()) {
            g.organism = UUID.randomUUID();
            ArrayList<Vec3> bases = new ArrayList<>();
            for (Plant plant : g.plants) bases.add(plant.base);
            ArtsVisuals.make(level, STYLE).id(g.organism).part(ORGANISM).owner(caster).power(g.mastery, g.tier)
                    .at(g.center).radius(g.radius).seed(g.seed + 77).points(bases)
                    .duration(g.life - age + 60).live();
            ArtsTargets.sound(level, g.center, SoundEvents.CONDUIT_ACTIVATE, 4.0f, 0.6f);
            ArtsTargets.sound(level, g.center, SoundEvents.ROOTED_DIRT_BREAK, 4.0f, 0.45f);
        }
        // Strikes begin ORGANISM_GROW ticks after forming and repeat every STRIKE_EVERY ticks:
        // ticks 130, 150, 170 and on.
        if (g.organism == null || age < ORGANISM_AT + ORGANISM_GROW || (age - ORGANISM_AT) % STRIKE_EVERY != 0) return;
        double reach = g.radius + 4;
        float damage = strikeDamage(g.mastery);
        int sounds = 0;
        // The search box is wider than the garden; inside() then keeps only those within reach
        // horizontally and 16 blocks vertically.
        for (LivingEntity e : ArtsTargets.enemies(caster, g.center, reach + 12, 32)) {
            if (!inside(g, e.position(), reach)) continue;
            ArtsTargets.hit(caster, SPELL, e, e.position(), damage, ArtsDamage.NATURE);
            g.blows++;
            ArtsVisuals.make(level, STYLE).part(STRIKE).owner(caster).target(e)
                    .power(g.mastery, g.tier).at(e.position()).radius(Math.max(0.5, e.getBbWidth()))
                    .duration(20).seed(g.seed + g.blows * 97).send();
            if (sounds++ < 4)
                ArtsTargets.sound(level, e.position(), SoundEvents.ROOTED_DIRT_BREAK, 1.8f, 0.55f + level.random.nextFloat() * 0.2f);
        }
        for (LivingEntity a : ArtsTargets.allies(caster, g.center, reach + 12, true, 32)) {
            if (!inside(g, a.position(), reach)) continue;
            MobEffectInstance regen = a.getEffect(MobEffects.REGENERATION);
            // Regeneration is only refreshed when missing or nearly over, so it doesn't restart
            // its heal timer every strike.
            if (regen == null || regen.endsWithin(REGEN_TOPUP + 1))
                a.addEffect(new MobEffectInstance(MobEffects.REGENERATION, REGEN_TICKS, 0, true, true), caster);
            // Resistance for three strike beats, so it stays up while the ally remains inside.
            a.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, STRIKE_EVERY * 3, 0, true, true), caster);
            if (a instanceof ServerPlayer sp) nourish(sp, 1, 1.0f);
        }
        ArtsTargets.sound(level, g.center, SoundEvents.WARDEN_HEARTBEAT, 2.5f, 0.7f);
    }

    private static boolean inside(Garden g, Vec3 at, double reach) {
        double dx = at.x - g.center.x;
        double dz = at.z - g.center.z;
        return dx * dx + dz * dz <= reach * reach && Math.abs(at.y - g.center.y) < 16;
    }

    private static void end(Garden g, ArtsTasks.Reason reason) {
        // Removes only if this garden is still the one mapped, so ending a replaced garden leaves
        // the newer one in place.
        BY_OWNER.remove(g.owner, g);
        int fade = reason == ArtsTasks.Reason.CASTER_GONE ? 26 : 40;
        ArtsVisuals.finish(g.visual, fade);
        for (Plant plant : g.plants)
            ArtsVisuals.finish(plant.visual, fade + (int) (ArtsBlast.hash(plant.seed, 11) * 26));
        if (g.organism != null) ArtsVisuals.finish(g.organism, fade + 14);
        if (!g.walls.isEmpty()) {
            ArrayList<Placed> walls = new ArrayList<>(g.walls);
            // Sorted highest first so walls crumble top-down.
            walls.sort(Comparator.<Placed>comparingInt(b -> b.pos().getY()).reversed());
            CRUMBLING.addAll(walls);
            g.walls.clear();
        }
        ArtsTargets.sound(g.level, g.center, SoundEvents.BIG_DRIPLEAF_BREAK, 3.0f, 0.5f);
        ArtsTargets.sound(g.level, g.center, SoundEvents.AZALEA_LEAVES_BREAK, 3.0f, 0.45f);
        ArtsTargets.sound(g.level, g.center, SoundEvents.CHORUS_FLOWER_DEATH, 3.0f, 0.5f);
    }

    /** Walls crumble top-down, a few blocks per tick. */
    @SubscribeEvent
    public static void crumble(ServerTickEvent.Post event) {
        if (CRUMBLING.isEmpty()) return;
        Guard.run("Starfall Garden (walls)", () -> {
            // At most 12 blocks per server tick, shared across all gardens.
            for (int n = 0; n < 12 && !CRUMBLING.isEmpty(); n++) {
                Placed b = CRUMBLING.removeFirst();
                // Unloaded blocks are dropped from the queue, not retried.
                if (!b.level().isLoaded(b.pos())) continue;
                BlockState state = b.level().getBlockState(b.pos());
                if (!ArtsTerrain.restore(b.level(), b.pos())) continue;
                // Level event 2001 plays the block-break effect; only every other block shows it.
                if (n % 2 == 0) b.level().levelEvent(2001, b.pos(), Block.getId(state));
            }
        });
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Static state would otherwise carry stale levels into the next server in the same
        // process.
        Guard.always("Starfall Garden (cleanup)", () -> { BY_OWNER.clear(); CRUMBLING.clear(); });
    }

    /** Debug view: the caster's standing garden, as data. */
    public static Map<String, Object> debug(ServerPlayer p) {
        Garden g = BY_OWNER.get(p.getUUID());
        if (g == null) return Map.of("standing", false);
        return Map.of("standing", true, "kind", KINDS.get(g.kind), "radius", g.radius,
                "seeds", g.seedsLanded, "plants", g.plants.size(), "sprouts", g.sprouts,
                "blows", g.blows, "walls", g.walls.size(), "organism", g.organism != null);
    }
}
