package dev.arcana.magic.clash;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.network.MagicPackets.Action;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SpellClashTest {
    /** A fresh caster, moved 20000 blocks off the line the other tests' players stand on, so none of them is near. */
    private static Caster join() {
        Caster c = Caster.join();
        c.player.teleportTo(c.player.getX(), c.player.getY(), 20000.5);
        return c;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> now() {
        return (Map<String, Object>) SpellClash.debug().get("now");
    }

    // Job: two mages' Fire Guns meeting in flight lock into a struggle; when one lets go, the other's fire breaks
    // through and carries on into its caster.
    @Test
    void fireGunsStruggleUntilOneSideLetsGo() {
        String spell = "arcana:fire_gun";
        Caster a = join().learn(spell), b = join().learn(spell);
        // The second caster stands 16 blocks along +Z from the first and turns to yaw 180, so it
        // faces back along -Z toward the first.
        b.player.teleportTo(a.player.getX(), a.player.getY(), a.player.getZ() + 16);
        b.player.setYRot(180);
        b.player.setYHeadRot(180);
        Caster.tick(2);
        a.cast(spell);
        b.cast(spell);
        // Both keep holding for 20 ticks so the two streams of fire have time to meet in flight
        // and lock before the struggle is checked.
        for (int i = 0; i < 20; i++) {
            a.request(Action.CAST_HOLD, "", 0);
            b.request(Action.CAST_HOLD, "", 0);
            Caster.tick(1);
        }
        assertTrue(((List<?>) now().get("active")).stream().anyMatch(s -> s.toString().contains(spell)));
        b.request(Action.CAST_END, "", 0);
        // The count is read before the first caster holds on, so the later check counts only hits
        // carried through after the second let go.
        int hits = (int) SpellClash.debug().get("carriedHits");
        a.hold(30);
        assertTrue(((List<?>) now().get("endings")).contains("won:through:" + a.player.getUUID()));
        assertTrue((int) SpellClash.debug().get("carriedHits") > hits);
    }
}
