// Stand-in for NeoForge's EntityMountEvent: fired when an entity mounts or dismounts another; cancelling stops it.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityMountEvent extends EntityEvent implements ICancellableEvent {
    private final Entity entityMounting;
    /**
     * This stub has no getter for this field; NeoForge exposes it as getEntityBeingMounted.
     */
    private final Entity entityBeingMounted;
    private final Level level;
    private final boolean isMounting;

    public EntityMountEvent(Entity entityMounting, Entity entityBeingMounted, Level level, boolean isMounting) {
        super(entityMounting);
        this.entityMounting = entityMounting;
        this.entityBeingMounted = entityBeingMounted;
        this.level = level;
        this.isMounting = isMounting;
    }

    public boolean isMounting() {
        return isMounting;
    }

    public Entity getEntityMounting() {
        return entityMounting;
    }

    public Level getLevel() {
        return level;
    }
}
