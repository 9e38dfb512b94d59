// Stand-in for software.bernie.geckolib.renderer.GeoReplacedEntityRenderer, which can't be had here.
package software.bernie.geckolib.renderer;

public class GeoReplacedEntityRenderer<T, U> {
}
