package dev.arcana.magic.antimagic;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Sends the Anti-Magic menu the player's soul counters and, for each spell, the deed that unlocks it and how far along the player is. */
@EventBusSubscriber(modid = "arcana")
public final class AntiMagicProgress {

    /** Minimum ticks between two answered progress requests from the same player. */
    static final int ASK_EVERY = 10;

    /**
     * Last answered tick per player UUID; entries are removed on logout and the map is emptied
     * when the server stops, so it does not outlive the server.
     */
    private static final Map<UUID, Integer> ASKED = new HashMap<>();

    private AntiMagicProgress() {}

    /** Answers a progress request, at most once every {@link #ASK_EVERY} ticks per player; a tick counter that went backwards is answered at once. */
    static void ask(ServerPlayer player) {
        int now = player.server.getTickCount();
        Integer last = ASKED.get(player.getUUID());
        // The request is dropped only while fewer than ASK_EVERY ticks have passed and the counter
        // has not gone back; with last at 100 a request at tick 105 is dropped, one at 110 is
        // answered, and one at 40 is answered since now is below last.
        if (last != null && now - last < ASK_EVERY && now >= last) return;
        // The tick is stored only when an answer is sent, so a dropped request does not push the
        // next allowed time further out.
        ASKED.put(player.getUUID(), now);
        AntiMagicPackets.send(player, progress(player));
    }

    /** This player's progress: only an Anti-bonded soul gets its counters and rows, every other player just its bond. */
    public static AntiMagicPackets.Progress progress(ServerPlayer player) {
        AntiMagicData.Soul soul = AntiMagicData.get(player.server).peek(player.getUUID());
        // A player with no soul record reports bond 0, and any bond other than ANTI reports zeroed
        // counters and no rows.
        if (soul == null || soul.bond != AntiMagicData.Bond.ANTI) {
            return new AntiMagicPackets.Progress(soul == null ? 0 : soul.bond.ordinal(), 0, 0, 0, 0, 0, List.of());
        }
        return new AntiMagicPackets.Progress(soul.bond.ordinal(), (float) soul.held, (float) soul.depth, soul.unmade, soul.eaten, soul.torn,
                rows(player, soul));
    }

