// Stand-in for Minecraft's SpellcasterIllager: an illager that casts spells for a number of ticks; the spell being cast is synced.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class SpellcasterIllager extends AbstractIllager {
    // The id of the spell being cast (vanilla's: 0 none, 1 summon vex, 2 fangs, 3 wololo, 4 disappear, 5 blindness).
    protected static final net.minecraft.network.syncher.EntityDataAccessor<Byte> DATA_SPELL_CASTING_ID =
            net.minecraft.network.syncher.SynchedEntityData.defineId(SpellcasterIllager.class, net.minecraft.network.syncher.EntityDataSerializers.BYTE);
    protected static final byte SPELL_FANGS = 2;
    protected int spellCastingTickCount;

    protected SpellcasterIllager(EntityType<? extends SpellcasterIllager> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_SPELL_CASTING_ID, (byte) 0);
    }

    // A client knows only the synced spell; the server counts the ticks.
    public boolean isCastingSpell() {
        return level().isClientSide ? entityData.get(DATA_SPELL_CASTING_ID) > 0 : spellCastingTickCount > 0;
    }

    public void castSpell(int ticks, byte spell) {
        spellCastingTickCount = ticks;
        entityData.set(DATA_SPELL_CASTING_ID, spell);
    }

    @Override
    public IllagerArmPose getArmPose() {
        if (isCastingSpell()) return IllagerArmPose.SPELLCASTING;
        // This stub shows attacking arms when aggressive, while Minecraft's spellcaster keeps them
        // crossed, or celebrating when it celebrates.
        return isAggressive() ? IllagerArmPose.ATTACKING : IllagerArmPose.CROSSED;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (spellCastingTickCount > 0 && --spellCastingTickCount == 0) entityData.set(DATA_SPELL_CASTING_ID, (byte) 0);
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
