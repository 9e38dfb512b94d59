// Stand-in for Minecraft's StructureSet: a set of structures placed together in a world (named only as a registry element here).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.Holder;

public record StructureSet(List<Holder<Structure>> structures) {
}
