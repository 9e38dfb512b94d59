/*
 * Makes spellcasting illagers that MobSpellcasting reports as casting count as busy casting on the
 * server. It also reports the spellcasting arm pose wherever the pose is asked for.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.mobspells.MobSpellcasting;

import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.SpellcasterIllager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Spellcasting illagers casting a mob spell count as casting and use the spellcasting arm pose. */
@Mixin(SpellcasterIllager.class)
public abstract class MobSpellPoseMixin {

    @Inject(method = "isCastingSpell", at = @At("HEAD"), cancellable = true)
    private void arcana$busy(CallbackInfoReturnable<Boolean> result) {
        SpellcasterIllager self = (SpellcasterIllager) (Object) this;
        // The casting override is limited to the server side; on the client, isCastingSpell keeps
        // its vanilla result.
        if (!self.level().isClientSide && MobSpellcasting.casting(self)) result.setReturnValue(true);
    }

    @Inject(method = "getArmPose", at = @At("HEAD"), cancellable = true)
    private void arcana$pose(CallbackInfoReturnable<AbstractIllager.IllagerArmPose> result) {
        // Unlike the casting flag, the pose is overridden without a side check, so it applies
        // whenever MobSpellcasting.casting returns true on that side.
        if (MobSpellcasting.casting((SpellcasterIllager) (Object) this))
            result.setReturnValue(AbstractIllager.IllagerArmPose.SPELLCASTING);
    }
}
