/*
 * Routes arrow hits through ArrowEnchantments. Entity damage is wrapped so friendly targets are
 * spared, damage from arrows that DeflectingAura reports as reflected is credited to the returned
 * player, and hit effects follow only a successful hurt. Block hits trigger block effects after
 * vanilla handling finishes.
 */
package dev.arcana.magic.arrows.mixin;

import dev.arcana.magic.arrows.ArrowEnchantments;
import dev.arcana.magic.deflectingaura.DeflectingAura;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractArrow.class)
public abstract class ArrowEffectsMixin {
    @Redirect(method = "onHitEntity",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"))
    private boolean arcana$damage(Entity target, DamageSource source, float damage) {
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        // Returning false without calling hurt reports to onHitEntity that the hit did not land.
        if (ArrowEnchantments.friendly(arrow, target))
            return false;
        ServerPlayer reflected = DeflectingAura.reflectedOwner(arrow);
        if (reflected != null)
            source = arrow.damageSources().arrow(arrow, reflected);
        boolean hit = target.hurt(source, damage);
        if (hit)
            ArrowEnchantments.hitEntity(arrow, target);
        return hit;
    }

    @Inject(method = "onHitBlock", at = @At("RETURN"))
    private void arcana$block(BlockHitResult hit, CallbackInfo ci) {
        ArrowEnchantments.hitBlock((AbstractArrow) (Object) this, hit);
    }
}
