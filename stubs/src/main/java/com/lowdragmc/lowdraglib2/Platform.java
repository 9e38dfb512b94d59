// Stand-in for LDLib2's Platform: access to the game's frozen registries.
package com.lowdragmc.lowdraglib2;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Platform {
    private Platform() {}

    public static RegistryAccess getFrozenRegistry() {
        return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    }
}
