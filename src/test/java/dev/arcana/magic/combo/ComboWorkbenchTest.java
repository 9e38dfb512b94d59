/*
 * Drives the spell-weaving bench the way a client would. `openBench` places a bench item and opens
 * its menu. `send` passes a Request straight to `ComboPackets.handle` for the open menu, then
 * returns the newest Reply the session has received. `fireballs` counts live `ArcanaFireball`
 * entities within 60 blocks of the caster. The first test walks the write refusals in order (no
 * open bench, then no materials) before a paid write, reads the written book and casts the combo.
 * The second test checks that QUOTE names the right refusal key for each bad step.
 */
package dev.arcana.magic.combo;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.network.MagicPackets.Action;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.magic.server.ArcanaFireball;
import dev.arcana.magic.server.MagicContent;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The spell-weaving bench writes a timeline of learned spells into a combo book, which is read and cast as one spell. */
class ComboWorkbenchTest {
    private final Caster caster = Caster.join();

    private void openBench() {
        // The bench is placed on top of this block, which is one below the player's feet and two
        // blocks north.
        BlockPos ground = caster.player.blockPosition().below().north().north();
        // The cleared box is 3 by 3 and two high, standing on the ground block. Flag 3 makes each
        // change notify neighbours and reach clients.
        BlockPos.betweenClosed(ground.offset(-1, 1, -1), ground.offset(1, 2, 1)).forEach(p -> // room, whoever stood here before
                caster.player.level().setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3));
        caster.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ComboWorkbench.ITEM));
        // Using the item on the top face of `ground` places the bench one block up, which is why
        // the bench position is `ground.above()`. The hand is then emptied so the next use of the
        // bench counts as using it without an item.
        ComboWorkbench.ITEM.useOn(new UseOnContext(caster.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground).add(0, 0.5, 0), Direction.UP, ground, false)));
        caster.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPos bench = ground.above();
        // Using the bench empty-handed opens its menu, which becomes the player's `containerMenu`.
        // `send` reads the container id from that menu, so requests fail with `bench_required`
        // until this has run.
        caster.player.level().getBlockState(bench).useWithoutItem(caster.player.level(), caster.player,
                new BlockHitResult(Vec3.atCenterOf(bench), Direction.UP, bench, false));
    }

    private ComboPackets.Reply write(ComboRecipe recipe) {
        return send(ComboPackets.Action.WRITE, recipe);
    }

    private ComboPackets.Reply send(ComboPackets.Action action, ComboRecipe recipe) {
        // The recipe travels as JSON made by the catalog's own Gson, the same text a client would
        // send.
        ComboPackets.handle(caster.player, new ComboPackets.Request(caster.player.containerMenu.containerId, 1,
                action, MagicCatalog.JSON.toJson(recipe)));
        // The session keeps every payload it was sent, so the last Reply is the answer to this
        // request. `get` throws if the handler sent no Reply at all.
        List<?> replies = caster.session.payloads().stream().filter(p -> p instanceof ComboPackets.Reply).toList();
        return (ComboPackets.Reply) replies.get(replies.size() - 1);
    }

    private int fireballs() {
        return caster.player.serverLevel().getEntities(caster.player, caster.player.getBoundingBox().inflate(60),
                e -> e instanceof ArcanaFireball).size();
    }

    @Test
    void twoFireballsWovenAtTheBenchAreWrittenIntoABookThatCastsThemBoth() {
        caster.learn("arcana:fireball");
        ComboRecipe recipe = new ComboRecipe("Twin", 200, List.of(
                new ComboRecipe.Step("arcana:fireball", 0, 10, 0, 0, "", false),
                new ComboRecipe.Step("arcana:fireball", 20, 10, 0, 0, "", false)));
        // The first write is made before any bench is open, so it must be refused for that reason
        // alone.
        assertTrue(write(recipe).json().contains("arcana.combo.bench_required"), "no bench open");
        openBench();
        Caster.tick(4);
        // With the bench open but no book, ink or crystals in the inventory, the next refusal is
        // for materials.
        assertTrue(write(recipe).json().contains("arcana.combo.needs_materials"), "no book, ink or crystals");
        Caster.tick(4);
        caster.player.getInventory().add(new ItemStack(Items.BOOK));
        caster.player.getInventory().add(new ItemStack(BuiltInRegistries.ITEM.get(MagicContent.id("arcane_ink"))));
        // Sixty-four crystals and thirty levels are given so that cost is not what stops the
        // write. The later asserts show that the book is consumed and some levels are spent.
        caster.player.getInventory().add(new ItemStack(BuiltInRegistries.ITEM.get(MagicContent.id("magicule_crystal")), 64));
        caster.player.giveExperienceLevels(30);
        assertTrue(write(recipe).json().contains(recipe.id()), "created");
        assertEquals(0, caster.player.getInventory().countItem(Items.BOOK));
        assertTrue(caster.player.experienceLevel < 30);

        // The written book is read through its `SpellBooks` id. After 81 ticks the combo's id is
        // among the profile's learned spells, so it can be cast like any spell.
        caster.request(Action.READ, SpellBooks.id(recipe.id()), 0);
        Caster.tick(81);
        assertTrue(caster.profile().spells.contains(recipe.id()));
        caster.cast(recipe.id());
        Caster.tick(15);
        // The two steps are set 20 ticks apart. After 15 ticks one fireball is alive, and after 31
        // ticks in all there are two.
        assertEquals(1, fireballs(), "the first step is released on its own");
        Caster.tick(16);
        assertEquals(2, fireballs(), "then the second, twenty ticks later");
    }

    @Test
    void aRecipeMustHoldLearnedPlainSpellsWithinTheTwoMinuteTimeline() {
        caster.learn("arcana:fireball");
        openBench();
        ComboRecipe.Step fireball = new ComboRecipe.Step("arcana:fireball", 0, 10, 0, 0, "", false);
        // Each entry pairs a refusal key with one bad step, and each bad step is placed after a
        // good fireball step. The three bad steps are: a spell the caster never learned, a combo
        // id used as a step, and a step set five ticks before `MAX_TIME`.
        java.util.Map<String, ComboRecipe.Step> refusals = java.util.Map.of(
                "arcana.combo.dependency_unlearned", new ComboRecipe.Step("arcana:healing", 0, 10, 0, 0, "", false),
                "arcana.combo.original_only", new ComboRecipe.Step("arcana:combo/x", 0, 10, 0, 0, "", false),
                "arcana.combo.timeline_range", new ComboRecipe.Step("arcana:fireball", ComboRecipe.MAX_TIME - 5, 10, 0, 0, "", false));
        // `Map.of` gives no iteration order, so each refusal is checked in its own QUOTE request,
        // with four ticks before each.
        refusals.forEach((key, step) -> {
            Caster.tick(4);
            assertTrue(send(ComboPackets.Action.QUOTE, new ComboRecipe("Bad", 200, List.of(fireball, step))).json().contains(key), key);
        });
        Caster.tick(4);
        // A recipe holding only the learned fireball gets a reply whose JSON has a "quote" key
        // instead of a refusal.
        assertTrue(send(ComboPackets.Action.QUOTE, new ComboRecipe("Good", 200, List.of(fireball))).json().contains("\"quote\""));
    }
}
