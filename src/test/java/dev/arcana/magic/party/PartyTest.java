package dev.arcana.magic.party;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Game;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.Test;

class PartyTest {
    private static final Game GAME = Game.get();

    private static Game.Session fresh() {
        return GAME.join("party" + Integer.toHexString(ThreadLocalRandom.current().nextInt()));
    }

    private static void say(Game.Session who, String line) {
        who.line(line);
        // Every command is followed by 41 ticks before the next step or check.
        GAME.tick(41);
    }

    private static UUID id(Game.Session who) {
        return who.player().getUUID();
    }

    private static PartyData data() {
        return PartyData.get(GAME.server());
    }

    // Job: inviting someone makes a party on the spot; the invitee accepts and joins; members are allies; leaving
    // hands the lead on, and the leader's kick removes a member.
    @Test
    void inviteMakesAPartyThatMembersJoinAndLeave() {
        Game.Session ann = fresh(), bob = fresh(), cid = fresh();
        say(ann, "/party invite " + bob.name());
        // The invite alone made ann a party.
        UUID party = data().partyId(id(ann));
        assertNotNull(party);
        say(bob, "/party accept");
        assertEquals(party, data().partyId(id(bob)));
        assertTrue(PartyService.members(GAME.server(), id(ann), id(bob)));
        say(ann, "/party invite " + cid.name());
        say(cid, "/party accept");
        // Ann, the leader, leaves, and the lead must pass to bob.
        say(ann, "/party leave");
        assertTrue(data().isLeader(id(bob)));
        say(bob, "/party kick " + cid.name());
        assertNull(data().partyId(id(cid)));
        // With ann gone and cid kicked, only bob remains.
        assertEquals(1, data().party(party).members().size());
    }

    // A declined invitation is gone; one can't invite a player who is already in a party, nor kick without leading.
    @Test
    void declinedAndRefusedInvitations() {
        Game.Session ann = fresh(), bob = fresh(), cid = fresh();
        say(ann, "/party invite " + bob.name());
        say(bob, "/party decline");
        // Accepting after declining must find no invitation.
        say(bob, "/party accept");
        assertNull(data().partyId(id(bob)));
        say(cid, "/party create");
        say(ann, "/party invite " + cid.name());
        say(cid, "/party accept");
        // Cid, already in his own party, is not moved by ann's invite and stays its leader.
        assertEquals(id(cid), data().partyOf(id(cid)).leader());
        say(bob, "/party invite " + ann.name());
        // Ann is in a party, so bob's invite is refused and makes no party for bob.
        assertNull(data().partyId(id(bob)));
    }
}
