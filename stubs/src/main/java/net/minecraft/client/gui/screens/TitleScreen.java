// Stand-in for net.minecraft.client.gui.screens.TitleScreen, which can't be had here.
package net.minecraft.client.gui.screens;

public class TitleScreen {
}
