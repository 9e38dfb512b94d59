// Stand-in for Minecraft's Raider: a monster that can join raids and lead patrols.
package net.minecraft.world.entity.raid;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Extends Monster directly here; Minecraft's Raider extends PatrollingMonster, which owns the
 * patrol-leader flag.
 */
public abstract class Raider extends Monster {
    private boolean canJoinRaid;
    private boolean patrolLeader;

    protected Raider(EntityType<? extends Raider> type, Level level) {
        super(type, level);
    }

    public void setCanJoinRaid(boolean canJoinRaid) { this.canJoinRaid = canJoinRaid; }

    public boolean isPatrolLeader() { return patrolLeader; }

    public void setPatrolLeader(boolean leader) { this.patrolLeader = leader; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("CanJoinRaid", canJoinRaid);
        tag.putBoolean("PatrolLeader", patrolLeader);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        canJoinRaid = tag.getBoolean("CanJoinRaid");
        patrolLeader = tag.getBoolean("PatrolLeader");
    }
}
