// Stand-in for GeckoLib's GeoReplacedEntity: an animatable that stands in for the model of an entity type.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.EntityType;

public interface GeoReplacedEntity extends GeoAnimatable {
    EntityType<?> getReplacingEntityType();
}
