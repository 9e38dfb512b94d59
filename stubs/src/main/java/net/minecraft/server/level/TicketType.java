// Stand-in for Minecraft's TicketType: a named kind of reason to keep chunks loaded (how its values compare and how long it lasts are the host's business).
package net.minecraft.server.level;

import java.util.Comparator;
import net.minecraft.core.BlockPos;

public class TicketType<T> {
    public static final TicketType<BlockPos> PORTAL = create("portal", Comparator.comparingLong(BlockPos::asLong), 300);
    private final String name;

    private TicketType(String name) {
        this.name = name;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name);
    }

    /**
     * Comparator and lifespan are ignored, unlike Minecraft.
     */
    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
