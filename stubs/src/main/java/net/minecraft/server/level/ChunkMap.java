// Stand-in for Minecraft's ChunkMap: which players see which chunks (those within the view distance of them).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    // The players whose view reaches the chunk (only those on its edge when asked for the edge).
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnEdge) {
        int view = level.getServer().getPlayerList().getViewDistance();
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            ChunkPos at = new ChunkPos(player.blockPosition());
            int distance = Math.max(Math.abs(at.x - pos.x), Math.abs(at.z - pos.z));
            if (onlyOnEdge ? distance == view : distance <= view) found.add(player);
        }
        return found;
    }
}
