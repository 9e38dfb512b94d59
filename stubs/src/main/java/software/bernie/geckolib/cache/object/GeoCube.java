// Stand-in for GeckoLib's GeoCube: a box of a bone, its six quads and its size in pixels.
package software.bernie.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

public record GeoCube(GeoQuad[] quads, Vec3 size) {
}
