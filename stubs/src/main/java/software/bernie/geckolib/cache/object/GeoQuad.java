// Stand-in for GeckoLib's GeoQuad: one face of a cube, four vertices and a normal.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoQuad(GeoVertex[] vertices, Vector3f normal) {
}
