// Stand-in for NeoForge's TicketSet: the chunks (as packed positions) one owner keeps loaded, and those it also keeps ticking.
package net.neoforged.neoforge.common.world.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

public record TicketSet(LongSet nonTicking, LongSet ticking) {
    public TicketSet() {
        this(new LongOpenHashSet(), new LongOpenHashSet());
    }

    public boolean isEmpty() {
        return nonTicking.isEmpty() && ticking.isEmpty();
    }
}
