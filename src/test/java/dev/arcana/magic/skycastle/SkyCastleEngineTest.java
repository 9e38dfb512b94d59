/*
 * Builds an engine room by hand. A sentinel block under the centre is configured with a bounding
 * box and the engine room kind. The console is then placed at the engine's console offset, mapped
 * through the sentinel. Two console uses follow, the second while sneaking: the first must show
 * the quote message, and the second must record the ascension and its capacity cost in the
 * caster's profile.
 */
package dev.arcana.magic.skycastle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.network.MagicPackets.Action;
import dev.arcana.magic.server.Mage;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.Test;

class SkyCastleEngineTest {
    // Job: a right click on the console of a sky castle's engine room quotes the selected spell's ascension; sneaking
    // and clicking again within the window buys it with maximum magicule capacity.
    @Test
    void theEngineConsoleQuotesAndSellsTheSelectedSpellsAscension() {
        Caster c = Caster.join().learn("arcana:ore_ping");
        // Assigning the spell to slot 0 makes it the selected spell the console quotes.
        c.request(Action.ASSIGN, "arcana:ore_ping", 0);
        ServerLevel level = c.player.serverLevel();
        // The centre is one block below and one block north of the player.
        BlockPos center = c.player.blockPosition().offset(0, -1, -1);
        level.setBlock(center.below(), SkyCastleSentinel.BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
        SkyCastleSentinel controller = (SkyCastleSentinel) level.getBlockEntity(center.below());
        // The room runs 8 blocks out on each horizontal side of the centre, from one block below
        // it to 8 above.
        BoundingBox room = new BoundingBox(center.getX() - 8, center.getY() - 1, center.getZ() - 8,
                center.getX() + 8, center.getY() + 8, center.getZ() + 8);
        controller.configureRoom(3, 1L, "engine", center, room, Rotation.NONE);
        // Maps the console's room-local offset through the sentinel, so the console follows the
        // room's placement.
        BlockPos console = controller.local(SkyCastleEngine.CONSOLE.getX(), SkyCastleEngine.CONSOLE.getY(), SkyCastleEngine.CONSOLE.getZ());
        SkyCastleEngine.place(level, console, Rotation.NONE, room);

        c.session.useOn(console, Direction.UP);
        Caster.tick(1);
        // The last component the session received must carry the preview key.
        assertEquals("arcana.sky_castle.engine.preview", Mage.key(c.session.components().getLast()));
        // Sneaking on the second use, inside the window, turns the quote into a purchase.
        c.player.setShiftKeyDown(true);
        c.session.useOn(console, Direction.UP);
        Caster.tick(1);
        assertEquals(1, c.profile().ascensions.get("arcana:ore_ping"));
        // Capacity spent must equal the engine's cost for the spell's rank at ascension 1.
        assertEquals(SkyCastleEngine.cost(MagicCatalog.INSTANCE.spell("arcana:ore_ping").rank(), 1), c.profile().growth.capacitySpent);
    }
}
