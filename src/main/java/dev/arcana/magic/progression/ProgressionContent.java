/*
 * Registers and implements the progression items: one spell tome per rank except Primordial, three
 * mastery study items, plain materials and ruin charts, and lists them for a creative tab. A tome
 * holds its spell in the stack's stored data, and display code reads it through shownCatalog while
 * gameplay code always asks the server's catalog. Using a tome or a mastery item on the server
 * only syncs and sends the client a notice. Mastery points are applied by mastery and salvage,
 * which validate, check the per-spell study limit, spend one matching inventory item, and only
 * then write and save the profile.
 */
package dev.arcana.magic.progression;

import dev.arcana.magic.combo.ComboRecipe;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.eyes.HeavenEyes;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.rebirth.RebirthUnique;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.teach.SpellTeaching;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.ArgRefusal;
import dev.arcana.text.CatalogKeys;
import dev.arcana.text.Refusal;
import dev.arcana.text.client.ClientCatalog;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Progression items: ranked spell tomes, mastery books, materials and ruin charts. */

@EventBusSubscriber(modid = "arcana")
public final class ProgressionContent {
    /**
     * Mastery points per study grade, indexed in step with STUDY_ITEMS: grade 0 gives 500, grade 1
     * gives 1500, grade 2 gives 3000. Registration loops over MASTERY.length and indexes
     * STUDY_ITEMS with the same index, so both arrays must keep the same length.
     */
    public static final int[] MASTERY = {500, 1500, 3000};
    public static final String[] STUDY_ITEMS = {"mastery_notes", "mastery_tome", "mastery_codex"};
    /**
     * Each name becomes a Material item with the same id; only research_fragment reacts to use.
     */
    public static final String[] MATERIALS = {"research_fragment", "blank_scroll", "arcane_ink", "magicule_crystal",
            "charged_ward_core"};
    /**
     * Each name registers an item with the suffix _chart and is also the structure tag id that
     * chart searches for.
     */
    public static final String[] CHARTS = {"buried_archive", "drowned_library", "sealed_sanctum"};

    private ProgressionContent() {
    }

    /** The catalog used for display: the client's copy on the game client,
     *  otherwise the server's own. */
    static MagicCatalog.Data shownCatalog() {
        return gameClient() ? ClientCatalog.data() : MagicCatalog.INSTANCE.data();
    }

    /**
     * True only when the loader reports a client distribution; a null dist or a failed class
     * access yields false, so shared code falls back to the server catalog.
     */
    private static boolean gameClient() {
        // Outside a running game the loader environment may be unavailable.
        try {
            Dist dist = FMLEnvironment.dist;
            return dist != null && dist.isClient();
        } catch (LinkageError | RuntimeException outsideTheGame) {
            return false;
        }
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // Tome ids are built from the lowercased rank name with the root locale, so a rank named X
        // registers book_x regardless of the system language.
        event.register(Registries.ITEM, helper -> {
            // One tome item per rank except Primordial; the concrete spell
            // is read from the stack's stored data.
            for (MagicCatalog.Rank rank : MagicCatalog.Rank.values()) {
                if (rank != MagicCatalog.Rank.PRIMORDIAL) {
                    helper.register(MagicContent.id("book_" + rank.name().toLowerCase(Locale.ROOT)),
                            new RankedBook(rank));
                }
            }
            for (int i = 0; i < MASTERY.length; i++) {
                // The loop index becomes the book's grade, which later indexes MASTERY for its
                // tooltip and notice.
                helper.register(MagicContent.id(STUDY_ITEMS[i]), new MasteryBook(i));
            }
            for (String name : MATERIALS) {
                helper.register(MagicContent.id(name), new Material(name));
            }
            for (String name : CHARTS) {
                helper.register(MagicContent.id(name + "_chart"), new RuinChart(name));
            }
        });
    }

