// Stand-in for Minecraft's EndPortalBlock: the end portal.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Entity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class EndPortalBlock extends Block implements Portal {
    public static final MapCodec<EndPortalBlock> CODEC = simpleCodec(EndPortalBlock::new);

    public EndPortalBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends EndPortalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (entity.canUsePortal(false)) entity.setAsInsidePortal(this, pos);
    }

    // Into the end onto its spawn platform (100, 49, 0); out of the end to the overworld's spawn.
    @Override
    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        boolean toEnd = level.dimension() != Level.END;
        ServerLevel target = level.getServer().getLevel(toEnd ? Level.END : Level.OVERWORLD);
        if (target == null) return null;
        if (toEnd) {
            // Minecraft's version also builds the obsidian platform and plays the portal sound
            // after the move, but this stub builds nothing and passes DO_NOTHING.
            return new DimensionTransition(target, new Vec3(100.5, 49.0, 0.5), Vec3.ZERO, 90.0F, 0.0F, DimensionTransition.DO_NOTHING);
        }
        return new DimensionTransition(target, entity, DimensionTransition.DO_NOTHING);
    }
}
