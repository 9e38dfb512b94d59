/*
 * Tests Counterspell against a second player's chant. The chanter begins echo_bolt eight blocks
 * ahead and the caster answers at once. After eight ticks the chanter's ability is no longer
 * active, and the counter's debug map names the broken spell. A further cast twenty ticks later is
 * refused with the cooldown key.
 */
package dev.arcana.magic.arts.counter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.arts.Casters;
import dev.arcana.magic.server.MagicServer;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class CounterspellTest {
    // A counterspell breaks the chant of a player in reach, then rests for minutes: the next one is refused.
    @Test
    void itBreaksAChantInReachThenRestsOnItsCooldown() {
        ServerPlayer caster = Casters.join("Counterer", -9800, Counterspell.SPELL);
        // The chanter joins knowing no spells; echo_bolt is taught afterwards by the operator
        // command alone, without the mastery that join grants.
        ServerPlayer chanter = Casters.join("Chanter", -9800);
        Game.get().player().line("/arcana build Chanter learn arcana:echo_bolt");
        // Placed eight blocks south of the caster and facing back toward it, inside the counter's
        // reach.
        chanter.teleportTo(chanter.serverLevel(), caster.getX(), caster.getY(), caster.getZ() + 8, 180, 0);
        MagicServer.INSTANCE.beginArtsSpell(chanter, "arcana:echo_bolt");
        // The counter begins right after the chant, so the chant is still running when it lands.
        MagicServer.INSTANCE.beginArtsSpell(caster, Counterspell.SPELL);
        Game.get().tick(8);
        assertFalse(AbilityManager.INSTANCE.isActive(chanter.getUUID()));
        assertEquals("arcana:echo_bolt", Counterspell.debug(caster).get("last"));
        Game.get().tick(20);
        assertEquals("arcana.ability.refusal.cooldown", Casters.key(assertThrows(IllegalStateException.class,
                () -> MagicServer.INSTANCE.beginArtsSpell(caster, Counterspell.SPELL))));
    }
}
