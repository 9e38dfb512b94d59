/*
 * Gives pillagers the spellcasting arm pose whenever MobSpellcasting.casting reports them as
 * casting, with no side check. Otherwise the vanilla pose is returned.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.mobspells.MobSpellcasting;

import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.Pillager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Pillagers casting a mob spell use the spellcasting arm pose. */
@Mixin(Pillager.class)
public abstract class PillagerCastingPoseMixin {

    @Inject(method = "getArmPose", at = @At("HEAD"), cancellable = true)
    private void arcana$chant(CallbackInfoReturnable<AbstractIllager.IllagerArmPose> result) {
        // The cast through Object is needed because the mixin class is not a Pillager subtype at
        // compile time.
        if (MobSpellcasting.casting((Pillager) (Object) this))
            result.setReturnValue(AbstractIllager.IllagerArmPose.SPELLCASTING);
    }
}
