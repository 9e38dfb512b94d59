package dev.arcana.magic.mixin;

import dev.arcana.util.Guard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A wild-shape stand-in is invisible to a viewer exactly when its player is, unless the player's
 *  armour gives it away. */
@Mixin(net.minecraft.world.entity.Entity.class) public abstract class StandInVisibilityMixin {
    @org.spongepowered.asm.mixin.injection.Inject(method = "isInvisibleTo",
            at = @At("HEAD"), cancellable = true)
    private void arcana$standInVisible(net.minecraft.world.entity.player.Player viewer,
                                       org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir) {
        net.minecraft.world.entity.player.Player owner =
                dev.arcana.magic.client.WildShapeClient.INSTANCE.glowsAs(
                        (net.minecraft.world.entity.Entity) (Object) this);
        if (owner == null) return; // not a stand-in
        try {
            // A refused guard leaves the stock invisibility rules to decide.
            if (!Guard.enter("Wild Shape (client)")) return;
            cir.setReturnValue(owner.isInvisibleTo(viewer)
                    && !dev.arcana.magic.client.WildShapeClient.INSTANCE.armourTell(owner));
        } catch (Throwable failed) { Guard.caught("Wild Shape (client)", failed); }
    }
}
