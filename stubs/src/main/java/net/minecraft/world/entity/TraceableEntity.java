// Stand-in for net.minecraft.world.entity.TraceableEntity, which can't be had here.
package net.minecraft.world.entity;

public class TraceableEntity {
}
