package dev.arcana.magic.teach.client;

import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.combo.ComboRecipe;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.magic.teach.SpellTeaching;
import dev.arcana.magic.teach.TeachPackets;
import dev.arcana.util.Guard;

import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client state for the teaching handshake: which spells we are practising and from
 * whom, and whether a spell may be taught from here.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class TeachClient {
    private TeachClient() {}

    /** spell id -> teacher's name, exactly as the server last reported it. */
    private static volatile Map<String, String> apprenticed = Map.of();

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Copied into an immutable map so the volatile swap publishes a complete list that the
        // receiver cannot change later.
        event.enqueueWork(() -> TeachPackets.clientReceiver(msg -> apprenticed = Map.copyOf(msg.spells())));
    }

    /** A stale practice list must not survive the world it describes. */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always("Teaching spells (client)", () -> apprenticed = Map.of());
    }

    /**
     * Are we still practising {@code spell}: taught it, know it, have not reached the
     * mastery goal, and hold no book that contains it.
     */
    public static boolean apprenticed(String spell) {
        // Only spells the server reported are candidates; the checks below can only narrow that
        // set.
        if (!apprenticed.containsKey(spell)) return false;
        MagicClient s = MagicClient.INSTANCE;
        MagicCatalog.Spell entry = s.catalog().spells().stream()
            .filter(known -> known.id().equals(spell)).findFirst().orElse(null);
        if (!s.has("spells", spell)) return false;
        // The entry may be null when the catalog has no such id; SpellTeaching.goal receives it as
        // it is.
        if (s.mastery(spell, "xp") >= SpellTeaching.goal((int) s.number("rankIndex"), entry)) return false;
        if (s.has("books", SpellBooks.id(spell))) return false;
        for (MagicCatalog.Tome tome : s.catalog().tomes()) {
            if (tome.spells().contains(spell) && s.has("books", tome.id())) return false;
        }
        return true;
    }

    /** Who taught us {@code spell}, or empty if no one. */
    public static String teacher(String spell) {
        return apprenticed.getOrDefault(spell, "");
    }

    /**
     * May this spell be taught from here? Only a known, non-combo spell we are not
     * practising, fully mastered, and at least two ranks below our own.
     */
    public static boolean canTeach(MagicClient s, MagicCatalog.Spell spell) {
        if (spell == null || !s.has("spells", spell.id())) return false;
        // A spell still being practised cannot be passed on.
        if (apprenticed(spell.id())) return false;
        if (ComboRecipe.isCombo(spell.id())) return false;
        MagicCatalog.Ascension ascension = spell.ascension();
        // Highest ascension tier: 2 with a maximum, 1 with only a master, 0 without either.
        int top = ascension == null ? 0 : ascension.maximum() != null ? 2 : ascension.master() != null ? 1 : 0;
        // Spells without tiers count as full at 10000 xp; otherwise the mastery tier must reach
        // the top one.
        boolean full = top == 0 ? s.mastery(spell.id(), "xp") >= 10000.0
            : s.mastery(spell.id(), "tier") >= top;
        // Example: with rankIndex 4, spells of rank ordinal 0 to 2 can be taught, but ordinal 3
        // cannot.
        return full && spell.rank().ordinal() <= (int) s.number("rankIndex") - 2;
    }
}
