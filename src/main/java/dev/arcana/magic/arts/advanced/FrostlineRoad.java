package dev.arcana.magic.arts.advanced;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsRiding;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTerrain;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/** frostline_road -- an ice road laid ahead of the caster that thaws away slice by slice.
 *  From tier 1, casting while riding on one's own road and holding the key steers a new
 *  road under the mount; from tier 2 the steered ride rams enemies and can leap. Every
 *  block the road touches is handed to ArtsTerrain and restored when its slice thaws. */
@EventBusSubscriber(modid = "arcana")
public final class FrostlineRoad {
    private FrostlineRoad() {}

    public static final String SPELL = "arcana:frostline_road";
    public static final int STYLE = 708;
    public static final String FEATURE = "Arcana Arts: Frostline Road";

    // visual parts
    public static final int FRONT = 0;   // the laying front
    public static final int STOP = 1;    // burst where a blocked road stops
    public static final int MIST = 2;    // mist warning along the stretches about to thaw
    public static final int STEER = 3;   // frost head following the steered ride
    public static final int RAM = 4;     // prow shard riding ahead of the steered rider
    public static final int LEAP = 5;    // leap arc trace
    public static final int SMASH = 6;   // ice shatter at a struck creature, one-shot

    // lay tuning
    static final double COST = 70.0;
    static final double LENGTH_BASE = 160.0;         // blocks of road, low end of the cast scale
    static final double LENGTH_FULL = 320.0;         // high end
    static final double SPEED_BASE = 1.0;            // blocks/tick the road lays, low end
    static final double SPEED_FULL = 2.0;            // high end
    static final int LIFE_BASE = 3600;               // ticks a slice holds (three minutes), low end
    static final int LIFE_FULL = 7200;               // six minutes, high end
    static final int LAVA_LIFE_BASE = 600;           // shorter life over lava
    static final int LAVA_LIFE_FULL = 1800;
    static final int HEADROOM = 3;                   // blocks of open air kept above the deck
    static final int MIST_RATE = 2;                  // slices one beat may thaw
    static final int TRAIL_RATE = 6;                 // slices one beat may thaw while steering
    static final double STEP = 0.5;                  // blocks between slices
    /** Column positions across the pane, in blocks from the centreline. 0 is the road's own
     *  line -- if that column won't go ice the road doesn't lay there. The rest widen the
     *  road where they can and are skipped where they can't. */
    private static final double[] ACROSS = { 0, -0.625, 0.625, -1.25, 1.25 };
    /** Neighbour sides the rime checks; UP only from the top headroom cell. */
    private static final Direction[] RIME_SIDES = { Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.UP };

