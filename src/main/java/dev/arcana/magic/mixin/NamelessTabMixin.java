/*
 * Replaces a player's tab-list display name when DisguiseClient reports their profile as nameless
 * and also reports that this client sees through the disguise. The replacement is a translated
 * line built from the profile name plus a grey italic tag, so the real name shows with a marker.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.arts.client.disguise.DisguiseClient;
import dev.arcana.util.Guard;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Shows a seen-through nameless player in the tab list with their profile name and a tag. */
@Mixin(PlayerTabOverlay.class)
public abstract class NamelessTabMixin {

    @Inject(method = "getNameForDisplay", at = @At("HEAD"), cancellable = true)
    private void arcana$nameless(PlayerInfo entry, CallbackInfoReturnable<Component> result) {
        try {
            UUID id = entry.getProfile().getId();
            // All three conditions must hold. If the guard refuses or either check fails, the
            // vanilla name is returned.
            if (!Guard.enter("Disguise (effects)") || !DisguiseClient.nameless(id) || !DisguiseClient.seesThrough(id)) return;
            result.setReturnValue(Component.translatable("arcana.disguise.seen_through",
                    Component.literal(entry.getProfile().getName()),
                    Component.translatable("arcana.disguise.seen_through.tag").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)));
        } catch (Throwable failure) {
            // A failure, including one from reading the profile, is handed to Guard.caught, and
            // the vanilla name stays.
            Guard.caught("Disguise (effects)", failure);
        }
    }
}
