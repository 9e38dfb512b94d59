package dev.arcana.magic.ancient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import org.junit.jupiter.api.Test;

class AncientCityTest {
    /** A fresh caster, moved 20000 blocks off the line the other tests' players stand on, so none of them is near. */
    private static Caster join() {
        Caster c = Caster.join();
        // The .5 centres the player in the block.
        c.player.teleportTo(c.player.getX(), c.player.getY(), 20000.5);
        return c;
    }

    /** A sculk revenant come to stand 20 blocks from the player. */
    private static SculkRevenant revenantNear(Caster c) {
        ServerPlayer p = c.player;
        return AncientCity.pack(p.serverLevel(), p.blockPosition().offset(0, 0, 20), 1, MobSpawnType.COMMAND).getFirst();
    }

    // Job: echo moths drawn to a player touch and mark them: they glow and the city senses them from farther away.
    @Test
    void echoMothMarksThePlayer() {
        Caster c = join();
        ServerPlayer p = c.player;
        double range = AncientCity.senseRange(p);
        AncientCity.swarm(p.serverLevel(), p.blockPosition().offset(0, 1, 4), 3, MobSpawnType.COMMAND);
        // Waits up to 400 ticks and stops as soon as the player is marked.
        for (int i = 0; i < 400 && !AncientCity.marked(p); i++) Caster.tick(1);
        assertTrue(AncientCity.marked(p));
        assertTrue(AncientCity.senseRange(p) > range);
    }

    // Job: a sculk revenant feels a player full of magicules 20 blocks off and turns on them; an empty one it can't.
    @Test
    void revenantFeelsAPlayerByTheirMagicules() {
        Caster full = join(), empty = join();
        // An empty pool, so this player's revenant has nothing to feel.
        empty.line("/arcana build magicule 0");
        SculkRevenant first = revenantNear(full), second = revenantNear(empty);
        // Sixty ticks for both revenants to sense and pick a target.
        Caster.tick(60);
        assertEquals(full.player, first.getTarget());
        assertNull(second.getTarget());
    }
}
