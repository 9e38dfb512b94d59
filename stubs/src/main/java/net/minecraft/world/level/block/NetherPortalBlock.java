// Stand-in for Minecraft's NetherPortalBlock: a nether portal block.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Entity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class NetherPortalBlock extends Block implements Portal {
    public static final MapCodec<NetherPortalBlock> CODEC = simpleCodec(NetherPortalBlock::new);

    public NetherPortalBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends NetherPortalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (entity.canUsePortal(false)) entity.setAsInsidePortal(this, pos);
    }

    // Between the overworld and the nether, at coordinates scaled by the two dimensions' scales, standing on the ground there.
    @Override
    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        // Minecraft searches near the scaled spot for a matching portal and builds one if none is
        // found; this stub does neither and just lands the entity on the heightmap surface.
        ServerLevel target = level.getServer().getLevel(level.dimension() == Level.NETHER ? Level.OVERWORLD : Level.NETHER);
        if (target == null) return null;
        double scale = level.dimensionType().coordinateScale() / target.dimensionType().coordinateScale();
        int x = (int) Math.floor(entity.getX() * scale), z = (int) Math.floor(entity.getZ() * scale);
        target.getChunk(x >> 4, z >> 4);
        int y = Math.max(target.getMinBuildHeight() + 1, target.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z));
        return new DimensionTransition(target, new Vec3(x + 0.5, y, z + 0.5), entity.getDeltaMovement(), entity.getYRot(), entity.getXRot(), DimensionTransition.DO_NOTHING);
    }
}
