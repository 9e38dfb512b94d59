// Stand-in for NeoForge's MobSplitEvent: a slime-like mob splitting into children; cancelling stops the children.
package net.neoforged.neoforge.event.entity.living;

import java.util.List;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.EntityEvent;

public class MobSplitEvent extends EntityEvent implements ICancellableEvent {
    private final Mob parent;
    private final List<Mob> children;

    public MobSplitEvent(Mob parent, List<Mob> children) {
        super(parent);
        this.parent = parent;
        this.children = children;
    }

    public Mob getParent() {
        return parent;
    }

    public List<Mob> getChildren() {
        return children;
    }
}
