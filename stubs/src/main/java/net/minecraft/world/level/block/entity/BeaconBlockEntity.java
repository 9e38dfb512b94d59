// Stand-in for Minecraft's BeaconBlockEntity: a beacon and the beam it sends up while the sky above it is open.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BeaconBlockEntity extends BlockEntity {
    private List<BeaconBeamSection> beamSections = new ArrayList<>();

    public BeaconBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BEACON, pos, state);
    }

    public List<BeaconBeamSection> getBeamSections() {
        return beamSections;
    }

    // Every 80 ticks the beam is traced: it rises while the blocks above let light through, up to the top of the world.
    public static void tick(Level level, BlockPos pos, BlockState state, BeaconBlockEntity beacon) {
        if (level.getGameTime() % 80L != 0L) return;
        List<BeaconBeamSection> sections = new ArrayList<>();
        int top = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ());
        boolean open = true;
        for (int y = pos.getY() + 1; y < top; y++) {
            BlockState above = level.getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            if (above.canOcclude() && above.isSolidRender(level, new BlockPos(pos.getX(), y, pos.getZ()))) {
                open = false;
                break;
            }
        }
        // One white section, with no glass tint and no pyramid needed, unlike Minecraft's beacon.
        if (open) sections.add(new BeaconBeamSection(0xFFFFFF, Math.max(1, level.getMaxBuildHeight() - pos.getY())));
        beacon.beamSections = sections;
    }

    public record BeaconBeamSection(int color, int height) {
    }
}
