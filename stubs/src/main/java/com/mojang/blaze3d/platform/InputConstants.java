// Stand-in for Mojang's InputConstants: key codes, the key/button identities key mappings bind to, and which keys are held.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int KEY_NUMPADENTER = 335;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_LALT = 342;
    public static final int KEY_RSHIFT = 344;
    public static final int KEY_RCONTROL = 345;
    public static final int KEY_RALT = 346;
    public static final int RELEASE = 0;
    public static final int PRESS = 1;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private static final Set<Integer> HELD = new HashSet<>();

    /** Whether the window holds the key down (as the keyboard handler last reported it). */
    public static boolean isKeyDown(long window, int key) {
        synchronized (HELD) {
            return HELD.contains(key);
        }
    }

    /** Records a key going down or up; the keyboard handler calls this for each key event. */
    public static void setKeyHeld(int key, boolean held) {
        synchronized (HELD) {
            if (held) HELD.add(key);
            else HELD.remove(key);
        }
    }

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    /** The key with that saved name (e.g. "key.keyboard.w", "key.mouse.left"), or UNKNOWN. */
    public static Key getKey(String name) {
        for (Type type : List.of(Type.KEYSYM, Type.MOUSE)) {
            for (int code = 0; code <= (type == Type.MOUSE ? 16 : 348); code++) {
                Key key = type.getOrCreate(code);
                if (key.getName().equals(name)) return key;
            }
        }
        return UNKNOWN;
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        /** The saved name of a keyboard key or mouse button, after GLFW's key codes. */
        private static String nameOf(Type type, int value) {
            if (value == -1) return "key.keyboard.unknown";
            if (type == Type.MOUSE) {
                return "key.mouse." + switch (value) {
                    case 0 -> "left";
                    case 1 -> "right";
                    case 2 -> "middle";
                    default -> String.valueOf(value + 1);
                };
            }
            if (type == Type.SCANCODE) return "scancode." + value;
            if (value >= 'A' && value <= 'Z') return "key.keyboard." + (char) (value + 32);
            if (value >= '0' && value <= '9') return "key.keyboard." + (char) value;
            if (value >= 290 && value <= 314) return "key.keyboard.f" + (value - 289);
            // Only these codes get a word; others, such as keypad and punctuation keys, fall back
            // to their number, where Minecraft gives them names.
            String special = switch (value) {
                case 32 -> "space";
                case 256 -> "escape";
                case 257 -> "enter";
                case 258 -> "tab";
                case 259 -> "backspace";
                case 260 -> "insert";
                case 261 -> "delete";
                case 262 -> "right";
                case 263 -> "left";
                case 264 -> "down";
                case 265 -> "up";
                case 266 -> "page.up";
                case 267 -> "page.down";
                case 268 -> "home";
                case 269 -> "end";
                case 280 -> "caps.lock";
                case 340 -> "left.shift";
                case 341 -> "left.control";
                case 342 -> "left.alt";
                case 344 -> "right.shift";
                case 345 -> "right.control";
                case 346 -> "right.alt";
                default -> null;
            };
            return "key.keyboard." + (special != null ? special : String.valueOf(value));
        }

        public Key getOrCreate(int value) {
            synchronized (keys) {
                Key key = keys.get(value);
                if (key == null) {
                    key = new Key(nameOf(this, value), this, value);
                    keys.put(value, key);
                }
                return key;
            }
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public Component getDisplayName() {
            if (value == -1) return Component.translatable("key.keyboard.unknown");
            // Letters and digits show as the plain character whatever the keyboard layout;
            // Mojang's asks GLFW for the layout's name of a printable key.
            if (type == Type.KEYSYM && (value >= 'A' && value <= 'Z' || value >= '0' && value <= '9')) return Component.literal(String.valueOf((char) value));
            return Component.translatable(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
