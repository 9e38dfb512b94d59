/*
 * Casts a forward fan of ground patches that ignite as a crest sweeps outward, then burns enemies
 * standing on lit patches and consumes their protective magic into fuel. release builds a Field
 * with waveCells, keeps at most one per caster in FIELDS, and starts a task whose step callback
 * runs the crest, the periodic burns and the creep at fixed tick offsets until end retires the
 * field and stores its tallies in LAST. From tier 1 up, a recast spends fuel on a shape: fanned
 * blades, a curtain with its own task, or a sun that empties the field and can kindle new patches
 * where it bursts. At tier 2 a sneaking cast runs conflagration instead, a one-off sweep around
 * the caster that launches homing wisps back at enemy casters. All of this state is static and is
 * cleared when the server stops.
 */
package dev.arcana.magic.arts.emperor;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsBarriers;
import dev.arcana.magic.arts.ArtsBlast;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.explosionshot.ExplosionShotBlast;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.progression.AncientRuins;
import dev.arcana.magic.server.ArcanaTornado;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellVariants;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.shield.ShieldIndex;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * White Flame: a forward crescent of fire that spreads over the ground, burns enemies standing in it
 * and eats their magic. From tier 1 the eaten magic becomes fuel for shapes; at tier 2 a sneaking cast
 * releases a conflagration around the caster instead.
 */
@EventBusSubscriber(modid = "arcana")
public final class WhiteFlame {
    /**
     * Spell id used for the task owner, every hit, the recast registration and the catalog lookups
     * of variants.
     */
    public static final String SPELL = "arcana:white_flame";
    /**
     * Visual style id for every visual and shot made here; the part constants below pick which
     * piece of this style a visual draws, so their values must stay distinct.
     */
    public static final int STYLE = 305;

    public static final int FIELD = 0;      // the spreading field and its lingering burn
    public static final int WAVE = 1;       // the advancing crest
    public static final int FLARE = 2;      // magic eaten by the flame
    public static final int BLADE = 3;      // a thrown blade of white fire
    public static final int WALL = 4;       // the channelled curtain
    public static final int SUN = 5;        // the gathered sun, in flight
    public static final int BLAST = 6;      // the sun bursting
    public static final int WISP = 7;       // a wisp hunting a caster
    public static final int PYRE = 8;       // the conflagration
    public static final int BURN = 9;       // an entity left burning
    public static final int GATHER = 10;    // the field drawing into the sun

    /** Ticks for the crest to reach the frontier. */
    public static final int WAVE_TICKS = 24;

    /** Patch size, in blocks. */
    public static final double CELL = 2.0;
    /** Half-angle of the crest, in degrees. */
    public static final double HALF_ANGLE = 30.0;
    /** Azimuth sectors around the origin; each tracks its farthest kindled cell. */
    public static final int FRONTIER = 48;
    /**
     * Base of crest(mastery, tier), which returns exactly this value at mastery 0 and tier 0.
     */
    public static final double CREST = 8.0;

    /**
     * Matches the 12.0 half-width that Curtain.touches tests along the curtain's right axis.
     */
    public static final double WALL_HALF_WIDTH = 12.0;
    /**
     * The barrier wall's center is raised this far above the curtain base, so the wall spans from
     * the base up to twice this height.
     */
    public static final double WALL_HALF_HEIGHT = 5.0;
    /**
     * Distance in front of the caster, along the horizontal look direction, where a curtain is
     * placed.
     */
    public static final double WALL_AHEAD = 6.0;
    /**
     * Lifetime of a curtain's task; its visual lasts 20 ticks longer so it can fade.
     */
    public static final int WALL_TICKS = 200;

    /**
     * Radius of the conflagration sweep, compared squared for shots, walls, tornadoes, players and
     * summons; domes count if their center is within this plus their own radius.
     */
    public static final double PYRE_RANGE = 64.0;
    /**
     * A wisp is only sent when its target stands within this distance of the thing that was
     * burned.
     */
    public static final double WISP_RANGE = 80.0;

    /** How long an entity keeps burning after it last touched the flame. */
    public static final int AFTERBURN = 100;

    /** Ticks between gathering the field and loosing the sun. */
    public static final int GATHER_TICKS = 10;

    /**
     * Shared cap on patches for the initial wave, creep and ignite together.
     */
    static final int MAX_CELLS = 720;
    static final int BURN_EVERY = 40;
    /** The field spreads in waves this far apart, a few patches at a time. */
    static final int CREEP_EVERY = 40;
    /**
     * Largest number of new patches one creep wave may add.
     */
    static final int CREEP_STEP = 16;
    /**
     * Fade ticks for patch visuals when the field ends for any reason other than the caster
     * leaving, which uses 24.
     */
    static final int FADE = 50;
    /** Patches this close to the origin are taken whatever the arc. */
    static final double START = 2.2;
    /**
     * Largest height step between a wave patch and the inner neighbour it grew from, or the
     * caster's feet for the first ring.
     */
    static final double CLIMB = 3.0;
    /**
     * Creep uses this tighter step between a lit patch and the neighbouring column it spreads
     * into.
     */
    static final double CREEP_CLIMB = 2.0;
    /** Chance for a lit patch to spread in one wave. */
    static final double CREEP_CHANCE = 0.3;

    static final double SHOT_REACH = 4.0;
    /** Absorption burned away per contact. */
    static final float SHIELD_BURN = 12f;
    /** Magicules an aura costs its holder per contact. */
    static final float AURA_DRAIN = 25;
    /**
     * Amount ProtectionShields.absorb takes from a dome each time eatDomes finds a lit patch
     * touching it.
     */
    static final float DOME_DRAIN = 60;
    /**
     * strike multiplies damage against owned summons by this, and the full dealt amount is fed
     * back as fuel.
     */
    static final float SUMMON_FACTOR = 3f;
    /**
     * Flat damage of each curtain pulse, which does not scale with mastery or fuel.
     */
    static final float WALL_DAMAGE = 15;

    /** Knockback of the crest. */
    static final double THROW = 1.1;
    /**
     * Upward push of the crest, scaled by the same knockback-resistance factor as THROW.
     */
    static final double LIFT = 0.45;

    /** Fuel gained for each kind of magic eaten. */
    static final double FUEL_SHIELD = 1.0;
    /**
     * One contact that strips a status yields ten times the fuel of one point of absorption.
     */
    static final double FUEL_STATUS = 10.0;
    static final double FUEL_SHOT = 15.0;
    static final double FUEL_BARRIER = 25.0;
    static final double FUEL_DOME = 10.0;
    /**
     * Fuel per magicule burned directly from a player: taking 500 magicules yields 10 fuel.
     */
    static final double FUEL_MAGICULE = 0.02;
    /**
     * feed clamps fuel to this; the eaten total keeps growing past it.
     */
    static final double FUEL_CAP = 200.0;

    /** Fuel cost of a shape. */
    static final double SHAPE_COST = 20.0;
    /** Minimum ticks between two shapes. */
    static final int SHAPE_SPACING = 20;

    /**
     * Caps on wisps in one conflagration: per target caster, and across all casters together.
     */
    static final int WISPS_PER_CASTER = 12;
    static final int WISPS_MOST = 48;
    /**
     * Per-field flare budget; flare stops sending visuals after this many until the counter is
     * reset every 20 ticks.
     */
    static final int FLARES_PER_SECOND = 14;
    /**
     * A conflagration sends at most this many flares, however much it burned.
     */
    static final int PYRE_FLARES = 32;

    /**
     * Blades are fanned symmetrically: indices 0..4 are offset by (k - 2) times BLADE_FAN.
     */
    static final int BLADES = 5;
    static final double BLADE_SPEED = 2.2;
    static final double BLADE_RANGE = 48.0;
    static final double BLADE_FAN = Math.toRadians(9.0);
    static final double BLADE_RADIUS = 3.2;
    static final double SUN_SPEED = 1.3;
    static final double WISP_SPEED = 1.1;
    static final double WISP_TURN = 0.22;
    /**
     * Ticks a blade lives, chosen so it travels about BLADE_RANGE: ceil(48 / 2.2) = ceil(21.82) =
     * 22 ticks.
     */
    static final int BLADE_LIFE = (int) Math.ceil(BLADE_RANGE / BLADE_SPEED);
    static final int SUN_LIFE = 80;
    static final int WISP_LIFE = 120;

    /**
     * Status kinds that burnMagic strips from an entity standing in the fire, provided the
     * granting spell is consumable at this mastery.
     */
    static final Set<ArtsStatus.Kind> PROTECTIVE = EnumSet.of(ArtsStatus.Kind.WARD_ALL,
            ArtsStatus.Kind.WARD_SPELL, ArtsStatus.Kind.WARD_PHYSICAL, ArtsStatus.Kind.ABSORB,
            ArtsStatus.Kind.IMMUNE, ArtsStatus.Kind.SPELL_IMMUNE, ArtsStatus.Kind.DEATHLESS,
            ArtsStatus.Kind.STEADFAST, ArtsStatus.Kind.PURE, ArtsStatus.Kind.REGEN,
            ArtsStatus.Kind.THORNS);

    /**
     * Passive ids treated as auras; the field drains their holder per contact and the
     * conflagration ends them outright.
     */
    static final List<String> AURAS = List.of("arcana:deflecting_aura", "arcana:absorbing_aura");

    /**
     * Translation key for the message shown when an aura is ended by the flame.
     */
    static final String AURA_BURNED = "arcana.white_flame.aura_burned";

    /**
     * Flare colour when the maker is not a player or has a soul colour of zero.
     */
    public static final int WILD_MAGIC = 0xB9A8FF;

    // Neighbour offsets: the four sides first, then the diagonals.
    private static final int[] NX = {1, -1, 0, 0, 1, 1, -1, -1};
    /**
     * Creep uses only the first four entries (the sides); waveCells searches all eight for an
     * inner neighbour.
     */
    private static final int[] NZ = {0, 0, 1, -1, 1, -1, 1, -1};

