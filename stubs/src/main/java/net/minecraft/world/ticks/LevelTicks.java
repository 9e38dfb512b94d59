// Stand-in for Minecraft's LevelTicks: the block (or fluid) ticks a level has scheduled, run when due.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class LevelTicks<T> {
    /**
     * Due time, then scheduling order; Minecraft also sorts by tick priority between these.
     */
    private final PriorityQueue<ScheduledTick<T>> queue = new PriorityQueue<>(
            Comparator.<ScheduledTick<T>>comparingLong(ScheduledTick::triggerTick).thenComparingLong(ScheduledTick::subTickOrder));
    private long nextOrder;

    /** Schedules a tick of type at pos for the given game time (a tick already waiting there for that type is kept). */
    public synchronized void schedule(BlockPos pos, T type, long triggerTick) {
        if (hasScheduledTick(pos, type)) return;
        queue.add(new ScheduledTick<>(type, pos.immutable(), triggerTick, nextOrder++));
    }

    public synchronized boolean hasScheduledTick(BlockPos pos, T type) {
        for (ScheduledTick<T> t : queue) if (t.type() == type && t.pos().equals(pos)) return true;
        return false;
    }

    /** Drops the ticks scheduled inside the box. */
    public synchronized void clearArea(BoundingBox box) {
        queue.removeIf(t -> box.isInside(t.pos()));
    }

    /** Takes out the ticks due by gameTime, in the order they run. */
    public synchronized List<Map.Entry<BlockPos, T>> drainDue(long gameTime) {
        List<Map.Entry<BlockPos, T>> due = new ArrayList<>();
        while (!queue.isEmpty() && queue.peek().triggerTick() <= gameTime) {
            ScheduledTick<T> t = queue.poll();
            due.add(Map.entry(t.pos(), t.type()));
        }
        return due;
    }
}
