// Stand-in for Minecraft's LocalPlayer: the client's own player, with its connection and movement input.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public Input input;
    protected final Minecraft minecraft;
    private int permissionLevel;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    /** The operator level the server gave this player. */
    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }
}
