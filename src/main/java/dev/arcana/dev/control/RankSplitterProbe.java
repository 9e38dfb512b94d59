/*
 * Two development-world probes drive real server code against a live player and stop at the first
 * broken expectation with an AssertionError; otherwise they return a map listing every passed
 * check. rankAdvancements revokes all rank advancements, resets the player's profile and walks
 * rank purchases, asserting that exactly the attained chain of advancements is granted and can be
 * recovered. run clears an area, places and breaks the splitter bench in four facings, then drives
 * a SplitterMenu through rejections, a split, a re-split, closing and a broken bench, and finally
 * checks server-side under-rank spell use. Both methods share the same world guard and the private
 * check helper, and both change the live profile before saving and syncing it.
 */
package dev.arcana.dev.control;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.ExplorationAchievements;
import dev.arcana.magic.progression.RankProgression;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.magic.rebirth.RebirthUnique;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.splitter.SplitterBlock;
import dev.arcana.magic.splitter.SplitterContent;
import dev.arcana.magic.splitter.SplitterMenu;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Development-world behavior test for Rank advancements, splitter bench lifetime, one-for-two
 * rules, XP/ink costs, output-jam protection and server-side under-rank spell use.
 */
public final class RankSplitterProbe {
    /**
     * Holds only static probes, so it is never instantiated.
     */
    private RankSplitterProbe() {
    }

    public static Map<String, Object> rankAdvancements(ServerPlayer player) {
        // Runs only when the arcana.dev system property is true and the world name starts with
        // arcana_test_, because the probe overwrites the player's profile, advancements and
        // inventory.
        if (player == null || !Boolean.getBoolean("arcana.dev")
                || !player.server.getWorldData().getLevelName().startsWith("arcana_test_")) {
            throw new IllegalStateException("Use an isolated development test world.");
        }
        ArrayList<String> checks = new ArrayList<>();
        // Advancement ids are built from lowercase rank names in enum order, so index i of
        // advancements always matches the rank with ordinal i.
        MagicCatalog.Rank[] ranks = MagicCatalog.Rank.values();
        var advancements = new ArrayList<net.minecraft.advancements.AdvancementHolder>();
        for (MagicCatalog.Rank rank : ranks) {
            var id = ResourceLocation.fromNamespaceAndPath("arcana",
                "journey/rank_" + rank.name().toLowerCase(java.util.Locale.ROOT));
            var advancement = player.server.getAdvancements().get(id);
            // A missing advancement makes check throw before revoke, so revoke never receives
            // null.
            check(advancement != null, "Registered advancement for " + rank.label(), checks);
            advancements.add(advancement);
            // Revoking the discovered criterion resets each rank advancement so that later checks
            // see only credit granted by this run.
            player.getAdvancements().revoke(advancement, "discovered");
        }

        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // Beginner with a large EP floor but zero Insight, so the checks below separate what EP
        // alone can award from what purchases award.
        profile.rank = MagicCatalog.Rank.BEGINNER;
        profile.growth.epFloor = 100000;
        profile.knowledge = 0;
        ExplorationAchievements.awardRanks(player, profile.rank);
        check(player.getAdvancements().getOrStartProgress(advancements.getFirst()).isDone(),
            "Beginner awards without a purchase", checks);
        for (int i = 1; i < ranks.length; i++) {
            check(!player.getAdvancements().getOrStartProgress(advancements.get(i)).isDone(),
                "EP alone does not award " + ranks[i].label(), checks);
        }
        // The probe treats an IllegalStateException as the refusal; with zero Insight the
        // Intermediate purchase is expected to throw.
        boolean refused = false;
        try {
            RankProgression.purchase(player, MagicCatalog.Rank.INTERMEDIATE.name());
        } catch (IllegalStateException expected) {
            refused = true;
        }
        check(refused && !player.getAdvancements().getOrStartProgress(advancements.get(1)).isDone(),
            "Rejected purchase awards no advancement", checks);

        // Enough Insight to buy every rank through God; experience is captured before any purchase
        // for the final no-XP check.
        profile.knowledge = 200000;
        int experience = player.totalExperience;
        int god = MagicCatalog.Rank.GOD.ordinal();
        for (int i = 1; i <= god; i++) {
            RankProgression.purchase(player, ranks[i].name());
            for (int j = 0; j < ranks.length; j++) {
                // Relational operators bind tighter than ==, so this compares isDone with j <= i;
                // after buying index 2, advancements 0 to 2 must be done and all higher ones not
                // done.
                check(player.getAdvancements().getOrStartProgress(advancements.get(j)).isDone() == j <= i,
                    "Purchase " + ranks[i].label() + " awards exactly the attained rank chain", checks);
            }
        }

        // Beginner and the fourth rank advancement are revoked to simulate lost credit, which
        // awardRanks must restore for a God profile.
        player.getAdvancements().revoke(advancements.getFirst(), "discovered");
        player.getAdvancements().revoke(advancements.get(3), "discovered");
        ExplorationAchievements.awardRanks(player, profile.rank);
        for (int i = 0; i <= god; i++) {
            check(player.getAdvancements().getOrStartProgress(advancements.get(i)).isDone(),
                "Existing ranks recover missing advancement credit", checks);
        }
        boolean primordialRefused = false;
        try {
            RankProgression.purchase(player, MagicCatalog.Rank.PRIMORDIAL.name());
        } catch (IllegalStateException expected) {
            primordialRefused = true;
        }
        // The refused purchase must also leave the profile at God, so a failed Primordial attempt
        // changes nothing.
        check(primordialRefused && profile.rank == MagicCatalog.Rank.GOD,
            "Primordial is refused without its EP and Transcendences", checks);
        int insight = profile.knowledge;
        ExplorationAchievements.awardRanks(player, profile.rank);
        // Because experience was read before the purchase loop, this also asserts that the
        // purchases left totalExperience unchanged.
        check(player.totalExperience == experience && profile.knowledge == insight,
            "Advancement recovery gives no repeat XP or Insight", checks);
        // Saving and syncing make the changed rank and Insight persist and reach the client.
        profile.save(player);
        MagicServer.INSTANCE.sync(player, true);
        // The passed count always equals the list size, since any failed check throws before this
        // point.
        return Map.of(
            "passed", checks.size(),
            "checks", checks,
            "rank", profile.rank.name(),
            "advancements", advancements.stream().map(a -> a.id().toString()).toList());
    }

