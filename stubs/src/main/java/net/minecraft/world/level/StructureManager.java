// Stand-in for Minecraft's StructureManager: the structure starts placed in a level, and which of them reach a position.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final LevelAccessor level;
    /**
     * Starts come only from this list, filled through getStarts; Minecraft reads them from the
     * level's chunks.
     */
    private final List<StructureStart> starts = new ArrayList<>();

    public StructureManager(LevelAccessor level) {
        this.level = level;
    }

    public List<StructureStart> getStarts() {
        return starts;
    }

    // The structures with a piece at the position, each with the chunks their starts are in.
    public Map<Structure, LongSet> getAllStructuresAt(BlockPos pos) {
        // Minecraft returns the references stored in the chunk holding pos without testing whether
        // a start reaches pos; this tests each listed start.
        Map<Structure, LongSet> found = new HashMap<>();
        for (StructureStart start : starts) {
            if (start.contains(pos)) found.computeIfAbsent(start.getStructure(), s -> new LongOpenHashSet()).add(start.getChunkPos().toLong());
        }
        return found;
    }

    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (StructureStart start : starts) if (start.getStructure() == structure && start.contains(pos)) return start;
        return StructureStart.INVALID_START;
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> predicate) {
        var registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (StructureStart start : starts) {
            if (start.contains(pos) && predicate.test(registry.wrapAsHolder(start.getStructure()))) return start;
        }
        return StructureStart.INVALID_START;
    }
}
