/*
 * Checks that Echo Bolt hurts a zombie and that its echo hurts the same zombie again one delay
 * later.
 */
package dev.arcana.magic.arts.quick;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class EchoBoltTest {
    // The bolt strikes, and a second later its echo strikes the same spot again.
    @Test
    void theEchoReplaysTheStrikeASecondLater() {
        ServerPlayer p = Casters.join("EchoCaster", -3000);
        Zombie zombie = Casters.zombie(p, 6);
        ArtsSpells.fire(p, EchoBolt.SPELL, 0, 0);
        Game.get().tick(8);
        // Health after the first hit is the baseline that the echo must lower further.
        float struck = zombie.getHealth();
        assertTrue(struck < zombie.getMaxHealth());
        // Four ticks beyond ECHO_TICKS give the echo time to land.
        Game.get().tick(EchoBolt.ECHO_TICKS + 4);
        assertTrue(zombie.getHealth() < struck);
    }
}
