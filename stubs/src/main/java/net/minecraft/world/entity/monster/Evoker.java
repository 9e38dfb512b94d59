// Stand-in for Minecraft's Evoker: a spellcasting illager that, now and then, casts a line of fangs at its target.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.level.Level;

public class Evoker extends SpellcasterIllager {
    private int nextSpellTick;

    public Evoker(EntityType<? extends Evoker> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(5, new Goal() {
            @Override
            public boolean canUse() {
                LivingEntity target = getTarget();
                return target != null && target.isAlive() && !isCastingSpell() && tickCount >= nextSpellTick && distanceToSqr(target) < 256.0;
            }

            @Override
            public void start() {
                castSpell(20, SPELL_FANGS);
                nextSpellTick = tickCount + 100;
                castFangs(getTarget());
            }
        });
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    private void castFangs(LivingEntity target) {
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        double len = Math.max(1.0E-4, Math.sqrt(dx * dx + dz * dz));
        // Always a line of 16, all placed at once at the target's height, while the game's evoker
        // rings itself with fangs when the target is close and delays each fang.
        for (int i = 0; i < 16; i++) {
            double d = 1.25 * (i + 1);
            EvokerFangs fangs = new EvokerFangs(EntityType.EVOKER_FANGS, level());
            fangs.setOwner(this);
            fangs.moveTo(getX() + dx / len * d, target.getY(), getZ() + dz / len * d);
            level().addFreshEntity(fangs);
        }
    }
}