    public static Map<String, Object> run(ServerPlayer player) {
        if (player == null || !Boolean.getBoolean("arcana.dev")
                || !player.server.getWorldData().getLevelName().startsWith("arcana_test_")) {
            throw new IllegalStateException("Use an isolated development test world.");
        }
        ArrayList<String> checks = new ArrayList<>();
        ServerLevel level = player.serverLevel();
        // The box extends 12 blocks around the bench position so that it covers every drop from
        // the bench tests.
        BlockPos origin = new BlockPos(4, 96, 0);
        AABB box = new AABB(origin).inflate(12.0);
        // Survival mode makes breaks drop items, and clearing the inventory lets the emptiness and
        // book-count checks below rely on nothing left from earlier play.
        player.closeContainer();
        player.getInventory().clearContent();
        player.setGameMode(GameType.SURVIVAL);
        player.teleportTo(2.5, 96.0, 0.5);
        player.setYRot(0.0f);
        // Lays a stone floor at y 95 with five air layers above across x -2 to 10 and z -5 to 5,
        // so both halves always have ground and free space whatever the facing.
        for (int x = -2; x <= 10; x++) {
            for (int z = -5; z <= 5; z++) {
                level.setBlock(new BlockPos(x, 95, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                for (int y = 96; y <= 100; y++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        clearDrops(level, box);

        for (Direction facing : java.util.List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)) {
            // The player is turned to face the opposite of each tested direction before placing.
            player.setYRot(facing.getOpposite().toYRot());
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SplitterContent.ITEM));
            BlockPos floor = origin.below();
            // The hit targets the top face of the block below origin, so the bench is placed at
            // origin.
            BlockHitResult hit = new BlockHitResult(
                Vec3.atCenterOf(floor).add(0.0, 0.5, 0.0), Direction.UP, floor, false);
            InteractionResult result = SplitterContent.ITEM.useOn(new UseOnContext(
                player, InteractionHand.MAIN_HAND, hit));
            check(result.consumesAction() && SplitterBlock.complete(level, origin),
                "Place both halves facing " + facing, checks);
            check(player.getMainHandItem().isEmpty(), "Placement consumes exactly one bench", checks);
            BlockState state = level.getBlockState(origin);
            // The partner position comes from the placed state itself, so it follows whichever
            // facing was used.
            BlockPos other = origin.relative(SplitterBlock.otherDirection(state));
            // The first pass breaks the partner half; the second rebuilds both halves by hand and
            // breaks the origin half instead.
            for (boolean right : new boolean[] {true, false}) {
                if (!right) {
                    // Only the second write uses UPDATE_ALL, so neighbour updates fire once both
                    // halves exist.
                    level.setBlock(origin, state, Block.UPDATE_CLIENTS);
                    level.setBlock(other, state.setValue(SplitterBlock.RIGHT, true), Block.UPDATE_ALL);
                }
                player.gameMode.destroyBlock(right ? other : origin);
                check(level.getBlockState(origin).isAir() && level.getBlockState(other).isAir(),
                    "Breaking either half removes its partner", checks);
                // Counts are summed across all dropped stacks, so two entities of one item or one
                // stack of two both fail.
                check(level.getEntitiesOfClass(ItemEntity.class, box).stream()
                    .filter(e -> e.getItem().is(SplitterContent.ITEM))
                    .mapToInt(e -> e.getItem().getCount()).sum() == 1,
                    "Exactly one bench drops from either half", checks);
                clearDrops(level, box);
            }
            // In creative mode the same two-half bench is rebuilt and broken, and no item entity
            // may appear at all.
            player.setGameMode(GameType.CREATIVE);
            level.setBlock(origin, state, Block.UPDATE_CLIENTS);
            level.setBlock(other, state.setValue(SplitterBlock.RIGHT, true), Block.UPDATE_ALL);
            player.gameMode.destroyBlock(other);
            check(level.getEntitiesOfClass(ItemEntity.class, box).isEmpty(),
                "Creative break gives no bench drop", checks);
            player.setGameMode(GameType.SURVIVAL);
        }

        BlockState state = SplitterContent.BLOCK.defaultBlockState();
        level.setBlock(origin, state, Block.UPDATE_CLIENTS);
        level.setBlock(origin.east(), state.setValue(SplitterBlock.RIGHT, true), Block.UPDATE_ALL);
        MagicCatalog.Data catalog = MagicCatalog.INSTANCE.data();
        // The source is the first King-rank spell that is not a rebirth-unique spell; orElseThrow
        // aborts the probe if the catalog has none.
        MagicCatalog.Spell source = catalog.spells().stream()
            .filter(s -> s.rank() == MagicCatalog.Rank.KING && !RebirthUnique.isUniqueSpell(s.id()))
            .findFirst().orElseThrow();
        // This test treats slot 0 as the input book, slot 1 as ink and slots 2 and 3 as outputs.
        SplitterMenu menu = new SplitterMenu(1, player.getInventory(),
            ContainerLevelAccess.create(level, origin));
        menu.getSlot(0).set(SpellBooks.stack(source));
        check(menu.stillValid(player), "Nearby complete bench accepts interaction", checks);

        var ink = BuiltInRegistries.ITEM.get(MagicContent.id("arcane_ink"));
        // giveExperienceLevels with the difference sets the level to exactly 20 whatever it was
        // before.
        player.giveExperienceLevels(20 - player.experienceLevel);
        check(!menu.clickMenuButton(player, 0) && player.experienceLevel == 20
            && !menu.input().isEmpty(), "Missing ink rejects without spending XP or the book", checks);
        menu.getSlot(1).set(new ItemStack(ink, 2));
        player.giveExperienceLevels(3 - player.experienceLevel);
        check(!menu.clickMenuButton(player, 0) && menu.getSlot(1).getItem().getCount() == 2
            && !menu.input().isEmpty(), "Insufficient XP rejects without spending ink or the book", checks);

        player.giveExperienceLevels(20 - player.experienceLevel);
        // Seeding the player's random makes the split's random outcome repeat between runs, and
        // the bonus-book check depends on it.
        player.getRandom().setSeed(4096L);
        check(menu.clickMenuButton(player, 0), "Real server menu splits a King book", checks);
        check(menu.getSlot(0).getItem().isEmpty(), "Split consumes the original book", checks);
        // Level 20 falls to 16 and ink 2 to 1 for the King split.
        check(player.experienceLevel == 16 && menu.getSlot(1).getItem().getCount() == 1,
            "King split consumes four XP levels and exactly one ink", checks);
        // Copies keep the produced books intact when the output slots are cleared later.
        java.util.List<ItemStack> outputs = java.util.List.of(menu.getSlot(2).getItem().copy(),
            menu.getSlot(3).getItem().copy());
        check(!outputs.getFirst().isEmpty(), "At least one book produced", checks);
        check(!outputs.get(1).isEmpty(), "Bonus second book costs no additional XP or ink", checks);
        for (ItemStack output : outputs) {
            if (!output.isEmpty()) {
                check(SpellBooks.spell(catalog, SpellBooks.stored(output)).rank() == MagicCatalog.Rank.SAINT,
                    "Real output is the next lower rank", checks);
            }
        }
        // With the input now empty, a second button press must fail.
        check(!menu.clickMenuButton(player, 0), "Repeated packet cannot duplicate outputs", checks);

        // The input is restored while both outputs stay full, so the split must refuse and keep
        // the book.
        menu.getSlot(0).set(SpellBooks.stack(source));
        check(!menu.clickMenuButton(player, 0) && !menu.getSlot(0).getItem().isEmpty(),
            "Occupied outputs reject without consuming input", checks);
        menu.getSlot(0).set(ItemStack.EMPTY);
        menu.getSlot(2).set(ItemStack.EMPTY);
        menu.getSlot(3).set(ItemStack.EMPTY);
        // The first Saint output becomes the new input, with the one remaining ink.
        menu.getSlot(0).set(outputs.getFirst());
        check(menu.clickMenuButton(player, 0), "A split book can be split again", checks);
        // Level 16 falls to 13 and the last ink is used, so the Saint split costs three levels.
        check(player.experienceLevel == 13 && menu.getSlot(1).getItem().isEmpty(),
            "Second split pays its own lower-rank XP and ink cost", checks);
        // Books still in the four bench slots are counted before closing; removed should return
        // each of them to the inventory.
        long before = menu.slots.subList(0, 4).stream().filter(s -> !s.getItem().isEmpty()).count();
        menu.removed(player);
        check(player.getInventory().items.stream()
            .filter(s -> SpellBooks.spell(catalog, SpellBooks.stored(s)) != null).count() == before,
            "Closing returns all books to the player", checks);

        // A second menu is bound to the same bench; breaking the east half without drops makes the
        // bench incomplete before the click.
        SplitterMenu invalid = new SplitterMenu(2, player.getInventory(),
            ContainerLevelAccess.create(level, origin));
        invalid.getSlot(0).set(SpellBooks.stack(source));
        invalid.getSlot(1).set(new ItemStack(ink));
        level.destroyBlock(origin.east(), false);
        check(!invalid.clickMenuButton(player, 0) && !invalid.getSlot(0).getItem().isEmpty(),
            "Broken bench cannot process or consume a book", checks);
        invalid.removed(player);
        // Discards any item entities left by the break and by closing the menu.
        clearDrops(level, box);

        // Rebuilds the bench for the staged manual test at the end.
        level.setBlock(origin, state, Block.UPDATE_CLIENTS);
        level.setBlock(origin.east(), state.setValue(SplitterBlock.RIGHT, true), Block.UPDATE_ALL);
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // A Beginner who has learned shadow flight with no mastery or ascension is expected to be
        // refused by require.
        profile.rank = MagicCatalog.Rank.BEGINNER;
        profile.growth.epFloor = 5000;
        profile.knowledge = 2000;
        profile.spells.add("arcana:shadow_flight");
        profile.mastery.remove("arcana:shadow_flight");
        profile.ascensions.remove("arcana:shadow_flight");
        boolean refused = false;
        try {
            RankProgression.require(player, "arcana:shadow_flight");
        } catch (IllegalStateException expected) {
            refused = true;
        }
        check(refused, "Server rejects under-rank flight", checks);
        // Each require below passes simply by not throwing; check(true) only records the message.
        profile.mastery.put("arcana:shadow_flight", 10_000);
        RankProgression.require(player, "arcana:shadow_flight");
        check(true, "Full mastery permits the same under-rank spell", checks);
        profile.mastery.put("arcana:shadow_flight", 0);
        // Ascension 1 and 2 are the Master and Maximum tiers named in the messages.
        profile.ascensions.put("arcana:shadow_flight", 1);
        RankProgression.require(player, "arcana:shadow_flight");
        check(true, "Master permits the same under-rank spell", checks);
        profile.ascensions.put("arcana:shadow_flight", 2);
        RankProgression.require(player, "arcana:shadow_flight");
        check(true, "Maximum permits the same under-rank spell", checks);
        // Leaves the spell slotted with zero mastery and no ascension, which is the state the
        // first require refused.
        profile.ascensions.remove("arcana:shadow_flight");
        profile.slots[0] = "arcana:shadow_flight";
        profile.save(player);
        MagicServer.INSTANCE.sync(player, true);

        // Stages a King book and four ink in a cleared inventory, with the player south of the
        // bench and facing it.
        player.getInventory().clearContent();
        player.getInventory().add(SpellBooks.stack(source));
        player.getInventory().add(new ItemStack(ink, 4));
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        player.teleportTo(4.5, 96.0, -3.5);
        player.setYRot(0.0f);
        player.setXRot(12.0f);
        // ep is taken from profile.existence() rather than from the EP floor set above.
        return Map.of("passed", checks.size(), "checks", checks,
            "bench", java.util.List.of(4, 96, 0), "rank", profile.rank.name(),
            "ep", profile.existence(), "insight", profile.knowledge);
    }

    /**
     * Discards every item entity inside the box, so later drop counts see only new drops.
     */
    private static void clearDrops(ServerLevel level, AABB box) {
        level.getEntitiesOfClass(ItemEntity.class, box).forEach(net.minecraft.world.entity.Entity::discard);
    }

    /**
     * Throws at the first failure so that later checks never run on a broken state; each passing
     * message is appended in order.
     */
    private static void check(boolean passed, String message, ArrayList<String> results) {
        if (!passed) throw new AssertionError(message);
        results.add(message);
    }
}
