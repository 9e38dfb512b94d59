// Stand-in for Minecraft's Leashable: an entity that can be leashed to a holder.
package net.minecraft.world.entity;

public interface Leashable {
    Entity getLeashHolder();

    default boolean isLeashed() { return getLeashHolder() != null; }
}
