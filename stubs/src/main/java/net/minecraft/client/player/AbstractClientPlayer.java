// Stand-in for Minecraft's AbstractClientPlayer: a player as the client sees it, with its tab-list entry, skin and (as the player animation library adds) its animation stack.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import com.zigythebird.playeranim.accessors.IAnimatedPlayer;
import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranimcore.animation.AnimationData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends Player implements IAnimatedPlayer {
    public final ClientLevel clientLevel;
    private PlayerInfo playerInfo;
    private PlayerAnimManager animManager;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.clientLevel = level;
    }

    /** The player animation library's animation stack for this player (made on first use, after client setup registered its layers). */
    @Override
    public PlayerAnimManager playerAnimLib$getAnimManager() {
        if (animManager == null) animManager = new PlayerAnimManager(this);
        return animManager;
    }

    @Override
    public void tick() {
        super.tick();
        playerAnimLib$getAnimManager().tick(new AnimationData((float) getDeltaMovement().length(), 0.0F));
    }

    protected PlayerInfo getPlayerInfo() {
        if (playerInfo == null) {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (connection != null) playerInfo = connection.getPlayerInfo(getUUID());
        }
        return playerInfo;
    }

    @Override
    public boolean isSpectator() {
        PlayerInfo info = getPlayerInfo();
        return info != null && info.getGameMode() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        PlayerInfo info = getPlayerInfo();
        return info != null && info.getGameMode() == GameType.CREATIVE;
    }

    public PlayerSkin getSkin() {
        PlayerInfo info = getPlayerInfo();
        return info == null ? DefaultPlayerSkin.get(getUUID()) : info.getSkin();
    }
}
