package dev.arcana.magic.arts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import dev.arcana.ability.data.AbilityCatalog;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.data.MagicCatalog;
import host.Game;
import org.junit.jupiter.api.Test;

class ArtsCatalogTest {
    // Every Art is a catalog spell a player can learn: toggles as passives, active Arts through an
    // ability whose release reaches the Art's own handler.
    @Test
    void everyArtIsALearnableSpellWhoseAbilityReleasesIt() {
        // Called only for its side effect of starting the game, before the catalogs are read.
        Game.get();
        // One registered Art for each catalog entry, no more and no fewer.
        assertEquals(ArtsCatalog.all().size(), ArtsSpells.all().size());
        for (Art art : ArtsSpells.all()) {
            MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(art.id());
            assertNotNull(spell, art.id());
            assertEquals(art.isToggle() ? MagicCatalog.Kind.PASSIVE : MagicCatalog.Kind.ACTIVE, spell.kind(), art.id());
            if (art.isToggle()) continue;
            AbilityCatalog.Loaded ability = AbilityCatalog.INSTANCE.get(spell.ability());
            assertNotNull(ability, art.id());
            AbilityManager.INSTANCE.events().validate(ability.definition());
            // Exactly one action names the Art as its handler, so a release runs the Art once, not
            // twice or never.
            assertEquals(1, ability.definition().actions().stream().filter(a -> a.handler().equals(art.id())).count(), art.id());
        }
    }
}
