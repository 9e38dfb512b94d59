/*
 * Builds the tabbed spellbook screen from the shared client magic state and turns clicks, drags
 * and key presses into MagicPackets actions sent through that state. Every rebuild runs init,
 * which sizes the frame for the current tab, repairs selections that no longer exist and creates
 * that tab's widgets; render then draws the same tab's text, bars and overlays around them. Tab
 * switches, filter changes and most clicks call refresh, which clears and reruns init, so the
 * selection, page, filter and draft fields must hold everything a rebuild needs. Navigation fields
 * are copied into a static record when the screen is removed and read back by the next instance.
 * Server updates force a rebuild only when a fingerprint of the watched state has changed and the
 * player is not typing or binding a key.
 */
package dev.arcana.magic.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.antimagic.client.AntiMagicClient;
import dev.arcana.magic.arrows.ArrowSpells;
import dev.arcana.magic.arts.client.oresight.OreSightScreen;
import dev.arcana.magic.beginner.BeginnerBalance;
import dev.arcana.magic.beginner.client.BeginnerMenuScreen;
import dev.arcana.magic.buffs.BuffBalance;
import dev.arcana.magic.client.hud.HudLayoutScreen;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.AuraRules;
import dev.arcana.magic.deflectingaura.client.AuraScreen;
import dev.arcana.magic.eyes.client.EyeClient;
import dev.arcana.magic.eyes.client.EyeScreen;
import dev.arcana.magic.fire.FireSpells;
import dev.arcana.magic.king.KingBalance;
import dev.arcana.magic.king.client.KingMenuScreen;
import dev.arcana.magic.naming.client.NamingClient;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.party.client.PartyClient;
import dev.arcana.magic.progression.RankProgression;
import dev.arcana.magic.progression.SkillProgression;
import dev.arcana.magic.progression.SkillUses;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.magic.realms.client.RealmAttunementScreen;
import dev.arcana.magic.rebirth.RebirthUi;
import dev.arcana.magic.rebirth.RebirthUnique;
import dev.arcana.magic.rebirth.client.RebirthClient;
import dev.arcana.magic.saint.SaintBalance;
import dev.arcana.magic.saint.client.SaintMenuScreen;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.teach.SpellTeaching;
import dev.arcana.magic.teach.client.TeachClient;
import dev.arcana.magic.teach.client.TeachScreen;
import dev.arcana.magic.team.client.TeamClient;
import dev.arcana.magic.traillight.client.TrailLightScreen;
import dev.arcana.race.client.RaceClient;
import dev.arcana.race.client.RaceScreen;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import org.lwjgl.glfw.GLFW;

/** Tabbed Arcana Book: Home, Grimoire, Release Chant, Research, Skills, and Character. */
public final class ArcanaScreen extends Screen {
    /**
     * Translation keys for the Grimoire views, indexed by spellView: index 0 lists learned spells,
     * 1 spells whose book is owned and can be studied now, and 2 spells whose book is owned,
     * matching the three branches of the view filter in ownedSpells.
     */
    private static final List<String> SPELL_VIEWS = List.of(
            "arcana.screen.arcana.grimoire.view.learned",
            "arcana.screen.arcana.grimoire.view.ready",
            "arcana.screen.arcana.grimoire.view.found_books");
    /**
     * Static, so it outlives a single screen instance: removed writes it and the constructor reads
     * it back. Null means nothing is remembered, which is also what clearNavigation restores.
     */
    private static Navigation remembered;

    /**
     * Positional snapshot of every field the constructor restores; the argument order in removed
     * must match this component order exactly, or values land in the wrong fields.
     */
    private record Navigation(String tab, String spell, String research, String skill, int spellPage,
                              int skillPage, int researchPage, String search, String type, int rank, int view,
                              boolean favoritesOnly, boolean choosing, boolean editing, boolean extraOpen, String chantDraft,
                              String releaseDraft) {
    }

    /**
     * Every list, flag, number and packet in this screen goes through this one shared client state
     * object.
     */
    private final MagicClient data = MagicClient.INSTANCE;
    /**
     * Current tab key. The widget switch in init and the draw switch in render send any key other
     * than the five named tabs to the home layout.
     */
    private String tab;
    private String selectedSpell = "";
    private String selectedResearch = "";
    private String selectedSkill = "";
    /**
     * State snapshot taken at the end of every init; serverChanged rebuilds only when a fresh
     * fingerprint differs from it.
     */
    private String fingerprint = "";
    /**
     * Outer frame position and size, recomputed in init from the window size and the current tab.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * Content area inside the frame: 16 px side margins, starting 48 px below the top, moved
     * further down on the Grimoire to leave room for the filter row.
     */
    private int cx;
    private int cy;
    private int cw;
    private int ch;
    /**
     * Width of the left list column; the detail column starts 12 px to its right and takes the
     * rest of the content width.
     */
    private int lw;
    private int dx;
    private int dw;
    /**
     * Hotbar slot index waiting for a new key, or -1 when none; while it is set, keyPressed treats
     * the next key as the new binding.
     */
    private int binding = -1;
    private int spellPage;
    private int skillPage;
    private int researchPage;
    /**
     * Whether the Grimoire detail panel shows the chant editor; init clears this and choosing when
     * the selected spell leaves the list, and go clears both on every tab change.
     */
    private boolean editing;
    private boolean choosing;
    /**
     * The second bank of six slots is shown; stackedExtra is worked out in init and is true only
     * when the screen is tall enough to show both banks at once.
     */
    private boolean extraOpen;
    private boolean stackedExtra;
    private boolean favoritesOnly;
    /**
     * First visible row of the option grid, and the spell it was computed for, so switching to
     * another spell recomputes the starting row instead of keeping the old scroll.
     */
    private int optionRow;
    private String optionFor = "";
    private boolean optionDrag;
    /**
     * Percent shown while the output meter is dragged, or -1 for none; after release it stays
     * until the stored value matches it.
     */
    private boolean outputDrag;
    private int outputPreview = -1;
    /**
     * Same preview scheme for the per-spell output slider; spellPreviewFor records which spell the
     * drag began on so a drag never applies to a different spell.
     */
    private boolean spellDrag;
    private int spellPreview = -1;
    private String spellPreviewFor = "";
    private EditBox words;
    private EditBox searchBox;
    private String spellSearch = "";
    /**
     * Null means the draft is loaded from the server value on the next build; otherwise the typed
     * text survives refreshes and, through Navigation, reopening the screen.
     */
    private String chantDraft;
    private String releaseDraft;
    /**
     * The first entry of SpellTypes.all() means no type filter in ownedSpells. rankFilter 0 means
     * all ranks and n means the rank with ordinal n - 1.
     */
    private String typeFilter = SpellTypes.all().getFirst();
    private int rankFilter;
    private int spellView;
    /**
     * Start of the opening fade in System.nanoTime units; go resets it so each tab switch fades in
     * again.
     */
    private long transition = System.nanoTime();

    /**
     * Opens on the requested tab; the second argument is not read.
     */
    public ArcanaScreen(String tab, String ignored) {
        super(ArcanaText.tr("arcana.screen.arcana.title"));
        this.tab = tab;
        // With nothing remembered, the second bank opens if any slot from index 6 on holds a
        // spell, so spells already assigned there are visible at once.
        if (remembered == null) {
            List<String> slots = data.list("slots");
            for (int i = 6; i < slots.size(); i++) {
                if (!slots.get(i).isBlank()) {
                    extraOpen = true;
                    break;
                }
            }
        } else {
            // Only a request for the home tab is replaced by the remembered tab; a request for a
            // named tab keeps that tab but still restores selections, pages, filters and drafts.
            if (tab.equals("home")) {
                this.tab = remembered.tab();
            }
            selectedSpell = remembered.spell();
            selectedResearch = remembered.research();
            selectedSkill = remembered.skill();
            spellPage = remembered.spellPage();
            skillPage = remembered.skillPage();
            researchPage = remembered.researchPage();
            spellSearch = remembered.search();
            typeFilter = remembered.type();
            rankFilter = remembered.rank();
            spellView = remembered.view();
            favoritesOnly = remembered.favoritesOnly();
            choosing = remembered.choosing();
            editing = remembered.editing();
            extraOpen = remembered.extraOpen();
            chantDraft = remembered.chantDraft();
            releaseDraft = remembered.releaseDraft();
        }
        ArcanaAudio.ui("menu_open");
    }

    @Override
    public void removed() {
        // Screen calls removed whenever this screen stops being the current one, so opening a
        // sub-screen or closing both store the navigation state here.
        remembered = new Navigation(tab, selectedSpell, selectedResearch, selectedSkill,
                spellPage, skillPage, researchPage, spellSearch, typeFilter, rankFilter, spellView,
                favoritesOnly, choosing, editing, extraOpen, chantDraft, releaseDraft);
        super.removed();
    }

    /**
     * Forgets the remembered state so the next screen starts from defaults and checks the second
     * slot bank again.
     */
    public static void clearNavigation() {
        remembered = null;
    }

    @Override
    public void onClose() {
        ArcanaAudio.ui("menu_close");
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // Both slot banks are stacked only on the Grimoire with the extra bank open and at least
        // 340 px of window height; otherwise a single bank row is shown.
        stackedExtra = tab.equals("grimoire") && extraOpen && height >= 340;
        // Worked example for an 800 by 400 window on the Grimoire with stacking: w = min(560, 776)
        // = 560, h = min(380, 376) = 376, x = 120, y = 12, cx = 136, cy = 60, cw = 528 and ch =
        // 376 - 162 = 214.
        w = Math.min(tab.equals("grimoire") ? 560 : 494, width - 24);
        h = Math.min(tab.equals("grimoire") ? stackedExtra ? 380 : 330 : 286, height - 24);
        x = (width - w) / 2;
        y = (height - h) / 2;
        cx = x + 16;
        cy = y + 48;
        cw = w - 32;
        // The height taken off the content area leaves room for the slot rows on the Grimoire (two
        // banks take 162, one takes 112) and for the bottom buttons on other tabs (86).
        ch = h - (tab.equals("grimoire") ? stackedExtra ? 162 : 112 : 86);
        // List width is a third of the content width clamped to 104..138: cw 528 gives 176,
        // clamped to 138; cw 300 gives 100, raised to 104.
        lw = Math.max(104, Math.min(138, cw / 3));
        dx = cx + lw + 12;
        dw = cw - lw - 12;
        // The Grimoire filter strip takes one 26 px row, or two rows when cw < 465 pushes the
        // filters under the search box; the content area shrinks by the same amount.
        if (tab.equals("grimoire")) {
            int filters = cw < 465 ? 52 : 26;
            cy += filters;
            ch -= filters;
        }
        // A type filter restored from navigation, or whose only learned spells are gone, falls
        // back to the no-filter entry and page 0, which also keeps cycleSpellType from seeing an
        // index of -1.
        if (!availableSpellTypes().contains(typeFilter)) {
            typeFilter = SpellTypes.all().getFirst();
            spellPage = 0;
        }
        // Selections are repaired here because filters, pages and server state may have changed
        // since they were set; an empty list leaves the selection blank.
        List<MagicCatalog.Spell> spells = ownedSpells();
        List<MagicCatalog.Skill> skills = ownedSkills();
        if (spells.stream().noneMatch(v -> v.id().equals(selectedSpell))) {
            // When the selected spell drops out of the filtered list, the first listed spell takes
            // its place and any edit or form choice for the old spell is closed.
            selectedSpell = spells.isEmpty() ? "" : spells.getFirst().id();
            editing = false;
            choosing = false;
        }
        if (selectedResearch.isBlank() && !data.catalog().research().isEmpty()) {
            selectedResearch = data.catalog().research().getFirst().id();
        }
        if (skills.stream().noneMatch(v -> v.id().equals(selectedSkill))) {
            selectedSkill = skills.isEmpty() ? "" : skills.getFirst().id();
        }
        // Back leads one level up: Release Chant to Grimoire, Grimoire to Character, and every
        // other tab to Home.
        if (!tab.equals("home")) {
            add("back", ArcanaText.tr(tab.equals("release")
                    ? "arcana.screen.arcana.back.grimoire"
                    : tab.equals("grimoire")
                    ? "arcana.screen.arcana.back.character"
                    : "arcana.screen.arcana.back.home"), x + 13, y + 12, 92, 20, "",
                    () -> false, () -> go(tab.equals("release") ? "grimoire"
                            : tab.equals("grimoire") ? "character" : "home"));
        }
        if (tab.equals("grimoire")) {
            // Toggles the second slot bank. Any pending key bind is cancelled because the bind
            // buttons for the slots being hidden are rebuilt.
            add("hotbar.extra", extraOpen ? "^" : "v", x + w - 154, y + 12, 18, 20, "", () -> extraOpen,
                    () -> {
                        extraOpen = !extraOpen;
                        binding = -1;
                        refresh();
                    }).blue().setTooltip(Tooltip.create(ArcanaText.tr(extraOpen
                            ? "arcana.screen.arcana.grimoire.extra.collapse"
                            : "arcana.screen.arcana.grimoire.extra.expand")));
            add("release.edit", ArcanaText.tr("arcana.screen.arcana.grimoire.release_chant"),
                    x + w - 130, y + 12, 92, 20, "", () -> false, () -> go("release"))
                    .setTooltip(Tooltip.create(ArcanaText.tr("arcana.screen.arcana.grimoire.release_chant.tip",
                            ArcanaText.user(data.releaseWords()))));
        }
        if (tab.equals("home")) {
            add("tab.teams", ArcanaText.tr("arcana.screen.arcana.home.teams"), x + w - 103, y + 12, 65, 20, "", () -> false,
                    () -> TeamClient.open(this));
        }
        // The eye button appears for players with any eye or of the vampire race, and its presence
        // also moves and narrows the insight button next to it.
        boolean eyes = EyeClient.hasAny() || RaceClient.selfVampire();
        if (tab.equals("home") && eyes) {
                add("tab.eyes", ArcanaText.tr("arcana.screen.arcana.home.eyes"), x + w - 159, y + 12, 50, 20, "", () -> false, () -> minecraft.setScreen(new EyeScreen(this)))
                    .setTooltip(Tooltip.create(ArcanaText.tr("arcana.screen.arcana.home.eyes.tip")));
        }
        if (tab.equals("home")) {
            // Insight button placement: without the eye button it sits at x + w - 195 and is 86
            // wide; with it and w >= 340 it moves to x + w - 251; with it on a narrow frame it
            // shrinks to 50 px with a short label at x + w - 215.
            add("insight.gift", ArcanaText.tr(eyes && w < 340
                            ? "arcana.screen.arcana.home.give_insight.short"
                            : "arcana.screen.arcana.home.give_insight"),
                    eyes ? (w < 340 ? x + w - 215 : x + w - 251) : x + w - 195,
                    y + 12, eyes && w < 340 ? 50 : 86, 20, "", () -> false,
                    () -> minecraft.setScreen(new GiveInsightScreen(this))).setTooltip(Tooltip.create(ArcanaText.tr("arcana.screen.arcana.home.give_insight.tip")));
        }
        if (tab.equals("character") && RebirthUi.available(data)) {
            add("tab.rebirth", ArcanaText.tr("arcana.screen.arcana.character.rebirth"), x + w - 103, y + 12, 65, 20, "", () -> false,
                    () -> RebirthClient.openRebirth(this));
        }
        if (tab.equals("skills") && RebirthUi.unlocked(data)) {
            add("tab.unique", ArcanaText.tr("arcana.screen.arcana.skills.unique"), x + w - 103, y + 12, 65, 20, "", () -> false,
                    () -> RebirthClient.openUnique(this));
        }
        if (tab.equals("skills") && AntiMagicClient.pageReady()) {
            // Shifts left by 69 px when the unique button occupies the slot next to Close.
            add("tab.antimagic", ArcanaText.tr("arcana.screen.arcana.skills.anti_magic"),
                    x + w - (RebirthUi.unlocked(data) ? 179 : 110),
                    y + 12, 72, 20, "", () -> false,
                            () -> AntiMagicClient.openPage(this))
                    .setTooltip(Tooltip.create(ArcanaText.tr("arcana.screen.arcana.skills.anti_magic.tip")));
        }
        add("close", "X", x + w - 30, y + 12, 18, 18, "", () -> false, this::onClose);
        // Tab-specific widgets come after the shared header buttons; any unknown tab builds the
        // home widgets.
        switch (tab) {
            case "grimoire" -> spellWidgets();
            case "release" -> releaseWidgets();
            case "research" -> researchWidgets();
            case "skills" -> skillWidgets();
            case "character" -> characterWidgets();
            default -> homeWidgets();
        }
        // Taken last so the snapshot reflects the state this build was made from.
        fingerprint = fingerprint();
    }

