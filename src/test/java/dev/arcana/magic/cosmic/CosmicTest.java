package dev.arcana.magic.cosmic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class CosmicTest {
    /** A fresh caster, 20000 blocks off the line the other tests' players stand on: these spells tear the ground. */
    private static Caster join() {
        Caster c = Caster.join();
        c.player.teleportTo(c.player.getX(), c.player.getY(), 20000.5);
        return c;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> field(Caster mage) {
        List<Map<String, Object>> active = (List<Map<String, Object>>) CosmicSpells.debug(mage.player).get("active");
        return active.isEmpty() ? (Map<String, Object>) CosmicSpells.debug(mage.player).get("last") : active.getFirst();
    }

    // Job: Black Lightning's cloud gathers over the aimed zombie and its bolt hurts it.
    @Test
    void blackLightningStrikesTheAimedZombie() {
        Caster mage = join().learn("arcana:black_lightning");
        Zombie zombie = mage.target(8);
        float health = zombie.getHealth();
        mage.cast("arcana:black_lightning");
        mage.hold(30);
        Caster.tick(20);
        assertTrue(zombie.getHealth() < health);
        // The cloud's bolt must hit exactly once.
        assertEquals(1, field(mage).get("hits"));
    }

    // Job: Holy Cow calls a cow down onto the aimed ground, tagged as summoned.
    @Test
    void holyCowComesDownWhereAimed() {
        Caster mage = join().learn("arcana:holy_cow").look(30);
        mage.cast("arcana:holy_cow");
        mage.hold(30);
        Caster.tick(70);
        // Only cows carrying the summon tag within 20 blocks count, so other cows nearby don't.
        List<Cow> cows = mage.player.level().getEntitiesOfClass(Cow.class, mage.player.getBoundingBox().inflate(20),
                cow -> cow.getTags().contains("arcana_holy_cow"));
        assertEquals(1, cows.size());
    }

    // Job: a Black Hole leaves the hand and eats the ground in its way; its caster can't open a second one meanwhile.
    @Test
    void blackHoleEatsTheGroundAndIsHeldAlone() {
        Caster mage = join().learn("arcana:black_hole");
        mage.cast("arcana:black_hole");
        mage.hold(30);
        assertTrue((int) field(mage).get("blocks") > 0);
        // The first hole is still open, so a second cast must be refused.
        mage.cast("arcana:black_hole");
        assertEquals("arcana.cosmic.refusal.hole_active", mage.refusal());
        // Once the owner leaves, the hole ends within a tick and its record gives the owner's
        // leaving as the reason.
        mage.leave();
        Caster.tick(1);
        assertEquals("owner left", field(mage).get("reason"));
    }
}
