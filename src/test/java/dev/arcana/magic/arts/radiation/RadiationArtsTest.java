package dev.arcana.magic.arts.radiation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import dev.arcana.magic.casting.Caster;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class RadiationArtsTest {
    // While held, the Elephant's Foot field on the aimed ground hurts a foe inside; a second radiation channel
    // is refused while it runs.
    @Test
    void theHeldFieldHurtsFoesAndExcludesTheOtherChannel() {
        // Pitch 60 tilts the view down, so the held field is aimed at the ground where the zombie
        // stands.
        Caster c = Casters.away(Caster.join().learn("arcana:elephants_foot"), -35600).look(60);
        Zombie z = Casters.zombie(c.player, 2);
        c.cast("arcana:elephants_foot");
        c.hold(40);
        assertTrue(z.getHealth() < z.getMaxHealth());
        // The refusal comes out as an IllegalStateException, and only its text key is compared.
        assertEquals("arcana.radiation.refusal.channeling", Casters.key(assertThrows(IllegalStateException.class,
                () -> ArtsSpells.fire(c.player, "arcana:radiation_sickness", 0, 0))));
    }

    // Mutate braces its caster: the first blow from a foe turns into temporary health; one mutation at a time.
    @Test
    void aBracedBlowBecomesTemporaryHealth() {
        ServerPlayer p = Casters.join("Mutant", -25100);
        Zombie z = Casters.zombie(p, 2);
        ArtsSpells.fire(p, "arcana:mutate", 0, 0);
        // A mob-attack source from the zombie counts as a blow from a foe. The debug flag then
        // shows the brace fired.
        p.hurt(p.damageSources().mobAttack(z), 4);
        assertEquals(true, Mutate.debug(p).get("triggered"));
        assertTrue(p.getAbsorptionAmount() > 0);
        // A second Mutate while the first still holds is refused.
        assertEquals("arcana.radiation.refusal.mutation_active", Casters.key(assertThrows(IllegalStateException.class,
                () -> ArtsSpells.fire(p, "arcana:mutate", 0, 0))));
    }
}
