// Stand-in for Minecraft's MouseHandler: the cursor position, grab state and the mouse events the window reports, handed to the open screen or the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;
    private boolean ignoreFirstMove = true;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private double guiX() {
        return xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
    }

    private double guiY() {
        return ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();
    }

    /** A button went down (action 1) or up (action 0). */
    public void onPress(long window, int button, int action, int modifiers) {
        boolean down = action == InputConstants.PRESS;
        if (down) activeButton = button;
        else if (activeButton == button) activeButton = -1;
        if (minecraft.screen != null) {
            if (down) minecraft.screen.mouseClicked(guiX(), guiY(), button);
            else minecraft.screen.mouseReleased(guiX(), guiY(), button);
            return;
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        KeyMapping.set(key, down);
        if (down) KeyMapping.click(key);
    }

    /** A scroll: the open screen takes it; in game NeoForge's MouseScrollingEvent is posted. */
    public void onScroll(long window, double xOffset, double yOffset) {
        if (minecraft.screen != null) {
            minecraft.screen.mouseScrolled(guiX(), guiY(), xOffset, yOffset);
            return;
        }
        NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(xOffset, yOffset, xpos, ypos));
    }

    public void onMove(long window, double x, double y) {
        double oldX = guiX();
        double oldY = guiY();
        xpos = x;
        ypos = y;
        if (ignoreFirstMove) {
            ignoreFirstMove = false;
            return;
        }
        if (minecraft.screen != null) {
            minecraft.screen.mouseMoved(guiX(), guiY());
            if (activeButton != -1) minecraft.screen.mouseDragged(guiX(), guiY(), activeButton, guiX() - oldX, guiY() - oldY);
        }
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void setIgnoreFirstMove() {
        ignoreFirstMove = true;
    }

    public void grabMouse() {
        if (minecraft.screen != null) return;
        mouseGrabbed = true;
        setIgnoreFirstMove();
    }

    public void releaseMouse() {
        mouseGrabbed = false;
        xpos = minecraft.getWindow().getScreenWidth() / 2.0;
        ypos = minecraft.getWindow().getScreenHeight() / 2.0;
    }
}
