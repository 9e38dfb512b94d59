// Stand-in for software.bernie.geckolib.cache.object.GeoCube, which can't be had here.
package software.bernie.geckolib.cache.object;

public class GeoCube {
}