    /** One row per Anti-Magic spell: its group, the deed that unlocks it and the progress toward it. */
    static List<AntiMagicPackets.Row> rows(ServerPlayer player, AntiMagicData.Soul soul) {
        LinkedHashSet<String> known = MagicServer.INSTANCE.profile(player).spells;
        ArrayList<AntiMagicPackets.Row> out = new ArrayList<>();
        Component none = Component.empty();
        // The null touch has no spell id and is always shown as learned.
        out.add(new AntiMagicPackets.Row("", ArcanaText.tr("arcana.anti_magic.page.null_touch"), "start", ArcanaText.tr("arcana.anti_magic.page.deed.null_touch"), 0L, 0L, true, none));
        out.add(row(known, "arcana:devour", "start", ArcanaText.tr("arcana.anti_magic.page.deed.start"), 0L, 0L, none));
        // Progress is capped at the goal, so a soul with 7000 eaten shows 5000 of 5000 rather than
        // an overfull bar.
        out.add(row(known, "arcana:black_arm", "form", ArcanaText.tr("arcana.anti_magic.page.deed.black_arm", count(5000L)), Math.min(soul.eaten, 5000L), 5000L, none));
        // Having struck Lucifer without the Form yet gets an extra note on the Form's row.
        boolean form = known.contains("arcana:black_form");
        // The Form and the Wings both read as 1 of 1 once the Form is known, since knowing the
        // Form is their shared deed.
        out.add(row(known, "arcana:black_form", "form", ArcanaText.tr("arcana.anti_magic.page.deed.black_form"), form ? 1L : 0L, 1L,
                form || !AntiMagicForms.hasStruckLucifer(player) ? none : ArcanaText.tr("arcana.anti_magic.page.note.black_form")));
        out.add(row(known, "arcana:devil_wings", "form", ArcanaText.tr("arcana.anti_magic.page.deed.devil_wings"), form ? 1L : 0L, 1L, none));
        // The Union's note is shown until the Form is known; the row's own progress comes from the
        // devoured_god deed.
        out.add(row(known, "arcana:devil_union", "form", ArcanaText.tr("arcana.anti_magic.page.deed.devil_union"), Math.min(deed(soul, "devoured_god"), 1L), 1L,
                form ? none : ArcanaText.tr("arcana.anti_magic.page.note.devil_union")));
        out.add(row(known, "arcana:null_orbs", "technique", ArcanaText.tr("arcana.anti_magic.page.deed.null_orbs", count(50L)), Math.min(soul.unmade, 50L), 50L, none));
        out.add(row(known, "arcana:silence", "technique", ArcanaText.tr("arcana.anti_magic.page.deed.silence"), Math.min(deed(soul, "devoured_king"), 1L), 1L, none));
        out.add(row(known, "arcana:black_sun", "technique", ArcanaText.tr("arcana.anti_magic.page.deed.black_sun"), Math.min(deed(soul, "devoured_emperor"), 1L), 1L, none));
        out.add(row(known, "arcana:devils_instinct", "technique", ArcanaText.tr("arcana.anti_magic.page.deed.devils_instinct", count(25L)),
                Math.min(deed(soul, "devoured"), 25L), 25L, none));
        // Black copies of calm spells, learned by devouring the original.
        for (var v : AntiMagicVersions.ORIGINALS.entrySet()) {
            // Skipped here because the instinct row was added above with the total devour count as
            // its deed.
            if (AntiMagicVersions.INSTINCT.equals(v.getKey())) continue; // shown above, for its own deed
            // The step is learned from the total devour count, not from devouring its original, so
            // its row reads the devoured deed against STEP_DEVOURED.
            if (AntiMagicVersions.STEP.equals(v.getKey())) {
                out.add(row(known, v.getKey(), "black", ArcanaText.tr("arcana.anti_magic.page.deed.black_step", count(AntiMagicVersions.STEP_DEVOURED)),
                        Math.min(deed(soul, "devoured"), AntiMagicVersions.STEP_DEVOURED), AntiMagicVersions.STEP_DEVOURED, none));
                continue;
            }
            out.add(black(known, soul, v.getKey(), v.getValue()));
        }
        // The dark rapture is learned the same way, from the homing rapture.
        out.add(black(known, soul, "arcana:dark_rapture", "arcana:homing_rapture"));
        return out;
    }

    /** The row for a black copy: learned after devouring the original {@link AntiMagicVersions#DEVOUR_TO_LEARN} times. */
    private static AntiMagicPackets.Row black(Set<String> known, AntiMagicData.Soul soul, String version, String original) {
        MagicCatalog.Spell s = MagicCatalog.INSTANCE.spell(original);
        String n = count(AntiMagicVersions.DEVOUR_TO_LEARN);
        Component deed = s == null ? ArcanaText.tr("arcana.anti_magic.page.deed.black.unknown", n) : ArcanaText.tr("arcana.anti_magic.page.deed.black", ArcanaText.spell(s), n);
        // Progress is the devour count for this original, keyed as devoured: followed by the
        // original's id, capped at DEVOUR_TO_LEARN.
        return row(known, version, "black", deed, Math.min(deed(soul, "devoured:" + original), AntiMagicVersions.DEVOUR_TO_LEARN), AntiMagicVersions.DEVOUR_TO_LEARN, Component.empty());
    }

    /** One row; a spell the player already knows shows a full bar and no note. */
    private static AntiMagicPackets.Row row(Set<String> known, String id, String grouping, Component deed, long have, long need, Component note) {
        boolean has = known.contains(id);
        // A known spell reports have equal to need, so the bar is full even if the counter is
        // lower, and its note is dropped.
        return new AntiMagicPackets.Row(id, ArcanaText.spell(id), grouping, deed, has ? need : have, need, has, has ? Component.empty() : note);
    }

    private static long deed(AntiMagicData.Soul soul, String key) {
        // A missing key counts as 0 and a negative stored count is clamped to 0, so bars never
        // show below zero.
        return Math.max(0, soul.deeds.getOrDefault(key, 0));
    }

    /** A count formatted by the shared numeral rules. */
    private static String count(long n) {
        return ArcanaText.num(n);
    }

    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent e) {
        ASKED.remove(e.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        ASKED.clear();
    }
}
