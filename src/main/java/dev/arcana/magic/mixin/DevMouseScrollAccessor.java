/*
 * Invoker for MouseHandler's private onScroll, so code can feed scroll offsets for a window
 * handle.
 */
package dev.arcana.magic.mixin;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(MouseHandler.class)
public interface DevMouseScrollAccessor {
    @Invoker("onScroll")
    void arcana$scroll(long window, double xOffset, double yOffset);
}
