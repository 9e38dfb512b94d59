/*
 * Fills chunks of a terrain-free dimension with asteroid blocks only. fillFromNoise runs fill
 * through Guard under the FEATURE label. fill skips chunks whose column lies well off the route
 * and scans only a height window around the route. It asks SpaceAsteroids.near for the rocks
 * overlapping that box and writes each rock's blocks, keeping the two worldgen heightmaps current.
 * The seed is captured in createState and read by fill, so createState must run before any chunk
 * is filled.
 */
package dev.arcana.magic.cosmos;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.arcana.magic.server.MagicContent;
import dev.arcana.util.Guard;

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

/**
 * The void between Earth and the Moon: empty apart from the belt. Every chunk decides, from the
 * pure hash map in {@link SpaceAsteroids}, which asteroids reach into it, and places their blocks
 * — ore through the middle for the big ones, plain stone, basalt or ice for the small. Everything
 * away from the belt is empty.
 */
@EventBusSubscriber(modid = "arcana")
public final class SpaceChunkGenerator extends ChunkGenerator {
	/**
	 * Only the biome source is serialized; the seed is not stored but comes from createState.
	 */
	public static final MapCodec<SpaceChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource)
	).apply(i, SpaceChunkGenerator::new));

	static final String FEATURE = "Space asteroids";

	/**
	 * Being volatile, the write in createState is visible to whichever thread later runs fill.
	 */
	private volatile long seed; // the map is a pure function of world seed + coordinates; captured in createState.

	public SpaceChunkGenerator(BiomeSource biomeSource) {
		super(biomeSource);
	}

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		event.register(Registries.CHUNK_GENERATOR, helper -> helper.register(MagicContent.id("space_asteroids"), CODEC));
	}

	@Override
	protected MapCodec<? extends ChunkGenerator> codec() {
		return CODEC;
	}

	@Override
	public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets, RandomState randomState, long seed) {
		this.seed = seed;
		return super.createState(structureSets, randomState, seed);
	}

	@Override
	public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
		// The fill runs on the calling thread, so the future is already complete when returned.
		Guard.run(FEATURE, () -> fill(chunk));
		return CompletableFuture.completedFuture(chunk);
	}

	private void fill(ChunkAccess chunk) {
		int minX = chunk.getPos().getMinBlockX(), minZ = chunk.getPos().getMinBlockZ();
		// The chunk column's centre stands in for the whole chunk in the route tests. The 40-block
		// margin exceeds the largest rock reach (radius under 15, times 1.45, about 21.75) plus
		// the chunk's half-diagonal (about 11.3).
		double cx = minX + 8, cz = minZ + 8;
		// Skip chunks well away from the route.
		if (SpaceAsteroids.offRouteFlat(cx, cz) > SpaceAsteroids.TUBE + 40) return;
		// Only scan a window around the route's height at this column, not the full build height.
		double y = SpaceAsteroids.routeY(cx, cz);
		// The window is TUBE + 30 above and below the route, clamped to build height; a route
		// height of 300 gives 50 to 550.
		int lo = Math.max(chunk.getMinBuildHeight(), (int) (y - SpaceAsteroids.TUBE - 30)),
				hi = Math.min(chunk.getMaxBuildHeight() - 1, (int) (y + SpaceAsteroids.TUBE + 30));
		// The window is empty when the route's height lies wholly outside the build range.
		if (lo > hi) return;
		// The box is inclusive, so minX + 15 is the chunk's last column.
		var rocks = SpaceAsteroids.near(seed, minX, lo, minZ, minX + 15, hi, minZ + 15);
		if (rocks.isEmpty()) return;
		var pos = new BlockPos.MutableBlockPos();
		// Both heightmaps are updated for each placed block, since this generator supplies no
		// terrain for them to be computed from.
		var wy = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
		var od = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
		for (var r : rocks) {
			double reach = r.radius() * 1.45;
			// Each rock's reach box uses the same 1.45 factor as near and is clamped to this chunk
			// and to build height, so block is asked only about positions inside the chunk.
			int x0 = Math.max(minX, (int) Math.floor(r.x() - reach)), x1 = Math.min(minX + 15, (int) Math.ceil(r.x() + reach));
			int z0 = Math.max(minZ, (int) Math.floor(r.z() - reach)), z1 = Math.min(minZ + 15, (int) Math.ceil(r.z() + reach));
			int y0 = Math.max(chunk.getMinBuildHeight(), (int) Math.floor(r.y() - reach)), y1 = Math.min(chunk.getMaxBuildHeight() - 1, (int) Math.ceil(r.y() + reach));
			for (int x = x0; x <= x1; x++)
				for (int z = z0; z <= z1; z++)
					for (int b = y0; b <= y1; b++) {
						var state = SpaceAsteroids.block(r, x, b, z);
						if (state != null) {
							chunk.setBlockState(pos.set(x, b, z), state, false);
							// x & 15 gives the in-chunk column even for negative coordinates; -1 &
							// 15 is 15.
							wy.update(x & 15, b, z & 15, state);
							od.update(x & 15, b, z & 15, state);
						}
					}
		}
	}

	@Override
	public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) {
		var states = new BlockState[height.getHeight()];
		Arrays.fill(states, Blocks.AIR.defaultBlockState());
		return new NoiseColumn(height.getMinBuildHeight(), states); // all air
	}

	@Override
	public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
		// Reporting the bottom of the world means every column has no ground.
		return height.getMinBuildHeight(); // no terrain anywhere
	}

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
		return 0;
	}

	@Override
	public int getGenDepth() {
		// Together with getMinY this spans Y 0 to 767, which contains the 4 to 760 band that
		// SpaceAsteroids.in allows rocks to occupy.
		return 768;
	}

	@Override
	public int getSeaLevel() {
		return -64; // no sea
	}

	@Override
	public int getSpawnHeight(LevelHeightAccessor level) {
		return 128;
	}

	/**
	 * The percentage is 0 at the belt's start and 100 at its end, and falls outside that range
	 * beyond either end.
	 */
	@Override
	public void addDebugScreenInfo(List<String> info, RandomState randomState, BlockPos origin) {
		// Where in the belt this is and how far off the route.
		info.add(String.format("Space: route %.0f%%, %.0f blocks off it",
				100.0 * SpaceAsteroids.along(origin.getX(), origin.getY(), origin.getZ()),
				SpaceAsteroids.offRoute(origin.getX(), origin.getY(), origin.getZ())));
	}
}
