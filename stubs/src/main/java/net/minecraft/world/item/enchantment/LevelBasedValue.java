// Stand-in for Minecraft's LevelBasedValue: a number that depends on an enchantment level.
package net.minecraft.world.item.enchantment;

public interface LevelBasedValue {
    float calculate(int level);

    static LevelBasedValue perLevel(float base, float perLevelAboveFirst) { return level -> base + perLevelAboveFirst * (level - 1); }

    static LevelBasedValue perLevel(float perLevel) { return perLevel(perLevel, perLevel); }
}
