// Stand-in for software.bernie.geckolib.animatable.GeoReplacedEntity, which can't be had here.
package software.bernie.geckolib.animatable;

public interface GeoReplacedEntity {
}