    /**
     * Registered as an active art without a target; release is the cast handler.
     */
    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0.0, WhiteFlame::release);

    static { ArtsRecast.register(SPELL, WhiteFlame::recast); }

    /**
     * The common ores tag, so the sun's burst may break ore blocks as well as the listed ground.
     */
    private static final TagKey<Block> ORES =
            TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", "ores"));

    /**
     * At most one field per caster; release replaces the entry and end removes it only while it
     * still maps to the ending field, so an old field's ending cannot drop its replacement.
     */
    private static final Map<UUID, Field> FIELDS = new HashMap<>();

    /** Last field's terminal state per caster, for the testing surface. */
    private static final Map<UUID, Map<String, Object>> LAST = new HashMap<>();

    private WhiteFlame() {}

    /** How far the crest travels. */
    public static double reach(int mastery) { return 40 + 2 * mastery; }
    /** How long the field keeps burning after the crest. */
    public static int burnTicks(int mastery) { return 240 + 16 * mastery; }
    /** Damage of the crest. */
    public static float waveDamage(int mastery) { return 30 + 2 * mastery; }
    /** Damage per second of standing in the field. */
    public static float fieldDamage(int mastery) { return 10f + 0.6f * mastery; }
    /** Share of a player's maximum magicules burned per contact. */
    public static double magiculeBurn(int mastery) { return 0.03 + 0.002 * Math.clamp(mastery, 0, 10); }

    /**
     * Grows with mastery and tier; for example mastery 10 and tier 2 give 8.0 + 1.5 + 0.5 = 10.0.
     */
    public static double crest(int mastery, int tier) {
        return 8.0 + 0.15 * mastery + 0.25 * tier;
    }

    /**
     * Fuel is clamped to 0..100, so 50 fuel gives 1.5 and anything from 100 up to the 200 cap
     * gives 2.0.
     */
    public static double fuelBoost(double fuel) {
        return 1.0 + Math.clamp(fuel, 0.0, 100.0) / 100.0;
    }

    /**
     * Linear in fuel: 100 fuel gives 30 + 25 = 55 per blade hit.
     */
    public static float bladeDamage(double fuel) {
        return (float) (30.0 + fuel * 0.25);
    }

    /**
     * Linear in fuel: 100 fuel gives 60 + 30 = 90.
     */
    public static float sunDamage(double fuel) {
        return (float) (60.0 + fuel * 0.3);
    }

    /**
     * Radius grows 0.04 per fuel from 6 and reaches its 14 cap exactly at the 200 fuel cap.
     */
    public static float sunRadius(double fuel) {
        return (float) Math.min(14.0, 6.0 + fuel * 0.04);
    }

    /**
     * Returns a flat value; mastery does not change it.
     */
    public static float pyreDamage(int mastery) {
        return 40.0f;
    }

    /**
     * Returns a flat value; mastery does not change it.
     */
    public static float wispDamage(int mastery) {
        return 20.0f;
    }

    /**
     * Scales distance into the crest's travel time and clamps to the last tick: with reach 40, a
     * patch 20 away ignites at tick 12, and one at 40 gets 24, clamped to 23.
     */
    public static int waveDelay(double distance, double reach) {
        return Math.clamp((int) (WAVE_TICKS * distance / reach), 0, WAVE_TICKS - 1);
    }

    /**
     * Scales the hash of seed and shifted index by ten and truncates, so the same batch seed and
     * position always draw the same short delay.
     */
    public static int catchDelay(int seed, int i) {
        return (int) (ArtsBlast.hash(seed, i + 17) * 10);
    }

    /** Ground the sun's blast may break. */
    public static boolean natural(BlockState s) {
        // Used as the block filter for the sun's burst, so the blast only breaks these ground
        // blocks.
        return s.is(BlockTags.DIRT) || s.is(BlockTags.SAND) || s.is(BlockTags.BASE_STONE_OVERWORLD)
                || s.is(BlockTags.BASE_STONE_NETHER) || s.is(BlockTags.TERRACOTTA) || s.is(BlockTags.SNOW)
                || s.is(BlockTags.ICE) || s.is(Blocks.GRAVEL) || s.is(Blocks.CLAY) || s.is(Blocks.MUD)
                || s.is(Blocks.SANDSTONE) || s.is(Blocks.RED_SANDSTONE) || s.is(Blocks.CALCITE)
                || s.is(Blocks.DRIPSTONE_BLOCK) || s.is(ORES);
    }

    /** One patch of the field. {@code y} is the ground height at its center. */
    static final class Cell {
        /**
         * Grid indices, not block coordinates; center(x) gives the patch's world center.
         */
        final int x;
        final int z;
        /**
         * World height the patch stands at, read once when it was made.
         */
        final double y;
        /**
         * Stable flicker offset from phase(seed, x, z).
         */
        final int phase;
        /** When this patch ignites (game time). */
        long lit;

        Cell(int x, int z, double y, long lit, int phase) {
            this.x = x;
            this.z = z;
            this.y = y;
            this.lit = lit;
            this.phase = phase;
        }

        /**
         * World center of the patch along the grid axis.
         */
        double cx() { return center(x); }
        double cz() { return center(z); }
        Vec3 point() { return new Vec3(cx(), y, cz()); }
    }

    /** Tier 1 shape: a standing curtain of fire, backed by a barrier wall. */
    static final class Curtain {
        /**
         * Id of the curtain's live visual, finished when the curtain is lowered.
         */
        final UUID visual = UUID.randomUUID();
        /** Where it stands, and the way out from it. */
        final Vec3 base;
        /**
         * Horizontal unit vector the curtain faces.
         */
        final Vec3 normal;
        /**
         * Horizontal axis along the curtain's width.
         */
        final Vec3 right;
        /**
         * The barrier raised with the curtain; lowered together with it.
         */
        ArtsBarriers.Wall wall;
        /**
         * The curtain's own task, cancelled when a new curtain replaces it.
         */
        @Nullable ArtsTasks.Task task;
        /** Tallies for the debug state. */
        int burned;
        /**
         * Shots and threats the curtain stopped; counted both here and in the field tallies.
         */
        int stopped;

        Curtain(Vec3 base, Vec3 normal) {
            this.base = base;
            this.normal = normal;
            // Up crossed with a horizontal normal is horizontal and perpendicular to it, giving
            // the width axis.
            this.right = new Vec3(0, 1, 0).cross(normal).normalize();
        }

        /** Does a point lie within the curtain? */
        boolean touches(Vec3 at, double margin) {
            // Tests the offset from the base in the curtain's own frame: within 1.2 of the plane,
            // within 12 along the width, and from 1 below to 10.5 above the base; the margin
            // widens the first two but not the height.
            Vec3 d = at.subtract(base);
            return Math.abs(d.dot(normal)) <= 1.2 + margin
                    && Math.abs(d.dot(right)) <= 12.0 + margin
                    && d.y >= -1 && d.y <= 10.5;
        }
    }

    /** An entity left burning, with its visual. */
    static final class Burning {
        /**
         * Id of the burning visual attached to the entity, finished when its afterburn ends or the
         * field ends.
         */
        final UUID visual;
        /**
         * Game time the afterburn lasts until; keepBurning moves it forward on every contact.
         */
        long until;

        Burning(UUID visual, long until) {
            this.visual = visual;
            this.until = until;
        }
    }

    /** The burning field of one cast, with a bounding box for quick entity queries. */
    static final class Field {
        /**
         * Caster UUID, also the key of this field in FIELDS and LAST.
         */
        final UUID owner;
        final ServerLevel level;
        final Vec3 origin;
        final Vec3 facing;
        /**
         * Crest distance taken from mastery when the field is made.
         */
        final double reach;
        final int mastery;
        final int tier;
        /**
         * Cast seed, used for patch phases, batch seeds and the sun's shuffle.
         */
        final int seed;
        /**
         * Game time of the cast; patch ignition times and the task length are measured from here.
         */
        final long born;
        /**
         * End of the field: at mastery 0 this is born + 24 + 240, so 264 ticks after the cast.
         */
        final long until;

        /** Every patch of the field, keyed by grid. */
        final Map<Long, Cell> cells = new LinkedHashMap<>();
        /** Columns where spreading found no ground. */
        final Set<Long> refused = new HashSet<>();
        /** Visual ids of the sent patch batches. */
        final List<UUID> patches = new ArrayList<>();
        /** Entities already struck by the crest. */
        final Set<Integer> waveHit = new HashSet<>();
        /** Entities left burning, by entity id. */
        final Map<Integer, Burning> burning = new HashMap<>();

        /**
         * World bounds covering whole patches, starting inverted so the first add sets them;
         * eatDomes compares against them directly and box() grows them.
         */
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

        /** Fuel for the shapes, and the total of magic eaten. */
        double fuel;
        /**
         * Running total of all fuel-worthy magic, kept at every tier and never capped.
         */
        double eaten;
        /** When the fuel was last spent on a shape. */
        long lastShape = Long.MIN_VALUE / 2;

        /**
         * The field's task; stays null until release assigns it, and recast treats a null task as
         * no field.
         */
        @Nullable ArtsTasks.Task task;
        /**
         * The curtain currently standing, if any; lower clears it only when it is still this
         * curtain.
         */
        @Nullable Curtain curtain;

        // Tallies for the debug state.
        int flares;
        /**
         * Tallies below are only read by state for the debug map.
         */
        int waveHits;
        int burns;
        int afterburns;
        int shots;
        int walls;
        int domes;
        int tornadoes;
        int statuses;
        int auras;
        int aurasEnded;
        int crept;
        int blades;
        int curtains;
        int suns;
        int gathered;
        double shield;
        double auraMagicule;
        double magicule;
        double summonDamage;

        /**
         * Reads level and start time from the caster, so the field must be made on the server
         * thread for the caster's current level.
         */
        Field(ServerPlayer owner, Vec3 origin, Vec3 facing, int mastery, int tier, int seed) {
            this.owner = owner.getUUID();
            this.level = owner.serverLevel();
            this.origin = origin;
            this.facing = facing;
            this.reach = WhiteFlame.reach(mastery);
            this.mastery = mastery;
            this.tier = tier;
            this.seed = seed;
            this.born = level.getGameTime();
            this.until = born + WAVE_TICKS + burnTicks(mastery);
        }

        /**
         * Overwrites any patch with the same grid key; the bounds only ever grow until clear
         * resets them.
         */
        void add(Cell cell) {
            cells.put(key(cell.x, cell.z), cell);
            minX = Math.min(minX, cell.x * CELL); maxX = Math.max(maxX, cell.x * CELL + CELL);
            minZ = Math.min(minZ, cell.z * CELL); maxZ = Math.max(maxZ, cell.z * CELL + CELL);
            minY = Math.min(minY, cell.y); maxY = Math.max(maxY, cell.y);
        }

        /** Empties the field, as when it gathers into the sun. */
        void clear() {
            // Resets patches, refused columns and bounds, but leaves visuals, burning entities,
            // fuel and tallies for the caller to handle.
            cells.clear();
            refused.clear();
            minX = minZ = minY = Double.MAX_VALUE;
            maxX = maxZ = maxY = -Double.MAX_VALUE;
        }

        /**
         * With patches, spans 2 below the lowest patch and 4 above the highest, plus the growth;
         * with none, a zero-size box at the origin so entity queries find nothing.
         */
        AABB box(double grow) {
            if (cells.isEmpty())
                return new AABB(origin, origin);
            return new AABB(minX - grow, minY - 2 - grow, minZ - grow,
                    maxX + grow, maxY + 4 + grow, maxZ + grow);
        }

        /**
         * Counts patches whose ignition time has passed; recast refuses a sun when this is zero.
         */
        int lit(long now) {
            int n = 0;
            for (Cell c : cells.values())
                if (c.lit <= now) n++;
            return n;
        }
    }

    /**
     * Cell 3 maps to 3 * 2 + 1 = 7; cell -1 maps to -1.
     */
    static double center(int cell) { return cell * CELL + CELL / 2; }

    /**
     * Floors rather than truncates, so -0.5 maps to cell -1, not 0.
     */
    static int grid(double coordinate) { return Mth.floor(coordinate / CELL); }

    /**
     * Puts x in the high 32 bits and z in the low 32; masking z keeps a negative z from filling
     * the x bits, so x = 1, z = -1 gives 0x00000001FFFFFFFF.
     */
    static long key(int x, int z) { return (long) x << 32 | (z & 0xFFFFFFFFL); }

    /** The colour of a flare: the maker's soul colour, or the default. */
    static int colour(@Nullable Entity caster) {
        // A soul colour of zero counts as none; any other value keeps only its low 24 bits.
        if (caster instanceof ServerPlayer p) {
            int soul = MagicServer.INSTANCE.profile(p).soulColor;
            return soul == 0 ? WILD_MAGIC : soul & 0xFFFFFF;
        }
        return WILD_MAGIC;
    }

    // ---- release ----

    static void release(ServerPlayer p, ArtsCast c) {
        // A sneaking tier-2 cast runs the one-off conflagration and leaves any existing field
        // untouched.
        if (c.tier >= 2 && p.isShiftKeyDown()) {
            conflagration(p, c);
            return;
        }
        ServerLevel level = p.serverLevel();
        Vec3 look = p.getLookAngle();
        // The facing is flattened to the ground; looking straight up or down leaves too little
        // horizontal length, so the yaw alone gives the direction.
        Vec3 facing = new Vec3(look.x, 0, look.z);
        facing = facing.lengthSqr() < 1.0e-6 ? Vec3.directionFromRotation(0, p.getYRot()) : facing.normalize();

        // waveCells fills the new field's patches before anything is registered.
        Field field = new Field(p, p.position(), facing, c.mastery, c.tier, c.seed());
        List<Cell> fresh = waveCells(field);
        // Refusing here, before FIELDS is touched, leaves a previous field burning.
        if (fresh.isEmpty())
            throw Refusal.of("arcana.white_flame.no_ground");

        // The old field's task is cancelled before the new field takes its slot.
        Field old = FIELDS.get(p.getUUID());
        if (old != null)
            ArtsTasks.cancel(old.task);
        FIELDS.put(p.getUUID(), field);

        // Wave patches keep the ignition times waveDelay gave them.
        sendPatches(field, p, fresh, true);
        // The crest visual gets one frontier point per sector and lasts 18 ticks past the crest's
        // travel.
        ArtsVisuals.make(level, STYLE).part(WAVE).owner(p).power(field.mastery, field.tier)
                .at(field.origin).vector(facing).radius(field.reach).points(frontier(field, fresh))
                .seed(field.seed).duration(WAVE_TICKS + 18).send();

        ArtsTargets.sound(level, field.origin, SoundEvents.FIRECHARGE_USE, 3f, 0.45f);
        ArtsTargets.sound(level, field.origin, SoundEvents.BLAZE_SHOOT, 3f, 0.4f);
        ArtsTargets.sound(level, field.origin, SoundEvents.GENERIC_EXPLODE.value(), 2f, 0.55f);
        ArtsTargets.sound(level, field.origin.add(facing.scale(field.reach * 0.5)), SoundEvents.FIRE_AMBIENT, 4f, 0.5f);

        // The task runs for WAVE_TICKS plus the burn time; end runs for whatever reason it stops
        // and retires the field.
        field.task = ArtsTasks.start(p, SPELL, (int) (field.until - field.born),
                (task, caster, age) -> step(field, caster, age),
                (task, caster, reason) -> end(field, reason));
    }

    /**
     * Every patch of the forward arc, nearest first, each with the tick the advancing crest
     * reaches it. The ground is read once, here; each patch keeps its own height.
     */
    private static List<Cell> waveCells(Field field) {
        // A patch lies in the arc when the cosine of its angle from the facing is at least cos
        // 30°, about 0.866.
        double cosX = Math.cos(Math.toRadians(HALF_ANGLE));
        // Square search radius in cells, one extra so edge patches are covered: reach 40 gives 21.
        int r = (int) Math.ceil(field.reach / CELL) + 1;
        int cx = grid(field.origin.x);
        int cz = grid(field.origin.z);

        List<Candidate> candidates = new ArrayList<>();
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                double dx = center(x) - field.origin.x, dz = center(z) - field.origin.z;
                double distance = Math.sqrt(dx * dx + dz * dz);
                if (distance > field.reach)
                    continue;
                // Patches at the caster's feet are taken whatever the arc.
                if (distance <= START)
                {
                    candidates.add(new Candidate(x, z, distance));
                    continue;
                }
                // Dot product over distance is the cosine of the angle between the facing and the
                // patch offset, since the facing is a horizontal unit vector.
                if ((dx * field.facing.x + dz * field.facing.z) / distance < cosX)
                    continue;
                candidates.add(new Candidate(x, z, distance));
            }
        }
        // Nearest first, so every inner patch is already decided when an outer one looks for its
        // neighbour.
        candidates.sort(Comparator.comparingDouble(Candidate::d));

        // Grow outward from patches already standing, so the crest cannot stride over a gap.
        List<Cell> out = new ArrayList<>();
        for (Candidate c : candidates) {
            // Because of the sort, the cap keeps the nearest MAX_CELLS patches.
            if (out.size() >= MAX_CELLS)
                break;
            // The ground height is read relative to the nearest inner neighbour already kindled.
            double ref = field.origin.y;
            // Patches within START need no neighbour and read their height against the caster's
            // feet.
            if (c.d > START) {
                Cell inner = null;
                double best = c.d;
                // Takes, among the eight neighbours already accepted, the one nearest the origin
                // and strictly nearer than this candidate.
                for (int k = 0; k < 8; k++) {
                    Cell m = field.cells.get(key(c.x + NX[k], c.z + NZ[k]));
                    if (m == null) continue;
                    double md = Math.hypot(m.cx() - field.origin.x, m.cz() - field.origin.z);
                    if (md < best) { best = md; inner = m; }
                }
                // Without a nearer kindled neighbour the candidate is skipped, so patches beyond a
                // gap of missing ground or a steep step are never reached.
                if (inner == null)
                    continue;
                ref = inner.y;
            }
            // Height is searched near the reference, so the fire follows slopes step by step.
            double y = surface(field.level, center(c.x), center(c.z), ref);
            // NaN means no standing floor; a step above CLIMB is rejected, so an inner patch at 64
            // cannot reach ground found at 68.
            if (!Double.isNaN(y) && Math.abs(y - ref) <= CLIMB) {
                // Ignition time is the moment the crest reaches this distance.
                Cell cell = new Cell(c.x, c.z, y, field.born + waveDelay(c.d, field.reach), phase(field.seed, c.x, c.z));
                field.add(cell);
                out.add(cell);
            }
        }
        return out;
    }

    /**
     * Splits the 60° arc into FRONTIER sectors and keeps the farthest patch in each, giving the
     * crest visual its leading edge; a sector with no patch falls back to the origin.
     */
    private static List<Vec3> frontier(Field field, List<Cell> cells) {
        double half = Math.toRadians(HALF_ANGLE);
        // Sector width: 60° / 48 = 1.25°.
        double slice = 2 * half / FRONTIER;
        Cell[] far = new Cell[FRONTIER];
        double[] reach = new double[FRONTIER];
        for (Cell c : cells) {
            double dx = c.cx() - field.origin.x, dz = c.cz() - field.origin.z;
            double d = Math.hypot(dx, dz);
            // A patch at the origin has no defined angle, so it is left out.
            if (d < 1.0e-3)
                continue;
            // Signed angle from the facing, computed as atan2 of the cross and dot products in the
            // ground plane.
            double angle = Math.atan2(dz * field.facing.x - dx * field.facing.z, dx * field.facing.x + dz * field.facing.z);
            // A patch covers every sector its width spans.
            double span = Math.atan(1.2 / d);
            // Shifting by the half-angle maps -30° to sector 0; the loop clamps both ends to valid
            // sectors.
            int lo = (int) Math.floor((angle - span + half) / slice);
            int hi = (int) Math.floor((angle + span + half) / slice);
            for (int b = Math.max(0, lo); b <= Math.min(FRONTIER - 1, hi); b++)
                if (d > reach[b]) {
                    reach[b] = d;
                    far[b] = c;
                }
        }
        List<Vec3> out = new ArrayList<>(FRONTIER);
        for (Cell c : far)
            out.add(c == null ? field.origin : c.point());
        return out;
    }

    /**
     * Grid position and distance from the origin of a patch inside the arc.
     */
    private record Candidate(int x, int z, double d) {}

    /** A stable phase per patch, so its flicker does not jitter. */
    private static int phase(int seed, int x, int z) {
        // The hash depends only on the seed and grid position, so a patch gets the same phase
        // whenever it is made.
        return (int) (ArtsBlast.hash(seed + x * 73856093, z) * 40);
    }

    /**
     * The standing height of a column near {@code feetY}, or NaN where there is no dry,
     * solid floor with open space above it.
     */
    static double surface(ServerLevel level, double x, double z, double feetY) {
        // Columns in unloaded chunks count as no ground, so no block is read there.
        if (!level.hasChunk(Mth.floor(x) >> 4, Mth.floor(z) >> 4))
            return Double.NaN;
        // The candidate height comes from StarfallGarden.ground near feetY.
        double y = StarfallGarden.ground(level, x, z, feetY);
        BlockPos feet = BlockPos.containing(x, y, z);
        BlockState floor = level.getBlockState(feet.below());
        BlockState air = level.getBlockState(feet);
        // The floor must block motion and hold no fluid; the space above must hold no fluid and
        // must not block motion.
        if (!floor.blocksMotion() || !floor.getFluidState().isEmpty()
                || !air.getFluidState().isEmpty() || air.blocksMotion())
            return Double.NaN;
        // Partial floors lift the patch to the top of their collision shape, capped at one block:
        // a bottom slab under feet at 64 gives 63 + 0.5 = 63.5; an empty shape keeps the searched
        // height.
        var shape = floor.getCollisionShape(level, feet.below());
        return shape.isEmpty() ? y : feet.getY() - 1 + Math.min(1.0, shape.max(Direction.Axis.Y));
    }

    /**
     * Sends patches in bounded batches. Wave patches keep the ignition times the crest gave
     * them; later patches each draw a short delay, so a batch does not ignite in one pop.
     */
    private static void sendPatches(Field field, ServerPlayer caster, List<Cell> cells, boolean wave) {
        // Sends at most 64 patches per visual: 130 patches make three batches of 64, 64 and 2.
        long now = field.level.getGameTime();
        for (int from = 0; from < cells.size(); from += 64) {
            List<Cell> slice = cells.subList(from, Math.min(cells.size(), from + 64));
            // The count of batches already sent makes each batch seed distinct within the field.
            int seed = field.seed * 31 + (field.patches.size() + 1) * 7919;
            List<Vec3> points = new ArrayList<>(slice.size());
            for (int i = 0; i < slice.size(); i++) {
                Cell c = slice.get(i);
                // Crept and ignited patches overwrite their ignition time with a staggered delay
                // from now.
                if (!wave)
                    c.lit = now + catchDelay(seed, i);
                points.add(c.point());
            }
            UUID id = UUID.randomUUID();
            ArtsVisuals.make(field.level, STYLE).id(id).seed(seed).part(FIELD)
                    .owner(caster).power(field.mastery, field.tier)
                    .at(wave ? field.origin : points.getFirst())
                    .vector(wave ? field.facing : Vec3.ZERO).radius(wave ? field.reach : 0)
                    .points(points).duration((int) Math.max(20, field.until - now + 10)).live();
            // Batch ids are kept so end and sun can finish them.
            field.patches.add(id);
        }
    }

    // ---- the field, each tick ----

    private static boolean step(Field f, ServerPlayer den, int age) {
        // Runs on a fixed schedule of task age: the crest every tick through WAVE_TICKS, shots on
        // even ticks, walls and tornadoes at age 5, 15, 25..., burning and domes at 10, 30, 50...,
        // and creep at ages 60, 100, 140..., since age 20 still belongs to the crest.
        long now = f.level.getGameTime();

        if (age <= WAVE_TICKS)
            wave(f, den, now); // the crest

        // The per-second flare budget restarts here while this field is running.
        if (age % 20 == 0) // flare budget, per second
            f.flares = 0;

        if (age % 2 == 0)
            eatShots(f, den, now);

        if (age % 10 == 5) {
            eatWalls(f, den, now);
            eatTornadoes(f, den, now);
        }

        if (age % 20 == 10) {
            burn(f, den, now);
            eatDomes(f, den, now);
        }

        // After the crest, the field spreads at its edges.
        if (age > WAVE_TICKS && age % CREEP_EVERY == CREEP_EVERY / 2)
            creep(f, den, now);

        // Ambient crackle from a random patch.
        if (age % 23 == 0 && !f.cells.isEmpty()) {
            // Copies the patches so one can be picked by index.
            List<Cell> cells = List.copyOf(f.cells.values());
            Cell c = cells.get(f.level.random.nextInt(cells.size()));
            ArtsTargets.sound(f.level, c.point(), SoundEvents.FIRE_AMBIENT, 2.2f, 0.45f + f.level.random.nextFloat() * 0.2f);
        }
        // Always continues, so the task stops only by running out its duration or being cancelled.
        return true;
    }

    /** The lit patch under a point, if the point is within the given height band of it. */
    @Nullable
    static Cell at(Field f, double x, double y, double z, double below, double above, long now) {
        // Looks up the patch in the grid cell under the point; it counts only once lit and if the
        // point's height lies from below under to above over the patch.
        Cell c = f.cells.get(key(grid(x), grid(z)));
        return c != null && c.lit <= now && y >= c.y - below && y <= c.y + above ? c : null;
    }

    /** The lit patch under an entity's center or any corner of its feet. */
    @Nullable
    static Cell under(Field f, LivingEntity e, long now) {
        // Tries the entity's center first, then each corner of its feet, so an entity straddling a
        // patch edge is still caught.
        AABB box = e.getBoundingBox();
        Cell c = at(f, e.getX(), box.minY, e.getZ(), 1.0, 3.0, now);
        if (c != null)
            return c;
        double in = 0.05;
        // Bit 0 of k picks the min or max x corner and bit 1 the z corner, each pulled 0.05
        // inwards so a corner is not read from the neighbouring cell.
        for (int k = 0; k < 4; k++) {
            c = at(f, (k & 1) == 0 ? box.minX + in : box.maxX - in, box.minY,
                    (k & 2) == 0 ? box.minZ + in : box.maxZ - in, 1.0, 3.0, now);
            if (c != null)
                return c;
        }
        return null;
    }

    /**
     * Each enemy is struck by the crest at most once, when it stands on a patch the crest has
     * already lit.
     */
    private static void wave(Field f, ServerPlayer caster, long now) {
        float damage = waveDamage(f.mastery);
        for (LivingEntity e : f.level.getEntitiesOfClass(LivingEntity.class, f.box(1.0),
                other -> !f.waveHit.contains(other.getId()) && ArtsTargets.enemy(caster, other))) {
            Cell cell = under(f, e, now);
            if (cell == null)
                continue;
            // Marked before any effect, so an entity whose hit fails is not retried by the crest.
            f.waveHit.add(e.getId());
            // Magic is eaten unless a protection shield stands between the patch and the entity;
            // the damage is still attempted.
            if (!ProtectionShields.shelters(e, cell.point().add(0, 0.3, 0), caster))
                burnMagic(f, caster, e, cell.point());
            // A rejected hit skips knockback and the lasting burn.
            if (!ArtsTargets.hit(caster, SPELL, e, cell.point().add(0, 0.4, 0), damage, ArtsDamage.FLAME))
                continue;
            f.waveHits++;
            // Pushes horizontally away from the origin, or along the facing for an entity standing
            // on the origin itself.
            Vec3 away = new Vec3(e.getX() - f.origin.x, 0, e.getZ() - f.origin.z);
            away = away.lengthSqr() < 1.0e-6 ? f.facing : away.normalize();
            // Knockback resistance 0.4 leaves 0.6, giving a horizontal push of 0.66 and a lift of
            // 0.27.
            double resist = 1.0 - Math.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
            if (resist > 0) {
                e.push(away.x * THROW * resist, LIFT * resist, away.z * THROW * resist);
                // Marks the entity so its new velocity is sent to clients.
                e.hurtMarked = true;
            }
            // A crest hit also starts or extends the afterburn.
            keepBurning(f, caster, e, now);
        }
    }

    /**
     * Runs once a second: strikes enemies on lit patches, then strikes those who left but are
     * still within their afterburn.
     */
    private static void burn(Field f, ServerPlayer caster, long now) {
        // From tier 1 fuel boosts the damage: mastery 10 gives 16, and with 50 fuel 16 × 1.5 = 24.
        float damage = (float) (fieldDamage(f.mastery) * (f.tier >= 1 ? fuelBoost(f.fuel) : 1.0));
        // Entities struck on a patch this pulse, so the afterburn pass below does not strike them
        // again.
        Set<Integer> inside = new HashSet<>();
        for (LivingEntity e : f.level.getEntitiesOfClass(LivingEntity.class, f.box(1.0),
                other -> ArtsTargets.enemy(caster, other))) {
            Cell cell = under(f, e, now);
            if (cell == null)
                continue;
            Vec3 fire = cell.point().add(0, 0.3, 0);
            if (ProtectionShields.shelters(e, fire, caster))
                continue;
            // An entity only counts as inside once no shield shelters it.
            inside.add(e.getId());
            keepBurning(f, caster, e, now);
            // While a shield remains the flame only eats it.
            if (burnMagic(f, caster, e, cell.point()) || !strike(f, caster, e, fire, damage))
                continue;
            // Counts only strikes that landed after the flame found no absorption left.
            f.burns++;
        }
        // Those who left the field keep burning for a while.
        Iterator<Map.Entry<Integer, Burning>> it = f.burning.entrySet().iterator();
        // Removing through the iterator is what allows ending afterburns while walking the map.
        while (it.hasNext()) {
            Map.Entry<Integer, Burning> entry = it.next();
            Burning b = entry.getValue();
            Entity entity = f.level.getEntity(entry.getKey());
            // A living entity whose afterburn has not expired is struck at its center with the
            // same damage.
            if (entity instanceof LivingEntity e && e.isAlive() && now < b.until) {
                // Entities already struck inside the field this pulse are skipped without ending
                // their afterburn.
                if (inside.contains(entry.getKey()) || !strike(f, caster, e, e.getBoundingBox().getCenter(), damage))
                    continue;
                f.afterburns++;
                continue;
            }
            // Dead, missing or expired entries lose their visual and are dropped.
            ArtsVisuals.finish(b.visual, 14);
            it.remove();
        }
    }

    /** Summons take more damage, and what they lose feeds the flame. */
    private static boolean strike(Field f, ServerPlayer caster, LivingEntity e, Vec3 fire, float damage) {
        // Owned summons take triple damage: 16 becomes 48, and those 48 are recorded and fed as
        // fuel.
        boolean summon = SummonAction.owned(e);
        float dealt = summon ? damage * SUMMON_FACTOR : damage;
        if (!ArtsTargets.hit(caster, SPELL, e, fire, dealt, ArtsDamage.FLAME))
            return false;
        if (summon) {
            f.summonDamage += dealt;
            feed(f, dealt);
        }
        return true;
    }

    /**
     * Creates the burning visual once per entity, with a very long duration since burn or end
     * finish it; every contact pushes the end AFTERBURN ticks past now.
     */
    private static void keepBurning(Field f, ServerPlayer caster, LivingEntity e, long now) {
        Burning b = f.burning.get(e.getId());
        if (b == null) {
            UUID visual = UUID.randomUUID();
            ArtsVisuals.make(f.level, STYLE).id(visual).part(BURN).owner(caster).target(e).power(f.mastery, f.tier)
                    .at(e.position()).radius(Math.max(e.getBbWidth(), e.getBbHeight() * 0.5)).duration(72000).live();
            b = new Burning(visual, 0L);
            f.burning.put(e.getId(), b);
        }
        b.until = now + AFTERBURN;
    }

    /**
     * Eats the entity's magic: absorption, protective statuses, auras and magicules.
     * Returns whether absorption is still left.
     */
    static boolean burnMagic(Field f, ServerPlayer caster, LivingEntity e, Vec3 fire) {
        // Eats absorption, protective statuses, auras and a share of magicules in turn; any bite
        // sends one flare in the target's colour.
        boolean ate = false;
        float shield = e.getAbsorptionAmount();
        if (shield > 0) {
            // Takes at most SHIELD_BURN per contact: 20 absorption drops to 8 and the call returns
            // true.
            float taken = Math.min(shield, SHIELD_BURN);
            e.setAbsorptionAmount(shield - taken);
            f.shield += taken;
            feed(f, taken * FUEL_SHIELD);
            ate = true;
        }
        long now = f.level.getGameTime();
        // A protective status is removed only if unexpired, granted by a consumable spell, and
        // still present when read again.
        for (ArtsStatus.Status s : ArtsStatus.of(e)) {
            if (PROTECTIVE.contains(s.kind) && s.expires > now && consumable(f, s.spell)
                    && ArtsStatus.get(e, s.kind, s.spell) != null) {
                ArtsStatus.remove(e, s.kind, s.spell);
                f.statuses++;
                feed(f, FUEL_STATUS);
                ate = true;
            }
        }
        // Auras and magicules are only eaten from players.
        if (e instanceof ServerPlayer target) {
            MagicProfile profile = MagicServer.INSTANCE.profile(target);
            for (String aura : AURAS) {
                if (!profile.passives.contains(aura))
                    continue;
                // Each aura either costs its holder AURA_DRAIN magicules, fed as fuel, or is ended
                // if the holder cannot pay.
                if (ManaPool.spend(target, AURA_DRAIN)) {
                    f.auras++;
                    f.auraMagicule += AURA_DRAIN;
                    feed(f, AURA_DRAIN);
                } else {
                    MagicServer.INSTANCE.endPassiveWith(target, aura, false, ArcanaText.tr(AURA_BURNED));
                    f.aurasEnded++;
                }
                ate = true;
            }
            // Takes a share of the maximum, limited to what the player has: maximum 1000 at
            // mastery 5 takes 1000 × 0.04 = 40.
            double have = ManaPool.refresh(target);
            double take = Math.min(have, ManaPool.maximum(target) * magiculeBurn(f.mastery));
            // Less than one magicule, or an anti-mage target, leaves the pool untouched.
            if (take >= 1.0 && !AntiMagic.antiMage(target)) {
                ManaPool.set(target, have - take);
                f.magicule += take;
                feed(f, take * FUEL_MAGICULE);
                ate = true;
            }
        }
        if (ate)
            flare(f, caster, e.getBoundingBox().getCenter(), fire, 1.0, colour(e));
        // Read after the bite, so callers skip damage while any absorption remains.
        return e.getAbsorptionAmount() > 0;
    }

    /**
     * Uses the field's mastery for the rank cap.
     */
    static boolean consumable(Field f, String spell) {
        return consumable(f.mastery, spell);
    }

    /** Spells below Emperor rank are eaten; at mastery 10, anything below God rank. */
    static boolean consumable(int mastery, String spell) {
        // Spells missing from the catalog are always eaten.
        MagicCatalog.Spell entry = MagicCatalog.INSTANCE.spell(spell);
        if (entry == null)
            return true;
        // The comparison relies on the order of the rank enum: a spell is eaten when its rank
        // comes before the cap.
        MagicCatalog.Rank cap = mastery >= 10 ? MagicCatalog.Rank.GOD : MagicCatalog.Rank.EMPEROR;
        return entry.rank().ordinal() < cap.ordinal();
    }

    /**
     * The eaten total grows at every tier; fuel grows only from tier 1 and never past FUEL_CAP.
     */
    static void feed(Field f, double amount) {
        f.eaten += amount;
        if (f.tier >= 1)
            f.fuel = Math.min(FUEL_CAP, f.fuel + amount);
    }

    /**
     * Gathers shots by walking every player in the level and every spell; a shot is eaten when its
     * owner is an online enemy and it sits from 1 below to 4 above a lit patch.
     */
    private static void eatShots(Field f, ServerPlayer caster, long now) {
        if (ArtsShots.count() == 0 || f.cells.isEmpty())
            return;
        PlayerList players = f.level.getServer().getPlayerList();
        for (ServerPlayer player : f.level.players()) {
            for (Art art : ArtsSpells.all()) {
                if (!consumable(f, art.id()))
                    continue;
                for (ArtsShots.Shot shot : ArtsShots.of(player.getUUID(), art.id())) {
                    // Shots in other levels are skipped, since the grid lookup only means anything
                    // in this level.
                    if (shot.level != f.level)
                        continue;
                    ServerPlayer owner = players.getPlayer(shot.owner);
                    if (owner == null || !ArtsTargets.enemy(caster, owner))
                        continue;
                    Cell cell = at(f, shot.pos.x, shot.pos.y, shot.pos.z, 1.0, 4.0, now);
                    if (cell == null)
                        continue;
                    // Stopped as blocked, which ends the shot through ArtsShots.
                    ArtsShots.stop(shot, ArtsShots.Ending.BLOCKED);
                    f.shots++;
                    feed(f, FUEL_SHOT);
                    flare(f, caster, shot.pos, cell.point(), 0.8, colour(owner));
                }
            }
        }
    }

    /**
     * Breaks enemy walls of consumable spells whose center lies above a lit patch, within a band
     * sized by the wall's half height.
     */
    private static void eatWalls(Field f, ServerPlayer caster, long now) {
        if (ArtsBarriers.count() == 0 || f.cells.isEmpty())
            return;
        for (ServerPlayer player : f.level.players()) {
            if (!ArtsTargets.enemy(caster, player))
                continue;
            for (Art art : ArtsSpells.all()) {
                if (!consumable(f, art.id()))
                    continue;
                for (ArtsBarriers.Wall wall : ArtsBarriers.of(player.getUUID(), art.id())) {
                    if (wall.broken || wall.level != f.level)
                        continue;
                    Cell cell = at(f, wall.center.x, wall.center.y, wall.center.z, wall.halfHeight + 2.0,
                            wall.halfHeight + 3.0, now);
                    if (cell == null)
                        continue;
                    // Broken from the caster's side.
                    burnWall(wall, caster.position());
                    f.walls++;
                    feed(f, FUEL_BARRIER);
                    flare(f, caster, wall.center, cell.point(), 2.0, colour(player));
                }
            }
        }
    }

    /**
     * Marks the wall broken first, strikes it with a huge amount coming from the given point, then
     * lowers it.
     */
    private static void burnWall(ArtsBarriers.Wall wall, Vec3 from) {
        wall.broken = true;
        Vec3 toward = wall.center.subtract(from);
        // With the point at the wall's center there is no direction, so the strike comes from
        // above.
        wall.struck(1.0e6f, toward.lengthSqr() < 1.0e-6 ? new Vec3(0, -1, 0) : toward.normalize(), wall.center);
        ArtsBarriers.lower(wall);
    }

    /**
     * Blows out enemy tornadoes whose ended() is negative, found in the field box grown by 4 and
     * within 2 below to 8 above a lit patch.
     */
    private static void eatTornadoes(Field f, ServerPlayer caster, long now) {
        if (f.cells.isEmpty())
            return;
        for (ArcanaTornado tornado : f.level.getEntitiesOfClass(ArcanaTornado.class, f.box(4.0))) {
            if (tornado.ended() < 0L && tornado.getOwner() instanceof LivingEntity owner
                    && ArtsTargets.enemy(caster, owner)) {
                Cell cell = at(f, tornado.getX(), tornado.getY(), tornado.getZ(), 2.0, 8.0, now);
                if (cell == null)
                    continue;
                tornado.blowOut();
                f.tornadoes++;
                feed(f, FUEL_BARRIER);
                flare(f, caster, tornado.position().add(0, 2, 0), cell.point(), 2.0, colour(owner));
            }
        }
    }

    /**
     * Drains enemy domes, except ruin barriers, that reach a lit patch; a dome is skipped early
     * when its x or z extent misses the field bounds.
     */
    private static void eatDomes(Field f, ServerPlayer caster, long now) {
        ShieldIndex.Index index = ShieldIndex.of(f.level);
        if (index.isEmpty() || f.cells.isEmpty())
            return;
        PlayerList players = f.level.getServer().getPlayerList();
        for (ShieldIndex.Barrier b : index.all()) {
            if (AncientRuins.isBarrier(b))
                continue;
            ServerPlayer owner = players.getPlayer(b.owner());
            if (owner == null || !ArtsTargets.enemy(caster, owner)
                    || b.x() + b.radius() < f.minX || b.x() - b.radius() > f.maxX
                    || b.z() + b.radius() < f.minZ || b.z() - b.radius() > f.maxZ)
                continue;
            Vec3 center = new Vec3(b.x(), b.y(), b.z());
            Cell touching = null;
            // Squared reach of radius plus one: a radius-5 dome reaches patches whose raised point
            // is within 6, so 36 squared.
            double reach = (b.radius() + 1.0) * (b.radius() + 1.0);
            for (Cell c : f.cells.values()) {
                if (c.lit <= now && c.point().add(0, 1, 0).distanceToSqr(center) <= reach) {
                    touching = c;
                    break;
                }
            }
            if (touching == null)
                continue;
            Vec3 fire = touching.point().add(0, 1, 0);
            Vec3 out = fire.subtract(center);
            // Contact point on the dome's surface toward the patch, or the patch itself when it
            // sits at the dome's center.
            Vec3 contact = out.lengthSqr() < 1.0e-6 ? fire : center.add(out.normalize().scale(b.radius()));
            ProtectionShields.absorb(f.level, b, DOME_DRAIN, contact);
            f.domes++;
            feed(f, FUEL_DOME);
            flare(f, caster, contact, touching.point(), 1.6, colour(owner));
        }
    }

    /** Lit patches spread to free neighbouring columns, a few per wave. */
    private static void creep(Field f, ServerPlayer caster, long now) {
        // Stops when there are no patches, at the cap, or when the next wave would fall after the
        // field's end: with until at 300 and now at 270, 310 > 300 ends the creep.
        if (f.cells.isEmpty() || f.cells.size() >= MAX_CELLS || now + CREEP_EVERY > f.until)
            return;
        RandomSource random = f.level.random;
        List<Cell> edge = new ArrayList<>(f.cells.values());
        // The shuffle is seeded from the level's random source, so the edge order differs each
        // wave.
        Collections.shuffle(edge, new Random(random.nextLong()));
        List<Cell> fresh = new ArrayList<>();
        Set<Long> taken = new HashSet<>();
        for (Cell c : edge) {
            if (fresh.size() >= CREEP_STEP || f.cells.size() + fresh.size() >= MAX_CELLS)
                break;
            // Patches not yet lit, and about 70% of lit ones, sit out this wave.
            if (c.lit > now || random.nextFloat() > CREEP_CHANCE)
                continue;
            // Starts at a random side and tries the four sides in turn, taking the first column
            // that works.
            int side = random.nextInt(4);
            for (int k = 0; k < 4; k++) {
                int d = (side + k) % 4;
                int x = c.x + NX[d];
                int z = c.z + NZ[d];
                long key = key(x, z);
                // Skips columns already burning, already refused, or claimed earlier this wave.
                if (f.cells.containsKey(key) || f.refused.contains(key) || taken.contains(key))
                    continue;
                double y = surface(f.level, center(x), center(z), c.y);
                // The ignition time set here is replaced by sendPatches with a short staggered
                // delay.
                if (!Double.isNaN(y) && Math.abs(y - c.y) <= CREEP_CLIMB) {
                    fresh.add(new Cell(x, z, y, now, phase(f.seed, x, z)));
                    taken.add(key);
                    break;
                }
                // A column rejected from this patch, for no floor or too steep a step, is never
                // tried again until clear.
                f.refused.add(key);
            }
        }
        if (fresh.isEmpty())
            return;
        for (Cell c : fresh)
            f.add(c);
        f.crept += fresh.size();
        // Sent as later patches, so each draws its own catch delay.
        sendPatches(f, caster, fresh, false);
    }

    /**
     * Post-increment: flares 0 through 13 are sent, and later ones are dropped until the counter
     * is reset.
     */
    private static void flare(Field f, ServerPlayer caster, Vec3 at, Vec3 fire, double size, int colour) {
        if (f.flares++ >= FLARES_PER_SECOND)
            return;
        flare(f.level, caster, at, fire, size, f.mastery, f.tier, colour);
    }

    /**
     * Unpacks the 24-bit colour into 0..1 components and sends them as the visual's vector.
     */
    static void flare(ServerLevel level, ServerPlayer caster, Vec3 at, Vec3 fire, double size, int mastery, int tier,
            int colour) {
        Vec3 rgb = new Vec3((colour >> 16 & 0xFF) / 255.0, (colour >> 8 & 0xFF) / 255.0, (colour & 0xFF) / 255.0);
        ArtsVisuals.make(level, STYLE).part(FLARE).owner(caster).power(mastery, tier).at(at).vector(rgb)
                .points(List.of(fire)).radius(size).duration(30).seed(level.random.nextInt()).send();
        ArtsTargets.sound(level, at, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.9f, 1.4f + level.random.nextFloat() * 0.3f);
        ArtsTargets.sound(level, at, SoundEvents.FIRE_EXTINGUISH, 0.7f, 1.6f);
    }

    // ---- shapes (tier 1 and above) ----

    static boolean recast(ServerPlayer p) {
        // Returns false when the caster has no running field in its current level or the field is
        // below tier 1; otherwise returns true as handled.
        Field f = FIELDS.get(p.getUUID());
        if (f == null || f.task == null || f.level != p.serverLevel() || f.tier < 1)
            return false;
        long now = f.level.getGameTime();
        // Recasts too soon after a shape are swallowed: a shape at tick 1000 ignores recasts until
        // 1020.
        if (now - f.lastShape < SHAPE_SPACING)
            return true;
        // Refuses with the current fuel and the cost when the field cannot pay.
        if (f.fuel < SHAPE_COST)
            throw Refusal.of("arcana.white_flame.hungry", ArcanaText.num((int) f.fuel), ArcanaText.num((long) SHAPE_COST));
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(SPELL);
        MagicCatalog.Variant chosen = spell == null ? null
                : SpellVariants.chosen(MagicServer.INSTANCE.profile(p), spell);
        // The chosen spell variant names the shape; with none, blades are thrown.
        String shape = chosen == null ? "blades" : chosen.id();
        // A sun needs at least one lit patch to gather.
        if (shape.equals("blast") && f.lit(now) == 0)
            throw Refusal.of("arcana.white_flame.no_fire");
        // Shapes are sized by the fuel before the cost: 100 fuel throws 55-damage blades and
        // leaves 80.
        double fuel = f.fuel;
        f.fuel -= SHAPE_COST;
        f.lastShape = now;
        switch (shape) {
            case "wall" -> wall(f, p);
            case "blast" -> sun(f, p, fuel);
            default -> blades(f, p, fuel);
        }
        return true;
    }

    /** A fan of piercing blades. */
    private static void blades(Field f, ServerPlayer p, double fuel) {
        float damage = bladeDamage(fuel);
        Vec3 look = p.getLookAngle();
        Vec3 from = p.getEyePosition().add(0, -0.45, 0);
        int m = f.mastery;
        int t = f.tier;
        for (int k = 0; k < BLADES; k++) {
            // Offsets of -18°, -9°, 0°, 9° and 18° around the look direction.
            Vec3 dir = look.yRot((float) ((k - 2.0) * BLADE_FAN)).normalize();
            // Each blade starts 1.6 ahead of a point just below the eyes and may pierce up to 64
            // targets.
            ArtsShots.shot(p, SPELL, STYLE, BLADE, from.add(dir.scale(1.6)), dir.scale(BLADE_SPEED))
                    .radius(BLADE_RADIUS).life(BLADE_LIFE).pierce(64).threat(damage).power(m, t).fade(10)
                    .onHit((owner, shot, target, at) -> ArtsTargets.hit(owner, SPELL, target,
                            at.subtract(shot.vel.normalize()), damage, ArtsDamage.FLAME))
                    .onEnd((owner, shot, at, ending) -> {
                        // Only blades that hit terrain or were spent leave a white flare.
                        if (owner != null && (ending == ArtsShots.Ending.TERRAIN || ending == ArtsShots.Ending.SPENT))
                            flare(owner.serverLevel(), owner, at, at, 1.4, m, t, 0xFFFFFF);
                    }).launch();
        }
        f.blades++;
        ArtsTargets.sound(p, p.position(), SoundEvents.BLAZE_SHOOT, 2.4f, 1.1f);
        ArtsTargets.sound(p, p.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 2.2f, 0.6f);
        ArtsTargets.sound(p, p.position(), SoundEvents.FIRECHARGE_USE, 2.0f, 0.7f);
    }

    /** A curtain of fire ahead of the caster; only one stands at a time. */
    private static void wall(Field f, ServerPlayer p) {
        // The previous curtain's task is cancelled; its lower callback nulls f.curtain only while
        // it is still that curtain.
        if (f.curtain != null)
            ArtsTasks.cancel(f.curtain.task);
        Vec3 look = p.getLookAngle();
        Vec3 facing = new Vec3(look.x, 0, look.z);
        // Looking straight up or down falls back to the field's facing.
        facing = facing.lengthSqr() < 1.0e-6 ? f.facing : facing.normalize();
        Vec3 ahead = p.position().add(facing.scale(WALL_AHEAD));
        double y = surface(f.level, ahead.x, ahead.z, p.getY());
        // Without ground ahead, the curtain stands at the caster's height.
        Vec3 base = new Vec3(ahead.x, Double.isNaN(y) ? p.getY() : y, ahead.z);
        Curtain c = new Curtain(base, facing);
        // The barrier's callback counts what it stopped, feeds shot fuel and flares at the
        // curtain's base height.
        c.wall = ArtsBarriers.raise(p, SPELL, base.add(0, WALL_HALF_HEIGHT, 0), facing, WALL_HALF_WIDTH,
                WALL_HALF_HEIGHT, 1.0e9, (wall, threat, direction, hitAt) -> {
                    c.stopped++;
                    feed(f, FUEL_SHOT);
                    flare(f, p, hitAt, new Vec3(hitAt.x, c.base.y, hitAt.z), 1.1, WILD_MAGIC);
                });
        ArtsVisuals.make(f.level, STYLE).id(c.visual).part(WALL).owner(p).power(f.mastery, f.tier).at(base)
                .vector(facing).radius(WALL_HALF_WIDTH).duration(WALL_TICKS + 20).live();
        f.curtain = c;
        f.curtains++;
        // The curtain has its own task, so it can outlast the field that fed it.
        c.task = ArtsTasks.start(p, SPELL, WALL_TICKS, (task, caster, age) -> curtain(f, c, caster, age),
                (task, caster, reason) -> lower(f, c, reason));
        ArtsTargets.sound(f.level, base, SoundEvents.FIRECHARGE_USE, 3f, 0.5f);
        ArtsTargets.sound(f.level, base, SoundEvents.FIRE_AMBIENT, 3.5f, 0.45f);
        ArtsTargets.sound(f.level, base, SoundEvents.BLAZE_SHOOT, 2.5f, 0.5f);
    }

    /**
     * Blocks enemy shots touching the curtain every other tick and burns enemies in it every 20
     * ticks, at age 10, 30, 50...
     */
    private static boolean curtain(Field f, Curtain c, ServerPlayer caster, int age) {
        ServerLevel level = f.level;
        // Once the field is gone, the curtain keeps the flare budget itself.
        if (age % 20 == 0 && FIELDS.get(f.owner) != f)
            f.flares = 0;
        // Unlike eatShots, there is no rank check here: every enemy shot touching the curtain is
        // stopped.
        if (age % 2 == 0 && ArtsShots.count() > 0) {
            PlayerList players = level.getServer().getPlayerList();
            for (ServerPlayer player : level.players()) {
                for (Art art : ArtsSpells.all()) {
                    for (ArtsShots.Shot shot : ArtsShots.of(player.getUUID(), art.id())) {
                        ServerPlayer owner = players.getPlayer(shot.owner);
                        if (shot.level == level && owner != null && ArtsTargets.enemy(caster, owner)
                                && c.touches(shot.pos, 0.3)) {
                            ArtsShots.stop(shot, ArtsShots.Ending.BLOCKED);
                            c.stopped++;
                            f.shots++;
                            feed(f, FUEL_SHOT);
                            flare(f, caster, shot.pos, new Vec3(shot.pos.x, c.base.y, shot.pos.z), 0.8, colour(owner));
                        }
                    }
                }
            }
        }
        if (age % 20 == 10) {
            // Box reaching 13.5 each way horizontally and 11 up from the base; touches then
            // filters by the entity's half width.
            AABB box = new AABB(c.base, c.base).inflate(13.5, 0.0, 13.5).expandTowards(0.0, 11.0, 0.0);
            long now = level.getGameTime();
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                    other -> ArtsTargets.enemy(caster, other) && c.touches(other.position(), other.getBbWidth() / 2.0f))) {
                // Projects the entity onto the curtain's width axis at base height, giving where
                // it touches the fire.
                Vec3 along = c.base.add(c.right.scale(e.position().subtract(c.base).dot(c.right)));
                if (ProtectionShields.shelters(e, along.add(0, 1, 0), caster))
                    continue;
                // The afterburn is added only while the field is still running, since only the
                // field's burn pulses strike it.
                if (FIELDS.get(f.owner) == f)
                    keepBurning(f, caster, e, now);
                // As in the field, absorption is eaten first and no damage is dealt while any
                // remains.
                if (burnMagic(f, caster, e, along)
                        || !ArtsTargets.hit(caster, SPELL, e, along.add(0, 1, 0), WALL_DAMAGE, ArtsDamage.FLAME))
                    continue;
                c.burned++;
            }
        }
        if (age % 25 == 0)
            ArtsTargets.sound(level, c.base.add(0, 3, 0), SoundEvents.FIRE_AMBIENT, 2.4f,
                    0.5f + level.random.nextFloat() * 0.2f);
        return true;
    }

    /**
     * Fades quickly when the caster is gone, slowly otherwise.
     */
    private static void lower(Field f, Curtain c, ArtsTasks.Reason reason) {
        ArtsBarriers.lower(c.wall);
        ArtsVisuals.finish(c.visual, reason == ArtsTasks.Reason.CASTER_GONE ? 16 : 34);
        if (f.curtain == c)
            f.curtain = null;
        ArtsTargets.sound(f.level, c.base.add(0, 3, 0), SoundEvents.FIRE_EXTINGUISH, 2.0f, 0.6f);
    }

    /** The whole field gathers over the caster, then flies as a sun that bursts where it lands. */
    private static void sun(Field f, ServerPlayer p, double fuel) {
        // Damage and radius come from the fuel before the cost.
        float damage = sunDamage(fuel);
        float radius = sunRadius(fuel);
        long now = f.level.getGameTime();
        Vec3 gather = p.getEyePosition().add(0, 2.4, 0);
        List<Vec3> lit = new ArrayList<>();
        // Only lit patches are gathered, and at most 64 of them, picked by a shuffle seeded from
        // the field seed and time, are drawn.
        for (Cell c : f.cells.values())
            if (c.lit <= now)
                lit.add(c.point());
        Collections.shuffle(lit, new Random(f.seed + now));
        List<Vec3> sample = lit.subList(0, Math.min(64, lit.size()));
        ArtsVisuals.make(f.level, STYLE).part(GATHER).owner(p).power(f.mastery, f.tier).at(gather).radius(radius)
                .points(sample).seed(f.level.random.nextInt()).duration(24).send();
        // Every lit patch counts toward the tally, not just the sampled ones.
        f.gathered += lit.size();
        // Emptying the field stops the burn pulses and eating, but the task keeps running and
        // existing afterburns continue.
        f.clear();
        for (UUID id : f.patches)
            ArtsVisuals.finish(id, 10);
        f.patches.clear();
        ArtsTargets.sound(f.level, gather, SoundEvents.BEACON_POWER_SELECT, 2.5f, 0.5f);
        ArtsTargets.sound(f.level, gather, SoundEvents.FIRECHARGE_USE, 2.5f, 0.4f);
        int m = f.mastery;
        int t = f.tier;
        // The sun leaves GATHER_TICKS later from the caster's eyes at that moment; a caster gone
        // or dead by then launches nothing.
        ArtsTasks.later(p, SPELL, GATHER_TICKS, (task, caster, age) -> {
            if (caster != null && caster.isAlive()) {
                Vec3 look = caster.getLookAngle();
                Vec3 from = caster.getEyePosition().add(0, 2.4, 0).add(look.scale(0.6));
                ArtsShots.shot(caster, SPELL, STYLE, SUN, from, look.scale(SUN_SPEED).add(0, 0.06, 0))
                        .radius(1.2).gravity(0.02).life(SUN_LIFE).threat(damage).power(m, t).fade(4)
                        .onEnd((owner, shot, at, ending) -> {
                            // The burst follows terrain, spent or expired endings, so running out
                            // of life still bursts it.
                            if (owner != null && (ending == ArtsShots.Ending.TERRAIN || ending == ArtsShots.Ending.SPENT
                                    || ending == ArtsShots.Ending.EXPIRED))
                                burst(f, owner, at, damage, radius);
                        }).launch();
                ArtsTargets.sound(caster, caster.position(), SoundEvents.FIRECHARGE_USE, 2.4f, 0.6f);
                ArtsTargets.sound(caster, caster.position(), SoundEvents.BLAZE_SHOOT, 2.0f, 0.5f);
            }
            return false;
        });
        f.suns++;
    }

    private static void burst(Field f, ServerPlayer owner, Vec3 at, float damage, float radius) {
        // The blast runs with block breaking limited to natural ground.
        ExplosionShotBlast.only(WhiteFlame::natural,
                () -> ArtsBlast.blast(owner, at, damage, radius, f.tier, SPELL));
        ServerLevel level = owner.serverLevel();
        ArtsVisuals.make(level, STYLE).part(BLAST).owner(owner).power(f.mastery, f.tier).at(at).radius(radius)
                .duration(44).seed(level.random.nextInt()).send();
        ArtsTargets.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 5.0f, 0.6f);
        ArtsTargets.sound(level, at, SoundEvents.FIRECHARGE_USE, 3.0f, 0.45f);
        ArtsTargets.sound(level, at, SoundEvents.BEACON_DEACTIVATE, 3.0f, 0.6f);
        // The burst sets a new field alight if the cast's field is still active.
        if (FIELDS.get(owner.getUUID()) == f)
            ignite(f, owner, at, radius + 2.0f);
    }

    /**
     * Kindles a disc of new patches around the burst, skipping patches already there and stopping
     * at the cap: radius 12 searches 6 cells each way.
     */
    private static void ignite(Field f, ServerPlayer caster, Vec3 at, double radius) {
        List<Cell> fresh = new ArrayList<>();
        int r = (int) Math.ceil(radius / CELL);
        int gx = grid(at.x);
        int gz = grid(at.z);
        for (int x = gx - r; x <= gx + r; x++) {
            // The cap is tested in the inner loop, so filling up ends each remaining row at once.
            for (int z = gz - r; z <= gz + r && f.cells.size() + fresh.size() < MAX_CELLS; z++) {
                double dx = center(x) - at.x;
                double dz = center(z) - at.z;
                if (dx * dx + dz * dz > radius * radius || f.cells.containsKey(key(x, z)))
                    continue;
                double y = surface(f.level, center(x), center(z), at.y);
                if (!Double.isNaN(y) && Math.abs(y - at.y) <= radius + 1.0)
                    fresh.add(new Cell(x, z, y, 0L, phase(f.seed, x, z)));
            }
        }
        if (fresh.isEmpty())
            return;
        for (Cell c : fresh)
            f.add(c);
        f.crept += fresh.size();
        sendPatches(f, caster, fresh, false);
    }

    // ---- conflagration (tier 2, sneaking) ----

    /** Something burned away, with the caster behind it and the entity that was burned, if any. */
    private record Burned(Vec3 at, @Nullable UUID caster, @Nullable UUID source) {
        /**
         * For things burned with no entity to skip.
         */
        Burned(Vec3 at, @Nullable UUID caster) {
            this(at, caster, null);
        }
    }

    /**
     * Point 0.8 above the top of the box, where flares and wisps start.
     */
    private static Vec3 overHead(LivingEntity e) {
        AABB box = e.getBoundingBox();
        return new Vec3((box.minX + box.maxX) / 2, box.maxY + 0.8, (box.minZ + box.maxZ) / 2);
    }

    /**
     * Burns away every enemy shot, wall, dome, tornado and aura around the caster, scorches enemy
     * summons, and sends wisps back at the casters behind them.
     */
    private static void conflagration(ServerPlayer p, ArtsCast cast) {
        // Eats everything enemy within range in one pass, recording each burned thing with its
        // maker, then turns those records into flares and wisps and stores the counts in LAST.
        ServerLevel level = p.serverLevel();
        Vec3 center = p.position();
        int m = cast.mastery;
        int tier = cast.tier;
        // Squared range, 64 × 64 = 4096, for the distance checks.
        double range = PYRE_RANGE * PYRE_RANGE;
        PlayerList players = level.getServer().getPlayerList();
        List<Burned> burned = new ArrayList<>();
        int shots = 0;
        int walls = 0;
        int domes = 0;
        int tornadoes = 0;
        int auras = 0;
        int summons = 0;
        for (ServerPlayer player : level.players()) {
            for (Art art : ArtsSpells.all()) {
                // The rank cap applies to both the shots and the walls of a spell.
                if (!consumable(m, art.id()))
                    continue;
                for (ArtsShots.Shot shot : ArtsShots.of(player.getUUID(), art.id())) {
                    ServerPlayer owner = players.getPlayer(shot.owner);
                    // Shots are listed per player id but are judged by their own owner, who must
                    // be an online enemy.
                    if (shot.level == level && owner != null && ArtsTargets.enemy(p, owner)
                            && shot.pos.distanceToSqr(center) <= range) {
                        ArtsShots.stop(shot, ArtsShots.Ending.BLOCKED);
                        burned.add(new Burned(shot.pos, owner.getUUID()));
                        shots++;
                    }
                }
                // Walls are only taken from enemy players.
                if (!ArtsTargets.enemy(p, player))
                    continue;
                for (ArtsBarriers.Wall wall : ArtsBarriers.of(player.getUUID(), art.id())) {
                    if (!wall.broken && wall.level == level && wall.center.distanceToSqr(center) <= range) {
                        burnWall(wall, center);
                        burned.add(new Burned(wall.center, player.getUUID()));
                        walls++;
                    }
                }
            }
        }
        for (ShieldIndex.Barrier b : ShieldIndex.of(level).all()) {
            if (AncientRuins.isBarrier(b))
                continue;
            ServerPlayer owner = players.getPlayer(b.owner());
            Vec3 dome = new Vec3(b.x(), b.y(), b.z());
            // A dome counts when its center is within range plus its radius.
            if (owner != null && ArtsTargets.enemy(p, owner) && dome.distanceTo(center) <= PYRE_RANGE + b.radius()) {
                Vec3 toward = center.subtract(dome);
                Vec3 contact = toward.lengthSqr() < 1.0e-6 ? dome : dome.add(toward.normalize().scale(b.radius()));
                // Drains so much that the dome's whole strength is taken at the point facing the
                // caster.
                ProtectionShields.absorb(level, b, 1.0e6, contact);
                burned.add(new Burned(contact, owner.getUUID()));
                domes++;
            }
        }
        AABB reach = new AABB(center, center).inflate(PYRE_RANGE);
        for (ArcanaTornado tornado : level.getEntitiesOfClass(ArcanaTornado.class, reach)) {
            if (tornado.ended() < 0L && tornado.getOwner() instanceof LivingEntity owner
                    && ArtsTargets.enemy(p, owner) && tornado.distanceToSqr(center) <= range) {
                tornado.blowOut();
                burned.add(new Burned(tornado.position().add(0, 2, 0), owner.getUUID()));
                tornadoes++;
            }
        }
        // Auras of enemy players in range end outright, with no chance to pay.
        for (ServerPlayer player : level.players()) {
            if (!ArtsTargets.enemy(p, player) || player.distanceToSqr(center) > range)
                continue;
            MagicProfile profile = MagicServer.INSTANCE.profile(player);
            for (String aura : AURAS) {
                if (!profile.passives.contains(aura))
                    continue;
                MagicServer.INSTANCE.endPassiveWith(player, aura, false, ArcanaText.tr(AURA_BURNED));
                burned.add(new Burned(overHead(player), player.getUUID()));
                auras++;
            }
        }
        float scorch = pyreDamage(m);
        // Owned enemy summons are scorched; each hit records its owner as the maker and the summon
        // as the entity the wisp must skip.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, reach,
                other -> SummonAction.owned(other) && ArtsTargets.enemy(p, other) && other.distanceToSqr(center) <= range)) {
            Vec3 at = e.getBoundingBox().getCenter();
            if (!ArtsTargets.hit(p, SPELL, e, at.add(0, 1, 0), scorch, ArtsDamage.FLAME))
                continue;
            burned.add(new Burned(overHead(e), PartyService.ownerId(e), e.getUUID()));
            summons++;
        }
        // Wisps already granted per target caster.
        Map<UUID, Integer> per = new HashMap<>();
        int wisps = 0;
        int flares = 0;
        int i = 0;
        for (Burned b : burned) {
            i++;
            ServerPlayer maker = b.caster() == null ? null : players.getPlayer(b.caster());
            // Every burned thing gets a flare until PYRE_FLARES have been sent.
            if (flares < PYRE_FLARES) {
                flare(level, p, b.at(), b.at(), 1.6, m, tier, colour(maker));
                flares++;
            }
            // Things with no maker, and everything past WISPS_MOST, get no wisp.
            if (b.caster() == null || wisps >= WISPS_MOST)
                continue;
            ServerPlayer target = maker;
            // The per-caster count only grows once the other checks pass; the thirteenth wisp at
            // one caster fails the merge.
            if (target != null && target.level() == level && target.isAlive()
                    && target.distanceToSqr(b.at()) <= WISP_RANGE * WISP_RANGE && ArtsTargets.enemy(p, target)
                    && per.merge(target.getUUID(), 1, Integer::sum) <= WISPS_PER_CASTER) {
                wisps++;
                Vec3 from = b.at();
                UUID skip = b.source();
                // Each burned thing gets its own seed, and its wisp leaves 4 plus a hashed delay
                // of up to 12 ticks later.
                int seed = cast.seed() + i * 977;
                ArtsTasks.later(p, SPELL, 4 + (int) (ArtsBlast.hash(seed, 3) * 12.0), (task, caster, age) -> {
                    wisp(caster, from, target, skip, m, tier, seed);
                    return false;
                });
            }
        }
        ArtsVisuals.make(level, STYLE).part(PYRE).owner(p).power(m, tier).at(center).radius(PYRE_RANGE)
                .seed(cast.seed()).duration(60).send();
        ArtsTargets.sound(level, center, SoundEvents.GENERIC_EXPLODE.value(), 6.0f, 0.45f);
        ArtsTargets.sound(level, center, SoundEvents.FIRECHARGE_USE, 5.0f, 0.35f);
        ArtsTargets.sound(level, center, SoundEvents.BLAZE_SHOOT, 5.0f, 0.3f);
        ArtsTargets.sound(level, center, SoundEvents.BEACON_DEACTIVATE, 5.0f, 1.3f);
        // The conflagration's counts replace the caster's last stored state.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("phase", "conflagration");
        out.put("shots", shots);
        out.put("walls", walls);
        out.put("domes", domes);
        out.put("tornadoes", tornadoes);
        out.put("auras", auras);
        out.put("summons", summons);
        out.put("wisps", wisps);
        LAST.put(p.getUUID(), out);
    }

    /** A wisp that rises first, then turns and homes on its target. */
    private static void wisp(ServerPlayer p, Vec3 from, LivingEntity target, @Nullable UUID skip, int m, int tier,
            int seed) {
        // Nothing launches when the caster is gone, the target is dead, or they are in different
        // levels.
        if (p == null || !target.isAlive() || target.level() != p.level())
            return;
        float damage = wispDamage(m);
        // A hashed angle sets the wisp's sideways lean; the vector (0.5 cos a, 1, 0.5 sin a) rises
        // at about 63° once normalized.
        double a = ArtsBlast.hash(seed, 1) * Math.PI * 2.0;
        Vec3 out = new Vec3(Math.cos(a) * 0.5, 1.0, Math.sin(a) * 0.5).normalize().scale(WISP_SPEED);
        // The wisp climbs 8 plus a hashed 0..5 ticks before turning.
        int climb = 8 + (int) (ArtsBlast.hash(seed, 6) * 6.0);
        UUID quarry = target.getUUID();
        ArtsShots.Shot wisp = ArtsShots.shot(p, SPELL, STYLE, WISP, from, out).radius(0.7).life(WISP_LIFE)
                .threat(damage).power(m, tier).fade(12).onStep((owner, shot) -> {
                    // At the end of the climb, an unreflected wisp points straight at its living
                    // target and starts homing with WISP_TURN.
                    if (shot.age == climb && shot.reflections <= 0) {
                        Entity found = shot.level.getEntity(quarry);
                        if (found instanceof LivingEntity hunted && hunted.isAlive()) {
                            Vec3 toward = hunted.getBoundingBox().getCenter().subtract(shot.pos);
                            if (toward.lengthSqr() > 1.0e-4)
                                shot.vel = toward.normalize().scale(WISP_SPEED);
                            shot.homing = quarry;
                            shot.turn = WISP_TURN;
                            shot.changed();
                        }
                    }
                }).onHit((owner, shot, hit, at) -> ArtsTargets.hit(owner, SPELL, hit,
                        at.subtract(shot.vel.normalize()), damage, ArtsDamage.FLAME))
                .onEnd((owner, shot, at, ending) -> {
                    if (owner != null && (ending == ArtsShots.Ending.SPENT || ending == ArtsShots.Ending.TERRAIN))
                        flare(owner.serverLevel(), owner, at, at, 0.9, m, tier, 0xFFFFFF);
                });
        // The burned summon is put in the wisp's hit set before launch.
        if (skip != null)
            wisp.hit.add(skip);
        wisp.launch();
        ArtsTargets.sound(p.serverLevel(), from, SoundEvents.BLAZE_SHOOT, 1.1f,
                1.4f + (float) ArtsBlast.hash(seed, 4) * 0.3f);
        ArtsTargets.sound(p.serverLevel(), from, SoundEvents.PHANTOM_FLAP, 1.0f,
                0.7f + (float) ArtsBlast.hash(seed, 5) * 0.3f);
    }

    /**
     * Retires the field: drops its FIELDS entry if still mapped, fades its patches and burning
     * visuals, and stores its final state in LAST.
     */
    private static void end(Field f, ArtsTasks.Reason reason) {
        FIELDS.remove(f.owner, f);
        int fade = reason == ArtsTasks.Reason.CASTER_GONE ? 24 : FADE;
        for (UUID id : f.patches)
            ArtsVisuals.finish(id, fade);
        for (Burning b : f.burning.values())
            ArtsVisuals.finish(b.visual, 16);
        f.burning.clear();
        ArtsTargets.sound(f.level, f.origin.add(f.facing.scale(f.reach * 0.5)), SoundEvents.FIRE_EXTINGUISH, 3.0f,
                0.55f);
        LAST.put(f.owner, state(f, reason.name()));
    }

    /**
     * Clears both static maps when the server stops, through Guard.always.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        Guard.always("White Flame (cleanup)", () -> {
            FIELDS.clear();
            LAST.clear();
        });
    }

    /**
     * Snapshot of the field for the debug map; fuel and eaten are rounded to one decimal, so 37.46
     * becomes 37.5.
     */
    private static Map<String, Object> state(Field f, String phase) {
        long now = f.level.getGameTime();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("phase", phase);
        out.put("age", now - f.born);
        out.put("left", Math.max(0L, f.until - now));
        out.put("mastery", f.mastery);
        out.put("tier", f.tier);
        out.put("reach", f.reach);
        out.put("cells", f.cells.size());
        out.put("lit", f.lit(now));
        out.put("patches", f.patches.size());
        out.put("crept", f.crept);
        out.put("waveHits", f.waveHits);
        out.put("burns", f.burns);
        out.put("afterburns", f.afterburns);
        out.put("burning", f.burning.size());
        out.put("fuel", Math.round(f.fuel * 10.0) / 10.0);
        out.put("eaten", Math.round(f.eaten * 10.0) / 10.0);
        out.put("shield", f.shield);
        out.put("statuses", f.statuses);
        out.put("auraMagicule", f.auraMagicule);
        out.put("aurasEnded", f.aurasEnded);
        out.put("magicule", Math.round(f.magicule));
        out.put("shots", f.shots);
        out.put("walls", f.walls);
        out.put("domes", f.domes);
        out.put("tornadoes", f.tornadoes);
        out.put("summonDamage", f.summonDamage);
        out.put("shaped", Map.of("blades", f.blades, "walls", f.curtains, "suns", f.suns, "gathered", f.gathered));
        Curtain c = f.curtain;
        if (c != null)
            out.put("curtain", Map.of("at", List.of(c.base.x, c.base.y, c.base.z),
                    "stopped", c.stopped, "burned", c.burned));
        return out;
    }

    /**
     * Reports the running field's state if any, otherwise the last stored state; the phase reads
     * starting before the task exists, wave while its age is within WAVE_TICKS, and burning after.
     */
    public static Map<String, Object> debug(ServerPlayer p) {
        Field f = FIELDS.get(p.getUUID());
        Map<String, Object> last = LAST.get(p.getUUID());
        if (f == null)
            return last == null ? Map.of("burning", false) : Map.of("burning", false, "last", last);
        return Map.of("burning", true, "field",
                state(f, f.task == null ? "starting" : f.task.age() <= WAVE_TICKS ? "wave" : "burning"));
    }
}
