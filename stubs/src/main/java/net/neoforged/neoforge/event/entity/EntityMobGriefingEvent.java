// Stand-in for NeoForge's EntityMobGriefingEvent: asks whether a mob may change blocks; starts from the mobGriefing rule.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class EntityMobGriefingEvent extends EntityEvent {
    private final Level level;
    private boolean canGrief;

    public EntityMobGriefingEvent(Level level, Entity entity, boolean canGrief) {
        super(entity);
        this.level = level;
        this.canGrief = canGrief;
    }

    public boolean canGrief() {
        return canGrief;
    }

    public void setCanGrief(boolean canGrief) {
        this.canGrief = canGrief;
    }
}
