// Stand-in for net.minecraft.world.level.entity.EntityTypeTest, which can't be had here.
package net.minecraft.world.level.entity;

public class EntityTypeTest {
}
