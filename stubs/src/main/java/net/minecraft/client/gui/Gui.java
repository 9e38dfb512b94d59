// Stand-in for net.minecraft.client.gui.Gui, which can't be had here.
package net.minecraft.client.gui;

public class Gui {
}
