// Stand-in for Minecraft's KeyboardHandler: the key events the window reports, handed to the open screen or the key mappings, Escape in game opening the pause menu (then NeoForge's InputEvent.Key).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.PauseScreen;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key went down (action 1), repeated (2) or up (0). */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        InputConstants.setKeyHeld(key, action != InputConstants.RELEASE);
        handleKey(key, scanCode, action, modifiers);
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
    }

    private void handleKey(int key, int scanCode, int action, int modifiers) {
        InputConstants.Key mapped = InputConstants.getKey(key, scanCode);
        if (minecraft.screen != null) {
            if (action == InputConstants.RELEASE) minecraft.screen.keyReleased(key, scanCode, modifiers);
            else minecraft.screen.keyPressed(key, scanCode, modifiers);
            if (action == InputConstants.RELEASE) KeyMapping.set(mapped, false);
            return;
        }
        // Only Escape acts here; Minecraft also toggles the HUD with F1 and debug info with F3.
        if (action == InputConstants.PRESS && key == InputConstants.KEY_ESCAPE) {
            minecraft.setScreen(new PauseScreen(true));
            return;
        }
        if (action == InputConstants.PRESS) {
            KeyMapping.set(mapped, true);
            KeyMapping.click(mapped);
        } else if (action == InputConstants.RELEASE) {
            KeyMapping.set(mapped, false);
        }
    }
}
