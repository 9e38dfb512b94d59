// Stand-in for Minecraft's ToastComponent: the pop-up notices in the screen corner; drawing them does nothing here.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    public void render(GuiGraphics graphics) {
    }
}
