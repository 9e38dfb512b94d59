// Stand-in for Minecraft's PlayerInfo: what the client knows of an online player (profile, game mode, latency, tab-list name, skin).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;
    private Component tabListDisplayName;

    /**
     * The enforceSecureChat argument is ignored here; in Minecraft it decides how this player's
     * chat messages are validated.
     */
    public PlayerInfo(GameProfile profile, boolean enforceSecureChat) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public GameType getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    public Component getTabListDisplayName() {
        return tabListDisplayName;
    }

    public PlayerSkin getSkin() {
        return Minecraft.getInstance().getSkinManager().getInsecureSkin(profile);
    }
}
