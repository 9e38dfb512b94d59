// Stand-in for net.neoforged.neoforge.event.entity.player.AttackEntityEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.player;

public class AttackEntityEvent {
}
