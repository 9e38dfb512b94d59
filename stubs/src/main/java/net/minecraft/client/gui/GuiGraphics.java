// Stand-in for net.minecraft.client.gui.GuiGraphics, which can't be had here.
package net.minecraft.client.gui;

public class GuiGraphics {
}
