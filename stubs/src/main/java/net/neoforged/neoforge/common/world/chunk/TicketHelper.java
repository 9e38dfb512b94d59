// Stand-in for net.neoforged.neoforge.common.world.chunk.TicketHelper, which can't be had here.
package net.neoforged.neoforge.common.world.chunk;

public class TicketHelper {
}
