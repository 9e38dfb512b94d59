// Stand-in for Minecraft's Vex: a small flying monster summoned by an owner.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;

public class Vex extends Monster implements TraceableEntity {
    private Mob owner;

    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    @Override
    public Mob getOwner() { return owner; }
}
