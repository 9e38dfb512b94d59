// Stand-in for net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.living;

public class LivingChangeTargetEvent {
}
