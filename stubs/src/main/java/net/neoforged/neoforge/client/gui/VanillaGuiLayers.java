// Stand-in for net.neoforged.neoforge.client.gui.VanillaGuiLayers, which can't be had here.
package net.neoforged.neoforge.client.gui;

public class VanillaGuiLayers {
}
