// Stand-in for software.bernie.geckolib.model.GeoModel, which can't be had here.
package software.bernie.geckolib.model;

public class GeoModel<T> {
}
