/*
 * Mixin accessor and invoker for ageable list models. The invoker calls the model's headParts
 * method, and the accessors read the flag, scale and Y and Z offsets that govern the baby head
 * layout.
 */
package dev.arcana.magic.mixin;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the head parts and baby head layout of ageable models. */
@Mixin(AgeableListModel.class)
public interface NamingHeadAccess {
    @Invoker("headParts")
    Iterable<ModelPart> arcana$namingHeads();

    @Accessor("scaleHead")
    boolean arcana$namingScaleHead();

    @Accessor("babyHeadScale")
    float arcana$namingHeadScale();

    @Accessor("babyYHeadOffset")
    float arcana$namingHeadY();

    @Accessor("babyZHeadOffset")
    float arcana$namingHeadZ();
}
