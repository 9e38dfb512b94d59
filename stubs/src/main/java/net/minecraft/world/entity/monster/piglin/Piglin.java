// Stand-in for Minecraft's Piglin: the piglin.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Bare here, while Minecraft's Piglin barters for gold and uses crossbows.
 */
public class Piglin extends AbstractPiglin {
    public Piglin(EntityType<? extends Piglin> type, Level level) {
        super(type, level);
    }
}
