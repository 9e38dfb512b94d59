package dev.arcana.magic.mixin;

import dev.arcana.magic.beginner.ExperienceGather;

import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Server-side, lets XP gathering stop players other than the intended recipient from picking up an orb. */
@Mixin(ExperienceOrb.class)
public abstract class BeginnerOrbPickupMixin {
    @Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
    private void arcana$gatherRecipient(Player player, CallbackInfo ci) {
        // Checked only on the server, so the client never predicts a pickup differently.
        if (!player.level().isClientSide && ExperienceGather.blocksPickup((ExperienceOrb) (Object) this, player)) {
            ci.cancel();
        }
    }
}
