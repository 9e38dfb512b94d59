// Stand-in for net.neoforged.neoforge.event.entity.player.PlayerEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.player;

public class PlayerEvent {
    public static class BreakSpeed {
    }
    public static class Clone {
    }
    public static class NameFormat {
    }
    public static class PlayerChangedDimensionEvent {
    }
    public static class PlayerLoggedInEvent {
    }
    public static class PlayerLoggedOutEvent {
    }
    public static class PlayerRespawnEvent {
    }
    public static class StartTracking {
    }
    public static class TabListNameFormat {
    }
}
