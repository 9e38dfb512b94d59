// Stand-in for Minecraft's TitleScreen: the main menu.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/**
 * Adds no buttons, unlike Minecraft's main menu.
 */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
