// Stand-in for net.minecraft.world.entity.EntityAttachment, which can't be had here.
package net.minecraft.world.entity;

public class EntityAttachment {
}
