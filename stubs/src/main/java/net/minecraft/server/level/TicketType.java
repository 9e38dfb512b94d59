// Stand-in for Minecraft's TicketType: a kind of reason to keep chunks loaded, with how its values compare and how long it lasts.
package net.minecraft.server.level;

import java.util.Comparator;
import net.minecraft.core.BlockPos;

public class TicketType<T> {
    public static final TicketType<BlockPos> PORTAL = create("portal", Comparator.comparingLong(BlockPos::asLong), 300);
    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    private TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator, 0L);
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    public Comparator<T> getComparator() {
        return comparator;
    }

    public long timeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return name;
    }
}
