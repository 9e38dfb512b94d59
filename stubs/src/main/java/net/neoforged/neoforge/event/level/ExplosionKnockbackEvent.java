// Stand-in for NeoForge's ExplosionKnockbackEvent: the push an explosion gives one entity; handlers may change it.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExplosionKnockbackEvent extends ExplosionEvent {
    private final Entity entity;
    /**
     * No setter here, unlike NeoForge's setKnockbackVelocity.
     */
    private Vec3 knockbackVelocity;

    public ExplosionKnockbackEvent(Level level, Explosion explosion, Entity entity, Vec3 knockbackVelocity) {
        super(level, explosion);
        this.entity = entity;
        this.knockbackVelocity = knockbackVelocity;
    }

    public Vec3 getKnockbackVelocity() {
        return knockbackVelocity;
    }
}
