/*
 * Gives a zombie eight blocks from a player the gravecaller school at intermediate rank, turns its
 * AI back on and aims it at him. The test then ticks up to 300 times until MobSpellcasting reports
 * it casting.
 */
package dev.arcana.magic.mobspells;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.data.MagicCatalog;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class MobSpellsTest {
    @Test
    void aGravecallerZombieCastsAtANearbyPlayer() {
        Caster victim = Caster.join();
        Zombie zombie = victim.place(EntityType.ZOMBIE, 8);
        zombie.setNoAi(false);
        MobCasters.assign(zombie, MobCasters.School.GRAVECALLER, MagicCatalog.Rank.INTERMEDIATE);
        zombie.setTarget(victim.player);
        boolean cast = false;
        // The check runs every tick and stops at the first cast seen, so a cast that has already
        // ended by tick 300 is not missed.
        for (int i = 0; i < 300 && !cast; i++) {
            Caster.tick(1);
            cast = MobSpellcasting.casting(zombie);
        }
        assertTrue(cast);
    }
}
