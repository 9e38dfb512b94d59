// Stand-in for Minecraft's DebugScreenOverlay: whether the F3 debug screen is shown.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private boolean renderDebug;

    public void toggleOverlay() {
        renderDebug = !renderDebug;
    }

    public boolean showDebugScreen() {
        // Minecraft also hides the screen when the GUI is hidden.
        return renderDebug;
    }
}
