// Stand-in for GeckoLib's GeoReplacedEntity: an animatable that stands in for the model of an entity type.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public interface GeoReplacedEntity extends GeoAnimatable {
    EntityType<?> getReplacingEntityType();

    /** The replaced entity's age in ticks is the animation clock. */
    @Override
    default double getTick(Object entity) {
        return entity instanceof Entity replaced ? replaced.tickCount : GeoAnimatable.super.getTick(entity);
    }
}
