package dev.arcana.magic.arts.whistle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.Casters;
import dev.arcana.magic.casting.Caster;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class WhistlingArrowTest {
    // The first cast summons the quiver; re-drawn and held, its arrows hunt the foe in sight; a crouching
    // re-draw dismisses it.
    @Test
    void theQuiverHuntsWhenRedrawnAndLeavesOnACrouch() {
        Caster c = Casters.away(Caster.join().learn(WhistlingArrow.SPELL), -35300);
        c.cast(WhistlingArrow.SPELL);
        c.hold(20);
        // After the first cast the quiver is summoned but not hunting.
        assertEquals(false, WhistlingArrow.debug(c.player).get("hunting"));
        // The zombie appears only after summoning, so the hunting comes from the re-draw.
        Zombie z = c.target(8);
        c.cast(WhistlingArrow.SPELL);
        c.hold(10);
        assertTrue((int) WhistlingArrow.debug(c.player).get("strikes") > 0 && z.getHealth() < z.getMaxHealth());
        // Crouching turns the next cast into a dismissal.
        c.player.setShiftKeyDown(true);
        c.cast(WhistlingArrow.SPELL);
        assertEquals(false, WhistlingArrow.debug(c.player).get("summoned"));
    }
}
