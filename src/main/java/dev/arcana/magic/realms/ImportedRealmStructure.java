/*
 * Runs one structure class as two registered structure types, a celestial city and a spirit
 * palace, picked by a boolean flag that is fixed when the structure is built. findGenerationPoint
 * works out an anchor block: CelestialSites supplies it for the city, and for the palace it comes
 * from sampled terrain heights. It then drops any anchor whose RealmBuilds blueprint would leave
 * the world's height range and returns a stub holding a single Piece. The Piece saves its origin
 * and flag to NBT with a layout version, and places the matching blueprint during post-processing.
 */
package dev.arcana.magic.realms;

import com.mojang.serialization.MapCodec;

import dev.arcana.magic.server.MagicContent;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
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
public final class ImportedRealmStructure extends Structure {
	/**
	 * Neither codec serializes the city flag; only the shared structure settings are read, and the
	 * flag comes from which codec decodes. So each type must keep its own codec.
	 */
	public static final MapCodec<ImportedRealmStructure> CITY_CODEC = simpleCodec(settings -> new ImportedRealmStructure(settings, true));
	public static final MapCodec<ImportedRealmStructure> PALACE_CODEC = simpleCodec(settings -> new ImportedRealmStructure(settings, false));
	public static final StructureType<ImportedRealmStructure> CITY_TYPE = () -> CITY_CODEC;
	public static final StructureType<ImportedRealmStructure> PALACE_TYPE = () -> PALACE_CODEC;
	/**
	 * Loads saved pieces through the tag constructor, which rejects unknown layout versions; the
	 * serialization context is not used.
	 */
	public static final StructurePieceType PIECE = (context, tag) -> new Piece(tag);
	private final boolean city;

	private ImportedRealmStructure(StructureSettings settings, boolean city) {
		super(settings);
		this.city = city;
	}

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		event.register(Registries.STRUCTURE_TYPE, helper -> {
			helper.register(MagicContent.id("celestial_city"), CITY_TYPE);
			helper.register(MagicContent.id("spirit_palace"), PALACE_TYPE);
		});
		// Both variants share one piece type, because each piece stores its own city flag in its
		// tag.
		event.register(Registries.STRUCTURE_PIECE, helper -> helper.register(MagicContent.id("imported_realm_build"), PIECE));
	}

	@Override
	public StructureType<?> type() {
		// Returning the type that matches the flag keeps saving and reloading on the same codec,
		// so a palace is never reloaded as a city.
		return city ? CITY_TYPE : PALACE_TYPE;
	}

	@Override
	protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
		BlockPos origin;
		if (city) {
			// Chunks that CelestialSites refuses produce no stub at all.
			if (!CelestialSites.allowed(context.chunkPos())) {
				return Optional.empty();
			}
			origin = CelestialSites.origin(context.chunkPos());
		} else {
			// Sample the surface around the footprint and float the palace well above its highest point.
			int x = context.chunkPos().getMinBlockX() - 16, z = context.chunkPos().getMinBlockZ() - 16;
			// Starting from the lowest build height means any sampled surface raises the maximum.
			int highest = context.heightAccessor().getMinBuildHeight();
			// Samples run from x-8 to x+64 and z-8 to z+56 in steps of 8: that is 10 by 9, or 90
			// surface heights around the footprint.
			for (int dx = -8; dx <= 64; dx += 8) {
				for (int dz = -8; dz <= 56; dz += 8) {
					highest = Math.max(highest, context.chunkGenerator().getFirstOccupiedHeight(x + dx, z + dz, Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState()));
				}
			}
			// For example, a highest sample of 100 gives y 140, the floor value; a highest sample
			// of 130 gives 158.
			origin = new BlockPos(x, Math.max(140, highest + 28), z);
		}
		// An anchor whose build would leave the world's height range is dropped here.
		RealmBuilds.Blueprint blueprint = city ? RealmBuilds.city() : RealmBuilds.palace();
		// For example, an origin at y 158 with a blueprint 180 tall reaches 338, which is above a
		// ceiling of 320, so no stub is made.
		if (origin.getY() < context.heightAccessor().getMinBuildHeight() || origin.getY() + blueprint.height > context.heightAccessor().getMaxBuildHeight()) {
			return Optional.empty();
		}
		// Every stub holds exactly one piece, which covers the whole blueprint.
		return Optional.of(new GenerationStub(origin, pieces -> pieces.addPiece(new Piece(origin, city))));
	}

	public static final class Piece extends StructurePiece {
		private final BlockPos origin;
		private final boolean city;

		public Piece(BlockPos origin, boolean city) {
			// The bounding box is the blueprint's bounds at the origin, with gen depth 0;
			// orientation is fixed to south, so the blueprint is never rotated.
			super(PIECE, 0, (city ? RealmBuilds.city() : RealmBuilds.palace()).bounds(origin));
			// Stored immutable, because the caller may pass a mutable position that changes later.
			this.origin = origin.immutable();
			this.city = city;
			setOrientation(Direction.SOUTH);
		}

		Piece(CompoundTag tag) {
			super(PIECE, tag);
			// Decodes the packed long that addAdditionalSaveData writes with asLong.
			origin = BlockPos.of(tag.getLong("origin"));
			city = tag.getBoolean("city");
			// Pieces stored with another layout can't be placed.
			if (tag.getInt("layoutVersion") != 1) {
				throw new IllegalStateException("Unknown imported realm build version");
			}
		}

		@Override
		protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
			// Must match the version the tag constructor accepts, or reloaded pieces throw.
			tag.putInt("layoutVersion", 1);
			tag.putLong("origin", origin.asLong());
			tag.putBoolean("city", city);
		}

		@Override
		public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos pivot) {
			RealmBuilds.Blueprint blueprint = city ? RealmBuilds.city() : RealmBuilds.palace();
			// The same piece is post-processed once for each chunk its bounds overlap; each call
			// passes that chunk's box together with the fixed origin.
			blueprint.place(level, origin, chunk);
		}
	}
}
