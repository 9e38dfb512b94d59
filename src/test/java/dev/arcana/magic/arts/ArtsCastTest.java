package dev.arcana.magic.arts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.server.MagicServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

// How an Art is learned, put on the hotbar and cast through the magic server.
class ArtsCastTest {
    private static final MagicServer MAGIC = MagicServer.INSTANCE;

    @Test
    void castingAgainWhileATier1BlinkHoldsItsChargeIsAFreeSecondBlink() {
        ServerPlayer p = Casters.join("ArtRecast", -1400, "arcana:blink_rend");
        ArtsSpells.fire(p, "arcana:blink_rend", 10, 1);
        double blinked = p.getZ();
        assertTrue(blinked > 5);
        MAGIC.beginArtsSpell(p, "arcana:blink_rend");
        assertTrue(p.getZ() > blinked + 5);
        assertEquals(5000, ManaPool.refresh(p), 1);
        assertFalse(AbilityManager.INSTANCE.isActive(p.getUUID()));
    }

    @Test
    void aStunnedCasterIsRefused() {
        ServerPlayer p = Casters.join("ArtStunned", -1500, "arcana:echo_bolt");
        ArtsStatus.apply(p, ArtsStatus.Kind.STUN, "arcana:static_snap", null, 40, 1);
        assertEquals("arcana.arts.refusal.stunned", Casters.key(assertThrows(IllegalStateException.class,
                () -> MAGIC.beginArtsSpell(p, "arcana:echo_bolt"))));
    }
}