    public static final double HOLD_MASTER = 110.0;     // total mana to steer below tier 2
    public static final double HOLD_MAX = 170.0;        // total mana to steer from tier 2
    static final int COMMIT_TICKS = 16;                 // ticks the key must stay held before steering opens
    static final double STEER_SPEED = 1.5;              // blocks/tick while steering
    static final int STEER_TICKS = 1200;                // sixty seconds of steer at a time
    static final double STEER_MOST = 1500;              // blocks laid by one steer spell
    static final double TRAIL = 64;                     // blocks of road kept behind the lead while steering
    static final double LEAD = 5;                       // blocks behind the nose the ride is carried to
    static final double TURN = 8;                       // deg/tick the heading may follow the look
    static final float RAM_LOW = 8;                     // ramming damage at RAM_FROM
    static final float RAM_HIGH = 24;                   // ramming damage from RAM_TO up
    static final double RAM_FROM = 1.0;                 // blocks/tick before blows land
    static final double RAM_TO = 1.5;                   // ...up to here
    static final int RAM_GAP = 40;                      // ticks a creature is immune after one blow
    static final int LEAP_GAP = 200;                    // ten seconds between leaps
    static final int SAFE_TICKS = 60;                   // a leapt rider is shielded this long after landing
    static final double LEAP_MOST = 30;                 // the longest span one leap covers
    static final double LEAP_OPEN = 12;                 // shortest leap over open road
    /** Exponent easing a leap's horizontal travel. */
    public static final double LEAP_EASE = 1.6;
    /** Layer offsets tried, in order, for a landing past a block. */
    private static final int[] LANDINGS = { 0, 1, -1, 2, -2, 3, -3 };
    static final int FALLBACK = 2400;                   // extra ticks a placed block may outlive its slice

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0, (p, cast) -> release(p, cast));

    static {
        ArtsRiding.register(SPELL,
                p -> SpellEvolution.tier(p, SPELL) >= 1 && riding(p, p.getRootVehicle()) != null);
    }

    private static final List<Road> ROADS = new ArrayList<>();
    /** Casts waiting out the commit window while riding one's own road, keyed by caster. */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /** Entities spared fall damage after a leap, until a given tick. */
    private static final Map<UUID, Safe> SAFE = new HashMap<>();

    private record Pending(ArtsCast cast, Entity ride, long at) {}

    private record Safe(Entity entity, long until) {}

    /** One laid stretch: the blocks it holds and when it thaws. */
    static final class Slice {
        final int index;
        final double at;               // laid distance when it went down
        final Vec3 top;                // deck centre at lay time; where the mist and thaw puff draw
        final List<BlockPos> ice = new ArrayList<>();
        final List<BlockPos> room = new ArrayList<>();
        final List<BlockPos> rime = new ArrayList<>();
        boolean lava;                  // laid over lava at any column -- thaws sooner
        boolean bridge;                // laid over air, fluid or soft growth -- riders are moved off before it thaws
        boolean gone;
        /**
         * MAX_VALUE means not yet scheduled; schedule() and trail() check for it before setting a
         * thaw tick.
         */
        long until = Long.MAX_VALUE;   // thaw tick; set when scheduled
        /**
         * How many times the thaw has been postponed to move riders off; capped at four.
         */
        int waits;

        Slice(int index, double at, Vec3 top) {
            this.index = index;
            this.at = at;
            this.top = top;
        }

        /** Nothing was placed for this slice. */
        boolean empty() {
            return ice.isEmpty() && room.isEmpty() && rime.isEmpty();
        }
    }

    static final class Road {
        final UUID id = UUID.randomUUID();
        final UUID owner;
        final ServerLevel level;
        final int mastery;
        final int tier;
        final int life;
        final int lavaLife;
        final double length;
        final double speed;
        final List<Slice> slices = new ArrayList<>();
        /** every block we hold, mapped to the slice that placed it. */
        final Map<Long, Slice> held = new HashMap<>();
        /** the tops of held ice -- the walkable layer. */
        final Set<Long> surface = new HashSet<>();
        /** held rime blocks; dropped when their spot is re-laid or opened as head room. */
        final Set<Long> rimes = new HashSet<>();
        /** recent head positions, newest last; the steer carry reads the road behind the nose from this. */
        final List<Vec3> path = new ArrayList<>();
        /** the tick each mob was last shoved aside by the laying. */
        final Map<UUID, Long> shoved = new HashMap<>();
        double x;
        double z;
        double laid;
        /** distance owed to the laying but not yet stepped; one step per STEP banked. */
        double owed;
        /** fractional layers banked by the steer pitch, carried between steps. */
        double climb;
        int y;                         // the deck's block layer
        Vec3 dir;
        int left;                      // slices still standing
        /**
         * Index of the next slice trail() checks; it only moves forward.
         */
        int trail;                     // the oldest slice the steer trail hasn't thaw-scheduled yet
        boolean laying = true;
        /** set once the mist warning has been sent for the water and the lava stretches. */
        boolean misted;
        boolean lavaMisted;
        @Nullable
        Steer steer;
        long nextDue = Long.MAX_VALUE;

        Road(ServerPlayer p, ArtsCast cast, double x, double z, int y, Vec3 dir, double length, double speed) {
            this.owner = p.getUUID();
            this.level = p.serverLevel();
            this.mastery = cast.mastery;
            this.tier = cast.tier;
            this.life = (int) Math.round(cast.scale(LIFE_BASE, LIFE_FULL));
            this.lavaLife = (int) Math.round(cast.scale(LAVA_LIFE_BASE, LAVA_LIFE_FULL));
            this.x = x;
            this.z = z;
            this.y = y;
            this.dir = dir;
            this.length = length;
            this.speed = speed;
        }

        Vec3 head() {
            return new Vec3(x, y + 1, z);
        }

        boolean holds(BlockPos pos) {
            return held.containsKey(pos.asLong());
        }

        void hold(BlockPos pos, Slice s, boolean top) {
            long k = pos.asLong();
            held.put(k, s);
            if (top) surface.add(k);
            else surface.remove(k);
        }

        void release(BlockPos pos) {
            long k = pos.asLong();
            held.remove(k);
            surface.remove(k);
            rimes.remove(k);
        }

        /** Backstop lifetime handed to every placed block; normally its slice restores it first. */
        int fallback() {
            // The fallback outlives the slice's normal life by FALLBACK, and by the full steer
            // time on steered roads, since trail slices may be scheduled late.
            return life + FALLBACK + (steer != null ? STEER_TICKS : 0);
        }

        boolean done() {
            // A road stays in the list until it has stopped laying and steering and every standing
            // slice has thawed.
            return !laying && steer == null && left <= 0;
        }
    }

    static final class Steer {
        final Entity ride;
        final long start;
        final boolean ram;
        final UUID front = UUID.randomUUID();
        final UUID prow = UUID.randomUUID();
        final Map<UUID, Long> rammed = new HashMap<>();
        @Nullable
        Vec3 last;
        @Nullable
        Flight flight;
        long leapReady;

        Steer(Entity ride, long start, boolean ram) {
            this.ride = ride;
            this.start = start;
            this.ram = ram;
        }
    }

    /** One leap in the air: the whole arc is decided at takeoff, flown on rails after. */
    record Flight(Vec3 from, Vec3 to, long start, int ticks, double height) {}

    /** Cast: riding on one's own road from tier 1 opens the commit window; otherwise the
     *  road is laid at once, or the cast is refused. */
    private static void release(ServerPlayer p, ArtsCast cast) {
        Entity ride = p.getRootVehicle();
        // Only from tier 1, mounted on something other than oneself and standing on one's own
        // road, does a cast wait in PENDING; the choice between steer and plain road is made in
        // the tick once the commit window closes.
        if (cast.tier >= 1 && ride != p && riding(p, ride) != null) {
            PENDING.put(p.getUUID(), new Pending(cast, ride, p.serverLevel().getGameTime()));
            return;
        }
        // Otherwise the road is laid at once; a refusal is thrown, leaving any refund to the
        // caller.
        Component failure = begin(p, cast, ride);
        if (failure != null) {
            throw Refusal.of(failure);
        }
    }

    /** Start a laid road from the body, or return the refusal. */
    @Nullable
    private static Component begin(ServerPlayer p, ArtsCast cast, Entity body) {
        ServerLevel level = p.serverLevel();
        Vec3 dir = flat(p);
        int y = layer(level, body);
        if (cast.mastery >= 10) {
            float pitch = p.getXRot();
            // look up, step up a layer; look down steeply, drop one
            if (pitch < -25f) y += 1;
            else if (pitch > 40f) y -= 1;
        }
        // The fluid check is 0.05 above the feet, so standing on a fluid's bottom still counts as
        // afloat.
        boolean afloat = !level.getFluidState(BlockPos.containing(body.getX(), body.getY() + 0.05, body.getZ())).isEmpty();
        // afloat the road starts under the body; otherwise one block ahead
        double x = Math.floor(body.getX()) + 0.5;
        double z = Math.floor(body.getZ()) + 0.5;
        if (!afloat) {
            x += dir.x;
            z += dir.z;
        }
        Road r = new Road(p, cast, x, z, y, dir, cast.scale(LENGTH_BASE, LENGTH_FULL), cast.scale(SPEED_BASE, SPEED_FULL));
        // Only the starting spot must be open; a road blocked later simply stops there.
        if (!open(r, x, z, y)) {
            return ArcanaText.tr("arcana.frostline_road.blocked");
        }
        // plan measures the distance that can be laid straight ahead now; that distance sets the
        // front visual's radius and its duration at speed plus 40 ticks.
        double planned = plan(r);
        ROADS.add(r);
        double total = planned;
        ArtsVisuals.make(level, STYLE).id(r.id).part(FRONT)
                .owner(p).power(cast.mastery, cast.tier).at(r.head())
                .vector(dir.scale(r.speed)).radius(total).duration((int) Math.ceil(total / r.speed) + 40)
                .points(List.of(r.head())).live();
        ArtsTargets.sound(level, r.head(), SoundEvents.POWDER_SNOW_PLACE, 1.4f, 0.6f);
        ArtsTargets.sound(level, r.head(), SoundEvents.AMETHYST_BLOCK_RESONATE, 1f, 1.5f);
        return null;
    }

    /** How far the road can run straight ahead before something blocks it. */
    private static double plan(Road r) {
        // Samples are STEP apart, the same spacing the laying uses, so the first blocked sample is
        // where the road would stop.
        for (double d = 0; d < r.length; d += STEP) {
            if (!open(r, r.x + r.dir.x * d, r.z + r.dir.z * d, r.y)) return d;
        }
        return r.length;
    }

    /** The look's heading, flattened to the horizontal. */
    static Vec3 flat(ServerPlayer p) {
        double yaw = Math.toRadians(p.getYRot());
        // This is the flat heading for the player's yaw: yaw 0 points to +z and yaw 90 to -x.
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /** The deck's layer: in fluid, the topmost fluid block (up to four above the feet);
     *  otherwise the block under the feet. */
    static int layer(ServerLevel level, Entity body) {
        BlockPos feet = BlockPos.containing(body.getX(), body.getY() + 0.05, body.getZ());
        if (!level.getFluidState(feet).isEmpty()) {
            BlockPos pos = feet;
            // In fluid the deck rises to the topmost fluid block, at most four above the feet, so
            // a road cast underwater surfaces only from a shallow depth.
            for (int i = 0; i < 4 && !level.getFluidState(pos.above()).isEmpty(); i++) {
                pos = pos.above();
            }
            return pos.getY();
        }
        // On land the deck is the block 0.2 under the feet.
        return BlockPos.containing(body.getX(), body.getY() - 0.2, body.getZ()).getY();
    }

    /** The caster's own road whose surface the ride stands on, if any. */
    @Nullable
    private static Road riding(ServerPlayer p, Entity ride) {
        BlockPos under = BlockPos.containing(ride.getX(), ride.getY() - 0.2, ride.getZ());
        for (Road r : ROADS) {
            if (!r.owner.equals(p.getUUID()) || r.level != ride.level()) continue;
            // The ride counts as on the road when the block under it, or the one below that, is
            // held surface; the second covers rides floating slightly above the deck.
            if (r.surface.contains(under.asLong()) || r.surface.contains(under.below().asLong())) {
                return r;
            }
        }
        return null;
    }

    // ---- block classification -------------------------------------------------

    /** Blocks the road never takes: unbreakable, obsidian-likes and wither-immune. */
    static boolean hard(ServerLevel level, BlockPos pos, BlockState s) {
        return s.getDestroySpeed(level, pos) < 0 || s.is(Blocks.OBSIDIAN)
                || s.is(Blocks.CRYING_OBSIDIAN) || s.is(Blocks.RESPAWN_ANCHOR)
                || s.is(Blocks.ANCIENT_DEBRIS) || s.is(BlockTags.WITHER_IMMUNE);
    }

    /** Plants and replaceables the road clears or bridges over. */
    static boolean soft(BlockState s) {
        // Block entities and fluid-holding blocks are never soft, even when tagged replaceable.
        if (s.hasBlockEntity() || !s.getFluidState().isEmpty()) return false;
        return s.is(BlockTags.REPLACEABLE) || s.is(BlockTags.FLOWERS) || s.is(BlockTags.SAPLINGS)
                || s.is(Blocks.BROWN_MUSHROOM) || s.is(Blocks.RED_MUSHROOM)
                || s.is(Blocks.SUGAR_CANE) || s.is(Blocks.SWEET_BERRY_BUSH)
                || s.is(Blocks.MOSS_CARPET) || s.is(Blocks.PINK_PETALS)
                || s.is(Blocks.CAVE_VINES) || s.is(Blocks.CAVE_VINES_PLANT)
                || s.is(Blocks.SMALL_DRIPLEAF) || s.is(Blocks.BIG_DRIPLEAF) || s.is(Blocks.BIG_DRIPLEAF_STEM)
                || s.is(Blocks.SPORE_BLOSSOM) || s.is(Blocks.CACTUS) || s.is(Blocks.BAMBOO)
                || s.is(Blocks.BAMBOO_SAPLING) || s.is(Blocks.LILY_PAD) || s.is(Blocks.COCOA);
    }

    /** Fluid blocks and water plants. */
    static boolean liquid(BlockState s) {
        // Only blocks that hold fluid count, and never block entities.
        if (s.hasBlockEntity() || s.getFluidState().isEmpty()) return false;
        return s.getBlock() instanceof LiquidBlock || s.is(Blocks.KELP) || s.is(Blocks.KELP_PLANT)
                || s.is(Blocks.SEAGRASS) || s.is(Blocks.TALL_SEAGRASS) || s.is(Blocks.BUBBLE_COLUMN);
    }

    /** A log whose column, within ten blocks up, ends in natural (non-persistent) leaves. */
    static boolean trunk(ServerLevel level, BlockPos pos) {
        for (int i = 1; i <= 10; i++) {
            BlockState s = level.getBlockState(pos.above(i));
            // The first leaves block up the column decides: natural leaves make this a trunk,
            // player-placed leaves do not.
            if (s.hasProperty(LeavesBlock.PERSISTENT)) return !s.getValue(LeavesBlock.PERSISTENT);
            // Anything other than logs before the leaves means it is not a tree; ten logs with no
            // leaves also fail.
            if (!s.is(BlockTags.LOGS)) return false;
        }
        return false;
    }

    /** Natural terrain the road may cut through: earth, stone, natural leaves and tree trunks. */
    static boolean ground(ServerLevel level, BlockPos pos, BlockState s) {
        // Block entities and the hard blocks are never ground, whatever their tags.
        if (s.hasBlockEntity() || hard(level, pos, s)) return false;
        if (s.is(BlockTags.DIRT) || s.is(BlockTags.SAND) || s.is(BlockTags.BASE_STONE_OVERWORLD)
                || s.is(BlockTags.BASE_STONE_NETHER) || s.is(BlockTags.TERRACOTTA) || s.is(BlockTags.ICE)
                || s.is(BlockTags.NYLIUM) || s.is(Tags.Blocks.ORES)
                || s.is(Blocks.GRAVEL) || s.is(Blocks.CLAY) || s.is(Blocks.SNOW_BLOCK)
                || s.is(Blocks.POWDER_SNOW) || s.is(Blocks.SANDSTONE) || s.is(Blocks.RED_SANDSTONE)
                || s.is(Blocks.MAGMA_BLOCK) || s.is(Blocks.SOUL_SAND) || s.is(Blocks.SOUL_SOIL)
                || s.is(Blocks.CALCITE) || s.is(Blocks.DRIPSTONE_BLOCK) || s.is(Blocks.POINTED_DRIPSTONE)
                || s.is(Blocks.SMOOTH_BASALT) || s.is(Blocks.AMETHYST_BLOCK)
                || s.is(Blocks.END_STONE) || s.is(Blocks.SCULK)
                || s.is(Blocks.MUSHROOM_STEM) || s.is(Blocks.BROWN_MUSHROOM_BLOCK)
                || s.is(Blocks.RED_MUSHROOM_BLOCK) || s.is(Blocks.MANGROVE_ROOTS)) return true;
        // Leaves count only when natural; logs only when trunk() finds natural leaves above them.
        if (s.hasProperty(LeavesBlock.PERSISTENT)) return !s.getValue(LeavesBlock.PERSISTENT);
        return s.is(BlockTags.LOGS) && trunk(level, pos);
    }

    /** Anything the road may replace. */
    static boolean takeable(ServerLevel level, BlockPos pos, BlockState s) {
        return s.isAir() || soft(s) || liquid(s) || ground(level, pos, s);
    }

    /** Neighbours the rime freezes over: fluids and falling blocks, never block entities. */
    static boolean spills(BlockState s) {
        if (s.hasBlockEntity()) return false;
        return liquid(s) || s.getBlock() instanceof FallingBlock;
    }

    // ---- laying ---------------------------------------------------------------

    /** Whether the deck block and the headroom above it can be taken here. */
    private static boolean open(Road r, double x, double z, int y) {
        ServerLevel level = r.level;
        BlockPos pos = BlockPos.containing(x, y, z);
        // Both the deck and the top headroom cell must be loaded; checking a column's ends covers
        // the height the laying touches.
        if (!level.isLoaded(pos) || !level.isLoaded(pos.above(HEADROOM))) return false;
        // Cells this road holds or ArtsTerrain already tracks pass without a type check, since
        // column() can re-lay or skip them.
        if (!r.holds(pos) && !ArtsTerrain.tracked(level, pos)
                && !takeable(level, pos, level.getBlockState(pos))) return false;
        for (int h = 1; h <= HEADROOM; h++) {
            BlockPos up = pos.above(h);
            long k = up.asLong();
            // Our own deck inside the headroom means the road would pass under itself, which is
            // refused.
            if (r.surface.contains(k)) return false; // ran into our own ice
            // Held or tracked headroom cells are not blocking; column() opens rime again and
            // leaves other tracked cells alone.
            if (r.holds(up) || ArtsTerrain.tracked(level, up)) continue;
            BlockState s = level.getBlockState(up);
            if (!s.isAir() && !takeable(level, up, s)) return false; // something solid stands there
        }
        return true;
    }

    /** Lay one stretch at the leading edge: the pane across at the deck layer, then rime the
     *  sides of what went up, then settle whatever is standing on it. */
    private static boolean step(Road r, ServerPlayer p) {
        // The nose is checked again because the world may have changed since planning.
        if (!open(r, r.x, r.z, r.y)) return false;
        // perp is the heading turned 90° in the flat plane, used to spread the pane across.
        Vec3 perp = new Vec3(-r.dir.z, 0, r.dir.x);
        Slice s = new Slice(r.slices.size(), r.laid, r.head());
        for (double o : ACROSS) {
            BlockPos pos = BlockPos.containing(r.x + perp.x * o, r.y, r.z + perp.z * o);
            // columns whose block centre lies within three-quarters of a block of the line
            // get blue ice, the rest packed ice
            double off = Math.abs((pos.getX() + 0.5 - r.x) * perp.x
                    + (pos.getZ() + 0.5 - r.z) * perp.z);
            if (!column(r, p, s, pos, off <= 0.75)) {
                // A side column that will not take ice is skipped; only the centre line stops the
                // road.
                if (o == 0) return false; // the line itself blocked -- the road stops here
            }
        }
        rime(r, p, s, perp);
        // An empty slice is not kept or counted, so left counts only slices that hold blocks; the
        // nose still advances past it.
        if (!s.empty()) {
            r.slices.add(s);
            r.left++;
            settle(r, p, s, perp);
        }
        // keep the last 96 head positions for the steer carry
        r.path.add(r.head());
        // The path is capped at 96 entries, 48 blocks at STEP spacing, which covers the carry's
        // LEAD look-back.
        if (r.path.size() > 96) r.path.remove(0);
        r.x += r.dir.x * STEP;
        r.z += r.dir.z * STEP;
        r.laid += STEP;
        return true;
    }

    /** One column of the pane: clear the head room above, then place the ice. A spot this
     *  road already holds is re-laid. false when the column will not take the ice. */
    private static boolean column(Road r, ServerPlayer p, Slice s, BlockPos pos, boolean blue) {
        ServerLevel level = r.level;
        if (!level.isLoaded(pos)) return false;
        BlockState ice = (blue ? Blocks.BLUE_ICE : Blocks.PACKED_ICE).defaultBlockState();
        final int ticks = r.fallback();
        // A spot this road already holds is re-laid; if it is already deck surface, nothing is
        // placed and the column counts as taken.
        if (r.holds(pos)) {
            if (r.surface.contains(pos.asLong())) return true; // laying over our own recent ice
            if (!ArtsTerrain.place(p, pos, ice, ticks, null, x -> true)) return false;
            // A rime cell turned into deck stops being rime and moves to this slice, so the older
            // slice will not restore it.
            r.rimes.remove(pos.asLong());
            r.hold(pos, s, true);
            s.ice.add(pos);
            return true;
        }
        // A cell tracked by ArtsTerrain but not held by this road is left as it is and counted as
        // laid, so two effects never fight over it.
        if (ArtsTerrain.tracked(level, pos)) return true;
        // unstale runs before the block is read, so a stale record from another road is restored
        // first and the type check sees the real block.
        unstale(r, pos);
        BlockState here = level.getBlockState(pos);
        if (!takeable(level, pos, here)) return false;
        // the head room first, top down
        for (int h = HEADROOM; h >= 1; h--) {
            BlockPos up = pos.above(h);
            long k = up.asLong();
            if (r.holds(up)) {
                // our own rime standing in the head room is opened again
                if (r.rimes.contains(k)
                        && ArtsTerrain.place(p, up, Blocks.AIR.defaultBlockState(), ticks, null, x -> true)) {
                    r.rimes.remove(k);
                    r.hold(up, s, false);
                    s.room.add(up);
                }
                continue;
            }
            if (ArtsTerrain.tracked(level, up)) continue;
            BlockState st = level.getBlockState(up);
            // Air needs no clearing, and untakeable blocks are left standing; open() has already
            // refused the column if they block it.
            if (st.isAir() || !takeable(level, up, st)) continue;
            unstale(r, up);
            if (ArtsTerrain.place(p, up, Blocks.AIR.defaultBlockState(), ticks, null, x -> true)) {
                r.hold(up, s, false);
                s.room.add(up);
            }
        }
        // Lava in the deck cell or just below marks the slice as lava, so it thaws on the shorter
        // lava life.
        boolean lava = here.getFluidState().is(FluidTags.LAVA) || level.getFluidState(pos.below()).is(FluidTags.LAVA);
        // A deck laid over air, fluid or soft growth is a bridge: nothing solid will remain when
        // it thaws.
        boolean bridge = here.isAir() || !here.getFluidState().isEmpty() || soft(here);
        // the ice last; if it is refused the spot is not held
        if (!ArtsTerrain.place(p, pos, ice, ticks, null, x -> true)) return false;
        r.hold(pos, s, true);
        s.ice.add(pos);
        s.lava |= lava;
        s.bridge |= bridge;
        return true;
    }

    /** Restore any earlier record at this spot and drop it from every other road. */
    private static void unstale(Road r, BlockPos pos) {
        ArtsTerrain.restore(r.level, pos);
        for (Road other : ROADS) {
            // Another road that held this cell loses its claim, so its slices' restore() will skip
            // it.
            if (other != r && other.level == r.level) other.release(pos);
        }
    }

    /** Freeze fluids and falling blocks bordering the head room of the fresh ice into packed
     *  ice, leaving the cells just ahead of the laying front alone. */
    private static void rime(Road r, ServerPlayer p, Slice s, Vec3 perp) {
        ServerLevel level = r.level;
        final int ticks = r.fallback();
        // The ice list is copied because the rime loop places blocks and must not see cells added
        // during the pass.
        for (BlockPos base : List.copyOf(s.ice)) {
            for (int h = 1; h <= HEADROOM; h++) {
                BlockPos cell = base.above(h);
                // Only air cells of the headroom border anything that needs freezing; cells left
                // solid are skipped.
                if (!level.getBlockState(cell).isAir()) continue;
                for (Direction d : RIME_SIDES) {
                    if (d == Direction.UP && h < HEADROOM) continue; // only the top cell caps upward
                    BlockPos n = cell.relative(d);
                    if (r.holds(n) || ArtsTerrain.tracked(level, n)) continue;
                    // Neighbours just ahead of a moving front are skipped so the rime does not
                    // freeze what the front will lay next; the last slices are rimed when laying
                    // stops.
                    if (d != Direction.UP && ahead(r, n, perp)) continue;
                    if (spills(level.getBlockState(n))) {
                        unstale(r, n);
                        if (ArtsTerrain.place(p, n, Blocks.PACKED_ICE.defaultBlockState(),
                                ticks, null, x -> true)) {
                            r.hold(n, s, false);
                            r.rimes.add(n.asLong());
                            s.rime.add(n);
                        }
                    }
                }
            }
        }
    }

    /** Whether the cell lies within two blocks ahead of a still-moving front, in the pane's
     *  columns and the head room's height. */
    private static boolean ahead(Road r, BlockPos n, Vec3 perp) {
        // With no moving front nothing is ahead, so rime freezes everything.
        if (!r.laying && r.steer == null) return false;
        // Only cells from the deck to one above the headroom, and within two blocks ahead at any
        // ACROSS column, count as ahead.
        if (n.getY() < r.y || n.getY() > r.y + HEADROOM + 1) return false;
        for (double k = STEP; k <= 2; k += STEP) {
            for (double o : ACROSS) {
                int cx = Mth.floor(r.x + r.dir.x * k + perp.x * o);
                int cz = Mth.floor(r.z + r.dir.z * k + perp.z * o);
                if (cx == n.getX() && cz == n.getZ()) return true;
            }
        }
        return false;
    }

    /** Lift anything sunk into the fresh ice onto it, and shove enemies aside (at most once
     *  a second each). */
    private static void settle(Road r, ServerPlayer p, Slice s, Vec3 perp) {
        if (s.ice.isEmpty()) return;
        ServerLevel level = r.level;
        AABB box = null;
        for (BlockPos pos : s.ice) {
            AABB b = new AABB(pos).expandTowards(0, HEADROOM, 0);
            box = box == null ? b : box.minmax(b);
        }
        long now = level.getGameTime();
        double top = r.y + 1;
        for (Entity e : level.getEntities((Entity) null, box,
                x -> x.isAlive() && !x.isSpectator() && !x.isPassenger())) {
            // Only entities whose feet are below the new deck top and whose box reaches into this
            // slice's ice are lifted, to 0.01 above the top.
            if (e.getY() < top - 0.01 && e.getBoundingBox().maxY > r.y && inside(s, e)) {
                lift(e, top + 0.01);
            }
            if (e instanceof LivingEntity le && le != p && ArtsTargets.enemy(p, le)) {
                Long last = r.shoved.get(le.getUUID());
                // Each enemy is shoved at most once per 20 ticks; lifting still applies between
                // shoves.
                if (last != null && now - last < 20) continue;
                r.shoved.put(le.getUUID(), now);
                // The sign of the dot product with perp says which side of the line the enemy
                // stands on, and it is pushed further that way.
                double side = (le.getX() - r.x) * perp.x + (le.getZ() - r.z) * perp.z;
                Vec3 push = perp.scale(side >= 0 ? 0.48 : -0.48).add(0, 0.3, 0);
                le.setDeltaMovement(push);
                le.hurtMarked = true;
            }
        }
        // Entries older than 40 ticks are pruned only once more than 64 are kept.
        if (r.shoved.size() > 64) r.shoved.values().removeIf(t -> now - t > 40);
    }

    private static boolean inside(Slice s, Entity e) {
        AABB bb = e.getBoundingBox();
        for (BlockPos pos : s.ice) {
            if (bb.intersects(new AABB(pos))) return true;
        }
        return false;
    }

    private static void lift(Entity e, double y) {
        if (e instanceof ServerPlayer sp) {
            // a teleport keeps the client in step
            sp.teleportTo(sp.getX(), y, sp.getZ());
            return;
        }
        e.setPos(e.getX(), y, e.getZ());
        // A moved vehicle driven by a player gets a vehicle-move packet so the driver's client
        // matches the server.
        if (e.getControllingPassenger() instanceof ServerPlayer driver) {
            driver.connection.send(new ClientboundMoveVehiclePacket(e));
        }
    }

    // ---- the laying beats -----------------------------------------------------

    private static void lay(Road r, @Nullable ServerPlayer p, long now) {
        // A missing caster or a change of level ends the laying with no final rime, since rime
        // needs the caster.
        if (p == null || p.serverLevel() != r.level) {
            stop(r, p, now, false); // the caster left or changed level; the road stops here
            return;
        }
        // Speed is banked into owed, and one STEP is laid per STEP banked; at speed 1.5 that is
        // three steps every two ticks.
        r.owed += r.speed;
        while (r.owed >= STEP && r.laid < r.length) {
            r.owed -= STEP;
            if (step(r, p)) continue;
            stop(r, p, now, true);
            return;
        }
        // ice on glass; the pitch cycles with the tick
        if (now % 3 == 0) {
            ArtsTargets.sound(r.level, r.head(), SoundEvents.GLASS_PLACE, 0.55f, 1.4f + (now % 7) * 0.06f);
        }
        // Reaching full length stops without the blocked burst.
        if (r.laid >= r.length) stop(r, p, now, false);
    }

    /** Laying is over: rime the last stretches, schedule the thaw, close the front visual
     *  and, if blocked, show it. */
    private static void stop(Road r, @Nullable ServerPlayer p, long now, boolean blocked) {
        r.laying = false;
        if (p != null) {
            Vec3 perp = new Vec3(-r.dir.z, 0, r.dir.x);
            // the last stretches were laid with their front still open; rime them now
            for (int i = Math.max(0, r.slices.size() - 4); i < r.slices.size(); i++) {
                rime(r, p, r.slices.get(i), perp);
            }
        }
        schedule(r, now);
        ArtsVisuals.finish(r.id, r.head(), 14);
        if (blocked) {
            ArtsVisuals.make(r.level, STYLE).part(STOP)
                    .owner(r.owner).power(r.mastery, r.tier).at(r.head()).vector(r.dir).duration(34).send();
            ArtsTargets.sound(r.level, r.head(), SoundEvents.GLASS_BREAK, 1.2f, 0.7f);
        }
    }

    // ---- the timed thaw -------------------------------------------------------

    /** Give every unscheduled slice its thaw tick: its life from now, the newest slices a
     *  little later so the road thaws from the start toward the end. */
    private static void schedule(Road r, long from) {
        int n = r.slices.size();
        for (int i = 0; i < n; i++) {
            Slice s = r.slices.get(i);
            if (s.gone || s.until != Long.MAX_VALUE) continue;
            // The oldest slice gets the most extra delay, one tick per MIST_RATE slices between it
            // and the newest; with 300 slices the first waits 149 ticks past its life.
            s.until = from + (s.lava ? r.lavaLife : r.life) + (n - 1 - i) / MIST_RATE;
            r.nextDue = Math.min(r.nextDue, s.until);
        }
    }

    /** The thaw beat: due slices vanish, up to the beat's budget. Off a steer, the first due
     *  water and lava stretches each send one mist warning. */
    private static void mist(Road r, long now) {
        // nextDue lets most ticks skip the scan entirely.
        if (r.left <= 0 || now < r.nextDue) return;
        int budget = r.steer != null ? TRAIL_RATE : MIST_RATE;
        long next = Long.MAX_VALUE;
        // Slices are scanned newest first; because the budget is spent in that order, the oldest
        // due slices may wait for a later beat.
        for (int i = r.slices.size() - 1; i >= 0; i--) {
            Slice s = r.slices.get(i);
            if (s.gone) continue;
            if (s.until > now || budget <= 0) {
                // A slice not yet due, or waiting for budget, is rechecked no sooner than the next
                // tick.
                next = Math.min(next, Math.max(s.until, now + 1)); // waiting (or out of budget)
                continue;
            }
            // Each road sends at most one mist warning for water stretches and one for lava, and
            // never while steering.
            if (r.steer == null && (s.lava ? !r.lavaMisted : !r.misted)) {
                mistFront(r, i, s.lava);
                if (s.lava) r.lavaMisted = true;
                else r.misted = true;
            }
            if (slide(r, s, now)) {
                next = Math.min(next, s.until);
                continue;
            }
            vanish(r, s);
            budget--;
        }
        r.nextDue = next;
    }

    /** The mist warning: up to 64 points sampled along the standing stretches of the same
     *  kind (lava or not) from this slice back to the start. */
    private static void mistFront(Road r, int from, boolean lava) {
        ArrayList<Vec3> tops = new ArrayList<>();
        for (int i = from; i >= 0; i--) {
            Slice s = r.slices.get(i);
            if (!s.gone && s.lava == lava && !s.ice.isEmpty()) tops.add(s.top);
        }
        int n = tops.size();
        if (n < 2) return;
        int want = Math.min(64, n);
        ArrayList<Vec3> pts = new ArrayList<>(want);
        for (int k = 0; k < want; k++) {
            // Points are spread evenly from the first to the last stretch; with 10 stretches every
            // one is used, and with 200 the step is about 3.2.
            pts.add(tops.get((int) Math.round((double) k * (n - 1) / (want - 1))));
        }
        ArtsVisuals.make(r.level, STYLE).part(MIST)
                .owner(r.owner).power(r.mastery, r.tier).at(tops.get(0))
                .duration(r.slices.size() / 2 + 24).points(pts).send();
    }

    /** A bridging slice with creatures or vehicles on it waits (up to four times, 8 ticks
     *  each) and pushes them toward footing first. false when it may vanish now. */
    private static boolean slide(Road r, Slice s, long now) {
        // Only bridges wait, and at most four times, so a slice is held back at most 32 ticks.
        if (!s.bridge || s.waits >= 4 || s.ice.isEmpty()) return false;
        AABB box = null;
        for (BlockPos pos : s.ice) {
            // The check covers the space just above each ice block, 1.8 high.
            AABB b = new AABB(pos.above()).expandTowards(0, 0.8, 0);
            box = box == null ? b : box.minmax(b);
        }
        List<Entity> on = r.level.getEntities((Entity) null, box,
                x -> x.isAlive() && !x.isSpectator() && !x.isPassenger()
                        && (x instanceof LivingEntity || x instanceof VehicleEntity));
        if (on.isEmpty()) return false;
        for (Entity e : on) {
            Vec3 to = footing(r, e, now);
            if (to != null) push(e, to);
        }
        s.waits++;
        s.until = now + 8;
        return true;
    }

    /** The nearest spot within eight blocks to stand on: a sturdy top (or our ice lasting
     *  more than three seconds more) with two blocks of open space above and no lava. */
    @Nullable
    private static Vec3 footing(Road r, Entity e, long now) {
        ServerLevel level = r.level;
        BlockPos from = e.blockPosition();
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                double d = dx * dx + dz * dz;
                // Columns are tried outward only while closer than the best so far and within a
                // radius of 8.
                if (d > 64 || d >= bestD) continue;
                for (int dy = 2; dy >= -3; dy--) {
                    BlockPos pos = from.offset(dx, dy - 1, dz);
                    Slice mine = r.held.get(pos.asLong());
                    // Our own ice counts as footing only if it lasts more than 60 more ticks.
                    boolean solid = mine != null ? mine.until > now + 60
                            : level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP);
                    if (!solid) continue;
                    BlockPos a = pos.above();
                    if (!level.getBlockState(a).getCollisionShape(level, a).isEmpty()) continue;
                    if (!level.getBlockState(a.above()).getCollisionShape(level, a.above()).isEmpty()) continue;
                    if (level.getFluidState(a).is(FluidTags.LAVA)) continue;
                    best = Vec3.atBottomCenterOf(a);
                    bestD = d;
                    // The first valid layer from two above to three below is taken for that
                    // column.
                    break;
                }
            }
        }
        return best;
    }

    /** One hop toward the footing. */
    private static void push(Entity e, Vec3 to) {
        Vec3 d = to.subtract(e.position());
        double flat = Math.hypot(d.x, d.z);
        Vec3 v = flat < 0.001 ? Vec3.ZERO : new Vec3(d.x / flat, 0, d.z / flat)
                .scale(Math.min(1.1, 0.25 + flat * 0.18));
        // The hop lifts 0.5 when the footing is more than half a block up, otherwise 0.28.
        drive(e, v.add(0, d.y > 0.5 ? 0.5 : 0.28, 0));
    }

    /** Set the motion; a player-driven vehicle gets it sent to its driver, anything else is
     *  marked for the usual sync. */
    private static void drive(Entity e, Vec3 v) {
        e.setDeltaMovement(v);
        if (e.getControllingPassenger() instanceof ServerPlayer driver) {
            // A player-driven vehicle is controlled by its driver's client, so the motion is sent
            // to the driver directly.
            driver.connection.send(new ClientboundSetEntityMotionPacket(e.getId(), v));
        } else {
            e.hurtMarked = true;
        }
    }

    /** Give the ground back for one stretch: ice, then head room, then rime. */
    private static void vanish(Road r, Slice s) {
        s.gone = true;
        r.left--;
        // Ice is restored first so headroom blocks coming back are supported.
        restore(r, s, s.ice);
        // the head room comes back from the bottom up
        s.room.sort(Comparator.comparingInt(Vec3i::getY));
        restore(r, s, s.room);
        restore(r, s, s.rime);
        // a puff where it stood, and a sound every fifth slice
        if (!s.ice.isEmpty()) {
            r.level.sendParticles(ParticleTypes.CLOUD, s.top.x, s.top.y + 0.15, s.top.z,
                    2, 0.7, 0.1, 0.7, 0.004);
        }
        if (s.index % 5 == 0) {
            ArtsTargets.sound(r.level, s.top, SoundEvents.POWDER_SNOW_BREAK, 0.5f, 0.75f + (s.index % 9) * 0.04f);
        }
    }

    /** Restore and release the cells in this list that still belong to this slice. */
    private static void restore(Road r, Slice s, List<BlockPos> list) {
        for (BlockPos pos : list) {
            // Cells re-laid by another slice or released to another road are skipped, so each cell
            // is restored only once.
            if (r.held.get(pos.asLong()) != s) continue;
            ArtsTerrain.restore(r.level, pos);
            r.release(pos);
        }
    }

    // ---- steering -------------------------------------------------------------

    /** Open a steered road under the ride once the extra mana is paid; unpaid, fall back to
     *  a plain road. */
    private static void steerStart(ServerPlayer p, ArtsCast cast, Entity ride) {
        ServerLevel level = p.serverLevel();
        // The cast has already paid COST, so only the difference up to the steer price is charged
        // here: 40 below tier 2, 100 from tier 2.
        final double extra = (cast.tier >= 2 ? HOLD_MAX : HOLD_MASTER) - COST;
        if (!ManaPool.spend(p, extra)) {
            p.displayClientMessage(ArcanaText.tr("arcana.frostline_road.hold_unpaid", ArcanaText.num((int) extra)), true);
            // An unpaid steer falls back to a plain road from the ride; if that is refused too,
            // the cast's payment is refunded.
            refuse(p, cast, begin(p, cast, ride));
            return;
        }
        MagicServer.INSTANCE.sync(p, false);
        long now = level.getGameTime();
        // The steered road starts at the ride's exact position, not a block centre, with the fixed
        // steer length and speed instead of the cast scale.
        Road r = new Road(p, cast, ride.getX(), ride.getZ(), layer(level, ride), flat(p), STEER_MOST, STEER_SPEED);
        r.steer = new Steer(ride, now, cast.tier >= 2);
        // The first path entry lets along() find the ride's own spot before any step is laid.
        r.path.add(new Vec3(ride.getX(), r.y + 1, ride.getZ()));
        ROADS.add(r);
        ArtsVisuals.make(level, STYLE).id(r.steer.front).part(STEER)
                .owner(p).target(ride).power(cast.mastery, cast.tier).at(ride.position())
                .radius(TRAIL).duration(STEER_TICKS + 60).live();
        if (r.steer.ram) {
            ArtsVisuals.make(level, STYLE).id(r.steer.prow).part(RAM)
                    .owner(p).target(ride).power(cast.mastery, cast.tier).at(ride.position())
                    .radius(TRAIL).duration(STEER_TICKS + 60).live();
            ArtsTargets.sound(level, ride.position(), SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2f, 0.6f);
        }
        ArtsTargets.sound(level, ride.position(), SoundEvents.POWDER_SNOW_PLACE, 1.4f, 0.8f);
    }

    /** On a failure, refund what the cast paid and show the reason. Null is success. */
    private static void refuse(ServerPlayer p, ArtsCast cast, @Nullable Component failure) {
        if (failure == null) return;
        ManaPool.restore(p, cast.paid);
        MagicServer.INSTANCE.sync(p, false);
        p.displayClientMessage(failure, true);
    }

    /** One steered tick. Ends when the caster leaves, dismounts, lets go of the key, or the
     *  time or distance runs out. */
    private static void steer(Road r, @Nullable ServerPlayer p, long now) {
        Steer st = r.steer;
        Entity ride = st.ride;
        // The steer ends on any of: caster gone or off level, ride removed, caster no longer on
        // that ride, key released, sixty seconds passed, or STEER_MOST laid.
        if (p == null || p.serverLevel() != r.level || ride.isRemoved()
                || p.getRootVehicle() != ride || !MagicServer.INSTANCE.holding(p, SPELL)
                || now - st.start > STEER_TICKS || r.laid >= STEER_MOST) {
            endSteer(r, p, now);
            return;
        }
        // The steer visuals are moved to the ride once a second, counted from the start of the
        // steer.
        if ((now - st.start) % 20 == 0) follow(r, st);
        // While a leap is in flight the road neither lays, carries, trails nor rams; the flight
        // alone moves the ride.
        if (st.flight != null) {
            fly(r, st, ride, now);
            return;
        }
        // turn the heading toward the look first, then lay straight along it
        turn(r, p);
        double pitch = p.getXRot();
        // Pitching past 20° either way banks a quarter layer per STEP, so the deck changes by one
        // layer every two blocks of road.
        double slope = pitch < -20f ? 0.25 : pitch > 20f ? -0.25 : 0; // layers climbed/dropped per STEP
        // lay up to three steps while the nose is within reach of the ride
        Vec3 at = ride.position();
        // Laying pauses while the nose is 6.5 or more blocks from the ride, so the road never runs
        // far ahead of its rider.
        double lay = Math.hypot(r.x - at.x, r.z - at.z) < 6.5 ? 3 : 0;
        boolean moved = false;
        for (int i = 0; i < lay; i++) {
            double climb = r.climb + slope * STEP;
            // Fractional climb accumulates across steps; a whole layer is taken only once it
            // reaches ±1 and the rest carries over.
            int dy = climb >= 1 ? 1 : climb <= -1 ? -1 : 0;
            r.y += dy;
            if (!step(r, p)) {
                // If the step at the new layer fails, the layer change is undone and the banked
                // climb kept unchanged, so the next tick retries.
                r.y -= dy;
                break;
            }
            r.climb = climb - dy;
            moved = true;
        }
        carry(r, st, ride, moved);
        trail(r, now);
        if (st.ram) ram(r, st, p, ride, now);
        if (moved && now % 3 == 0) {
            ArtsTargets.sound(r.level, r.head(), SoundEvents.GLASS_PLACE, 0.5f, 1.5f + (now % 5) * 0.08f);
        }
    }

    /** Move the steer visuals to the ride. */
    private static void follow(Road r, Steer st) {
        for (UUID id : List.of(st.front, st.prow)) {
            ArtsVisuals.Effect e = ArtsVisuals.current(id);
            if (e != null) {
                ArtsVisuals.update(
                        e.with(e.phase(), st.ride.position(), e.vector(), e.born(), e.duration(), e.points()),
                        r.level);
            }
        }
    }

    /** Ease the heading toward the caster's look, never turning faster than TURN. */
    private static void turn(Road r, ServerPlayer p) {
        double yaw = Math.toRadians(p.getYRot());
        // This is the angle of the look's flat heading (-sin yaw, cos yaw) measured with atan2(z,
        // x), the same way the current heading is measured on the next line.
        double want = Math.atan2(Math.cos(yaw), -Math.sin(yaw));
        double now = Math.atan2(r.dir.z, r.dir.x);
        // wrapDegrees takes the shorter way round, so a look 350° away turns -10°, clamped to at
        // most TURN.
        double delta = Mth.clamp(Mth.wrapDegrees(Math.toDegrees(want - now)), -TURN, TURN);
        double a = now + Math.toRadians(delta);
        r.dir = new Vec3(Math.cos(a), 0, Math.sin(a));
    }

    /** The recorded road position `back` blocks behind the nose. */
    private static Vec3 along(Road r, double back) {
        int n = r.path.size();
        if (n == 0) return r.head();
        // Each recorded head position is one STEP apart, so back / STEP entries counted from the
        // newest gives the position that many blocks behind; beyond the record the oldest entry is
        // used.
        return r.path.get(Math.max(0, n - 1 - (int) Math.round(back / STEP)));
    }

    /** Drive the ride along the road LEAD blocks behind the nose, at the road's height. */
    private static void carry(Road r, Steer st, Entity ride, boolean moving) {
        Vec3 target = along(r, LEAD);
        // The ride is lifted to the highest of three points behind the nose (LEAD, LEAD - 1.5,
        // LEAD - 3), so it rises ahead of a climbing deck instead of clipping into it.
        double lift = Math.max(target.y, Math.max(along(r, LEAD - 1.5).y, along(r, LEAD - 3).y));
        Vec3 at = ride.position();
        double pace = moving ? STEER_SPEED : 0;
        // The heading pace moves the ride forward only on ticks where the road advanced, and 35%
        // of the gap to the target is closed each tick on top of that.
        double vx = r.dir.x * pace + (target.x - at.x) * 0.35;
        double vz = r.dir.z * pace + (target.z - at.z) * 0.35;
        // cap the horizontal speed
        double h = Math.hypot(vx, vz);
        // The horizontal speed is capped at 2.2 blocks per tick with its direction kept, so a far
        // target cannot throw the ride.
        if (h > 2.2) {
            vx *= 2.2 / h;
            vz *= 2.2 / h;
        }
        // Living entities fall 0.08 per tick and others 0.04; that amount is added to a climb so
        // gravity does not eat into the lift.
        double gravity = ride.isNoGravity() ? 0 : ride instanceof LivingEntity ? 0.08 : 0.04;
        double vy;
        if (lift > at.y + 0.05) {
            // A climb closes 80% of the gap plus a small margin and is capped at 0.9 per tick;
            // below the target the ride only settles down, at most 0.6 per tick, never up.
            vy = Mth.clamp((lift + 0.08 - at.y) * 0.8, 0, 0.9) + gravity; // climb, offsetting gravity
        } else {
            vy = Mth.clamp((lift + 0.02 - at.y) * 0.5, -0.6, 0);          // settle down
        }
        drive(ride, new Vec3(vx, vy, vz));
    }

    /** Slices more than LEAD + TRAIL blocks behind the nose are made due at once. */
    private static void trail(Road r, long now) {
        // Everything laid more than LEAD + TRAIL blocks behind the nose is made due at once; trail
        // only ever moves forward, so each slice is checked a single time.
        double behind = r.laid - LEAD - TRAIL;
        while (r.trail < r.slices.size() && r.slices.get(r.trail).at < behind) {
            Slice s = r.slices.get(r.trail++);
            if (s.until == Long.MAX_VALUE) {
                // Slices already scheduled keep their own thaw tick.
                s.until = now; // the next thaw beat takes it, budget permitting
                r.nextDue = Math.min(r.nextDue, now);
            }
        }
    }

    /** End the steer: rime the last stretches, schedule the thaw, close the visuals, and
     *  keep a ride still in the air safe from the fall. */
    private static void endSteer(Road r, @Nullable ServerPlayer p, long now) {
        Steer st = r.steer;
        // The steer is cleared before scheduling, so the slices get their normal life and the thaw
        // beat drops back to MIST_RATE.
        r.steer = null;
        r.laying = false;
        if (p != null) {
            Vec3 perp = new Vec3(-r.dir.z, 0, r.dir.x);
            for (int i = Math.max(0, r.slices.size() - 4); i < r.slices.size(); i++) {
                rime(r, p, r.slices.get(i), perp);
            }
        }
        schedule(r, now);
        ArtsVisuals.finish(st.front, r.head(), 12);
        if (st.ram) {
            ArtsVisuals.finish(st.prow, st.ride.position(), 18);
            ArtsTargets.sound(r.level, st.ride.position(), SoundEvents.GLASS_BREAK, 1.3f, 0.8f);
        }
        if (st.flight != null) {
            // A ride still mid-leap when the steer ends stays shielded through the rest of the
            // planned flight and SAFE_TICKS more.
            safe(st.ride, now + st.flight.ticks() + SAFE_TICKS);
        }
    }

    // ---- ramming --------------------------------------------------------------

    private static void ram(Road r, Steer st, ServerPlayer p, Entity ride, long now) {
        Vec3 at = ride.position();
        // Speed is the horizontal distance the ride moved since the previous steered tick; the
        // first tick has no last position and never rams.
        double speed = st.last == null ? 0 : Math.hypot(at.x - st.last.x, at.z - st.last.z);
        st.last = at;
        if (speed < RAM_FROM) return;
        // Damage rises linearly from RAM_LOW at RAM_FROM to RAM_HIGH at RAM_TO and stays there; at
        // 1.25 blocks per tick it is 8 + 0.5 * 16 = 16.
        float damage = (float) Mth.lerp(Mth.clamp((speed - RAM_FROM) / (RAM_TO - RAM_FROM), 0, 1), RAM_LOW, RAM_HIGH);
        // The hit box reaches 1.5 blocks ahead along the heading, so creatures are struck just
        // before contact.
        AABB box = ride.getBoundingBox().inflate(0.4, 0.2, 0.4).expandTowards(r.dir.scale(1.5));
        Vec3 perp = new Vec3(-r.dir.z, 0, r.dir.x);
        for (LivingEntity e : r.level.getEntitiesOfClass(LivingEntity.class, box,
                x -> x.isAlive() && x.getRootVehicle() != ride)) {
            if (!ArtsTargets.enemy(p, e)) continue;
            Long next = st.rammed.get(e.getUUID());
            if (next != null && next > now) continue; // still immune
            st.rammed.put(e.getUUID(), now + RAM_GAP);
            ArtsTargets.hit(p, SPELL, e, at, damage, ArtsDamage.FROST);
            if (!ArtsTargets.boss(e)) {
                double side = (e.getX() - at.x) * perp.x + (e.getZ() - at.z) * perp.z;
                // Non-bosses are flung to the side they stand on, a little forward and up.
                e.setDeltaMovement(perp.scale(side >= 0 ? 0.85 : -0.85).add(r.dir.scale(0.25)).add(0, 0.45, 0));
                e.hurtMarked = true;
            }
            ArtsVisuals.make(r.level, STYLE).part(SMASH)
                    .owner(p).power(r.mastery, r.tier)
                    .at(e.position().add(0, e.getBbHeight() * 0.5, 0)).vector(r.dir).duration(24).send();
            ArtsTargets.sound(r.level, e.position(), SoundEvents.GLASS_BREAK, 1f, 1.2f);
            ArtsTargets.sound(r.level, e.position(), SoundEvents.PLAYER_ATTACK_CRIT, 1f, 0.8f);
        }
        // The immunity map is only pruned once it passes 32 entries, and then only expired entries
        // are removed.
        if (st.rammed.size() > 32) st.rammed.values().removeIf(t -> t < now);
    }

    // ---- leaping --------------------------------------------------------------

    /** Leap the steered ride ahead: past the first block to the first open spot (trying a
     *  few layers), or at least LEAP_OPEN blocks over open road; never beyond LEAP_MOST. */
    public static void leap(ServerPlayer p) {
        Road r = null;
        for (Road x : ROADS) {
            // If the caster somehow had more than one steered road, the last in the list is the
            // one that leaps.
            if (x.owner.equals(p.getUUID()) && x.steer != null) r = x;
        }
        if (r == null || !r.steer.ram || r.steer.flight != null) return;
        Steer st = r.steer;
        long now = r.level.getGameTime();
        if (now < st.leapReady) {
            p.displayClientMessage(ArcanaText.tr("arcana.frostline_road.leap_wait",
                    ArcanaText.num((st.leapReady - now + 19) / 20)), true);
            return;
        }
        // If the nose itself is blocked the search starts in blocked mode and looks for a landing
        // on any of the nearby layers.
        boolean blocked = !open(r, r.x, r.z, r.y);
        double land = -1;
        int landY = r.y;
        // Distances start at one block and advance by STEP; once the way is blocked, every later
        // distance tries the LANDINGS offsets, nearest layer first, and the first open one wins.
        for (double d = 1.0; d <= LEAP_MOST && land < 0; d += STEP) {
            double x = r.x + r.dir.x * d;
            double z = r.z + r.dir.z * d;
            if (blocked) {
                for (int dy : LANDINGS) {
                    if (open(r, x, z, r.y + dy)) {
                        land = d;
                        landY = r.y + dy;
                        break;
                    }
                }
            } else if (open(r, x, z, r.y)) {
                // Over open road the leap only counts a landing at LEAP_OPEN or further, so a
                // short hop never lands on the same stretch.
                if (d >= LEAP_OPEN) land = d;
            } else {
                blocked = true;
            }
        }
        if (land < 0) {
            p.displayClientMessage(ArcanaText.tr("arcana.frostline_road.no_landing", ArcanaText.num((long) LEAP_MOST)), true);
            return;
        }
        // past a block, land a little further on if there is room
        if (blocked) {
            for (int more = HEADROOM; more >= 1; more--) {
                double d = land + more;
                if (d <= LEAP_MOST && open(r, r.x + r.dir.x * d, r.z + r.dir.z * d, landY)) {
                    land = d;
                    break;
                }
            }
        }
        // a takeoff step one layer up where there is room
        int y0 = r.y;
        r.y = y0 + 1;
        if (open(r, r.x, r.z, r.y)) {
            step(r, p);
        }
        r.y = y0;
        // move the nose to the landing and lay it; the arc is decided now
        Entity ride = st.ride;
        Vec3 from = ride.position();
        r.x += r.dir.x * land;
        r.z += r.dir.z * land;
        r.y = landY;
        r.laid += land;
        r.climb = 0;
        // The recorded path is cleared because the positions behind the old nose no longer lie
        // behind the new one; along() falls back to the head until steps refill it.
        r.path.clear();
        Vec3 to = r.head();
        step(r, p);
        double dist = Math.hypot(to.x - from.x, to.z - from.z);
        // The least crest is 2.5 blocks plus one block per five of span, so a 24-block leap rises
        // at least 7.3 before terrain is considered.
        double height = clearance(r.level, from, to, 2.5 + dist / 5.0);
        // Flight time grows with both the span (1.5 blocks per tick) and the crest (1.4 ticks per
        // block of height), plus 4, never under 14; for example a 24-block leap with height 7.3
        // gives max(16, 10.2) rounded + 4 = 20 ticks.
        int ticks = Math.max(14, (int) Math.round(Math.max(dist / 1.5, height * 1.4)) + 4);
        st.flight = new Flight(from, to, now, ticks, height);
        st.leapReady = now + LEAP_GAP;
        safe(ride, now + ticks + SAFE_TICKS);
        ArtsVisuals.make(r.level, STYLE).part(LEAP).owner(p).power(r.mastery, r.tier)
                .at(from).vector(new Vec3(0, st.flight.height(), 0)).duration(ticks + 16)
                .points(List.of(from, to)).send();
        ArtsTargets.sound(r.level, from, SoundEvents.BREEZE_JUMP, 1.4f, 0.8f);
        ArtsTargets.sound(r.level, from, SoundEvents.GLASS_BREAK, 0.8f, 1.4f);
    }

    /** The leap's curve: horizontal travel eased by LEAP_EASE, vertical travel linear plus a
     *  parabolic hump whose crest is `height`. */
    public static Vec3 arc(Vec3 from, Vec3 to, double height, double t) {
        // Horizontal travel starts slow and catches up (t^1.6: at t = 0.5 only about a third of
        // the span is covered), while height follows t directly; at t = 0 and t = 1 the hump term
        // is zero, so the curve starts at from and ends at to.
        double s = Math.pow(t, LEAP_EASE);
        return new Vec3(
                from.x + (to.x - from.x) * s,
                from.y + (to.y - from.y) * t + 4 * height * t * (1 - t),
                from.z + (to.z - from.z) * s);
    }

    /** The arc height needed to clear the blocks along the line, sampled 23 times: for each
     *  sample the highest colliding block from 16 above the takeoff down. At least `least`,
     *  at most 18. */
    private static double clearance(ServerLevel level, Vec3 from, Vec3 to, double least) {
        double height = least;
        for (int i = 1; i < 24; i++) {
            double s = i / 24.0;
            // The horizontal travel is t^LEAP_EASE, so the time at which the ride reaches
            // horizontal fraction s is s^(1/LEAP_EASE); the vertical base must be read at that
            // time, not at s.
            double t = Math.pow(s, 1.0 / LEAP_EASE); // the arc's time at this horizontal fraction
            double x = from.x + (to.x - from.x) * s;
            double z = from.z + (to.z - from.z) * s;
            double base = from.y + (to.y - from.y) * t;
            int h = 16;
            while (h >= -1) {
                BlockPos pos = BlockPos.containing(x, from.y + h, z);
                if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                    h--;
                } else {
                    double top = pos.getY() + 1;
                    // The arc's hump at time t is 4*height*t*(1-t), so the height that lifts the
                    // path 0.7 above this block top is the gap divided by 4t(1-t); t stays
                    // strictly between 0 and 1 because i runs 1..23, so the divisor is never zero.
                    if (top > base) height = Math.max(height, (top + 0.7 - base) / (4 * t * (1 - t)));
                    break;
                }
            }
        }
        return Math.min(height, 18);
    }

    /** One tick of the flight: drive the ride toward its point on the arc and keep its fall
     *  distance at zero. */
    private static void fly(Road r, Steer st, Entity ride, long now) {
        Flight fl = st.flight;
        // now + 1 aims at where the ride should be after this tick's motion applies; t is capped
        // at 1 so the final ticks aim at the landing itself.
        double t = Math.min(1, (double) (now + 1 - fl.start()) / fl.ticks());
        Vec3 target = arc(fl.from(), fl.to(), fl.height(), t);
        Vec3 v = target.subtract(ride.position());
        double gravity = ride.isNoGravity() ? 0 : ride instanceof LivingEntity ? 0.08 : 0.04;
        // Gravity is added back to the vertical motion so that, after the engine subtracts it this
        // tick, the ride still moves toward the arc point; each axis is clamped to 3 blocks per
        // tick.
        drive(ride, new Vec3(Mth.clamp(v.x, -3, 3), Mth.clamp(v.y + gravity, -3, 3), Mth.clamp(v.z, -3, 3)));
        ride.resetFallDistance();
        for (Entity q : ride.getIndirectPassengers()) q.resetFallDistance();
        if (t >= 1) {
            st.flight = null;
            ArtsTargets.sound(r.level, fl.to(), SoundEvents.GLASS_PLACE, 1.2f, 0.7f);
        }
    }

    private static void safe(Entity ride, long until) {
        SAFE.put(ride.getUUID(), new Safe(ride, until));
        for (Entity q : ride.getIndirectPassengers()) SAFE.put(q.getUUID(), new Safe(q, until));
    }

    // ---- ticking, ownership, breakage, teardown -------------------------------

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // A quiet tick with no roads, pending casts or shields does nothing.
        if (ROADS.isEmpty() && PENDING.isEmpty() && SAFE.isEmpty()) return;
        Guard.run(FEATURE, () -> {
        MinecraftServer server = event.getServer();
        // pending casts: still held inside the window waits; held past it on the same ride
        // steers; otherwise a plain road is laid
        Iterator<Map.Entry<UUID, Pending>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Pending> entry = it.next();
            Pending pending = entry.getValue();
            ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
            if (p == null) {
                it.remove();
                continue;
            }
            long now = p.serverLevel().getGameTime();
            boolean held = MagicServer.INSTANCE.holding(p, SPELL);
            // Still holding inside COMMIT_TICKS keeps the cast waiting; releasing early or
            // outlasting the window decides it.
            if (held && now - pending.at() < COMMIT_TICKS) continue;
            it.remove();
            // Steering needs the key still held and the same ride still present; anything else
            // lays a plain road from the current vehicle.
            if (held && p.getRootVehicle() == pending.ride() && !pending.ride().isRemoved()) {
                steerStart(p, pending.cast(), pending.ride());
            } else {
                refuse(p, pending.cast(), begin(p, pending.cast(), p.getRootVehicle()));
            }
        }
        // The road list is copied because steering, laying and removal change ROADS during the
        // loop.
        for (Road r : List.copyOf(ROADS)) {
            long now = r.level.getGameTime();
            ServerPlayer p = server.getPlayerList().getPlayer(r.owner);
            if (r.steer != null) steer(r, p, now);
            else if (r.laying) lay(r, p, now);
            mist(r, now);
            if (r.done()) ROADS.remove(r);
        }
        if (!SAFE.isEmpty()) {
            // Overworld time compares shields made in any level; fall() compares against each
            // entity's own level time.
            long now = server.overworld().getGameTime();
            SAFE.values().removeIf(s -> s.until() < now || s.entity().isRemoved());
            // keep fall distance at zero while airborne
            for (Safe s : SAFE.values()) {
                if (!s.entity().onGround()) s.entity().resetFallDistance();
            }
        }
        });
    }

    /** Whether any road holds this cell. */
    private static boolean road(ServerLevel level, BlockPos pos) {
        long k = pos.asLong();
        for (Road r : ROADS) {
            if (r.level == level && r.held.containsKey(k)) return true;
        }
        return false;
    }

    /** Blocks the road holds drop nothing when broken. */
    @SubscribeEvent
    public static void drops(BlockDropsEvent event) {
        if (ROADS.isEmpty()) return;
        Guard.run(FEATURE, () -> {
        // Drops are cancelled for any cell a road holds, so broken road blocks give no items.
        if (road(event.getLevel(), event.getPos())) event.setCanceled(true);
        });
    }

    /** Pistons may not push or destroy road blocks; on an error the push is cancelled. */
    @SubscribeEvent
    public static void pushed(PistonEvent.Pre event) {
        if (ROADS.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) return;
        Guard.rule(FEATURE + " (pistons)", () -> {
            PistonStructureResolver resolver = event.getStructureHelper();
            // An unresolvable push has nothing to check and is allowed.
            if (resolver == null || !resolver.resolve()) return;
            for (BlockPos pos : resolver.getToPush()) {
                if (road(level, pos)) { event.setCanceled(true); return; }
            }
            for (BlockPos pos : resolver.getToDestroy()) {
                if (road(level, pos)) { event.setCanceled(true); return; }
            }
        }, () -> event.setCanceled(true));
    }

    /** No fall damage while shielded after a leap. */
    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        if (SAFE.isEmpty()) return;
        Safe s = SAFE.get(event.getEntity().getUUID());
        if (s != null && s.until() >= event.getEntity().level().getGameTime()) {
            event.setCanceled(true);
        }
    }

    /** On shutdown every standing slice is restored and all state cleared. */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        Guard.always(FEATURE, () -> {
            for (Road r : ROADS) {
                for (Slice s : r.slices) {
                    // Every standing slice is restored before the lists are cleared, so the world
                    // keeps no road blocks past shutdown.
                    if (!s.gone) vanish(r, s);
                }
            }
            ROADS.clear();
            PENDING.clear();
            SAFE.clear();
        });
    }

    public static Map<String, Object> debug(ServerPlayer p) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        ArrayList<Object> list = new ArrayList<>();
        for (Road r : ROADS) {
            if (!r.owner.equals(p.getUUID())) continue;
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            m.put("laid", Math.round(r.laid * 10) / 10.0);
            m.put("slices", r.left);
            m.put("blocks", r.held.size());
            m.put("rime", r.rimes.size());
            m.put("laying", r.laying);
            m.put("steer", r.steer != null);
            m.put("flying", r.steer != null && r.steer.flight != null);
            m.put("head", List.of(Math.round(r.x * 10) / 10.0, r.y, Math.round(r.z * 10) / 10.0));
            m.put("lava", r.slices.stream().filter(s -> s.lava && !s.gone).count());
            long now = r.level.getGameTime();
            m.put("mistsIn", r.nextDue == Long.MAX_VALUE ? -1 : r.nextDue - now);
            list.add(m);
        }
        out.put("roads", list);
        out.put("pending", PENDING.containsKey(p.getUUID()));
        return out;
    }
}
