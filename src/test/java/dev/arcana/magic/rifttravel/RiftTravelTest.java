package dev.arcana.magic.rifttravel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class RiftTravelTest {
    // Job: a rift traveller saves a mark, walks away and tears a rift back to it; a mark too near is refused.
    @Test
    void travellerReturnsToASavedMark() {
        Caster c = Caster.join().learn("arcana:rift_travel");
        Vec3 mark = c.player.position();
        c.line("/arcana rift save 1");
        // Travelling to a mark where one already stands is refused; no plan remains after 40
        // ticks.
        c.line("/arcana rift travel 1");
        Caster.tick(40);
        assertEquals(null, RiftTravel.debug(c.player).get("plan"));
        // Moves the traveller 200 blocks along x, beyond the too-near refusal.
        c.player.teleportTo(c.player.serverLevel(), mark.x + 200, mark.y, mark.z, 0, 0);
        Caster.tick(5);
        c.line("/arcana rift travel 1");
        c.hold(40);
        Caster.tick(40);
        // Arrival within 4 blocks of the mark counts.
        assertTrue(c.player.position().distanceTo(mark) < 4, c.player.position().toString());
    }
}
