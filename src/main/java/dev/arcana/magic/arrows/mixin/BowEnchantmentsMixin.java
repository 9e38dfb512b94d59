/*
 * Hooks every ProjectileWeaponItem.shoot so ArrowEnchantments sees each volley: prepare receives
 * owner, weapon and ammo first, each projectile goes through spawn instead of straight into the
 * world, and finish runs once the method returns. spawn and finish get no owner or weapon of their
 * own; they run between and after prepare within the same shoot call.
 */
package dev.arcana.magic.arrows.mixin;

import dev.arcana.magic.arrows.ArrowEnchantments;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ProjectileWeaponItem.class)
public abstract class BowEnchantmentsMixin {
    @Inject(method = "shoot", at = @At("HEAD"))
    private void arcana$prepare(ServerLevel level, LivingEntity owner, InteractionHand hand, ItemStack weapon,
            List<ItemStack> ammo, float velocity, float spread, boolean critical, LivingEntity target, CallbackInfo ci) {
        ArrowEnchantments.prepare(owner, weapon, ammo);
    }

    @Redirect(method = "shoot",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private boolean arcana$spawn(ServerLevel level, Entity projectile) {
        // The returned flag replaces addFreshEntity's result, so spawn decides whether shoot
        // treats the projectile as added.
        return ArrowEnchantments.spawn(level, projectile);
    }

    @Inject(method = "shoot", at = @At("RETURN"))
    private void arcana$finish(ServerLevel level, LivingEntity owner, InteractionHand hand, ItemStack weapon,
            List<ItemStack> ammo, float velocity, float spread, boolean critical, LivingEntity target, CallbackInfo ci) {
        ArrowEnchantments.finish();
    }
}
