// Stand-in for Minecraft's PositionTracker: a point a brain tracks, fixed or following an entity.
package net.minecraft.world.entity.ai.behavior;

/**
 * Declares nothing here; Minecraft's interface requires current position getters and a visibility
 * check.
 */
public interface PositionTracker {
}
