// Stand-in for NeoForge's MobDespawnEvent: asks whether a mob may despawn now; a handler can allow or deny it.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.event.entity.EntityEvent;

public class MobDespawnEvent extends EntityEvent {
    public enum Result {
        ALLOW,
        DEFAULT,
        DENY
    }

    private final Mob mob;
    private final ServerLevelAccessor level;
    private Result result = Result.DEFAULT;

    public MobDespawnEvent(Mob mob, ServerLevelAccessor level) {
        super(mob);
        this.mob = mob;
        this.level = level;
    }

    @Override
    public Mob getEntity() {
        return mob;
    }

    /**
     * Unlike NeoForge, no getResult reads this back.
     */
    public void setResult(Result result) {
        this.result = result;
    }
}
