// Stand-in for net.minecraft.client.gui.components.AbstractWidget, which can't be had here.
package net.minecraft.client.gui.components;

public class AbstractWidget {
}
