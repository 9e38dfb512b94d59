package dev.arcana.magic.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.party.PartyService;
import host.Game;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.Test;

/**
 * All tests share one static Game, so each test joins freshly named players and leaves no state
 * the next one relies on.
 */
class TeamTest {
    private static final Game GAME = Game.get();

    private static Game.Session fresh() {
        // A random hex suffix keeps player names from clashing with players already joined by
        // other tests.
        return GAME.join("team" + Integer.toHexString(ThreadLocalRandom.current().nextInt()));
    }

    // A typed line, then the 2-second team cooldown.
    private static void say(Game.Session who, String line) {
        who.line(line);
        // 41 ticks is 40 (2 seconds at 20 ticks a second) plus one, so the next command lands
        // after the cooldown.
        GAME.tick(41);
    }

    private static UUID id(Game.Session who) {
        return who.player().getUUID();
    }

    private static TeamData data() {
        return TeamData.get(GAME.server());
    }

    // Job: a team forms by invitation; its members are allies; when the leader leaves the next member leads, and
    // the last one out ends the team.
    @Test
    void teamFormsByInvitationAndEndsWithItsLastMember() {
        Game.Session ann = fresh(), bob = fresh();
        say(ann, "/arcana team create Reds");
        say(ann, "/arcana team invite " + bob.name());
        say(bob, "/arcana team accept");
        UUID team = data().teamId(id(ann));
        assertNotNull(team);
        assertEquals(team, data().teamId(id(bob)));
        assertTrue(PartyService.areAllied(GAME.server(), id(ann), id(bob)));
        // When the leader leaves, bob inherits the lead, and ann is no longer his ally.
        say(ann, "/arcana team leave");
        assertTrue(data().isLeader(id(bob)));
        assertFalse(PartyService.areAllied(GAME.server(), id(ann), id(bob)));
        say(bob, "/arcana team leave");
        // Bob was the last member, so the team record itself must be gone.
        assertNull(data().team(team));
    }

    // Only the leader invites, and not twice within 2 seconds; a disband frees every member.
    @Test
    void invitesNeedTheLeaderAndTheCooldown() {
        Game.Session ann = fresh(), bob = fresh(), cid = fresh();
        say(ann, "/arcana team create Blues");
        // No tick follows, so the invite to cid below falls inside the cooldown and is refused;
        // cid's accept finds no invite.
        ann.line("/arcana team invite " + bob.name());
        say(ann, "/arcana team invite " + cid.name());
        say(cid, "/arcana team accept");
        assertNull(data().teamId(id(cid)));
        say(bob, "/arcana team accept");
        // Bob is a member, not the leader, so his invite is refused.
        say(bob, "/arcana team invite " + cid.name());
        say(cid, "/arcana team accept");
        assertNull(data().teamId(id(cid)));
        // A disband from a non-leader is refused and bob stays in the team.
        say(bob, "/arcana team disband");
        assertNotNull(data().teamId(id(bob)));
        say(ann, "/arcana team disband");
        assertNull(data().teamId(id(ann)));
        assertNull(data().teamId(id(bob)));
    }

    // Job: two teams' leaders ally their teams, which makes their members allies; ending it parts them again.
    @Test
    void leadersAllyTheirTeams() {
        Game.Session ann = fresh(), bob = fresh();
        // Names carry the player's name so they can't clash with the Reds and Blues that other
        // tests on the shared game create.
        say(ann, "/arcana team create Reds" + ann.name());
        say(bob, "/arcana team create Blues" + bob.name());
        say(ann, "/arcana team ally ask Blues" + bob.name());
        say(bob, "/arcana team ally accept Reds" + ann.name());
        assertTrue(TeamAlliances.allies(GAME.server(), id(ann), id(bob)));
        assertTrue(PartyService.areAllied(GAME.server(), id(bob), id(ann)));
        say(ann, "/arcana team ally end Blues" + bob.name());
        assertFalse(TeamAlliances.allies(GAME.server(), id(ann), id(bob)));
    }
}
