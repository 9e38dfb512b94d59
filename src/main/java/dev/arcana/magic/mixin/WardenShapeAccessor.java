/*
 * Exposes a warden's tendril and heart animation counters through generated accessors; the current
 * values can be read and written, while the O-suffixed copies are write-only.
 */
package dev.arcana.magic.mixin;

import net.minecraft.world.entity.monster.warden.Warden;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads and writes the warden's tendril and heart animation fields. */
@Mixin(Warden.class)
public interface WardenShapeAccessor {
    @Accessor("tendrilAnimation")
    int arcana$tendril();

    @Accessor("tendrilAnimation")
    void arcana$tendril(int value);

    /**
     * Writing the O value together with the current one keeps rendering from blending out of an
     * older value.
     */
    @Accessor("tendrilAnimationO")
    void arcana$tendrilO(int value);

    @Accessor("heartAnimation")
    int arcana$heart();

    @Accessor("heartAnimation")
    void arcana$heart(int value);

    @Accessor("heartAnimationO")
    void arcana$heartO(int value);
}
