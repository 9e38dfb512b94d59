package dev.arcana.magic.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Gluttony hungers harder: food exhaustion of a server player marked with Gluttony is doubled. */
@Mixin(net.minecraft.world.entity.player.Player.class) public abstract class SinHungerMixin {
    @org.spongepowered.asm.mixin.injection.ModifyVariable(method = "causeFoodExhaustion",
            at = @At("HEAD"), argsOnly = true)
    private float arcana$gluttonyExhaustion(float amount) {
        // Only server players are affected, so client-side prediction keeps the stock exhaustion;
        // for example 0.1 becomes 0.2.
        return (Object) this instanceof net.minecraft.server.level.ServerPlayer player
                && dev.arcana.magic.sins.Sins.is(player, dev.arcana.magic.sins.Sin.GLUTTONY) ? amount * 2f : amount;
    }
}
