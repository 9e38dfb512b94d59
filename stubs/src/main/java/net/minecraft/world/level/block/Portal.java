// Stand-in for Minecraft's Portal: a block that carries entities standing in it to another level.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.DimensionTransition;

public interface Portal {
    // Where an entity in the portal at pos goes, or null when there is nowhere to go.
    DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos);
}
