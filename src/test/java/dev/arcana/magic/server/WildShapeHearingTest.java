/*
 * Puts a druid into the warden form through a variant request and a spoken cast. It then checks
 * that a nearby walking player's steps reach him as Echo payloads.
 */
package dev.arcana.magic.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.network.MagicPackets;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.warden.Warden;
import org.junit.jupiter.api.Test;

class WildShapeHearingTest {
    // Job: in the warden's form the druid hears the steps of a player walking near him.
    @Test
    void theWardenFormHearsAStep() {
        Caster druid = Caster.join().learn(WildShape.SPELL), walker = Caster.join();
        // A warden is placed 3 blocks away and dealt 1000 damage by the druid before the form is
        // chosen.
        Warden kin = druid.place(EntityType.WARDEN, 3);
        kin.hurt(druid.player.damageSources().playerAttack(druid.player), 1000);
        // The VARIANT request selects "warden" for Wild Shape; the spoken line then casts it.
        MagicServer.INSTANCE.request(druid.player, new MagicPackets.Request(MagicPackets.Action.VARIANT, WildShape.SPELL, 0, "warden"));
        druid.line("I call upon Wild Shape.");
        Caster.tick(40);
        assertEquals(WildShape.WARDEN, WildShape.form(druid.player));
        // The walker stands six blocks along +X from the druid.
        walker.player.teleportTo(druid.player.serverLevel(), druid.player.getX() + 6, druid.player.getY(), druid.player.getZ(), 0, 0);
        for (int i = 0; i < 20; i++) {
            // Forward input on each of 20 ticks makes the walker take steps.
            walker.player.setPlayerInput(0, 1, false, false);
            Caster.tick(1);
        }
        // The Echo names the walker by his network entity id.
        assertTrue(druid.session.payloads().stream().anyMatch(p -> p instanceof WildShapeHearing.Echo echo && echo.entity() == walker.player.getId()));
    }
}
