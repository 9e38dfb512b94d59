// Stand-in for Minecraft's Phantom: a flying monster whose wing flaps are offset by its id.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.level.Level;

public class Phantom extends FlyingMob implements Enemy {
    public Phantom(EntityType<? extends Phantom> type, Level level) {
        super(type, level);
    }

    public int getUniqueFlapTickOffset() { return getId() * 3; }
}
