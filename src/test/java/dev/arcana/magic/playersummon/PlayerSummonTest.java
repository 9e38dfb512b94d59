/*
 * Casts summon_player, takes the roster menu the server sent, and answers it with a cast request
 * naming a second player. After 700 ticks that player must be within eight blocks of the caster.
 */
package dev.arcana.magic.playersummon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlayerSummonTest {
    @Test
    void aPlayerPickedFromTheMenuIsSummonedToTheCaster() {
        Caster mage = Caster.join().learn("arcana:summon_player");
        Caster friend = Caster.join();
        mage.cast("arcana:summon_player");
        // reduce keeps the last Roster received, the one from this cast, whose session the request
        // has to echo.
        PlayerSummonPackets.Roster menu = mage.session.payloads().stream()
                .filter(PlayerSummonPackets.Roster.class::isInstance).map(PlayerSummonPackets.Roster.class::cast)
                .reduce((first, last) -> last).orElseThrow();
        PlayerSummoning.request(mage.player, new PlayerSummonPackets.Request("cast", menu.session(), 0, "",
                List.of(friend.player.getUUID())));
        Caster.tick(700);
        assertTrue(friend.session.player().distanceTo(mage.player) < 8);
    }
}
