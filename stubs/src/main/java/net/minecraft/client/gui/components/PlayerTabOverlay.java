// Stand-in for Minecraft's PlayerTabOverlay: the tab list, listing the connection's known players by name.
package net.minecraft.client.gui.components;

import java.util.Comparator;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.PlayerInfo;

public class PlayerTabOverlay {
    private final Minecraft minecraft;

    public PlayerTabOverlay(Minecraft minecraft, Gui gui) {
        this.minecraft = minecraft;
    }

    private List<PlayerInfo> getPlayerInfos() {
        if (minecraft.player == null) return List.of();
        return minecraft.player.connection.getListedOnlinePlayers().stream()
                .sorted(Comparator.comparing(info -> info.getProfile().getName(), String::compareToIgnoreCase))
                .limit(80L).toList();
    }
}
