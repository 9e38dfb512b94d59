// Stand-in for net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.player;

public class ItemEntityPickupEvent {
    public static class Pre {
    }
}
