// Stand-in for NeoForge's TicketController: a mod's named set of forced chunks, each ticket owned by a block position, kept per level.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public class TicketController {
    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }

    private final ResourceLocation id;
    private final LoadingValidationCallback callback;
    private final Map<ServerLevel, Map<BlockPos, TicketSet>> tickets = new HashMap<>();

    public TicketController(ResourceLocation id, LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    public ResourceLocation id() {
        return id;
    }

    // Adds or removes one chunk ticket of the owner; true when that changed anything.
    public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        // This only records the ticket; unlike NeoForge, no chunk is actually loaded or saved.
        long chunk = ((long) chunkX & 0xFFFFFFFFL) | ((long) chunkZ & 0xFFFFFFFFL) << 32;
        Map<BlockPos, TicketSet> byOwner = tickets.computeIfAbsent(level, l -> new HashMap<>());
        if (add) {
            TicketSet set = byOwner.computeIfAbsent(owner.immutable(), o -> new TicketSet());
            return (ticking ? set.ticking() : set.nonTicking()).add(chunk);
        }
        TicketSet set = byOwner.get(owner);
        if (set == null) return false;
        boolean changed = (ticking ? set.ticking() : set.nonTicking()).remove(chunk);
        if (set.isEmpty()) byOwner.remove(owner);
        return changed;
    }
}
