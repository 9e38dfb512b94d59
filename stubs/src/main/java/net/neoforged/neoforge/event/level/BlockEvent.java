// Stand-in for net.neoforged.neoforge.event.level.BlockEvent, which can't be had here.
package net.neoforged.neoforge.event.level;

public class BlockEvent {
    public static class BlockToolModificationEvent {
    }
    public static class BreakEvent {
    }
    public static class EntityMultiPlaceEvent {
    }
    public static class EntityPlaceEvent {
    }
    public static class FarmlandTrampleEvent {
    }
    public static class FluidPlaceBlockEvent {
    }
    public static class NeighborNotifyEvent {
    }
}
