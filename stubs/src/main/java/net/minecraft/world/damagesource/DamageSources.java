// Stand-in for Minecraft's DamageSources: makes the level's damage sources from its damage type registry.
package net.minecraft.world.damagesource;

import net.minecraft.core.RegistryAccess;

public class DamageSources {
    private final RegistryAccess registryAccess;

    public DamageSources(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }
}
