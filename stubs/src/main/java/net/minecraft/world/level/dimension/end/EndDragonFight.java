// Stand-in for Minecraft's EndDragonFight: the end's dragon fight, which dragon is fought and whether one may be summoned again.
package net.minecraft.world.level.dimension.end;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;

public class EndDragonFight {
    private final ServerLevel level;
    private UUID dragonUUID;
    private boolean respawning;

    public EndDragonFight(ServerLevel level) {
        this.level = level;
    }

    public UUID getDragonUUID() {
        return dragonUUID;
    }

    public void setDragonUUID(UUID id) {
        this.dragonUUID = id;
    }

    // Starts a respawn unless one runs or a dragon lives.
    public void tryRespawn() {
        if (respawning || (dragonUUID != null && level.getEntity(dragonUUID) != null)) return;
        respawning = true;
    }

    public boolean isRespawning() {
        return respawning;
    }
}
