/*
 * Checks both refusals of the Dragon Rebirth rite by their translation keys. Cast in the
 * overworld, it is refused as not in the End. Cast in the End while the dragon there still lives,
 * it is refused as alive.
 */
package dev.arcana.magic.arts.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class DragonRebirthTest {
    // The rite is refused outside the End, and in the End while the dragon has not been slain.
    @Test
    void theRiteNeedsTheEndAndASlainDragon() {
        ServerPlayer p = Casters.join("Ritualist", -25700);
        assertEquals("arcana.dragon_rebirth.refusal.not_end", Casters.key(assertThrows(IllegalStateException.class,
                () -> ArtsSpells.fire(p, DragonRebirth.SPELL, 0, 0))));
        // The move alone is enough to reach the second refusal, because nothing in the test kills
        // the End's dragon.
        p.teleportTo(Game.get().server().getLevel(Level.END), 3.5, 3, 0.5, 0, 0);
        assertEquals("arcana.dragon_rebirth.refusal.alive", Casters.key(assertThrows(IllegalStateException.class,
                () -> ArtsSpells.fire(p, DragonRebirth.SPELL, 0, 0))));
        // Returns the player to its join spot; x -25699.5 is the centre of block -25700.
        p.teleportTo(Game.get().server().overworld(), -25699.5, -60, 0.5, 0, 0);
    }
}