    /**
     * Adds entries in a fixed order: three items looked up by id, one tome stack per spell in the
     * server catalog, then study items, materials and charts, the charts using the same _chart
     * suffix as registration.
     */
    public static void creative(CreativeModeTab.Output output) {
        output.accept(BuiltInRegistries.ITEM.get(MagicContent.id("adventurers_guide")));
        output.accept(BuiltInRegistries.ITEM.get(MagicContent.id("spring_compass")));
        output.accept(BuiltInRegistries.ITEM.get(MagicContent.id("tome_primer")));
        // Rebirth-unique spells get no tome.
        for (MagicCatalog.Spell spell : MagicCatalog.INSTANCE.data().spells()) {
            if (!RebirthUnique.isUniqueSpell(spell.id())) {
                output.accept(SpellBooks.stack(spell));
            }
        }
        for (String item : STUDY_ITEMS) {
            output.accept(BuiltInRegistries.ITEM.get(MagicContent.id(item)));
        }
        for (String item : MATERIALS) {
            output.accept(BuiltInRegistries.ITEM.get(MagicContent.id(item)));
        }
        for (String item : CHARTS) {
            output.accept(BuiltInRegistries.ITEM.get(MagicContent.id(item + "_chart")));
        }
    }

    /** An expedition chart: turns into a map marking the nearest matching structure. */
    private static final class RuinChart extends Item {
        /**
         * Path of the structure tag, under the mod's namespace, that this chart searches for.
         */
        private final String destination;

        RuinChart(String destination) {
            super(new Properties().stacksTo(1));
            this.destination = destination;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
            lines.add(Component.translatable("item.arcana.ruin_chart.tip").withStyle(ChatFormatting.GRAY));
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack chart = player.getItemInHand(hand);
            if (player instanceof ServerPlayer server) {
                // Charts only work in the overworld; elsewhere the chart is kept and use fails.
                if (level.dimension() != Level.OVERWORLD) {
                    MagicServer.notice(server, "ERROR",
                            ArcanaText.tr("arcana.progression.chart.overworld_only"));
                    return InteractionResultHolder.fail(chart);
                }
                // Searches for the nearest structure in the destination tag around the player with
                // radius 64; false means structures already located are not skipped, so the same
                // ruin can be charted again.
                BlockPos target = server.serverLevel().findNearestMapStructure(
                        TagKey.create(Registries.STRUCTURE, MagicContent.id(destination)),
                        player.blockPosition(), 64, false);
                // No matching structure in range: the chart is kept and the player is told nothing
                // is nearby.
                if (target == null) {
                    MagicServer.notice(server, "INFO", ArcanaText.tr("arcana.progression.chart.none_nearby"));
                    return InteractionResultHolder.fail(chart);
                }
                // Creates a map centered on the target's X and Z at scale 2 with position
                // tracking, then fills in the biome preview and marks the target with a red X.
                ItemStack map = MapItem.create(level, target.getX(), target.getZ(), (byte) 2, true, true);
                MapItem.renderBiomePreviewMap(server.serverLevel(), map);
                MapItemSavedData.addTargetDecoration(map, target, "ruin", MapDecorationTypes.RED_X);
                // The map keeps the chart's display name.
                map.set(DataComponents.CUSTOM_NAME, chart.getHoverName());
                MagicServer.notice(server, "INFO", ArcanaText.tr("arcana.progression.chart.revealed"));
                // Succeeding with the map replaces the held chart, which stacks to one, so the
                // chart is used up.
                return InteractionResultHolder.success(map);
            }
            // Clients, and players that are not server players, get the held chart back with a
            // side-dependent success.
            return InteractionResultHolder.sidedSuccess(chart, level.isClientSide);
        }
    }

    /** A spell tome of one rank; the spell it teaches is stored on the stack. */
    public static final class RankedBook extends Item {
        /**
         * The one rank this tome item serves; the server refuses stored spells of any other rank.
         */
        private final MagicCatalog.Rank rank;

