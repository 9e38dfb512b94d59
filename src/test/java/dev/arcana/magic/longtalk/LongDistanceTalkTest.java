/*
 * Drives long distance talk through the server's request handler. Casting sends the caster a
 * TALK_OPEN notice whose text is the session token. A message goes to an address built from that
 * token and the target's UUID. A second message one tick later is refused with the wait key.
 */
package dev.arcana.magic.longtalk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.network.MagicPackets.Action;
import dev.arcana.magic.server.MagicServer;

import org.junit.jupiter.api.Test;

class LongDistanceTalkTest {
    /**
     * Returns the text of the last notice of this kind that the session received, or null if none
     * came.
     */
    private static String notice(Caster who, String kind) {
        String text = null;
        for (var payload : who.session.payloads()) {
            if (payload instanceof MagicPackets.Notice notice && notice.kind().equals(kind)) text = notice.message().getString();
        }
        return text;
    }

    private static void send(Caster from, String address, String text) {
        MagicServer.INSTANCE.request(from.player, new MagicPackets.Request(Action.TALK_SEND, address, 0, text));
    }

    // Job: casting opens a talk session; a message reaches the chosen player, and the next one must wait a second.
    @Test
    void aCastOpensATalkThatReachesAnotherPlayer() {
        Caster ann = Caster.join().learn(LongDistanceTalk.SPELL), bob = Caster.join();
        ann.cast(LongDistanceTalk.SPELL);
        ann.hold(25);
        String token = notice(ann, "TALK_OPEN");
        assertNotNull(token);
        // The address is the token, a slash, then the receiver's UUID.
        send(ann, token + "/" + bob.player.getUUID(), "hello there");
        assertNotNull(notice(bob, "TALK_MESSAGE"));
        // One tick is still inside the wait, so the send below must be refused.
        Caster.tick(1);
        send(ann, token + "/" + bob.player.getUUID(), "again");
        assertEquals("arcana.long_talk.refusal.wait", ann.refusal());
    }
}
