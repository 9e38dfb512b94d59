// Stand-in for Minecraft's SculkShriekerBlockEntity: a shrieker that shrieks at the players who set it off, raising their warning level.
package net.minecraft.world.level.block.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

public class SculkShriekerBlockEntity extends BlockEntity {
    private static final int MAX_WARNING_LEVEL = 4;
    private static final Map<UUID, Integer> WARNINGS = new HashMap<>();
    private int shrieks;

    public SculkShriekerBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.SCULK_SHRIEKER, pos, state);
    }

    // Shrieks, unless the player has already been warned as far as a shrieker warns.
    public void tryShriek(ServerLevel level, ServerPlayer player) {
        if (player != null) {
            int warning = WARNINGS.getOrDefault(player.getUUID(), 0);
            if (warning >= MAX_WARNING_LEVEL) return;
            WARNINGS.put(player.getUUID(), warning + 1);
        }
        shrieks++;
        setChanged();
    }
}