        public RankedBook(MagicCatalog.Rank rank) {
            super(new Properties().stacksTo(1).fireResistant());
            this.rank = rank;
        }

        @Override
        public boolean isFoil(ItemStack stack) {
            return true;
        }

        @Override
        public Component getName(ItemStack stack) {
            // The item name is just the rank, colored by rank; the specific spell appears only in
            // the tooltip.
            return ArcanaText.rank(rank).copy()
                    .withStyle(style -> style.withColor(SpellTypes.color(rank)));
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
            // Tooltip lookup goes through shownCatalog, so on the client it uses the synced client
            // catalog.
            MagicCatalog.Spell spell = SpellBooks.spell(shownCatalog(), SpellBooks.stored(stack));
            if (spell != null) {
                lines.add(ArcanaText.tr("item.arcana.spell_book.school", SpellTypes.ofText(spell))
                        .withStyle(ChatFormatting.GRAY));
                lines.add(ArcanaText.spell(spell));
                return;
            }
            // Unknown spell: fall back to the school and name stored on the stack.
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            lines.add(ArcanaText.tr("item.arcana.spell_book.school",
                    SpellTypes.text(tag.getString("arcana_school"))).withStyle(ChatFormatting.GRAY));
            lines.add(storedName(SpellBooks.stored(stack), tag.getString("arcana_spell_name")));
        }

