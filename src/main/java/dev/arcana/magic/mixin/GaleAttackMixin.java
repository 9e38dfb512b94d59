/*
 * Forces the player's attack strength scale to its maximum of 1 while
 * CombatEnchantments.galeAttacking() reports true, so the attack-cooldown charge is ignored for
 * that attack.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.arts.newspells.CombatEnchantments;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Treats the attack as fully charged while a Gale attack is running. */
@Mixin(Player.class)
public abstract class GaleAttackMixin {
    @Inject(method = "getAttackStrengthScale", at = @At("HEAD"), cancellable = true)
    private void arcana$galeStrength(float partial, CallbackInfoReturnable<Float> result) {
        // The partial tick is not used here. At any other time, the normal cooldown scale is
        // returned.
        if (CombatEnchantments.galeAttacking()) result.setReturnValue(1F);
    }
}
