// Stand-in for Minecraft's AdvancementType: the frame of an advancement (task, goal, challenge).
package net.minecraft.advancements;

import net.minecraft.ChatFormatting;

public enum AdvancementType {
    TASK("task", ChatFormatting.GREEN),
    CHALLENGE("challenge", ChatFormatting.DARK_PURPLE),
    GOAL("goal", ChatFormatting.GREEN);

    private final String name;
    private final ChatFormatting chatColor;

    AdvancementType(String name, ChatFormatting chatColor) {
        this.name = name;
        this.chatColor = chatColor;
    }

    public static AdvancementType byName(String name) {
        for (AdvancementType t : values()) if (t.name.equals(name)) return t;
        // An unknown frame name gives TASK here, where Minecraft's codec rejects it.
        return TASK;
    }
}
