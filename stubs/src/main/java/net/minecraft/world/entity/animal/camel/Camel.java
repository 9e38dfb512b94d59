// Stand-in for Minecraft's Camel: a rideable camel that sits down and stands up.
package net.minecraft.world.entity.animal.camel;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.Level;

public class Camel extends AbstractHorse {
    private boolean sitting;

    public Camel(EntityType<? extends Camel> type, Level level) {
        super(type, level);
    }

    public boolean isCamelSitting() { return sitting; }

    public void standUp() {
        sitting = false;
        setPose(Pose.STANDING);
    }
}