    /**
     * Builds the Grimoire list: rolled unique spells stay hidden unless learned, then the view,
     * type, rank, search and favourites filters apply. The stable sort on "is not a favourite"
     * puts favourites first (false sorts before true) and keeps catalog order within each group.
     */
    private List<MagicCatalog.Spell> ownedSpells() {
        return data.catalog().spells().stream()
                .filter(v -> !RebirthUnique.isUniqueSpell(v.id()) || data.has("spells", v.id()))
                .filter(v -> spellView == 0 && data.has("spells", v.id())
                || spellView == 1 && readyToStudy(v)
                || spellView == 2 && data.has("ownedBooks", SpellBooks.id(v.id())))
                .filter(v -> typeFilter.equals(SpellTypes.all().getFirst()) || SpellTypes.hasType(v, typeFilter))
                .filter(v -> rankFilter == 0 || v.rank().ordinal() == rankFilter - 1)
                .filter(v -> SpellTypes.matches(v, spellSearch))
                .filter(v -> !favoritesOnly || data.has("favorites", v.id()))
                .sorted(Comparator.comparing(v -> !data.has("favorites", v.id()))).toList();
    }

    /**
     * True only for an unlearned spell whose book is owned and whose study requirement, checked
     * against read books, defeated mobs and current EP, comes back empty.
     */
    private boolean readyToStudy(MagicCatalog.Spell spell) {
        MagicCatalog.Tome book = SpellBooks.find(data.catalog(), SpellBooks.id(spell.id()));
        return !data.has("spells", spell.id())
                && data.has("ownedBooks", book.id())
                && MagicCatalog.studyRequirement(data.catalog(), book,
                new HashSet<>(data.list("books")), new HashSet<>(data.list("defeatedMobs")),
                (int) data.number("ep")).isEmpty();
    }

    /**
     * Picks the hint for an unlearned spell: find the book if it is not owned, ready when no
     * requirement text remains, otherwise the requirement, with current and minimum EP added when
     * EP is below the book's minimum.
     */
    private Component bookHint(MagicCatalog.Spell spell) {
        MagicCatalog.Tome book = SpellBooks.find(data.catalog(), SpellBooks.id(spell.id()));
        if (!data.has("ownedBooks", book.id())) {
            return ArcanaText.tr("arcana.screen.arcana.grimoire.book.hint.find",
                    ArcanaText.rank(spell.rank()), spell.name());
        }
        Component required = MagicCatalog.studyRequirementText(data.catalog(), book,
                new HashSet<>(data.list("books")), new HashSet<>(data.list("defeatedMobs")),
                (int) data.number("ep"));
        if (required == null)
            return ArcanaText.tr("arcana.screen.arcana.grimoire.book.hint.ready");
        return data.number("ep") < book.minimumEp()
                ? ArcanaText.tr("arcana.screen.arcana.grimoire.book.hint.required_ep",
                required, Integer.toString((int) data.number("ep")), Integer.toString(book.minimumEp()))
                : ArcanaText.tr("arcana.screen.arcana.grimoire.book.hint.required", required);
    }

    /**
     * All catalog skills except rebirth unique ones, ordered by SkillProgression using the set of
     * learned skills; unlike ownedSpells it is not limited to learned entries.
     */
    private List<MagicCatalog.Skill> ownedSkills() {
        return SkillProgression.ordered(data.catalog().skills().stream()
                .filter(v -> !RebirthUnique.isUniqueSkill(v.id())).toList(), new HashSet<>(data.list("skills")));
    }

    /**
     * Switches tab and drops per-tab transient state: edit and choose modes, a pending key bind
     * and the release draft, so the release box reloads the saved chant next time.
     */
    private void go(String next) {
        tab = next;
        editing = false;
        choosing = false;
        binding = -1;
        releaseDraft = null;
        transition = System.nanoTime();
        refresh();
    }

    /**
     * Rebuilds all widgets from the current fields. Does nothing until the screen has been
     * initialised and has its minecraft reference.
     */
    public void refresh() {
        if (minecraft != null) {
            clearWidgets();
            init();
        }
    }

    /**
     * Called when server state arrives. It rebuilds only if the fingerprint changed and no text
     * box is in use, no chant is being edited and no key bind is pending, so a rebuild never
     * replaces a box the player is typing in. When a rebuild is skipped and the option grid is
     * open, only the option tooltips are updated, since their recovery and cooldown counts change.
     */
    public void serverChanged() {
        if (!tab.equals("release") && !editing && binding < 0 && (searchBox == null || !searchBox.isFocused())
                && !fingerprint.equals(fingerprint())) {
            refresh();
        } else if (choosing) {
            optionTips();
        }
    }

    /**
     * Concatenates the JSON of each watched state key that is present, then the auto-maintain
     * unlock flag of every buff in BuffBalance.AUTO_ORDER and the option fingerprint; any
     * difference means some widget built from this data may now be stale.
     */
    private String fingerprint() {
        StringBuilder b = new StringBuilder();
        for (String key : List.of("spells", "favorites", "books", "ownedBooks", "defeatedMobs", "ep",
                "rankIndex", "skills", "enabledSkills", "skillUpgrades", "skillUpgraders",
                "arrowEnchantments", "toggles", "passives",
                "research", "slots", "knowledge", "summons", "ascensions", "forms", "meditating",
                "focusSeconds", "skillRequirements", "rebirth", "releaseChant")) {
            if (data.state().has(key)) b.append(data.state().get(key));
        }
        // Auto-maintain unlocks depend on mastery XP and tier, which the listed keys may not
        // cover, so they are added so that the buff toggles' enabled state is rebuilt when they
        // change.
        for (String spell : BuffBalance.AUTO_ORDER) {
            b.append(BuffBalance.autoUnlocked(spell,
                    (int) data.mastery(spell, "xp"), (int) data.mastery(spell, "tier")));
        }
        b.append(SpellOptions.fingerprint(data));
        return b.toString();
    }

    /**
     * Both overloads only build an ArcanaButton and register it as a renderable child; the
     * returned button lets callers chain tooltips, colour and right-click handlers.
     */
    private ArcanaButton add(String id, String label, int bx, int by, int bw, int bh,
                             String glyph, BooleanSupplier selected, Runnable action) {
        return addRenderableWidget(new ArcanaButton(id, label, bx, by, bw, bh, glyph, selected, action));
    }

    private ArcanaButton add(String id, Component label, int bx, int by, int bw, int bh,
                             String glyph, BooleanSupplier selected, Runnable action) {
        return addRenderableWidget(new ArcanaButton(id, label, bx, by, bw, bh, glyph, selected, action));
    }

    /**
     * Joins the non-blank parts with newlines, so optional tooltip lines can be passed in and
     * simply drop out.
     */
    private static Component lines(Component... parts) {
        MutableComponent out = Component.empty();
        boolean first = true;
        for (Component part : parts) {
            if (ArcanaText.blank(part)) continue;
            if (!first) out.append("\n");
            out.append(part);
            first = false;
        }
        return out;
    }

    /**
     * Wraps raw catalog text as a literal component; null becomes an empty literal, which lines
     * then skips.
     */
    private static Component line(String catalogText) {
        return Component.literal(catalogText == null ? "" : catalogText);
    }

    /**
     * Type filters the player can cycle through: the no-filter entry first, then only types held
     * by at least one learned spell, kept in SpellTypes.all() order.
     */
    private List<String> availableSpellTypes() {
        HashSet<String> learnedTypes = new HashSet<>();
        for (MagicCatalog.Spell spell : data.catalog().spells()) {
            if (data.has("spells", spell.id())) learnedTypes.addAll(SpellTypes.types(spell));
        }
        return SpellTypes.all().stream()
                .filter(type -> type.equals(SpellTypes.all().getFirst())
                        || learnedTypes.contains(type))
                .toList();
    }

    /**
     * Steps through the available types with wrap-around; floorMod lets -1 from index 0 land on
     * the last type. The page resets because the list changes length.
     */
    private void cycleSpellType(int direction) {
        List<String> types = availableSpellTypes();
        typeFilter = types.get(Math.floorMod(types.indexOf(typeFilter) + direction, types.size()));
        spellPage = 0;
        refresh();
    }

    /**
     * Filter button that cycles forward on left click and backward on right click, with a tooltip
     * showing the current value and the cycle hint.
     */
    private ArcanaButton addFilter(String id, Component label, int bx, int by, int bw,
                                   BooleanSupplier selected, IntConsumer cycle) {
        ArcanaButton button = add(id, label, bx, by, bw, 20, "", selected, () -> cycle.accept(1))
                .onRightClick(() -> cycle.accept(-1));
        button.setTooltip(Tooltip.create(lines(label, ArcanaText.tr("arcana.screen.arcana.grimoire.filter.cycle"))));
        return button;
    }

    /**
     * Four equal tab cards along the bottom share the content width minus three 6 px gaps: cw 462
     * gives cards of 111 px.
     */
    private void homeWidgets() {
        int card = (cw - 18) / 4;
        int by = y + h - 48;
        add("tab.character", ArcanaText.tr("arcana.screen.arcana.home.character"), cx, by, card, 30, "star", () -> false, () -> go("character"));
        add("tab.research", ArcanaText.tr("arcana.screen.arcana.home.research"), cx + card + 6, by, card, 30, "reserve", () -> false, () -> go("research"));
        add("tab.skills", ArcanaText.tr("arcana.screen.arcana.home.skills"), cx + (card + 6) * 2, by, card, 30, "silence", () -> false, () -> go("skills"));
        add("tab.naming", ArcanaText.tr("arcana.screen.arcana.home.naming"), cx + (card + 6) * 3, by, card, 30, "", () -> false,
                () -> NamingClient.open(this));
        // Opens the HUD layout editor.
        Component hudLayout = ArcanaText.tr("arcana.screen.hud_layout.open");
        // The HUD layout button grows with its label (text width plus 14) but is never narrower
        // than 64 px, and is right-aligned one row above the cards.
        int hudWidth = Math.max(64, font.width(hudLayout) + 14);
        add("hud.layout", hudLayout, cx + cw - hudWidth, by - 26, hudWidth, 20, "", () -> false,
                () -> minecraft.setScreen(new HudLayoutScreen(this)))
                .setTooltip(Tooltip.create(ArcanaText.tr("arcana.screen.hud_layout.open.tooltip")));
    }

