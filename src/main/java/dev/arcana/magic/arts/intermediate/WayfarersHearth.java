package dev.arcana.magic.arts.intermediate;

import com.mojang.datafixers.util.Either;
import com.mojang.math.Transformation;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsTerrain;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.beginner.BeginnerTargets;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Brightness;
import net.minecraft.util.Mth;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Wayfarer's Hearth: plants a fire ringed by rising stones that feeds, heals and
 * thaws allies inside and flares at enemies. From tier 1 the fire can be used to
 * rest or, sneaking, to bind a respawn; from tier 2 it banks into an ember that
 * follows the caster once they walk away, and a recast replants it.
 */
@EventBusSubscriber(modid = "arcana")
public final class WayfarersHearth {
    public static final String SPELL = "arcana:wayfarers_hearth";

    public static final int STYLE = 603;

    static final String FEATURE = "Arcana Arts: Wayfarers Hearth";

    // Effect part ids.
    public static final int HEARTH = 0;
    public static final int FLARE = 1;
    public static final int COMFORT = 2;
    public static final int BIND = 3;
    public static final int RELEASE = 4;
    public static final int BANK = 5;
    public static final int EMBER = 6;
    public static final int REPLANT = 7;

    public static final int BURN_BASE = 120, BURN_FULL = 240; // seconds
    public static final double RING_BASE = 6.0, RING_FULL = 9.0;
    public static final int STONES = 8, PILLAR = 4;
    public static final int HUNGER = 1, HUNGER_SECONDS = 4;
    public static final int HEAL_SECONDS_BASE = 3, HEAL_SECONDS_FULL = 2;
    public static final float HEAL = 1f;
    public static final int FLARE_SECONDS = 1, UNDEAD_SECONDS = 3;
    public static final float FLARE_BASE = 2f, FLARE_FULL = 4f;
    public static final double THROW = 4.0;
    public static final int SINK_SECONDS = 3, SINK_TICKS = 60;
    public static final int COST_BASE = 25, COST_FULL = 20;
    public static final int MASTER_COST = 35, MAX_COST = 50;
    public static final int COOLDOWN_SECONDS = 60;

    public static final int REST_TICKS = 60, USE_COOLDOWN = 10;
    public static final double MONSTER_REACH = 8.0, MONSTER_HEIGHT = 5.0;
    public static final double BANK_DISTANCE = 16.0, EMBER_REACH = 6.0, HALF = 0.5;

    /** Mana a replant costs. */
    public static final int REPLANT_COST = 10;

    /** Cast range. */
    public static final double RANGE = 16.0;
    /** How far below and above the center the ring reaches. */
    public static final double BELOW = 2.0, ABOVE = 7.0;

    public static final int LAND = 6, RING_REACH = 3;
    public static final int RUN_TICKS = 8, RISE_JITTER = 2, RISE_UP = 4, SETTLE = 2, FLARE_UP = 17, RAISE_DONE = 21;
    public static final int FIRST_FLARE = 40;

    public static final double RUN_LEAD = 0.35;
    public static final float OVERSHOOT = 0.22f;
    public static final int SINK_SPREAD = 26, SINK_MOVE = 22, RETRACT = 6;
    // Light levels, and the stepped dimming after the fire goes out, as tick offsets.
    static final int LIGHT_LOW = 7, LIGHT_FULL = 15, LIGHT_OUT = 32;
    static final int[] LIGHT_STEPS = { 8, 16, 24 };
    static final int[] LIGHT_LEVELS = { 11, 7, 3 };

    public static final int BANK_TRAVEL = 12, BANK_GRACE = 60;
    public static final double BANK_MARGIN = 2.0;
    public static final int FLARE_TICKS = 16, COMFORT_TICKS = 26, BIND_TICKS = 40, RELEASE_TICKS = 30;
    public static final int BANK_TICKS = 20, REPLANT_TICKS = 14, GUTTER_TICKS = 24, HANDOVER_TICKS = 2;
    /** Size of the hearth's use box. */
    public static final float USE_WIDTH = 1f, USE_HEIGHT = 1.2f;
    /** Distances ahead of the player tried for a replant, in order. */
    static final double[] AHEAD = { 2.5, 2.0, 3.0, 1.5 };
    /** Block displays are drawn a hair larger than a block. */
    static final float DISPLAY_SCALE = 1.002f;
    /** Extra ticks placed blocks are kept past the remaining burn. */
    static final int LINGER = 200;
    /** Ticks a thrown enemy is meant to be airborne. */
    public static final int THROW_AIRTIME = 12;

    static final double THROW_LIFT = 0.42;

    // Horizontal launch speed whose per-tick moves, slowed by vanilla drag,
    // add up to THROW blocks over the airtime.
    static final double THROW_SPEED = THROW / (1.0 + 0.546 *
            (1.0 - Math.pow(0.91, THROW_AIRTIME - 1)) / 0.09);

    static final int SHOWN = 16;

    static final String TAG = "arcana_wayfarers_hearth";

