// Stand-in for Minecraft's LayeredDraw: the HUD as an ordered list of layers, each drawn in turn (with a small depth step between them).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    public static final float Z_SEPARATION = 200.0F;
    /**
     * Minecraft adds and draws layers here, but this stub cannot.
     */
    private final List<Layer> layers = new ArrayList<>();

    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker delta);
    }
}
