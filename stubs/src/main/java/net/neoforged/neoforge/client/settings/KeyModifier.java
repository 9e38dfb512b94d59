// Stand-in for NeoForge's KeyModifier: a modifier key (Ctrl, Shift, Alt, or none) a key binding needs held.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.gui.screens.Screen;

public enum KeyModifier {
    CONTROL {
        @Override
        public boolean isActive(IKeyConflictContext context) {
            return Screen.hasControlDown();
        }
    },
    SHIFT {
        @Override
        public boolean isActive(IKeyConflictContext context) {
            return Screen.hasShiftDown();
        }
    },
    ALT {
        @Override
        public boolean isActive(IKeyConflictContext context) {
            return Screen.hasAltDown();
        }
    },
    /**
     * Context ignored; NeoForge checks held modifiers only for contexts not conflicting with
     * IN_GAME.
     */
    NONE {
        @Override
        public boolean isActive(IKeyConflictContext context) {
            return !Screen.hasControlDown() && !Screen.hasShiftDown() && !Screen.hasAltDown();
        }
    };

    public abstract boolean isActive(IKeyConflictContext context);
}
