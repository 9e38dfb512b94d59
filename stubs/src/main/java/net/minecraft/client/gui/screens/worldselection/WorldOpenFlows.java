// Stand-in for Minecraft's WorldOpenFlows: opening a saved world (or making a new one) and joining it as the client's player.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.client.Minecraft;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Makes a new world saves/<levelName> and joins it; the player gets the settings' game mode. The server lays out its
     * own dimensions, so the dimensions getter is not asked.
     */
    public void createFreshLevel(String levelName, LevelSettings settings, WorldOptions options,
            Function<RegistryAccess, WorldDimensions> dimensionsGetter, Screen parent) {
        Path dir = minecraft.getLevelSource().getBaseDir().resolve(levelName);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            minecraft.setScreen(parent);
            return;
        }
        minecraft.doWorldLoad(levelName, minecraft.getGameProfile());
        ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList().getPlayer(minecraft.getGameProfile().getId());
        if (player != null) player.setGameMode(settings.gameType());
        if (minecraft.gameMode != null) minecraft.gameMode.setLocalMode(settings.gameType());
    }

    /** Opens saves/<levelName>; if there is no such world, runs onCancel instead. */
    public void openWorld(String levelName, Runnable onCancel) {
        if (!Files.isDirectory(minecraft.getLevelSource().getBaseDir().resolve(levelName))) {
            onCancel.run();
            return;
        }
        minecraft.doWorldLoad(levelName, minecraft.getGameProfile());
    }
}
