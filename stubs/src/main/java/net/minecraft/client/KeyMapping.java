// Stand-in for Minecraft's KeyMapping: a named, rebindable key with its held state and a count of presses not yet consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> BY_KEY = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private InputConstants.Key key;
    boolean isDown;
    private int clickCount;
    private IKeyConflictContext keyConflictContext;
    private final KeyModifier keyModifier;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, null, null, type, keyCode, category);
    }

    /** NeoForge's: a key mapping that is live only in the given context (e.g. in game, not in screens). */
    public KeyMapping(String name, IKeyConflictContext keyConflictContext, InputConstants.Type type, int keyCode, String category) {
        this(name, keyConflictContext, null, type, keyCode, category);
    }

    /** NeoForge's: a key mapping live in the given context that also needs a modifier key held. */
    public KeyMapping(String name, IKeyConflictContext keyConflictContext, KeyModifier keyModifier, InputConstants.Type type, int keyCode,
            String category) {
        this.keyConflictContext = keyConflictContext != null ? keyConflictContext : KeyConflictContext.UNIVERSAL;
        this.keyModifier = keyModifier != null ? keyModifier : KeyModifier.NONE;
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.defaultKey = key;
        this.category = category;
        synchronized (ALL) {
            ALL.put(name, this);
            bind(this);
        }
    }

    private static void bind(KeyMapping mapping) {
        BY_KEY.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
    }

    /** A press of the key: every mapping bound to it that is live in the current context counts one click. */
    public static void click(InputConstants.Key key) {
        synchronized (ALL) {
            for (KeyMapping mapping : BY_KEY.getOrDefault(key, List.of())) {
                if (mapping.isConflictContextActive()) mapping.clickCount++;
            }
        }
    }

    /** Whether the mapping's context (NeoForge) is live and its modifier key, if it needs one, is held. */
    private boolean isConflictContextActive() {
        return keyConflictContext.isActive() && (keyModifier == KeyModifier.NONE || keyModifier.isActive(keyConflictContext));
    }

    public void setKeyConflictContext(IKeyConflictContext keyConflictContext) {
        this.keyConflictContext = keyConflictContext;
    }

    /** The key went down or up: every mapping bound to it follows. */
    public static void set(InputConstants.Key key, boolean down) {
        synchronized (ALL) {
            for (KeyMapping mapping : BY_KEY.getOrDefault(key, List.of())) mapping.setDown(down);
        }
    }

    public static void releaseAll() {
        synchronized (ALL) {
            for (KeyMapping mapping : ALL.values()) mapping.release();
        }
    }

    public static void resetToggleKeys() {
        synchronized (ALL) {
            for (KeyMapping mapping : ALL.values()) {
                if (mapping instanceof ToggleKeyMapping toggle) toggle.reset();
            }
        }
    }

    /** Rebuilds the key lookup after bindings changed. */
    public static void resetMapping() {
        synchronized (ALL) {
            BY_KEY.clear();
            for (KeyMapping mapping : ALL.values()) bind(mapping);
        }
    }

    protected void release() {
        clickCount = 0;
        setDown(false);
    }

    public boolean isDown() {
        return isDown && isConflictContextActive();
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    /** Takes one pending press, if there is one. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public boolean matches(int keyCode, int scanCode) {
        if (keyCode == InputConstants.UNKNOWN.getValue()) {
            return key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode;
        }
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public String saveString() {
        return key.getName();
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Plain string order here; Minecraft sorts categories in its own fixed order and names by
        // translated text.
        int byCategory = category.compareTo(other.category);
        return byCategory != 0 ? byCategory : name.compareTo(other.name);
    }
}
