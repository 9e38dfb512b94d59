// Stand-in for Minecraft's Breeze: the breeze.
package net.minecraft.world.entity.monster.breeze;

import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Bare here, while Minecraft's Breeze jumps and shoots wind charges.
 */
public class Breeze extends Monster {
    public Breeze(EntityType<? extends Breeze> type, Level level) {
        super(type, level);
    }
}
