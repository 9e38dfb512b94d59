package dev.arcana.magic.arts.disguise;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.arcana.magic.arts.Casters;
import dev.arcana.magic.server.MagicServer;
import host.Game;
import java.util.List;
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

    // Job: Void Coat on tells every client the caster is coated (a player joining later too); letting go tells them
    // it is bare again.
    @Test
    void voidCoatIsShownToEveryClientUntilReleased() {
        // The watcher is joined before the coat goes on, so it should get both the on and the off.
        Game.Session watcher = Game.get().join("DrWatch");
        ServerPlayer p = Casters.join("DrCoat", -43000, Disguise.COAT);
        MagicServer.INSTANCE.beginArtsSpell(p, Disguise.COAT);
        Game.get().tick(20);
        assertEquals(List.of(true), coats(watcher, p));
        // A player joining after the coat is already on is told at once.
        assertEquals(List.of(true), coats(Game.get().join("DrLate"), p));
        MagicServer.INSTANCE.beginArtsSpell(p, Disguise.COAT);
        // The watcher's list grows by one false; the earlier true is kept.
        assertEquals(List.of(true, false), coats(watcher, p));
    }

    // The coat states a session was sent about p, in order.
    private static List<Boolean> coats(Game.Session s, ServerPlayer p) {
        // Only State payloads about p count; states about other players in the same session are
        // dropped.
        return s.payloads().stream().filter(x -> x instanceof DisguisePackets.State st && st.player().equals(p.getUUID()))
                .map(x -> ((DisguisePackets.State) x).coated()).toList();
    }
}
