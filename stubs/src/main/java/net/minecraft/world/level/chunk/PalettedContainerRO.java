// Stand-in for Minecraft's PalettedContainerRO: read access to a section's packed values.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);

    boolean maybeHas(Predicate<T> predicate);
}
