package dev.arcana.magic.mixin;

import dev.arcana.magic.realms.SpaceEnvironment;
import dev.arcana.magic.worldutility.client.WorldUtilitySkyClient;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Replaces the client level's time of day with the World Utility interpolated value; dimensions with
 * permanent day stay at noon.
 */
@Mixin(ClientLevel.class)
public abstract class WorldUtilitySkyMixin {
    /**
     * Returns the fraction of the day cycle for rendering the sky; partialTick blends between
     * ticks so the sky moves smoothly between frames.
     */
    public float getTimeOfDay(float partialTick) {
        ClientLevel level = (ClientLevel) (Object) this;
        if (SpaceEnvironment.permanentDay(level.dimension())) {
            // Zero is the noon position of the day cycle, so permanent-day dimensions never leave
            // midday whatever the override says.
            return 0.0F;
        }
        float interpolated = WorldUtilitySkyClient.timeOfDay(level, partialTick);
        // NaN = no local override → vanilla time of day.
        return Float.isNaN(interpolated) ? level.dimensionType().timeOfDay(level.getDayTime()) : interpolated;
    }
}
