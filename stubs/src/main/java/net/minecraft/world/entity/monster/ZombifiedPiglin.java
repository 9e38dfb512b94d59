// Stand-in for Minecraft's ZombifiedPiglin: a neutral zombie that stays angry at whoever hurt it for a while.
package net.minecraft.world.entity.monster;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

public class ZombifiedPiglin extends Zombie implements NeutralMob {
    private int remainingPersistentAngerTime;
    private UUID persistentAngerTarget;

    public ZombifiedPiglin(EntityType<? extends ZombifiedPiglin> type, Level level) {
        super(type, level);
    }

    @Override
    public void setRemainingPersistentAngerTime(int ticks) { remainingPersistentAngerTime = ticks; }

    @Override
    public UUID getPersistentAngerTarget() { return persistentAngerTarget; }

    @Override
    public void setPersistentAngerTarget(UUID target) { persistentAngerTarget = target; }

    /**
     * Gives 400 to 799 ticks, while Minecraft draws 400 to 780.
     */
    @Override
    public void startPersistentAngerTimer() { setRemainingPersistentAngerTime(400 + random.nextInt(400)); }

    @Override
    protected void customServerAiStep() {
        // Only counts anger down here, while Minecraft's also alerts nearby zombified piglins.
        if (remainingPersistentAngerTime > 0 && --remainingPersistentAngerTime == 0) stopBeingAngry();
    }

    @Override
    protected boolean isSunSensitive() { return false; }
}
