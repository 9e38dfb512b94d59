// Stand-in for Minecraft's Overlay: a full-window layer drawn over everything (e.g. while resources load).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
}