        /** Non-tome ids and combinations show the stored name as is; other
         *  spells use their translation, falling back to the stored name. */
        private static Component storedName(String book, String name) {
            // Example: arcana:spell_book/arcana/combo/x becomes arcana:combo/x, since only the
            // first slash after the prefix turns into a colon.
            if (!book.startsWith("arcana:spell_book/")) {
                return ArcanaText.user(name);
            }
            String id = book.substring("arcana:spell_book/".length()).replaceFirst("/", ":");
            if (ComboRecipe.isCombo(id)) {
                return ArcanaText.user(name);
            }
            String key = CatalogKeys.spell(id, "name");
            // Percent signs are doubled so the stored name survives being used as a translation
            // fallback pattern.
            return ArcanaText.hooked(name, Component.translatableWithFallback(key, name.replace("%", "%%")));
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            String id = SpellBooks.stored(stack);
            if (player instanceof ServerPlayer server) {
                // Uses the server catalog rather than shownCatalog, so client-side data never
                // decides what is learned.
                MagicCatalog.Spell spell = SpellBooks.spell(MagicCatalog.INSTANCE.data(), id);
                if (spell == null || spell.rank() != rank) {
                    // The server's catalog decides, and the spell must match this book's rank.
                    return InteractionResultHolder.fail(stack);
                }
                // Discovery is recorded before the sync so the synced state already includes the
                // spell; the tome itself is not consumed here.
                SkillTraining.discover(server, "spell:" + spell.id());
                MagicServer.INSTANCE.sync(server, true);
                // The notice carries the stored tome id so the client knows which book was read.
                PacketDistributor.sendToPlayer(server, new MagicPackets.Notice("BOOK", id));
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
    }

    /** A mastery study item of one grade; using it notifies the client,
     *  and the book itself is spent by {@link #mastery}. */
    public static final class MasteryBook extends Item {
        private final int grade;

        MasteryBook(int grade) {
            // Study items stack to sixteen, unlike tomes and charts which stack to one.
            super(new Properties().stacksTo(16).fireResistant());
            this.grade = grade;
        }

        @Override
        public boolean isFoil(ItemStack stack) {
            return true;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
            // Shows the points this grade grants, taken from MASTERY by grade.
            lines.add(Component.translatable("item.arcana.mastery_book.tip",
                    ArcanaText.num(MASTERY[grade])));
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            if (player instanceof ServerPlayer server) {
                // Sends the grade as text; no item is consumed and no mastery changes until
                // mastery is called.
                MagicServer.INSTANCE.sync(server, true);
                PacketDistributor.sendToPlayer(server, new MagicPackets.Notice("MASTERY", String.valueOf(grade)));
            }
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
        }
    }

    /**
     * A stackable crafting or reward material; use only does something for research_fragment.
     */
    private static final class Material extends Item {
        private final String name;

        Material(String name) {
            super(new Properties().stacksTo(64));
            this.name = name;
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // Every other material passes, letting normal item handling continue.
            if (!name.equals("research_fragment")) {
                return InteractionResultHolder.pass(player.getItemInHand(hand));
            }
            if (player instanceof ServerPlayer server) {
                MagicProfile profile = MagicServer.INSTANCE.profile(server);
                // The insight returned by the reward is what the notice reports.
                int insight = HeavenEyes.rewardInsight(server, 1);
                // One fragment is spent per use, and the profile is saved afterwards.
                player.getItemInHand(hand).shrink(1);
                profile.save(server);
                MagicServer.notice(server, "LEARNED",
                        ArcanaText.tr("arcana.progression.research_fragment", ArcanaText.num(insight)));
                MagicServer.INSTANCE.sync(server, false);
            }
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
        }
    }

    /**
     * Applies a study item of the given grade to a learned spell, refusing through thrown refusals
     * rather than a return value.
     */
    public static void mastery(ServerPlayer player, String spell, int grade) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // Rejects grades outside 0 to 2, spells the player has not learned and spells missing from
        // the server catalog with the same choose refusal.
        if (grade < 0 || grade >= MASTERY.length || !profile.spells.contains(spell)
                || MagicCatalog.INSTANCE.spell(spell) == null) {
            throw ArgRefusal.of("arcana.progression.mastery.choose");
        }
        // Called before any mastery or item change, so a refusal here leaves inventory and profile
        // untouched.
        SpellTeaching.refuseShortcut(player, spell);
        MagicCatalog.Spell entry = MagicCatalog.INSTANCE.spell(spell);
        int limit = RankProgression.studyLimit(profile, entry);
        int old = profile.mastery.getOrDefault(spell, 0);
        // Gain is capped by the room left under the study limit, for example grade 1 with limit
        // 2000 and 1200 already gives 800.
        int gain = Math.min(MASTERY[grade], limit - old);
        if (gain <= 0) {
            // 10000 acts as the overall cap: a limit or current value of 10000 or more reports
            // full mastery, anything lower reports the rank cap.
            throw old < 10000 && limit < 10000
                    ? Refusal.of("arcana.progression.mastery.rank_capped",
                            ArcanaText.spell(entry), ArcanaText.num(limit), ArcanaText.rank(entry.rank()))
                    : Refusal.of("arcana.progression.mastery.full");
        }
        // Only a successful reading spends the reading material.
        if (!consume(player, STUDY_ITEMS[grade])) {
            // No matching study item anywhere in the inventory: nothing has changed yet, so the
            // refusal is safe to throw.
            throw Refusal.of("arcana.progression.mastery.keep_book");
        }
        // Written only after the item was spent, so a failed consume never grants points.
        profile.mastery.put(spell, old + gain);
        profile.save(player);
        // When the new total reaches a limit below 10000, the message also names the limit and
        // rank.
        MagicServer.notice(player, "LEARNED", old + gain >= limit && limit < 10000
                ? ArcanaText.tr("arcana.progression.mastery.gained_rank_capped",
                        ArcanaText.spell(entry), ArcanaText.num(gain),
                        ArcanaText.num(limit), ArcanaText.rank(entry.rank()))
                : ArcanaText.tr("arcana.progression.mastery.gained", ArcanaText.spell(entry), ArcanaText.num(gain)));
    }

