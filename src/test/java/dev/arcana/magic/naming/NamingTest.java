/*
 * Exercises the naming service from both sides. A name between players goes through an offer
 * command, then the offer token in the receiver's state, then an accept request. NamingData then
 * holds the bond until the namer's release clears its owner. A cow at one health is offered a name
 * until it submits, and a stay request holds it at its x position when it is moved.
 */
package dev.arcana.magic.naming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Game;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import org.junit.jupiter.api.Test;

class NamingTest {
    private static final Game GAME = Game.get();

    /**
     * Each call joins a new player with a random hex suffix, so names don't clash with other
     * tests.
     */
    private static ServerPlayer fresh() {
        return GAME.join("name" + Integer.toHexString(ThreadLocalRandom.current().nextInt())).player();
    }

    private static NamingData data() {
        return NamingData.get(GAME.server());
    }

    // Job: a player offers another a name; the other accepts the offer and is bound under that name; the namer
    // releases the bond.
    @Test
    void playerAcceptsANameAndIsReleased() {
        ServerPlayer ann = fresh(), bob = fresh();
        GAME.server().getCommands().performPrefixedCommand(ann.createCommandSourceStack(),
                "arcana naming offer " + bob.getScoreboardName() + " Pip");
        NamingPackets.State offered = NamingService.state(bob);
        assertEquals(1, offered.offers().size());
        // The accept carries the token of the single offer just made.
        NamingService.request(bob, new NamingPackets.Request("accept", offered.offers().getFirst().token(), "", 0));
        NamingData.Named named = data().get(bob.getUUID());
        assertNotNull(named);
        assertEquals(ann.getUUID(), named.owner);
        assertEquals("Pip", named.name);
        GAME.tick(7);
        NamingService.request(ann, new NamingPackets.Request("release", bob.getUUID(), "", 0));
        // After release the record for bob still exists; only its owner is null.
        assertNull(data().get(bob.getUUID()).owner);
    }

    // Job: a weakened creature submits to a name (by chance, retried), wears it, and "stay" pins it in place.
    @Test
    void creatureSubmitsToANameAndStays() {
        ServerPlayer ann = fresh();
        Cow cow = EntityType.COW.create(ann.serverLevel());
        cow.moveTo(ann.getX() + 2, ann.getY(), ann.getZ());
        ann.serverLevel().addFreshEntity(cow);
        cow.setHealth(1F);
        // Submission is by chance, so the offer is retried up to six times, 201 ticks apart, until
        // NamingData holds the cow.
        for (int i = 0; i < 6 && data().get(cow.getUUID()) == null; i++) {
            NamingService.request(ann, new NamingPackets.Request("offer", cow.getUUID(), "Bessie", 0));
            GAME.tick(201);
        }
        assertEquals(ann.getUUID(), data().get(cow.getUUID()).owner);
        assertEquals("Bessie", cow.getCustomName().getString());
        NamingService.request(ann, new NamingPackets.Request("stay", cow.getUUID(), "", 0));
        double x = cow.getX();
        // A five-block sideways teleport checks that stay pulls the cow back to its old x within
        // two ticks.
        cow.teleportTo(x + 5, cow.getY(), cow.getZ());
        GAME.tick(2);
        assertTrue(Math.abs(cow.getX() - x) < 0.01);
    }
}
