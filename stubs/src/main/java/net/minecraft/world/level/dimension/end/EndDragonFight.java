// Stand-in for Minecraft's EndDragonFight: the end's dragon fight (the dragon, whether it was killed, the exit portal, the respawn stage).
package net.minecraft.world.level.dimension.end;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.level.levelgen.feature.EndPodiumFeature;
import net.minecraft.world.phys.AABB;

public class EndDragonFight {
    private final ServerLevel level;
    private UUID dragonUUID;
    private boolean dragonKilled;
    private BlockPos portalLocation;
    private DragonRespawnAnimation respawnStage;

    public EndDragonFight(ServerLevel level) {
        this.level = level;
    }

    public UUID getDragonUUID() {
        return dragonUUID;
    }

    // A killed dragon comes back when an end crystal stands on each of the exit portal's four sides.
    public void tryRespawn() {
        if (!dragonKilled || respawnStage != null) return;
        if (portalLocation == null) portalLocation = EndPodiumFeature.getLocation(BlockPos.ZERO);
        BlockPos above = portalLocation.above();
        for (Direction side : new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            if (level.getEntitiesOfClass(EndCrystal.class, new AABB(above.relative(side, 2))).isEmpty()) return;
        }
        // Only sets the stage; Minecraft also starts the respawn using the crystals.
        respawnStage = DragonRespawnAnimation.START;
    }
}
