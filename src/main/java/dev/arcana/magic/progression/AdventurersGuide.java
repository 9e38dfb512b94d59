/*
 * Defines the adventurer's guide item, gathers its page texts from the English language keys when
 * the class loads, and offers the title, subtitle and pages as translatable components. Using the
 * item on the server syncs the player's magic profile and sends a notice that opens the book. give
 * awards a fixed set of recipes on every call and hands out the guide item at most once per
 * profile.
 */
package dev.arcana.magic.progression;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The adventurer's guide. Its pages are read from the English language keys and shown
 * through translatable components with the English text as fallback.
 */
@EventBusSubscriber(modid = "arcana")
public final class AdventurersGuide extends Item {
    /** Every page the English language file holds, in reading order (at most 200). */
    public static final List<String> PAGES = englishPages();

    public static final String ID = "arcana:adventurers_guide";
    /**
     * Relies on PAGES being declared above, since static fields initialise in order and this
     * catalog entry captures the already built page list.
     */
    public static final MagicCatalog.Tome CONTENT = new MagicCatalog.Tome(
            ID, english("arcana.guide.adventurers_guide.title"),
            english("arcana.guide.adventurers_guide.subtitle"), ID, PAGES,
            List.of(), List.of(), 0, 0, 0, 1, List.of());
    /**
     * A compile-time String constant, so englishPages can use it during the PAGES initialiser even
     * though this declaration comes later.
     */
    public static final String KEY = "arcana.guide.adventurers_guide";

    /** The key of page {@code index}. */
    public static String pageKey(int index) {
        // Page keys are 1-based. Index 0 gives "arcana.guide.adventurers_guide.page.1".
        return KEY + ".page." + (index + 1);
    }

    /** The guide title in the current language. */
    public static Component titleText() {
        return keyed(KEY + ".title", CONTENT.name());
    }

    /** The guide subtitle in the current language. */
    public static Component subtitleText() {
        return keyed(KEY + ".subtitle", CONTENT.subtitle());
    }

    /** The pages in the current language, falling back to the English text. */
    public static List<Component> pageTexts() {
        // Pairs each page's language key with its English text, then returns an unmodifiable copy.
        ArrayList<Component> pages = new ArrayList<>(PAGES.size());
        for (int i = 0; i < PAGES.size(); i++) {
            pages.add(keyed(pageKey(i), PAGES.get(i)));
        }
        return List.copyOf(pages);
    }

    private static Component keyed(String key, String english) {
        // The fallback is treated as a format string, so each % is doubled. Otherwise a literal
        // percent sign in the English text would be read as a format specifier.
        return ArcanaText.hooked(english, Component.translatableWithFallback(key, english.replace("%", "%%")));
    }

    private static List<String> englishPages() {
        ArrayList<String> pages = new ArrayList<>();
        // Scans page.1, page.2 and so on, stopping at the first key with no English entry. A gap
        // in the numbering hides every later page, and at most 200 pages are read.
        for (int n = 1; n <= 200; n++) {
            String key = KEY + ".page." + n;
            if (ArcanaText.englishOf(key) == null) {
                break;
            }
            pages.add(english(key));
        }
        return List.copyOf(pages);
    }

    private static String english(String key) {
        return ArcanaText.english(Component.translatable(key));
    }

    private AdventurersGuide() {
        // The constructor is private, so the only instance is the one created in register.
        super(new Properties().stacksTo(1).fireResistant());
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> helper.register(MagicContent.id("adventurers_guide"), new AdventurersGuide()));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Only the server side syncs and sends the notice. sidedSuccess still reports success to
        // the client and consume to the server.
        if (player instanceof ServerPlayer server) {
            // Sync the profile, then tell the client to open the guide.
            MagicServer.INSTANCE.sync(server, true);
            PacketDistributor.sendToPlayer(server, new MagicPackets.Notice("BOOK", ID));
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    /** Grants the recipes and, once, the guide itself. */
    public static void give(ServerPlayer player, MagicProfile profile) {
        // Runs before the guideGranted check, so the recipes are awarded on every call.
        player.awardRecipesByKey(Stream.of("tome_primer", "blank_scroll", "arcane_ink", "magicule_crystal", "mastery_notes", "mastery_tome",
                "mastery_codex", "master_scroll", "maximum_scroll", "absorbing_aura_book", "protection_shield_book",
                "adventurers_guide", "spring_compass", "spell_splitter", "spellweaving_bench", "portal_candy",
                "totem_of_redemption", "ward_stone", "aegis_anchor").map(MagicContent::id).toList());
        if (profile.guideGranted) {
            return;
        }
        Item guide = BuiltInRegistries.ITEM.get(MagicContent.id("adventurers_guide"));
        // If the player already carries a guide, no second copy is added.
        if (!player.getInventory().contains(new ItemStack(guide))) {
            ItemStack stack = new ItemStack(guide);
            // add returns false when the inventory cannot take the stack. In that case the guide
            // is dropped at the player instead.
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        }
        // Set even when nothing was handed over because a guide was already held, so later calls
        // never give one.
        profile.guideGranted = true;
    }
}
