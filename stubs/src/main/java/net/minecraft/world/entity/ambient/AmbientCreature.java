// Stand-in for Minecraft's AmbientCreature: a harmless ambient mob that cannot be leashed.
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class AmbientCreature extends Mob {
    protected AmbientCreature(EntityType<? extends AmbientCreature> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean canBeLeashed() { return false; }
}
