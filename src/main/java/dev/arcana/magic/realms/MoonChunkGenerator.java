/*
 * Builds lunar terrain from seeded hash noise rather than vanilla noise settings. fillFromNoise
 * walks each column of a chunk. column() resolves biome weights, surface height, region flags and
 * lake ice; ground() and stone() choose the block at each height; MoonSeas carving swaps some
 * blocks for air or water. After the terrain is filled, ores, meteor sites and biome features are
 * decorated. getBaseColumn and getBaseHeight reuse column(), so structure placement sees the same
 * ground. Every column method reads the seed captured in createState, so createState has to run
 * before any generation call.
 */
package dev.arcana.magic.realms;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.arcana.magic.beginner.CheeseBlock;
import dev.arcana.magic.beginner.CheeseTouch;
import dev.arcana.magic.cosmos.MeteorSites;
import dev.arcana.magic.cosmos.MoonOres;
import dev.arcana.magic.cosmos.moon.MoonBiomeFeatures;
import dev.arcana.magic.cosmos.moon.MoonBiomes;
import dev.arcana.magic.cosmos.moon.MoonSeas;
import dev.arcana.magic.server.MagicContent;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
// Lunar terrain: rolling regolith plains with craters, biome regions, lake ice and underground seas.
public final class MoonChunkGenerator extends ChunkGenerator {
	/**
	 * Only the biome source is serialized; the seed is not part of the codec and arrives through
	 * createState.
	 */
	public static final MapCodec<MoonChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource)
	).apply(instance, MoonChunkGenerator::new));
	// Captured in createState: the column methods have no access to the level seed.
	private volatile long seed;

	public MoonChunkGenerator(BiomeSource biomes) {
		super(biomes);
	}

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		event.register(Registries.CHUNK_GENERATOR, helper -> helper.register(MagicContent.id("moon_craters"), CODEC));
	}

	@Override
	protected MapCodec<? extends ChunkGenerator> codec() {
		return CODEC;
	}

	@Override
	public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structures, RandomState random, long seed) {
		// Also written to the static MoonBiomes.seed, which all instances share, so the most
		// recent createState call sets it for everyone.
		this.seed = seed;
		MoonBiomes.seed = seed;
		return super.createState(structures, random, seed);
	}

	// ---- terrain model ------------------------------------------------------------------------

	public static final int CRATER_CELL = 112; // grid cell: at most one crater per cell

	/**
	 * Mixes the seed with x and z through multiply and xor-shift steps, keeps the top 53 bits, and
	 * scales them by 2^-53 into [0, 1). The same inputs always give the same value; callers add
	 * small offsets to the seed to get separate streams for separate uses.
	 */
	public static double unit(long seed, int x, int z) {
		long h = seed;
		h ^= x * 0x9e3779b97f4a7c15L;
		h ^= z * 0xc2b2ae3d27d4eb4fL;
		h = (h ^ (h >>> 30)) * 0xbf58476d1ce4e5b9L;
		h = (h ^ (h >>> 27)) * 0x94d049bb133111ebL;
		return ((h ^ (h >>> 31)) >>> 11) * 0x1.0p-53;
	}

	// One octave of smooth value noise, keyed by the seed.
	private static double noise(long seed, double x, double z) {
		// Floor rather than a cast, so negative coordinates fall into the lower lattice cell.
		int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
		double fx = x - ix, fz = z - iz;
		// A smoothstep curve on the fraction makes the blend between corners ease in and out; the
		// result stays between the smallest and largest of the four corner values.
		fx = fx * fx * (3 - 2 * fx);
		fz = fz * fz * (3 - 2 * fz);
		return (unit(seed, ix, iz) * (1 - fx) + unit(seed, ix + 1, iz) * fx) * (1 - fz)
				+ (unit(seed, ix, iz + 1) * (1 - fx) + unit(seed, ix + 1, iz + 1) * fx) * fz;
	}

	public record Crater(int cellX, int cellZ, double x, double z, double radius) {
	}

	public static Crater crater(long seed, int cx, int cz) {
		// About 17% of cells get no crater; null marks an empty cell.
		if (unit(seed + 3, cx, cz) < 0.17) {
			return null;
		}
		// The centre stays 18 blocks inside the cell on each side. For example, cell 0 with a unit
		// value of 0.5 gives x = 18 + 38 = 56.
		double px = cx * CRATER_CELL + 18 + unit(seed + 11, cx, cz) * (CRATER_CELL - 36);
		double pz = cz * CRATER_CELL + 18 + unit(seed + 19, cx, cz) * (CRATER_CELL - 36);
		// The radius runs from 24 up to, but not including, 56.
		return new Crater(cx, cz, px, pz, 24 + unit(seed + 29, cx, cz) * 32);
	}

	// Broad regolith plains with gentle rolls.
	public static double rolling(long seed, int x, int z) {
		// The first octave gives a broad range of 62 to 86; the finer octave adds up to 5, so the
		// result stays within 62 to 91.
		return 62 + noise(seed, x / 180.0, z / 180.0) * 24 + noise(seed + 81, x / 36.0, z / 36.0) * 5;
	}

	// Height that craters in the surrounding 3x3 cells add to or remove from the ground.
	public static double craterRelief(long seed, int x, int z) {
		double relief = 0;
		// floorDiv maps negative coordinates into the right cell; x = -1 lands in cell -1.
		int cellX = Math.floorDiv(x, CRATER_CELL), cellZ = Math.floorDiv(z, CRATER_CELL);
		// A 3x3 search is enough. The rim reaches at most 1.3 × 56 = 72.8 blocks from a centre
		// that sits at least 18 blocks inside its cell, so it extends at most 54.8 blocks past the
		// cell edge, less than one cell.
		for (int cx = cellX - 1; cx <= cellX + 1; cx++) {
			for (int cz = cellZ - 1; cz <= cellZ + 1; cz++) {
				Crater crater = crater(seed, cx, cz);
				if (crater == null) {
					continue;
				}
				double radius = crater.radius();
				// r is the distance as a fraction of the radius: 0 at the centre, 1 at the bowl
				// edge.
				double r = Math.hypot(x - crater.x(), z - crater.z()) / radius;
				if (r < 1) {
					// A parabolic bowl, deepest at the centre. A radius of 40 gives a depth of 8 +
					// 6 = 14.
					relief -= (1 - r * r) * (8 + radius * 0.15);
				}
				if (r > 0.75 && r < 1.3) {
					// Raised rim around the bowl.
					relief += Math.pow(Math.sin((r - 0.75) / 0.55 * Math.PI), 2) * (3 + radius * 0.06);
				}
			}
		}
		return relief;
	}

	public static int surface(long seed, int x, int z) {
		// Computes the biome weights itself; column() passes them in, so they are not computed
		// twice.
		return surface(seed, x, z, MoonBiomes.weights(seed, x, z));
	}

	// The biome-blended ground level plus meteor sites, clamped to 30..118.
	public static int surface(long seed, int x, int z, double[] weights) {
		double height = MoonBiomes.ground(seed, x, z, weights) + MeteorSites.shape(seed, x, z);
		// A height of 29.4 becomes 30 and 150.2 becomes 118; in between, the value is floored.
		return (int) Math.floor(Math.clamp(height, 30, 118));
	}

	// ---- blocks -------------------------------------------------------------------------------

	private BlockState stone(int x, int y, int z, int top) {
		// Layer 0 is always bedrock; layers 1 to 3 are bedrock where the per-block hash is below
		// 0.5.
		if (y == 0 || (y < 4 && unit(seed + y, x, z) < 0.5)) {
			return Blocks.BEDROCK.defaultBlockState();
		}
		// Only the five layers from top-4 up to top get the surface treatment.
		if (y < top - 4) {
			return MoonContent.STONE.defaultBlockState();
		}
		// Near the surface: basalt patches, a dust top layer, bare stone elsewhere.
		double patch = noise(seed + 73, x / 23.0, z / 23.0);
		if (patch < 0.28) {
			return MoonContent.BASALT.defaultBlockState();
		}
		// Only the top two layers can be dust, and only where the patch value is between 0.28 and
		// 0.73. For example, with top 70 and patch 0.5, layers 69 and 70 are dust and 66 to 68 are
		// stone.
		return y >= top - 1 && patch <= 0.73 ? MoonContent.DUST.defaultBlockState() : MoonContent.STONE.defaultBlockState();
	}

	// Everything a column needs, shared by chunk filling and column reads.
	private record Column(int top, int ice, boolean cheese, int cheeseDepth, boolean frozen, boolean floor) {
	}

	/**
	 * Holds everything the block choosers need for one column. fillFromNoise, getBaseColumn and
	 * getBaseHeight all call it, so they agree on height and regions.
	 */
	private Column column(int x, int z, List<MoonBiomes.Lake> lakes) {
		double[] weights = MoonBiomes.weights(seed, x, z);
		int top = surface(seed, x, z, weights);
		// Per-block jitter on the 0.5 threshold so region borders look ragged.
		double ragged = (unit(seed + 29, x, z) - 0.5) * 0.16;
		// ragged lies in [-0.08, 0.08), so a weight of 0.45 can count as cheese while 0.42 never
		// does.
		boolean cheese = weights[MoonBiomes.Region.CHEESE.ordinal()] + ragged > 0.5;
		boolean frozen = weights[MoonBiomes.Region.FROZEN.ordinal()] + ragged > 0.5;
		// Valley floors depend on the raw weight with no jitter, plus the canyon value.
		boolean floor = weights[MoonBiomes.Region.VALLEYS.ordinal()] > 0.5 && MoonBiomes.canyon(seed, x, z) > 0.45;
		// Cheese layer depth of roughly 7-11 blocks.
		int cheeseDepth = 7 + (int) (noise(seed + 231, x / 19.0, z / 19.0) * 5);
		// Integer.MIN_VALUE means no ice. The ice loop in fillFromNoise then runs zero times, and
		// Math.max(top, ice) falls back to top.
		return new Column(top, lakes.isEmpty() ? Integer.MIN_VALUE : MoonBiomes.ice(lakes, x, z, top), cheese, cheeseDepth, frozen, floor);
	}

	private BlockState ground(Column col, int x, int y, int z) {
		// Cheese wins over every other region rule; y > 4 keeps the bedrock and deep layers out of
		// it.
		if (y > 4 && col.cheese() && y >= col.top() - col.cheeseDepth()) {
			// Aged cheese at the bottom of the layer and in noise veins.
			boolean aged = y < col.top() - col.cheeseDepth() + 3
					|| MoonBiomes.noise(seed + 233, x / 7.0 + y * 0.37, z / 7.0 - y * 0.29) > 0.7;
			return CheeseTouch.BLOCK.defaultBlockState().setValue(CheeseBlock.AGED, aged);
		}
		// Valley canyons take the top two layers.
		if (col.floor() && y >= col.top() - 1) {
			// Basalt floors in valley canyons.
			return MoonContent.BASALT.defaultBlockState();
		}
		// Snow only replaces the top block, and only in frozen columns whose ice value is the
		// no-ice sentinel.
		if (col.frozen() && y == col.top() && col.ice() == Integer.MIN_VALUE
				&& noise(seed + 241, x / 11.0, z / 11.0) > 0.45) {
			// Snow patches on frozen ground outside ice lakes.
			return Blocks.SNOW_BLOCK.defaultBlockState();
		}
		// Anything the region rules leave goes to the plain stone, basalt and dust rules.
		return stone(x, y, z, col.top());
	}

	private BlockState ice(int x, int y, int z) {
		// Blue ice veins in packed ice.
		return MoonBiomes.noise(seed + 251, x / 6.0 + y * 0.21, z / 6.0 - y * 0.17) > 0.66
				? Blocks.BLUE_ICE.defaultBlockState() : Blocks.PACKED_ICE.defaultBlockState();
	}

	@Override
	public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
		Heightmap floor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
		int minX = chunk.getPos().getMinBlockX(), minZ = chunk.getPos().getMinBlockZ();
		List<MoonBiomes.Lake> lakes = MoonBiomes.lakes(seed, minX, minZ, 0);
		List<MoonSeas.Cavern> caverns = MoonSeas.near(seed, minX, minZ);
		BlockState water = Blocks.WATER.defaultBlockState(), air = Blocks.AIR.defaultBlockState();
		for (int x = minX; x <= minX + 15; x++) {
			for (int z = minZ; z <= minZ + 15; z++) {
				Column col = column(x, z, lakes);
				int top = col.top();
				// Carve codes: 1 is air, 2 is water. The block below each opening becomes dust.
				int last = 0;
				for (int y = 0; y <= top; y++) {
					// The cavern list is built once per chunk; an empty list skips carving
					// entirely.
					int carve = caverns.isEmpty() ? 0 : MoonSeas.carve(seed, caverns, x, y, z, top);
					// On the first opening above a solid block, the block below becomes dust. y >
					// 1 keeps the bedrock layer at y 0 from being replaced. Water that follows air
					// (last 1) gets no dust.
					if (carve != 0 && last == 0 && y > 1) {
						BlockState dust = MoonContent.DUST.defaultBlockState();
						chunk.setBlockState(pos.set(x, y - 1, z), dust, false);
					}
					last = carve;
					BlockState state = carve == 1 ? air : carve == 2 ? water : ground(col, x, y, z);
					if (carve == 1) {
						continue; // carved air is left unset and stays out of the heightmaps
					}
					chunk.setBlockState(pos.set(x, y, z), state, false);
					// Heightmaps take coordinates local to the chunk, so the low four bits pick
					// the column.
					surface.update(x & 15, y, z & 15, state);
					floor.update(x & 15, y, z & 15, state);
				}
				// Lake ice is stacked from just above the surface up to the column's ice level.
				for (int y = top + 1; y <= col.ice(); y++) {
					BlockState state = ice(x, y, z);
					chunk.setBlockState(pos.set(x, y, z), state, false);
					surface.update(x & 15, y, z & 15, state);
					floor.update(x & 15, y, z & 15, state);
				}
			}
		}
		// Decoration runs after all columns are filled, in this order: ores, then meteor sites,
		// then biome features with the chunk's cavern list.
		MoonOres.decorate(chunk, seed);
		MeteorSites.decorate(chunk, seed);
		MoonBiomeFeatures.decorate(chunk, seed, caverns);
		// All the work is done synchronously, so the future is already complete.
		return CompletableFuture.completedFuture(chunk);
	}

	@Override
	public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) {
		// One entry per level height, indexed from the minimum build height; the parts the loop
		// does not fill stay air.
		BlockState[] column = new BlockState[height.getHeight()];
		Arrays.fill(column, Blocks.AIR.defaultBlockState());
		// x & ~15 rounds down to the chunk's minimum corner even for negative x (-5 becomes -16),
		// which matches the lake lookup that fillFromNoise uses. Cavern carving and decorations
		// are not applied here.
		Column col = column(x, z, MoonBiomes.lakes(seed, x & ~15, z & ~15, 0));
		// Columns reach up to the lake ice where there is any.
		for (int y = Math.max(0, height.getMinBuildHeight()); y <= Math.max(col.top(), col.ice()) && y < height.getMaxBuildHeight(); y++) {
			// Array index 0 is minBuildHeight, so y is shifted by it.
			column[y - height.getMinBuildHeight()] = y <= col.top() ? ground(col, x, y, z) : ice(x, y, z);
		}
		return new NoiseColumn(height.getMinBuildHeight(), column);
	}

	@Override
	public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
		Column col = column(x, z, MoonBiomes.lakes(seed, x & ~15, z & ~15, 0));
		// Gives one above the highest solid block, ice included, whatever the heightmap type. For
		// example, top 70 with ice up to 73 gives 74.
		return Math.max(col.top(), col.ice()) + 1;
	}

	// ---- no surface rules, carvers or original mobs -------------------------------------------

	@Override
	public void buildSurface(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {
	}

	@Override
	public void applyCarvers(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes, StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {
	}

	@Override
	public void spawnOriginalMobs(WorldGenRegion region) {
	}

	@Override
	public int getMinY() {
		// With minimum Y 0 and depth 256, the range is 0 to 255; the surface clamp at 118 plus
		// lake ice stays well inside it.
		return 0;
	}

	@Override
	public int getGenDepth() {
		return 256;
	}

	@Override
	public int getSeaLevel() {
		return -64;
	}

	@Override
	public int getSpawnHeight(LevelHeightAccessor height) {
		return 90;
	}

	@Override
	public void addDebugScreenInfo(List<String> lines, RandomState random, BlockPos pos) {
		// Labels the block position's region; any region other than the three named ones shares
		// one generic label.
		String label = switch (MoonBiomes.region(seed, pos.getX(), pos.getZ())) {
			case CHEESE -> "Cheese Fields";
			case FROZEN -> "Frozen Craters";
			case VALLEYS -> "Selenite Valleys";
			default -> "cratered highlands and basalt basins";
		};
		// The sea note depends on the full x, y, z position, not only the column.
		lines.add("Moon: " + label + (MoonSeas.sea(seed, pos.getX(), pos.getY(), pos.getZ()) ? ", over an Underground Sea" : ""));
	}
}
