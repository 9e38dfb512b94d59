/*
 * Picks the first summon spell in the catalog that has a book, gives the caster that book and
 * marks its creature as defeated. The caster then reads the book twice through READ requests.
 * Without ingots the first read is refused with the one-ingot key. With two ingots the second read
 * binds the spell within 81 ticks and takes exactly one ingot.
 */
package dev.arcana.magic.ores;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.network.MagicPackets.Action;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.magic.server.MagicContent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Binding a summon spell from its book costs a wraithsilver ingot, refused up front when the ingot is missing. */
class OreCostsTest {
    private final Caster caster = Caster.join();

    @Test
    void aSummonBookIsBoundOnlyForAWraithsilverIngot() {
        MagicCatalog.Spell summon = MagicCatalog.INSTANCE.data().spells().stream()
                .filter(s -> s.kind() == MagicCatalog.Kind.SUMMON && !SpellBooks.stack(s).isEmpty()).findFirst().orElseThrow();
        Item ingot = BuiltInRegistries.ITEM.get(MagicContent.id("wraithsilver_ingot"));
        caster.profile().defeatedMobs.add(summon.summon().entity()); // a summon's book asks for its creature beaten first
        caster.player.getInventory().add(SpellBooks.stack(summon));
        caster.request(Action.READ, SpellBooks.id(summon.id()), 0);
        assertEquals("arcana.ore_cost.missing.summon.one", caster.refusal());
        Caster.tick(1);
        // Two ingots go in so that the count of one left afterwards proves a single ingot was
        // spent.
        caster.player.getInventory().add(new ItemStack(ingot, 2));
        caster.request(Action.READ, SpellBooks.id(summon.id()), 0);
        Caster.tick(81);
        assertTrue(caster.profile().spells.contains(summon.id()));
        assertEquals(1, caster.player.getInventory().countItem(ingot));
    }
}
