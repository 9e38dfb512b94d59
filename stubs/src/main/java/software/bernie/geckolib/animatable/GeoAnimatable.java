// Stand-in for software.bernie.geckolib.animatable.GeoAnimatable, which can't be had here.
package software.bernie.geckolib.animatable;

public interface GeoAnimatable {
}
