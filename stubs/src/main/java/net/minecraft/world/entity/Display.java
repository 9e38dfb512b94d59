// Stand-in for Minecraft's Display: display entities.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    protected Display(EntityType<? extends Display> type, Level level) {
        super(type, level);
    }

    public static class BlockDisplay {
    }

    public static class ItemDisplay {
    }
}
