// Stand-in for Minecraft's Monster: a hostile mob that despawns in peaceful.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Monster extends PathfinderMob implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 5;
    }

    public static AttributeSupplier.Builder createMonsterAttributes() { return Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE); }

    @Override
    protected boolean shouldDespawnInPeaceful() { return true; }

    @Override
    protected int getBaseExperienceReward() { return xpReward; }

    public boolean isPreventingPlayerRest(net.minecraft.world.entity.player.Player player) { return true; }
}
