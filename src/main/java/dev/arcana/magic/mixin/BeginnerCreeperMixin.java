/*
 * Lets CreeperQuench reset and read a creeper's fuse, and hooks its tick and explosion. While
 * sealed, the fuse is zeroed at the head of each server tick and any explosion attempt is
 * cancelled. A creeper with the ArcanaQuenchSoaked mark has its explosion radius cut.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.beginner.CreeperQuench;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Gives the quench access to the creeper's private fuse state. */
@Mixin(Creeper.class)
abstract class BeginnerCreeperMixin implements CreeperQuench.Access {
    @Shadow private int swell;
    @Shadow private int oldSwell;
    @Shadow @Final private static EntityDataAccessor<Boolean> DATA_IS_IGNITED;

    @Override
    public void arcana$quench() {
        Creeper c = (Creeper) (Object) this;
        // Both swell values are reset because the swelling drawn between ticks is interpolated
        // from oldSwell to swell.
        oldSwell = 0;
        swell = 0;
        c.setSwellDir(-1);
        // The ignited flag must be cleared; while it is set, vanilla tick sets the swell direction
        // back to 1.
        c.getEntityData().set(DATA_IS_IGNITED, false);
    }

    @Override
    public int arcana$fuse() { return swell; }

    @Inject(method = "tick", at = @At("HEAD"))
    private void arcana$holdFuse(CallbackInfo ci) {
        Creeper c = (Creeper) (Object) this;
        if (!c.level().isClientSide && CreeperQuench.sealed(c)) arcana$quench();
    }

    @Inject(method = "explodeCreeper", at = @At("HEAD"), cancellable = true)
    private void arcana$preventExplosion(CallbackInfo ci) {
        Creeper c = (Creeper) (Object) this;
        if (CreeperQuench.sealed(c)) {
            arcana$quench();
            ci.cancel();
        }
    }

    /** A soaked creeper's next explosion is weakened once, and the soaked mark is cleared. */
    @ModifyArg(method = "explodeCreeper",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;explode(Lnet/minecraft/world/entity/Entity;DDDFLnet/minecraft/world/level/Level$ExplosionInteraction;)Lnet/minecraft/world/level/Explosion;"),
            index = 4)
    private float arcana$weakenExplosion(float radius) {
        Creeper c = (Creeper) (Object) this;
        if (!c.getPersistentData().getBoolean("ArcanaQuenchSoaked")) return radius;
        c.getPersistentData().remove("ArcanaQuenchSoaked");
        // Index 4 is the radius argument of Level.explode, so a radius of 3 becomes 1.35; an
        // absent key reads as false.
        return radius * 0.45f;
    }
}
