// Stand-in for net.minecraft.server.level.TicketType, which can't be had here.
package net.minecraft.server.level;

public class TicketType<T> {
}
