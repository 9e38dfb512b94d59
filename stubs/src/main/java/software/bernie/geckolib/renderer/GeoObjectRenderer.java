// Stand-in for software.bernie.geckolib.renderer.GeoObjectRenderer, which can't be had here.
package software.bernie.geckolib.renderer;

public class GeoObjectRenderer<T> {
}
