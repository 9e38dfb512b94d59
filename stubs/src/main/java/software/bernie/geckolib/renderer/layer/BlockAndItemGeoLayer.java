// Stand-in for software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer, which can't be had here.
package software.bernie.geckolib.renderer.layer;

public class BlockAndItemGeoLayer<T> {
}
