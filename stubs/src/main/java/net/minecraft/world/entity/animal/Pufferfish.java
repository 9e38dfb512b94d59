// Stand-in for Minecraft's Pufferfish: a fish that puffs up in stages.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Pufferfish extends PathfinderMob {
    private int puffState;

    public Pufferfish(EntityType<? extends Pufferfish> type, Level level) {
        super(type, level);
    }

    /**
     * Stored in a plain field; the game keeps it as synced entity data, seen by clients.
     */
    public void setPuffState(int state) {
        this.puffState = state;
        refreshDimensions();
    }

    @Override
    public boolean canBreatheUnderwater() { return true; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("PuffState", puffState);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setPuffState(Math.min(tag.getInt("PuffState"), 2));
    }
}
