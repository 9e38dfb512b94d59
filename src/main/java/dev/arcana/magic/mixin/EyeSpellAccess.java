/*
 * Reads a spellcaster illager's cast tick count and the static synced-data key for its current
 * spell.
 */
package dev.arcana.magic.mixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.monster.SpellcasterIllager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SpellcasterIllager.class)
public interface EyeSpellAccess {
    @Accessor("spellCastingTickCount")
    int arcana$spellTicks();

    @Accessor("DATA_SPELL_CASTING_ID")
    static EntityDataAccessor<Byte> arcana$spellData() {
        // Mixin replaces this body, so reaching it means the accessor was not applied.
        throw new AssertionError();
    }
}
