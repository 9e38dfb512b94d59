/*
 * Drives the Prison Capture spell on a live game through two runs. In each run a warden casts at a
 * player standing four blocks ahead, and the tests read the prison state through PrisonRealms and
 * PrisonCapture. The first run checks that the capture survives an outside teleport. It then ends
 * the capture with a release request built from the Roster payload that a sneak-cast sends. The
 * second run plays the victim's side, answering each Challenge payload once its window has opened.
 */
package dev.arcana.magic.prison;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.network.MagicPackets.Action;
import host.Game;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class PrisonCaptureTest {
    private static final String SPELL = "arcana:prison_capture";

    // Job: Prison Capture binds the aimed player and sends him to the prison realm, out of which no other move takes him;
    // from the roster (sneak-cast) the warden lets him out again beside himself.
    @Test
    void aCapturedPlayerIsHeldUntilTheWardenReleasesHim() {
        Caster warden = Caster.join().learn(SPELL);
        var victim = Game.get().join("Convict" + System.nanoTime() % 10000).player();
        // Places him four blocks along +Z with yaw 180, turned back toward the warden's position.
        victim.teleportTo(warden.player.serverLevel(), warden.player.getX(), warden.player.getY(), warden.player.getZ() + 4, 180, 0);
        warden.cast(SPELL);
        // Holding ten ticks past the spell's duration lets the capture complete before it is
        // checked.
        warden.hold(PrisonCapture.duration(warden.player) + 10);
        assertTrue(PrisonRealms.captured(victim));
        assertTrue(PrisonRealms.isPrison(victim.level()));
        // Moving him back to the overworld spot must not free him; the next assertion expects him
        // still in the prison.
        victim.teleportTo(warden.player.serverLevel(), warden.player.getX(), warden.player.getY(), warden.player.getZ(), 0, 0);
        assertTrue(PrisonRealms.isPrison(victim.level()));
        Caster.tick(20);
        // Sneaking makes this cast ask for the roster; shift is cleared right after so later casts
        // are normal.
        warden.player.setShiftKeyDown(true);
        warden.cast(SPELL);
        warden.player.setShiftKeyDown(false);
        PrisonPackets.Roster roster = null;
        // Keeps the last Roster among every payload the warden's session has received.
        for (var payload : warden.session.payloads()) if (payload instanceof PrisonPackets.Roster r) roster = r;
        assertNotNull(roster);
        assertEquals(1, roster.total());
        // Entry index 0 and the victim's UUID pick the only prisoner, and the roster's session
        // value ties the request to that roster.
        PrisonCapture.request(warden.player, new PrisonPackets.Request("release", roster.session(), 0, victim.getUUID()));
        // The release takes RELEASE_DURATION ticks; ten more cover its finish.
        Caster.tick(PrisonBalance.RELEASE_DURATION + 10);
        assertFalse(PrisonRealms.captured(victim));
        assertEquals(Level.OVERWORLD, victim.level().dimension());
    }

    // A victim of equal magicule is not overwhelmed: answering each prompt in its window, in its direction, breaks free.
    @Test
    void anEqualVictimBreaksFreeByAnsweringThePrompts() {
        Caster warden = Caster.join().learn(SPELL), victim = Caster.join();
        victim.player.teleportTo(warden.player.serverLevel(), warden.player.getX(), warden.player.getY(), warden.player.getZ() + 4, 180, 0);
        warden.cast(SPELL);
        java.util.UUID answered = null;
        long opens = 0;
        // Each tick the warden keeps holding the cast while the victim's latest Challenge is
        // inspected.
        for (int i = 0; i < PrisonCapture.duration(warden.player) + 10; i++) {
            warden.request(Action.CAST_HOLD, "", 0);
            Caster.tick(1);
            long now = victim.player.server.overworld().getGameTime();
            PrisonPackets.Challenge prompt = null;
            for (var payload : victim.session.payloads()) if (payload instanceof PrisonPackets.Challenge c) prompt = c;
            // Skips the tick when there is no prompt, when its state is not 0, or when its nonce
            // was already answered.
            if (prompt == null || prompt.state() != 0 || prompt.nonce().equals(answered)) continue;
            // The open time is fixed once per prompt: a prompt seen at game time 500 with opensIn
            // 8 gives 508, and ticks before that wait.
            if (opens == 0) opens = now + prompt.opensIn();
            if (now < opens) continue;
            PrisonCapture.qte(victim.player, new PrisonPackets.Qte(prompt.session(), prompt.nonce(), prompt.direction()));
            answered = prompt.nonce();
            // Reset so that the next prompt's window is computed from its own arrival.
            opens = 0;
        }
        warden.request(Action.CAST_END, "", 0);
        assertFalse(PrisonRealms.captured(victim.player));
        assertFalse(PrisonCapture.restrained(victim.player));
    }
}
