// Stand-in for net.neoforged.neoforge.event.entity.player.PlayerXpEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.player;

public class PlayerXpEvent {
    public static class PickupXp {
    }
    public static class XpChange {
    }
}
