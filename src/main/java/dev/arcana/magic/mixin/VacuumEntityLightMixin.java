package dev.arcana.magic.mixin;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.arcana.magic.realms.SpaceEnvironment;
import dev.arcana.magic.realms.client.SpaceLight;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * In vacuum dimensions, entity lighting uses the sun direction from {@link SpaceLight}
 * for both light sources instead of the vanilla level setup. Every other dimension keeps
 * vanilla entity light.
 */
@Mixin(Lighting.class)
abstract class VacuumEntityLightMixin {

    @Inject(method = "setupLevel", at = @At("HEAD"), cancellable = true)
    private static void arcana$sunOnly(CallbackInfo ci) {

        // This is static and has no level parameter, so the client's current level is read. With
        // no level loaded, vanilla setup runs.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !SpaceEnvironment.vacuum(level.dimension())) return;

        // The same sun vector is passed as both light directions, so entities are lit from one
        // side only.
        RenderSystem.setupLevelDiffuseLighting(SpaceLight.SUN_ENTITY, SpaceLight.SUN_ENTITY);
        ci.cancel();
    }
}
