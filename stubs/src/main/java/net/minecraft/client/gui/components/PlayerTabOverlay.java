// Stand-in for Minecraft's PlayerTabOverlay: the tab list, listing the connection's known players by their tab-list names (drawing does nothing).
package net.minecraft.client.gui.components;

import java.util.Comparator;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

public class PlayerTabOverlay {
    private final Minecraft minecraft;
    private boolean visible;

    public PlayerTabOverlay(Minecraft minecraft, Gui gui) {
        this.minecraft = minecraft;
    }

    private List<PlayerInfo> getPlayerInfos() {
        if (minecraft.player == null) return List.of();
        // Sorted by profile name only in this stub; Minecraft puts spectators last and groups
        // players by team first.
        return minecraft.player.connection.getListedOnlinePlayers().stream()
                .sorted(Comparator.comparing(info -> info.getProfile().getName(), String::compareToIgnoreCase))
                .limit(80L).toList();
    }

    /** The name a player is listed under: its tab-list name if the server gave one, else its profile name; italic for spectators. */
    public Component getNameForDisplay(PlayerInfo info) {
        Component name = info.getTabListDisplayName() != null ? info.getTabListDisplayName()
                : Component.literal(info.getProfile().getName());
        return info.getGameMode() == GameType.SPECTATOR ? name.copy().withStyle(ChatFormatting.ITALIC) : name;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Lays the list out in one column as wide as the longest name, centred on the screen. */
    public void render(GuiGraphics graphics, int screenWidth) {
        if (!visible) return;
        List<PlayerInfo> infos = getPlayerInfos();
        int width = 0;
        for (PlayerInfo info : infos) width = Math.max(width, minecraft.font.width(getNameForDisplay(info)));
        int y = 10;
        for (PlayerInfo info : infos) {
            graphics.drawString(minecraft.font, getNameForDisplay(info), (screenWidth - width) / 2, y, info.getGameMode() == GameType.SPECTATOR ? 0x90FFFFFF : -1);
            y += minecraft.font.lineHeight;
        }
    }
}
