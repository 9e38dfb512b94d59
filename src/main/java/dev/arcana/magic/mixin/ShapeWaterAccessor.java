package dev.arcana.magic.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** Writes the flag that records whether the entity was touching water in the previous tick. */
@Mixin(net.minecraft.world.entity.Entity.class) public interface ShapeWaterAccessor {
    /**
     * Only a setter is generated, so callers can overwrite the previous-tick water flag but not
     * read it through this.
     */
    @org.spongepowered.asm.mixin.gen.Accessor("wasTouchingWater")
    void arcana$shapeWater(boolean touching);
}