    /**
     * Builds the Grimoire: search and filter row, one page of spell rows with their toggle
     * buttons, pager, the detail panel for the selected spell and the hotbar slots with their key
     * buttons. The spell list is read through ownedSpells, so every filter field must be final
     * before it runs.
     */
    private void spellWidgets() {
        boolean compact = cw < 465;
        // Compact layout (cw < 465) gives the search box the full width minus the favourites
        // button and moves the three filters to a second row below it.
        int searchWidth = compact ? cw - 109 : cw - 376;
        int filterX = compact ? cx : cx + searchWidth + 5;
        int filterY = cy - 26;
        searchBox = new EditBox(font, cx, compact ? cy - 52 : cy - 26, searchWidth, 20, ArcanaText.tr("arcana.screen.arcana.grimoire.search"));
        searchBox.setHint(ArcanaText.tr("arcana.screen.arcana.grimoire.search.hint"));
        searchBox.setMaxLength(64);
        searchBox.setValue(spellSearch);
        addRenderableWidget(searchBox);
        // Every keystroke resets to page 0 and rebuilds. The rebuild creates a new search box and
        // stores it in the field, so the two focus calls read the field and move focus onto the
        // new box, letting typing continue.
        searchBox.setResponder(value -> {
            spellSearch = value;
            spellPage = 0;
            refresh();
            searchBox.setFocused(true);
            setFocused(searchBox);
        });
        addFilter("filter.type", SpellTypes.text(typeFilter), filterX, filterY, 94,
                () -> !typeFilter.equals(SpellTypes.all().getFirst()), this::cycleSpellType);
        // Rank filter cycles over Rank.values().length + 1 positions; 0 shows all ranks, so
        // stepping back from 0 wraps to the highest rank.
        addFilter("filter.rank", rankFilter == 0
                        ? ArcanaText.tr("arcana.screen.arcana.grimoire.all_ranks")
                        : ArcanaText.rank(MagicCatalog.Rank.values()[rankFilter - 1]),
                filterX + 99, filterY, 80, () -> rankFilter > 0, direction -> {
                    rankFilter = Math.floorMod(rankFilter + direction, MagicCatalog.Rank.values().length + 1);
                    spellPage = 0;
                    refresh();
                });
        // View filter cycles through the three SPELL_VIEWS entries; its highlight is on whenever a
        // view other than learned is selected.
        addFilter("filter.known", ArcanaText.tr(SPELL_VIEWS.get(spellView)), filterX + 184, filterY, 78,
                () -> spellView != 0, direction -> {
                    spellView = Math.floorMod(spellView + direction, SPELL_VIEWS.size());
                    spellPage = 0;
                    refresh();
                });
        // Turning favourites-only on or off changes the list, so the page resets and any edit or
        // form choice is closed.
        add("filter.favorites", ArcanaText.tr("arcana.screen.arcana.grimoire.favorites_only"),
                cx + cw - 104, compact ? cy - 52 : filterY, 104, 20, "", () -> favoritesOnly,
                () -> {
                    favoritesOnly = !favoritesOnly;
                    spellPage = 0;
                    editing = false;
                    choosing = false;
                    refresh();
                }).setTooltip(Tooltip.create(ArcanaText.tr("arcana.screen.arcana.grimoire.favorites_only.tip")));
        List<MagicCatalog.Spell> owned = ownedSpells();
        // Rows are 26 px tall with 24 px kept for the pager: ch 188 gives (188 - 24) / 26 = 6
        // rows, so 13 spells make 3 pages. The page is clamped into range, and an empty list gives
        // 0 pages and page 0.
        int pageSize = Math.max(1, (ch - 24) / 26);
        int pages = (owned.size() + pageSize - 1) / pageSize;
        spellPage = Math.clamp(spellPage, 0, Math.max(0, pages - 1));
        int row = 0;
        for (MagicCatalog.Spell spell : owned.stream().skip((long) spellPage * pageSize).limit(pageSize).toList()) {
            int top = cy + row++ * 26;
            boolean arrow = ArrowSpells.isArrowSpell(spell.id());
            // These five spells get an on/off button in their row instead of being cast normally.
            boolean toggled = "arcana:trail_light".equals(spell.id())
                    || "arcana:impact_boots".equals(spell.id())
                    || "arcana:self_regeneration".equals(spell.id())
                    || "arcana:float_item".equals(spell.id())
                    || "arcana:earth_movement".equals(spell.id());
            // Buff spells get a maintain button only once learned.
            boolean maintained = BuffBalance.isBuff(spell.id()) && data.has("spells", spell.id());
            // Rows that carry a 23 px side button are narrowed by 26 px so the button sits inside
            // the list column.
            add("spell." + shortId(spell.id()), spell.name(), cx, top,
                            arrow || toggled || maintained ? lw - 26 : lw, 24, spell.icon(),
                            () -> selectedSpell.equals(spell.id()), () -> {
                                selectedSpell = spell.id();
                                editing = false;
                                choosing = false;
                                binding = -1;
                                refresh();
                            }).favoriteIndicator(() -> data.has("favorites", spell.id()))
                    .setTooltip(Tooltip.create(lines(ArcanaText.tr("arcana.screen.arcana.grimoire.spell_tip",
                                    spell.name(), ArcanaText.rank(spell.rank()), SpellTypes.labelText(spell)),
                            line(data.description(spell)), formNote(spell),
                            rankAllowed(spell) ? null : RankProgression.requirementText(spell))));
            // Arrow spells toggle membership in arrowEnchantments; the tooltip also says whether
            // the Arrow Modifications skill is enabled.
            if (arrow) {
                boolean on = data.has("arrowEnchantments", spell.id());
                ArcanaButton toggle = add("arrow.toggle." + shortId(spell.id()),
                        ArcanaText.tr(on
                                        ? "arcana.screen.arcana.grimoire.toggle.enabled"
                                        : "arcana.screen.arcana.grimoire.toggle.disabled",
                                spell.name()),
                        cx + lw - 23, top + 1, 23, 22, "",
                        () -> data.has("arrowEnchantments", spell.id()),
                        () -> data.send(MagicPackets.Action.ARROW_TOGGLE, spell.id()));
                toggle.setTooltip(Tooltip.create(lines(ArcanaText.tr(on
                                        ? "arcana.screen.arcana.grimoire.arrow.disable"
                                        : "arcana.screen.arcana.grimoire.arrow.enable",
                                spell.name()),
                        ArcanaText.tr(data.has("enabledSkills", "arcana:arrow_modifications")
                                ? "arcana.screen.arcana.grimoire.arrow.combines"
                                : "arcana.screen.arcana.grimoire.arrow.needs_modifications"))));
            }
            // The on state is read from the passives list for Trail Light and the toggles list for
            // the rest, while the click sends the same ARROW_TOGGLE action as arrow spells.
            if (toggled) {
                // Trail Light is tracked as a passive; the other toggles live in the toggle list.
                String toggleList = "arcana:trail_light".equals(spell.id()) ? "passives" : "toggles";
                boolean on = data.has(toggleList, spell.id());
                ArcanaButton toggle = add("spell.toggle." + shortId(spell.id()),
                        ArcanaText.tr(on
                                        ? "arcana.screen.arcana.grimoire.toggle.enabled"
                                        : "arcana.screen.arcana.grimoire.toggle.disabled",
                                spell.name()),
                        cx + lw - 23, top + 1, 23, 22, "",
                        () -> data.has(toggleList, spell.id()),
                        () -> data.send(MagicPackets.Action.ARROW_TOGGLE, spell.id()));
                toggle.setTooltip(Tooltip.create(lines(ArcanaText.tr(on
                                ? "arcana.screen.arcana.grimoire.toggle.switch_off"
                                : "arcana.screen.arcana.grimoire.toggle.switch_on",
                        spell.name()), ArcanaText.tr("arcana:trail_light".equals(spell.id())
                        ? "arcana.screen.arcana.grimoire.toggle.trail_light"
                        : "arcana:impact_boots".equals(spell.id())
                        ? "arcana.screen.arcana.grimoire.toggle.fall_magic"
                        : "arcana:float_item".equals(spell.id())
                        ? "arcana.screen.arcana.grimoire.toggle.float_item"
                        : "arcana:earth_movement".equals(spell.id())
                        ? "arcana.screen.arcana.grimoire.toggle.earth_movement"
                        : "arcana.screen.arcana.grimoire.toggle.self_regen"))));
            }
            // The maintain button is shown for any learned buff but only clickable once
            // auto-maintain is unlocked; a locked button's tooltip says whether a scroll or more
            // mastery unlocks it.
            if (maintained) {
                boolean unlocked = BuffBalance.autoUnlocked(spell.id(),
                        (int) data.mastery(spell.id(), "xp"), (int) data.mastery(spell.id(), "tier"));
                boolean on = data.has("toggles", spell.id());
                ArcanaButton toggle = add("spell.toggle." + shortId(spell.id()),
                        ArcanaText.tr(on
                                        ? "arcana.screen.arcana.grimoire.buff.maintained"
                                        : "arcana.screen.arcana.grimoire.buff.not_maintained",
                                spell.name()),
                        cx + lw - 23, top + 1, 23, 22, "",
                        () -> data.has("toggles", spell.id()),
                        () -> data.send(MagicPackets.Action.BUFF_TOGGLE, spell.id()));
                toggle.active = unlocked;
                toggle.setTooltip(Tooltip.create(unlocked
                        ? ArcanaText.tr(on
                                ? "arcana.screen.arcana.grimoire.buff.stop"
                                : "arcana.screen.arcana.grimoire.buff.maintain", spell.name())
                        : ArcanaText.tr(BuffBalance.autoByScroll(spell.id())
                                ? "arcana.screen.arcana.grimoire.buff.locked.scroll"
                                : "arcana.screen.arcana.grimoire.buff.locked.mastery", spell.name())));
            }
        }
        // Pager arrows appear only with more than one page and are disabled at the first and last
        // page, so the page index never leaves range from a click.
        if (pages > 1) {
            add("spells.previous", "<", cx, cy + ch - 21, 24, 20, "", () -> false, () -> {
                spellPage--;
                refresh();
            }).active = spellPage > 0;
            add("spells.next", ">", cx + lw - 24, cy + ch - 21, 24, 20, "", () -> false, () -> {
                spellPage++;
                refresh();
            }).active = spellPage < pages - 1;
        }
        // Nothing more is built when no spell is selected, which happens when the filtered list is
        // empty; drawSpell then shows the empty-list message.
        MagicCatalog.Spell spell = data.spell(selectedSpell);
        if (spell == null) {
            return;
        }
        boolean learned = data.has("spells", spell.id());
        // A spell without variants cannot be in choose mode, which also covers a choose state
        // restored from navigation.
        if (spell.variants().isEmpty()) choosing = false;
        add("favorite.toggle", ArcanaText.tr(data.has("favorites", spell.id())
                        ? "arcana.screen.arcana.grimoire.favorite.remove"
                        : "arcana.screen.arcana.grimoire.favorite.add"),
                dx + dw - 22, cy, 22, 18, "", () -> data.has("favorites", spell.id()),
                () -> {
                    // The favourites-first sort will move this spell, so the list returns to page
                    // 0.
                    spellPage = 0;
                    data.send(MagicPackets.Action.FAVORITE, spell.id());
                }).setTooltip(Tooltip.create(ArcanaText.tr(data.has("favorites", spell.id())
                ? "arcana.screen.arcana.grimoire.favorite.remove.tip"
                : "arcana.screen.arcana.grimoire.favorite.add.tip", spell.name())));
        // Reset on each build, then widened for each header button to the left of the favourite
        // star; heading reads it to keep the spell name clear of these buttons.
        teachReserve = 0;
        if (TeachClient.canTeach(data, spell)) {
            teachReserve = 46;
            ArcanaButton teachButton = add("teach.open", ArcanaText.tr("arcana.screen.arcana.grimoire.teach"),
                    dx + dw - 22 - 4 - 42, cy, 42, 18, "", () -> false,
                    () -> minecraft.setScreen(new TeachScreen(this, spell.id())));
            teachButton.setTooltip(Tooltip.create(ArcanaText.tr("arcana.screen.arcana.grimoire.teach.tip",
                    spell.name(), ArcanaText.num(8L))));
        }
        if (learned && "arcana:protection_shield".equals(spell.id())) {
            // Placed left of the teach button when present: with teach, reserve is 46 so the
            // shield button starts at dx + dw - 94 and the reserve grows to 72.
            ArcanaButton shields = add("shields.open", "", dx + dw - 22 - 4 - teachReserve - 22, cy, 22, 18,
                    "protection_shield",
                    () -> false, () -> ShieldListScreen.open(this));
            teachReserve += 26;
            shields.setTooltip(Tooltip.create(ArcanaText.tr(
                    "arcana.screen.arcana.grimoire.shields.tip")));
        }
        if (learned && AuraRules.isAura(spell.id())) {
            // Stacks one more slot to the left by the same rule, so with both teach and shield
            // buttons it starts at dx + dw - 120.
            ArcanaButton attune = add("aura.open", "", dx + dw - 22 - 4 - teachReserve - 22, cy, 22, 18,
                    spell.icon(), () -> false,
                    () -> minecraft.setScreen(new AuraScreen(this, spell.id())));
            teachReserve += 26;
            attune.setTooltip(Tooltip.create(ArcanaText.tr(
                    "arcana.screen.arcana.grimoire.attunement.tip")));
        }
        if (editing) {
            // Loads the saved incantation only when no draft exists, so text typed before a
            // rebuild or reopening is kept.
            if (chantDraft == null) chantDraft = data.words(spell);
            words = new EditBox(font, dx, cy + 32, dw, 20, ArcanaText.tr("arcana.screen.arcana.grimoire.incantation"));
            words.setMaxLength(160);
            words.setValue(chantDraft);
            words.setResponder(value -> chantDraft = value);
            addRenderableWidget(words);
            setInitialFocus(words);
            // Saving sends the box's current value; Back leaves edit mode without sending, and
            // starting a new edit clears the draft so it reloads from the server.
            add("incantation.save", ArcanaText.tr("arcana.screen.arcana.save"), dx, cy + ch - 21, (dw - 6) / 2, 20, "",
                    () -> false, () -> {
                        data.send(MagicPackets.Action.INCANTATION, spell.id(), 0, words.getValue());
                        editing = false;
                        refresh();
                    });
            add("incantation.back", ArcanaText.tr("arcana.screen.arcana.back"), dx + (dw + 6) / 2, cy + ch - 21,
                    (dw - 6) / 2, 20, "", () -> false,
                    () -> {
                        editing = false;
                        refresh();
                    });
        } else if (choosing) {
            optionWidgets(spell);
        } else if (!learned) {
            // Unlearned spells get a single book button, clickable only when the book is owned,
            // with the find or study hint as tooltip.
            String book = SpellBooks.id(spell.id());
            ArcanaButton open = add("book.open", ArcanaText.tr(data.has("ownedBooks", book)
                            ? "arcana.screen.arcana.grimoire.book.open"
                            : "arcana.screen.arcana.grimoire.book.find"), dx, cy + ch - 21, dw, 20, "book", () -> false,
                    () -> minecraft.setScreen(new TomeScreen(book)));
            open.active = data.has("ownedBooks", book);
            open.setTooltip(Tooltip.create(bookHint(spell)));
        } else {
            // A learned spell's bottom row splits between the incantation editor, an option picker
            // when the spell has variants, and the compact form cycle when it applies, each
            // separated by 6 px.
            int cycle = formCycleWidth(spell);
            int rest = cycle > 0 ? dw - cycle - 6 : dw;
            boolean options = learned && !spell.variants().isEmpty();
            int bw = options ? (rest - 6) / 2 : rest;
            add("incantation.edit", ArcanaText.tr("arcana.screen.arcana.grimoire.incantation"), dx, cy + ch - 21, bw, 20, "", () -> false,
                    () -> {
                        editing = true;
                        chantDraft = null;
                        refresh();
                    }).active = learned;
            if (options) {
                MagicCatalog.Variant chosen = SpellOptions.chosen(data, spell);
                add("variant.pick", chosen.name(), dx + bw + 6, cy + ch - 21, rest - bw - 6, 20, chosen.icon(), () -> false,
                        () -> {
                            // Spells with their own option menus open those; every other spell
                            // switches the detail panel into the inline option grid.
                            if (KingBalance.SPELLS.contains(spell.id()))
                                KingMenuScreen.open(this, spell.id());
                            else if (SaintBalance.options(spell.id()))
                                SaintMenuScreen.open(this, spell.id());
                            else if (BeginnerBalance.options(spell.id()))
                                BeginnerMenuScreen.open(this, spell.id());
                            else if ("arcana:trail_light".equals(spell.id()))
                                minecraft.setScreen(new TrailLightScreen(this));
                            else if ("arcana:ore_sight".equals(spell.id()))
                                OreSightScreen.open(this);
                            else {
                                choosing = true;
                                refresh();
                            }
                        }).setTooltip(Tooltip.create(lines(ArcanaText.tr(
                                "arcana:trail_light".equals(spell.id())
                                        ? "arcana.screen.arcana.grimoire.variant.trail_light"
                                        : "arcana:ore_sight".equals(spell.id())
                                        ? "arcana.screen.arcana.grimoire.variant.ore_sight"
                                        : "arcana.screen.arcana.grimoire.variant.choose_form",
                                spell.name()), line(chosen.description()))));
            }
            formWidgets(spell);
        }
        // Six slot buttons per bank share the content width minus five 5 px gaps: cw 528 gives 78
        // px each.
        int sw = (cw - 55) / 6;
        // Unstacked, only one bank is shown: slots 0..5, or 6..11 when the extra bank is open.
        // Stacked, all twelve are shown at once.
        int first = extraOpen && !stackedExtra ? 6 : 0;
        int shown = stackedExtra ? 12 : 6;
        List<String> slots = data.list("slots");
        for (int slot = first; slot < first + shown; slot++) {
            int index = slot;
            // bank is 0 for slots 0..5 and 1 for 6..11; slot % 6 keeps both banks in the same six
            // columns.
            int bank = slot / 6;
            int sx = cx + slot % 6 * (sw + 5);
            // When stacked, the first bank sits 50 px above the second so both fit; otherwise the
            // single bank uses the lower row.
            int rowY = y + h - (bank == 0 && stackedExtra ? 100 : 50);
            String id = index < slots.size() ? slots.get(index) : "";
            MagicCatalog.Spell assigned = data.spell(id);
            // Occupied slots show their number and the assigned spell's icon; empty ones show "-".
            // The slot is highlighted when it holds the selected spell.
            ArcanaButton equip = add("equip." + index, assigned == null ? "-" : "" + (slot + 1),
                    sx, rowY, sw, 22, assigned == null ? "" : assigned.icon(),
                    () -> id.equals(spell.id()), () -> {
                        // Shift-click clears the slot; a plain click assigns the selected spell to
                        // it.
                        if (hasShiftDown()) {
                            data.send(MagicPackets.Action.CLEAR_SLOT, "", index, "");
                        } else {
                            data.send(MagicPackets.Action.ASSIGN, spell.id(), index, "");
                        }
                    });
            // Only learned spells can be assigned, so slot buttons are disabled while an unlearned
            // spell is selected.
            equip.active = learned;
            if (bank == 1) equip.blue();
            equip.setTooltip(Tooltip.create(ArcanaText.tr(
                    "arcana.screen.arcana.grimoire.slot.assign", spell.name())));
            // The button shows "..." while waiting for a key, the bind prompt when unbound, or the
            // current key label.
            ArcanaButton bind = add("bind." + index, binding == index ? Component.literal("...")
                            : ArcanaKeys.SLOTS[index].isUnbound()
                            ? ArcanaText.tr("arcana.screen.arcana.grimoire.slot.bind")
                            : Component.literal(ArcanaKeys.label(ArcanaKeys.SLOTS[index])),
                    sx, rowY + 24, sw, 16, "", () -> binding == index,
                    () -> {
                        binding = index;
                        editing = false;
                        refresh();
                    });
            if (bank == 1) bind.blue();
            bind.setTooltip(Tooltip.create(ArcanaText.tr(
                    "arcana.screen.arcana.grimoire.slot.change_key", Integer.toString(slot + 1))));
        }
    }

