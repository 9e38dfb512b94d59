// Stand-in for Minecraft's SpellcasterIllager: an illager that casts spells for a number of ticks.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class SpellcasterIllager extends AbstractIllager {
    protected int spellCastingTickCount;

    protected SpellcasterIllager(EntityType<? extends SpellcasterIllager> type, Level level) {
        super(type, level);
    }

    public boolean isCastingSpell() { return spellCastingTickCount > 0; }

    public void castSpell(int ticks) { spellCastingTickCount = ticks; }

    @Override
    public IllagerArmPose getArmPose() {
        if (isCastingSpell()) return IllagerArmPose.SPELLCASTING;
        return isAggressive() ? IllagerArmPose.ATTACKING : IllagerArmPose.CROSSED;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (spellCastingTickCount > 0) spellCastingTickCount--;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("SpellTicks", spellCastingTickCount);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        spellCastingTickCount = tag.getInt("SpellTicks");
    }
}
