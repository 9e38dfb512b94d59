/*
 * Hooks getPortalDestination on both the Nether and End portal blocks. When the entity's current
 * level is RealmTravel.CANDY, it answers with no destination before vanilla looks one up.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.realms.RealmTravel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.portal.DimensionTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Nether and End portals lead nowhere from the Candy dimension. */
@Mixin({NetherPortalBlock.class, EndPortalBlock.class})
public abstract class CandyNativePortalMixin {
    @Inject(method = "getPortalDestination", at = @At("HEAD"), cancellable = true)
    private void arcana$candyNeedsDimensionalTravel(ServerLevel level, Entity entity, BlockPos position,
            CallbackInfoReturnable<DimensionTransition> result) {
        // A null transition leaves the entity where it stands; in every other dimension these
        // portals behave as in vanilla.
        if (level.dimension().equals(RealmTravel.CANDY)) result.setReturnValue(null);
    }
}
