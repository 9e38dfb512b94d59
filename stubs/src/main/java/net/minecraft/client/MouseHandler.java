// Stand-in for Minecraft's MouseHandler: the cursor position, grab state and the mouse events the window reports, handed to the open screen or the key mappings; in game, movement turns the player and scroll steps the hotbar.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.util.SmoothDouble;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;
    private boolean ignoreFirstMove = true;
    private boolean isLeftPressed;
    private boolean isMiddlePressed;
    private boolean isRightPressed;
    private double accumulatedDX;
    private double accumulatedDY;
    private double accumulatedScrollX;
    private double accumulatedScrollY;
    private final SmoothDouble smoothTurnX = new SmoothDouble();
    private final SmoothDouble smoothTurnY = new SmoothDouble();
    private double lastTurnTime = Double.MIN_VALUE;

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
        if (button == 0) isLeftPressed = down;
        else if (button == 1) isRightPressed = down;
        else if (button == 2) isMiddlePressed = down;
        if (minecraft.screen != null) {
            if (down) minecraft.screen.mouseClicked(guiX(), guiY(), button);
            else minecraft.screen.mouseReleased(guiX(), guiY(), button);
            return;
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        KeyMapping.set(key, down);
        if (down) KeyMapping.click(key);
    }

    /**
     * A scroll: the open screen takes it. In game the offsets add up until a whole notch (a turn the other way starts
     * over); each notch posts NeoForge's MouseScrollingEvent and, unless that is cancelled, moves the hotbar selection.
     */
    public void onScroll(long window, double xOffset, double yOffset) {
        if (minecraft.screen != null) {
            minecraft.screen.mouseScrolled(guiX(), guiY(), xOffset, yOffset);
            return;
        }
        if (minecraft.player == null) return;
        if (accumulatedScrollX != 0.0 && Math.signum(xOffset) != Math.signum(accumulatedScrollX)) accumulatedScrollX = 0.0;
        if (accumulatedScrollY != 0.0 && Math.signum(yOffset) != Math.signum(accumulatedScrollY)) accumulatedScrollY = 0.0;
        accumulatedScrollX += xOffset;
        accumulatedScrollY += yOffset;
        int notchesX = (int) accumulatedScrollX;
        int notchesY = (int) accumulatedScrollY;
        if (notchesX == 0 && notchesY == 0) return;
        accumulatedScrollX -= notchesX;
        accumulatedScrollY -= notchesY;
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(xOffset, yOffset, xpos, ypos)).isCanceled()) return;
        // Spectators get no scroll action in this stub; Minecraft's changes their flying speed, or
        // the selection when the spectator menu is open.
        if (minecraft.player.isSpectator()) return;
        int steps = notchesY == 0 ? -notchesX : notchesY;
        minecraft.player.getInventory().selected = Math.floorMod(minecraft.player.getInventory().selected - steps, 9);
    }

    public void onMove(long window, double x, double y) {
        double oldX = guiX();
        double oldY = guiY();
        double dx = x - xpos;
        double dy = y - ypos;
        xpos = x;
        ypos = y;
        if (ignoreFirstMove) {
            ignoreFirstMove = false;
            return;
        }
        if (mouseGrabbed) {
            accumulatedDX += dx;
            accumulatedDY += dy;
        }
        if (minecraft.screen != null) {
            minecraft.screen.mouseMoved(guiX(), guiY());
            int held = isLeftPressed ? 0 : isRightPressed ? 1 : isMiddlePressed ? 2 : -1;
            if (held != -1) minecraft.screen.mouseDragged(guiX(), guiY(), held, guiX() - oldX, guiY() - oldY);
        }
    }

    /**
     * Turns the player by the movement gathered since the last call (0.15 degrees a pixel; with the smooth camera
     * through the smoothers, over the seconds elapsed since the last call at time `now`, in seconds).
     */
    public void turnPlayer(double now) {
        double elapsed = lastTurnTime == Double.MIN_VALUE ? 0.0 : now - lastTurnTime;
        lastTurnTime = now;
        double dx = accumulatedDX;
        double dy = accumulatedDY;
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
        if (!mouseGrabbed || minecraft.player == null) return;
        if (minecraft.options.smoothCamera) {
            dx = smoothTurnX.getNewDeltaValue(dx, elapsed);
            dy = smoothTurnY.getNewDeltaValue(dy, elapsed);
        } else {
            smoothTurnX.reset();
            smoothTurnY.reset();
        }
        // Turns by the raw pixel count in this stub; Minecraft's first scales it by the mouse
        // sensitivity option and flips Y when invert mouse is on.
        if (dx != 0.0 || dy != 0.0) minecraft.player.turn(dx, dy);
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
