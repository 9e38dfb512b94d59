package dev.arcana.magic.arts.unique;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.arcana.magic.arts.Casters;
import dev.arcana.magic.server.MagicServer;
import host.Game;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.enchantment.Enchantments;
import org.junit.jupiter.api.Test;

class GlintbloodTest {
    // Job: with Mending burned in, experience the bearer takes heals him first, two points to one health, and he keeps
    // the rest.
    @Test
    void mendingTurnsExperienceIntoHealth() {
        ServerPlayer p = Casters.join("Glinter", -44000, Glintblood.SPELL);
        Glintblood.store(p, List.of(new Glintblood.Held(Enchantments.MENDING, 1)));
        MagicServer.INSTANCE.beginArtsSpell(p, Glintblood.SPELL);
        Game.get().tick(20);
        p.setHealth(p.getMaxHealth() - 3);
        // Of the ten points, six heal the three missing health at two points each, and the bearer
        // keeps the other four.
        p.giveExperiencePoints(10);
        assertEquals(p.getMaxHealth(), p.getHealth());
        assertEquals(4, p.totalExperience);
    }
}
