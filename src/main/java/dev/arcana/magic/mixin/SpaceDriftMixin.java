package dev.arcana.magic.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** In space the small-velocity cut-off in aiStep is set to zero, so slow weightless drift is not
 *  clamped to a stop; everywhere else the stock constant stays. */
@Mixin(net.minecraft.world.entity.LivingEntity.class) abstract class SpaceDriftMixin {
    /**
     * This matches every 0.003 double literal in aiStep, not just one site.
     */
    @org.spongepowered.asm.mixin.injection.ModifyConstant(method = "aiStep",
            constant = @org.spongepowered.asm.mixin.injection.Constant(doubleValue = 0.003))
    private double arcana$keepSlowDrift(double cap) {
        // Zero disables the cut-off: no drift speed is below it.
        return ((net.minecraft.world.entity.LivingEntity) (Object) this).level().dimension()
            .equals(dev.arcana.magic.realms.RealmTravel.SPACE) ? 0.0 : cap;
    }
}
