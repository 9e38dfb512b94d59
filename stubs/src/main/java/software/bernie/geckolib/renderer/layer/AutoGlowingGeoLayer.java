// Stand-in for software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer, which can't be had here.
package software.bernie.geckolib.renderer.layer;

public class AutoGlowingGeoLayer<T> {
}