    private void releaseWidgets() {
        // Same draft rule as the incantation: the saved release chant is loaded only when no draft
        // exists, and go clears the draft on every tab change.
        if (releaseDraft == null) releaseDraft = data.releaseWords();
        words = new EditBox(font, cx, cy + 32, cw, 20, ArcanaText.tr("arcana.screen.arcana.grimoire.release_chant"));
        words.setMaxLength(160);
        words.setValue(releaseDraft);
        words.setResponder(value -> releaseDraft = value);
        addRenderableWidget(words);
        setInitialFocus(words);
        int bw = (cw - 6) / 2;
        add("release.save", ArcanaText.tr("arcana.screen.arcana.save"), cx, y + h - 34, bw, 22, "", () -> false,
                () -> data.send(MagicPackets.Action.RELEASE_INCANTATION, "", 0, words.getValue()));
        add("release.default", ArcanaText.tr("arcana.screen.arcana.release.use_default"), cx + bw + 6, y + h - 34, cw - bw - 6, 22, "", () -> false,
                () -> {
                    // Fills the box with the default phrase and focuses it but does not send
                    // anything; the player still has to press Save.
                    words.setValue("Let my working rest.");
                    setFocused(words);
                    words.setFocused(true);
                });
    }

    /**
     * Column count of the option grid; cell width, row count and scrolling all divide by it.
     */
    private static final int OPTION_COLUMNS = 3;
    /** Extra header width taken by the teach, shield and attunement buttons. */
    private int teachReserve;

    /**
     * Lays out the visible rows of unlocked options for the selected spell, picks or keeps the
     * scroll row, and adds scroll arrows and a Back button. Choosing an option sends it and leaves
     * choose mode, except the Wild Shape disguise, which opens its own screen.
     */
    private void optionWidgets(MagicCatalog.Spell spell) {
        List<MagicCatalog.Variant> open = openOptions(spell);
        int rows = optionRows();
        int total = optionTotal(open.size());
        boolean scrolls = total > rows;
        // Cell width shares the grid width between the columns minus two 6 px gaps: dw 378 with
        // scrolling gives (362 - 12) / 3 = 116.
        int cell = (optionWidth(scrolls) - 6 * (OPTION_COLUMNS - 1)) / OPTION_COLUMNS;
        int top = optionTop();
        if (!spell.id().equals(optionFor)) {
            optionFor = spell.id();
            int chosen = open.indexOf(SpellOptions.chosen(data, spell));
            // A freshly opened menu scrolls only far enough to bring the active form onto screen.
            optionRow = chosen < 0 ? 0 : chosen / OPTION_COLUMNS - rows + 1;
        }
        // Keeps the row in 0..total - rows; this is also where scrollOptions' unbounded increase
        // is capped on the next build.
        optionRow = Math.clamp(optionRow, 0, Math.max(0, total - rows));
        // Walks only the options on visible rows: with optionRow 1 and 2 rows it covers indexes 3
        // up to 8 or the end of the list.
        for (int i = optionRow * OPTION_COLUMNS;
             i < Math.min(open.size(), (optionRow + rows) * OPTION_COLUMNS); i++) {
            MagicCatalog.Variant option = open.get(i);
            int at = i - optionRow * OPTION_COLUMNS;
            ArcanaButton button = add("variant." + option.id(), option.name(),
                            dx + at % OPTION_COLUMNS * (cell + 6), top + at / OPTION_COLUMNS * 24,
                            cell, 22, option.icon(),
                            () -> SpellOptions.chosen(data, spell).id().equals(option.id()),
                            () -> {
                                if (spell.id().equals("arcana:wild_shape")
                                        && option.id().equals("player_disguise")) {
                                    WildShapeDisguiseScreen.open(this);
                                } else {
                                    data.send(MagicPackets.Action.VARIANT, spell.id(), 0, option.id());
                                    choosing = false;
                                    refresh();
                                }
                            });
            button.setTooltip(optionTip(spell, option));
        }
        // Up and down arrows sit in the strip freed by optionWidth and are disabled at the ends of
        // the scroll range.
        if (scrolls) {
            add("variant.up", "▲", dx + dw - 12, top, 12, 11, "", () -> false,
                    () -> scrollOptions(-1)).active = optionRow > 0;
            add("variant.down", "▼", dx + dw - 12, top + rows * 24 - 13, 12, 11, "", () -> false,
                    () -> scrollOptions(1)).active = optionRow < total - rows;
        }
        add("variant.back", ArcanaText.tr("arcana.screen.arcana.back"), dx, cy + ch - 21, dw, 20, "", () -> false,
                () -> {
                    choosing = false;
                    refresh();
                });
    }

    /**
     * The three-button form row needs a learned spell with an ascension, at least one unlocked
     * form above the base and at least 78 px of content height; formCycleWidth covers the same
     * case below 78 px.
     */
    private boolean formRow(MagicCatalog.Spell spell) {
        return data.has("spells", spell.id()) && spell.ascension() != null
                && data.unlocked(spell.id()) >= 1 && ch >= 78;
    }

    /**
     * Form name text, marked differently once mastery progress reaches 1.0.
     */
    private Component formName(MagicCatalog.Spell spell, int form) {
        return SpellEvolution.formNameText(form,
                data.mastery(spell.id(), "progress") >= 1.0);
    }

    /**
     * Tooltip note on the form a spell is cast in, naming the highest unlocked form when the
     * current one is lower; no note for unlearned spells or those with no unlocked form.
     */
    private Component formNote(MagicCatalog.Spell spell) {
        if (!data.has("spells", spell.id()) || data.unlocked(spell.id()) < 1) return null;
        int form = data.tier(spell.id());
        int top = data.unlocked(spell.id());
        return form < top
                ? ArcanaText.tr("arcana.screen.arcana.grimoire.form.cast_as.unlocked",
                formName(spell, form), SpellEvolution.nameText(top))
                : ArcanaText.tr("arcana.screen.arcana.grimoire.form.cast_as",
                formName(spell, form));
    }

    /**
     * Short label used when the full form name does not fit: 0 is full, 1 master and anything
     * higher max.
     */
    private static Component shortFormName(int form) {
        return ArcanaText.tr(form == 0
                ? "arcana.screen.arcana.grimoire.form.short.full"
                : form == 1
                ? "arcana.screen.arcana.grimoire.form.short.master"
                : "arcana.screen.arcana.grimoire.form.short.max");
    }

    /**
     * Draws either the compact cycle button or the three-button row, never both; with neither
     * applicable nothing is added.
     */
    private void formWidgets(MagicCatalog.Spell spell) {
        if (formCycleWidth(spell) > 0) {
            formCycle(spell);
            return;
        }
        if (!formRow(spell)) return;
        String id = spell.id();
        int top = data.unlocked(id);
        // Three buttons with 4 px gaps; the third takes whatever width is left: dw 378 gives 123,
        // 123 and 124.
        int fw = (dw - 8) / 3;
        int by = cy + ch - 44;
        // Running means the spell is active as a passive, toggle or arrow enchantment; the tooltip
        // then tells the player to release it before changing form.
        boolean running = data.has("passives", id) || data.has("toggles", id)
                || data.has("arrowEnchantments", id);
        for (int i = 0; i < 3; i++) {
            int form = i;
            int bx = dx + i * (fw + 4);
            int bw = i == 2 ? dw - 2 * (fw + 4) : fw;
            MagicCatalog.Upgrade upgrade = form == 0 ? null
                    : form == 1 ? spell.ascension().master() : spell.ascension().maximum();
            boolean exists = form == 0 || upgrade != null;
            Component name = formName(spell, form);
            // Falls back to the short name when the full name plus 12 px of padding would overflow
            // the button.
            Component label = font.width(name) <= bw - 12 ? name : shortFormName(form);
            ArcanaButton button = add("form." + form, label, bx, by, bw, 18, "",
                    () -> data.tier(id) == form,
                    () -> data.send(MagicPackets.Action.FORM, id, 0, Integer.toString(form)));
            // A form button is clickable only when that form exists for the spell and has been
            // unlocked.
            button.active = exists && form <= top;
            Component effect = line(upgrade == null ? spell.description() : upgrade.description());
            // Tooltip cases: no such form, form still locked with how to unlock it, or a usable
            // form marked strongest or tamer with the cast or release hint and its effect.
            Component tip = !exists
                    ? ArcanaText.tr("arcana.screen.arcana.grimoire.form.none", spell.name(), name)
                    : form > top
                    ? lines(ArcanaText.tr("arcana.screen.arcana.grimoire.form.locked", name),
                    ArcanaText.tr(form == 1
                            ? "arcana.screen.arcana.grimoire.form.unlock.master"
                            : "arcana.screen.arcana.grimoire.form.unlock.maximum"), effect)
                    : lines(ArcanaText.tr(form == top
                            ? "arcana.screen.arcana.grimoire.form.strongest"
                            : "arcana.screen.arcana.grimoire.form.tamer", name),
                    ArcanaText.tr(running
                            ? "arcana.mastery.form.release_first"
                            : "arcana.screen.arcana.grimoire.form.cast_in", spell.name()), effect);
            button.setTooltip(Tooltip.create(tip));
        }
    }

    // When the sheet is too short for the three-button form row, a single button cycles
    // through the unlocked forms instead; right-click steps back.
    private int formCycleWidth(MagicCatalog.Spell spell) {
        // Width of the cycle button, capped at 56 px or a third of the row: dw 378 gives min(56,
        // 124) = 56. The ch < 78 check makes it the exact complement of formRow.
        return data.has("spells", spell.id()) && spell.ascension() != null
                && data.unlocked(spell.id()) >= 1 && ch < 78 ? Math.min(56, (dw - 6) / 3) : 0;
    }

    /**
     * Compact replacement for the form row: one button that steps through unlocked forms, with a
     * tooltip listing every existing form, marking the current one and the locked ones.
     */
    private void formCycle(MagicCatalog.Spell spell) {
        String id = spell.id();
        int top = data.unlocked(id);
        int form = data.tier(id);
        int fw = formCycleWidth(spell);
        boolean running = data.has("passives", id) || data.has("toggles", id)
                || data.has("arrowEnchantments", id);
        Component name = formName(spell, form);
        Component label = font.width(name) <= fw - 12 ? name : shortFormName(form);
        // Left click moves one form up with wrap-around: with 2 forms unlocked, tier 2 becomes (2
        // + 1) % 3 = 0.
        ArcanaButton button = add("form.cycle", label, dx + dw - fw, cy + ch - 21, fw, 20, "",
                () -> false,
                () -> data.send(MagicPackets.Action.FORM, id, 0,
                        Integer.toString((data.tier(id) + 1) % (data.unlocked(id) + 1))));
        // Adding unlocked is the same as subtracting one modulo unlocked + 1: with 2 unlocked,
        // tier 0 becomes (0 + 2) % 3 = 2, so right click steps back.
        button.onRightClick(() -> data.send(MagicPackets.Action.FORM, id, 0,
                Integer.toString((data.tier(id) + data.unlocked(id)) % (data.unlocked(id) + 1))));
        ArrayList<Component> tip = new ArrayList<>();
        tip.add(ArcanaText.tr("arcana.screen.arcana.grimoire.form.cast_as", name));
        tip.add(running
                ? ArcanaText.tr("arcana.mastery.form.release_first", spell.name())
                : ArcanaText.tr("arcana.screen.arcana.grimoire.form.cycle_hint"));
        for (int i = 0; i < 3; i++) {
            MagicCatalog.Upgrade upgrade = i == 0 ? null
                    : i == 1 ? spell.ascension().master() : spell.ascension().maximum();
            // Forms the spell does not have are left out of the list entirely rather than shown as
            // locked.
            if (i > 0 && upgrade == null) continue;
            Component entry = i > top
                    ? ArcanaText.tr(i == 1
                            ? "arcana.screen.arcana.grimoire.form.cycle.locked.master"
                            : "arcana.screen.arcana.grimoire.form.cycle.locked.maximum",
                    formName(spell, i))
                    : formName(spell, i);
            tip.add(Component.literal(i == form ? "> " : "  ").append(entry));
        }
        MagicCatalog.Upgrade current = form == 0 ? null
                : form == 1 ? spell.ascension().master() : spell.ascension().maximum();
        tip.add(line(current == null ? spell.description() : current.description()));
        button.setTooltip(Tooltip.create(lines(tip.toArray(Component[]::new))));
    }

    /** Unlocked options, ordered by tier and then level. */
    private List<MagicCatalog.Variant> openOptions(MagicCatalog.Spell spell) {
        // Locked variants never appear in the grid; optionHint counts them from the difference in
        // list sizes.
        return spell.variants().stream().filter(option -> SpellOptions.unlocked(data, spell, option.id()))
                .sorted(Comparator.comparingInt(MagicCatalog.Variant::tier)
                        .thenComparingInt(MagicCatalog.Variant::level)).toList();
    }

