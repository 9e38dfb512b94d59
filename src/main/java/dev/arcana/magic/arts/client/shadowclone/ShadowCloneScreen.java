package dev.arcana.magic.arts.client.shadowclone;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.arcana.magic.arts.shadowclone.ShadowClone;
import dev.arcana.magic.client.ArcanaAudio;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/** The orders screen for a shadow clone: the spell it casts on the left, the targets it fights and the creature kinds
 *  it prefers on the right, and its stance along the foot. Every choice is sent as an order through
 *  {@link ShadowCloneClient#order}; the players toggle is greyed while PvP is off, with the reason on its tooltip. */
public final class ShadowCloneScreen extends Screen {

    private static final int ROW = 20, BUTTON_H = 18, TOP = 62;

    private JsonObject state;
    /** The clone's entity id, used to find it and to address orders. */
    private int entity;

    private int x, y, w, h, column, spellPage, kindPage;
    /** Whether the view has been brought to the chosen spell's page yet — done once, so the user can still page away. */
    private boolean placed;

    /** The spell search text, and the widgets of the current spell page, rebuilt on each page turn. */
    private String query = "";
    private EditBox search;
    private final List<AbstractWidget> spellWidgets = new ArrayList<>();
    /** The per-spell rank mark, drawn after the buttons render, in the spell's colour. */
    private record Row(ArcanaButton button, Component rank, int color) {}
    private final List<Row> rows = new ArrayList<>();
    ShadowCloneScreen(JsonObject state) {
        super(Component.translatable("arcana.screen.shadow_clone.title"));
        this.state = state;
        this.entity = state.get("entity").getAsInt();
        ArcanaAudio.ui("menu_open");
    }

    /** The clone this screen belongs to. */
    int entity() { return entity; }

    /** Applies fresh state from the server and rebuilds; closes if the clone is gone, and keeps the search focused if
     *  it was. */
    void update(JsonObject next) {
        state = next;
        entity = next.get("entity").getAsInt();
        // The state is stored before the gone check, so a late close still sees the last panel the
        // server sent.
        if (next.get("gone").getAsBoolean()) { onClose(); return; }
        boolean typing = search != null && search.isFocused();
        rebuildWidgets();
        // rebuildWidgets() replaces the search box with a new one that holds the old query, so
        // focus is restored by hand; without this, every server update would stop the typing
        // mid-word.
        if (typing && search != null) { setFocused(search); search.setFocused(true); }
    }

    /** Parse the panel the server sends. */
    static JsonObject parse(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        ArcanaAudio.ui("menu_close");
        super.onClose();
    }

    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {}

