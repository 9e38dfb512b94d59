// Stand-in for Minecraft's SoundEvent: a sound's id and hearing range (playing it does nothing here).
package net.minecraft.sounds;

import java.util.Objects;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvent {
    private final ResourceLocation location;
    /**
     * Always empty here, since only createVariableRangeEvent is offered; Minecraft also has
     * createFixedRangeEvent.
     */
    private final Optional<Float> fixedRange;

    private SoundEvent(ResourceLocation location, Optional<Float> fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, Optional.empty()); }

    public ResourceLocation getLocation() { return location; }

    @Override public boolean equals(Object o) { return o instanceof SoundEvent s && s.location.equals(location) && s.fixedRange.equals(fixedRange); }

    @Override public int hashCode() { return Objects.hash(location, fixedRange); }

    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