    /**
     * The grid starts lower on tall panels (ch >= 150) because the hint line is drawn above it
     * there.
     */
    private int optionTop() {
        return cy + (ch >= 150 ? 50 : 36);
    }

    /**
     * Rows of 24 px between the grid top and the Back button, at least 1: ch 200 with the tall
     * offset gives (200 - 73) / 24 = 5, and ch 120 with the short one gives 61 / 24 = 2.
     */
    private int optionRows() {
        return Math.max(1, (cy + ch - 25 - optionTop() + 2) / 24);
    }

    /**
     * Rounds up to whole rows: 7 options in 3 columns make 3 rows.
     */
    private int optionTotal(int options) {
        return (options + OPTION_COLUMNS - 1) / OPTION_COLUMNS;
    }

    /** Leaves room for the scrollbar when the list scrolls. */
    private int optionWidth(boolean scrolls) {
        return scrolls ? dw - 16 : dw;
    }

    /**
     * Clamps only at 0 here; the upper bound is applied by the clamp in optionWidgets on the
     * rebuild, which happens only when the row actually changed.
     */
    private void scrollOptions(int rows) {
        int before = optionRow;
        optionRow = Math.max(0, optionRow + rows);
        if (optionRow != before) refresh();
    }

    /** Scroll track as {top, height, scrollable rows}, or null when the list fits. */
    private int[] optionTrack() {
        // The track exists only on the Grimoire in choose mode and only when the option rows
        // exceed the visible rows.
        MagicCatalog.Spell spell = data.spell(selectedSpell);
        if (spell == null || !choosing || !tab.equals("grimoire")) return null;
        int rows = optionRows();
        int total = optionTotal(openOptions(spell).size());
        if (total <= rows) return null;
        // The track is inset 13 px from the grid top and 28 px shorter than the visible rows so it
        // sits between the two 11 px arrows; 2 rows give a 20 px track, while 1 row gives -4 and
        // therefore no track.
        int top = optionTop() + 13;
        int height = rows * 24 - 28;
        return height < 6 ? null : new int[] {top, height, total - rows};
    }

    /**
     * Draws the option scroll track and thumb beside the grid; the thumb colour changes while
     * dragging.
     */
    private void drawOptionBar(GuiGraphics g) {
        int[] track = optionTrack();
        if (track == null) return;
        int x0 = dx + dw - 9;
        // Thumb size is proportional to visible rows over all rows, at least 8 px: a 20 px track
        // with 2 of 5 rows visible gives 8. Its position spreads the free track length over the
        // scrollable rows.
        int thumb = Math.max(8, track[1] * optionRows() / (optionRows() + track[2]));
        int at = track[0] + (track[1] - thumb) * Math.clamp(optionRow, 0, track[2]) / track[2];
        g.fill(x0, track[0], x0 + 6, track[0] + track[1], 0xFF15121E);
        g.fill(x0 + 1, at, x0 + 5, at + thumb, optionDrag ? 0xFFDBC18A : 0xFFB29AE8);
    }

    /**
     * Hit area of the whole option grid, used so the wheel scrolls the options only when the
     * pointer is over them.
     */
    private boolean overOptions(double mx, double my) {
        return choosing && tab.equals("grimoire")
                && mx >= dx && mx < dx + dw
                && my >= optionTop() && my < optionTop() + optionRows() * 24;
    }

