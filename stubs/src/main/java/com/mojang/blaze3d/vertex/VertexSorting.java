// Stand-in for Mojang's VertexSorting: how translucent quads are ordered (by distance or by depth).
package com.mojang.blaze3d.vertex;

/**
 * Only a name; sorts nothing, unlike Mojang's.
 */
public final class VertexSorting {
    public static final VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting("distance_to_origin");
    public static final VertexSorting ORTHOGRAPHIC_Z = new VertexSorting("orthographic_z");

    private final String name;

    private VertexSorting(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
