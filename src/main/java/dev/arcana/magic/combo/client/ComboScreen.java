/*
 * Client screen for composing a combo recipe of up to twelve spell steps, and for browsing saved
 * combos to copy or archive. Every edit flows through commit, which writes the edit boxes into the
 * selected step, and dirty, which drops the current quote, bumps serial and restarts a short
 * countdown. containerTick then sends a QUOTE request, and the static reply matches the server's
 * answer by serial before storing the quote. The Create button works only while a quote is held
 * and no write is pending. Widgets are never patched in place: refresh discards them all and init
 * rebuilds them from the fields.
 */
package dev.arcana.magic.combo.client;

import com.google.gson.JsonParser;

import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.combo.ComboBalance;
import dev.arcana.magic.combo.ComboLibrary;
import dev.arcana.magic.combo.ComboMenu;
import dev.arcana.magic.combo.ComboPackets;
import dev.arcana.magic.combo.ComboRecipe;
import dev.arcana.magic.combo.ComboWorkbench;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.ArgRefusal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The annotation subscribes the static screens handler on the client, so the workbench menu type
 * is bound to this screen's constructor when menu screens are registered.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class ComboScreen extends AbstractContainerScreen<ComboMenu> {

    private final MagicClient data = MagicClient.INSTANCE;
    /**
     * The working recipe, replaced step by step as records are rebuilt; selected indexes into it
     * and is -1 when no step is chosen.
     */
    private final List<ComboRecipe.Step> steps = new ArrayList<>();
    /**
     * Name and cooldown are kept as raw text so they survive widget rebuilds; the cooldown is in
     * seconds and only turns into ticks inside recipe().
     */
    private String name = Component.translatable("arcana.screen.combo.default_name").getString();
    private String cooldown = "30";
    private String search = "";
    private Component error = Component.empty();
    private Component status = Component.empty();
    private EditBox nameBox;

    private EditBox cooldownBox;
    private EditBox startBox;
    private EditBox castBox;
    private EditBox buffBox;
    /**
     * Panel bounds, then the left list column's width, the right column's x and the right column's
     * width, all recomputed in init from the window size.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    private int left;
    private int right;
    private int rw;
    private int selected = -1;
    private int page;
    /**
     * Raised by dirty and by each request sent, so a reply carrying an older serial is ignored.
     */
    private int serial;
    /**
     * Ticks left before an automatic quote; starting at 1 asks for a quote on the first tick once
     * there are steps, and dirty resets it to 6.
     */
    private int quoteDelay = 1;
    private boolean picking;
    private boolean library;
    /**
     * True while a WRITE request awaits its reply, which keeps Create disabled.
     */
    private boolean pending;
    /**
     * Set during init so responders fired by rebuilt widgets don't count as edits.
     */
    private boolean building;
    private boolean compact;
    private ComboBalance.Quote quote;
    /**
     * JSON of the recipe as it stood when the current quote arrived; a write is sent only when the
     * recipe still serialises to exactly this.
     */
    private String quotedJson = "";
    private ArcanaButton create;

    public ComboScreen(ComboMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(ComboWorkbench.MENU, ComboScreen::new);
    }

    /**
     * The inherited background and label hooks draw nothing, because render paints the whole panel
     * itself.
     */
    @Override protected void renderBg(GuiGraphics g, float partial, int mx, int my) {}
    @Override protected void renderLabels(GuiGraphics g, int mx, int my) {}
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float partial) {}
    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        // Closing goes through the player, so the open container is closed as well as the screen.
        minecraft.player.closeContainer();
    }

    /**
     * Any visible change goes through here; old widgets, and so their focus, are dropped and
     * rebuilt from the current fields.
     */
    private void refresh() {
        clearWidgets();
        init();
    }

    /**
     * Both overloads make a 20-pixel-high button whose id gets the "combo." prefix and whose
     * highlight predicate is always false.
     */
    private ArcanaButton button(String id, String label, int bx, int by, int bw, Runnable action) {
        return addRenderableWidget(new ArcanaButton("combo." + id, label, bx, by, bw, 20, "",
                () -> false, action));
    }

    private ArcanaButton button(String id, Component label, int bx, int by, int bw, Runnable action) {
        return addRenderableWidget(new ArcanaButton("combo." + id, label, bx, by, bw, 20, "",
                () -> false, action));
    }

    /**
     * The value is set before the responder is attached, so seeding the box does not itself report
     * a change.
     */
    private EditBox field(Component label, String value, int bx, int by, int bw, int length,
                          Consumer<String> change) {
        EditBox box = new EditBox(font, bx, by, bw, 18, label);
        box.setMaxLength(length);
        box.setValue(value);
        box.setResponder(change);
        addRenderableWidget(box);
        return box;
    }

    @Override
    protected void init() {
        // While widgets are rebuilt, responders must not mark the recipe dirty.
        building = true;
        // Example for an 800 by 400 window: w 590, h 370, x 105, y 15, not compact, left max(108,
        // min(164, 196)) = 164, right 289, rw 394.
        w = Math.min(590, width - 20);
        h = Math.min(370, height - 20);
        x = (width - w) / 2;
        y = (height - h) / 2;
        compact = h < 310;
        left = Math.max(108, Math.min(164, w / 3));
        right = x + left + 20;
        rw = x + w - 12 - right;
        button("back", Component.translatable("arcana.screen.combo.close"), x + 10, y + 10, 86, this::onClose);
        button("library", Component.translatable(library
                        ? "arcana.screen.combo.editor" : "arcana.screen.combo.my_combos"),
                x + w - 96, y + 10, 84, () -> {
                    // Switching between library and editor also closes the spell picker and
                    // returns to the first page.
                    library = !library;
                    picking = false;
                    page = 0;
                    refresh();
                });
        // The library view builds only its own list and paging, then returns with building
        // cleared.
        if (library) { libraryWidgets(); building = false; return; }

        nameBox = field(Component.translatable("arcana.screen.combo.name_field"), name, x + 12, y + 46, w - 144, 40, value -> { name = value; dirty(); });
        cooldownBox = field(Component.translatable("arcana.screen.combo.cooldown_field"), cooldown, x + w - 122, y + 46, 110, 8, value -> { cooldown = value; dirty(); });
        int listY = y + 84;
        // commit runs first so values typed into the step boxes are saved before those boxes are
        // discarded; the picker toggles with an empty search.
        button("add", Component.translatable(compact ? "arcana.screen.combo.add_short" : "arcana.screen.combo.add"), x + 12, y + 69, compact ? left - 74 : left - 12, () -> { commit(); picking = !picking; page = 0; search = ""; refresh(); });
        if (picking) {
            // Each keystroke rebuilds the filtered list, which replaces this box, so the responder
            // finds the new box by its translation key and refocuses it to let typing continue.
            field(Component.translatable("arcana.screen.combo.search"), search, x + 12, y + 94, left - 12, 48,
                    value -> { search = value; page = 0; refresh();
                        for (var child : children()) if (child instanceof EditBox field
                                && "arcana.screen.combo.search".equals(ArcanaText.keyOf(field.getMessage()))) { setFocused(field); field.setFocused(true); }});
            List<MagicCatalog.Spell> available = available();
            // Picker rows fit the free height; with h 370 that is (370 - 227) / 23 = 6 rows, and
            // 13 matching spells give (13 + 5) / 6 = 3 pages.
            int rows = Math.max(1, (h - (compact ? 200 : 227)) / 23);
            int pages = Math.max(1, (available.size() + rows - 1) / rows);
            // The page is clamped because the list may have shrunk after a search or removal.
            page = Math.clamp(page, 0, pages - 1);
            for (int i = page * rows; i < Math.min(available.size(), (page + 1) * rows); i++) {
                var spell = available.get(i);
                button("pick." + spell.id(), spell.name(), x + 12, y + 118 + (i - page * rows) * 23, left - 12, () -> add(spell))
                        .setTooltip(Tooltip.create(Component.translatable("arcana.screen.combo.name_rank", spell.name(), ArcanaText.rank(spell.rank()))));
            }
            paging(pages, y + h - 99);
        } else {
            // Step rows use 24-pixel spacing; with h 370, (370 - 209) / 24 = 6 steps per page.
            int rows = Math.max(1, (h - (compact ? 188 : 209)) / 24);
            int pages = Math.max(1, (steps.size() + rows - 1) / rows);
            page = Math.clamp(page, 0, pages - 1);
            for (int i = page * rows; i < Math.min(steps.size(), (page + 1) * rows); i++) {
                int index = i;
                var step = steps.get(i);
                var spell = data.spell(step.spell());
                // The step button lights up while selected; clicking commits the boxes into the
                // old step before switching the selection.
                ArcanaButton b = addRenderableWidget(new ArcanaButton("combo.step." + i, Component.translatable("arcana.screen.combo.step", String.valueOf(i + 1), spell == null ? step.spell() : spell.name()), x + 12, listY + 10 + (i - page * rows) * 24, left - 12, 21, "",
                        () -> selected == index, () -> { commit(); selected = index; refresh(); }));
                b.setTooltip(Tooltip.create(Component.translatable("arcana.screen.combo.step_tip", seconds(step.startTicks()), seconds(step.releaseTick()))));
            }
            paging(pages, y + h - 99);
        }
        // The step editor is built only for a selection that still points inside the list.
        if (selected >= 0 && selected < steps.size()) stepWidgets();
        create = button("create", Component.translatable("arcana.screen.combo.write_book"), x + w - 114, y + h - 32, 102, () -> send(true));
        create.setTooltip(Tooltip.create(Component.translatable("arcana.screen.combo.write_book_tip")));
        // Creation is enabled or not from the current quote, pending flag and step count.
        updateCreate();
        building = false;
    }

    private List<MagicCatalog.Spell> available() {
        // Lists spells recorded under the player's "spells" state, leaving out combo spells and
        // keeping names that contain the search text case-insensitively, sorted by name.
        return data.catalog().spells().stream()
                .filter(s -> data.has("spells", s.id()) && !ComboRecipe.isCombo(s.id())
                        && s.name().toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))
                .sorted(Comparator.comparing(MagicCatalog.Spell::name)).toList();
    }

    /**
     * Paging wraps: with 3 pages, prev from page 0 gives floorMod(-1, 3) = 2 and next from page 2
     * gives 0.
     */
    private void paging(int pages, int by) {
        // In the compact editor the paging buttons share the Add button's row.
        if (compact && !library) {
            by = y + 69;
        }
        // In the compact editor both arrows sit at the right end of the Add button's row, which
        // was made narrower for them.
        button("page.prev", "<", compact && !library ? x + left - 58 : x + 12, by, 22,
                () -> { page = Math.floorMod(page - 1, pages); refresh(); });
        button("page.next", ">", x + left - 22, by, 22,
                () -> { page = (page + 1) % pages; refresh(); });
    }

    /**
     * New steps start at tick 0 with the spell's own chant time, 600 ticks of buff for passive
     * spells and none otherwise, the player's current tier, and the variant selected in the
     * player's state when one is stored.
     */
    private void add(MagicCatalog.Spell spell) {
        // At twelve steps nothing is added; the message shows on the next frame without a rebuild.
        if (steps.size() >= 12) { error = Component.translatable("arcana.screen.combo.full"); return; }
        int tier = data.tier(spell.id());
        String variant = "";
        if (data.state().has("variants") && data.state().getAsJsonObject("variants").has(spell.id()))
            variant = data.state().getAsJsonObject("variants").getAsJsonObject(spell.id()).get("selected").getAsString();
        steps.add(new ComboRecipe.Step(spell.id(), 0, spell.chantTicks(),
                spell.kind() == MagicCatalog.Kind.PASSIVE ? 600 : 0, tier, variant,
                ComboBalance.selfTarget(spell.id())));
        // The new step becomes selected and the picker closes, so the editor opens straight onto
        // it.
        selected = steps.size() - 1;
        picking = false;
        page = 0;
        dirty();
        refresh();
    }

    private void stepWidgets() {
        var step = steps.get(selected);
        var spell = data.spell(step.spell());
        // No editor widgets are built for a step whose spell the client catalog does not know.
        if (spell == null) return;
        // Three equal columns, at least 56 wide; with rw 394 each is (394 - 12) / 3 = 127.
        int col = Math.max(56, (rw - 12) / 3);
        startBox = field(Component.translatable("arcana.screen.combo.start_field"), seconds(step.startTicks()), right, y + (compact ? 110 : 103), col, 8, v -> edited());
        castBox = field(Component.translatable("arcana.screen.combo.cast_field"), seconds(step.castTicks()), right + col + 6, y + (compact ? 110 : 103), col, 8, v -> edited());
        buffBox = field(Component.translatable("arcana.screen.combo.buff_field"), seconds(step.buffTicks()), right + (col + 6) * 2, y + (compact ? 110 : 103), col, 8, v -> edited());
        // The buff box can only be edited for spells with a timed buff; otherwise it is greyed and
        // its tooltip explains the fixed length.
        buffBox.active = ComboBalance.timedBuff(spell);
        buffBox.setTooltip(Tooltip.create(Component.translatable(buffBox.active
                ? "arcana.screen.combo.buff_tip" : "arcana.screen.combo.buff_fixed")));
        // Setting the cast box to 0 fires its responder, after which the value is committed again
        // and the view rebuilt.
        button("instant", Component.translatable("arcana.screen.combo.instant"), right, y + (compact ? 133 : 126), Math.min(73, rw / 3), () -> { castBox.setValue("0"); commit(); dirty(); refresh(); })
                .setTooltip(Tooltip.create(Component.translatable("arcana.screen.combo.instant_tip")));
        button("form", Component.translatable(step.tier() == 2
                        ? "arcana.screen.combo.form.maximum"
                        : step.tier() == 1 ? "arcana.screen.combo.form.master"
                                : "arcana.screen.combo.form.base"),
                right + Math.min(79, rw / 3 + 6), y + (compact ? 133 : 126), Math.min(78, rw / 3), () -> {
            commit();
            var current = steps.get(selected);
            // Form cycles through the tiers the player has mastered: with mastery tier 2 the
            // modulo is 3, giving 0, 1, 2, 0; with tier 0 it stays 0. The variant is cleared on
            // each change.
            int next = (current.tier() + 1) % ((int) data.mastery(spell.id(), "tier") + 1);
            steps.set(selected, new ComboRecipe.Step(
                    current.spell(), current.startTicks(), current.castTicks(), current.buffTicks(), next, "",
                    current.self()));
            dirty();
            refresh();
        });
        // After removal the selection stays at the same index, clamped to the new last step, or -1
        // when none remain; removing step 2 of 3 selects 1.
        button("remove", Component.translatable("arcana.screen.combo.remove"), right + rw - 65, y + (compact ? 133 : 126), 65, () -> { steps.remove(selected); selected = steps.isEmpty() ? -1 : Math.min(selected, steps.size() - 1); dirty(); refresh(); });
        // Self-targeting spells get an aim or self toggle instead of a variant picker; in compact
        // layout either button takes the spell title's row.
        if (ComboBalance.selfTarget(spell.id())) {
            button("target", Component.translatable(step.self()
                            ? "arcana.screen.combo.target_self"
                            : "arcana.screen.combo.target_aim"),
                    right, y + (compact ? 73 : 151), Math.min(145, rw), () -> {
                commit();
                var s = steps.get(selected);
                steps.set(selected, new ComboRecipe.Step(
                        s.spell(), s.startTicks(), s.castTicks(), s.buffTicks(), s.tier(),
                        s.variant(), !s.self()));
                dirty();
                refresh();
            });
        } else if (!spell.variants().isEmpty()) {
            button("variant", optionName(spell, step), right, y + (compact ? 73 : 151), rw, () -> {
                commit();
                var s = steps.get(selected);
                // Only variants unlocked at this step's tier and the player's mastery level are
                // offered; with none, the click changes nothing.
                List<MagicCatalog.Variant> options = spell.variants().stream()
                        .filter(v -> MagicCatalog.unlocked(
                                v, s.tier(), (int) data.mastery(spell.id(), "level")))
                        .toList();
                if (options.isEmpty()) return;
                int index = -1;
                for (int i = 0; i < options.size(); i++) if (options.get(i).id().equals(s.variant())) index = i;
                // A current variant not found among the options leaves index at -1, so the cycle
                // starts at the first option.
                steps.set(selected, new ComboRecipe.Step(
                        s.spell(), s.startTicks(), s.castTicks(), s.buffTicks(), s.tier(),
                        options.get((index + 1) % options.size()).id(), s.self()));
                dirty();
                refresh();
            });
        }
    }

    /** Label for the step's selected variant. */
    private static Component optionName(MagicCatalog.Spell spell, ComboRecipe.Step step) {
        return spell.variants().stream().filter(v -> v.id().equals(step.variant()))
                .map(v -> "options".equals(v.id())
                        ? Component.translatable("arcana.screen.combo.saved_settings")
                        : Component.literal(v.name()))
                .findFirst().orElse(Component.translatable("arcana.screen.combo.current_option"));
    }

    /**
     * Responder of the three step boxes; ignored while init is building them.
     */
    private void edited() {
        if (building) return;
        commit();
        dirty();
    }

    /**
     * Does nothing without a valid selection and all three boxes. Spell, tier, variant and target
     * are kept; if any box fails to parse, the step is left unchanged and the failure becomes the
     * error, while success clears any earlier error.
     */
    private void commit() {
        if (selected < 0 || selected >= steps.size() || startBox == null || castBox == null || buffBox == null) return;
        try {
            var s = steps.get(selected);
            steps.set(selected, new ComboRecipe.Step(s.spell(), ticks(startBox.getValue()),
                    ticks(castBox.getValue()), ticks(buffBox.getValue()), s.tier(), s.variant(), s.self()));
            error = Component.empty();
        } catch (IllegalArgumentException failure) {
            error = ArcanaText.of(failure);
        }
    }

    /**
     * Converts seconds text to ticks at 20 per second, rounded: "1.26" gives 25.2, so 25. NaN,
     * infinities, negatives and values over 3600 are all refused.
     */
    private static int ticks(String seconds) {
        try {
            double n = Double.parseDouble(seconds);
            if (!Double.isFinite(n) || n < 0 || n > 3600) throw new NumberFormatException();
            return (int) Math.round(n * 20);
        } catch (NumberFormatException failure) {
            throw ArgRefusal.of("arcana.screen.combo.seconds_invalid");
        }
    }

    /**
     * Whole seconds print with no decimals; others use two places with trailing zeros trimmed, so
     * 25 ticks show as 1.25, 30 as 1.5 and 21 as 1.05.
     */
    private static String seconds(int ticks) {
        return ticks % 20 == 0 ? Integer.toString(ticks / 20)
                : String.format(Locale.ROOT, "%.2f", ticks / 20.0).replaceAll("0+$", "");
    }

    private ComboRecipe recipe() {
        // The cooldown text is parsed here, so a bad cooldown surfaces as a failure from recipe();
        // the step list is copied.
        return new ComboRecipe(name.trim(), ticks(cooldown), List.copyOf(steps));
    }

    /**
     * Besides dropping the quote, raising serial makes any reply still in flight be ignored, and
     * the countdown sends a fresh quote six ticks later.
     */
    private void dirty() {
        if (building) return;
        serial++;
        quote = null;
        quotedJson = "";
        status = Component.empty();
        quoteDelay = 6;
        updateCreate();
    }

    private void updateCreate() {
        // Create needs a quote, no write in progress and at least one step.
        if (create != null) create.active = quote != null && !pending && !steps.isEmpty();
    }

    private void send(boolean write) {
        commit();
        // Any error shown, including one just raised by commit, stops the request.
        if (!ArcanaText.blank(error)) return;
        try {
            var recipe = recipe();
            recipe.validate();
            String json = MagicCatalog.JSON.toJson(recipe);
            // A write whose recipe differs from what was quoted is not sent; the edit is treated
            // as new, so a fresh quote is fetched first.
            if (write && !json.equals(quotedJson)) { dirty(); return; }
            pending = write;
            // The serial is raised before sending so the reply to this request is the one that
            // matches.
            PacketDistributor.sendToServer(new ComboPackets.Request(menu.containerId, ++serial,
                    write ? ComboPackets.Action.WRITE : ComboPackets.Action.QUOTE, json));
            updateCreate();
        } catch (IllegalArgumentException failure) {
            error = ArcanaText.of(failure);
            updateCreate();
        }
    }

    /**
     * Called with the server's answer; it applies only when this screen is open and the serial
     * matches the newest request.
     */
    public static void reply(ComboPackets.Reply reply) {
        if (!(Minecraft.getInstance().screen instanceof ComboScreen screen) || reply.serial() != screen.serial) return;
        screen.pending = false;
        var value = JsonParser.parseString(reply.json()).getAsJsonObject();
        var level = Minecraft.getInstance().level;
        // Error text is read with the level's registry access, or an empty one when no level is
        // loaded.
        screen.error = value.has("error")
                ? ArcanaText.read(value.get("error"),
                        level != null ? level.registryAccess() : RegistryAccess.EMPTY)
                : Component.empty();
        if (value.has("quote")) {
            screen.quote = MagicCatalog.JSON.fromJson(value.get("quote"), ComboBalance.Quote.class);
            // A matching serial means no edit happened since the request, since dirty raises
            // serial, so the current recipe's JSON is the one this quote covers.
            screen.quotedJson = MagicCatalog.JSON.toJson(screen.recipe());
        }
        if (value.has("created")) screen.status = Component.translatable("arcana.screen.combo.created");
        // After archiving, the library list is rebuilt from the state.
        if (value.has("archived")) screen.refresh();
        screen.updateCreate();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The countdown fires once when it reaches zero, and sends a quote only in the editor with
        // at least one step.
        if (quoteDelay > 0 && --quoteDelay == 0 && !library && !steps.isEmpty()) send(false);
    }

    /**
     * Parses the "combos" array from the client state, or returns an empty list when there is
     * none; render calls this every frame.
     */
    private List<ComboLibrary.Entry> entries() {
        var list = new ArrayList<ComboLibrary.Entry>();
        if (data.state().has("combos"))
            for (var value : data.state().getAsJsonArray("combos"))
                list.add(MagicCatalog.JSON.fromJson(value, ComboLibrary.Entry.class));
        return list;
    }

    private void libraryWidgets() {
        List<ComboLibrary.Entry> entries = entries();
        // Library rows are 29 pixels apart; with h 370, (370 - 88) / 29 = 9 entries per page.
        int rows = Math.max(1, (h - 88) / 29);
        int pages = Math.max(1, (entries.size() + rows - 1) / rows);
        page = Math.clamp(page, 0, pages - 1);
        for (int i = page * rows; i < Math.min(entries.size(), (page + 1) * rows); i++) {
            var entry = entries.get(i);
            int by = y + 46 + (i - page * rows) * 29;
            button("load." + i, Component.translatable("arcana.screen.combo.name_rank",
                    ArcanaText.user(entry.recipe().name()), ArcanaText.rank(entry.rank())), x + 12, by, w - 99, () -> {
                // Loading copies the saved recipe into the editor, selects its first step and
                // marks the result dirty so it gets quoted.
                steps.clear();
                steps.addAll(entry.recipe().steps());
                name = entry.recipe().name();
                cooldown = seconds(entry.recipe().cooldownTicks());
                selected = 0;
                library = false;
                page = 0;
                dirty();
                refresh();
            }).setTooltip(Tooltip.create(Component.translatable("arcana.screen.combo.open_copy_tip")));
            // Archive asks the server by recipe id; its serial is raised so the reply can match.
            var archive = button("archive." + i, Component.translatable("arcana.screen.combo.archive"), x + w - 80, by, 68, () -> PacketDistributor.sendToServer(new ComboPackets.Request(menu.containerId, ++serial, ComboPackets.Action.ARCHIVE, entry.recipe().id())));
            // Only combos created by the local player can be archived.
            archive.active = minecraft.player != null && entry.creator().equals(minecraft.player.getUUID());
            archive.setTooltip(Tooltip.create(Component.translatable("arcana.screen.combo.archive_tip")));
        }
        paging(pages, y + h - 34);
    }

    /**
     * Snapshot of the editor state, with messages in English and a copy of the steps.
     */
    public Map<String, Object> debug() {
        var result = new LinkedHashMap<String, Object>();
        result.put("name", name);
        result.put("cooldown", cooldown);
        result.put("error", ArcanaText.english(error));
        result.put("status", ArcanaText.english(status));
        result.put("steps", List.copyOf(steps));
        result.put("quote", quote);
        result.put("createEnabled", create != null && create.active);
        return result;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Everything is drawn here by hand, and super.render at the end puts the widgets on top.
        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        if (library) {
            ArcanaDraw.text(g, Component.translatable("arcana.screen.combo.library_title"), x + 108, y + 16, 0xFFDBC18A);
            if (entries().isEmpty()) ArcanaDraw.wrap(g, Component.translatable("arcana.screen.combo.library_empty"), x + 14, y + 56, w - 28, 0xFF99929F, 3);
        } else {
            ArcanaDraw.text(g, ArcanaDraw.fit(Component.translatable("arcana.screen.combo.title"), w - 216), x + 108, y + 16, 0xFFDBC18A);
            ArcanaDraw.text(g, Component.translatable("arcana.screen.combo.name_label"), x + 12, y + 34, 0xFF99929F);
            ArcanaDraw.text(g, Component.translatable("arcana.screen.combo.cooldown_label"), x + w - 122, y + 34, 0xFF99929F);
            g.fill(x + left + 6, y + 70, x + left + 7, y + h - 87, 0xFF38303F);
            if (selected >= 0 && selected < steps.size()) {
                var step = steps.get(selected);
                var spell = data.spell(step.spell());
                // In compact layout the target or variant button takes the spell title's row.
                if (!compact || !ComboBalance.selfTarget(step.spell())
                        && (spell == null || spell.variants().isEmpty())) {
                    ArcanaDraw.text(g, ArcanaDraw.fit(spell == null ? step.spell() : spell.name(), rw), right, y + 76, 0xFFDBC18A);
                }
                int col = Math.max(56, (rw - 12) / 3);
                ArcanaDraw.text(g, Component.translatable("arcana.screen.combo.start_label"), right, y + (compact ? 99 : 92), 0xFF99929F);
                ArcanaDraw.text(g, Component.translatable("arcana.screen.combo.cast_label"), right + col + 6, y + (compact ? 99 : 92), 0xFF99929F);
                ArcanaDraw.text(g, Component.translatable("arcana.screen.combo.buff_label"), right + (col + 6) * 2, y + (compact ? 99 : 92), 0xFF99929F);
                if (!compact) {
                    ArcanaDraw.text(g, Component.translatable("arcana.screen.combo.timeline"), right, y + 182, 0xFF99929F);
                    // The timeline spans at least 20 ticks; a tick maps to right + (rw - 3) * tick
                    // / max, so with rw 394 and max 100, tick 50 lands at right + 195.
                    int max = Math.max(20, steps.stream().mapToInt(ComboRecipe.Step::releaseTick).max().orElse(20));
                    int rows = steps.size();
                    // Row spacing is kept between 4 and 9 pixels; with h 370 and 3 steps, (370 -
                    // 282) / 3 = 29 is capped to 9.
                    int gap = Math.min(9, Math.max(4, (h - 282) / Math.max(1, rows)));
                    for (int i = 0; i < rows; i++) {
                        var s = steps.get(i);
                        int by = y + 198 + i * gap;
                        g.fill(right, by, right + rw, by + 1, 0xFF38303F);
                        int start = right + (int) ((double) ((rw - 3) * s.startTicks()) / max);
                        int end = right + (int) ((double) ((rw - 3) * s.releaseTick()) / max);
                        // Each bar is at least 2 pixels wide and gold for the selected step; a
                        // light marker then shows its release tick.
                        g.fill(start, by - 1, Math.max(start + 2, end), by + 2, i == selected ? 0xFFDBC18A : 0xFFB29AE8);
                        g.fill(end, by - 2, end + 3, by + 3, 0xFFE4DDD3);
                    }
                }
            } else ArcanaDraw.wrap(g, Component.translatable("arcana.screen.combo.intro"), right, y + 84, rw, 0xFFE4DDD3, 6);
            Component label = quote == null
                    ? Component.translatable("arcana.screen.combo.cost_calculating")
                    : Component.translatable("arcana.screen.combo.cost",
                    String.valueOf(quote.cost()), ArcanaText.rank(quote.rank()));
            // The cost line sits lower in the normal layout, and stays grey while a quote is being
            // calculated.
            ArcanaDraw.text(g, ArcanaDraw.fit(label, w - 24), x + 12, y + h - (compact ? 59 : 76),
                    quote == null ? 0xFF99929F : 0xFFDBC18A);
            if (quote != null) {
                var fee = quote.creation();
                ArcanaDraw.text(g, ArcanaDraw.fit(Component.translatable("arcana.screen.combo.create_fee",
                        String.valueOf(fee.magicule()),
                        String.valueOf(fee.levels()),
                        String.valueOf(fee.crystals())),
                        w - 24), x + 12, y + h - (compact ? 45 : 62), 0xFFE4DDD3);
            }
            if (!compact) {
                ArcanaDraw.text(g, Component.translatable("arcana.screen.combo.materials"), x + 12, y + h - 48, 0xFF99929F);
            }
            boolean failed = !ArcanaText.blank(error);
            Component message = failed ? error
                    : !ArcanaText.blank(status) ? status
                            : Component.translatable("arcana.screen.combo.shared_cooldown");
            ArcanaDraw.text(g, ArcanaDraw.fit(message, w - 138), x + 12, y + h - 25,
                    failed ? 0xFFD58996 : 0xFF99929F);
            // While an error is shown, it also becomes the Create button's tooltip.
            if (failed && create != null) create.setTooltip(Tooltip.create(error));
            // Hovering over the cost line shows its breakdown: base cost, cooldown multiplier,
            // fixed notes and any notes from the quote.
            if (quote != null && mx >= x + 12 && mx < x + w - 120
                    && my >= y + h - (compact ? 64 : 81) && my < y + h - (compact ? 47 : 64)) {
                var lines = new ArrayList<Component>();
                lines.add(Component.translatable("arcana.screen.combo.tip.base", String.valueOf((int) quote.baseCost())));
                lines.add(Component.translatable("arcana.screen.combo.tip.multiplier", String.format(Locale.ROOT, "%.2f", quote.cooldownMultiplier())));
                lines.add(Component.translatable("arcana.screen.combo.tip.surcharge"));
                lines.add(Component.translatable("arcana.screen.combo.tip.capacity"));
                for (String note : quote.notes()) lines.add(Component.literal(note));
                g.renderComponentTooltip(font, lines, mx, my);
            }
        }
        super.render(g, mx, my, partial);
    }
}
