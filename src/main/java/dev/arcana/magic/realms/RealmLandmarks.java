/*
 * Resolves a landing position in Heaven, backed by saved records under "arcana_realm_landmarks". A
 * stored city landing wins first. Otherwise it searches for the nearest heaven_arrivals structure
 * and accepts its landing if there is a full block underfoot and two empty blocks above. Failing
 * that, it builds the sanctuary layout once at a fixed origin and returns the fixed landing.
 */
package dev.arcana.magic.realms;

import dev.arcana.magic.server.MagicContent;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/** Lazily placed Heaven landmarks with saved placement records. */
public final class RealmLandmarks {
  public static final BlockPos HEAVEN_GATE_ORIGIN = new BlockPos(0, 160, 0);
  public static final BlockPos HEAVEN_GATE_LANDING = new BlockPos(0, 161, 3);

  private RealmLandmarks() {}

  public static BlockPos ensureHeavenGate(ServerLevel level) {
    Records records = level.getDataStorage().computeIfAbsent(Records.FACTORY, "arcana_realm_landmarks");
    if (records.cityLanding != null) {
      // Loads the landing's chunk before returning, so the caller gets a loaded position.
      level.getChunkAt(records.cityLanding);
      return records.cityLanding;
    }
    // Searches from the world origin with radius 64 and skipExistingChunks set to false.
    BlockPos city = level.findNearestMapStructure(
        TagKey.create(Registries.STRUCTURE, MagicContent.id("heaven_arrivals")),
        BlockPos.ZERO, 64, false);
    if (city != null) {
      BlockPos landing = CelestialSites.origin(new ChunkPos(city)).offset(CelestialSites.LANDING);
      level.getChunkAt(landing);
      if (level.getBlockState(landing.below()).isCollisionShapeFullBlock(level, landing.below())
          && level.isEmptyBlock(landing) && level.isEmptyBlock(landing.above())) {
        records.cityLanding = landing;
        // Setting heavenGate as well means the fallback sanctuary is never built once a city
        // landing is stored.
        records.heavenGate = true;
        records.setDirty();
        return landing;
      }
    }
    if (!records.heavenGate) {
      // Loads the chunks with x from -3 to 2 and z from -2 to 1 before writing the layout cells.
      for (int x = -3; x <= 2; x++)
        for (int z = -2; z <= 1; z++) level.getChunk(x, z);
      for (Map.Entry<BlockPos, BlockState> cell : heavenGateLayout().entrySet())
        level.setBlock(HEAVEN_GATE_ORIGIN.offset(cell.getKey()), cell.getValue(),
            Block.UPDATE_ALL);
      records.heavenGate = true;
      records.setDirty();
    }
    // Returned both right after building and on later calls, when the gate was already built.
    return HEAVEN_GATE_LANDING;
  }

  public static Map<BlockPos, BlockState> heavenGateLayout() {
    return HeavenArchitecture.sanctuary();
  }

  public static final class Records extends SavedData {
    static final SavedData.Factory<Records> FACTORY = new SavedData.Factory<>(Records::new, Records::load);
    private boolean heavenGate;
    private BlockPos cityLanding;

    static Records load(CompoundTag tag, HolderLookup.Provider provider) {
      Records records = new Records();
      records.heavenGate = tag.getBoolean("heavenGate");
      // The key is only present once a city landing has been saved.
      if (tag.contains("cityLandingV1")) records.cityLanding = BlockPos.of(tag.getLong("cityLandingV1"));
      return records;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
      tag.putBoolean("heavenGate", heavenGate);
      if (cityLanding != null) tag.putLong("cityLandingV1", cityLanding.asLong());
      return tag;
    }
  }
}
