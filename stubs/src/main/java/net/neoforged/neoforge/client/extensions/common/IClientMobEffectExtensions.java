// Stand-in for NeoForge's IClientMobEffectExtensions: per-effect client hooks (whether it shows, and drawing its inventory text).
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.world.effect.MobEffectInstance;

public interface IClientMobEffectExtensions {
    IClientMobEffectExtensions DEFAULT = new IClientMobEffectExtensions() {
    };

    default boolean isVisibleInGui(MobEffectInstance instance) {
        return true;
    }

    // True when the effect drew its own text, so the default name and duration are skipped.
    default boolean renderInventoryText(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen, GuiGraphics guiGraphics,
            int x, int y, int blitOffset) {
        return false;
    }
}