    /**
     * Scans inventory slots from index 0 and removes one item from the first stack of the expected
     * item; returns false with nothing changed if no slot matches.
     */
    public static boolean consume(ServerPlayer player, String item) {
        Item expected = BuiltInRegistries.ITEM.get(MagicContent.id(item));
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(expected)) {
                stack.shrink(1);
                player.getInventory().setChanged();
                return true;
            }
        }
        return false;
    }

    /** Mastery gained from a duplicate tome: 500 per rank step, fixed by
     *  rank, never past the overall cap. */
    public static int duplicateMastery(MagicCatalog.Spell spell, int current) {
        // Without a per-spell limit, the overall cap of 10000 is the only bound.
        return duplicateMastery(spell, current, 10000);
    }

    /** As {@link #duplicateMastery(MagicCatalog.Spell, int)}, but never
     *  past the given per-spell limit: a duplicate of a spell already at
     *  its limit teaches nothing (see {@link #salvage}). */
    public static int duplicateMastery(MagicCatalog.Spell spell, int current, int limit) {
        // Rank ordinal 2 yields up to 1500; with current 9000 and limit 12000 the room is
        // min(12000, 10000) minus 9000, so 1000 is granted. A current value above the limit gives
        // 0 rather than a negative gain.
        return Math.min(500 * (1 + spell.rank().ordinal()),
                Math.max(0, Math.min(limit, 10000) - current));
    }

    /**
     * Converts one duplicate tome of a learned spell into mastery, refusing through thrown
     * refusals.
     */
    public static void salvage(ServerPlayer player, String book) {
        // Combination books cannot be salvaged.
        if (book.startsWith("arcana:spell_book/arcana/combo/")) {
            throw Refusal.of("arcana.progression.duplicate.combo");
        }
        // Both the tome entry and its spell must exist in the server catalog, and the spell must
        // be learned.
        MagicCatalog.Tome tome = MagicCatalog.INSTANCE.tome(book);
        MagicCatalog.Spell spell = SpellBooks.spell(MagicCatalog.INSTANCE.data(), book);
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        if (tome == null || spell == null || !profile.spells.contains(spell.id())) {
            throw Refusal.of("arcana.progression.duplicate.not_learned");
        }
        // Checked before any gain is computed or item removed, so a refusal leaves everything as
        // it was.
        SpellTeaching.refuseShortcut(player, spell.id());
        int limit = RankProgression.studyLimit(profile, spell);
        int old = profile.mastery.getOrDefault(spell.id(), 0);
        // Uses the rank-based duplicate amount, capped by this player's study limit for the spell.
        int gain = duplicateMastery(spell, old, limit);
        if (gain <= 0) {
            throw old < 10000 && limit < 10000
                    ? Refusal.of("arcana.progression.duplicate.rank_capped",
                            ArcanaText.spell(spell), ArcanaText.num(limit), ArcanaText.rank(spell.rank()))
                    : Refusal.of("arcana.progression.duplicate.full");
        }
        // Only the matching duplicate itself is consumed, and only after it
        // actually yields mastery.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            // Only the first slot whose stack matches this tome is used; one copy is removed there
            // before the new mastery is stored and saved.
            if (SpellBooks.matches(player.getInventory().getItem(i), tome)) {
                player.getInventory().getItem(i).shrink(1);
                player.getInventory().setChanged();
                profile.mastery.put(spell.id(), old + gain);
                profile.save(player);
                MagicServer.notice(player, "LEARNED", old + gain >= limit && limit < 10000
                        ? ArcanaText.tr("arcana.progression.duplicate.gained_rank_capped",
                                ArcanaText.spell(spell), ArcanaText.num(gain),
                                ArcanaText.num(limit), ArcanaText.rank(spell.rank()))
                        : ArcanaText.tr("arcana.progression.duplicate.gained", ArcanaText.spell(spell), ArcanaText.num(gain)));
                return;
            }
        }
        // Reached only when no slot holds a matching tome, so the profile and inventory are
        // unchanged.
        throw Refusal.of("arcana.progression.duplicate.keep_book");
    }
}
