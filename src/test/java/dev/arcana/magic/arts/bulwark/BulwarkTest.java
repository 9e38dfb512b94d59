/*
 * Checks that Bulwark raises its dome at once: one tick after the cast, its debug map reports it
 * standing and walled, and a zombie three blocks ahead has been pushed outward.
 */
package dev.arcana.magic.arts.bulwark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class BulwarkTest {
    // The dome rises around the caster as a shield wall and shoves a foe caught inside outward.
    @Test
    void theDomeStandsAndShovesOutAFoeInside() {
        ServerPlayer p = Casters.join("Domer", -21500);
        Zombie z = Casters.zombie(p, 3);
        ArtsSpells.fire(p, Bulwark.SPELL, 0, 0);
        Game.get().tick(1);
        assertEquals(true, Bulwark.debug(p).get("standing"));
        assertEquals(true, Bulwark.debug(p).get("walled"));
        // The shove passes if the zombie has already moved past z 3.6, or still carries outward
        // speed above 0.3, since a single tick may not have moved it far yet.
        assertTrue(z.getZ() > 3.6 || z.getDeltaMovement().z > 0.3, "pushed out: " + z.getZ() + " " + z.getDeltaMovement());
    }
}
