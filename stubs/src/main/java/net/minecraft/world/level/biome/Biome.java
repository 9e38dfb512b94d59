// Stand-in for Minecraft's Biome: a biome's climate (temperature, precipitation) as the mod reads it.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFixedCodec;

public class Biome {
    // A biome in a codec is named by its id in the biome registry.
    public static final Codec<Holder<Biome>> CODEC = RegistryFixedCodec.create(Registries.BIOME);
    private final boolean hasPrecipitation;
    private final float temperature;
    private final float downfall;
    private final MobSpawnSettings mobSettings;

    public Biome(boolean hasPrecipitation, float temperature, float downfall, MobSpawnSettings mobSettings) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
        this.downfall = downfall;
        this.mobSettings = mobSettings;
    }

    public Biome(boolean hasPrecipitation, float temperature, float downfall) {
        this(hasPrecipitation, temperature, downfall, MobSpawnSettings.EMPTY);
    }

    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    public float getBaseTemperature() {
        return temperature;
    }

    public float getDownfall() {
        return downfall;
    }

    // Temperature falls with height above sea level, as in vanilla.
    public float getTemperature(BlockPos pos) {
        // No noise term here, unlike Minecraft; e.g. base 0.2 at y 120 gives 0.15, still rain.
        return pos.getY() > 80 ? temperature - (pos.getY() - 80) * 0.05F / 40.0F : temperature;
    }

    public boolean coldEnoughToSnow(BlockPos pos) {
        return getTemperature(pos) < 0.15F;
    }

    public boolean warmEnoughToRain(BlockPos pos) {
        return getTemperature(pos) >= 0.15F;
    }
}