    /** Closes once the clone is gone, fading, or more than 24 blocks away. */
    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Leaving the world while this screen is open closes it.
        if (mc.level == null || mc.player == null) { onClose(); return; }
        // The range is compared squared, so 24 blocks becomes 576 with no square root. The screen
        // also closes once the clone unloads on this client, since getEntity then gives nothing.
        if (!(mc.level.getEntity(entity) instanceof ShadowClone clone) || clone.fading()
                || clone.distanceToSqr(mc.player) > 24D * 24D) onClose();
    }

    /** How many spell rows fit above the pager. */
    private int spellRows() { return Math.max(1, (pagerY() - 2 - (y + TOP)) / ROW); }

    /* How many kind rows fit between the fight toggles and the pager. */
    private int kindRows() { return Math.max(1, (pagerY() - 2 - (y + TOP + 7 + 17 + 28)) / ROW); }

    /**
     * This sits 26 pixels above the stance row, which starts at y + h - 28.
     */
    private int pagerY() { return y + h - 28 - 26; }

    @Override
    protected void init() {
        w = Math.min(340, width - 24);
        h = Math.min(240, height - 24);
        x = (width - w) / 2;
        y = (height - h) / 2;
        column = (w - 36) / 2;

        add("close", "X", x + w - 26, y + 8, 18, BUTTON_H, this::onClose);

        int left = x + 12, right = x + 24 + column;

        /* The spell column: search, then its paged list. */
        search = new EditBox(font, left + 4 + 36, y + 46, column - 4 - 36, 9,
                Component.translatable("arcana.screen.shadow_clone.search"));
        search.setBordered(false);
        search.setMaxLength(32);
        search.setTextColor(0xFFE4DDD3);
        search.setHint(Component.translatable("arcana.screen.shadow_clone.search_hint")
                .withStyle(ChatFormatting.DARK_GRAY));
        search.setValue(query);
        search.setResponder(value -> {
            // setValue(query) in init also fires this responder; the equality check keeps a
            // rebuild from resetting the page to 0 and rebuilding the list again.
            if (value.equals(query)) return;
            query = value;
            spellPage = 0;
            spellList();
        });
        addRenderableWidget(search);
        spellList();

        /* The fight column; the players toggle is disabled while PvP is off. */
        boolean monsters = state.get("monsters").getAsBoolean();
        boolean players = state.get("players").getAsBoolean();
        boolean pvp = state.get("pvp").getAsBoolean();
        add("shadow.monsters", Component.translatable(monsters
                        ? "arcana.screen.shadow_clone.monsters_on" : "arcana.screen.shadow_clone.monsters_off"),
                right, y + TOP, column, BUTTON_H, () -> order("monsters", ""), () -> monsters)
                .setTooltip(Tooltip.create(Component.translatable("arcana.screen.shadow_clone.monsters_tip")));
        ArcanaButton players0 = add("shadow.players", Component.translatable(players
                        ? "arcana.screen.shadow_clone.players_on" : "arcana.screen.shadow_clone.players_off"),
                right, y + TOP + ROW, column, BUTTON_H, () -> order("players", ""), () -> players);
        // The toggle is still built while PvP is off, only inactive, so its tooltip can say why.
        players0.active = pvp;
        players0.setTooltip(Tooltip.create(Component.translatable(pvp
                ? "arcana.screen.shadow_clone.players_tip" : "arcana.screen.shadow_clone.players_no_pvp")));

        /* The creature kinds, paged, each toggled on or off. */
        int ky = y + TOP + 52;
        {
            List<JsonObject> kinds = kinds();
            int rows = kindRows();
            // This is a ceiling division. Example: 11 kinds at 4 rows per page gives (11 + 3) / 4
            // = 3 pages.
            int pages = Math.max(1, (kinds.size() + rows - 1) / rows);
            // The clamp has the same role for kinds. A kind page past the end after a state change
            // is pulled back to the last page, and an empty list stays on page 0 because pages is
            // never below 1.
            kindPage = Math.clamp(kindPage, 0, pages - 1);
            for (int r = 0; r < rows; r++) {
                int index = kindPage * rows + r;
                if (index >= kinds.size()) break;
                JsonObject kind = kinds.get(index);
                String id = kind.get("id").getAsString();
                Component name = kindName(id, kind.get("name").getAsString());
                boolean on = kind.get("on").getAsBoolean();
                add("shadow.kind." + r, name, right, ky + r * ROW, column, BUTTON_H,
                                () -> order("kind", id), () -> on)
                        .setTooltip(Tooltip.create(Component.translatable(on
                                ? "arcana.screen.shadow_clone.kind_on_tip"
                                : "arcana.screen.shadow_clone.kind_off_tip", name)));
            }
            if (pages > 1) pager("kinds", right, column, kindPage, pages, delta -> { kindPage += delta;
                rebuildWidgets(); });
        }

        /* The row along the foot. */
        boolean follow = state.get("follow").getAsBoolean();
        int third = (w - 32) / 3, py = y + h - 28;
        add("shadow.hold", Component.translatable("arcana.screen.shadow_clone.hold"), x + 12, py, third, BUTTON_H,
                        () -> order("stance", "hold"), () -> !follow)
                .setTooltip(Tooltip.create(Component.translatable("arcana.screen.shadow_clone.hold_tip")));
        add("shadow.follow", Component.translatable("arcana.screen.shadow_clone.follow"), x + 16 + third, py, third,
                        BUTTON_H, () -> order("stance", "follow"), () -> follow)
                .setTooltip(Tooltip.create(Component.translatable("arcana.screen.shadow_clone.follow_tip")));
        add("shadow.dismiss", Component.translatable("arcana.screen.shadow_clone.dismiss"), x + 20 + third * 2, py,
                        w - 32 - third * 2, BUTTON_H, () -> { order("dismiss", ""); onClose(); }, () -> false)
                .setTooltip(Tooltip.create(Component.translatable("arcana.screen.shadow_clone.dismiss_tip")));
    }

    /** The spell rows — one page of them, turned by the arrows below. Rebuilt whole on each change. */
    private void spellList() {
        // Only the spell rows and their arrows are swapped out. The search box and the right
        // column stay in place, so typing in the search does not rebuild the whole screen.
        for (AbstractWidget widget : spellWidgets) removeWidget(widget);
        spellWidgets.clear();
        // rows holds the rank marks drawn in render, and it must be cleared along with the buttons
        // or stale marks would be drawn over the new page.
        rows.clear();

        int left = x + 12;
        List<JsonObject> spells = shown();
        String chosen = state.get("spell").getAsString();
        int visible = spellRows(), pages = Math.max(1, (spells.size() + visible - 1) / visible);

        /* Open on the page holding the spell the clone casts. */
        if (!placed) {
            placed = true;
            for (int i = 0; i < spells.size(); i++)
                if (spells.get(i).get("id").getAsString().equals(chosen)) spellPage = i / visible;
        }
        // The clamp keeps the page in range after a search narrows the list or the server drops
        // spells. Example: page 3 of a list that now has 2 pages becomes page 1.
        spellPage = Math.clamp(spellPage, 0, pages - 1);

        for (int r = 0; r < visible; r++) {
            int index = spellPage * visible + r;
            if (index >= spells.size()) break;
            JsonObject spell = spells.get(index);
            String id = spell.get("id").getAsString();
            Component name = spellName(id, spell.get("name").getAsString());
            Component rank = shortRank(spell.get("rank").getAsString());
            // The label width leaves room for the short rank drawn at the right edge of the
            // button, plus the button's padding.
            int label = column - 18 - font.width(rank);
            ArcanaButton button = add("shadow.spell." + r, fitted(name, label), left, y + TOP + r * ROW, column, BUTTON_H,
                            () -> order("spell", id), () -> id.equals(state.get("spell").getAsString()));
            /* Full name, rank and school on hover. */
            button.setTooltip(Tooltip.create(Component.translatable("arcana.screen.shadow_clone.spell_tip",
                    name, rankText(spell.get("rank").getAsString()),
                    ArcanaText.school(spell.get("type").getAsString()))));
            spellWidgets.add(button);
            // The server sends an RGB colour, and OR-ing in a full alpha makes it opaque for
            // drawing.
            rows.add(new Row(button, rank, 0xff000000 | spell.get("color").getAsInt()));
        }

        if (pages > 1) pager("spells", left, column, spellPage, pages, delta -> {
            spellPage += delta;
            spellList();
        });
    }

    /** The arrows under a column, turning it a page. */
    private void pager(String id, int left, int width, int page, int pages, IntConsumer turn) {
        int py = pagerY() + 2;
        // The arrow is disabled at the first page, and the one below at the last, so a turn never
        // leaves the range even before the clamp.
        ArcanaButton back = add("page." + id + ".back", "<", left, py, 18, 16, () -> turn.accept(-1));
        back.active = page > 0;
        ArcanaButton next = add("page." + id + ".next", ">", left + width - 18, py, 18, 16, () -> turn.accept(1));
        next.active = page < pages - 1;
        /* The spell list rebuilds under its arrows; a page-turn refresh must clear them, not stack them. */
        if (id.equals("spells")) { spellWidgets.add(back); spellWidgets.add(next); }
    }

    /* The row shows a short rank beside the name; the tooltip has the full word. */
    private static Component shortRank(String rank) {
        return switch (rank) {
            case "Beginner" -> Component.translatable("arcana.screen.shadow_clone.rank_short.beginner");
            case "Intermediate" -> Component.translatable("arcana.screen.shadow_clone.rank_short.intermediate");
            case "Advanced" -> Component.translatable("arcana.screen.shadow_clone.rank_short.advanced");
            case "Emperor" -> Component.translatable("arcana.screen.shadow_clone.rank_short.emperor");
            default -> rankText(rank);
        };
    }

    /** The rank a label names — translated, so every screen that shows a rank shows the same one. */
    private static Component rankText(String rank) {
        // Ranks are matched by the catalog's label text, so a server label that differs in case or
        // wording falls through to the literal word.
        for (MagicCatalog.Rank r : MagicCatalog.Rank.values())
            if (r.label().equals(rank)) return ArcanaText.rank(r);
        /* A rank the catalog has never heard of is drawn as the server's word. */
        return Component.literal(rank);
    }

    /** A spell's translated name, by id; the server's name only when this client's catalog lacks the spell. */
    private static Component spellName(String id, String fallback) {
        for (MagicCatalog.Spell spell : MagicClient.INSTANCE.englishCatalog().spells())
            if (spell.id().equals(id)) return ArcanaText.spell(spell);
        return Component.literal(fallback);
    }

    /** A creature type, by its entity type's own name; the server's name when the id is unparsable or unknown here. */
    private static Component kindName(String id, String fallback) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null) return Component.literal(fallback);
        // A parsable id missing from this client's registry falls back to the server's name as
        // well.
        return BuiltInRegistries.ENTITY_TYPE.getOptional(key)
                .<Component>map(EntityType::getDescription)
                .orElseGet(() -> Component.literal(fallback));
    }

    private List<JsonObject> spells() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : state.getAsJsonArray("spells")) out.add(e.getAsJsonObject());
        return out;
    }

    /** The spells matching the search: by the server's name and type, or by the translated name and school. */
    private List<JsonObject> shown() {
        // Locale.ROOT keeps the lowercasing the same whatever the user's locale is, so matches do
        // not shift between languages.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        // An empty or whitespace-only query shows every spell in the server's order.
        if (needle.isEmpty()) return spells();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject spell : spells()) {
            boolean hit = spell.get("name").getAsString().toLowerCase(Locale.ROOT).contains(needle)
                    || spell.get("type").getAsString().toLowerCase(Locale.ROOT).contains(needle)
                    || spellName(spell.get("id").getAsString(), "").getString()
                        .toLowerCase(Locale.ROOT).contains(needle)
                    || ArcanaText.school(spell.get("type").getAsString()).getString()
                        .toLowerCase(Locale.ROOT).contains(needle);
            if (hit) out.add(spell);
        }
        return out;
    }

    private List<JsonObject> kinds() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : state.getAsJsonArray("kinds")) out.add(e.getAsJsonObject());
        return out;
    }

    private void order(String action, String value) {
        ShadowCloneClient.order(entity, action, value);
    }

    private ArcanaButton add(String id, String label, int bx, int by, int bw, int bh, Runnable action) {
        return add(id, Component.literal(label), bx, by, bw, bh, action, () -> false);
    }

    private ArcanaButton add(String id, Component label, int bx, int by, int bw, int bh, Runnable action,
            BooleanSupplier selected) {
        return addRenderableWidget(new ArcanaButton(id, label, bx, by, bw, bh, "", selected, action));
    }

    /** Shortens a label with an ellipsis so it fits the given width. */
    private static Component fitted(Component value, int width) {
        Font font = Minecraft.getInstance().font;
        // The ellipsis width is taken off the budget before the cut, so the shortened text plus
        // "..." still fits. Trailing spaces are dropped so the ellipsis sits right after the last
        // word.
        if (font.width(value) <= width) return value;
        return Component.literal(ArcanaDraw.fit(value, width - font.width("..."))
                .stripTrailing() + "...");
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);

        int left = x + 12, right = x + 24 + column;
        ArcanaDraw.text(g, fitted(cloneName(), w - 48), left, y + 12, 0xFFB29AE8);

        Component cap = rankText(state.get("cap").getAsString());
        if (state.has("spellName"))
            ArcanaDraw.small(g, fitted(Component.translatable("arcana.screen.shadow_clone.casting",
                            spellName(state.get("spell").getAsString(), state.get("spellName").getAsString()), cap), w - 48),
                    left, y + 26, 0xFF99929F);
        else
            ArcanaDraw.small(g, fitted(Component.translatable("arcana.screen.shadow_clone.pick", cap), w - 48),
                    left, y + 26, 0xFFDBC18A);

        /* A rule under the header. */
        g.fill(left, y + 38, x + w - 12, y + 39, 0xFF383040);

        /* The two labelled columns, plus the search that belongs to one of them. */
        ArcanaDraw.text(g, Component.translatable("arcana.screen.shadow_clone.heading_spell"), left, y + 46, 0xFFDBC18A);
        ArcanaDraw.frame(g, left + 36, y + 43, column - 36, 14, 0xFF100D18,
                search != null && search.isFocused() ? 0xFFB29AE8 : 0xFF383040);
        ArcanaDraw.text(g, Component.translatable("arcana.screen.shadow_clone.heading_fights"), right, y + 46, 0xFFDBC18A);
        /* The column divider. */
        g.fill(right - 7, y + 46, right - 6, pagerY() + 18, 0xFF383040);

        List<JsonObject> spells = shown();
        // Two empty cases differ here. The server sending no spells at all gets the no-spells
        // message with the rank cap; spells filtered away by the search get the no-match line.
        if (spells().isEmpty())
            ArcanaDraw.wrap(g, Component.translatable("arcana.screen.shadow_clone.no_spells", cap),
                    left, y + TOP + 2, column, 0xFF99929F, 6);
        else if (spells.isEmpty())
            ArcanaDraw.small(g, fitted(Component.translatable("arcana.screen.shadow_clone.no_match"), column),
                    left, y + TOP + 4, 0xFF99929F);
        int spellPages = Math.max(1, (spells.size() + spellRows() - 1) / spellRows());
        if (spellPages > 1) centered(g, Component.translatable("arcana.screen.shadow_clone.page",
                spellPage + 1, spellPages), left, column, pagerY() + 6);

        ArcanaDraw.small(g, fitted(Component.translatable("arcana.screen.shadow_clone.creatures"), column), right,
                y + TOP + 42, 0xFF99929F);
        List<JsonObject> kinds = kinds();
        if (kinds.isEmpty())
            ArcanaDraw.small(g, fitted(Component.translatable("arcana.screen.shadow_clone.no_creatures"), column),
                    right, y + TOP + 56, 0xFF99929F);
        int kindPages = Math.max(1, (kinds.size() + kindRows() - 1) / kindRows());
        if (kindPages > 1) centered(g, Component.translatable("arcana.screen.shadow_clone.page",
                kindPage + 1, kindPages), right, column, pagerY() + 6);

        // Widgets are drawn after the panel and headings so they sit on top. The rank marks come
        // after this so they sit over the buttons.
        super.render(g, mouseX, mouseY, partial);

        /* Each spell's short rank, in the spell's colour, right-aligned in its button over the rendered buttons. */
        for (Row row : rows) {
            ArcanaButton b = row.button();
            // The mark is right-aligned 7 pixels inside the button and centred vertically for the
            // 8-pixel-high small text.
            ArcanaDraw.small(g, row.rank(), b.getX() + b.getWidth() - 7 - font.width(row.rank()),
                    b.getY() + (b.getHeight() - 8) / 2, row.color());
        }
    }

    private void centered(GuiGraphics g, Component text, int left, int width, int ty) {
        ArcanaDraw.small(g, text, left + (width - font.width(text)) / 2, ty, 0xFF99929F);
    }

    /** Who the panel is about, read for the title — or the server's name when the clone isn't loaded. */
    private Component cloneName() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.level.getEntity(entity) instanceof ShadowClone clone) return clone.getName();
        return Component.literal(state.get("name").getAsString());
    }
}
