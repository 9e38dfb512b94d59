// Stand-in for Minecraft's AbstractPiglin: piglins, which can be babies.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public abstract class AbstractPiglin extends Monster {
    private boolean baby;

    protected AbstractPiglin(EntityType<? extends AbstractPiglin> type, Level level) {
        super(type, level);
    }

    /**
     * Always false, since nothing here sets the field, unlike Minecraft's baby piglins.
     */
    @Override
    public boolean isBaby() { return baby; }
}
