// Stand-in for Minecraft's CollisionContext: who is asking for a block's shape (an entity, or nobody).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public class CollisionContext {
    private static final CollisionContext EMPTY = new CollisionContext(null);
    private final Entity entity;

    protected CollisionContext(Entity entity) {
        this.entity = entity;
    }

    public static CollisionContext empty() {
        return EMPTY;
    }

    public static CollisionContext of(Entity entity) {
        return new CollisionContext(entity);
    }

    // Whether the asking entity stands above the shape at pos (the default when nobody asks).
    public boolean isAbove(VoxelShape shape, net.minecraft.core.BlockPos pos, boolean defaultValue) {
        return entity == null ? defaultValue : entity.getY() > pos.getY() + shape.max(net.minecraft.core.Direction.Axis.Y) - 1.0E-5;
    }

    // Whether the asking entity may stand on the fluid's surface (a living one that can, and no same fluid above it).
    public boolean canStandOnFluid(net.minecraft.world.level.material.FluidState above, net.minecraft.world.level.material.FluidState fluid) {
        return entity instanceof net.minecraft.world.entity.LivingEntity living && living.canStandOnFluid(fluid) && !above.getType().isSame(fluid.getType());
    }
}
