// Stand-in for Mojang's DefaultVertexFormat: the vertex layouts render types name.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class DefaultVertexFormat {
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity",
            List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"));
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", List.of("Position", "Color"));
    public static final VertexFormat BLOCK = new VertexFormat("block",
            List.of("Position", "Color", "UV0", "UV2", "Normal"));
}
