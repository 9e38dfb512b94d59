// Stand-in for NeoForge's BabyEntitySpawnEvent: two mobs breeding a child; the child may be replaced or the birth cancelled.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BabyEntitySpawnEvent extends Event implements ICancellableEvent {
    private final Mob parentA;
    private final Mob parentB;
    private final Player causedByPlayer;
    private AgeableMob child;

    public BabyEntitySpawnEvent(Mob parentA, Mob parentB, AgeableMob proposedChild, Player causedByPlayer) {
        this.parentA = parentA;
        this.parentB = parentB;
        this.child = proposedChild;
        this.causedByPlayer = causedByPlayer;
    }

    public Mob getParentA() {
        return parentA;
    }

    public Mob getParentB() {
        return parentB;
    }

    public Player getCausedByPlayer() {
        return causedByPlayer;
    }

    /**
     * The proposed child can only be read here; NeoForge's event also has a setter for replacing
     * it.
     */
    public AgeableMob getChild() {
        return child;
    }
}
