// Stand-in for net.minecraft.world.entity.ai.behavior.EntityTracker, which can't be had here.
package net.minecraft.world.entity.ai.behavior;

public class EntityTracker {
}
