// Stand-in for Minecraft's ItemParticleOption: a particle showing an item.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack item;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack item) {
        this.type = type;
        // Empty stacks pass here; Minecraft throws IllegalArgumentException.
        this.item = item.copy();
    }

    public ParticleType<ItemParticleOption> getType() { return type; }
}
