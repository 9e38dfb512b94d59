/*
 * Lets arrows answer the DeflectionStatus query: an arrow counts as deflectable only while it is
 * flying and still subject to physics.
 */
package dev.arcana.magic.deflectingaura.mixin;

import dev.arcana.magic.deflectingaura.DeflectionStatus;

import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Arrows: live (not stuck in ground) and not noClip. */
@Mixin(AbstractArrow.class)
public abstract class ArrowDeflectStatusMixin implements DeflectionStatus {
    @Shadow protected boolean inGround;

    @Override
    public boolean arcanaCanDeflect() {
        // An arrow stuck in a block, or with no-physics set, reports false.
        return !this.inGround && !((AbstractArrow) (Object) this).isNoPhysics();
    }
}
