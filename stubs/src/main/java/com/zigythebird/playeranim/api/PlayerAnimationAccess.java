// Stand-in for the player animation library's PlayerAnimationAccess: finds a player's animation layers.
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranim.accessors.IAnimatedPlayer;
import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationAccess {
    private PlayerAnimationAccess() {}

    public static PlayerAnimManager getPlayerAnimManager(AbstractClientPlayer player) {
        return ((IAnimatedPlayer) player).playerAnimLib$getAnimManager();
    }

    /** The layer a registered factory made for this player under the id, or null. */
    public static IAnimation getPlayerAnimationLayer(AbstractClientPlayer player, ResourceLocation id) {
        return getPlayerAnimManager(player).getLayer(id);
    }
}
