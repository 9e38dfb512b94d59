// Stand-in for Minecraft's PlayerFaceRenderer: draws a player's face (and hat layer) from their skin at a size.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerFaceRenderer {
    public static void draw(GuiGraphics graphics, PlayerSkin skin, int x, int y, int size) {
        graphics.blit(skin.texture(), x, y, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
        graphics.blit(skin.texture(), x, y, size, size, 40.0F, 8.0F, 8, 8, 64, 64);
    }
}
