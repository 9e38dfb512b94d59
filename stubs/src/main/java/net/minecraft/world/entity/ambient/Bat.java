// Stand-in for Minecraft's Bat: the bat.
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Bat extends AmbientCreature {
    public Bat(EntityType<? extends Bat> type, Level level) {
        super(type, level);
    }
}
