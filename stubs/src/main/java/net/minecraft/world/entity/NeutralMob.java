// Stand-in for Minecraft's NeutralMob: a mob that stays calm until provoked, then is angry at someone for a while.
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    void setRemainingPersistentAngerTime(int ticks);

    UUID getPersistentAngerTarget();

    void setPersistentAngerTarget(UUID target);

    void startPersistentAngerTimer();

    void setTarget(LivingEntity target);

    void setLastHurtByMob(LivingEntity mob);

    default void stopBeingAngry() {
        setLastHurtByMob(null);
        setPersistentAngerTarget(null);
        setTarget(null);
        setRemainingPersistentAngerTime(0);
    }
}
