// Stand-in for Minecraft's ToggleKeyMapping: a key mapping that, when set to toggle, flips on each press instead of following the key.
package net.minecraft.client;

import java.util.function.BooleanSupplier;

public class ToggleKeyMapping extends KeyMapping {
    private final BooleanSupplier needsToggle;

    public ToggleKeyMapping(String name, int keyCode, String category, BooleanSupplier needsToggle) {
        super(name, com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, keyCode, category);
        this.needsToggle = needsToggle;
    }

    @Override
    public void setDown(boolean down) {
        if (needsToggle.getAsBoolean()) {
            if (down) super.setDown(!isDown());
        } else {
            super.setDown(down);
        }
    }

    protected void reset() {
        super.setDown(false);
    }
}
