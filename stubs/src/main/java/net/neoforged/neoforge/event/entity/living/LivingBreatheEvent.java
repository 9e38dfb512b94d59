// Stand-in for net.neoforged.neoforge.event.entity.living.LivingBreatheEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.living;

public class LivingBreatheEvent {
}
