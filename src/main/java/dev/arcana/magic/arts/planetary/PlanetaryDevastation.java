package dev.arcana.magic.arts.planetary;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.beginner.BeginnerData;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * <b>Planetary Devastation</b>: tears a crater out of the ground where the spell
 * lands and gathers the ripped blocks into a boulder above it. Columns are torn
 * nearest the centre first; each ripped block flies for a short time and is then
 * placed into the next free cell of the boulder. Columns near anything built are
 * left alone, and every block is checked with {@link ArtsTargets#safeBlock} first.
 * Living entities inside the radius are pulled toward the boulder and held there
 * once they touch it.
 */
@EventBusSubscriber(modid = "arcana")
public final class PlanetaryDevastation {

  public static final String SPELL = "arcana:planetary_devastation";
  public static final String FEATURE = "Planetary Devastation";
  public static final String EFFECTS = "Planetary Devastation (effects)";

  public static final int STYLE = 442;

  /** Aim range in blocks. */
  public static final double REACH = 64.0;
  /** Ticks after the cast before the tear begins. */
  public static final int RISE = 40;
  /** Ticks a ripped block spends flying before it is placed. */
  public static final int FLIGHT = 20;

  /** Backstop: a well ends after this many ticks regardless of progress. */
  public static final int MAX_TICKS = 55 * 20;

  /** Distance around a built column within which nothing is torn. */
  public static final int MARGIN = 3;
  /** Flying blocks shown to clients per tick; the rest are only counted. */
  public static final int SHOWN_PER_TICK = 28;

  /** The crater's radius in blocks. */
  public static double radius(int mastery, int tier) {
    if (tier >= 2) return 64;
    if (tier == 1) return 52;
    return 32 + 0.8 * Math.clamp(mastery, 0, 10);
  }

  /** How deep the crater digs, at its deepest. */
  public static double depth(int mastery, int tier) {
    if (tier >= 2) return 16;
    if (tier == 1) return 14;
    return 10 + 0.2 * Math.clamp(mastery, 0, 10);
  }

  /** Damage base for entities held against the boulder. */
  public static float crush(int tier) {
    if (tier >= 2) return 16.0f;
    if (tier == 1) return 12.0f;
    return 8.0f;
  }

  /** How many ticks a well of the given tier is meant to spend tearing. */
  static int ripTicks(int tier) {
    if (tier >= 2) return 520;
    if (tier == 1) return 460;
    return 400;
  }

  /**
   * The radius of a sphere whose volume equals the crater's approximate volume
   * {@code pi r^2 * (2 + (depth-2)/2)}.
   */
  public static double boulder(double radius, double depth) {
    // Approximate crater volume: a 2-block rim plus half of the extra depth across the whole disc.
    // For radius 40 and depth 12 this is pi*1600*7, about 35186 blocks, which gives a sphere
    // radius of cbrt(8400), about 20.3.
    double remove = Math.PI * radius * radius * (2 + (depth - 2) / 2);
    return Math.cbrt(remove * 3 / (4 * Math.PI));
  }

  public static final Art ART = Art.active(SPELL, STYLE, Art.Target.POINT, REACH,
      PlanetaryDevastation::check, PlanetaryDevastation::release);

  /**
   * One well in progress.
   *
   * <p>The columns are ordered by distance from the centre with a per-well jitter.
   * {@code built} caches, per column, whether anything built was found there.
   * {@code sealed} maps held entities by UUID to where they are held.
   */
  static final class Well {
    final UUID owner;
    final ResourceKey<Level> dimension;
    final int id;
    final int tier;
    final int mastery;
    final int seed;
    final Vec3 center;
    final Vec3 core;
    final double radius;
    final double depth;
    /** The boulder radius this well's own volume implies - see {@link #boulder}. */
    final double expected;
    final float crush;
    final long born;

    final List<int[]> columns;
    /** Columns whose built state has been decided: 1 built, 0 not, -1 unknown. */
    final Long2ByteOpenHashMap built = new Long2ByteOpenHashMap();
    /** Blocks in flight, oldest first. */
    final ArrayDeque<Flying> flying = new ArrayDeque<>();
    /** Sealed entities and where they are held, in order sealed. */
    final Map<UUID, Vec3> sealed = new LinkedHashMap<>();
    /** Per-well rotation of the fill walk. */
    final int transform;

    int nextColumn;
    int nextCell;
    int ripped;
    int placed;
    int pulled;
    /** Closest any unsealed entity was to the boulder last tick, minus its radius. */
    double closest = -1;
    /** Column-blocks one tick may tear, chosen so the tear spans {@link #ripTicks}. */
    double perTick;
    double carry;

    boolean ending;

    Well(ServerPlayer p, int id, int tier, int mastery, Vec3 center, Vec3 core,
        double radius, double depth, double expected, long born) {
      this.owner = p.getUUID();
      this.dimension = p.level().dimension();
      this.id = id;
      this.tier = tier;
      this.mastery = mastery;
      this.center = center;
      this.core = core;
      this.radius = radius;
      this.depth = depth;
      this.expected = expected;
      this.born = born;
      this.crush = PlanetaryDevastation.crush(tier);
      this.seed = p.getRandom().nextInt();
      // Picks one of 48 fill-walk orientations (0..47) from the seed, so wells differ while the
      // same seed always gives the same boulder.
      this.transform = Math.floorMod(seed, 48);
      this.columns = PlanetaryDevastation.columns(center, radius, seed);
      // Unseen columns read as -1, which builtColumn treats as "not yet scanned".
      this.built.defaultReturnValue((byte) -1);

      double remove = Math.PI * radius * radius * (2 + (depth - 2) / 2);
      // Clamped to 40..360 column-blocks a tick. Radius 40 and depth 12 at tier 0 give 35186/400,
      // about 88. Tier 2 gives pi*4096*9/520, about 223. Mastery 0 at tier 0 gives about 48.
      this.perTick = Math.clamp(remove / PlanetaryDevastation.ripTicks(tier), 40, 360);
    }

    /** Current radius of the boulder, from the last cell filled. */
    double surface() {
      // An empty boulder reports a radius of 1, so pull distances and the client view have a
      // non-zero surface from the start.
      return nextCell == 0 ? 1 : Math.sqrt(Cells.distanceSq(nextCell - 1));
    }
  }

  /** One ripped block: what it becomes, and when it is placed. */
  record Flying(BlockState state, long arrives) {}

  private static final Map<UUID, Well> WELLS = new ConcurrentHashMap<>();
  /** Monotonic well ids. */
  private static int serials;

  private PlanetaryDevastation() {
  }

  // -------------------------------------------------------------------- cast

  private static void check(ServerPlayer p, ArtsCast cast) {
    // One well per player. release() checks again because check and release are separate calls.
    if (WELLS.containsKey(p.getUUID())) {
      throw Refusal.of("arcana.planetary_devastation.refusal.active");
    }
    Vec3 at = aim(p, cast);
    double radius = radius(cast.mastery, cast.tier);
    double depth = depth(cast.mastery, cast.tier);
    // The boulder must fit below the build limit above its core.
    double core = highest(p.serverLevel(), at, boulder(radius, depth) + 4) + boulder(radius, depth) + 14;
    if (core + boulder(radius, depth) + 2 > p.level().getMaxBuildHeight()) {
      throw Refusal.of("arcana.planetary_devastation.refusal.no_sky");
    }
  }

  /**
   * The highest surface across a small spiral sample around {@code at} within
   * {@code reach}, never lower than {@code at.y}.
   */
  private static double highest(ServerLevel level, Vec3 at, double reach) {
    double top = at.y;
    for (int i = 0; i < 25; i++) {
      // The sample radius grows with the square root of the index and each step turns by about the
      // golden angle (2.39996 rad). This spreads 25 points evenly over the disc, and the last one
      // lands on the full reach.
      double r = reach * Math.sqrt(i / 24.0);
      double angle = i * 2.39996;
      int x = (int) Math.floor(at.x + Math.cos(angle) * r);
      int z = (int) Math.floor(at.z + Math.sin(angle) * r);
      top = Math.max(top, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z));
    }
    return top;
  }

  /**
   * Where the well opens: the aimed entity if visible, otherwise the cast point,
   * snapped down onto the surface if it is above it.
   */
  private static Vec3 aim(ServerPlayer p, ArtsCast cast) {
    LivingEntity target = ArtsTargets.aimed(p, REACH);
    Vec3 point = target != null && p.hasLineOfSight(target) ? target.position() : cast.point;
    if (point == null) throw Refusal.of("arcana.planetary_devastation.refusal.no_aim", ArcanaText.num((long) REACH));

    ServerLevel level = p.serverLevel();
    int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
        (int) Math.floor(point.x), (int) Math.floor(point.z));
    // Only lowered to the ground, never raised. A point under an overhang or in a cave keeps its
    // own height.
    return new Vec3(point.x, Math.min(point.y, ground), point.z);
  }

  // ------------------------------------------------------------------ opening

  private static void release(ServerPlayer p, ArtsCast cast) {
    if (WELLS.containsKey(p.getUUID())) {
      throw Refusal.of("arcana.planetary_devastation.refusal.active");
    }
    ServerLevel level = p.serverLevel();
    Vec3 at = aim(p, cast);

    double radius = radius(cast.mastery, cast.tier);
    double depth = depth(cast.mastery, cast.tier);
    double expected = boulder(radius, depth);
    // The core sits above the highest nearby ground, clear of the boulder's size.
    Vec3 core = new Vec3(
        Math.floor(at.x) + 0.5,
        Math.floor(highest(level, at, expected + 4) + expected + 14) + 0.5,
        Math.floor(at.z) + 0.5);

    Well well = new Well(p, ++serials, cast.tier, cast.mastery, at, core, radius, depth, expected, level.getGameTime());
    WELLS.put(p.getUUID(), well);

    broadcast(level, well, PlanetaryPackets.Phase.RISE);
    sound(level, at, SoundEvents.WARDEN_SONIC_CHARGE, 3.0f, 0.5f);
    sound(level, at, SoundEvents.RESPAWN_ANCHOR_CHARGE, 3.0f, 0.6f);
    sound(level, core, SoundEvents.BEACON_POWER_SELECT, 4.0f, 0.5f);
  }

  /**
   * Column positions on the disc, nearest first, with a seeded jitter on the
   * distance.
   */
  static List<int[]> columns(Vec3 center, double radius, int seed) {
    ArrayList<int[]> out = new ArrayList<>();
    int cx = (int) Math.floor(center.x);
    int cz = (int) Math.floor(center.z);
    int r = (int) Math.ceil(radius);
    Random random = new Random(seed);
    ArrayList<double[]> keys = new ArrayList<>();
    for (int dx = -r; dx <= r; dx++) {
      for (int dz = -r; dz <= r; dz++) {
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d > radius) continue;
        // Distance dominates; the jitter only mixes nearby rings.
        keys.add(new double[] {d + random.nextDouble() * 4.0, cx + dx, cz + dz});
      }
    }
    keys.sort((a, b) -> Double.compare(a[0], b[0]));
    for (double[] k : keys) out.add(new int[] {(int) k[1], (int) k[2]});
    return out;
  }

  // ----------------------------------------------------------------- terrain

  /**
   * What may be taken: natural stone, dirt, sand, gravel, terracotta, ores, ice,
   * snow and similar terrain. Bedrock, obsidian, crying obsidian, ancient debris,
   * fluids and block entities never are.
   */
  static boolean ground(BlockState s) {
    if (s.isAir() || s.hasBlockEntity() || !s.getFluidState().isEmpty()) return false;
    if (s.is(Blocks.BEDROCK) || s.is(Blocks.OBSIDIAN) || s.is(Blocks.CRYING_OBSIDIAN)
        || s.is(Blocks.ANCIENT_DEBRIS)) {
      return false;
    }
    return s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.BASE_STONE_NETHER)
        || s.is(BlockTags.DIRT) || s.is(BlockTags.SAND) || s.is(BlockTags.TERRACOTTA)
        || s.is(Tags.Blocks.ORES) || s.is(Blocks.GRAVEL) || s.is(Blocks.CLAY)
        || s.is(Blocks.SANDSTONE) || s.is(Blocks.RED_SANDSTONE)
        || s.is(Blocks.CALCITE) || s.is(Blocks.DRIPSTONE_BLOCK) || s.is(Blocks.SMOOTH_BASALT)
        || s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.ICE) || s.is(Blocks.PACKED_ICE)
        || s.is(Blocks.BLUE_ICE) || s.is(BlockTags.NYLIUM) || s.is(Blocks.MAGMA_BLOCK)
        || s.is(Blocks.END_STONE) || s.is(Blocks.SOUL_SAND) || s.is(Blocks.SOUL_SOIL)
        || s.is(Blocks.MOSS_BLOCK);
  }

  /** What is removed in the rip without flying: plants, cover, snow layers. */
  static boolean cover(BlockState s) {
    return s.is(BlockTags.REPLACEABLE) || s.is(BlockTags.FLOWERS) || s.is(BlockTags.SAPLINGS)
        || s.is(Blocks.MOSS_CARPET) || s.is(Blocks.SNOW) || s.is(Blocks.GLOW_LICHEN)
        || s.is(Blocks.BROWN_MUSHROOM) || s.is(Blocks.RED_MUSHROOM) || s.is(Blocks.SUGAR_CANE)
        || s.is(Blocks.DEAD_BUSH) || s.is(Blocks.SWEET_BERRY_BUSH) || s.is(Blocks.POINTED_DRIPSTONE)
        || s.is(Blocks.CAVE_VINES) || s.is(Blocks.CAVE_VINES_PLANT) || s.is(Blocks.VINE)
        || s.is(Blocks.PINK_PETALS) || s.is(Blocks.SMALL_DRIPLEAF) || s.is(Blocks.BIG_DRIPLEAF)
        || s.is(Blocks.BIG_DRIPLEAF_STEM) || s.is(Blocks.BAMBOO);
  }

  /** Natural trees: non-persistent leaves and unstripped logs. */
  static boolean tree(BlockState s) {
    return (s.is(BlockTags.LEAVES) && s.hasProperty(LeavesBlock.PERSISTENT) && !s.getValue(LeavesBlock.PERSISTENT))
        || (s.is(BlockTags.LOGS) && !stripped(s));
  }

  private static boolean stripped(BlockState s) {
    // A log counts as stripped by its registry path alone.
    return BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath().startsWith("stripped_");
  }

  /**
   * Whether a block looks placed by someone: not air or a liquid, not terrain,
   * cover or a natural tree, not bedrock or obsidian. Persistent leaves count.
   */
  static boolean madeBlock(BlockState s) {
    // Only a real liquid block is excluded here. A waterlogged block with a fluid still goes on to
    // the checks below.
    if (s.isAir() || !s.getFluidState().isEmpty() && s.getBlock() instanceof LiquidBlock) {
      return false;
    }
    if (s.is(BlockTags.LEAVES)) {
      // Persistent leaves were set, and anything set is something someone put there.
      return s.hasProperty(LeavesBlock.PERSISTENT) && s.getValue(LeavesBlock.PERSISTENT);
    }
    return !ground(s) && !cover(s) && !tree(s)
        && !s.is(Blocks.BEDROCK) && !s.is(Blocks.OBSIDIAN);
  }

  /**
   * Whether anything built stands in this column, scanning from just above the
   * surface down to below the deepest the well could dig, and cached for the
   * well's life. Unloaded columns count as built.
   */
  private static boolean builtColumn(ServerLevel level, Well w, int x, int z) {
    // Y is fixed at 0, so one cache entry covers the whole column.
    long key = BlockPos.asLong(x, 0, z);
    byte known = w.built.get(key);
    if (known >= 0) return known == 1;

    boolean made = false;
    // Tested at the well centre's height, since chunk loading depends only on x and z.
    if (!level.isLoaded(new BlockPos(x, (int) w.center.y, z))) {
      // Fail shut: a column nobody can see is a column the spell will not break.
      made = true;
    } else {
      // The scan runs from two above the top block down to depth+MARGIN below the solid surface,
      // deeper than ripColumn can ever reach in that column.
      int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) + 2;
      int bottom = (int) Math.floor(
          level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - w.depth - MARGIN);
      BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, top, z);
      for (int y = top; y >= bottom && !made; y--) {
        pos.setY(y);
        BlockState s = level.getBlockState(pos);
        if (madeBlock(s)) {
          made = true;
        } else if (s.is(BlockTags.LEAVES)
            && BeginnerData.get(level.getServer()).placed(GlobalPos.of(level.dimension(), pos.immutable()))) {
          // Leaves a player placed count as built.
          made = true;
        }
      }
    }
    w.built.put(key, (byte) (made ? 1 : 0));
    return made;
  }

  /**
   * Whether {@code (x, z)} stands within {@link #MARGIN} of anything a person
   * built, so the rip steps around it.
   */
  private static boolean nearBuild(ServerLevel level, Well w, int x, int z) {
    for (int dx = -MARGIN; dx <= MARGIN; dx++) {
      for (int dz = -MARGIN; dz <= MARGIN; dz++) {
        // This keeps offsets whose squared distance is at most 10 in the 7x7 square. (3,1) is kept
        // and (3,2) is not, giving a rounded disc of about 3.16 blocks.
        if (dx * dx + dz * dz > 10) continue;
        if (builtColumn(level, w, x + dx, z + dz)) return true;
      }
    }
    return false;
  }

  /**
   * Depth of the rip-out at horizontal distance {@code n} from the centre: full
   * depth at the centre, falling quadratically to 2 at the rim.
   */
  private static double depthAt(Well w, double n) {
    // At n = 0 this is the full depth, at n = radius it is 2, and at half the radius it is 2 +
    // 0.75*(depth-2). For depth 12 that gives 9.5.
    return 2 + (w.depth - 2) * (1 - n / w.radius * (n / w.radius));
  }

  /**
   * Tears one column and queues what it ripped, returning how many ground blocks
   * were taken (at least 1). Cover is removed, trees and ground fly; the column
   * stops at fluids, at anything else, at the rip depth, or where
   * {@link ArtsTargets#safeBlock} refuses.
   */
  private static int ripColumn(ServerLevel level, ServerPlayer caster, Well w, int x, int z,
      long now, LongArrayList shownFrom, List<BlockState> shownStates) {
    double dx = x + 0.5 - w.center.x;
    double dz = z + 0.5 - w.center.z;
    double n = Math.sqrt(dx * dx + dz * dz);

    int floor = Integer.MIN_VALUE;
    int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, top, z);
    int taken = 0;
    boolean inGround = false;
    for (int y = top; y > level.getMinBuildHeight(); y--) {
      pos.setY(y);
      BlockState s = level.getBlockState(pos);

      if (s.isAir()) {
        // Once the column's ground has ended, a cave below is not torn.
        if (inGround) break;
        continue;
      }
      // Water and lava end the column.
      if (!s.getFluidState().isEmpty()) break;

      if (cover(s)) {
        if (!ArtsTargets.safeBlock(caster, pos)) break;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        continue;
      }

      boolean wood = tree(s);
      if (!wood && !ground(s)) break;
      if (!wood) {
        if (floor == Integer.MIN_VALUE) {
          // The rip line is fixed from the first ground block met, so the depth is measured down
          // from the column's own surface, not from the centre's height.
          floor = (int) Math.floor(y + 1 - depthAt(w, n));
        }
        // Nothing below the rip line is taken.
        if (y <= floor) break;
        inGround = true;
      }

      // Every block is checked against the same rules a player's break would be.
      if (!ArtsTargets.safeBlock(caster, pos)) break;
      level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);

      // Arrival is FLIGHT plus a 0..6 tick jitter taken from the position, so a block lands 20 to
      // 26 ticks after it was torn. The queue stays in insertion order, so a later block whose
      // arrival is earlier still waits behind the head.
      w.flying.add(new Flying(settle(s), now + FLIGHT + Math.abs(BlockPos.asLong(x, y, z) * 31L % 7)));
      w.ripped++;
      if (shownFrom.size() < SHOWN_PER_TICK && (w.ripped % 3 == 0 || shownFrom.size() < 6)) {
        shownFrom.add(pos.asLong());
        shownStates.add(s);
      }
      // Only ground counts against the tear budget, not trees.
      if (!wood) taken++;
    }
    // Returning at least 1 means every visited column draws down the budget, even a column that
    // took nothing. Without it, a run of empty or refused columns would only be stopped by the
    // 400-column guard.
    return Math.max(1, taken);
  }

  /**
   * What a ripped block becomes when placed: sand and gravel compress, ice packs,
   * leaves become persistent, and any other falling block turns to stone so
   * nothing in the boulder can fall.
   */
  static BlockState settle(BlockState s) {
    if (s.is(Blocks.SAND) || s.is(Blocks.SUSPICIOUS_SAND)) return Blocks.SANDSTONE.defaultBlockState();
    if (s.is(Blocks.RED_SAND)) return Blocks.RED_SANDSTONE.defaultBlockState();
    if (s.is(Blocks.GRAVEL) || s.is(Blocks.SUSPICIOUS_GRAVEL)) return Blocks.COBBLESTONE.defaultBlockState();
    if (s.is(Blocks.ICE)) return Blocks.PACKED_ICE.defaultBlockState();
    if (s.is(BlockTags.LEAVES) && s.hasProperty(LeavesBlock.PERSISTENT)) {
      return s.setValue(LeavesBlock.PERSISTENT, true);
    }
    if (s.getBlock() instanceof FallingBlock) return Blocks.STONE.defaultBlockState();
    return s;
  }

  // -------------------------------------------------------------------- cadence

  @SubscribeEvent
  public static void tick(ServerTickEvent.Post event) {
    if (WELLS.isEmpty()) return;
    Guard.run(FEATURE, () -> {
      Iterator<Well> it = WELLS.values().iterator();
      while (it.hasNext()) {
        Well w = it.next();
        ServerPlayer caster = event.getServer().getPlayerList().getPlayer(w.owner);
        ServerLevel level = event.getServer().getLevel(w.dimension);
        if (level == null) {
          it.remove();
          continue;
        }

        // The well ends if its caster is gone, dead or in another dimension.
        boolean present = caster != null && caster.isAlive() && caster.level() == level;
        long now = level.getGameTime();
        long age = now - w.born;

        // The end is handled on the tick after the ending flag is set. The removal goes through
        // the iterator, which the concurrent map allows during iteration.
        if (!present || age > MAX_TICKS || w.ending) {
          finish(level, w);
          it.remove();
          continue;
        }

        // Nothing is torn until the rise is over.
        if (age >= RISE) step(level, caster, w, now);
        // The phase is re-sent every 40 ticks so that clients arriving late pick up the well.
        if (age % 40 == 0) {
          broadcast(level, w, age < RISE ? PlanetaryPackets.Phase.RISE : PlanetaryPackets.Phase.TEAR);
        }

        // The well ends once every column has been visited and the last flying block has landed.
        // MAX_TICKS (1100 ticks) ends it otherwise.
        if (age >= RISE && w.nextColumn >= w.columns.size() && w.flying.isEmpty()) w.ending = true;
      }
    });
  }

  private static void step(ServerLevel level, ServerPlayer caster, Well w, long now) {
    LongArrayList shownFrom = new LongArrayList();
    ArrayList<BlockState> shownStates = new ArrayList<>();

    // ---- the tear: concentric out, spending its column budget ----
    w.carry += w.perTick;
    int guard = 0;
    // The loop stops once the budget is spent, the columns run out, or 400 columns have been
    // visited this tick. That caps the work per tick even when most columns are skipped, because
    // skipped columns cost no budget.
    while (w.carry > 0 && w.nextColumn < w.columns.size() && guard++ < 400) {
      int[] c = w.columns.get(w.nextColumn++);
      // Unloaded columns and columns near anything built are skipped.
      if (!level.isLoaded(new BlockPos(c[0], (int) w.center.y, c[1]))) continue;
      if (nearBuild(level, w, c[0], c[1])) continue;
      w.carry -= ripColumn(level, caster, w, c[0], c[1], now, shownFrom, shownStates);
    }
    // Budget does not bank once every column has been visited.
    if (w.nextColumn >= w.columns.size()) w.carry = 0;

    // ---- the fill: place whatever has arrived ----
    int set = 0;
    // At most 600 placements happen per tick. Anything beyond that stays queued for the next tick.
    while (!w.flying.isEmpty() && w.flying.peekFirst().arrives() <= now && set < 600) {
      Flying f = w.flying.pollFirst();
      // A block with no free cell to go to is dropped.
      if (place(level, w, f.state())) set++;
    }

    // ---- the figures shown to clients ----
    if (!shownFrom.isEmpty()) {
      LongArrayList to = new LongArrayList();
      int ahead = w.nextCell;
      for (int i = 0; i < shownFrom.size(); i++) {
        // Blocks torn this tick sit at the tail of the flying queue, so their target cells are
        // assumed to be the next consecutive cells after everything already queued.
        to.add(Cells.at(w.core, ahead + w.flying.size() - shownFrom.size() + i, w.transform).asLong());
      }
      int[] states = new int[shownStates.size()];
      for (int i = 0; i < states.length; i++) states[i] = Block.getId(shownStates.get(i));
      PacketDistributor.sendToPlayersNear(level, null, w.core.x, w.core.y, w.core.z, 256.0,
          new PlanetaryPackets.Flights(w.id, shownFrom.toLongArray(), states, to.toLongArray(), FLIGHT));
    }

    // ---- sound: the rip and the landing, audible from range ----
    if (now % 7 == 0 && w.nextColumn < w.columns.size()) {
      int[] c = w.columns.get(Math.max(0, w.nextColumn - 1));
      Vec3 at = new Vec3(c[0] + 0.5, w.center.y, c[1] + 0.5);
      sound(level, at, SoundEvents.DEEPSLATE_BREAK, 2.5f, 0.5f + level.random.nextFloat() * 0.2f);
      // The explosion plays at a third of the break cadence.
      if (now % 21 == 0) {
        sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 1.5f, 0.45f);
      }
    }
    if (set > 0 && now % 5 == 0) {
      sound(level, w.core, SoundEvents.STONE_PLACE, 3.0f, 0.5f);
    }

    pull(level, caster, w, now);
  }

  /** Places {@code state} into the next free cell of the fill walk, trying up to 64 cells. */
  private static boolean place(ServerLevel level, Well w, BlockState state) {
    // Every cell tried advances nextCell, including cells that are skipped. A blocked cell is
    // never revisited, and after 64 failures the block is dropped. The cap bounds the work each
    // block can cost.
    for (int tries = 0; tries < 64 && w.nextCell < Cells.size(); tries++) {
      BlockPos pos = Cells.at(w.core, w.nextCell++, w.transform);
      // Skip cells in unloaded chunks or outside the build height.
      if (!level.isLoaded(pos) || pos.getY() >= level.getMaxBuildHeight() || pos.getY() < level.getMinBuildHeight()) {
        continue;
      }
      BlockState there = level.getBlockState(pos);
      // Only air or replaceable blocks are overwritten, so anything already in the boulder's space
      // stays.
      if (!there.isAir() && !there.canBeReplaced()) continue;
      level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
      w.placed++;
      return true;
    }
    return false;
  }

  // ----------------------------------------------------------------- the pull

  /**
   * Pulls living entities inside the radius toward the boulder. Once one touches
   * it, it is hit, sealed in place and held there, taking further crush damage
   * every 10 ticks until the well ends.
   */
  private static void pull(ServerLevel level, ServerPlayer caster, Well w, long now) {
    double surface = w.surface();
    w.pulled = 0;
    w.closest = -1;
    AABB box = new AABB(w.center.x - w.radius, w.center.y - w.depth - 4, w.center.z - w.radius,
        w.center.x + w.radius, w.core.y + surface + 8, w.center.z + w.radius);

    for (var e : level.getEntitiesOfClass(LivingEntity.class, box, e -> e.isAlive()
        && e != caster && !e.isSpectator() && !(e instanceof EnderDragon)
        && !(e instanceof ServerPlayer sp && (sp.isCreative() || sp.isSpectator()))
        && !ArtsTargets.ally(caster, e))) {
      double dx = e.getX() - w.center.x;
      double dz = e.getZ() - w.center.z;
      // The box is square, so entities in its corners are dropped here to keep the pull circular.
      if (dx * dx + dz * dz > w.radius * w.radius) continue;

      Vec3 hold = w.sealed.get(e.getUUID());
      if (hold != null) {
        // Held entities are pinned where they were sealed and crushed periodically.
        if (e instanceof ServerPlayer sp) {
          // Players go through the player teleport so that their client is moved too. Other
          // entities just have their position set.
          sp.teleportTo(level, hold.x, hold.y, hold.z, sp.getYRot(), sp.getXRot());
        } else {
          e.teleportTo(hold.x, hold.y, hold.z);
        }
        e.setDeltaMovement(Vec3.ZERO);
        e.fallDistance = 0;
        // Timed from the well's birth, so every held entity takes its crush on the same tick. At
        // tier 0 this is 4 per hit, against the 6 dealt when it was sealed.
        if ((now - w.born) % 10 == 0) {
          ArtsTargets.hit(caster, SPELL, e, w.core, w.crush / 2, ArtsDamage.FORCE);
        }
        continue;
      }

      Vec3 to = w.core.subtract(e.position().add(0, e.getBbHeight() / 2, 0));
      double d = to.length();
      w.pulled++;
      // The closest gap is only tracked for entities still being pulled. With none, it stays at
      // -1.
      if (w.closest < 0 || d - surface < w.closest) w.closest = d - surface;

      // Sealed when close enough to the boulder's surface, or a little further
      // if the entity is colliding with something.
      boolean touching = d <= surface + 2.4 + e.getBbWidth() * 0.5
          || (e.horizontalCollision || e.verticalCollision) && d <= surface + 5;
      if (touching) {
        Vec3 at = e.position();
        w.sealed.put(e.getUUID(), at);
        ArtsTargets.hit(caster, SPELL, e, w.core, w.crush * 0.75f, ArtsDamage.FORCE);
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 128.0,
            new PlanetaryPackets.Sealed(w.id, e.getId()));
        sound(level, at, SoundEvents.ANVIL_LAND, 1.5f, 0.5f);
      } else {
        // Pull harder near the boulder, with a floor so the pull never stops.
        double pull = 0.10 + 0.14
            * Math.clamp(1 - d / (w.radius * 1.4), 0.0, 1.0);
        // The existing motion is damped to 86% each tick and a small lift of 0.06 is added. The
        // pull toward the core is divided by the distance, but never by less than 1.
        Vec3 v = e.getDeltaMovement().scale(0.86).add(to.scale(pull / Math.max(1.0, d) * 2.2)).add(0, 0.06, 0);
        // The speed is capped at 1.3 blocks per tick.
        if (v.length() > 1.3) v = v.normalize().scale(1.3);
        e.setDeltaMovement(v);
        // hurtMarked makes the server send the new velocity to the client, which players need in
        // order to feel the pull.
        e.hurtMarked = true;
        e.fallDistance = 0;
      }
    }
  }

  // ----------------------------------------------------------------- the close

  private static void finish(ServerLevel level, Well w) {
    // Whatever was still flying is placed now, so no ripped matter is lost.
    while (!w.flying.isEmpty()) place(level, w, w.flying.pollFirst().state());

    // Clearing the sealed map releases the held entities, since nothing teleports them back any
    // more.
    w.sealed.clear();
    broadcast(level, w, PlanetaryPackets.Phase.END);
    sound(level, w.core, SoundEvents.GENERIC_EXPLODE.value(), 4.0f, 0.4f);
    sound(level, w.core, SoundEvents.END_PORTAL_SPAWN, 4.0f, 0.6f);
  }

  private static void broadcast(ServerLevel level, Well w, PlanetaryPackets.Phase phase) {
    ServerPlayer owner = level.getServer().getPlayerList().getPlayer(w.owner);
    PacketDistributor.sendToPlayersNear(level, null, w.core.x, w.core.y, w.core.z, 320.0,
        new PlanetaryPackets.Well(w.id, owner == null ? -1 : owner.getId(),
            w.center, w.core, (float) w.radius, (float) w.surface(), w.tier, phase,
            (int) (level.getGameTime() - w.born), w.seed));
  }

  private static void sound(ServerLevel level, Vec3 at, SoundEvent event, float volume, float pitch) {
    level.playSound(null, at.x, at.y, at.z, event, SoundSource.PLAYERS, volume, pitch);
  }

  // ----------------------------------------------------------------- cleanup

  @SubscribeEvent
  public static void stopping(ServerStoppingEvent event) {
    Guard.always(FEATURE + " (cleanup)", () -> {
      // Place everything still flying before the world is saved, then drop all state.
      for (Well w : WELLS.values()) {
        ServerLevel level = event.getServer().getLevel(w.dimension);
        // A well whose dimension is gone keeps its flying blocks unplaced and is then cleared
        // along with the rest.
        if (level != null) {
          while (!w.flying.isEmpty()) place(level, w, w.flying.pollFirst().state());
        }
      }
      WELLS.clear();
    });
  }

  // --------------------------------------------------------------- state views

  /** Debug view of the player's active well, if any. */
  public static Map<String, Object> debug(ServerPlayer p) {
    LinkedHashMap<String, Object> out = new LinkedHashMap<>();
    Well w = WELLS.get(p.getUUID());
    out.put("active", w != null);
    if (w != null) {
      out.put("age", p.serverLevel().getGameTime() - w.born);
      out.put("columns", w.nextColumn + "/" + w.columns.size());
      out.put("ripped", w.ripped);
      out.put("placed", w.placed);
      out.put("flying", w.flying.size());
      out.put("surface", Math.round(w.surface() * 10) / 10.0);
      out.put("expected", Math.round(w.expected * 10) / 10.0);
      out.put("sealed", w.sealed.size());
      out.put("pulled", w.pulled);
      out.put("closest", Math.round(w.closest * 10) / 10.0);
      out.put("core", List.of(w.core.x, w.core.y, w.core.z));
    }
    return out;
  }
}
