// Stand-in for Minecraft's BuiltinStructures: the keys of vanilla structures.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltinStructures {
    /**
     * Only ancient_city; Minecraft keys every vanilla structure.
     */
    public static final ResourceKey<Structure> ANCIENT_CITY = ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("ancient_city"));

    private BuiltinStructures() {
    }
}
