/*
 * Checks Gravity Anchor across dimensions. `sendToSpace` has a fresh caster run the dimension
 * command naming the player, then waits two ticks for the move. The mage is refused in the normal
 * world, then sent to space with a second player. On a stone floor the first cast plants one
 * anchor and the second grows it to size 2. The anchor's position, read back from the debug text,
 * can be broken by its caster but not by the other player, after which none are held.
 */
package dev.arcana.magic.cosmos.gravity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class GravityAnchorTest {
    private static void sendToSpace(Caster who) {
        Caster.join().line("/arcana dimension space " + who.player.getScoreboardName());
        Caster.tick(2);
    }

    // Job: Gravity Anchor is refused where gravity is whole; in space it plants an anchor on the aimed ground, a second
    // cast at it grows its field, nobody else may break it, and broken by its caster it collapses.
    @Test
    void anchorIsPlantedGrownAndKeptByItsCaster() {
        Caster mage = Caster.join().learn("arcana:gravity_anchor").look(40);
        mage.cast("arcana:gravity_anchor");
        // Before the move the mage stands in the normal world, where the cast is refused with the
        // `whole_gravity` key.
        assertEquals("arcana.gravity_anchor.refusal.whole_gravity", mage.refusal());
        Caster thief = Caster.join();
        sendToSpace(mage);
        sendToSpace(thief);
        BlockPos feet = mage.player.blockPosition();
        // The stone floor lies one below the feet, 7 wide in x and from 1 north to 8 south. It
        // gives the cast, aimed 40 down, ground to land on in space.
        for (BlockPos pos : BlockPos.betweenClosed(feet.offset(-3, -1, -1), feet.offset(3, -1, 8))) {
            mage.player.level().setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        // The mage is put back on the centre of the starting block so the aim falls on the laid
        // floor.
        mage.player.teleportTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
        mage.cast("arcana:gravity_anchor");
        Caster.tick(30);
        List<?> anchors = (List<?>) GravityAnchor.debug(mage.player).get("anchors");
        assertEquals(1, anchors.size());
        mage.cast("arcana:gravity_anchor");
        Caster.tick(30);
        // The debug entry is text whose last words give the field size. After the second cast it
        // must end in "size 2".
        String anchor = (String) ((List<?>) GravityAnchor.debug(mage.player).get("anchors")).getFirst();
        assertTrue(anchor.endsWith("size 2"));
        // Words 1 to 3 of the entry are the anchor's x, y and z. For example, "anchor 10 64 -5
        // size 2" gives `BlockPos(10, 64, -5)`.
        String[] at = anchor.split(" ");
        BlockPos pos = new BlockPos(Integer.parseInt(at[1]), Integer.parseInt(at[2]), Integer.parseInt(at[3]));
        // `destroyBlock` returns false when the break is refused, so the other player cannot
        // remove the anchor.
        assertFalse(thief.player.gameMode.destroyBlock(pos));
        assertTrue(mage.player.gameMode.destroyBlock(pos));
        assertEquals(0, GravityAnchor.debug(mage.player).get("held"));
    }
}
