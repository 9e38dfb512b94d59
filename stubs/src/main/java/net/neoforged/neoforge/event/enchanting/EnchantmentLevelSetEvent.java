// Stand-in for NeoForge's EnchantmentLevelSetEvent: the level an enchanting table offers in one row; handlers may change it.
package net.neoforged.neoforge.event.enchanting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public class EnchantmentLevelSetEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    private final int enchantRow;
    private final int power;
    private final ItemStack itemStack;
    private final int originalLevel;
    /**
     * This stub has no setter, so the level stays the one passed in, while NeoForge's
     * setEnchantLevel lets handlers change it.
     */
    private int enchantLevel;

    public EnchantmentLevelSetEvent(Level level, BlockPos pos, int enchantRow, int power, ItemStack itemStack, int enchantLevel) {
        this.level = level;
        this.pos = pos;
        this.enchantRow = enchantRow;
        this.power = power;
        this.itemStack = itemStack;
        this.originalLevel = enchantLevel;
        this.enchantLevel = enchantLevel;
    }

    public int getEnchantLevel() {
        return enchantLevel;
    }
}
