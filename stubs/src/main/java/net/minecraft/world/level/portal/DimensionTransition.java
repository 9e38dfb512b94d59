// Stand-in for Minecraft's DimensionTransition: where an entity goes when it changes level (level, position, speed, facing) and what runs after.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record DimensionTransition(ServerLevel newLevel, Vec3 pos, Vec3 speed, float yRot, float xRot, boolean missingRespawnBlock,
        PostDimensionTransition postDimensionTransition) {
    public static final PostDimensionTransition DO_NOTHING = entity -> { };

    public DimensionTransition(ServerLevel newLevel, Vec3 pos, Vec3 speed, float yRot, float xRot, PostDimensionTransition post) {
        this(newLevel, pos, speed, yRot, xRot, false, post);
    }

    // To the level's spawn point, keeping the entity's facing.
    public DimensionTransition(ServerLevel newLevel, Entity entity, PostDimensionTransition post) {
        this(newLevel, Vec3.atBottomCenterOf(newLevel.getSharedSpawnPos()), Vec3.ZERO, entity.getYRot(), entity.getXRot(), false, post);
    }

    @FunctionalInterface
    public interface PostDimensionTransition {
        void onTransition(Entity entity);
    }
}
