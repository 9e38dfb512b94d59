// Stand-in for Minecraft's GroundPathNavigation: navigation for mobs that walk.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    /**
     * Unlike Minecraft, this adds no walking node rules to the plain straight-line navigation.
     */
    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }
}
