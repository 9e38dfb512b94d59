/*
 * Replaces a client player's skin with the skin of the GameProfile that
 * WildShapeDisguises.appearance picks for them. When no profile is returned, the vanilla getSkin
 * runs.
 */
package dev.arcana.magic.mixin;

import com.mojang.authlib.GameProfile;

import dev.arcana.magic.server.WildShapeDisguises;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractClientPlayer.class)
public abstract class DisguiseSkinMixin {

    @Inject(method = "getSkin", at = @At("HEAD"), cancellable = true)
    private void arcana$disguiseSkin(CallbackInfoReturnable<PlayerSkin> cir) {
        AbstractClientPlayer player = (AbstractClientPlayer) (Object) this;
        GameProfile profile = WildShapeDisguises.appearance(player);
        if (profile == null) {
            return;
        }
        // getNow never blocks the render thread: until the skin future completes, it returns the
        // default skin derived from the profile, and a later call picks up the loaded skin.
        PlayerSkin skin = Minecraft.getInstance().getSkinManager()
                .getOrLoad(profile)
                .getNow(DefaultPlayerSkin.get(profile));
        cir.setReturnValue(skin);
    }
}