    /**
     * Turns a pointer height into a row, centring the thumb on the pointer: on a 20 px track with
     * an 8 px thumb and 3 scrollable rows, a pointer 10 px down maps to round(6 / 12 * 3) = 2. The
     * screen is rebuilt only when the row changes.
     */
    private void dragOptions(double my) {
        int[] track = optionTrack();
        if (track == null) return;
        int thumb = Math.max(8, track[1] * optionRows() / (optionRows() + track[2]));
        int row = (int) Math.round((my - track[0] - thumb / 2.0)
                / Math.max(1, track[1] - thumb) * track[2]);
        row = Math.clamp(row, 0, track[2]);
        if (row != optionRow) {
            optionRow = row;
            refresh();
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Wheel up scrolls the grid up one row; the event is handled only when the pointer is over
        // the grid and the grid can scroll, otherwise it passes on.
        if (scrollY != 0 && overOptions(mx, my) && optionTrack() != null) {
            scrollOptions(scrollY > 0 ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Left presses are checked against the sliders in order: the per-spell slider (only with
        // Spell Restraint enabled), the EP output meter (only with Power Suppression enabled),
        // then the option scroll track. A hit starts a drag and is consumed before widgets see it.
        int[] slider = spellOutputBar();
        if (button == 0 && slider != null && data.has("enabledSkills", "arcana:spell_restraint")
                && overOutput(mx, my, slider)) {
            spellDrag = true;
            spellPreviewFor = selectedSpell;
            spellPreview = spellOutputAt(mx, slider);
            return true;
        }
        int[] meter = outputMeter();
        if (button == 0 && meter != null && outputOn() && overOutput(mx, my, meter)) {
            outputDrag = true;
            outputPreview = outputAt(mx, meter);
            return true;
        }
        int[] track = optionTrack();
        // The track hit area is the 12 px strip at the right edge of the detail column.
        if (button == 0 && track != null && mx >= dx + dw - 12 && mx < dx + dw
                && my >= track[0] && my < track[0] + track[1]) {
            optionDrag = true;
            dragOptions(my);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dragX, double dragY) {
        // While a drag is active only the preview value changes, and no packet is sent until the
        // button is released.
        if (outputDrag) {
            int[] meter = outputMeter();
            if (meter != null) outputPreview = outputAt(mx, meter);
            return true;
        }
        if (spellDrag) {
            int[] slider = spellOutputBar();
            if (slider != null) spellPreview = spellOutputAt(mx, slider);
            return true;
        }
        if (optionDrag) {
            dragOptions(my);
            return true;
        }
        return super.mouseDragged(mx, my, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Sends the per-spell output only if the drag began on the spell still selected, so a
        // spell change during the drag never applies the value elsewhere. The preview stays set so
        // the value does not jump back before the server confirms it.
        if (spellDrag && button == 0) {
            spellDrag = false;
            int[] slider = spellOutputBar();
            if (slider != null && spellPreviewFor.equals(selectedSpell)) {
                spellPreview = spellOutputAt(mx, slider);
                data.send(MagicPackets.Action.SPELL_OUTPUT, selectedSpell,
                        spellPreview, "");
            }
            return true;
        }
        // Sends the final EP output percent once on release; like the spell slider, the preview
        // remains until the stored value matches.
        if (outputDrag && button == 0) {
            outputDrag = false;
            int[] meter = outputMeter();
            if (meter != null) {
                outputPreview = outputAt(mx, meter);
                data.send(MagicPackets.Action.EP_OUTPUT, "", outputPreview, "");
            }
            return true;
        }
        if (optionDrag && button == 0) {
            optionDrag = false;
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    /**
     * Adds how many options are still locked when any are hidden from the grid.
     */
    private Component optionHint(MagicCatalog.Spell spell) {
        int hidden = spell.variants().size() - openOptions(spell).size();
        return hidden <= 0
                ? ArcanaText.tr("arcana.screen.arcana.grimoire.options.hint")
                : ArcanaText.tr("arcana.screen.arcana.grimoire.options.hint.hidden",
                ArcanaText.num(hidden));
    }

    /** Tooltip for an option, noting when it opens and any recovery or cooldown still running. */
    private Tooltip optionTip(MagicCatalog.Spell spell, MagicCatalog.Variant option) {
        boolean open = SpellOptions.unlocked(data, spell, option.id());
        long resting = SpellOptions.recovering(data, spell, option.id());
        // A running cooldown is reported only while the spell is active as a passive.
        long settling = data.has("passives", spell.id()) ? data.cooldown(spell.id()) : 0L;
        Component head = line(option.name());
        if (!open) {
            // Locked options say when they open: tier 2 at the maximum form, tier 1 at the master
            // form, and tier 0 at full mastery when their level is 10 or more, otherwise at their
            // level.
            head = ArcanaText.tr("arcana.screen.arcana.grimoire.option.part",
                    head, ArcanaText.tr(option.tier() == 2
                            ? "arcana.screen.arcana.grimoire.option.opens.maximum"
                            : option.tier() == 1
                            ? "arcana.screen.arcana.grimoire.option.opens.master"
                            : option.level() >= 10
                            ? "arcana.screen.arcana.grimoire.option.opens.full"
                            : "arcana.screen.arcana.grimoire.option.opens.level",
                    Integer.toString(option.level())));
        }
        if (resting > 0) {
            // Divides by 20 rounding up, so 1 becomes 1, 20 becomes 1 and 21 becomes 2.
            head = ArcanaText.tr("arcana.screen.arcana.grimoire.option.part",
                    head, ArcanaText.tr("arcana.screen.arcana.grimoire.option.recovering",
                    ArcanaText.num((resting + 19) / 20)));
        }
        if (open && settling > 0) {
            head = ArcanaText.tr("arcana.screen.arcana.grimoire.option.part",
                    head, ArcanaText.tr("arcana.screen.arcana.grimoire.option.ready_in",
                    ArcanaText.num((settling + 19) / 20)));
        }
        return Tooltip.create(lines(head, line(option.description())));
    }

    /**
     * Refreshes only the tooltips of the option buttons already on screen, matching them by the
     * "variant." id prefix, so timers update without rebuilding the grid.
     */
    private void optionTips() {
        MagicCatalog.Spell spell = data.spell(selectedSpell);
        if (spell == null) return;
        for (GuiEventListener child : children()) {
            if (!(child instanceof ArcanaButton button)) continue;
            for (MagicCatalog.Variant option : spell.variants()) {
                if (button.id.equals("variant." + option.id())) {
                    button.setTooltip(optionTip(spell, option));
                }
            }
        }
    }

    /**
     * Research tab: a paged project list on the left and one complete button for the selected
     * project; rows are 31 px, so ch 160 shows (160 - 24) / 31 = 4 projects per page.
     */
    private void researchWidgets() {
        List<MagicCatalog.Research> projects = data.catalog().research();
        int pageSize = Math.max(1, (ch - 24) / 31);
        int pages = (projects.size() + pageSize - 1) / pageSize;
        researchPage = Math.clamp(researchPage, 0, Math.max(0, pages - 1));
        int i = 0;
        for (MagicCatalog.Research p : projects.stream().skip((long) researchPage * pageSize).limit(pageSize).toList()) {
            add("project." + shortId(p.id()), p.name(), cx, cy + i++ * 31, lw, 27, p.icon(),
                    () -> selectedResearch.equals(p.id()), () -> {
                        selectedResearch = p.id();
                        refresh();
                    });
        }
        if (pages > 1) {
            add("research.previous", "<", cx, cy + ch - 21, 24, 20, "", () -> false, () -> {
                researchPage--;
                refresh();
            }).active = researchPage > 0;
            add("research.next", ">", cx + lw - 24, cy + ch - 21, 24, 20, "", () -> false, () -> {
                researchPage++;
                refresh();
            }).active = researchPage < pages - 1;
        }
        MagicCatalog.Research p = project();
        if (p == null) {
            return;
        }
        boolean skillResearch = !p.skill().isBlank();
        boolean learned = skillResearch && data.has("skills", p.skill());
        // Projects tied to a skill take their cost from the server's skill requirement; plain
        // projects use their catalog knowledge cost.
        int cost = skillResearch
                ? skillRequirement(p.skill()).get("cost").getAsInt()
                : p.knowledgeCost();
        ArcanaButton complete = add("research.complete", learned
                        ? ArcanaText.tr("arcana.screen.arcana.research_page.awakened")
                        : ArcanaText.tr(skillResearch
                        ? "arcana.screen.arcana.awaken"
                        : "arcana.screen.arcana.research_page.complete",
                Integer.toString(cost)), dx, y + h - 34, dw, 22, "",
                () -> false, () -> data.send(MagicPackets.Action.RESEARCH, p.id()));
        // Completing needs an unlearned result, a level below the maximum, the project's book read
        // and enough knowledge; skill projects also need the server to mark the requirement ready.
        complete.active = !learned && data.level(p.id()) < p.maxLevel()
                && data.has("books", p.book()) && data.number("knowledge") >= cost
                && (!skillResearch || skillRequirement(p.skill()).get("ready").getAsBoolean());
        if (skillResearch) complete.setTooltip(Tooltip.create(skillGuidance(p.skill())));
    }

    /**
     * Skills tab: paged list of every non-unique skill, then an awaken button for unlearned
     * skills, a distill button for usable ones, or an enable toggle with an optional upgrade
     * button.
     */
    private void skillWidgets() {
        List<MagicCatalog.Skill> owned = ownedSkills();
        int pageSize = Math.max(1, (ch - 24) / 31);
        int pages = (owned.size() + pageSize - 1) / pageSize;
        skillPage = Math.clamp(skillPage, 0, Math.max(0, pages - 1));
        int i = 0;
        for (MagicCatalog.Skill p : owned.stream().skip((long) skillPage * pageSize).limit(pageSize).toList()) {
            add("skill." + shortId(p.id()), p.name(), cx, cy + i++ * 31, lw, 27, p.icon(),
                            () -> selectedSkill.equals(p.id()), () -> {
                                selectedSkill = p.id();
                                refresh();
                            })
                    .setTooltip(Tooltip.create(lines(line(p.name()),
                            data.has("skills", p.id())
                                    ? line(p.description())
                                    : skillGuidance(p.id()))));
        }
        if (pages > 1) {
            add("skills.previous", "<", cx, cy + ch - 21, 24, 20, "", () -> false, () -> {
                skillPage--;
                refresh();
            }).active = skillPage > 0;
            add("skills.next", ">", cx + lw - 24, cy + ch - 21, 24, 20, "", () -> false, () -> {
                skillPage++;
                refresh();
            }).active = skillPage < pages - 1;
        }
        MagicCatalog.Skill p = skill();
        if (p == null) {
            return;
        }
        boolean on = data.has("enabledSkills", p.id());
        if (!data.has("skills", p.id())) {
            JsonObject requirement = skillRequirement(p.id());
            ArcanaButton awaken = add("skill.awaken", ArcanaText.tr("arcana.screen.arcana.awaken",
                            Integer.toString(requirement.get("cost").getAsInt())),
                    dx, y + h - 34, dw, 22, "", () -> false,
                    () -> data.send(MagicPackets.Action.AWAKEN, p.id()));
            awaken.active = requirement.get("ready").getAsBoolean();
            awaken.setTooltip(Tooltip.create(skillGuidance(p.id())));
            return;
        }
        // Usable skills get only the use button and never the enable toggle or upgrade button.
        if (SkillUses.usable(p.id())) {
            add("skill.use", ArcanaText.tr("arcana.screen.arcana.skills.distill"),
                    dx, y + h - 34, dw, 22, "", () -> false,
                    () -> data.send(MagicPackets.Action.SKILL_USE, p.id()))
                    .setTooltip(Tooltip.create(ArcanaText.tr(
                            "arcana.screen.arcana.skills.distill.tip",
                            Integer.toString(5000))));
            return;
        }
        // With an upgrade defined, the toggle and upgrade buttons split the row, each taking about
        // half of the width left after the 6 px gap.
        boolean eligible = p.upgrade() != null;
        boolean upgraded = skillUpgrade(p.id()) > 0;
        int buttonWidth = eligible ? (dw - 6) / 2 : dw;
        add("skill.toggle", ArcanaText.tr(on
                        ? "arcana.screen.arcana.skills.disable"
                        : "arcana.screen.arcana.skills.enable"),
                dx, y + h - 34, buttonWidth, 22, "", () -> on,
                () -> data.send(MagicPackets.Action.SKILL_TOGGLE, p.id()))
                .active = data.has("skills", p.id());
        if (eligible) {
            // The upgrade can be applied when the player holds at least one skill upgrader or is
            // in creative mode; once applied the button stays highlighted and disabled.
            boolean available = data.number("skillUpgraders") > 0
                    || minecraft != null && minecraft.player != null && minecraft.player.isCreative();
            ArcanaButton upgrade = add("skill.upgrade", ArcanaText.tr(upgraded
                            ? "arcana.screen.arcana.skills.upgraded"
                            : "arcana.screen.arcana.skills.upgrade"),
                    dx + buttonWidth + 6, y + h - 34, dw - buttonWidth - 6, 22, "", () -> upgraded,
                    () -> data.send(MagicPackets.Action.SKILL_UPGRADE, p.id()));
            upgrade.active = data.has("skills", p.id()) && !upgraded && available;
            Component hint = ArcanaText.tr(upgraded
                            ? "arcana.screen.arcana.skills.upgrade.applied"
                            : available
                            ? "arcana.screen.arcana.skills.upgrade.use"
                            : "arcana.screen.arcana.skills.upgrade.keep",
                    p.upgrade().name());
            upgrade.setTooltip(Tooltip.create(lines(hint, line(p.upgrade().description()))));
        }
    }

    /**
     * Returns the server's requirement object for a skill, or a fallback with cost 0, not ready,
     * an attuning message and an empty hint. Callers read cost and ready unconditionally, so the
     * fallback must keep both fields.
     */
    private JsonObject skillRequirement(String id) {
        JsonObject all = data.state().getAsJsonObject("skillRequirements");
        if (all != null && all.has(id)) return all.getAsJsonObject(id);
        JsonObject result = new JsonObject();
        result.addProperty("cost", 0);
        result.addProperty("ready", false);
        JsonObject attuning = new JsonObject();
        attuning.addProperty("translate", "arcana.screen.arcana.attuning");
        result.add("requirement", attuning);
        result.addProperty("hint", "");
        return result;
    }

    /**
     * Reads a requirement field as text component, using the level's registry access when a level
     * is loaded and an empty one otherwise; missing or JSON null fields give an empty component.
     */
    private Component skillLine(String id, String field) {
        JsonElement value = skillRequirement(id).get(field);
        if (value == null || value.isJsonNull()) return Component.empty();
        return ArcanaText.read(value, minecraft != null && minecraft.level != null
                ? minecraft.level.registryAccess()
                : RegistryAccess.EMPTY);
    }

    private Component skillHint(String id) {
        return skillLine(id, "hint");
    }

    /**
     * Ready when the server says so; otherwise a blank requirement text means only the cost
     * remains, and any text means the requirement is still in progress.
     */
    private Component skillStatus(String id) {
        JsonObject requirement = skillRequirement(id);
        return ArcanaText.tr(requirement.get("ready").getAsBoolean()
                ? "arcana.screen.arcana.skills.status.ready"
                : ArcanaText.blank(skillLine(id, "requirement"))
                ? "arcana.screen.arcana.skills.status.complete"
                : "arcana.screen.arcana.skills.status.in_progress");
    }

    /**
     * Status, knowledge held against cost, requirement text and hint as one multi-line component;
     * blank parts drop out through lines.
     */
    private Component skillGuidance(String id) {
        JsonObject requirement = skillRequirement(id);
        return lines(skillStatus(id),
                ArcanaText.tr("arcana.screen.arcana.skills.insight",
                        RebirthUi.count(data.number("knowledge")),
                        Integer.toString(requirement.get("cost").getAsInt())),
                skillLine(id, "requirement"), skillHint(id));
    }

    /**
     * First unlearned skill in the ownedSkills order, or null once every listed skill is learned.
     */
    private MagicCatalog.Skill nextSkill() {
        return ownedSkills().stream().filter(p -> !data.has("skills", p.id()))
                .findFirst().orElse(null);
    }

    /**
     * go rebuilds first so ch has its Skills tab value before the page size is worked out from it;
     * the second refresh then shows the page holding the requested skill.
     */
    private void openSkill(String id) {
        selectedSkill = id;
        go("skills");
        int pageSize = Math.max(1, (ch - 24) / 31);
        for (int i = 0; i < ownedSkills().size(); i++) {
            if (ownedSkills().get(i).id().equals(id)) {
                skillPage = i / pageSize;
                break;
            }
        }
        refresh();
    }

    /**
     * Left edge of the realms button, moved 71 px further left when the rebirth button is present;
     * render also uses it to decide whether the title fits.
     */
    private int characterHeaderLeft() {
        return x + w - 104 - (RebirthUi.available(data) ? 71 : 0);
    }

    /**
     * Character tab: rank and realm buttons, a guide to the next skill, focus, Grimoire and aura
     * sight buttons, and the stats and race buttons. Frames under 248 px tall use the compact
     * positions.
     */
    private void characterWidgets() {
        boolean compact = h < 248;
        Component rank = ArcanaText.hooked(data.text("rank"),
                ArcanaText.rank(RankProgression.rank((int) data.number("rankIndex"))));
        add("character.ranks", ArcanaText.tr("arcana.screen.arcana.character.ranks", rank), cx,
                cy + (compact ? 48 : 61), lw, 20, "", () -> false, () -> minecraft.setScreen(new RankScreen(this)))
                .setTooltip(Tooltip.create(ArcanaText.tr("arcana.screen.arcana.character.ranks.tip")));
        add("character.realms", ArcanaText.tr("arcana.screen.arcana.character.realms"),
                characterHeaderLeft(), y + 12, 66, 20, "",
                () -> false, () -> minecraft.setScreen(new RealmAttunementScreen(this)));
        MagicCatalog.Skill next = nextSkill();
        // The next-skill guide appears only on frames at least 208 px tall; compact frames put the
        // skill name on the button itself.
        if (next != null && h >= 208) {
            ArcanaButton guide = add("character.next_skill", compact
                            ? ArcanaText.tr("arcana.screen.arcana.character.next_skill.named", next.name())
                            : ArcanaText.tr("arcana.screen.arcana.character.next_skill"),
                    cx, cy + (compact ? 72 : 84), lw, 22, "", () -> false,
                    () -> openSkill(next.id()));
            guide.setTooltip(Tooltip.create(lines(line(next.name()), skillGuidance(next.id()))));
        }
        add("character.focus", ArcanaText.tr(data.flag("meditating")
                ? "arcana.screen.arcana.character.focus.end"
                : "arcana.screen.arcana.character.focus.begin"),
                dx, y + h - 66, dw, 24, "reserve", () -> data.flag("meditating"),
                () -> {
                    // Focus sends the action and then closes the book.
                    data.send(MagicPackets.Action.FOCUS, "");
                    onClose();
                });
        add("character.grimoire", ArcanaText.tr("arcana.screen.arcana.character.grimoire"), cx, y + h - 66, lw, 24, "book", () -> false, () -> go("grimoire"));
        ArcanaButton sight = add("aura.toggle", ArcanaText.tr(data.canSeeAuras()
                        ? "arcana.screen.arcana.character.aura_sight.on"
                        : "arcana.screen.arcana.character.aura_sight.off"),
                cx, y + h - 34, lw, 22, "", data::canSeeAuras,
                () -> data.send(MagicPackets.Action.SKILL_TOGGLE, "arcana:aura_sight"));
        // Aura sight can only be toggled once learned; until then the tooltip shows how to awaken
        // it.
        sight.active = data.has("skills", "arcana:aura_sight");
        sight.setTooltip(Tooltip.create(sight.active
                ? ArcanaText.tr("arcana.screen.arcana.character.aura_sight.toggle",
                ArcanaKeys.label(ArcanaKeys.AURA))
                : lines(ArcanaText.tr("arcana.screen.arcana.character.aura_sight.awaken"),
                skillGuidance("arcana:aura_sight"))));
        int statsWidth = (dw - 6) / 2;
        add("character.stats", ArcanaText.tr("arcana.screen.arcana.character.stats"),
                        dx, y + h - 34, statsWidth, 22, "", () -> false,
                        () -> minecraft.setScreen(new StatsScreen(this)))
                .setTooltip(Tooltip.create(ArcanaText.tr("arcana.screen.arcana.character.stats.tip")));
        add("character.race", ArcanaText.tr("arcana.screen.arcana.character.race"),
                        dx + statsWidth + 6, y + h - 34, dw - statsWidth - 6, 22, "", () -> false,
                        () -> minecraft.setScreen(new RaceScreen(this)))
                .setTooltip(Tooltip.create(ArcanaText.tr("arcana.screen.arcana.character.race.tip")));
    }

    private Component tabTitle() {
        return switch (tab) {
            case "home" -> ArcanaText.tr("arcana.screen.arcana.title.home");
            case "release" -> ArcanaText.tr("arcana.screen.arcana.title.release");
            case "grimoire" -> ArcanaText.tr("arcana.screen.arcana.title.grimoire");
            case "research" -> ArcanaText.tr("arcana.screen.arcana.title.research");
            case "skills" -> ArcanaText.tr("arcana.screen.arcana.title.skills");
            case "character" -> ArcanaText.tr("arcana.screen.arcana.title.character");
            // Unknown tabs get their key with the first letter upper-cased.
            default -> Component.literal(tab.substring(0, 1).toUpperCase(Locale.ROOT) + tab.substring(1));
        };
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Draws its own full-screen dim before the frame, since renderBackground is left empty.
        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        Component title = tabTitle();
        // Skip the title where the header buttons would overlap it.
        boolean characterTitleFits = !tab.equals("character")
                || x + 116 + font.width(title) + 6 <= characterHeaderLeft();
        if (characterTitleFits && (!tab.equals("grimoire") || w >= 330)) {
            ArcanaDraw.text(g, title, tab.equals("home") ? cx : x + 116, y + 18, 0xFFDBC18A);
        }
        g.fill(cx, y + 38, x + w - 16, y + 39, 0xFF38303F);
        // Until the spell catalog has arrived only the attuning message is drawn in place of any
        // tab content.
        if (data.catalog().spells().isEmpty()) {
            ArcanaDraw.text(g, ArcanaText.tr("arcana.screen.arcana.attuning"), cx, cy + 20,
                    0xFF99929F);
        } else {
            switch (tab) {
                case "grimoire" -> drawSpell(g);
                case "release" -> drawRelease(g);
                case "research" -> drawResearch(g);
                case "skills" -> drawSkill(g);
                case "character" -> drawCharacter(g);
                default -> drawHome(g);
            }
        }
        // Widgets are drawn after the tab content and before the fade and tooltips, so overlays
        // stay on top of them.
        super.render(g, mouseX, mouseY, partial);
        // Fades in over 240 ms: the overlay alpha is 210 times the remaining fraction squared, so
        // at 120 ms it is 210 * 0.25 = 52 and at 240 ms it is gone.
        double opening = Math.clamp((System.nanoTime() - transition) / 240_000_000.0, 0.0, 1.0);
        if (opening < 1.0) {
            g.fill(x + 3, y + 40, x + w - 3, y + h - 3,
                    ((int) (210 * Math.pow(1.0 - opening, 2))) << 24 | 0x12101C);
        }
        // Meter tooltips are skipped while dragging so they do not cover the knob.
        int[] meter = outputMeter();
        if (meter != null && !outputDrag && overOutput(mouseX, mouseY, meter)) {
            g.renderTooltip(font, font.split(outputTip(), 220), mouseX, mouseY);
        }
        int[] slider = spellOutputBar();
        if (slider != null && !spellDrag && overOutput(mouseX, mouseY, slider)) {
            g.renderTooltip(font, font.split(spellOutputTip(), 220), mouseX, mouseY);
        }
        // An error notice stays beside the pointer until its expiry tick passes, kept at least 20
        // px above the bottom edge.
        if (data.noticeUntil > data.tick && data.noticeKind.equals("ERROR")) {
            g.renderTooltip(font, data.noticeShown(), mouseX, Math.min(height - 20, mouseY + 14));
        }
    }

    // Per-spell output slider (10–100%), shown for learned spells once Spell Restraint is known.
    private int[] spellOutputBar() {
        if (!tab.equals("grimoire") || editing || choosing || ch < 100
                || !data.has("skills", "arcana:spell_restraint")) {
            return null;
        }
        MagicCatalog.Spell spell = data.spell(selectedSpell);
        if (spell == null || !data.has("spells", spell.id())) {
            return null;
        }
        // The label is measured at "100" so the widest value fits before the bar starts.
        int label = font.width(ArcanaText.tr("arcana.screen.arcana.grimoire.output", "100")) + 8;
        int startX = dx + label;
        return new int[] {
                startX, cy + ch - 66, Math.max(20, dw - label), 3
        };
    }

    /**
     * Public access to the per-spell slider's bounds; it returns the same array spellOutputBar
     * builds, or null.
     */
    public int[] spellOutputBounds() {
        return spellOutputBar();
    }

    /**
     * Maps the pointer across the bar to 10..100: on a 91 px bar, 45 px in gives 10 + round(45 /
     * 90 * 90) = 55; positions past either end are clamped.
     */
    private int spellOutputAt(double mx, int[] bar) {
        return Math.clamp(10 + (int) Math.round(
                (mx - bar[0]) / Math.max(1.0, bar[2] - 1) * 90.0), 10, 100);
    }

    /**
     * Stored per-spell output clamped into 10..100, defaulting to 100 when the map or the spell's
     * entry is missing.
     */
    private int spellOutput(String spellId) {
        JsonObject state = data.state();
        if (state.has("spellOutputs") && state.get("spellOutputs").isJsonObject()) {
            JsonObject all = state.getAsJsonObject("spellOutputs");
            return all.has(spellId)
                    ? Math.clamp(all.get(spellId).getAsInt(), 10, 100)
                    : 100;
        }
        return 100;
    }

    private void drawSpellOutput(GuiGraphics g, MagicCatalog.Spell spell) {
        int[] bar = spellOutputBar();
        if (bar == null) {
            return;
        }
        // A preview from another spell is dropped, and one matching the stored value is cleared
        // once the drag has ended, since the server has confirmed it.
        if (!spellPreviewFor.equals(spell.id())) spellPreview = -1;
        if (spellPreview > 0 && !spellDrag && spellOutput(spell.id()) == spellPreview) {
            spellPreview = -1;
        }
        boolean on = data.has("enabledSkills", "arcana:spell_restraint");
        int percent = spellPreview > 0 ? spellPreview : spellOutput(spell.id());
        // The label dims while Spell Restraint is disabled and is marked when output is below 100
        // percent.
        ArcanaDraw.small(g, ArcanaText.tr("arcana.screen.arcana.grimoire.output",
                        Integer.toString(percent)), dx, bar[1] - 3,
                !on ? 0xFF99929F : percent < 100 ? 0xFFDBC18A : 0xFFE4DDD3);
        ArcanaDraw.bar(g, bar[0], bar[1], bar[2], bar[3], (percent - 10) / 90.0,
                on ? 0xFFDBC18A : 0xFF5A5266);
        // Knob position scales percent 10..100 onto the bar: 55 on a 91 px bar lands round(90 * 45
        // / 90) = 45 px in.
        int knob = bar[0] + (int) Math.round((bar[2] - 1) * (percent - 10) / 90.0);
        g.fill(knob - 1, bar[1] - 2, knob + 2, bar[1] + bar[3] + 2,
                on ? 0xFFE4DDD3 : 0xFF99929F);
    }

    private Component spellOutputTip() {
        if (!data.has("enabledSkills", "arcana:spell_restraint")) {
            return ArcanaText.tr("arcana.screen.arcana.grimoire.output.disabled.tip");
        }
        int percent = spellPreview > 0 ? spellPreview : spellOutput(selectedSpell);
        return ArcanaText.tr("arcana.screen.arcana.grimoire.output.tip",
                Integer.toString(percent));
    }

    // Output meter in the Character header row, once Power Suppression is known.
    private int[] outputMeter() {
        // Shown only on the Character tab once Power Suppression has been learned; enabling it is
        // a separate check in outputOn.
        if (!tab.equals("character") || !data.has("skills", "arcana:power_suppression")) {
            return null;
        }
        // The row is two pixels lower on frames at least 248 px tall, matching the larger
        // character layout.
        return new int[]{dx, cy + (h < 248 ? 24 : 26), dw, 3};
    }

    /** {left, row, width, height} of the output meter, or null. */
    public int[] outputMeterBounds() {
        return outputMeter();
    }

    private boolean outputOn() {
        return data.has("enabledSkills", "arcana:power_suppression");
    }

    /**
     * The hit area pads the thin bar by 2 px on each side and 4 px above and below so it can be
     * grabbed.
     */
    private boolean overOutput(double mx, double my, int[] bar) {
        return mx >= bar[0] - 2 && mx < bar[0] + bar[2] + 2
                && my >= bar[1] - 4 && my < bar[1] + bar[3] + 4;
    }

    /**
     * Maps the pointer to 1..100: on a 100 px bar, 50 px in gives 1 + round(50 / 99 * 99) = 51.
     */
    private int outputAt(double mx, int[] bar) {
        return Math.clamp(1 + (int) Math.round((mx - bar[0]) / Math.max(1.0, bar[2] - 1) * 99.0), 1, 100);
    }

    /**
     * A preview wins; otherwise a stored value of zero or less counts as 100 percent.
     */
    private int outputPercent() {
        double stored = data.number("epOutput");
        return outputPreview > 0 ? outputPreview : stored <= 0 ? 100 : (int) Math.round(stored);
    }

    private void drawOutput(GuiGraphics g) {
        int[] bar = outputMeter();
        if (bar == null) return;
        // Clears a finished preview once the stored output has caught up to it.
        if (outputPreview > 0 && !outputDrag && Math.round(data.number("epOutput")) == outputPreview) {
            outputPreview = -1;
        }
        boolean on = outputOn();
        int percent = outputPercent();
        ArcanaDraw.bar(g, bar[0], bar[1], bar[2], bar[3], percent / 100.0,
                on ? 0xFFB29AE8 : 0xFF5A5266);
        int knob = bar[0] + (int) Math.round((bar[2] - 1) * (percent - 1) / 99.0);
        g.fill(knob - 1, bar[1] - 2, knob + 2, bar[1] + bar[3] + 2,
                on ? 0xFFDBC18A : 0xFF99929F);
        // While dragging, the reading is EP scaled by the preview percent, at least 1; otherwise
        // the server's shown EP is used when suppression is on and full EP when it is off.
        double shown = on
                ? outputPreview > 0 ? Math.max(1, Math.round(data.number("ep") * percent / 100.0))
                : data.number("epShown")
                : data.number("ep");
        Component label = !on
                ? ArcanaText.tr("arcana.screen.arcana.character.output.off")
                : percent >= 100
                ? ArcanaText.tr("arcana.screen.arcana.character.output.full")
                : ArcanaText.tr("arcana.screen.arcana.character.output.read_as",
                RebirthUi.count(shown), Integer.toString(percent));
        // The label sits to the right of the EP line and is drawn only if more than 30 px remain
        // there, trimmed to fit.
        int used = font.width(epLine()) + 8;
        if (dw - used > 30) {
            ArcanaDraw.small(g, ArcanaDraw.fit(label, dw - used), dx + used, cy + 14,
                    on && percent < 100 ? 0xFFB29AE8 : 0xFF99929F);
        }
    }

    /**
     * Tooltip with the current percent and the EP others would read, never below 1.
     */
    private Component outputTip() {
        if (!outputOn()) {
            return ArcanaText.tr("arcana.screen.arcana.character.output.disabled.tip");
        }
        int percent = outputPercent();
        return ArcanaText.tr("arcana.screen.arcana.character.output.tip",
                Integer.toString(percent),
                RebirthUi.count(
                        Math.max(1L, Math.round(data.number("ep") * percent / 100.0))));
    }

    private Component epLine() {
        return ArcanaText.tr("arcana.screen.arcana.character.ep",
                RebirthUi.count(data.number("ep")));
    }

    /**
     * Left empty so the default background is not drawn; render paints its own dim overlay first.
     */
    @Override
    public void renderBackground(GuiGraphics g, int x, int y, float partial) {
    }

    /**
     * Spell name width leaves 28 px for the favourite star plus the header buttons counted in
     * teachReserve on the Grimoire; the subtitle uses the full width.
     */
    private void heading(GuiGraphics g, String glyph, Component name, Component subtitle) {
        ArcanaDraw.icon(g, glyph, dx, cy, 32, 0xFFDBC18A);
        int reserve = tab.equals("grimoire") ? 28 + teachReserve : 0;
        ArcanaDraw.text(g, ArcanaDraw.fit(name, dw - 40 - reserve), dx + 40, cy + 3, 0xFFE4DDD3);
        ArcanaDraw.small(g, ArcanaDraw.fit(subtitle, dw - 40), dx + 40, cy + 18, 0xFFB29AE8);
    }

    /**
     * Animated home emblem: two counter-rotating seals, a bobbing icon and four dots orbiting 11
     * px outside the inner seal, all driven by wall-clock time.
     */
    private void drawHome(GuiGraphics g) {
        int centerX = x + w / 2;
        int centerY = cy + (h - 113) / 2;
        double time = System.nanoTime() / 1_000_000_000.0;
        int radius = Math.min(46, (h - 114) / 2);
        ArcanaDraw.seal(g, centerX, centerY, radius, 0xFFB29AE8, time * 0.08);
        ArcanaDraw.seal(g, centerX, centerY, radius + 8, 0x706E5A43, -time * 0.05);
        ArcanaDraw.icon(g, "reserve", centerX - 16, centerY - 16 + (int) Math.round(Math.sin(time * 1.5)),
                32, 0xFFDBC18A);
        for (int i = 0; i < 4; i++) {
            double angle = time * 0.2 + i * Math.PI / 2.0;
            int px = centerX + (int) (Math.cos(angle) * (radius + 11));
            int py = centerY + (int) (Math.sin(angle) * (radius + 11));
            g.fill(px, py, px + 2, py + 2, 0xFFDBC18A);
        }
        g.fill(centerX - 81, centerY, centerX - 54, centerY + 1, 0xFF6E5A43);
        g.fill(centerX + 55, centerY, centerX + 82, centerY + 1, 0xFF6E5A43);
    }

    private void drawRelease(GuiGraphics g) {
        ArcanaDraw.wrap(g, ArcanaText.tr("arcana.screen.arcana.release.instructions"), cx, cy, cw, 0xFFE4DDD3, 2);
        ArcanaDraw.wrap(g, ArcanaText.tr("arcana.screen.arcana.release.note"), cx, cy + 64, cw, 0xFF99929F, 3);
        // Compares the typed chant with the saved one after trimming and collapsing runs of
        // whitespace to single spaces, so spacing alone does not count as unsaved.
        boolean saved = words.getValue().trim().replaceAll("\\s+", " ").equals(data.releaseWords());
        ArcanaDraw.small(g, ArcanaText.tr(saved
                        ? "arcana.screen.arcana.release.saved"
                        : "arcana.screen.arcana.release.unsaved"),
                cx, y + h - 52, saved ? 0xFFB29AE8 : 0xFF99929F);
    }

    /**
     * Rolled unique spells and anti-magic techniques skip the rank check; other spells are allowed
     * by the player's rank together with the spell's mastery XP and tier.
     */
    private boolean rankAllowed(MagicCatalog.Spell spell) {
        return RebirthUnique.isRolled(spell.id()) || AntiMagic.isTechnique(spell.id())
                || RankProgression.allows(RankProgression.rank(
                (int) data.number("rankIndex")), spell.rank(),
                (int) data.mastery(spell.id(), "xp"), (int) data.mastery(spell.id(), "tier"));
    }

    /**
     * Apprenticed spells name their teacher; unlearned ones show rank and schools; learned but
     * rank-locked ones show the lock; all others add a mana cost whose suffix depends on how the
     * spell spends it.
     */
    private Component spellSubtitle(MagicCatalog.Spell p) {
        if (TeachClient.apprenticed(p.id())) {
            return ArcanaText.tr("arcana.screen.arcana.grimoire.subtitle.apprentice",
                    ArcanaText.user(TeachClient.teacher(p.id())));
        }
        Component rank = ArcanaText.rank(p.rank());
        Component schools = SpellTypes.labelText(p);
        if (!data.has("spells", p.id())) {
            return ArcanaText.tr("arcana.screen.arcana.grimoire.subtitle.unlearned", rank, schools);
        }
        if (!rankAllowed(p)) {
            return ArcanaText.tr("arcana.screen.arcana.grimoire.subtitle.locked", rank);
        }
        MutableComponent cost = ArcanaText.tr("arcana:summon_player".equals(p.id())
                        ? "arcana.screen.arcana.grimoire.cost.minimum"
                : ArrowSpells.isArrowSpell(p.id())
                        ? "arcana.screen.arcana.grimoire.cost.per_shot"
                : "arcana:self_regeneration".equals(p.id())
                        ? "arcana.screen.arcana.grimoire.cost.per_health"
                : "arcana:float_item".equals(p.id())
                        ? "arcana.screen.arcana.grimoire.cost.per_drop"
                : "arcana:impact_boots".equals(p.id())
                        ? "arcana.screen.arcana.grimoire.cost.per_landing"
                : "arcana:earth_movement".equals(p.id())
                        ? "arcana.screen.arcana.grimoire.cost.per_block"
                : !FireSpells.costSuffix(p.id()).isEmpty()
                        ? "arcana.screen.arcana.grimoire.cost.per_shot"
                        : "arcana.screen.arcana.grimoire.cost",
                costLabel(data.mastery(p.id(), "mana")));
        return ArcanaText.tr("arcana.screen.arcana.grimoire.subtitle.known", rank, schools, cost);
    }

    /**
     * Draws the Grimoire detail text: an empty-list message without a selection, otherwise the
     * heading plus the edit hint, the option hint and scroll bar, or description, form or mastery
     * line, book hint and output slider. The binding prompt is drawn last over the slot area.
     */
    private void drawSpell(GuiGraphics g) {
        MagicCatalog.Spell p = data.spell(selectedSpell);
        if (p == null) {
            // The empty message explains why: favourites-only is on, no spell has been learned at
            // all, or the filters match nothing.
            ArcanaDraw.wrap(g, ArcanaText.tr(favoritesOnly
                    ? "arcana.screen.arcana.grimoire.empty.favorites"
                    : data.list("spells").isEmpty()
                    ? "arcana.screen.arcana.grimoire.empty.first_spark"
                    : "arcana.screen.arcana.grimoire.empty.no_match"),
                    cx, cy + 3, cw, 0xFF99929F, 3);
            return;
        }
        heading(g, p.icon(), line(p.name()), spellSubtitle(p));
        if (editing) {
            ArcanaDraw.small(g, ArcanaDraw.fit(
                            ArcanaText.tr("arcana.screen.arcana.grimoire.incantation.hint"), dw),
                    dx, cy + 60, 0xFF99929F);
        } else if (choosing) {
            if (ch >= 150) {
                ArcanaDraw.small(g, ArcanaDraw.fit(optionHint(p), dw), dx, cy + 36, 0xFF99929F);
            }
            drawOptionBar(g);
        } else {
            boolean known = data.has("spells", p.id());
            // Compact panels skip the description; unlearned spells need 16 px more because their
            // book hint takes more room.
            boolean compact = ch < (known ? 100 : 116);
            int outputLine = spellOutputBar() != null ? 1 : 0;
            // Description lines are 11 px with 100 px kept for the rest: ch 130 gives 2 wrapped
            // lines, while ch 115 gives 1 and falls back to the first sentence, cut with "..." if
            // still too wide. The output slider takes one more line when shown.
            int lines = Math.max(1, (ch - 100) / 11 - outputLine);
            if (!compact && lines == 1) {
                String summary = data.description(p);
                int cut = summary.indexOf(". ");
                if (cut >= 0) summary = summary.substring(0, cut + 1);
                if (font.width(summary) > dw) {
                    summary = font.plainSubstrByWidth(summary, Math.max(0, dw - font.width("..."))) + "...";
                }
                ArcanaDraw.text(g, summary, dx, cy + 36, 0xFF99929F);
            } else if (!compact) {
                ArcanaDraw.wrap(g, data.description(p), dx, cy + 36, dw, 0xFF99929F, lines);
            }
            if (known && formRow(p)) {
                int form = data.tier(p.id());
                int top = data.unlocked(p.id());
                if (ch >= 88) {
                    ArcanaDraw.small(g, ArcanaDraw.fit(form < top
                                    ? ArcanaText.tr("arcana.screen.arcana.grimoire.form.cast_as.top",
                                    formName(p, form), SpellEvolution.nameText(top))
                                    : ArcanaText.tr("arcana.screen.arcana.grimoire.form.cast_as",
                                    formName(p, form)), dw), dx, cy + ch - 56,
                            form == 2 ? 0xFFBD7EFF : form == 1
                                    ? 0xFFFFCD62
                                    : data.mastery(p.id(), "progress") >= 1.0
                                    ? 0xFF55BAFF : 0xFF8071AD);
                }
            } else if (known) {
                // Without a form row, learned spells show a mastery line and bar: apprentice
                // practice toward the teaching goal, a reached form, ready for scroll or mastered,
                // or progress as a percent. The bar is full once any form above the base is
                // reached.
                int top = cy + ch - 48;
                int tier = (int) data.mastery(p.id(), "tier");
                int color = data.masteryColor(p.id());
                int goal = SpellTeaching.goal(
                        (int) data.number("rankIndex"), p);
                boolean practising = TeachClient.apprenticed(p.id());
                Component label = practising
                        ? ArcanaText.tr("arcana.screen.arcana.grimoire.mastery.practise",
                        ArcanaText.num(goal), ArcanaText.num((int) data.mastery(p.id(), "xp")))
                        : tier == 2 || tier == 1
                        ? SpellEvolution.nameText(tier)
                        : data.mastery(p.id(), "progress") >= 1.0
                        ? ArcanaText.tr(p.ascension() == null
                                ? "arcana.screen.arcana.grimoire.mastery.mastered"
                                : "arcana.screen.arcana.grimoire.mastery.ready_scroll")
                        : ArcanaText.tr("arcana.screen.arcana.grimoire.mastery.progress",
                        ArcanaText.dec(100.0 * data.mastery(p.id(), "progress"), 1));
                // Notes a lower form being cast when the player has chosen one below the reached
                // tier.
                if (tier > 0 && data.tier(p.id()) < tier) {
                    label = ArcanaText.tr("arcana.screen.arcana.grimoire.mastery.cast_as",
                            label, formName(p, data.tier(p.id())));
                }
                ArcanaDraw.small(g, ArcanaDraw.fit(label, dw), dx, top, color);
                ArcanaDraw.bar(g, dx, top + 12, dw, 3, tier > 0 ? 1.0
                        : practising ? Math.min(1.0, data.mastery(p.id(), "xp") / goal)
                        : data.mastery(p.id(), "progress"), color);
            } else {
                // The hint wraps to as many 11 px lines as fit above the bottom buttons, at least
                // one.
                int top = compact ? cy + 35 : cy + ch - 58;
                ArcanaDraw.wrap(g, bookHint(p), dx, top, dw, 0xFFDBC18A,
                        Math.max(1, (cy + ch - 25 - top) / 11));
            }
            drawSpellOutput(g, p);
            // Recomputes the page count the same way spellWidgets does, so the page label matches
            // the pager buttons.
            int pageSize = Math.max(1, (ch - 24) / 26);
            int pages = (ownedSpells().size() + pageSize - 1) / pageSize;
            if (pages > 1) {
                ArcanaDraw.small(g, (spellPage + 1) + " / " + pages, cx + lw / 2 - 12, cy + ch - 15, 0xFF99929F);
            }
        }
        if (binding >= 0) {
            ArcanaDraw.small(g, ArcanaText.tr("arcana.screen.arcana.grimoire.binding"),
                    cx, y + h - 63, 0xFFB29AE8);
        }
    }

    private MagicCatalog.Research project() {
        return data.catalog().research().stream()
                .filter(p -> p.id().equals(selectedResearch)).findFirst().orElse(null);
    }

    private MagicCatalog.Skill skill() {
        return data.catalog().skills().stream()
                .filter(p -> p.id().equals(selectedSkill)).findFirst().orElse(null);
    }

    private void drawResearch(GuiGraphics g) {
        MagicCatalog.Research p = project();
        if (p == null) {
            return;
        }
        // The subtitle shows current level over the project's maximum level.
        heading(g, p.icon(), line(p.name()), Component.literal(data.level(p.id()) + " / " + p.maxLevel()));
        int bottom = ArcanaDraw.wrap(g, p.description(), dx, cy + 35, dw, 0xFF99929F, 4);
        // A missing book is reported first; the skill guidance appears only after the book has
        // been read.
        if (!data.has("books", p.book())) {
            MagicCatalog.Tome book = data.tome(p.book());
            ArcanaDraw.wrap(g, ArcanaText.tr("arcana.screen.arcana.research_page.study",
                    book == null ? p.book() : book.name()),
                    dx, bottom + 9, dw, 0xFFDBC18A, 2);
        } else if (!p.skill().isBlank() && !data.has("skills", p.skill())) {
            ArcanaDraw.wrap(g, skillGuidance(p.skill()), dx, bottom + 9, dw, 0xFFDBC18A,
                    Math.max(1, (y + h - 42 - bottom - 9) / 11));
        }
        ArcanaDraw.small(g, ArcanaText.tr("arcana.screen.arcana.research_page.insight",
                        RebirthUi.count(data.number("knowledge"))),
                cx, y + h - 26, 0xFFDBC18A);
        int pageSize = Math.max(1, (ch - 24) / 31);
        int pages = (data.catalog().research().size() + pageSize - 1) / pageSize;
        if (pages > 1) {
            ArcanaDraw.small(g, (researchPage + 1) + " / " + pages, cx + lw / 2 - 12, cy + ch - 15, 0xFF99929F);
        }
    }

    /**
     * Upgrade level from state, clamped to 0 or 1, and 0 when absent.
     */
    private int skillUpgrade(String id) {
        JsonObject upgrades = data.state().getAsJsonObject("skillUpgrades");
        return upgrades != null && upgrades.has(id) ? Math.clamp(upgrades.get(id).getAsInt(), 0, 1) : 0;
    }

    /**
     * Unlearned skills show knowledge against cost in the subtitle and a layout that shrinks the
     * description to keep status, requirement and hint visible; learned skills show their enabled
     * and upgraded state and the upgraded description once applied.
     */
    private void drawSkill(GuiGraphics g) {
        MagicCatalog.Skill p = skill();
        if (p == null) {
            return;
        }
        if (!data.has("skills", p.id())) {
            JsonObject requirement = skillRequirement(p.id());
            heading(g, p.icon(), line(p.name()), ArcanaText.tr("arcana.screen.arcana.skills.insight",
                    RebirthUi.count(data.number("knowledge")),
                    Integer.toString(requirement.get("cost").getAsInt())));
            Component trial = skillLine(p.id(), "requirement");
            // Shrink the description so the status, requirement and hint lines still fit.
            int availableLines = (y + h - 42 - cy - 35) / 11;
            // Status, hint and spacing reserve 3 lines plus up to 3 for the requirement text; the
            // description gets what is left but never fewer than 2 lines.
            int reservedLines = 3 + (ArcanaText.blank(trial) ? 0
                    : Math.min(3, ArcanaDraw.lines(trial, dw).size()));
            int room = availableLines - reservedLines;
            int bottom = ArcanaDraw.wrap(g, p.description(), dx, cy + 35, dw, 0xFF99929F,
                    Math.max(2, Math.min(ArcanaDraw.lines(p.description(), dw).size(), room)));
            ArcanaDraw.text(g, skillStatus(p.id()), dx, bottom + 8, 0xFFDBC18A);
            int remaining = Math.max(1, (y + h - 42 - bottom - 23) / 11);
            int after = ArcanaText.blank(trial) ? bottom + 23
                    : ArcanaDraw.wrap(g, trial, dx, bottom + 23, dw, 0xFFDBC18A, Math.min(3, remaining));
            // The hint is drawn only if at least one 11 px line remains above the bottom buttons.
            if (y + h - 42 - after >= 11) {
                ArcanaDraw.wrap(g, skillHint(p.id()), dx, after + 4, dw, 0xFF99929F,
                        Math.max(1, (y + h - 46 - after) / 11));
            }
            return;
        }
        boolean upgraded = p.upgrade() != null && skillUpgrade(p.id()) > 0;
        boolean enabled = data.has("enabledSkills", p.id());
        heading(g, p.icon(), line(p.name()), ArcanaText.tr(upgraded && enabled
                        ? "arcana.screen.arcana.skills.state.upgraded_enabled"
                        : upgraded
                        ? "arcana.screen.arcana.skills.state.upgraded_disabled"
                        : enabled
                        ? "arcana.screen.arcana.skills.state.enabled"
                        : "arcana.screen.arcana.skills.state.disabled"));
        ArcanaDraw.wrap(g, upgraded ? p.upgrade().description() : p.description(), dx, cy + 35, dw, 0xFF99929F,
                Math.max(1, (ch - 64) / 11));
        if (p.upgrade() != null && !upgraded) {
            ArcanaDraw.small(g, ArcanaDraw.fit(p.upgrade().name(), dw), dx, cy + ch - 16, 0xFFDBC18A);
        }
        int pageSize = Math.max(1, (ch - 24) / 31);
        int pages = (ownedSkills().size() + pageSize - 1) / pageSize;
        if (pages > 1) {
            ArcanaDraw.small(g, (skillPage + 1) + " / " + pages, cx + lw / 2 - 12, cy + ch - 15, 0xFF99929F);
        }
    }

    private void drawCharacter(GuiGraphics g) {
        boolean compact = h < 248;
        // The stored soul colour is forced fully opaque before it tints the seal and the soul
        // line.
        int soul = 0xFF000000 | (int) data.number("soulColor");
        int centerX = cx + lw / 2;
        int centerY = cy + (compact ? 24 : 31);
        ArcanaDraw.seal(g, centerX, centerY, compact ? 22 : 30, soul,
                System.nanoTime() / 1_000_000_000.0 * 0.08);
        ArcanaDraw.icon(g, "reserve", centerX - 12, centerY - 12, 24, 0xFFDBC18A);
        MagicCatalog.Skill next = nextSkill();
        // The next-skill name and its requirement, or knowledge against cost when no requirement
        // text exists, are drawn under the seal only on full-size frames.
        if (next != null && !compact) {
            int bottom = ArcanaDraw.wrap(g, next.name(), cx, cy + 111, lw, 0xFFDBC18A, 2);
            if (y + h - 71 - bottom >= 11) {
                Component trial = skillLine(next.id(), "requirement");
                ArcanaDraw.wrap(g, ArcanaText.blank(trial)
                                ? ArcanaText.tr("arcana.screen.arcana.skills.insight",
                                Integer.toString((int) data.number("knowledge")),
                                Integer.toString(skillRequirement(next.id()).get("cost").getAsInt()))
                                : trial,
                        cx, bottom + 3, lw, 0xFF99929F, Math.max(1, (y + h - 74 - bottom) / 11));
            }
        }
        ArcanaDraw.text(g, ArcanaText.tr("arcana.screen.arcana.character.existence"), dx, cy, 0xFF99929F);
        ArcanaDraw.text(g, epLine(), dx, cy + 14, 0xFFDBC18A);
        drawOutput(g);
        ArcanaDraw.text(g, ArcanaText.tr("arcana.screen.arcana.character.magicule"), dx, cy + (compact ? 28 : 37), 0xFF99929F);
        ArcanaDraw.text(g, RebirthUi.count(Math.floor(data.number("magicule"))) + " / "
                + RebirthUi.count(data.number("maxMagicule")), dx, cy + (compact ? 42 : 51), 0xFFB29AE8);
        // Magicule fill ratio, with the divisor kept at least 1 so a zero maximum cannot divide by
        // zero.
        ArcanaDraw.bar(g, dx, cy + (compact ? 57 : 66), dw, 4,
                data.number("magicule") / Math.max(1, data.number("maxMagicule")), 0xFFB29AE8);
        ArcanaDraw.text(g, ArcanaText.tr("arcana.screen.arcana.character.soul",
                MagicProfile.soulNameText(data.text("soul"))), dx, cy + (compact ? 72 : 83), soul);
        int count = data.list("summons").size();
        if (count > 0) {
            ArcanaDraw.small(g, ArcanaDraw.fit(ArcanaText.plural("arcana.screen.arcana.character.familiars", count,
                            costLabel(data.number("familiarUpkeep"))), dw), dx,
                    cy + (compact ? 86 : 102), 0xFF99929F);
        }
    }

    /**
     * Whole amounts print without decimals and others with one: 2.0 gives "2", 1.5 gives "1.5".
     */
    private static String costLabel(double amount) {
        return amount == Math.rint(amount) ? Integer.toString((int) amount)
                : String.format(Locale.ROOT, "%.1f", amount);
    }

    /**
     * While a slot waits for a key, every key goes to binding: Escape cancels, Backspace unbinds,
     * and a key already used by another Arcana key, another slot or the party key is refused with
     * an error notice while binding stays open. Otherwise the menu key closes the book unless a
     * text box or editor is in use.
     */
    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (binding >= 0) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                binding = -1;
                refresh();
                return true;
            }
            // Backspace becomes the unknown key, which skips the conflict check and leaves the
            // slot unbound.
            InputConstants.Key value = key == GLFW.GLFW_KEY_BACKSPACE ? InputConstants.UNKNOWN
                    : InputConstants.getKey(key, scan);
            if (!value.equals(InputConstants.UNKNOWN)) {
                ArrayList<KeyMapping> reserved = new ArrayList<>(List.of(
                        ArcanaKeys.MENU, ArcanaKeys.CAST, ArcanaKeys.CANCEL, ArcanaKeys.AURA,
                        ArcanaKeys.SONIC,
                        ArcanaKeys.NEXT, ArcanaKeys.PREVIOUS,
                        PartyClient.OPEN));
                for (int i = 0; i < ArcanaKeys.SLOTS.length; i++) {
                    if (i == binding) {
                        continue;
                    }
                    reserved.add(ArcanaKeys.SLOTS[i]);
                }
                if (reserved.stream().anyMatch(k -> k.getKey().equals(value))) {
                    data.show(ArcanaText.tr("arcana.screen.arcana.grimoire.binding.taken"),
                            "ERROR", 60);
                    return true;
                }
            }
            // The new key is applied, key mappings rebuilt and options saved so the binding
            // persists, then the waiting state ends.
            ArcanaKeys.SLOTS[binding].setKey(value);
            KeyMapping.resetMapping();
            minecraft.options.save();
            binding = -1;
            refresh();
            return true;
        }
        // The menu key is ignored on the release tab, while editing and while the search box has
        // focus, so it can be typed as text.
        if (!tab.equals("release")
                && !editing
                && (searchBox == null || !searchBox.isFocused())
                && ArcanaKeys.MENU.matches(key, scan)) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    public String currentTab() {
        return tab;
    }

    /**
     * Live navigation state as a map in insertion order, including the current spell and skill
     * list orders.
     */
    public Map<String, Object> navigation() {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("tab", tab);
        result.put("spell", selectedSpell);
        result.put("research", selectedResearch);
        result.put("skill", selectedSkill);
        result.put("spellPage", spellPage);
        result.put("skillPage", skillPage);
        result.put("researchPage", researchPage);
        result.put("search", spellSearch);
        result.put("type", typeFilter);
        result.put("rank", rankFilter);
        result.put("view", spellView);
        result.put("choosing", choosing);
        result.put("editing", editing);
        result.put("extraHotbar", extraOpen);
        result.put("favoritesOnly", favoritesOnly);
        result.put("spellOrder", ownedSpells().stream().map(MagicCatalog.Spell::id).toList());
        result.put("skillOrder", ownedSkills().stream().map(MagicCatalog.Skill::id).toList());
        return result;
    }

    /**
     * Text after the first colon; an id without a colon is returned unchanged because indexOf
     * gives -1 and the substring starts at 0.
     */
    private static String shortId(String id) {
        return id.substring(id.indexOf(':') + 1);
    }
}
