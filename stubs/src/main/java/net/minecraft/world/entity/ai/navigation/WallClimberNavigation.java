// Stand-in for Minecraft's WallClimberNavigation: ground navigation for mobs that climb walls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class WallClimberNavigation extends GroundPathNavigation {
    public WallClimberNavigation(Mob mob, Level level) {
        // No climbing logic here, unlike Minecraft's version, which overrides path making and
        // ticking.
        super(mob, level);
    }
}
