package dev.arcana.magic.arts.disguise;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.arcana.magic.arts.Casters;
import dev.arcana.magic.server.MagicServer;
import host.Game;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class DisguiseTest {
    // While Nameless is on, the player's shown and tab-list names are the scramble; letting go gives the name back.
    @Test
    void namelessMasksTheNameUntilReleased() {
        ServerPlayer p = Casters.join("Masked", -24800, Disguise.NAMELESS);
        MagicServer.INSTANCE.beginArtsSpell(p, Disguise.NAMELESS);
        Game.get().tick(20);
        assertEquals(Disguise.scrambled().getString(), p.getDisplayName().getString());
        assertEquals(Disguise.scrambled().getString(), p.getTabListDisplayName().getString());
        MagicServer.INSTANCE.beginArtsSpell(p, Disguise.NAMELESS);
        assertEquals("Masked", p.getDisplayName().getString());
    }
}
