package dev.arcana.magic.mixin;

import dev.arcana.util.Guard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Makes a wild-shape stand-in glow the way its player would, and lets scent-tracked entities
 *  glow, by deciding glowing before the stock check. */
@Mixin(net.minecraft.client.Minecraft.class) public abstract class ScentGlowMixin {
    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void arcana$scentGlow(net.minecraft.world.entity.Entity entity,
                                  CallbackInfoReturnable<Boolean> cir) {
        try {
            // When the guard refuses, returning without a value lets the stock glowing check
            // decide.
            if (!Guard.enter("Wild Shape (scent)")) return;
            net.minecraft.world.entity.player.Player as =
                    dev.arcana.magic.client.WildShapeClient.INSTANCE.glowsAs(entity);
            if (as != null) { cir.setReturnValue(((net.minecraft.client.Minecraft) (Object) this)
                    .shouldEntityAppearGlowing(as)); return; }
            // Scent only forces glowing on; it never suppresses glow the stock check would grant.
            if (dev.arcana.magic.client.ScentClient.INSTANCE.outline(entity) != -1)
                cir.setReturnValue(true); // scent-tracked entities show their outline regardless
        } catch (Throwable failed) { Guard.caught("Wild Shape (scent)", failed); }
    }
}
