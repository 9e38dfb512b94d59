package dev.arcana.magic.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Space has no gravity and the Moon a sixth of the usual, except inside whole gravity anchors.
 *  Players raise no sprint dust on the lunar surface, and space has no void below the world. */
@Mixin(net.minecraft.world.entity.Entity.class) abstract class SpaceGravityMixin {
    /**
     * Only players on the surface block are affected; other blocks and entities keep their dust.
     */
    @org.spongepowered.asm.mixin.injection.Inject(method = "spawnSprintParticle",
            at = @At("HEAD"), cancellable = true)
    private void arcana$lunarRunningDust(org.spongepowered.asm.mixin.injection.callback.CallbackInfo result) {
        net.minecraft.world.entity.Entity self = (net.minecraft.world.entity.Entity) (Object) this;
        // The block under the player comes from the legacy on-position lookup.
        if (self instanceof net.minecraft.world.entity.player.Player
                && self.level().dimension().equals(dev.arcana.magic.realms.RealmTravel.MOON)
                && self.level().getBlockState(self.getOnPosLegacy()).is(dev.arcana.magic.realms.MoonContent.SURFACE))
            result.cancel();
    }

    /**
     * Runs at return so it can scale the stock value, including any earlier changes to it.
     */
    @org.spongepowered.asm.mixin.injection.Inject(method = "getGravity",
            at = @At("RETURN"), cancellable = true)
    private void arcana$gravity(org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Double> result) {
        net.minecraft.world.entity.Entity self = (net.minecraft.world.entity.Entity) (Object) this;
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension = self.level().dimension();
        // The two flags are exclusive; moon is only tested when not in space.
        boolean space = dimension.equals(dev.arcana.magic.realms.RealmTravel.SPACE), moon = !space && dimension.equals(dev.arcana.magic.realms.RealmTravel.MOON);
        // All other dimensions keep the stock gravity untouched.
        if (!space && !moon) return;
        // Inside a whole gravity anchor the stock gravity applies.
        if (dev.arcana.magic.cosmos.gravity.GravityAnchors.whole(self.level(), self.getX(), self.getY(), self.getZ())) return;
        // Space zeroes gravity; on the Moon 0.08 becomes about 0.0133.
        if (space) result.setReturnValue(0.0);
        else result.setReturnValue(result.getReturnValue() / 6.0);
    }

    /** Falling below the world in space never triggers the stock void handling. */
    @org.spongepowered.asm.mixin.injection.Inject(method = "checkBelowWorld",
            at = @At("HEAD"), cancellable = true)
    private void arcana$noSpaceVoid(org.spongepowered.asm.mixin.injection.callback.CallbackInfo result) {
        // Cancelling skips the stock void handling entirely, with no kill below the floor.
        if (((net.minecraft.world.entity.Entity) (Object) this).level().dimension()
                .equals(dev.arcana.magic.realms.RealmTravel.SPACE))
            result.cancel();
    }
}
