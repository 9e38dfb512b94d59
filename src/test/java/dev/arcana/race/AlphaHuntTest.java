package dev.arcana.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import org.junit.jupiter.api.Test;

class AlphaHuntTest {
    // Job: the alpha hunt sends an alpha dire wolf and its pack after a wolfkin; the slain alpha drops its heart.
    @Test
    void slainAlphaDropsItsHeart() {
        Caster c = Caster.join();
        ServerPlayer p = c.player;
        p.teleportTo(p.getX(), p.getY(), 20000.5); // off the line other tests' players stand on: the pack hunts
        // Setting the race to wolf and then calling the alpha sends the pack at once; the wolves
        // are found without ticking.
        c.line("/arcana race " + p.getScoreboardName() + " set wolf");
        c.line("/arcana race " + p.getScoreboardName() + " alpha");
        List<DireWolf> wolves = p.level().getEntitiesOfClass(DireWolf.class, p.getBoundingBox().inflate(48));
        DireWolf alpha = wolves.stream().filter(DireWolf::alpha).findFirst().orElseThrow();
        assertTrue(wolves.size() > 1);
        // 1000 damage kills the alpha outright.
        alpha.hurt(p.damageSources().playerAttack(p), 1000F);
        Caster.tick(25);
        List<ItemEntity> drops = p.level().getEntitiesOfClass(ItemEntity.class, alpha.getBoundingBox().inflate(8),
                item -> item.getItem().is(RaceContent.item("alpha_heart")));
        // Exactly one heart must drop within 8 blocks of the alpha.
        assertEquals(1, drops.size());
        // The pack is discarded so it can't hunt players in later tests.
        wolves.forEach(DireWolf::discard);
    }
}
