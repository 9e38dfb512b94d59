// Stand-in for Minecraft's TraceableEntity: an entity that traces back to the one that made or threw it.
package net.minecraft.world.entity;

public interface TraceableEntity {
    Entity getOwner();
}
