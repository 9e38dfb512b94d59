package dev.arcana.race;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import dev.arcana.text.ArcanaText;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class RaceAbilitiesTest {
    private static Caster ofRace(String race) {
        Caster c = Caster.join();
        c.line("/arcana race " + c.player.getScoreboardName() + " set " + race);
        // Clearing messages here means the no_ability check sees only what the key press produced.
        c.session.clearMessages();
        return c;
    }

    private static void key(Caster c) {
        RaceService.request(c.player, new RacePackets.Request(RacePackets.Action.ABILITY, "key", false));
    }

    // Job: the race key fires the race's own power — a seraph's smite strikes the zombie ahead; a catkin has no keyed
    // power and is told so.
    @Test
    void theRaceKeyUsesTheRacesPower() {
        Caster seraph = ofRace("seraph");
        Zombie zombie = seraph.target(4);
        key(seraph);
        Caster.tick(30);
        // More than 5 damage shows a smite landed, not just a graze.
        assertTrue(zombie.getHealth() < zombie.getMaxHealth() - 5);
        Caster catkin = ofRace("catkin");
        key(catkin);
        assertTrue(catkin.session.components().stream().map(ArcanaText::keyOf).toList().contains("arcana.race_ability.no_ability"));
    }
}
