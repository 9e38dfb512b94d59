// Stand-in for net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.player;

public class PlayerWakeUpEvent {
}
