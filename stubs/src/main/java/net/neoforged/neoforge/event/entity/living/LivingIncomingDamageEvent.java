// Stand-in for net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.living;

public class LivingIncomingDamageEvent {
}
