// Stand-in for NeoForge's TicketHelper: one controller's saved chunk tickets in a level, as handed to its validation callback.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Collections;
import java.util.Map;
import net.minecraft.core.BlockPos;

public class TicketHelper {
    private final Map<BlockPos, TicketSet> blockTickets;

    TicketHelper(Map<BlockPos, TicketSet> blockTickets) {
        this.blockTickets = blockTickets;
    }

    public Map<BlockPos, TicketSet> getBlockTickets() {
        return Collections.unmodifiableMap(blockTickets);
    }

    public void removeAllTickets(BlockPos owner) {
        blockTickets.remove(owner);
    }
}
