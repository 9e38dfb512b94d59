// Stand-in for NeoForge's RenderTypeHelper: maps a chunk render type to the one used for blocks being moved (pistons, falling blocks).
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;

public final class RenderTypeHelper {
    private RenderTypeHelper() {
    }

    public static RenderType getMovingBlockRenderType(RenderType renderType) {
        if (renderType == RenderType.translucent()) return RenderType.translucentMovingBlock();
        return renderType;
    }
}
