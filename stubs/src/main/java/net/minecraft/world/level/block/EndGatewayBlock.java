// Stand-in for Minecraft's EndGatewayBlock: the end gateway, a portal block.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Entity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.core.BlockPos;

public class EndGatewayBlock extends Block implements Portal {
    public static final MapCodec<EndGatewayBlock> CODEC = simpleCodec(EndGatewayBlock::new);

    public EndGatewayBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends EndGatewayBlock> codec() {
        return CODEC;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (entity.canUsePortal(false)) entity.setAsInsidePortal(this, pos);
    }

    // A gateway in the end sends to the outer islands, 1024 blocks out from the centre in the gateway's direction, on the ground there.
    @Override
    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        // Minecraft reads the exit from the gateway's block entity, but this stub has no block
        // entity and works the spot out from pos on every use. A gateway at x = z = 0 falls back
        // to (1024, 0).
        Vec3 out = new Vec3(pos.getX(), 0.0, pos.getZ());
        out = out.lengthSqr() < 1.0E-4 ? new Vec3(1024.0, 0.0, 0.0) : out.normalize().scale(1024.0);
        int x = (int) Math.floor(out.x), z = (int) Math.floor(out.z);
        level.getChunk(x >> 4, z >> 4);
        int y = Math.max(level.getMinBuildHeight() + 1, level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z));
        return new DimensionTransition(level, new Vec3(x + 0.5, y, z + 0.5), entity.getDeltaMovement(), entity.getYRot(), entity.getXRot(), DimensionTransition.DO_NOTHING);
    }
}
