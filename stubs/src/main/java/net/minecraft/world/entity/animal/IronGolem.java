// Stand-in for Minecraft's IronGolem: a strong neutral golem that stays angry at whoever provokes it.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class IronGolem extends PathfinderMob implements NeutralMob {
    private int remainingPersistentAngerTime;
    private UUID persistentAngerTarget;

    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    @Override
    public void setRemainingPersistentAngerTime(int ticks) { remainingPersistentAngerTime = ticks; }

    @Override
    public UUID getPersistentAngerTarget() { return persistentAngerTarget; }

    @Override
    public void setPersistentAngerTarget(UUID target) { persistentAngerTarget = target; }

    @Override
    public void startPersistentAngerTimer() { setRemainingPersistentAngerTime(400 + random.nextInt(400)); }

    @Override
    protected void customServerAiStep() {
        if (remainingPersistentAngerTime > 0 && --remainingPersistentAngerTime == 0) stopBeingAngry();
    }
}
