package dev.arcana.magic.arts.maelstrom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class MaelstromTest {
    // The fire storm slows its caster and pulses, burning foes around; let go, it ends after its one-second
    // minimum and the slow lifts.
    @Test
    void theStormBurnsFoesAroundForAtLeastASecond() {
        ServerPlayer p = Casters.join("Stormer", -23000);
        // Base speed is read before casting, to check that the slow both starts and lifts.
        double speed = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
        Zombie z = Casters.zombie(p, 4);
        ArtsSpells.fire(p, Maelstrom.SPELL, 0, 0);
        // 12 ticks is within the one-second minimum, so the storm is still on.
        Game.get().tick(12);
        assertTrue(z.getHealth() < z.getMaxHealth() && z.isOnFire());
        assertTrue(p.getAttributeValue(Attributes.MOVEMENT_SPEED) < speed);
        // 22 ticks in all, past the 20-tick minimum, so the storm has ended.
        Game.get().tick(10);
        assertEquals(false, Maelstrom.debug(p).get("active"));
        // Speed is back to the base value, within rounding.
        assertEquals(speed, p.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
    }
}
