package dev.arcana.magic.mixin;

import dev.arcana.util.Guard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Owned summons don't burn in sunlight, run the summon AI instead of their own server AI step,
 *  and never despawn. */
@Mixin(net.minecraft.world.entity.Mob.class) public abstract class SummonedMobMixin {
    @Inject(method = "isSunBurnTick", at = @At("HEAD"), cancellable = true)
    private void arcana$boundUndeadShade(CallbackInfoReturnable<Boolean> cir) {
        // The empty second action means nothing extra happens on failure, and the stock sunburn
        // test stands.
        Guard.rule("Summons (rules)", () -> {
            if (dev.arcana.magic.server.SummonAction.owned((net.minecraft.world.entity.Mob) (Object) this))
                cir.setReturnValue(false);
        }, () -> {});
    }

    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void arcana$controlledSummon(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        net.minecraft.world.entity.Mob mob = (net.minecraft.world.entity.Mob) (Object) this;
        // Eye-power beasts are tested before ownership, so an owned beast still runs the stock AI.
        if (dev.arcana.magic.eyes.NewEyePowers.beast(mob)) return; // eye-power beasts keep the stock AI
        try { if (!dev.arcana.magic.server.SummonAction.owned(mob)) return; }
        catch (Throwable failed) { Guard.caught("Summons", failed); return; } // leave the mob to its stock AI
        // Cancelling happens before the guard, so a refused guard or a failing summon AI leaves
        // the mob idle for this tick.
        ci.cancel(); // the stock AI step is replaced whole
        try { if (Guard.enter("Summons (AI)"))
            dev.arcana.magic.server.SummonAction.ai(mob); }
        catch (Throwable failed) { Guard.caught("Summons (AI)", failed); }
    }

    /** Owned summons are never despawned. */
    @Inject(method = "checkDespawn", at = @At("HEAD"), cancellable = true)
    private void arcana$contractLifetime(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // The cheap tag check spares the ownership lookup for mobs without an owner entry.
        if (!((net.minecraft.world.entity.Mob) (Object) this).getPersistentData().contains("arcana_owner")) return;
        // Both tag and owned must hold; a stale tag alone still lets the mob despawn.
        Guard.rule("Summons (rules)", () -> {
            if (dev.arcana.magic.server.SummonAction.owned((net.minecraft.world.entity.Mob) (Object) this))
                ci.cancel();
        }, () -> {});
    }
}
