/*
 * Exposes a wolf's head-tilt angle, wet and shaking flags and shake progress through generated
 * accessors. The current values have getters and setters, while the O-suffixed tilt and shake
 * fields can only be written.
 */
package dev.arcana.magic.mixin;

import net.minecraft.world.entity.animal.Wolf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads and writes the wolf's animation fields. */
@Mixin(Wolf.class)
public interface WolfShapeAccessor {
    @Accessor("interestedAngle")
    float arcana$interest();

    @Accessor("interestedAngle")
    void arcana$interest(float value);

    /**
     * Setting this together with the current angle keeps rendering from blending out of an older
     * tilt.
     */
    @Accessor("interestedAngleO")
    void arcana$interestO(float value);

    @Accessor("isWet")
    boolean arcana$wet();

    @Accessor("isWet")
    void arcana$wet(boolean value);

    @Accessor("isShaking")
    boolean arcana$shaking();

    @Accessor("isShaking")
    void arcana$shaking(boolean value);

    @Accessor("shakeAnim")
    float arcana$shake();

    @Accessor("shakeAnim")
    void arcana$shake(float value);

    /**
     * Like the tilt O field, writing this with the shake value avoids a blend from an earlier
     * shake position.
     */
    @Accessor("shakeAnimO")
    void arcana$shakeO(float value);
}
