// Stand-in for net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent, which can't be had here.
package net.neoforged.neoforge.event.entity.living;

public class LivingExperienceDropEvent {
}
