// Stand-in for Minecraft's CubeListBuilder: collects the boxes of one model part, each at a texture offset.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    final List<CubeDefinition> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int x, int y) {
        xTexOffs = x;
        yTexOffs = y;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(float originX, float originY, float originZ, float width, float height, float depth) {
        return addBox(originX, originY, originZ, width, height, depth, CubeDeformation.NONE);
    }

    public CubeListBuilder addBox(float originX, float originY, float originZ, float width, float height, float depth,
            CubeDeformation deformation) {
        cubes.add(new CubeDefinition(xTexOffs, yTexOffs, originX, originY, originZ, width, height, depth, deformation, mirror));
        return this;
    }

    record CubeDefinition(int texU, int texV, float x, float y, float z, float width, float height, float depth,
            CubeDeformation grow, boolean mirror) {
    }
}
