// Stand-in for net.minecraft.client.gui.components.AbstractButton, which can't be had here.
package net.minecraft.client.gui.components;

public class AbstractButton {
}
