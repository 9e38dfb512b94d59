// Stand-in for Minecraft's Leashable: an entity that can be leashed.
package net.minecraft.world.entity;

public interface Leashable {
}
