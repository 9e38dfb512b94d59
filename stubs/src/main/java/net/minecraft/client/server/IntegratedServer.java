// Stand-in for Minecraft's IntegratedServer: the server that runs inside the client for a singleplayer world.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private final Minecraft minecraft;

    public IntegratedServer(Minecraft minecraft, Path worldPath, String levelName) {
        super(worldPath, levelName, false);
        this.minecraft = minecraft;
    }
}
