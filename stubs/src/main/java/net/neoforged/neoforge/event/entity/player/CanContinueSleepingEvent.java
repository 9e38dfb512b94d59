// Stand-in for net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.player;

public class CanContinueSleepingEvent {
}
