/*
 * Mixin accessor that returns a model part's cubes field itself, so callers can inspect the part's
 * geometry.
 */
package dev.arcana.magic.mixin;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a model part's cubes. */
@Mixin(ModelPart.class)
public interface NamingCubeAccess {
    @Accessor("cubes")
    List<ModelPart.Cube> arcana$namingCubes();
}
