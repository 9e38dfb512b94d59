/*
 * Tests both Dispel targets in one run. Aimed at nothing, it clears the caster's own poison at
 * once. Aimed at a player six blocks ahead who has turned on nightsight, it removes that toggle
 * from their passives, and their next attempt to turn it on is refused as locked.
 */
package dev.arcana.magic.arts.dispel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import dev.arcana.magic.server.MagicServer;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

class DispelTest {
    // Aimed at nothing, Dispel cleanses the caster; aimed at another player, it ends their toggle and locks it.
    @Test
    void cleansesTheCasterAndUnravelsAFoesToggle() {
        ServerPlayer p = Casters.join("Unraveler", -21200);
        // 400 ticks of poison cannot wear off before the check, so only the cleanse can clear it.
        p.addEffect(new MobEffectInstance(MobEffects.POISON, 400, 0));
        ArtsSpells.fire(p, Dispel.SPELL, 0, 0);
        assertFalse(p.hasEffect(MobEffects.POISON));
        ServerPlayer foe = Casters.join("Unraveled", -21200, "arcana:nightsight");
        // Both players join at the same x; the foe is then moved six blocks south, facing the
        // caster, into the line of the caster's look.
        foe.teleportTo(foe.serverLevel(), p.getX(), p.getY(), p.getZ() + 6, 180, 0);
        MagicServer.INSTANCE.beginArtsSpell(foe, "arcana:nightsight");
        // Twenty ticks give the toggle time to come on before it is dispelled.
        Game.get().tick(20);
        ArtsSpells.fire(p, Dispel.SPELL, 0, 0);
        assertFalse(MagicServer.INSTANCE.profile(foe).passives.contains("arcana:nightsight"));
        assertEquals("arcana.dispel.refusal.locked", Casters.key(assertThrows(IllegalStateException.class,
                () -> MagicServer.INSTANCE.beginArtsSpell(foe, "arcana:nightsight"))));
    }
}
