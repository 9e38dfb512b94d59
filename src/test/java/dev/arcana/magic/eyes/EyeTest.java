package dev.arcana.magic.eyes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import host.Game;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class EyeTest {
    private static final Game GAME = Game.get();

    private static ServerPlayer fresh() {
        // A random hex suffix gives each test its own fresh player on the shared game.
        return GAME.join("eyes" + Integer.toHexString(ThreadLocalRandom.current().nextInt())).player();
    }

    private static void admin(String line) {
        // Commands run as the game's own player, not as the player under test.
        GAME.player().line(line);
    }

    private static boolean carries(ServerPlayer p, String eye) {
        return EyeService.state(p).known.contains(eye);
    }

    // Job: an admin gives a free eye to a player, who carries it; while carried it can't be given to another;
    // released, it is free again and its carrier loses it.
    @Test
    void givenEyeIsCarriedUntilReleased() {
        ServerPlayer ann = fresh(), bob = fresh();
        EyeRegistry registry = EyeRegistry.get(GAME.server());
        // getFirst throws NoSuchElementException if no eye is free.
        String eye = registry.free().getFirst();
        admin("/arcana eyes give " + ann.getScoreboardName() + " " + eye);
        assertTrue(carries(ann, eye));
        assertEquals(EyeRegistry.Where.OWNED, registry.where(eye));
        assertEquals(ann.getUUID(), registry.entry(eye).owner());
        // A second give while the eye is owned must be refused: bob gets nothing and ann stays the
        // owner.
        admin("/arcana eyes give " + bob.getScoreboardName() + " " + eye);
        assertFalse(carries(bob, eye));
        assertEquals(ann.getUUID(), registry.entry(eye).owner());
        admin("/arcana eyes release " + eye);
        assertEquals(EyeRegistry.Where.FREE, registry.where(eye));
        // Releasing also takes the eye from its carrier.
        assertFalse(carries(ann, eye));
    }

    // Job: grant and take teach and unteach eyes (all of them at once with "all"); the King's Eye is held alone.
    @Test
    void grantAndTakeFollowTheKingsRule() {
        ServerPlayer p = fresh();
        String name = p.getScoreboardName();
        // Clearing first keeps eyes from earlier tests out of the King's rule.
        admin("/arcana eyes take all " + name);
        assertTrue(EyeService.state(p).known.isEmpty());
        admin("/arcana eyes grant foresight " + name);
        assertTrue(carries(p, "foresight"));
        admin("/arcana eyes grant king " + name);
        // The King's Eye is refused while foresight is known, because it is held alone.
        assertFalse(carries(p, "king"));
        admin("/arcana eyes take foresight " + name);
        assertFalse(carries(p, "foresight"));
        // With nothing else known, the King's Eye is granted.
        admin("/arcana eyes grant king " + name);
        assertTrue(carries(p, "king"));
        admin("/arcana eyes grant shadow " + name);
        // Once the King's Eye is held, no other eye can be added.
        assertFalse(carries(p, "shadow"));
    }

    // Job: a player sets a known eye into a socket (the eye menu's request) and presses it: the Death Eye opens and
    // strikes the zombie it looks at.
    @Test
    void aSocketedDeathEyeStrikesWhatItSees() {
        Caster c = Caster.join();
        Zombie zombie = c.target(4);
        // A helmet keeps the zombie from burning in daylight, so any damage comes from the eye.
        zombie.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        admin("/arcana eyes take all " + c.player.getScoreboardName());
        admin("/arcana eyes grant death " + c.player.getScoreboardName());
        EyeService.request(c.player, new EyePackets.Request(0, Eyes.LEFT, "death", 0, 0));
        assertEquals("death", EyeService.state(c.player).set[Eyes.LEFT]);
        // After the eye is socketed, the request with 5 and an empty name presses it.
        EyeService.request(c.player, new EyePackets.Request(5, Eyes.LEFT, "", 0, 0));
        Caster.tick(20);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }

    // Job: an open Eye of Death Lines cuts any breakable block at the first blow, even with a bare hand.
    @Test
    void deathLinesCutABlockAtTheFirstBlow() {
        Caster c = Caster.join();
        admin("/arcana eyes take all " + c.player.getScoreboardName());
        admin("/arcana eyes grant death_lines " + c.player.getScoreboardName());
        EyeService.request(c.player, new EyePackets.Request(0, Eyes.LEFT, "death_lines", 0, 0));
        EyeService.request(c.player, new EyePackets.Request(5, Eyes.LEFT, "", 0, 0));
        BlockPos below = c.player.blockPosition().below();
        // One attack and one tick must leave air, so the block breaks at the first blow.
        c.line("!attack " + below.getX() + " " + below.getY() + " " + below.getZ());
        Caster.tick(1);
        assertTrue(c.player.level().getBlockState(below).isAir());
    }
}