    static final String NO_GROUND = "arcana.wayfarers_hearth.no_ground";
    static final String NOT_YOURS = "arcana.wayfarers_hearth.not_yours";
    static final String NO_REPLANT_GROUND = "arcana.wayfarers_hearth.no_replant_ground";
    static final String NO_REPLANT_MAGIC = "arcana.wayfarers_hearth.no_replant_magic";
    static final String NOT_SHARED = "arcana.wayfarers_hearth.not_shared";
    static final String NO_ROOM = "arcana.wayfarers_hearth.no_room";
    static final String COME_IN = "arcana.wayfarers_hearth.come_in";
    static final String RESTED = "arcana.wayfarers_hearth.rested";
    static final String NO_BIND_HERE = "arcana.wayfarers_hearth.no_bind_here";
    static final String NO_SPOT = "arcana.wayfarers_hearth.no_spot";
    static final String ALREADY = "arcana.wayfarers_hearth.already";
    static final String BOUND_BED = "arcana.wayfarers_hearth.bound_bed";
    static final String BOUND_ANCHOR = "arcana.wayfarers_hearth.bound_anchor";
    static final String GONE_OUT = "arcana.wayfarers_hearth.gone_out";
    static final String GUTTERED = "arcana.wayfarers_hearth.guttered";
    static final String LEFT = "arcana.wayfarers_hearth.left";
    static final String SPENT = "arcana.wayfarers_hearth.spent";
    static final String SUSPENDED = "arcana.wayfarers_hearth.suspended";
    static final String REBOUND = "arcana.wayfarers_hearth.rebound";
    static final String BANKED = "arcana.wayfarers_hearth.banked";
    static final String WOKEN = "arcana.wayfarers_hearth.woken";
    static final String STALE = "arcana.wayfarers_hearth.stale";

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.SURFACE, RANGE,
            WayfarersHearth::check, WayfarersHearth::release);

    static {
        ArtsRecast.register(SPELL, WayfarersHearth::recast);
    }

    private WayfarersHearth() {}

    // Mastery scaling.

    private static int practice(int mastery) {
        // Every mastery-scaled value clamps through here, so mastery above 10 or below 0 gives the
        // same numbers as 10 or 0.
        return Math.clamp(mastery, 0, 10);
    }

    public static double ringRadius(int mastery) {
        // Linear from 6 blocks at mastery 0 to 9 blocks at mastery 10. Mastery 5 gives 7.5.
        // Mastery outside 0..10 is clamped first.
        return RING_BASE + (RING_FULL - RING_BASE) * practice(mastery) / 10.0;
    }

    public static int burnTicks(int mastery) {
        // The integer division truncates before the ticks are scaled. At mastery 3 this gives 120
        // + 36 = 156 seconds, or 3120 ticks. The range runs from 2400 ticks at mastery 0 to 4800
        // ticks at mastery 10.
        return 20 * (BURN_BASE + (BURN_FULL - BURN_BASE) * practice(mastery) / 10);
    }

    public static int healTicks(int mastery) {
        // This goes from 60 ticks at mastery 0 down to 40 ticks at mastery 10. Mastery 5 gives 2.5
        // seconds, which is 50 ticks. The float division keeps the half seconds before rounding.
        return Math.round(20
                * (HEAL_SECONDS_BASE + (HEAL_SECONDS_FULL - HEAL_SECONDS_BASE) * practice(mastery) / 10.0f));
    }

    public static float flareDamage(int mastery) {
        return FLARE_BASE + (FLARE_FULL - FLARE_BASE) * practice(mastery) / 10.0f;
    }

    public static double cost(int mastery) {
        // Mana cost in whole and fractional points, from 25 at mastery 0 down to 20 at mastery 10.
        return COST_BASE + (COST_FULL - COST_BASE) * practice(mastery) / 10.0;
    }

    /** The hearth's deterministic variety: a splitmix64-style mix of a seed and a draw index, in [0, 1). */
    public static double roll(int seed, int i) {
        // The seed and the index are widened to long before mixing, so negative ints and large
        // indices still spread over all 64 bits.
        long h = (long) seed * 0x9E37_79B9_7F4A_7C15L + (long) i * 0xC2B2_AE3D_27D4_EB4FL;
        h ^= h >>> 31;
        h *= 0xBF58_476D_1CE4_E5B9L;
        h ^= h >>> 29;
        h *= 0x94D0_49BB_1331_11EBL;
        h ^= h >>> 32;
        // The top 53 bits scaled by 2^-53 give a double in [0, 1) that is never exactly 1.
        return (h >>> 11) * 0x1.0p-53;
    }

    /** Bearing where the ring's rise starts. */
    public static double runStart(int seed) {
        // Each sweep starts at a seeded bearing, pulled back by RUN_LEAD radians.
        return roll(seed, 1) * 2.0 * Math.PI - RUN_LEAD;
    }

    /** Tick offset at which a stone rises: its place along the sweep, plus seeded jitter. */
    public static int raiseTick(int seed, int stone, double angle) {
        // Fraction of a full turn from the start bearing to this stone, always in [0, 1) whatever
        // sign the angle has.
        double sweep = Mth.positiveModulo(angle - runStart(seed), 2.0 * Math.PI) / (2.0 * Math.PI);
        // The offset runs from 3 to about 13 ticks after landing: up to RUN_TICKS along the sweep
        // plus up to RISE_JITTER of jitter. Jitter indices 70+ keep these draws apart from the
        // other per-stone draws.
        return 3 + (int) Math.round(sweep * RUN_TICKS + roll(seed, 70 + stone) * RISE_JITTER);
    }

    /** Tick offset at which a stone starts to sink. */
    public static int sinkTick(int seed, int stone) {
        // Sinks start between SETTLE and SETTLE + 25 ticks after the fire goes out, so the stones
        // drop in a staggered order.
        return SETTLE + (int) (roll(seed, 90 + stone) * SINK_SPREAD);
    }

    /** One standing stone of the ring. */
    static final class Stone {
        final BlockPos base;
        final BlockState body;
        final BlockState cap;
        final double angle;
        /**
         * Blocks actually placed, bottom-up. crumble trims this list from the broken block upward.
         */
        final List<BlockPos> placed = new ArrayList<>(3);
        /**
         * Planned height, cut down when a rise finds part of the column blocked. It is 0 when the
         * stone never rose.
         */
        int height;
        /**
         * Set once the rise has finished or been given up. After that, placed rather than height
         * is the stone's real size.
         */
        boolean up;

        Stone(BlockPos base, int height, BlockState body, BlockState cap, double angle) {
            this.base = base;
            this.height = height;
            this.body = body;
            this.cap = cap;
            this.angle = angle;
        }
    }

    /** A burning or banked hearth. */
    static final class Hearth {
        final UUID id = UUID.randomUUID();
        final UUID owner;
        final ServerLevel level;
        final int mastery;
        /** Tier of the first cast, kept by every replant. */
        final int tier;
        /** Session seed shared by every replant; each plant rolls from a salted copy of it. */
        final int seed;
        final int healEvery;
        final double ring;
        final float flare;

        ArtsTasks.Task task;
        /**
         * Remaining burn in ticks. It drops by 1 each burning tick and by HALF each banked tick.
         */
        double left;
        /**
         * BlockPos.ZERO and Vec3.ZERO are placeholders until plant sets them.
         */
        BlockPos fire = BlockPos.ZERO;
        Vec3 center = Vec3.ZERO;
        Vec3 lastPos = Vec3.ZERO;
        int plantSeed;
        /**
         * lightLevel is the level last placed. It is 0 once extinguished, so the next plant
         * relights the fire.
         */
        int plants, lightLevel;
        long plantedAt, bankedAt;
        /**
         * Distance from the caster to the center at planting. maybeBank uses it so a long cast
         * isn't banked at once.
         */
        double castDistance;
        boolean banked, lit;

        @Nullable
        UUID visual, ember, interaction;

        final List<Stone> stones = new ArrayList<>();
        List<LivingEntity> comfort = List.of();
        /** Last use tick per player, for the use cooldown. */
        final Map<UUID, Long> used = new HashMap<>();

        /**
         * Counters for the debug snapshot only.
         */
        int raised, flares, struck, burned, fed, healed, rests, binds, banks, replants;

        Hearth(ServerPlayer p, ArtsCast cast) {
            owner = p.getUUID();
            level = p.serverLevel();
            mastery = cast.mastery;
            tier = cast.tier;
            seed = cast.seed();
            ring = ringRadius(cast.mastery);
            healEvery = healTicks(cast.mastery);
            flare = flareDamage(cast.mastery);
            // left starts at the full burn; replants keep the remaining burn rather than resetting
            // it.
            left = burnTicks(cast.mastery);
        }
    }

    /**
     * A player's respawn bound to a hearth, with the respawn point they had
     * before so it can be given back. A copy is kept in the player's persisted
     * data by {@link #tag}.
     */
    static final class Binding {
        final UUID player, hearth;
        final ResourceKey<Level> dim, prevDim;
        final BlockPos pos;
        final boolean anchor;
        /**
         * Null when the player had no respawn point before the bind.
         */
        @Nullable final BlockPos prevPos;
        final float prevAngle;
        final boolean prevForced;
        /** The bound spot's offset from the hearth center; a replant rebinds near it. */
        final net.minecraft.world.phys.Vec3 offset;
        /** Set while the hearth is banked: the earlier respawn point is back in place. */
        boolean suspended;

        Binding(UUID player, UUID hearth, ResourceKey<Level> dim, BlockPos pos, boolean anchor,
                ResourceKey<Level> prevDim, @Nullable BlockPos prevPos, float prevAngle,
                boolean prevForced, net.minecraft.world.phys.Vec3 offset) {
            this.player = player; this.hearth = hearth; this.dim = dim; this.pos = pos;
            this.anchor = anchor; this.prevDim = prevDim; this.prevPos = prevPos;
            this.prevAngle = prevAngle; this.prevForced = prevForced; this.offset = offset;
        }
    }

    /** A player resting at a hearth; `rest` marks a timed rest where beds don't work. */
    record Sleeper(UUID hearth, long since, boolean rest, ServerLevel level, @Nullable BlockPos bed) {}

    /** One stone's rise or sink, shown with block displays. */
    static final class Motion {
        final ServerLevel level;
        final UUID hearth;
        final boolean rise;
        /** Tick the motion is timed around. */
        final long at;
        final int index;
        /** The stone's blocks bottom-up, the last one is the cap. */
        final List<BlockPos> blocks;
        final Display.BlockDisplay[] shown;
        /** The stone a rise targets, null for a sink. */
        @Nullable final Stone stone;
        int stage;
        /** The retract deadline; negative while none is running. */
        long gone = -1;

        Motion(ServerLevel level, UUID hearth, boolean rise, long at, int index, List<BlockPos> blocks,
                @Nullable Stone stone) {
            this.level = level;
            this.hearth = hearth;
            this.rise = rise;
            this.at = at;
            this.index = index;
            // A copy, because the rise trims this list when part of the column is blocked.
            this.blocks = new ArrayList<>(blocks);
            this.shown = new Display.BlockDisplay[blocks.size()];
            this.stone = stone;
        }
    }

    /** One step of the fire's light dimming or dying. */
    record LightStep(ServerLevel level, BlockPos pos, UUID hearth, UUID owner, long at, int value) {}

    /** A block position in a dimension. */
    record StoneKey(ResourceKey<Level> dim, long pos) {}

    /**
     * Keyed by owner UUID, so each caster has at most one hearth.
     */
    private static final Map<UUID, Hearth> HEARTHS = new HashMap<>();
    /**
     * Keyed by player UUID: at most one binding per player, whichever hearth it is to.
     */
    private static final Map<UUID, Binding> BINDINGS = new HashMap<>();
    private static final Map<UUID, Sleeper> SLEEPERS = new HashMap<>();

    private static StoneKey key(Level level, BlockPos pos) {
        return new StoneKey(level.dimension(), pos.asLong());
    }

    /** Blocks a hearth put there (stones, lights and bedrolls), by hearth id. */
    private static final Map<StoneKey, UUID> HELD = new HashMap<>();
    private static final List<Motion> MOTIONS = new ArrayList<>();
    private static final List<LightStep> LIGHTS = new ArrayList<>();

    /** The live hearth with this id, or null. */
    @Nullable
    private static Hearth byId(UUID id) {
        // Hearths are few (one per caster).
        for (Hearth h : HEARTHS.values()) {
            if (h.id.equals(id)) return h;
        }
        return null;
    }

    /** A held block and the game time it is held until. */
    record Saved(ResourceKey<Level> dim, BlockPos pos, long until) {}

    /** Held blocks saved with the world, so ones left behind after a restart get restored. */
    static final class Standing extends SavedData {
        final Map<StoneKey, Saved> stones = new LinkedHashMap<>();

        static Standing load(CompoundTag tag, HolderLookup.Provider provider) {
            var s = new Standing();
            for (Tag item : tag.getList("stones", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) item;
                var dim = ResourceKey.create(Registries.DIMENSION,
                        ResourceLocation.parse(c.getString("dim")));
                BlockPos pos = BlockPos.of(c.getLong("pos"));
                s.stones.put(new StoneKey(dim, pos.asLong()),
                        new Saved(dim, pos, c.getLong("until")));
            }
            return s;
        }

        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            ListTag list = new ListTag();
            for (var s : stones.values()) {
                CompoundTag c = new CompoundTag();
                c.putString("dim", s.dim().location().toString());
                c.putLong("pos", s.pos().asLong());
                c.putLong("until", s.until());
                list.add(c);
            }
            tag.put("stones", list);
            return tag;
        }
    }

    @Nullable private static Standing standing;

    private static Standing standing(MinecraftServer server) {
        // Cached for the server's lifetime. stopped clears it so the next server loads its own
        // data.
        if (standing == null) {
            // Stored in the overworld's data storage, whatever dimension the blocks are in.
            standing = server.overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Standing::new, Standing::load, null), "arcana_wayfarers_hearth");
        }
        return standing;
    }

    /** Records a held block in the saved data. */
    private static void save(ServerLevel level, BlockPos pos, int ticks) {
        var s = standing(level.getServer());
        // until is in overworld game time, as sweep compares it, even for blocks in other
        // dimensions.
        s.stones.put(key(level, pos),
                new Saved(level.dimension(), pos.immutable(), level.getServer().overworld().getGameTime() + ticks));
        s.setDirty();
    }

    private static void unsave(ServerLevel level, BlockPos pos) {
        var s = standing(level.getServer());
        if (s.stones.remove(key(level, pos)) != null) s.setDirty();
    }

    /** A block some hearth holds: in memory, or saved from before a restart and still tracked. */
    private static boolean held(ServerLevel level, BlockPos pos) {
        StoneKey key = key(level, pos);
        if (HELD.containsKey(key)) return true;
        var s = standing(level.getServer());
        // A saved entry counts only while ArtsTerrain still tracks the block. A position whose
        // tracking was lost is treated as ordinary world.
        return !s.stones.isEmpty() && s.stones.containsKey(key) && ArtsTerrain.tracked(level, pos);
    }

    /** Nothing held and nothing saved: the block-event handlers exit. */
    private static boolean nothingHeld(MinecraftServer server) {
        // Checked first by the block-event handlers, so they cost nothing while no hearth has ever
        // placed anything.
        return HELD.isEmpty() && standing(server).stones.isEmpty();
    }

    /** Replaceable and dry. */
    private static boolean open(Level level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        return s.canBeReplaced() && s.getFluidState().isEmpty();
    }

    /** Dry and with a collision shape. */
    private static boolean solid(Level level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        return s.getFluidState().isEmpty() && !s.getCollisionShape(level, pos).isEmpty();
    }

    /** Top surface height of the ground block. */
    private static double top(Level level, BlockPos ground) {
        VoxelShape shape = level.getBlockState(ground).getCollisionShape(level, ground);
        // A block without a collision shape counts as a full block's top. Shapes taller than one
        // block, like fences, are capped at 1.
        return ground.getY() + (shape.isEmpty() ? 1.0 : Math.clamp(shape.max(Direction.Axis.Y), 0.0, 1.0));
    }

    /**
     * Where the fire goes: walking down from the aimed point to the first solid
     * ground with two open blocks above it. A light held by another player's
     * hearth is refused.
     */
    static BlockPos site(ServerPlayer p, @Nullable Vec3 point) {
        // With no aimed point the cast is refused the same way as with no ground.
        if (point == null) throw Refusal.of(NO_GROUND);
        ServerLevel level = p.serverLevel();
        BlockPos cursor = BlockPos.containing(point);
        // Walks at most 7 blocks down and stops at unloaded blocks, so a point over a deep drop is
        // refused.
        for (int i = 0; i < 7 && level.isLoaded(cursor); i++) {
            if (open(level, cursor)) { cursor = cursor.below(); continue; }
            BlockPos fire = cursor.above();
            // The first non-open block must be solid and not held, with two open blocks above.
            // Otherwise the search stops rather than going deeper.
            if (!solid(level, cursor) || held(level, cursor)
                    || !open(level, fire) || !open(level, fire.above())) break;
            // Any spot that isn't a hearth light held in memory is checked with safeBlock. A held
            // hearth light falls to the owner check below.
            if (!level.getBlockState(fire).is(Blocks.LIGHT) || !HELD.containsKey(key(level, fire))) {
                if (!ArtsTargets.safeBlock(p, fire)) throw Refusal.of(NOT_YOURS);
                return fire;
            }
            var other = byId(HELD.get(key(level, fire)));
            // The caster's own hearth light may be planted over.
            if (other == null || other.owner.equals(p.getUUID())) {
                // Planting over a held light uses BeginnerTargets.usable instead of safeBlock.
                if (!BeginnerTargets.usable(p, fire)) throw Refusal.of(NOT_YOURS);
                return fire;
            }
            break;
        }
        throw Refusal.of(NO_GROUND);
    }

    /** The cheap site check, for the cast's commit step. */
    static void check(ServerPlayer p, ArtsCast cast) {
        // Runs the same search as release and throws the same refusals, so commit and release
        // agree on the site.
        site(p, cast.point);
    }

    /** Plants the hearth, replacing any earlier one of the caster, and starts its burn task. */
    static void release(ServerPlayer p, ArtsCast cast) {
        // The site is searched again at release, so a change since the check still refuses.
        BlockPos fire = site(p, cast.point);
        // Tier-0 casts pay the mastery-reduced cost: refund the difference.
        if (cast.paid > 0 && cast.tier == 0) {
            // The refund is the share of the paid amount above the mastery cost. Example: mastery
            // 10 and 25 paid gives 25 * (1 - 20/25) = 5 back. At mastery 0 the refund is zero and
            // the tiny threshold skips the restore.
            double refund = cast.paid * (1.0 - cost(cast.mastery) / (double) COST_BASE);
            if (refund > 1.0e-6) {
                ManaPool.restore(p, refund);
                MagicServer.INSTANCE.sync(p, false);
            }
        }
        var old = HEARTHS.get(p.getUUID());
        // The caster's earlier hearth task is cancelled first. Its end handler then puts that fire
        // out before the new one is registered.
        if (old != null && old.task != null) ArtsTasks.cancel(old.task);
        Hearth h = new Hearth(p, cast);
        // Task lifetime in ticks. The burn is divided by HALF because a banked ember burns only
        // half a tick per tick, so this covers a hearth banked at once. The fixed extra ticks
        // cover the landing delay and the ending. Example: at mastery 0, left is 2400, so the
        // lifetime is 4800 + 106 = 4906 ticks.
        int life = (int) Math.ceil(h.left / HALF) + 6 + 60 + 40;
        // The hearth is put in HEARTHS only after its task exists, and plant reads h.task, so this
        // order must stay.
        h.task = ArtsTasks.start(p, SPELL, life, (task, c, age) -> step(h, c), (task, c, reason) -> end(h, c, reason));
        HEARTHS.put(p.getUUID(), h);
        plant(h, p, fire, p.getEyePosition().add(p.getLookAngle().scale(0.6)).add(0.0, -0.35, 0.0));
    }

    /**
     * Sets the hearth down at `fire`: lays out the stones, queues their rise and
     * starts the visual. Used for the first plant and for replants; `from` is
     * where the cast is shown coming from.
     */
    private static void plant(Hearth h, ServerPlayer p, BlockPos fire, Vec3 from) {
        ServerLevel level = h.level;
        long now = level.getGameTime();
        h.fire = fire.immutable();
        // The center sits on the actual top of the ground block, so a slab or snow layer raises
        // it.
        h.center = new Vec3(fire.getX() + 0.5, top(level, fire.below()), fire.getZ() + 0.5);
        h.plants++;
        // Each plant XORs a different multiple into the session seed, so replants lay out
        // different rings. The int product is allowed to wrap.
        h.plantSeed = h.seed ^ h.plants * 0x5BD1_E995; // each plant its own varieties
        // The fire is treated as landed LAND ticks after planting. step waits until then.
        h.plantedAt = now + LAND;
        h.banked = false;
        // Set while the hearth stands in the world; bank clears it again while the ember follows
        // the caster.
        h.task.detached = true;
        h.comfort = List.of();
        h.castDistance = p.position().distanceTo(h.center);
        // Layout runs after plantSeed and center are set, since both feed it.
        layout(h, p);
        // Pending dimming steps at this spot are dropped.
        LIGHTS.removeIf(l -> l.level() == level && l.pos().equals(h.fire));
        h.visual = ArtsVisuals.make(level, STYLE).part(HEARTH).owner(p)
                .power(h.mastery, h.tier).at(h.center).radius(h.ring)
                .born(h.plantedAt).duration((int) Math.ceil(h.left) + 40)
                .seed(h.plantSeed)
                .points(stonePoints(h))
                .live().id();
        ArtsVisuals.make(level, STYLE).part(REPLANT).owner(p).power(h.mastery, h.tier)
                .at(h.center).radius(1.0).duration(REPLANT_TICKS).seed(h.plantSeed + 5)
                .points(List.of(from)).send();
        for (int k = 0; k < h.stones.size(); k++) {
            Stone s = h.stones.get(k);
            var blocks = new ArrayList<BlockPos>(s.height);
            for (int j = 0; j < s.height; j++) blocks.add(s.base.above(j).immutable());
            // Each stone rises at its own tick after landing, from the sweep and jitter.
            MOTIONS.add(new Motion(level, h.id, true, h.plantedAt + raiseTick(h.plantSeed, k, s.angle), k, blocks, s));
        }
        ArtsTargets.sound(level, from, SoundEvents.FIRECHARGE_USE, 0.8f, 1.5f);
        ArtsTargets.sound(level, from, SoundEvents.BLAZE_SHOOT, 0.6f, 1.6f);
        // Rebinding comes last, so spot() sees the new stones and center.
        rebind(h);
    }

    /** The fire lands: dust, flame and sound. */
    private static void landed(Hearth h) {
        ServerLevel level = h.level;
        BlockState ground = level.getBlockState(h.fire.below());
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    h.center.x, h.center.y + 0.1, h.center.z, 24, 0.6, 0.1, 0.6, 0.2);
        }
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                h.center.x, h.center.y + 0.3, h.center.z, 14, 0.3, 0.2, 0.3, 0.08);
        ArtsTargets.sound(level, h.center, SoundEvents.FIRECHARGE_USE, 1.3f, 0.6f);
        ArtsTargets.sound(level, h.center, SoundEvents.FLINTANDSTEEL_USE, 1.0f, 0.7f);
        ArtsTargets.sound(level, h.center, SoundEvents.SOUL_ESCAPE.value(), 1.6f, 0.6f);
        ArtsTargets.sound(level, h.center, SoundEvents.DEEPSLATE_PLACE, 1.2f, 0.6f);
    }

    /** How long placed blocks are held. */
    private static int keep(Hearth h) {
        // Blocks are held for the remaining burn plus LINGER ticks. This leaves room for the sink
        // and for a bank and replant.
        return (int) Math.ceil(h.left) + LINGER;
    }

    /**
     * Lays out up to {@link #STONES} stones evenly around the ring, with a little
     * seeded jitter, each on the first free base near the fire's level and two or
     * three blocks tall where there is room.
     */
    private static void layout(Hearth h, ServerPlayer p) {
        h.stones.clear();
        ServerLevel level = h.level;
        // A seeded turn of the whole ring, so stone 0 isn't always at the same bearing.
        double spin = roll(h.plantSeed, 1) * 2.0 * Math.PI;
        // Heights tried for a stone's base, nearest to the fire's level first.
        int[] order = { 0, 1, -1, 2, -2, 3, -3, -4 };
        for (int k = 0; k < STONES; k++) {
            double ang = spin + 2.0 * Math.PI * k / STONES
                    + (roll(h.plantSeed, 40 + k) - 0.5) * 0.3;
            double r = h.ring + (roll(h.plantSeed, 50 + k) - 0.5) * 0.5;
            int bx = Mth.floor(h.center.x + Math.cos(ang) * r);
            int bz = Mth.floor(h.center.z + Math.sin(ang) * r);
            BlockPos base = null;
            for (int dy : order) {
                BlockPos at = new BlockPos(bx, h.fire.getY() + dy, bz);
                if (level.isLoaded(at) && free(h, at, p) && solid(level, at.below())) {
                    base = at;
                    break;
                }
            }
            if (base == null) continue; // no room: the ring has one stone fewer
            // About 55% of stones aim for 3 blocks and the rest for 2. A stone is shorter where
            // the column above is not free.
            int want = roll(h.plantSeed, 60 + k) < 0.55 ? 3 : 2;
            int height = 1;
            while (height < want && free(h, base.above(height), p)) height++;
            double kind = roll(h.plantSeed, 80 + k);
            BlockState body = kind < 0.4 ? Blocks.STONE.defaultBlockState()
                    : kind < 0.75 ? Blocks.ANDESITE.defaultBlockState() : Blocks.TUFF.defaultBlockState();
            BlockState cap = kind < 0.75 ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState()
                    : Blocks.CHISELED_TUFF.defaultBlockState();
            // The bearing is taken from the chosen block's center, not the jittered angle, so
            // sweep timing matches where the stone really stands.
            double angle = Math.atan2(base.getZ() + 0.5 - h.center.z, base.getX() + 0.5 - h.center.x);
            h.stones.add(new Stone(base.immutable(), height, body, cap, angle));
        }
    }

    /** A block a stone may take: loaded, replaceable, not held or tracked, and allowed for the player. */
    private static boolean free(Hearth h, BlockPos pos, ServerPlayer p) {
        ServerLevel level = h.level;
        // Water counts as replaceable here, so stones may stand in water but not in lava.
        if (!level.isLoaded(pos) || !replaceable(level.getBlockState(pos))
                || HELD.containsKey(key(level, pos)) || ArtsTerrain.tracked(level, pos)
                || !ArtsTargets.safeBlock(p, pos)) return false;
        return true;
    }

    /** Replaceable and not lava. */
    private static boolean replaceable(BlockState s) {
        return s.canBeReplaced() && !s.getFluidState().is(FluidTags.LAVA);
    }

    /** Each stone's foot and top, for the visual. */
    private static List<Vec3> stonePoints(Hearth h) {
        var out = new ArrayList<Vec3>(h.stones.size() * 2);
        for (Stone s : h.stones) {
            Vec3 foot = Vec3.atBottomCenterOf(s.base);
            out.add(foot);
            // Before a stone is up the planned height is shown. Afterwards the placed count is
            // shown, which can be lower or 0.
            out.add(foot.add(0.0, s.up ? s.placed.size() : s.height, 0.0));
        }
        return out;
    }

    /** Sends the current stone points to the live visual. */
    private static void resend(Hearth h) {
        if (h.visual == null) return;
        var cur = ArtsVisuals.current(h.visual);
        // The live visual keeps its phase, origin, timing and duration, and only the point list
        // changes.
        if (cur != null) ArtsVisuals.update(cur.with(cur.phase(),
                cur.origin(), cur.vector(), cur.born(), cur.duration(),
                stonePoints(h)), h.level);
    }

    /** Whether a living entity stands in the block. */
    private static boolean occupied(ServerLevel level, BlockPos pos) {
        return !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos),
                e -> e.isAlive() && !e.isSpectator()).isEmpty();
    }

    /** A stone breaks through: dust and a low groan at its foot. */
    private static void punch(Hearth h, Stone s, int k) {
        ServerLevel level = h.level;
        Vec3 at = Vec3.atBottomCenterOf(s.base);
        BlockState ground = level.getBlockState(s.base.below());
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    at.x, at.y + 0.15, at.z, 22, 0.6, 0.15, 0.6, 0.2);
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s.body),
                at.x, at.y + 0.6, at.z, 10, 0.4, 0.4, 0.4, 0.14);
        ArtsTargets.sound(level, at, SoundEvents.DEEPSLATE_BREAK, 1.2f,
                0.5f + 0.2f * (float) roll(h.plantSeed, 100 + k));
        ArtsTargets.sound(level, at, SoundEvents.ROOTED_DIRT_BREAK, 1.0f,
                0.6f + 0.2f * (float) roll(h.plantSeed, 110 + k));
    }

    /**
     * Shows one block as a block display at `pos`, shifted by `y`, tagged with
     * this hearth's id; null when it can't be added.
     */
    @Nullable
    private static Display.BlockDisplay show(ServerLevel level, BlockPos pos, BlockState state, float y,
                                              UUID hearth, int sky, int block) {
        if (!level.isLoaded(pos)) return null;
        var e = EntityType.BLOCK_DISPLAY.create(level);
        if (e == null) return null;
        CompoundTag tag = new CompoundTag();
        tag.put("block_state", NbtUtils.writeBlockState(state));
        tag.put("transformation", transformation(y));
        // A short view range keeps these displays from being sent to distant players.
        tag.putFloat("view_range", 2.0f);
        // The display carries the light sampled at its spot.
        Brightness.CODEC.encodeStart(NbtOps.INSTANCE,
                new Brightness(Math.clamp(block, 0, 15), Math.clamp(sky, 0, 15)))
                .result().ifPresent(b -> tag.put("brightness", b));
        e.load(tag);
        e.moveTo(pos.getX(), pos.getY(), pos.getZ(), 0, 0);
        // The tag lets joined() recognise and drop leftover displays after a restart.
        e.getPersistentData().putUUID(TAG, hearth);
        return level.addFreshEntity(e) ? e : null;
    }

    /** A slightly enlarged block, centred on its cell and shifted up by `y`. */
    private static Tag transformation(float y) {
        float s = DISPLAY_SCALE;
        // Centres the enlarged block on its cell. With scale 1.002, o is -0.001 on each axis.
        float o = (1f - s) / 2f;
        return Transformation.EXTENDED_CODEC.encodeStart(NbtOps.INSTANCE, new Transformation(
                new Vector3f(o, y + o, o), null, new Vector3f(s, s, s), null))
                .getOrThrow();
    }

    /** Glides a display's transformation to `y` over `ticks`. */
    private static void glide(@Nullable Display.BlockDisplay e, float y, int ticks) {
        if (e == null || e.isRemoved()) return;
        // The display is saved and reloaded with the new transformation and interpolation. load
        // can reassign the UUID, so it is put back.
        CompoundTag tag = e.saveWithoutId(new CompoundTag());
        tag.put("transformation", transformation(y));
        tag.putInt("interpolation_duration", ticks);
        // An interpolation start of 0 begins the glide on the next client frame.
        tag.putInt("start_interpolation", 0);
        UUID id = e.getUUID();
        e.load(tag);
        e.setUUID(id);
    }

    /** Discards a motion's shown displays. */
    private static void drop(Motion m) {
        for (int j = 0; j < m.shown.length; j++) {
            if (m.shown[j] != null && !m.shown[j].isRemoved()) m.shown[j].discard();
            m.shown[j] = null;
        }
    }

    /** Glides the shown displays under ground, then discards them. True once done. */
    private static boolean retract(Motion m, long now) {
        if (m.gone >= 0) {
            if (now < m.gone) return false;
            drop(m);
            return true;
        }
        boolean any = false;
        for (var d : m.shown) {
            if (d != null && !d.isRemoved()) {
                // Slides every block down by the column's height plus a hair, so the cap ends just
                // below ground.
                glide(d, -m.blocks.size() - 0.05f, RETRACT);
                any = true;
            }
        }
        // With nothing left to glide the retract finishes at once.
        if (!any) return true;
        // One tick past the glide, so the displays vanish only after they have moved out of sight.
        m.gone = now + RETRACT + 1;
        return false;
    }

    /** Highest light of the block above and the four beside `pos`. */
    private static int lightAround(ServerLevel level, BlockPos pos, LightLayer layer) {
        int best = level.getBrightness(layer, pos.above());
        for (Direction d : Direction.Plane.HORIZONTAL) {
            best = Math.max(best, level.getBrightness(layer, pos.relative(d)));
        }
        return best;
    }

    /** Steps a stone's rise; true once done. */
    private static boolean rising(Motion m, long now) {
        // A retract that has started always runs to its end, whatever the hearth does meanwhile.
        if (m.gone >= 0) return retract(m, now);
        if (m.stage >= 4) {
            // After the real blocks are placed, the displays stay two more ticks so the swap has
            // no gap.
            if (now < m.at + RISE_UP + SETTLE + 2) return false;
            // The real blocks stand: the displays go.
            drop(m);
            return true;
        }
        var h = byId(m.hearth);
        // A hearth that ended, banked, or relaid its stones (a replant) cancels this rise.
        // Anything already shown is pulled back under ground.
        if (h == null || h.banked || m.stone == null || !h.stones.contains(m.stone)) return retract(m, now);
        ServerLevel level = m.level;
        Stone s = m.stone;
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(h.owner);
        // here is the owner only when they are in the hearth's level. Placement needs them for
        // permission checks.
        var here = owner != null && owner.serverLevel() == level ? owner : null;
        switch (m.stage) {
            case 0 -> {
                // Stage 0 runs two ticks before the rise, so the displays exist before they start
                // moving.
                if (now < m.at - 2) return false;
                if (here == null) { // the caster is gone: this stone never rises
                    s.height = 0;
                    s.up = true;
                    resend(h);
                    return true;
                }
                // Only the part of the column that is still free and empty rises.
                int n = 0;
                // The count stops at the first blocked or occupied block, so a stone always stays
                // contiguous from its base and never floats.
                while (n < m.blocks.size() && free(h, m.blocks.get(n), here)
                        && !occupied(level, m.blocks.get(n))) n++;
                if (n < m.blocks.size()) {
                    m.blocks.subList(n, m.blocks.size()).clear();
                    s.height = n;
                    resend(h);
                }
                // With nothing free at the base the stone is marked done with height 0.
                if (n == 0) { s.up = true; return true; }
                int sky = level.getBrightness(LightLayer.SKY, s.base);
                int block = level.getBrightness(LightLayer.BLOCK, s.base);
                for (int j = 0; j < n; j++) {
                    // Seated below ground, so the glides lift it into place.
                    m.shown[j] = show(level, m.blocks.get(j), j == n - 1 ? s.cap : s.body, -n, h.id, sky, block);
                }
                m.stage = 1;
            }
            case 1 -> {
                if (now < m.at) return false;
                // First the column overshoots above its cells by OVERSHOOT, then settles back to 0
                // over SETTLE ticks.
                for (var d : m.shown) glide(d, OVERSHOOT, RISE_UP);
                punch(h, s, m.index);
                m.stage = 2;
            }
            case 2 -> {
                if (now < m.at + RISE_UP) return false;
                for (var d : m.shown) glide(d, 0f, SETTLE);
                m.stage = 3;
            }
            default -> {
                if (now < m.at + RISE_UP + SETTLE) return false;
                // The owner must be present to place blocks. Without them the displays retract and
                // nothing is placed.
                if (here == null) return retract(m, now);
                int n = m.blocks.size();
                // Displays turn into real blocks bottom-up; the first one that can't be placed stops the rest.
                for (int j = 0; j < n; j++) {
                    BlockPos pos = m.blocks.get(j);
                    // Placement stops at the first block that is occupied or refused, so placed
                    // stays a contiguous run from the base.
                    if (occupied(level, pos)
                            || !ArtsTerrain.place(here, pos, j == n - 1 ? s.cap : s.body, keep(h),
                                    null, WayfarersHearth::replaceable)) break;
                    s.placed.add(pos);
                    // Every placed block is held in memory and saved with its expiry. This lets
                    // the world data restore it after a restart.
                    HELD.put(key(level, pos), h.id);
                    save(level, pos, keep(h));
                    h.raised++;
                }
                // Displays above the placed run are discarded with a puff, since no real block
                // replaces them.
                for (int j = s.placed.size(); j < n; j++) {
                    Vec3 c = Vec3.atCenterOf(m.blocks.get(j));
                    level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 4, 0.3, 0.3, 0.3, 0.02);
                    if (m.shown[j] != null) {
                        m.shown[j].discard();
                        m.shown[j] = null;
                    }
                }
                s.up = true;
                resend(h);
                m.stage = 4;
            }
        }
        return false;
    }

    /** Steps a stone's sink; true once done. */
    private static boolean sinking(Motion m, long now) {
        ServerLevel level = m.level;
        switch (m.stage) {
            case 0 -> {
                if (now < m.at - 2) return false;
                // Light sampled before the blocks go.
                BlockPos top = m.blocks.get(m.blocks.size() - 1);
                int sky = lightAround(level, top, LightLayer.SKY);
                int block = 0;
                for (BlockPos pos : m.blocks) {
                    if (level.isLoaded(pos)) block = Math.max(block,
                            lightAround(level, pos, LightLayer.BLOCK));
                }
                for (int j = 0; j < m.blocks.size(); j++) {
                    BlockPos pos = m.blocks.get(j);
                    if (m.hearth.equals(HELD.get(key(level, pos))) && ArtsTerrain.tracked(level, pos)) {
                        m.shown[j] = show(level, pos, level.getBlockState(pos), 0f, m.hearth, sky, block);
                    }
                }
                m.stage = 1;
            }
            case 1 -> {
                if (now < m.at) return false;
                boolean any = false;
                for (int j = 0; j < m.blocks.size(); j++) {
                    BlockPos pos = m.blocks.get(j);
                    var key = key(level, pos);
                    // A block whose hold moved to another hearth, or was dropped, is left in
                    // place.
                    if (!m.hearth.equals(HELD.get(key))) { // no longer this hearth's: only the display goes
                        if (m.shown[j] != null) { m.shown[j].discard(); m.shown[j] = null; }
                        continue;
                    }
                    // The hold is dropped even for unloaded blocks. The saved entry stays, and the
                    // once-a-second sweep restores the block when it loads.
                    HELD.remove(key);
                    if (!level.isLoaded(pos)) continue; // unloaded: left in the saved data
                    unsave(level, pos);
                    // any records whether at least one real block came back, which decides the
                    // dust and sound.
                    if (ArtsTerrain.restore(level, pos)) any = true;
                    else if (m.shown[j] != null) { m.shown[j].discard(); m.shown[j] = null; }
                }
                int n = m.blocks.size();
                for (var d : m.shown) glide(d, -n - 0.05f, SINK_MOVE);
                if (any) {
                    Vec3 foot = Vec3.atBottomCenterOf(m.blocks.get(0));
                    BlockState ground = level.getBlockState(m.blocks.get(0).below());
                    if (!ground.isAir()) {
                        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                                foot.x, foot.y + 0.1, foot.z, 16, 0.55, 0.08, 0.55, 0.12);
                    }
                    level.sendParticles(ParticleTypes.POOF, foot.x, foot.y + 0.2, foot.z, 5, 0.5, 0.1, 0.5, 0.02);
                    ArtsTargets.sound(level, foot, SoundEvents.GRAVEL_BREAK, 0.9f,
                            0.5f + 0.1f * (float) roll((int) m.blocks.get(0).asLong(), 1));
                    ArtsTargets.sound(level, foot, SoundEvents.DEEPSLATE_BREAK, 0.7f, 0.45f);
                }
                m.stage = 2;
            }
            default -> {
                if (now < m.at + SINK_MOVE + 1) return false;
                drop(m);
                return true;
            }
        }
        return false;
    }

    /** Runs the stone motions and light steps each tick; sweeps the saved blocks once a second. */
    @SubscribeEvent
    public static void motions(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // The saved-block sweep runs on every 20th server tick. The early exit skips the other
        // ticks when nothing is queued.
        boolean sweep = server.getTickCount() % 20 == 0;
        if (MOTIONS.isEmpty() && LIGHTS.isEmpty() && !sweep) return;
        Guard.run(FEATURE + " (stones)", () -> {
            if (!MOTIONS.isEmpty()) {
                // Iterates over a copy because finished motions are removed from MOTIONS inside
                // the loop.
                for (Motion m : List.copyOf(MOTIONS)) {
                    // Each motion reads its own level's game time, since the stages are timed
                    // against it.
                    long now = m.level.getGameTime();
                    if (m.rise ? rising(m, now) : sinking(m, now)) MOTIONS.remove(m);
                }
            }
            if (!LIGHTS.isEmpty()) dim(server);
            if (sweep) sweep(server);
        });
    }

    /** Applies due light steps: dims the fire's light, or takes it away at zero. */
    private static void dim(MinecraftServer server) {
        Iterator<LightStep> it = LIGHTS.iterator();
        while (it.hasNext()) {
            LightStep l = it.next();
            // Steps that aren't due are left in the list. A due step is removed whether or not it
            // applies.
            if (l.level().getGameTime() < l.at()) continue;
            it.remove();
            StoneKey key = key(l.level(), l.pos());
            // A step whose block is no longer held by its hearth is dropped unapplied. This covers
            // a relit fire or a replant over the spot.
            if (!l.hearth().equals(HELD.get(key))) continue;
            // Level 0 ends the dimming: the hold goes and the original block comes back.
            if (l.value() <= 0) {
                HELD.remove(key);
                ArtsTerrain.restore(l.level(), l.pos());
                continue;
            }
            ServerPlayer owner = server.getPlayerList().getPlayer(l.owner());
            // Dimming needs the owner present and the block loaded. Otherwise the light stays at
            // its current level until the final step removes it.
            if (owner != null && owner.serverLevel() == l.level() && l.level().isLoaded(l.pos())
                    && !relight(owner, l.level(), l.pos(), l.value(), LINGER, l.owner())
                    && !ArtsTerrain.tracked(l.level(), l.pos())) {
                HELD.remove(key);
            }
        }
    }

    /** Restores saved blocks no live hearth holds any more; forgets expired ones. */
    private static void sweep(MinecraftServer server) {
        Standing s = standing(server);
        if (s.stones.isEmpty()) return;
        long now = server.overworld().getGameTime();
        Iterator<Map.Entry<StoneKey, Saved>> it = s.stones.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<StoneKey, Saved> entry = it.next();
            Saved saved = entry.getValue();
            ServerLevel level = server.getLevel(saved.dim());
            // Entries for missing dimensions or past their expiry are forgotten without restoring
            // anything.
            if (level == null || now > saved.until()) {
                it.remove();
                s.setDirty();
                continue;
            }
            // Only entries no live hold covers are restored, and only once their chunk is loaded.
            // Unloaded ones wait for a later sweep.
            if (!HELD.containsKey(entry.getKey()) && level.isLoaded(saved.pos())) {
                it.remove();
                s.setDirty();
                // The state is read before restore so the break effect shows the block that was
                // removed.
                BlockState state = level.getBlockState(saved.pos());
                if (ArtsTerrain.restore(level, saved.pos())) {
                    // Vanilla level event 2001 plays the block-break particles and sound for that
                    // block state.
                    level.levelEvent(2001, saved.pos(), Block.getId(state));
                }
            }
        }
    }

    /** A light block of the given level. */
    private static BlockState lightState(int value) {
        // Values outside 0..15 are clamped rather than rejected.
        return Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, Math.clamp(value, 0, 15));
    }

    private static void light(Hearth h, ServerPlayer owner, int value) {
        // When another player's hearth holds a tracked light here, this fire stays unlit and
        // lightLevel is unchanged. step then retries each second.
        if (!relight(owner, h.level, h.fire, value, keep(h), h.owner)) return; // another hearth's light holds the block
        h.lightLevel = value;
        h.lit = true;
        HELD.put(key(h.level, h.fire), h.id);
        // A fresh light cancels any dimming still queued for this spot.
        LIGHTS.removeIf(l -> l.level() == h.level && l.pos().equals(h.fire));
    }

    /**
     * Places (or replaces) a hearth light at `pos`; a tracked light held by
     * another player's hearth is left alone.
     */
    private static boolean relight(ServerPlayer owner, ServerLevel level, BlockPos pos, int value, int ticks, UUID caster) {
        // A tracked light already here is replaced: ours or an orphan is restored first, then
        // placed anew. Another caster's is refused.
        if (level.getBlockState(pos).is(Blocks.LIGHT) && ArtsTerrain.tracked(level, pos)) {
            var holder = HELD.get(key(level, pos));
            var other = holder == null ? null : byId(holder);
            if (other != null && !other.owner.equals(caster)) return false;
            ArtsTerrain.restore(level, pos);
        }
        return ArtsTerrain.place(owner, pos, lightState(value), ticks, null,
                s -> s.canBeReplaced() && s.getFluidState().isEmpty());
    }

    /** Keeps the use box at the fire for tier 1 and up while the hearth burns. */
    private static void keepInteraction(Hearth h) {
        if (h.tier < 1 || h.banked) return;
        // Recreated when the box has gone, for example after its chunk unloaded. Otherwise nothing
        // is done.
        if (h.interaction != null && h.level.getEntity(h.interaction) != null) return;
        if (!h.level.isLoaded(h.fire)) return;
        Interaction e = EntityType.INTERACTION.create(h.level);
        if (e == null) return;
        e.moveTo(h.center.x, h.center.y, h.center.z, 0f, 0f);
        CompoundTag tag = new CompoundTag();
        e.saveWithoutId(tag);
        tag.putFloat("width", USE_WIDTH);
        tag.putFloat("height", USE_HEIGHT);
        // No response means the use box doesn't animate the arm by itself. use() swings the arm
        // explicitly.
        tag.putBoolean("response", false);
        e.load(tag);
        // The tag lets used() and joined() tell this system's boxes from others.
        e.getPersistentData().putUUID(TAG, h.id);
        if (h.level.addFreshEntity(e)) h.interaction = e.getUUID();
    }

    private static void dropInteraction(Hearth h) {
        if (h.interaction == null) return;
        Entity e = h.level.getEntity(h.interaction);
        if (e != null) e.discard();
        h.interaction = null;
    }

    /** One tick of the hearth: burn, light, comfort, flares, sleepers and bindings. False ends the task. */
    private static boolean step(Hearth h, @Nullable ServerPlayer caster) {
        ServerLevel level = h.level;
        long now = level.getGameTime();
        ServerPlayer here = caster != null && caster.serverLevel() == level ? caster : null;
        // A banked hearth runs only the ember logic and never the fire's.
        if (h.banked) return ember(h, here, now);
        h.left -= 1.0;
        // Reaching zero ends the task, and the end handler then puts the fire out.
        if (h.left <= 0) return false;
        int t = (int) (now - h.plantedAt);
        // Before landing nothing happens, but the burn already counts down.
        if (t < 0) return true; // not landed yet
        if (t == 0) landed(h);
        // The fire lights low at landing and goes full at FLARE_UP.
        int want = t >= FLARE_UP ? LIGHT_FULL : LIGHT_LOW;
        // The light is attempted at landing, at the flare, and then once a second while it is off
        // target. A refused or absent owner is retried later.
        if (h.lightLevel != want && here != null
                && (t == 0 || t == FLARE_UP || t % 20 == 0)) light(h, here, want);
        if (t == FLARE_UP) {
            // The fire flares up.
            ArtsTargets.sound(level, h.center, SoundEvents.BLAZE_SHOOT, 1.4f, 0.5f);
            ArtsTargets.sound(level, h.center, SoundEvents.FIRECHARGE_USE, 1.4f, 0.45f);
            ArtsTargets.sound(level, h.center, SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.3f, 0.7f);
            ArtsTargets.sound(level, h.center, SoundEvents.BEACON_ACTIVATE, 1.0f, 1.4f);
        }
        // The comfort list and the use box are refreshed every 10 ticks. The effects below use the
        // list between refreshes.
        if (t % 10 == 0) {
            h.comfort = gather(h, here, h.center, h.ring, true);
            keepInteraction(h);
        }
        for (var e : h.comfort) {
            // The circle is rechecked every tick, so someone who left since the last gather isn't
            // thawed.
            if (e.isAlive() && e.getTicksFrozen() > 0 && inside(h, e, h.ring)) e.setTicksFrozen(0);
        }
        // Hunger every HUNGER_SECONDS, healing every healEvery ticks, both over the comfort list.
        if (t > 0 && t % (HUNGER_SECONDS * 20) == 0) feed(h, h.ring, true);
        if (t > 0 && t % h.healEvery == 0) heal(h, here, h.ring, true);
        // Flares once a second.
        if (t >= FIRST_FLARE && t % 20 == 0 && here != null
                && here.isAlive()) flare(h, here);
        sleepers(h, now);
        if (t % 20 == 0) {
            members(h);
            // Banking is checked once a second from tier 2, after BANK_GRACE ticks, so a fresh
            // fire isn't banked at once.
            if (h.tier >= 2 && t >= BANK_GRACE && here != null
                    && here.isAlive() && !here.isSpectator()) maybeBank(h, here);
        }
        return true;
    }

    /** Within the ring's circle and its vertical band. */
    private static boolean inside(Hearth h, Entity e, double reach) {
        double dx = e.getX() - h.center.x, dz = e.getZ() - h.center.z;
        return dx * dx + dz * dz <= reach * reach
                && e.getY() >= h.center.y - BELOW && e.getY() <= h.center.y + ABOVE;
    }

    /** Whether `e` is on the caster's side. */
    private static boolean companion(Hearth h, @Nullable ServerPlayer here, Entity e) {
        // With the caster present, their own ally rules decide.
        if (here != null) return ArtsTargets.ally(here, e);
        // Without the caster here, go by the entity's owner and the caster's party.
        var id = PartyService.ownerId(e);
        return id != null && (id.equals(h.owner)
                || PartyService.areAllied(h.level.getServer(), h.owner, id));
    }

    private static boolean comforted(Hearth h, @Nullable ServerPlayer here, LivingEntity e) {
        // A pet here is a non-player with an owner that lacks the "arcana_owner" marker. Entities
        // with that marker are not comforted unless they are players.
        boolean pet = !(e instanceof Player)
                && !e.getPersistentData().hasUUID("arcana_owner")
                && e instanceof OwnableEntity o && o.getOwnerUUID() != null;
        return (e instanceof Player || pet) && companion(h, here, e);
    }

    /** Living players and tamed pets on the caster's side within reach, at most 64. */
    private static List<LivingEntity> gather(Hearth h, @Nullable ServerPlayer here, Vec3 at, double reach, boolean ring) {
        // In ring mode the box is the circle's square from BELOW under to ABOVE over the center.
        // Otherwise it is a cube around the point.
        AABB box = ring ? new AABB(at.x - reach, at.y - BELOW, at.z - reach, at.x + reach, at.y + ABOVE, at.z + reach)
                : new AABB(at, at).inflate(reach);
        return h.level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && !e.isSpectator()
                        && (ring ? inside(h, e, reach) : e.distanceToSqr(at) <= reach * reach)
                        && comforted(h, here, e)).stream().limit(64).toList();
    }

    private static boolean near(Hearth h, LivingEntity e, double reach, boolean ring,
                                @Nullable ServerPlayer here) {
        if (!e.isAlive()) return false;
        if (ring) return inside(h, e, reach);
        // Outside ring mode the distance is measured to the caster, so it needs them present in
        // the same level.
        return here != null && e.level() == here.level()
                && e.distanceToSqr(here) <= reach * reach;
    }

    private static void feed(Hearth h, double reach, boolean ring) {
        // Ring mode measures against the center and needs no caster. The ember measures against
        // the owner, looked up in any level.
        ServerPlayer here = ring ? null : h.level.getServer().getPlayerList().getPlayer(h.owner);
        for (var e : h.comfort) {
            if (!(e instanceof ServerPlayer p) || !near(h, e, reach, ring, here)) continue;
            FoodData food = p.getFoodData();
            // Full food bars are skipped, and the level never goes past 20.
            if (food.getFoodLevel() >= 20) continue;
            food.setFoodLevel(Math.min(20, food.getFoodLevel() + HUNGER));
            h.fed++;
        }
    }

    private static void heal(Hearth h, @Nullable ServerPlayer here, double reach, boolean ring) {
        var shown = new ArrayList<Vec3>();
        for (var e : h.comfort) {
            // Entities already at full health take no heal and aren't counted.
            if (!near(h, e, reach, ring, here) || e.getHealth() >= e.getMaxHealth()) continue;
            ArtsTargets.heal(e, HEAL);
            h.healed++;
            // At most 16 entities are shown, two points each.
            if (shown.size() < 32) {
                shown.add(e.position());
                shown.add(e.position().add(0, e.getBbHeight(), 0));
            }
        }
        if (shown.isEmpty()) return;
        // Banked, the glow follows the caster.
        Vec3 at = ring ? h.center : here != null ? here.position() : shown.get(0);
        ArtsVisuals.make(h.level, STYLE).part(COMFORT).owner(h.owner)
                .power(h.mastery, h.tier).at(at).radius(ring ? h.ring : EMBER_REACH)
                .duration(COMFORT_TICKS).seed(h.plantSeed + h.healed * 131).points(shown).send();
    }

    /** Burns the enemies inside the ring, sets the undead alight and throws them outward. */
    private static void flare(Hearth h, ServerPlayer here) {
        ServerLevel level = h.level;
        Vec3 origin = h.center.add(0, 1, 0);
        var shown = new ArrayList<Vec3>();
        // Candidates are fetched 1.5 blocks past the ring, up to 32, then filtered to the exact
        // circle and band.
        for (var e : ArtsTargets.enemies(here, h.center, h.ring + 1.5, 32)) {
            if (!inside(h, e, h.ring)) continue;
            // A refused hit skips the rest: no burning, no throw, no count.
            if (!ArtsTargets.hit(here, SPELL, e, origin, h.flare, ArtsDamage.FLAME)) continue;
            h.struck++;
            if (e.getType().is(EntityTypeTags.UNDEAD)) {
                e.igniteForSeconds(UNDEAD_SECONDS);
                h.burned++;
            }
            // Bosses are not thrown.
            Vec3 thrown = Vec3.ZERO;
            // Entities the hit killed are not thrown either.
            if (!ArtsTargets.boss(e) && e.isAlive()) {
                double dx = e.getX() - h.center.x, dz = e.getZ() - h.center.z;
                double d = Math.sqrt(dx * dx + dz * dz);
                // An enemy standing on the exact center has no outward direction, so a seeded
                // random bearing is used.
                double a = roll(h.plantSeed, e.getId()) * 2.0 * Math.PI;
                Vec3 out = d < 0.001 ? new Vec3(Math.cos(a), 0, Math.sin(a)) : new Vec3(dx / d, 0, dz / d);
                e.setDeltaMovement(out.x * THROW_SPEED, THROW_LIFT, out.z * THROW_SPEED);
                // Both flags are set so the new velocity is sent to clients and not overwritten.
                e.hasImpulse = true;
                e.hurtMarked = true;
                thrown = out.scale(THROW);
            }
            if (shown.size() < 32) {
                shown.add(e.position().add(0, e.getBbHeight() * 0.55, 0));
                // The second point is the throw offset, not a position. It is zero for bosses and
                // for entities not thrown.
                shown.add(thrown);
            }
        }
        if (shown.isEmpty()) return;
        h.flares++;
        ArtsVisuals.make(level, STYLE).part(FLARE).owner(here).power(h.mastery, h.tier)
                .at(h.center).radius(h.ring).duration(FLARE_TICKS)
                .seed(h.plantSeed + h.flares * 31).points(shown).send();
        ArtsTargets.sound(level, h.center.add(0, 1.5, 0), SoundEvents.BLAZE_SHOOT,
                1.1f, 0.7f + 0.2f * (float) roll(h.plantSeed, 300 + h.flares));
        ArtsTargets.sound(level, h.center, SoundEvents.FIRECHARGE_USE, 0.9f, 1.1f);
    }

    /** Using the hearth's box: rest, or bind when sneaking. */
    @SubscribeEvent
    public static void used(PlayerInteractEvent.EntityInteract event) {
        // Filtered by type and tag before Guard runs, so other interactions cost little.
        if (HEARTHS.isEmpty() || event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Entity target = event.getTarget();
        if (target.getType() != EntityType.INTERACTION
                || !target.getPersistentData().hasUUID(TAG)) return;
        Guard.run(FEATURE, p, () -> {
            Hearth h = byInteraction(target.getUUID());
            // A tagged box whose hearth is gone or banked is left to vanilla.
            if (h == null) return; // not a burning hearth's box
            // Both hands' events are cancelled so the off hand doesn't act as well. Only the main
            // hand uses the hearth.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (event.getHand() != InteractionHand.MAIN_HAND) return;
            use(h, p);
        });
    }

    /** The burning (not banked) hearth whose use box this is. */
    @Nullable
    private static Hearth byInteraction(UUID entity) {
        for (Hearth h : HEARTHS.values()) {
            if (entity.equals(h.interaction) && !h.banked) return h;
        }
        return null;
    }

    /** A use of the hearth, limited per player by the use cooldown and to the caster's side. */
    private static void use(Hearth h, ServerPlayer p) {
        long now = h.level.getGameTime();
        var last = h.used.get(p.getUUID());
        // Uses closer than 10 ticks apart are ignored. The time is recorded before the ally check,
        // so refusals are throttled too.
        if (last != null && now - last < USE_COOLDOWN) return;
        h.used.put(p.getUUID(), now);
        ServerPlayer owner = h.level.getServer().getPlayerList().getPlayer(h.owner);
        var here = owner != null && owner.serverLevel() == h.level ? owner : null;
        if (!companion(h, here, p)) {
            p.displayClientMessage(ArcanaText.tr(NOT_SHARED), true);
            return;
        }
        p.swing(InteractionHand.MAIN_HAND, true);
        if (p.isShiftKeyDown()) bind(h, p);
        else rest(h, p);
    }

    private static void rest(Hearth h, ServerPlayer p) {
        if (p.isSleeping() || !p.isAlive()) return;
        // Resting needs the player inside the ring, not merely at the box.
        if (!inside(h, p, h.ring)) {
            p.displayClientMessage(ArcanaText.tr(COME_IN), true);
            return;
        }
        ServerLevel level = h.level;
        BlockPos at = p.blockPosition();
        // A block with a horizontal facing at the player's feet, like a bed or a stair, leaves no
        // room for the bedroll.
        if (level.getBlockState(at).hasProperty(HorizontalDirectionalBlock.FACING)) {
            p.displayClientMessage(ArcanaText.tr(NO_ROOM), true);
            return;
        }
        // Vanilla's bed refusals, where beds work.
        boolean beds = level.dimensionType().bedWorks();
        if (beds) {
            if (level.isDay()) {
                p.displayClientMessage(Component.translatable("block.minecraft.bed.no_sleep"), true);
                return;
            }
            if (!p.isCreative()) {
                Vec3 v = Vec3.atBottomCenterOf(at);
                // The same 8 by 5 box as MONSTER_REACH and MONSTER_HEIGHT, around the player's
                // block.
                var box = new AABB(v.x - 8, v.y - 5, v.z - 8, v.x + 8, v.y + 5, v.z + 8);
                if (!level.getEntitiesOfClass(Monster.class, box,
                        m -> m.isPreventingPlayerRest(p)).isEmpty()) {
                    p.displayClientMessage(Component.translatable("block.minecraft.bed.not_safe"), true);
                    return;
                }
            }
        }
        // A slab is laid where the player lies.
        SLEEPERS.put(p.getUUID(), new Sleeper(h.id, level.getGameTime(), !beds, level, bedroll(h, p, at)));
        if (beds) {
            Either<Player.BedSleepingProblem, Unit> result = p.startSleepInBed(at);
            Optional<Player.BedSleepingProblem> problem = result.left();
            if (problem.isPresent()) {
                // If vanilla refuses the sleep, the sleeper entry and bedroll are taken back at
                // once.
                forget(p.getUUID()); // take the bedroll back
                Component why = problem.get().getMessage();
                if (why != null) p.displayClientMessage(why, true);
                return;
            }
        } else { // no beds here: a short timed rest instead
            // Where beds don't work the player lies down directly. sleepers() wakes them after
            // REST_TICKS.
            p.startSleeping(at);
            p.displayClientMessage(ArcanaText.tr(RESTED), true);
        }
        h.rests++;
    }

    /** Lays a spruce slab at the player's block; null when it can't be placed. */
    @Nullable
    private static BlockPos bedroll(Hearth h, ServerPlayer p, BlockPos at) {
        // The slab is held for the same time as the stones. Only dry replaceable blocks take it.
        if (!ArtsTerrain.place(p, at, Blocks.SPRUCE_SLAB.defaultBlockState(), keep(h),
                null, s -> s.canBeReplaced() && s.getFluidState().isEmpty())) return null;
        HELD.put(key(h.level, at), h.id);
        return at.immutable();
    }

    /** Takes a sleeper's bedroll away again. */
    private static void unbed(Sleeper s) {
        if (s.bed() == null) return;
        var key = key(s.level(), s.bed());
        // The hold is dropped only if this sleeper's hearth still has it.
        if (s.hearth().equals(HELD.get(key))) HELD.remove(key);
        // When the block wasn't restored, no puff is shown.
        if (!ArtsTerrain.restore(s.level(), s.bed())) return;
        Vec3 c = Vec3.atCenterOf(s.bed());
        s.level().sendParticles(ParticleTypes.POOF, c.x, c.y - 0.3, c.z, 3, 0.3, 0.05, 0.3, 0.01);
    }

    /** Stops tracking a sleeper, bedroll and all. */
    private static void forget(UUID player) {
        var s = SLEEPERS.remove(player);
        if (s != null) unbed(s);
    }

    /** Drops this hearth's sleepers who left bed, and wakes timed rests once they are done. */
    private static void sleepers(Hearth h, long now) {
        if (SLEEPERS.isEmpty()) return;
        MinecraftServer server = h.level.getServer();
        List<ServerPlayer> rise = null;
        Iterator<Map.Entry<UUID, Sleeper>> it = SLEEPERS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Sleeper s = e.getValue();
            if (!s.hearth().equals(h.id)) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            // A sleeper who logged off or got up some other way loses the entry and bedroll here.
            if (p == null || !p.isSleeping()) {
                it.remove();
                unbed(s); // no longer sleeping: take the bedroll back
                continue;
            }
            // Only timed rests are woken here. Bed sleeps end the vanilla way.
            if (s.rest() && now - s.since() >= REST_TICKS) (rise == null ? rise = new ArrayList<>() : rise).add(p);
        }
        if (rise == null) return;
        for (ServerPlayer p : rise) {
            // Wakes happen after the loop, because waking fires woke(), which removes from
            // SLEEPERS and would break the iterator.
            p.stopSleepInBed(true, true);
            forget(p.getUUID());
        }
    }

    /** Wakes every sleeper of this hearth and takes their bedrolls back. */
    private static void wake(Hearth h, @Nullable String said) {
        if (SLEEPERS.isEmpty()) return;
        MinecraftServer server = h.level.getServer();
        var rise = new ArrayList<ServerPlayer>();
        var beds = new ArrayList<Sleeper>();
        Iterator<Map.Entry<UUID, Sleeper>> it = SLEEPERS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (!e.getValue().hearth().equals(h.id)) continue;
            // Entries are removed before waking, so the woke() handler finds nothing left to
            // forget.
            it.remove();
            beds.add(e.getValue());
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p != null && p.isSleeping()) rise.add(p);
        }
        for (ServerPlayer p : rise) {
            p.stopSleepInBed(true, true);
            if (said != null) p.displayClientMessage(ArcanaText.tr(said), true);
        }
        // Bedrolls go after everyone is up, even for players who were no longer online.
        for (Sleeper s : beds) unbed(s);
    }

    /** Lets a hearth sleeper keep sleeping where vanilla finds no bed, while the hearth burns. */
    @SubscribeEvent
    public static void sleeping(CanContinueSleepingEvent event) {
        if (SLEEPERS.isEmpty() || event.getEntity().level().isClientSide()) return;
        var s = SLEEPERS.get(event.getEntity().getUUID());
        if (s == null || event.getProblem() != Player.BedSleepingProblem.NOT_POSSIBLE_HERE) return;
        Guard.rule(FEATURE + " (rest)", () -> {
            for (Hearth h : HEARTHS.values()) {
                if (h.id.equals(s.hearth()) && !h.banked) {
                    event.setContinueSleeping(true);
                    return;
                }
            }
        }, () -> {}); // on failure vanilla's refusal stands
    }

    /** Forgets a sleeper on waking. */
    @SubscribeEvent
    public static void woke(PlayerWakeUpEvent event) {
        if (SLEEPERS.isEmpty() || event.getEntity().level().isClientSide()) return;
        Guard.always(FEATURE + " (rest)", () -> forget(event.getEntity().getUUID()));
    }

    /** Binds the player's respawn to a spot inside the ring, as a bed or, where beds don't work, an anchor. */
    private static void bind(Hearth h, ServerPlayer p) {
        DimensionType type = h.level.dimensionType();
        // An anchor-style binding is used only where beds don't work. With neither beds nor
        // anchors, binding is refused.
        boolean anchor = !type.bedWorks();
        if (anchor && !type.respawnAnchorWorks()) {
            p.displayClientMessage(ArcanaText.tr(NO_BIND_HERE), true); // nowhere a player can respawn
            return;
        }
        var old = BINDINGS.get(p.getUUID());
        // A binding counts as already done only while active and still the player's real respawn.
        // Otherwise binding again renews it.
        if (old != null && old.hearth.equals(h.id) && !old.suspended && holds(p, old)) {
            p.displayClientMessage(ArcanaText.tr(ALREADY), true);
            return;
        }
        var spot = spot(h, p.position());
        if (spot == null) {
            p.displayClientMessage(ArcanaText.tr(NO_SPOT), true);
            return;
        }
        // An earlier binding is released first, giving back its earlier respawn, so the new one
        // records that as its previous point.
        if (old != null) release(h.level.getServer(), old, null); // an earlier binding goes first
        if (!bindAt(h, p, spot, anchor, null)) return;
        h.binds++;
        p.sendSystemMessage(ArcanaText.tr(anchor ? BOUND_ANCHOR : BOUND_BED)
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * A respawn spot: where `want` is, else the first one in the rings one and
     * two blocks around the fire. Null when none qualifies.
     */
    @Nullable
    private static BlockPos spot(Hearth h, net.minecraft.world.phys.Vec3 want) {
        ServerLevel level = h.level;
        // Lifted 0.2 so a player standing on a slab or path block maps to the block above it.
        BlockPos first = BlockPos.containing(want.x, want.y + 0.2, want.z);
        if (level.isLoaded(first) && wakeable(h, first)) return first;
        for (int r = 1; r <= 2; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the square ring at distance r is tried, nearest rings first. Each spot
                    // is tried level with the fire, then one below.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy = 0; dy >= -1; dy--) {
                        BlockPos at = h.fire.offset(dx, dy, dz);
                        if (!level.isLoaded(at) || !wakeable(h, at)) continue;
                        return at;
                    }
                }
            }
        }
        return null;
    }

    /** Feet and head blocks a player can respawn in, solid ground below, inside the ring and clear of the stones. */
    private static boolean wakeable(Hearth h, BlockPos at) {
        ServerLevel level = h.level;
        BlockState feet = level.getBlockState(at), head = level.getBlockState(at.above());
        if (!feet.getBlock().isPossibleToRespawnInThis(feet)
                || !head.getBlock().isPossibleToRespawnInThis(head)
                || !solid(level, at.below())
                || !inside(h, new net.minecraft.world.phys.Vec3(
                        at.getX() + 0.5, at.getY(), at.getZ() + 0.5), h.ring)) return false;
        // Not inside a stone's column, planned or placed.
        for (Stone s : h.stones) {
            // The larger of planned and placed height, so a spot in a column still rising is also
            // refused.
            int height = Math.max(s.height, s.placed.size());
            if (s.base.getX() == at.getX() && s.base.getZ() == at.getZ()
                    && at.getY() + 1 >= s.base.getY() && at.getY() <= s.base.getY() + height - 1) return false;
        }
        return true;
    }

    /** Within the ring's circle and its vertical band. */
    private static boolean inside(Hearth h, Vec3 at, double reach) {
        double dx = at.x - h.center.x, dz = at.z - h.center.z;
        return dx * dx + dz * dz <= reach * reach
                && at.y >= h.center.y - BELOW && at.y <= h.center.y + ABOVE;
    }

    /**
     * Points the player's respawn at `pos` and records the binding, checking
     * that the respawn point really took. Returns whether the bind took.
     */
    private static boolean bindAt(Hearth h, ServerPlayer p, BlockPos pos, boolean anchor, @Nullable Binding again) {
        ResourceKey<Level> dim = h.level.dimension();
        // The offset is taken from the stone-free spot actually chosen, not from where the player
        // stood.
        net.minecraft.world.phys.Vec3 offset = Vec3.atBottomCenterOf(pos).subtract(h.center);
        Binding b;
        if (again != null) {
            // A rebind keeps the respawn point from before the first bind.
            b = new Binding(p.getUUID(), h.id, dim, pos.immutable(), anchor,
                    again.prevDim, again.prevPos, again.prevAngle, again.prevForced, offset);
        } else {
            b = new Binding(p.getUUID(), h.id, dim, pos.immutable(), anchor,
                    p.getRespawnDimension(), p.getRespawnPosition(), p.getRespawnAngle(), p.isRespawnForced(), offset);
        }
        // Forced, with no message. The checks below catch a respawn the setter didn't keep.
        p.setRespawnPosition(dim, pos, p.getYRot(), true, false);
        // Nothing is recorded when the respawn didn't take.
        if (!pos.equals(p.getRespawnPosition()) || !dim.equals(p.getRespawnDimension())) return false;
        BINDINGS.put(p.getUUID(), b);
        tag(p, b);
        ArtsVisuals.make(h.level, STYLE).part(BIND).owner(h.owner).target(p)
                .power(h.mastery, h.tier).at(p.position()).radius(1.0)
                .duration(BIND_TICKS).seed(h.plantSeed + h.binds * 17 + 3)
                .points(List.of(h.center.add(0, 2.2, 0))).send();
        ArtsTargets.sound(h.level, p.position(), SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 1.0f, 1.0f);
        ArtsTargets.sound(h.level, h.center, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.8f, 1.2f);
        return true;
    }

    /** The player's respawn is still the bound one. */
    private static boolean holds(ServerPlayer p, Binding b) {
        return b.pos.equals(p.getRespawnPosition()) && b.dim.equals(p.getRespawnDimension());
    }

    /** The player's respawn is the one from before the bind. */
    private static boolean atEarlier(ServerPlayer p, Binding b) {
        return Objects.equals(b.prevPos, p.getRespawnPosition())
                && b.prevDim.equals(p.getRespawnDimension());
    }

    /** Puts the earlier respawn back, but only while the bound one is still set. True if it did. */
    private static boolean giveBack(ServerPlayer p, Binding b) {
        // A respawn the player has since changed is left untouched.
        if (!holds(p, b)) return false;
        p.setRespawnPosition(b.prevDim, b.prevPos, b.prevAngle, b.prevForced, false);
        return true;
    }

    /** Drops a binding, giving the earlier respawn back. */
    private static void release(MinecraftServer server, Binding b, @Nullable String said) {
        // Removed only if this exact binding is still the mapped one, so a newer binding of the
        // player survives.
        BINDINGS.remove(b.player, b);
        ServerPlayer p = server.getPlayerList().getPlayer(b.player);
        if (p == null) return;
        // A suspended binding already gave the earlier respawn back, so it isn't given back again.
        boolean mine = !b.suspended && giveBack(p, b);
        untag(p);
        if (said != null && (mine || b.suspended)) {
            p.sendSystemMessage(ArcanaText.tr(said).withStyle(ChatFormatting.GOLD));
        }
        // The release visual shows when the binding was really given back in the bound dimension,
        // or for a suspended binding with a notice.
        if (mine && p.serverLevel().dimension().equals(b.dim) || b.suspended && said != null) {
            ArtsVisuals.make(p.serverLevel(), STYLE).part(RELEASE)
                    .target(p).at(p.position()).radius(1.0).duration(RELEASE_TICKS)
                    .seed(p.getId() * 7919 + (int) p.level().getGameTime()).send();
        }
    }

    /** Releases the bindings of players no longer allied with the caster. */
    private static void members(Hearth h) {
        if (BINDINGS.isEmpty()) return;
        MinecraftServer server = h.level.getServer();
        for (var b : List.copyOf(BINDINGS.values())) {
            // The caster's own binding is never dropped for leaving the party.
            if (b.hearth.equals(h.id) && !b.player.equals(h.owner)
                    && !PartyService.areAllied(server, h.owner, b.player)) {
                release(server, b, LEFT);
            }
        }
    }

    /**
     * The fire is banked: every binding to it is suspended and the earlier
     * respawn put back, until the hearth is planted again. A binding whose
     * respawn was moved meanwhile is dropped.
     */
    private static void suspend(Hearth h) {
        MinecraftServer server = h.level.getServer();
        for (var b : List.copyOf(BINDINGS.values())) {
            if (!b.hearth.equals(h.id) || b.suspended) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(b.player);
            // A respawn the player moved elsewhere ends the binding outright.
            if (p != null && !holds(p, b)) { release(server, b, null); continue; }
            b.suspended = true;
            // Offline players are marked suspended now and get their respawn back on login.
            if (p == null) continue;
            if (giveBack(p, b)) p.sendSystemMessage(ArcanaText.tr(SUSPENDED).withStyle(ChatFormatting.GOLD));
            // The persisted copy is updated so a restart knows the binding was suspended.
            tag(p, b);
        }
    }

    /** The hearth stands again: online players' suspended bindings are renewed; offline ones on login. */
    private static void rebind(Hearth h) {
        if (BINDINGS.isEmpty()) return;
        MinecraftServer server = h.level.getServer();
        for (var b : List.copyOf(BINDINGS.values())) {
            if (!b.hearth.equals(h.id) || !b.suspended) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(b.player);
            if (p != null) rebind(h, p, b);
        }
    }

    /**
     * Renews a suspended binding at the spot nearest its old offset. A respawn
     * that is neither the bound one nor the earlier one was set elsewhere, and
     * the binding is dropped.
     */
    private static void rebind(Hearth h, ServerPlayer p, Binding b) {
        MinecraftServer server = h.level.getServer();
        // Neither the bound respawn nor the earlier one means the player set a new respawn, so the
        // binding is dropped without touching it.
        if (!holds(p, b) && !atEarlier(p, b)) {
            b.suspended = true;
            release(server, b, null);
            return;
        }
        var spot = spot(h, h.center.add(b.offset));
        if (spot == null) {
            giveBack(p, b);
            // Marked suspended first, so release doesn't try to give back again.
            b.suspended = true;
            release(server, b, NO_SPOT);
            return;
        }
        // Removed before bindAt, which puts the renewed binding in its place. When bindAt fails
        // the binding stays gone.
        BINDINGS.remove(b.player, b);
        if (bindAt(h, p, spot, b.anchor, b)) {
            p.sendSystemMessage(ArcanaText.tr(REBOUND).withStyle(ChatFormatting.GOLD));
        } else {
            giveBack(p, b);
            untag(p);
        }
    }

    /** Respawning at a bound anchor spends the binding. */
    @SubscribeEvent
    public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (BINDINGS.isEmpty() || event.isEndConquered()) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Guard.run(FEATURE, p, () -> {
            Binding b = BINDINGS.get(p.getUUID());
            if (b == null || !b.anchor || b.suspended
                    || !p.level().dimension().equals(b.dim)
                    || p.blockPosition().distSqr(b.pos) > 4) return;
            ArtsTargets.sound(p.serverLevel(), p.position(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 1.0f, 1.0f);
            release(p.server, b, SPENT);
        });
    }

    // The binding is also kept in the player's persisted data, so it can be
    // undone after a restart.

    private static CompoundTag persisted(ServerPlayer p) {
        var data = p.getPersistentData();
        // Kept under "PlayerPersisted", which vanilla NeoForge carries over death.
        if (!data.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }

    /** Stores the binding, including the earlier respawn point. */
    private static void tag(ServerPlayer p, Binding b) {
        CompoundTag t = new CompoundTag();
        t.putUUID("hearth", b.hearth);
        t.putString("dim", b.dim.location().toString());
        t.putLong("pos", b.pos.asLong());
        t.putString("prevDim", b.prevDim.location().toString());
        if (b.prevPos != null) t.putLong("prevPos", b.prevPos.asLong());
        t.putFloat("prevAngle", b.prevAngle);
        t.putBoolean("prevForced", b.prevForced);
        t.putBoolean("suspended", b.suspended);
        // Overwrites the player's single stored binding.
        persisted(p).put(TAG, t);
    }

    private static void untag(ServerPlayer p) {
        var data = p.getPersistentData();
        if (data.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            data.getCompound("PlayerPersisted").remove(TAG);
        }
    }

    /**
     * On login: a live suspended binding is renewed or kept suspended; a stored
     * binding without a live one gives the earlier respawn back if the bound one
     * is still set.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Guard.run(FEATURE, p, () -> {
            var data = p.getPersistentData();
            if (!data.contains("PlayerPersisted", Tag.TAG_COMPOUND)
                    || !data.getCompound("PlayerPersisted").contains(TAG, Tag.TAG_COMPOUND)) return;
            var t = persisted(p).getCompound(TAG);
            var b = BINDINGS.get(p.getUUID());
            // The live binding matches the stored one: an active binding needs nothing. A
            // suspended one is renewed if its hearth burns in the bound dimension.
            if (b != null && t.hasUUID("hearth") && b.hearth.equals(t.getUUID("hearth"))) {
                if (!b.suspended) return;
                Hearth h = byId(b.hearth);
                if (h == null || h.banked || !h.level.dimension().equals(b.dim)) {
                    if (giveBack(p, b)) p.sendSystemMessage(ArcanaText.tr(SUSPENDED)
                            .withStyle(ChatFormatting.GOLD));
                    tag(p, b);
                    return;
                }
                rebind(h, p, b);
                return;
            }
            // The stored binding has no live counterpart, for example after a restart. It is
            // removed either way.
            untag(p);
            // A suspended binding had already given the earlier respawn back, so nothing more is
            // done.
            if (t.getBoolean("suspended")) return;
            var dim = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(t.getString("dim")));
            BlockPos pos = BlockPos.of(t.getLong("pos"));
            // The stored earlier respawn is restored only when the player's respawn is still the
            // bound one.
            if (!pos.equals(p.getRespawnPosition()) || !dim.equals(p.getRespawnDimension())) return;
            var prevDim = ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(t.getString("prevDim")));
            p.setRespawnPosition(prevDim, t.contains("prevPos") ? BlockPos.of(t.getLong("prevPos")) : null,
                    t.getFloat("prevAngle"), t.getBoolean("prevForced"), false);
            p.sendSystemMessage(ArcanaText.tr(STALE).withStyle(ChatFormatting.GOLD));
        });
    }

    /** A player logging out stops resting. */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (SLEEPERS.isEmpty()) return;
        Guard.always(FEATURE + " (rest)", () -> forget(event.getEntity().getUUID()));
    }

    /** Banks the hearth once the caster has walked off and no ally is left inside the ring. */
    private static void maybeBank(Hearth h, ServerPlayer here) {
        // The caster must be more than 16 blocks away, or farther than where they cast from plus
        // 2.
        double reach = Math.max(RANGE, h.castDistance + 2.0);
        if (here.distanceToSqr(h.center) <= reach * reach) return;
        for (ServerPlayer p : h.level.players()) {
            // Any living ally inside the ring keeps the fire burning.
            if (p != here && p.isAlive() && !p.isSpectator()
                    && inside(h, p, h.ring) && companion(h, here, p)) return;
        }
        bank(h, here);
    }

    /** Puts the fire out and turns the hearth into an ember that follows the caster. */
    private static void bank(Hearth h, ServerPlayer here) {
        ServerLevel level = h.level;
        long now = level.getGameTime();
        Vec3 top = h.center.add(0, 2.2, 0);
        // The fire goes out first. Then banked is set, so the stones' rise motions retract.
        extinguish(h, WOKEN);
        h.banked = true;
        h.bankedAt = now;
        h.task.detached = false;
        h.banks++;
        h.comfort = List.of();
        h.lastPos = here.position();
        // Bindings are suspended after the fire is out, giving the earlier respawns back.
        suspend(h);
        ArtsVisuals.make(level, STYLE).part(BANK).owner(here).target(here)
                .power(h.mastery, h.tier).at(top).radius(1.0).duration(BANK_TICKS)
                .seed(h.plantSeed + 7).send();
        h.ember = ArtsVisuals.make(level, STYLE).part(EMBER).owner(here).target(here)
                .power(h.mastery, h.tier).at(here.position()).radius(EMBER_REACH)
                .born(now + BANK_TRAVEL).duration((int) Math.ceil(h.left / HALF) + 40)
                .seed(h.seed + 11).live().id();
        ArtsTargets.sound(level, top, SoundEvents.BLAZE_SHOOT, 1.0f, 1.3f);
        ArtsTargets.sound(level, here.position(), SoundEvents.SOUL_ESCAPE.value(), 1.4f, 1.2f);
        here.displayClientMessage(ArcanaText.tr(BANKED), true);
    }

    /** One ember tick: burns at half pace and comforts allies around the caster. False ends the task. */
    private static boolean ember(Hearth h, @Nullable ServerPlayer here, long now) {
        // The ember ends as soon as the caster is absent from the level or dead.
        if (here == null || !here.isAlive()) return false;
        h.lastPos = here.position();
        h.left -= HALF;
        if (h.left <= 0) return false;
        // t counts from the bank, not from the plant.
        int t = (int) (now - h.bankedAt);
        if (t % 10 == 0) {
            h.comfort = gather(h, here, here.position(), EMBER_REACH, false);
        }
        for (var e : h.comfort) {
            if (e.isAlive() && e.getTicksFrozen() > 0 && near(h, e, EMBER_REACH, false, here)) e.setTicksFrozen(0);
        }
        // Feeding and healing intervals are doubled so they match the half-pace burn. Food comes
        // every 160 ticks, and a 60-tick heal becomes every 120.
        if (t > 0 && t % (int) Math.round(HUNGER_SECONDS * 20 / HALF) == 0) {
            feed(h, EMBER_REACH, false);
        }
        if (t > 0 && t % (int) Math.round(h.healEvery / HALF) == 0) {
            heal(h, here, EMBER_REACH, false);
        }
        if (t % 20 == 0) members(h);
        return true;
    }

    /**
     * A recast while the hearth is banked replants it just ahead of the caster
     * for {@link #REPLANT_COST} mana. True when the replant took over the cast.
     */
    static boolean recast(ServerPlayer p) {
        Hearth h = HEARTHS.get(p.getUUID());
        // Only a banked hearth in the caster's current level is replanted. Anything else falls
        // back to a normal cast.
        if (h == null || !h.banked || h.task == null || h.level != p.serverLevel()) return false;
        // The spot is found before mana is spent, so a refused spot costs nothing.
        BlockPos fire = ahead(p);
        if (!ManaPool.spend(p, REPLANT_COST)) throw Refusal.of(NO_REPLANT_MAGIC);
        MagicServer.INSTANCE.sync(p, false);
        Vec3 from = p.getEyePosition().add(p.getLookAngle().scale(1.2)).add(0, -0.5, 0);
        if (h.ember != null) {
            // The ember hands over in HANDOVER_TICKS, before the new plant's visual starts.
            ArtsVisuals.finish(h.ember, HANDOVER_TICKS);
            h.ember = null;
        }
        h.replants++;
        plant(h, p, fire, from);
        return true;
    }

    /**
     * The replant spot: the first open spot at the {@link #AHEAD} distances in
     * front of the player, from one block up to two down, else the player's own
     * spot. The player must be on the ground.
     */
    private static BlockPos ahead(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        // Mid-air or in a jump, the replant is refused.
        if (!p.onGround()) throw Refusal.of(NO_REPLANT_GROUND);
        Vec3 look = p.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // Looking straight up or down: go by the yaw.
        flat = flat.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0.0f, p.getYRot()) : flat.normalize();
        boolean refused = false;
        BlockPos feet = p.blockPosition();
        for (double d : AHEAD) {
            Vec3 at = p.position().add(flat.scale(d));
            // At each distance, heights are tried from one above the feet down to two below.
            for (int dy = 1; dy >= -2; dy--) {
                BlockPos fire = BlockPos.containing(at.x, feet.getY() + dy, at.z);
                if (!level.isLoaded(fire) || !open(level, fire) || !open(level, fire.above())
                        || !solid(level, fire.below()) || held(level, fire.below())) continue;
                if (ArtsTargets.safeBlock(p, fire)) return fire;
                refused = true;
                // A refused spot skips the rest of that distance but still tries the farther ones.
                // NOT_YOURS is reported only when no spot works.
                break;
            }
        }
        // The player's own block, or the one above if their feet are in a non-replaceable block
        // like a slab.
        BlockPos fire = open(level, feet) ? feet : feet.above();
        if (open(level, fire) && open(level, fire.above()) && solid(level, fire.below())
                && !held(level, fire.below())) {
            if (ArtsTargets.safeBlock(p, fire)) return fire;
            refused = true;
        }
        throw Refusal.of(refused ? NOT_YOURS : NO_REPLANT_GROUND);
    }

    /**
     * Puts the fire out: the visual ends, raised stones sink, the light dims
     * away, the use box goes and sleepers wake.
     */
    private static void extinguish(Hearth h, @Nullable String said) {
        ServerLevel level = h.level;
        long now = level.getGameTime();
        if (h.visual != null) {
            ArtsVisuals.finish(h.visual, SINK_TICKS);
            h.visual = null;
        }
        for (int k = 0; k < h.stones.size(); k++) {
            Stone s = h.stones.get(k);
            // Only stones with placed blocks sink. The sink gets its own copy of the list, which
            // is cleared just after.
            if (!s.placed.isEmpty()) MOTIONS.add(new Motion(level, h.id, false,
                    now + sinkTick(h.plantSeed, k), k, s.placed, null));
        }
        // Clearing the stones also stops any rise still pending, since rising() checks membership.
        h.stones.clear();
        if (h.lit) {
            // Stepped dimming, then the light goes.
            for (int i = 0; i < LIGHT_STEPS.length; i++) {
                // The light steps down at the LIGHT_STEPS tick offsets to the LIGHT_LEVELS values,
                // then goes at LIGHT_OUT.
                LIGHTS.add(new LightStep(level, h.fire, h.id, h.owner, now + LIGHT_STEPS[i], LIGHT_LEVELS[i]));
            }
            LIGHTS.add(new LightStep(level, h.fire, h.id, h.owner, now + LIGHT_OUT, 0));
            h.lit = false;
        }
        h.lightLevel = 0;
        dropInteraction(h);
        wake(h, said);
        ArtsTargets.sound(level, h.center, SoundEvents.FIRE_EXTINGUISH, 1.2f, 0.6f);
        ArtsTargets.sound(level, h.center, SoundEvents.SOUL_ESCAPE.value(), 1.3f, 0.5f);
        ArtsTargets.sound(level, h.center, SoundEvents.CAMPFIRE_CRACKLE, 1.2f, 0.6f);
    }

    /** The task ended: the fire or ember goes out, bindings are released and the final state is kept for debug. */
    private static void end(Hearth h, @Nullable ServerPlayer caster, ArtsTasks.Reason reason) {
        // Removed only if still the owner's mapped hearth, so a newer plant isn't dropped by the
        // old one's end.
        HEARTHS.remove(h.owner, h);
        MinecraftServer server = h.level.getServer();
        // A burning fire goes out normally. A banked ember just gutters at the caster's last
        // position.
        if (!h.banked) {
            extinguish(h, WOKEN);
        } else {
            if (h.ember != null) {
                ArtsVisuals.finish(h.ember, h.lastPos, GUTTER_TICKS);
                h.ember = null;
            }
            Vec3 at = h.lastPos.add(0, 1.4, 0);
            ArtsTargets.sound(h.level, at, SoundEvents.FIRE_EXTINGUISH, 0.8f, 1.4f);
            ArtsTargets.sound(h.level, at, SoundEvents.SOUL_ESCAPE.value(), 1.0f, 1.5f);
            wake(h, null);
        }
        String notice = h.banked ? GUTTERED : GONE_OUT;
        // Every binding to this hearth goes, suspended or not, with a message for how it ended.
        for (var b : List.copyOf(BINDINGS.values())) {
            if (b.hearth.equals(h.id)) release(server, b, notice);
        }
        LAST.put(h.owner, state(h, reason.name()));
    }

    // Held blocks are protected from breaking, explosions and pistons.

    /** Breaking a held block crumbles it and the held blocks above it, without drops. */
    @SubscribeEvent
    public static void broken(BlockEvent.BreakEvent event) {
        // Non-held breaks pass through untouched.
        if (!(event.getLevel() instanceof ServerLevel level) || nothingHeld(level.getServer())) return;
        BlockPos pos = event.getPos();
        if (!held(level, pos)) return;
        Guard.rule(FEATURE + " (stones)", () -> {
            // The break is cancelled and the blocks are restored instead, so nothing drops.
            event.setCanceled(true);
            crumble(level, pos);
        }, () -> event.setCanceled(true)); // on failure the held block still isn't broken
    }

    private static void crumble(ServerLevel level, BlockPos pos) {
        var id = HELD.get(key(level, pos));
        var owner = id == null ? null : byId(id);
        Stone stone = null;
        if (owner != null) {
            // The stone whose placed list has this block, if the holding hearth is still live.
            for (Stone s : owner.stones) if (s.placed.contains(pos)) stone = s;
        }
        var gone = new ArrayList<BlockPos>(3);
        if (stone == null) {
            gone.add(pos.immutable());
            for (int up = 1; up <= 2; up++) {
                BlockPos above = pos.above(up);
                var holder = HELD.get(key(level, above));
                // Without a live hearth, only blocks above that no memory hold covers and still
                // count as held crumble. Otherwise only blocks held by the same hearth crumble.
                if (id == null ? holder != null || !held(level, above) : !id.equals(holder)) break;
                gone.add(above.immutable());
            }
        } else {
            int j = stone.placed.indexOf(pos);
            // With a known stone, the broken block and everything placed above it go, and the
            // stone keeps the run below.
            gone.addAll(stone.placed.subList(j, stone.placed.size()));
            stone.placed.subList(j, stone.placed.size()).clear();
        }
        for (BlockPos g : gone) {
            StoneKey key = key(level, g);
            // A hold taken by another hearth is left in place.
            if (id == null || id.equals(HELD.get(key))) HELD.remove(key);
            unsave(level, g);
            BlockState state = level.getBlockState(g);
            if (ArtsTerrain.restore(level, g)) level.levelEvent(2001, g, Block.getId(state));
        }
        if (owner != null && stone != null) resend(owner);
    }

    /** Explosions leave held blocks alone. */
    @SubscribeEvent
    public static void blasted(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level) || nothingHeld(level.getServer())) return;
        // If the full check fails, only blocks held in memory are spared.
        Guard.rule(FEATURE + " (stones)", () -> event.getAffectedBlocks().removeIf(pos -> held(level, pos)),
                () -> event.getAffectedBlocks().removeIf(pos -> HELD.containsKey(key(level, pos))));
    }

    /** A piston that would push or destroy a held block doesn't move. */
    @SubscribeEvent
    public static void pushed(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level) || nothingHeld(level.getServer())) return;
        Guard.rule(FEATURE + " (stones)", () -> {
            PistonStructureResolver pistons = event.getStructureHelper();
            // An unresolvable push moves nothing, so there's nothing to check.
            if (pistons == null || !pistons.resolve()) return;
            for (BlockPos pos : pistons.getToPush()) {
                if (held(level, pos)) { event.setCanceled(true); return; }
            }
            for (BlockPos pos : pistons.getToDestroy()) {
                if (held(level, pos)) { event.setCanceled(true); return; }
            }
        }, () -> event.setCanceled(true));
    }

    /**
     * Displays and use boxes of this system loaded from disk are leftovers and
     * don't join the level, except a burning hearth's current use box.
     */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (!event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel)) return;
        Entity e = event.getEntity();
        if (e.getType() != EntityType.INTERACTION && e.getType() != EntityType.BLOCK_DISPLAY
                || !e.getPersistentData().hasUUID(TAG)) return;
        Guard.rule(FEATURE, () -> {
            if (e.getType() == EntityType.INTERACTION) {
                for (Hearth h : HEARTHS.values()) {
                    // The current box of a burning hearth is the one entity kept. Everything else
                    // with the tag is refused.
                    if (e.getUUID().equals(h.interaction) && !h.banked) return;
                }
            }
            event.setCanceled(true);
        }, () -> event.setCanceled(true));
    }

    /** Shutdown: respawn points, displays, use boxes and loaded held blocks all go back. */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        Guard.always(FEATURE + " (cleanup)", () -> {
            MinecraftServer server = event.getServer();
            for (var b : List.copyOf(BINDINGS.values())) {
                ServerPlayer p = server.getPlayerList().getPlayer(b.player);
                if (p == null) continue;
                // Suspended bindings already hold the earlier respawn.
                if (!b.suspended) giveBack(p, b);
                // The stored copy is removed too, so login() won't try to undo it later.
                untag(p);
            }
            BINDINGS.clear();
            for (Hearth h : List.copyOf(HEARTHS.values())) {
                dropInteraction(h);
            }
            for (Motion m : MOTIONS) {
                drop(m);
            }
            MOTIONS.clear();
            LIGHTS.clear();
            SLEEPERS.clear();
            for (var e : HELD.keySet()) {
                ServerLevel level = server.getLevel(e.dim());
                if (level == null) continue;
                BlockPos pos = BlockPos.of(e.pos());
                // Unloaded blocks keep their saved entries, so the next start restores them.
                if (!level.isLoaded(pos)) continue; // left in the saved data
                ArtsTerrain.restore(level, pos);
                // The entry is unsaved after restoring, so a failed restore still drops it.
                unsave(level, pos);
            }
            HELD.clear();
        });
    }

    /** Clears all session state once the server has stopped. */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        Guard.always(FEATURE + " (cleanup)", () -> {
            HEARTHS.clear();
            BINDINGS.clear();
            SLEEPERS.clear();
            HELD.clear();
            MOTIONS.clear();
            LIGHTS.clear();
            LAST.clear();
            standing = null;
        });
    }

    // Debug

    private static final Map<UUID, Map<String, Object>> LAST = new HashMap<>();

    private static Map<String, Object> state(Hearth h, String phase) {
        var out = new LinkedHashMap<String, Object>();
        out.put("phase", phase);
        out.put("mastery", h.mastery);
        out.put("tier", h.tier);
        out.put("center", List.of(h.center.x, h.center.y, h.center.z));
        out.put("ring", h.ring);
        // Ticks shown as seconds to one decimal: 2400 ticks gives 1200 / 10 = 120.0.
        out.put("leftSeconds", Math.round(h.left / 2.0) / 10.0);
        out.put("healEvery", h.healEvery);
        out.put("flareDamage", h.flare);
        out.put("banked", h.banked);
        out.put("plants", h.plants);
        out.put("stones", h.stones.size());
        // Stones not yet up are shown as negative planned heights.
        out.put("heights", h.stones.stream().map(s -> s.up ? s.placed.size() : -s.height).toList());
        out.put("raised", h.raised);
        out.put("lit", h.lit);
        out.put("light", h.lightLevel);
        out.put("castDistance", Math.round(h.castDistance * 10.0) / 10.0);
        out.put("useBox", h.interaction != null && h.level.getEntity(h.interaction) != null);
        out.put("comfort", h.comfort.size());
        out.put("flares", h.flares);
        out.put("struck", h.struck);
        out.put("burned", h.burned);
        out.put("fed", h.fed);
        out.put("healed", h.healed);
        out.put("rests", h.rests);
        out.put("binds", h.binds);
        out.put("banks", h.banks);
        out.put("replants", h.replants);
        out.put("bindings", BINDINGS.values().stream().filter(b -> b.hearth.equals(h.id)).count());
        out.put("sleepers", SLEEPERS.values().stream().filter(s -> s.hearth().equals(h.id)).count());
        return out;
    }

    /** Debug snapshot of the player's hearth (or its last recorded end), binding and counters. */
    public static Map<String, Object> debug(ServerPlayer p) {
        var out = new LinkedHashMap<String, Object>();
        Hearth h = HEARTHS.get(p.getUUID());
        out.put("standing", h != null);
        if (h != null) {
            int t = (int) (h.level.getGameTime() - h.plantedAt);
            // The phase is read from ticks since planting: negative means landing, and before
            // RAISE_DONE means kindling.
            out.put("hearth", state(h, h.banked ? "ember" : t < 0 ? "landing" : t < RAISE_DONE ? "kindling" : "burning"));
        } else if (LAST.containsKey(p.getUUID())) {
            out.put("last", LAST.get(p.getUUID()));
        }
        var b = BINDINGS.get(p.getUUID());
        if (b != null) out.put("binding", Map.of("anchor", b.anchor, "suspended", b.suspended,
                "pos", List.of(b.pos.getX(), b.pos.getY(), b.pos.getZ()), "holds", holds(p, b)));
        out.put("motions", MOTIONS.size());
        out.put("lightSteps", LIGHTS.size());
        out.put("heldBlocks", HELD.size());
        out.put("savedStones", standing(p.server).stones.size());
        out.put("numbers", Map.of("ring", ringRadius(0) + "/" + ringRadius(10), "burn", burnTicks(0) + "/" + burnTicks(10),
                "heal", healTicks(0) + "/" + healTicks(10), "flare", flareDamage(0) + "/" + flareDamage(10),
                "cost", cost(0) + "/" + cost(10), "throwSpeed", THROW_SPEED));
        return out;
    }

}
