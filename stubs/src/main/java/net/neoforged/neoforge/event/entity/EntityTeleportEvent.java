// Stand-in for net.neoforged.neoforge.event.entity.EntityTeleportEvent, which can't be had here.
package net.neoforged.neoforge.event.entity;

public class EntityTeleportEvent {
    public static class ChorusFruit {
    }
    public static class EnderEntity {
    }
    public static class EnderPearl {
    }
    public static class SpreadPlayersCommand {
    }
    public static class TeleportCommand {
    }
}
