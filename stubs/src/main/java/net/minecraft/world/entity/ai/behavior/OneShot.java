// Stand-in for Minecraft's OneShot: a brain behaviour that runs once each time it is triggered.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public abstract class OneShot<E extends LivingEntity> {
    public abstract boolean trigger(ServerLevel level, E entity, long gameTime);
}
