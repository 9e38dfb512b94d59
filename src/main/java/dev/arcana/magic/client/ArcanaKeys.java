/*
 * Declares the mod's hotkeys as static key mappings, all built through key() with one shared
 * category and an in-game conflict context. label() turns any of them into the short text shown in
 * prompts.
 */
package dev.arcana.magic.client;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

/** All Arcana-owned hotkeys. Label for prompts is derived from the actual binding. */
public final class ArcanaKeys {
    public static final KeyMapping MENU = key("menu", GLFW.GLFW_KEY_J);
    public static final KeyMapping CAST = key("cast", GLFW.GLFW_KEY_V);
    public static final KeyMapping PREVIOUS = key("previous", GLFW.GLFW_KEY_LEFT_BRACKET);
    public static final KeyMapping NEXT = key("next", GLFW.GLFW_KEY_RIGHT_BRACKET);
    public static final KeyMapping CANCEL = key("cancel", GLFW.GLFW_KEY_BACKSPACE);
    public static final KeyMapping AURA = key("aura", GLFW.GLFW_KEY_H);
    public static final KeyMapping SONIC = key("sonic_boom", GLFW.GLFW_KEY_R);
    public static final KeyMapping[] SLOTS = new KeyMapping[12];
    static {
        for (int i = 0; i < SLOTS.length; i++) {
            // Slots 1 to 6 default to keypad 1 to 6, and slots 7 to 12 start unbound.
            int def = i < 6 ? GLFW.GLFW_KEY_KP_1 + i : GLFW.GLFW_KEY_UNKNOWN;
            SLOTS[i] = key("slot_" + (i + 1), def);
        }
    }

    /** Key name as shown to the player; keypad keys are shortened to e.g. "N4". */
    public static String label(KeyMapping binding) {
        String word = binding.getKey().getName(); // key.keyboard.j / key.keyboard.keypad.4
        if (word.startsWith("key.keyboard.keypad.")) {
            return "N" + word.substring(word.lastIndexOf('.') + 1);
        }
        // Every other key uses the game's localised key name.
        return binding.getTranslatedKeyMessage().getString();
    }

    private static KeyMapping key(String name, int code) {
        KeyMapping binding = new KeyMapping("key.arcana." + name, code, "key.categories.arcana");
        // IN_GAME limits conflicts and activation to gameplay, so typing in a screen does not fire
        // these bindings.
        binding.setKeyConflictContext(KeyConflictContext.IN_GAME);
        return binding;
    }
}
