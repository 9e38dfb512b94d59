// Stand-in for Minecraft's Difficulty: the game difficulty levels.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public enum Difficulty {
    PEACEFUL(0, "peaceful"),
    EASY(1, "easy"),
    NORMAL(2, "normal"),
    HARD(3, "hard");

    private final int id;
    private final String key;

    Difficulty(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public int getId() { return id; }

    public String getKey() { return key; }

    public Component getDisplayName() { return Component.translatable("options.difficulty." + key); }

    public static Difficulty byId(int id) { return values()[Math.floorMod(id, values().length)]; }
}
