/*
 * Defines a world-generation structure whose "kind" (0 to 2) chooses its materials and layout, and
 * registers its structure type and its single piece type. For kind 1, findGenerationPoint samples
 * the ocean floor on a grid and needs it deep and flat; other kinds use one surface sample and sit
 * one block above it. Each start holds one Piece that stores kind, a layout version and an origin.
 * postProcess hands layout 3 to DrownedLibraryLayout, layout 2 to ArchiveLayout, and builds layout
 * 1 inline. New pieces get layout 3 for kind 1 and 2 otherwise, so layout 1 comes only from saved
 * tags that lack "layoutVersion".
 */
package dev.arcana.magic.progression;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.arcana.magic.server.MagicContent;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class AncientStructure extends Structure {
	/**
	 * Structure settings plus a "kind" field; the codec rejects values outside 0..2.
	 */
	public static final MapCodec<AncientStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			settingsCodec(instance), Codec.intRange(0, 2).fieldOf("kind").forGetter(structure -> structure.kind)
	).apply(instance, AncientStructure::new));
	public static final StructureType<AncientStructure> TYPE = () -> CODEC;
	/**
	 * Pieces are rebuilt from their saved tag alone; the serialization context is ignored.
	 */
	public static final StructurePieceType PIECE = (context, tag) -> new Piece(tag);
	private final int kind;

	public AncientStructure(StructureSettings settings, int kind) {
		super(settings);
		this.kind = kind;
	}

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		event.register(Registries.STRUCTURE_TYPE, helper -> helper.register(MagicContent.id("ancient_ruin"), TYPE));
		event.register(Registries.STRUCTURE_PIECE, helper -> helper.register(MagicContent.id("ancient_chamber"), PIECE));
	}

	@Override public StructureType<?> type() {return TYPE;}

	@Override
	protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
		// The chunk's minimum block corner becomes the piece origin, and the start position sits
		// 10 blocks east and 14 south of it.
		int x = context.chunkPos().getMinBlockX();
		int z = context.chunkPos().getMinBlockZ();
		int originY;
		if (kind == 1) {
			int sea = context.chunkGenerator().getSeaLevel();
			int floorMin = Integer.MAX_VALUE;
			int floorMax = Integer.MIN_VALUE;
			// A 5 by 5 grid of 25 floor samples: dx -40..40 in steps of 20, dz -32..32 in steps of
			// 16. It stops early once any sample is too shallow or the spread exceeds 16. With sea
			// level 63, any floor above 39 rejects the chunk.
			for (int dx = -40; dx <= 40; dx += 20) {
				for (int dz = -32; dz <= 32; dz += 16) {
					int floor = context.chunkGenerator().getFirstOccupiedHeight(
							x + dx, z + dz, Heightmap.Types.OCEAN_FLOOR_WG,
							context.heightAccessor(), context.randomState());
					floorMin = Math.min(floorMin, floor);
					floorMax = Math.max(floorMax, floor);
					if (floorMax > sea - 24 || floorMax - floorMin > 16) return Optional.empty();
				}
			}
			// drownedOriginY checks the same depth and flatness rules again, then adds the
			// build-height limits.
			OptionalInt placement = drownedOriginY(
					sea, floorMin, floorMax,
					context.heightAccessor().getMinBuildHeight(),
					context.heightAccessor().getMaxBuildHeight());
			if (placement.isEmpty()) return Optional.empty();
			originY = placement.getAsInt();
		} else {
			// A single surface sample at the same +10/+14 point used for the start position.
			int surface = context.chunkGenerator().getFirstOccupiedHeight(
					x + 10, z + 14, Heightmap.Types.WORLD_SURFACE_WG,
					context.heightAccessor(), context.randomState());
			// Leaves at least 24 blocks above the minimum build height and 22 below the maximum.
			if (surface < context.heightAccessor().getMinBuildHeight() + 24
					|| surface > context.heightAccessor().getMaxBuildHeight() - 22) return Optional.empty();
			originY = surface + 1;
		}
		return Optional.of(new GenerationStub(new BlockPos(x + 10, originY, z + 14),
				pieces -> pieces.addPiece(new Piece(x, originY, z, kind))));
	}

	/**
	 * Chooses the drowned origin as the lower of floorMin+4 and sea-40. Example: sea 63, floorMin
	 * 20, floorMax 30 passes (30 ≤ 39, spread 10), and the origin is min(24, 23) = 23. The
	 * layout's lowest offset and its physicalMaxY, both relative to the origin, must then fit
	 * inside [minBuild, maxBuild).
	 */
	static OptionalInt drownedOriginY(
			int sea, int floorMin, int floorMax, int minBuild, int maxBuild) {
		if (floorMax > sea - 24 || floorMax - floorMin > 16) return OptionalInt.empty();
		int originY = Math.min(floorMin + 4, sea - 40);
		if (originY + DrownedLibraryLayout.bounds(BlockPos.ZERO).minY() < minBuild
				|| originY + DrownedLibraryLayout.physicalMaxY() >= maxBuild) {
			return OptionalInt.empty();
		}
		return OptionalInt.of(originY);
	}

	public static final class Piece extends StructurePiece {
		private final int kind;
		private final int layout;
		private final BlockPos origin;

		/**
		 * New pieces take their bounding box from the layout that postProcess will later use for
		 * this kind, with the same origin, and always face south.
		 */
		public Piece(int x, int y, int z, int kind) {
			super(PIECE, 0, kind == 1 ? DrownedLibraryLayout.bounds(new BlockPos(x, y, z))
					: ArchiveLayout.bounds(new BlockPos(x, y, z)));
			this.kind = kind;
			this.layout = kind == 1 ? 3 : 2;
			this.origin = new BlockPos(x, y, z);
			setOrientation(Direction.SOUTH);
		}

		/**
		 * Loaded values are clamped, so kind stays 0..2 and layout 1..3. Tags from layout 1 have
		 * no stored origin, so the bounding-box minimum corner is used in its place.
		 */
		Piece(CompoundTag tag) {
			super(PIECE, tag);
			this.kind = Math.clamp(tag.getInt("ruinKind"), 0, 2);
			this.layout = tag.contains("layoutVersion") ? Math.clamp(tag.getInt("layoutVersion"), 1, 3) : 1;
			this.origin = layout >= 2 ? BlockPos.of(tag.getLong("layoutOrigin"))
					: new BlockPos(boundingBox.minX(), boundingBox.minY(), boundingBox.minZ());
		}

		/**
		 * All three values are written, so a reloaded piece keeps its layout version and does not
		 * fall back to 1.
		 */
		@Override
		protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
			tag.putInt("ruinKind", kind);
			tag.putInt("layoutVersion", layout);
			tag.putLong("layoutOrigin", origin.asLong());
		}

		@Override
		public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos pivot) {
			if (layout == 3) {
				DrownedLibraryLayout.place(level, origin, kind, chunk);
				return;
			}
			if (layout == 2) {
				ArchiveLayout.place(level, origin, kind, chunk);
				return;
			}
			// Layout version 1: the chamber is built block by block relative to the bounding box corner
			BlockState wall = (kind == 1 ? Blocks.PRISMARINE_BRICKS : kind == 2 ? Blocks.DEEPSLATE_BRICKS : Blocks.STONE_BRICKS).defaultBlockState();
			BlockState trim = (kind == 1 ? Blocks.DARK_PRISMARINE : kind == 2 ? Blocks.POLISHED_BLACKSTONE : Blocks.POLISHED_ANDESITE).defaultBlockState();
			// Fills a 21 by 29 by 9 box (x 0..20, z 0..28, y 0..8). The outer faces form the
			// shell, with the floor and ceiling in trim.
			for (int x = 0; x <= 20; x++) for (int z = 0; z <= 28; z++) for (int y = 0; y <= 8; y++) {
				boolean shell = x == 0 || x == 20 || z == 0 || z == 28 || y == 0 || y == 8;
				// In kind 1 the front half (z < 14) is flooded up to y 5; the rest of the interior
				// is air.
				BlockState state = shell ? ((y == 0 || y == 8) ? trim : wall)
						: (kind == 1 && z < 14 && y <= 5 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState());
				// A modular hash scatters weathered blocks over the side walls. Kind 0 gets mossy
				// bricks first and then cracked ones, kind 2 gets cracked deepslate, and kind 1
				// gets none. Example: at (x 0, y 1, z 1), 0+11+7 = 18 is divisible by 9, so kind 0
				// gets mossy there.
				if (shell && y > 0 && y < 8 && kind == 0 && (x * 17 + z * 11 + y * 7) % 9 == 0)
					state = Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
				else if (shell && y > 0 && y < 8 && kind != 1 && (x * 19 + z * 13 + y * 3) % 13 == 0)
					state = (kind == 0 ? Blocks.CRACKED_STONE_BRICKS : Blocks.CRACKED_DEEPSLATE_BRICKS).defaultBlockState();
				// A cross wall at z 14 splits the chamber, leaving an opening at y 7 just under
				// the ceiling.
				if (z == 14 && y < 7) state = wall;
				// A three-wide doorway in the front wall that runs up through the ceiling row;
				// kind 1 gets water there.
				if (z == 0 && x >= 9 && x <= 11 && y >= 1 && y <= 8)
					state = kind == 1 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
				set(level, state, x, y, z, chunk);
			}
			// Pillars at x 4 and 16 along four rows; the next line lays a lintel at y 6 that rises
			// to y 7 between x 6 and 14.
			for (int z : new int[] {4, 10, 19, 26}) for (int x : new int[] {4, 16}) for (int y = 1; y < 7; y++) set(level, trim, x, y, z, chunk);
			for (int z : new int[] {4, 10, 19, 26}) for (int x = 4; x <= 16; x++) set(level, trim, x, 6 + (x > 5 && x < 15 ? 1 : 0), z, chunk);
			// Rows at z 3, 6, …, 24 (eight rows) on both side walls, each a two-high shelf with a
			// light at y 5.
			for (int z = 3; z < 27; z += 3) for (int x : new int[] {1, 19}) {
				set(level, AncientCore.SHELF.defaultBlockState(), x, 1, z, chunk);
				set(level, AncientCore.SHELF.defaultBlockState(), x, 2, z, chunk);
				set(level, (kind == 1 ? Blocks.SEA_LANTERN : Blocks.OCHRE_FROGLIGHT).defaultBlockState(), x, 5, z, chunk);
			}
			// For non-drowned kinds this fills the doorway with a trim staircase that is 6 high at
			// z 0 and 1 high at z 5.
			if (kind != 1) for (int z = 0; z < 7; z++) for (int x = 9; x <= 11; x++) for (int y = 1; y <= 6 - z; y++) set(level, trim, x, y, z, chunk);
			for (int x : new int[] {2, 6, 14, 18}) for (int y = 7; y <= 9; y++) set(level, wall, x, y, 0, chunk);
			for (int z : new int[] {3, 9, 19, 26}) for (int x : new int[] {0, 20}) set(level, trim, x, 9, z, chunk);
			// The ceiling row is patterned wherever (7x + 13z) is divisible by 17.
			for (int x = 4; x <= 16; x++) for (int z = 4; z <= 24; z++) if ((x * 7 + z * 13) % 17 == 0)
				set(level, (kind == 1 ? Blocks.PRISMARINE : (kind == 0 ? Blocks.MOSSY_STONE_BRICKS : Blocks.DEEPSLATE_TILES)).defaultBlockState(), x, 8, z, chunk);
			// Chiseled markers just in front of the cross wall at z 13, matched by the next line
			// on the back wall at z 27.
			for (int i = 0; i < 3; i++) set(level, Blocks.CHISELED_DEEPSLATE.defaultBlockState(), 7 + i * 3, 2, 13, chunk);
			for (int i = 0; i < 3; i++) set(level, Blocks.CHISELED_DEEPSLATE.defaultBlockState(), 7 + i * 3, 2, 27, chunk);
			set(level, Blocks.AMETHYST_BLOCK.defaultBlockState(), 7, 1, 7, chunk);
			set(level, Blocks.SOUL_LANTERN.defaultBlockState(), 13, 1, 7, chunk);
			// A 5 by 5 polished floor dais whose centre, at (10, 1, 23), holds the core block
			// tagged with this piece's kind.
			for (int x = 8; x <= 12; x++) for (int z = 21; z <= 25; z++) set(level, Blocks.POLISHED_DEEPSLATE.defaultBlockState(), x, 0, z, chunk);
			set(level, AncientCore.BLOCK.defaultBlockState().setValue(AncientCore.KIND, kind), 10, 1, 23, chunk);
			// A 3 by 3 reinforced-deepslate plug set into the cross wall at z 14.
			for (int x = 9; x <= 11; x++) for (int y = 1; y <= 3; y++) set(level, Blocks.REINFORCED_DEEPSLATE.defaultBlockState(), x, y, 14, chunk);
		}

		/**
		 * Offsets are taken from the bounding-box corner, not from origin. Blocks outside the
		 * chunk box being processed are skipped, so each chunk's postProcess call writes only its
		 * own share.
		 */
		private void set(WorldGenLevel level, BlockState state, int x, int y, int z, BoundingBox chunk) {
			BlockPos at = new BlockPos(boundingBox.minX() + x, boundingBox.minY() + y, boundingBox.minZ() + z);
			if (chunk.isInside(at)) level.setBlock(at, state, Block.UPDATE_CLIENTS);
		}
	}
}
