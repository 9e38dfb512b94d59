package dev.arcana.magic.realms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Game;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class RealmTravelTest {
    private static final Game GAME = Game.get();

    // Job: an admin sends a player to each of the mod's realms, landing on safe ground, and home again.
    @Test
    void adminSendsAPlayerThroughTheRealms() {
        // A random hex suffix gives each join its own name.
        ServerPlayer p = GAME.join("realm" + Integer.toHexString(ThreadLocalRandom.current().nextInt())).player();
        // The overworld comes last, so the player ends up at home.
        for (ResourceKey<Level> realm : List.of(RealmTravel.HEAVEN, RealmTravel.SPIRIT, RealmTravel.CANDY, RealmTravel.MOON, Level.OVERWORLD)) {
            // Another player sends the command, naming the realm by its key's path.
            GAME.player().line("/arcana dimension " + realm.location().getPath() + " " + p.getScoreboardName());
            assertEquals(realm, p.level().dimension());
            // The block under the player's feet must be solid. The failure message names the
            // realm.
            assertEquals(false, p.level().getBlockState(p.blockPosition().below()).isAir(), realm.location().toString());
            GAME.tick(61);
        }
    }

    // Job: eating Portal Candy opens a candy gate in front of the player (the candy is eaten); stepping into the
    // open gate takes the player to the candy realm.
    @Test
    void portalCandyOpensAGateToTheCandyRealm() {
        ServerPlayer p = GAME.join("candy" + Integer.toHexString(ThreadLocalRandom.current().nextInt())).player();
        // The player is placed at the centre of a block far out on the x axis.
        p.teleportTo(p.serverLevel(), -3000.5, p.getY(), 0.5, 0, 0);
        // Two candies, so one is left after eating.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RealmContent.PORTAL_CANDY, 2));
        p.getMainHandItem().use(p.level(), p, InteractionHand.MAIN_HAND);
        GAME.tick(40);
        assertEquals(1, p.getMainHandItem().getCount());
        // Exactly one gate must lie within 6 blocks.
        List<RealmGate> gates = p.serverLevel().getEntitiesOfClass(RealmGate.class, p.getBoundingBox().inflate(6));
        assertEquals(1, gates.size());
        RealmGate gate = gates.getFirst();
        // Moving onto the gate's position enters it.
        p.teleportTo(gate.getX(), gate.getY(), gate.getZ());
        GAME.tick(20);
        assertEquals(RealmTravel.CANDY, p.level().dimension());
    }
}
