// Stand-in for Minecraft's Behavior: the base type of timed brain behaviours (the mod only tests classes against it).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.LivingEntity;

/**
 * Empty here; Minecraft's Behavior carries entry conditions, a status and timing.
 */
public abstract class Behavior<E extends LivingEntity> {
}
