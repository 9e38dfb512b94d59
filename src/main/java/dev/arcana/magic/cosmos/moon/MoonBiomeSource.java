/*
 * Picks the biome for each quart cell. The underground-sea biome wins wherever MoonSeas.sea
 * reports sea at the cell's block-space centre. Otherwise the cell gets the biome of its
 * MoonBiomes region: cheese, frozen or valleys, with any other region falling back to highlands.
 * Regions depend only on x and z, so they are cached per thread in a 64-slot table keyed by quart
 * column and seed, letting the vertical cells of one column share a single lookup. The seed is
 * read from the static MoonBiomes.seed rather than from the climate sampler.
 */
package dev.arcana.magic.cosmos.moon;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.arcana.magic.server.MagicContent;

import java.util.Arrays;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The moon's biome source: underground seas where {@link MoonSeas} finds sea, otherwise the biome
 * of the moon region at the biome column.
 */
@EventBusSubscriber(modid = "arcana")
public final class MoonBiomeSource extends BiomeSource {
  /**
   * Each field name is the key that holds one of the five biome holders in the serialized source.
   */
  public static final MapCodec<MoonBiomeSource> CODEC = RecordCodecBuilder.mapCodec(
      instance -> instance.group(
              Biome.CODEC.fieldOf("highlands").forGetter(s -> s.highlands),
              Biome.CODEC.fieldOf("cheese_fields").forGetter(s -> s.cheese),
              Biome.CODEC.fieldOf("frozen_craters").forGetter(s -> s.frozen),
              Biome.CODEC.fieldOf("crystal_valleys").forGetter(s -> s.valleys),
              Biome.CODEC.fieldOf("underground_seas").forGetter(s -> s.seas))
          .apply(instance, MoonBiomeSource::new));

  private final Holder<Biome> highlands;
  private final Holder<Biome> cheese;
  private final Holder<Biome> frozen;
  private final Holder<Biome> valleys;
  private final Holder<Biome> seas;

  // Small per-thread cache of the region per biome column.
  private static final ThreadLocal<long[]> KEYS = ThreadLocal.withInitial(() -> {
    // Long.MIN_VALUE marks an empty slot, and the null check on the region guards any real key
    // that happens to equal it.
    long[] keys = new long[64];
    Arrays.fill(keys, Long.MIN_VALUE);
    return keys;
  });

  private static final ThreadLocal<MoonBiomes.Region[]> REGIONS =
      ThreadLocal.withInitial(() -> new MoonBiomes.Region[64]);

  public MoonBiomeSource(
      Holder<Biome> highlands,
      Holder<Biome> cheese,
      Holder<Biome> frozen,
      Holder<Biome> valleys,
      Holder<Biome> seas) {
    this.highlands = highlands;
    this.cheese = cheese;
    this.frozen = frozen;
    this.valleys = valleys;
    this.seas = seas;
  }

  @SubscribeEvent
  public static void register(RegisterEvent event) {
    event.register(
        Registries.BIOME_SOURCE, helper -> helper.register(MagicContent.id("moon_biomes"), CODEC));
  }

  @Override
  protected MapCodec<? extends BiomeSource> codec() {
    return CODEC;
  }

  @Override
  protected Stream<Holder<Biome>> collectPossibleBiomes() {
    return Stream.of(highlands, cheese, frozen, valleys, seas);
  }

  @Override
  public Holder<Biome> getNoiseBiome(int qx, int qy, int qz, Climate.Sampler sampler) {
    long seed = MoonBiomes.seed;
    // Quart to block space, at the centre of the biome cell.
    int x = (qx << 2) + 2;
    int y = (qy << 2) + 2;
    int z = (qz << 2) + 2;
    if (MoonSeas.sea(seed, x, y, z)) {
      return seas;
    }
    return switch (region(seed, qx, qz, x, z)) {
      case CHEESE -> cheese;
      case FROZEN -> frozen;
      case VALLEYS -> valleys;
      default -> highlands;
    };
  }

  private static MoonBiomes.Region region(long seed, int qx, int qz, int x, int z) {
    // The key holds qx in its high bits and qz in its low bits, mixed with seed * 31, so an entry
    // left from another seed misses.
    long key = ((long) qx << 32) ^ (qz & 0xFFFFFFFFL) ^ seed * 31;
    // The slot is a direct-mapped index whose colliding columns overwrite each other. For qx = 1
    // and qz = 2 it is 33, and for qx = 0 and qz = -1 it is -1 & 63 = 63.
    int slot = (qx * 31 + qz) & 63;
    long[] keys = KEYS.get();
    MoonBiomes.Region[] regions = REGIONS.get();
    if (keys[slot] == key && regions[slot] != null) {
      return regions[slot];
    }
    // The region is computed at the block centre of the column and stored for later cells of the
    // same column.
    MoonBiomes.Region region = MoonBiomes.region(seed, x, z);
    keys[slot] = key;
    regions[slot] = region;
    return region;
  }
}
