/*
 * Checks that Planetary Devastation refuses a second cast while the caster's first well stands.
 * After 40 ticks the well must report torn ground through its "ripped" debug count.
 */
package dev.arcana.magic.arts.planetary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class PlanetaryDevastationTest {
    // The well opens at the aimed point and tears the ground up into its boulder; one well per caster.
    @Test
    void theWellTearsTheGroundAndStandsAlone() {
        ServerPlayer p = Casters.join("Devastator", -40000);
        // Pitching the view 30 degrees down aims the cast at nearby ground.
        p.setXRot(30);
        ArtsSpells.fire(p, PlanetaryDevastation.SPELL, 0, 0);
        // The refusal comes as an IllegalStateException whose message key is compared.
        assertEquals("arcana.planetary_devastation.refusal.active", Casters.key(assertThrows(IllegalStateException.class,
                () -> ArtsSpells.fire(p, PlanetaryDevastation.SPELL, 0, 0))));
        Game.get().tick(40);
        assertTrue((int) PlanetaryDevastation.debug(p).get("ripped") > 0);
    }
}
