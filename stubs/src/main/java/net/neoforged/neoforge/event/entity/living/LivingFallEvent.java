// Stand-in for net.neoforged.neoforge.event.entity.living.LivingFallEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.living;

public class LivingFallEvent {
}
