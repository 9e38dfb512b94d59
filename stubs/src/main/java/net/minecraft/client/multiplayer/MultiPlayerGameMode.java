// Stand-in for Minecraft's MultiPlayerGameMode: the local player's game mode and the actions the client asks the server for.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public void setLocalMode(GameType mode) {
        this.localPlayerMode = mode;
    }

    public boolean canHurtPlayer() {
        return localPlayerMode.isSurvival();
    }

    /** Breaks the block in the client's level (the server does the same when told). */
    public boolean destroyBlock(BlockPos pos) {
        if (minecraft.level == null || minecraft.player == null) return false;
        return minecraft.level.destroyBlock(pos, false, minecraft.player);
    }

    /** Presses a button of the open container menu: the server runs the menu's clickMenuButton. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        connection.send(new ServerboundContainerButtonClickPacket(containerId, buttonId));
    }
}
