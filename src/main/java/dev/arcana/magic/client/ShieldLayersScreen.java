/*
 * Lets the owner of a shield core edit its layers from a live read of the block entity. Every
 * action goes out through ShieldPackets.edit with the core's packed position, a one-byte
 * operation, a slot, a number and a string, and the screen then waits for the world's copy to
 * change. init builds either four layer rows or, while picking is set, one purchase row per
 * LayerKind, using the geometry from layout. render draws the matching text over that same
 * geometry. tick closes the screen when the core goes away or the player is not its owner or
 * strays too far, and rebuilds when the signature changes or a take-off confirmation lapses.
 */
package dev.arcana.magic.client;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.shield.LayerKind;
import dev.arcana.magic.shield.ShieldCoreBlockEntity;
import dev.arcana.magic.shield.ShieldLayer;
import dev.arcana.magic.shield.ShieldLayers;
import dev.arcana.magic.shield.ShieldPackets;
import dev.arcana.magic.shield.ShieldSpellLayer;
import dev.arcana.magic.shield.ShieldWall;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * The Layers window, where the owner of a shield core sets its layers by hand.
 */
public final class ShieldLayersScreen extends Screen {
    /**
     * The screen onClose returns to once the picker is not showing.
     */
    private final Screen parent;
    /**
     * Position of the core; its asLong form is the key sent with every edit packet.
     */
    private final BlockPos core;
    /**
     * Window rectangle, set in init and used for all placement in init and render.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    /** What the menu was built from, so it only rebuilds when the shield actually changes under it. */
    private int signature;
    /** Where the layer rows begin, and how far apart. Measured from the window's own height. */
    private int top;
    /**
     * pitch is the vertical distance between rows; tall is the height of every button.
     */
    private int pitch;
    private int tall;
    /** Whether the layer picker is showing instead of the layer rows. */
    private boolean picking;
    /**
     * Text in the name box; it survives rebuilds because init seeds it from the core only while it
     * is null.
     */
    private String nameDraft;
    /** Take-off asks once: the slot awaiting confirmation, and when it was asked. */
    private int removing = -1;
    /**
     * Game time, in ticks, of the first take-off press.
     */
    private long removingAt;

    public ShieldLayersScreen(Screen parent, BlockPos core) {
        super(Component.translatable("arcana.screen.shield_layers.title"));
        this.parent = parent;
        this.core = core;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
        // The world shows through.
    }

    @Override
    public void onClose() {
        // Back or Escape while picking only returns to the layer rows; a second one leaves for the
        // parent screen.
        if (picking) {
            picking = false;
            rebuildWidgets();
        } else {
            minecraft.setScreen(parent);
        }
    }

    /** The shield core, read live from the world, so the buttons always act on the shield as it is now. */
    private ShieldCoreBlockEntity entity() {
        // Null when there is no level or the block at the position is not a shield core, so every
        // caller must check for null.
        return minecraft == null || minecraft.level == null
                || !(minecraft.level.getBlockEntity(core) instanceof ShieldCoreBlockEntity it) ? null : it;
    }

    private ArcanaButton button(String id, String label, int bx, int by, int bw, Runnable action) {
        return button(id, Component.literal(label), bx, by, bw, action);
    }

    private ArcanaButton button(String id, Component label, int bx, int by, int bw, Runnable action) {
        // Each button takes the current tall as its height, so layout must run before any button
        // is made.
        return addRenderableWidget(
                new ArcanaButton(id, label, bx, by, bw, tall, "", () -> false, action));
    }

    /**
     * Where the layer rows begin, and how far apart.
     *
     * <p>The spacing comes from the window's own height, so the rows get tighter rather than overlapping when the
     * window shrinks.</p>
     */
    private void layout() {
        top = y + 80;
        // The picker needs one row per layer kind; the normal view always has four slots.
        int rows = picking ? LayerKind.values().length : 4;
        // For example, h = 300 with four rows gives (300 - 96) / 4 = 51, clamped to 38, while h =
        // 200 gives 26.
        pitch = Math.clamp((h - 80 - 16) / rows, 18, 38);
        // Layer rows keep 13 px above their buttons for the title line that render draws; picker
        // rows are buttons alone. With pitch 38, tall is 25 clamped to 18; with pitch 26 it is 13,
        // raised to 14.
        tall = Math.clamp(pitch - (picking ? 2 : 13), 14, 18);
    }

    /** The core's layers, foundation and name, a change of which is what triggers a rebuild. */
    private static int signature(ShieldCoreBlockEntity core) {
        // Only layers, foundation and name feed this, so wall integrity changes do not rebuild
        // widgets; render reads those live every frame.
        return (core.layers().hashCode() * 31 + core.foundation()) * 31 + core.name().hashCode();
    }

    private static double insight() {
        // The player's knowledge value from the client data, compared against layer prices and
        // upgrade prices.
        return MagicClient.INSTANCE.number("knowledge");
    }

    @Override
    protected void init() {
        // The window is at most 390 by 300 and keeps 12 px clear of each screen edge.
        w = Math.min(390, width - 24);
        h = Math.min(300, height - 24);
        x = (width - w) / 2;
        y = (height - h) / 2;
        layout();
        // The same button reads Cancel while picking and Back otherwise, and both go through
        // onClose.
        button(
                "shield.layers.back",
                Component.translatable(
                        picking ? "arcana.screen.shield_layers.cancel" : "arcana.screen.shield_layers.back"),
                x + w - 66,
                y + 8,
                52,
                this::onClose);

        // Without a core only the back button exists; tick closes the screen on its next run.
        ShieldCoreBlockEntity core = entity();
        if (core == null) {
            return;
        }
        // Remembered so tick can tell when the shield changed under this menu.
        signature = signature(core);
        if (nameDraft == null) {
            nameDraft = core.name();
        }
        long key = this.core.asLong();

        EditBox name = addRenderableWidget(new EditBox(
                font,
                x + 16,
                y + 30,
                w - 112,
                16,
                Component.translatable("arcana.screen.shield_layers.name")));
        name.setMaxLength(32);
        name.setHint(Component.translatable("arcana.screen.shield_layers.name_hint"));
        name.setValue(nameDraft);
        // Keeps nameDraft current, so rename sends what is typed and a rebuild restores it.
        name.setResponder(value -> nameDraft = value);
        // Rename is operation 0 with no slot (-1) and the typed name as the string.
        button(
                "shield.layers.rename",
                Component.translatable("arcana.screen.shield_layers.rename"),
                x + w - 90,
                y + 30,
                76,
                () -> ShieldPackets.edit(key, (byte) 0, -1, 0, nameDraft));

        // The name row stays while picking; only the slot rows are replaced by purchase buttons.
        if (picking) {
            pickers(core, key);
            return;
        }

        List<ShieldLayer> layers = core.layers();
        for (int slot = 0; slot < 4; slot++) {
            int row = top + slot * pitch;
            // A per-iteration copy so the lambdas below capture this slot's index.
            int index = slot;
            // The row's controls sit at its bottom, clear of the layer's title.
            int controls = row + pitch - tall - 1;
            if (slot < layers.size()) {
                ShieldLayer layer = layers.get(slot);
                int bx = x + 16;
                int step = 26;
                // The minus and plus buttons send operation 3 with the target percent. The percent
                // is the one read when the row was built, so presses before the next rebuild send
                // the same target again.
                button(
                        "shield.layers." + slot + ".in",
                        "-",
                        bx,
                        controls,
                        22,
                        () -> ShieldPackets.edit(key, (byte) 3, index, layer.percent() - 5, ""));
                button(
                        "shield.layers." + slot + ".out",
                        "+",
                        bx + step,
                        controls,
                        22,
                        () -> ShieldPackets.edit(key, (byte) 3, index, layer.percent() + 5, ""));
                // Operation 4 moves the layer, with -1 for up and 1 for down.
                ArcanaButton up = button(
                        "shield.layers." + slot + ".up",
                        Component.translatable("arcana.screen.shield_layers.up"),
                        bx + step * 2,
                        controls,
                        34,
                        () -> ShieldPackets.edit(key, (byte) 4, index, -1, ""));
                ArcanaButton down = button(
                        "shield.layers." + slot + ".down",
                        Component.translatable("arcana.screen.shield_layers.down"),
                        bx + step * 2 + 38,
                        controls,
                        40,
                        () -> ShieldPackets.edit(key, (byte) 4, index, 1, ""));
                // The first row cannot move up and the last filled row cannot move down.
                up.active = slot > 0;
                down.active = slot < layers.size() - 1;

                int ox = bx + step * 2 + 84;
                // A row gets at most one option button: affinity layers cycle their affinity,
                // spell layers cycle their spell, and kinds with a positive maxTier get a raise
                // button.
                if (layer.kind() == LayerKind.AFFINITY) {
                    button(
                            "shield.layers." + slot + ".option",
                            Component.translatable("arcana.screen.shield_layers.affinity"),
                            ox,
                            controls,
                            62,
                            () -> ShieldPackets.edit(
                                    key, (byte) 5, index, 0, nextAffinity(layer.option())));
                } else if (layer.kind() == LayerKind.SPELL) {
                    List<String> spells = spells();
                    ArcanaButton choose = button(
                            "shield.layers." + slot + ".option",
                            Component.translatable("arcana.screen.shield_layers.spell_option"),
                            ox,
                            controls,
                            62,
                            () -> ShieldPackets.edit(key, (byte) 5, index, 0, next(spells, layer.option())));
                    // With no known layer spells there is nothing to cycle through, so the button
                    // is disabled.
                    choose.active = !spells.isEmpty();
                } else if (layer.kind().maxTier > 0) {
                    ArcanaButton raise = button(
                            "shield.layers." + slot + ".raise",
                            Component.translatable(layer.tier() >= layer.kind().maxTier
                                    ? "arcana.screen.shield_layers.raised"
                                    : "arcana.screen.shield_layers.raise"),
                            ox,
                            controls,
                            62,
                            () -> ShieldPackets.edit(key, (byte) 6, index, 0, ""));
                    // Raising needs room below maxTier and enough insight for the next tier's
                    // price. A tier 1 layer is priced with upgradePrice(2).
                    raise.active = layer.tier() < layer.kind().maxTier
                            && insight() >= layer.kind().upgradePrice(layer.tier() + 1);
                }
                // This slot's button reads the confirm label only during its 60-tick window after
                // a first press.
                button(
                        "shield.layers." + slot + ".remove",
                        Component.translatable(removing == slot
                                        && minecraft.level.getGameTime() - removingAt < 60
                                ? "arcana.screen.shield_layers.sure"
                                : "arcana.screen.shield_layers.take_off"),
                        x + w - 86,
                        controls,
                        70,
                        () -> remove(key, index));
            } else if (slot < core.foundation() && slot == layers.size()) {
                button(
                        "shield.layers." + slot + ".add",
                        Component.translatable("arcana.screen.shield_layers.add"),
                        x + w - 116,
                        row + (pitch - tall) / 2,
                        100,
                        () -> {
                            // Switching to the picker needs a rebuild, because init chooses
                            // between rows and pickers.
                            picking = true;
                            rebuildWidgets();
                        });
            }
        }
    }

    private void pickers(ShieldCoreBlockEntity core, long key) {
        int row = top;
        for (LayerKind kind : LayerKind.values()) {
            // Most kinds may be held once. Affinity may repeat until there is one layer per entry
            // in ShieldLayer.AFFINITIES, which is what wards checks.
            boolean has = kind != LayerKind.AFFINITY
                    && core.layers().stream().anyMatch(l -> l.kind() == kind);
            boolean wards = kind == LayerKind.AFFINITY
                    && core.layers().stream()
                                    .filter(l -> l.kind() == kind)
                                    .count()
                            >= ShieldLayer.AFFINITIES.size();
            ArcanaButton buy = button(
                    "shield.layers.buy." + kind.id(),
                    Component.translatable(
                            "arcana.screen.shield_layers.buy",
                            kind.labelText(),
                            ArcanaText.num(kind.price)),
                    x + 16,
                    row,
                    w - 32,
                    () -> {
                        // A new layer starts with the first unused affinity, the first known
                        // spell, or an empty option for other kinds.
                        String option = kind == LayerKind.AFFINITY
                                ? firstFreeAffinity(core)
                                : kind == LayerKind.SPELL
                                        ? first(spells())
                                        : "";
                        // Operation 1 adds a layer, passing the kind as its ordinal, so the order
                        // of LayerKind constants is part of the message.
                        ShieldPackets.edit(key, (byte) 1, -1, kind.ordinal(), option);
                        // The picker closes at once without waiting for the server's answer; the
                        // signature check rebuilds once the layer appears.
                        picking = false;
                        rebuildWidgets();
                    });
            // Creative mode lifts only the price check; the duplicate, affinity-count, tier and
            // free-slot limits still apply.
            buy.active = !has
                    && !wards
                    && core.foundation() >= kind.tier
                    && core.layers().size() < core.foundation()
                    && (insight() >= kind.price || minecraft.player.isCreative());
            row += pitch;
        }
    }

    /** The first press asks for confirmation; a second press within 60 ticks removes the layer. */
    private void remove(long key, int slot) {
        // Pressing at tick 100 arms the slot. A press at 140 is within 60 ticks and sends
        // operation 2. A first press at 170 would only re-arm.
        long now = minecraft.level.getGameTime();
        if (removing == slot && now - removingAt < 60) {
            ShieldPackets.edit(key, (byte) 2, slot, 0, "");
            removing = -1;
        } else {
            removing = slot;
            removingAt = now;
        }
        // Rebuilt so the button's label switches between take-off and confirm.
        rebuildWidgets();
    }

    private static String nextAffinity(String current) {
        List<String> list = ShieldLayer.AFFINITIES;
        // A current value missing from the list gives indexOf -1, so (−1 + 1) % size picks the
        // first entry.
        return list.get((list.indexOf(current) + 1) % list.size());
    }

    private static String firstFreeAffinity(ShieldCoreBlockEntity core) {
        for (String affinity : ShieldLayer.AFFINITIES) {
            if (core.layers().stream()
                    .noneMatch(l -> l.kind() == LayerKind.AFFINITY && l.option().equals(affinity))) {
                return affinity;
            }
        }
        // When all affinities are taken this falls back to the first one; the picker already
        // disables buying in that case.
        return ShieldLayer.AFFINITIES.getFirst();
    }

    /** The layer spells the player knows, up to advanced rank. */
    private static List<String> spells() {
        var out = new ArrayList<String>();
        var data = MagicClient.INSTANCE;
        for (String id : ShieldSpellLayer.SPELLS) {
            var spell = data.spell(id);
            // A spell counts only if it is in the catalog, the player has it, and its rank is no
            // higher than advanced.
            if (spell != null && data.has("spells", id)
                    && spell.rank().ordinal() <= MagicCatalog.Rank.ADVANCED.ordinal()) {
                out.add(id);
            }
        }
        return out;
    }

    private static String first(List<String> list) {
        return list.isEmpty() ? "" : list.getFirst();
    }

    private static String next(List<String> list, String current) {
        if (list.isEmpty()) {
            return "";
        }
        int i = list.indexOf(current);
        // An empty or unknown current option gives index -1, which wraps to the first spell.
        return list.get((i + 1) % list.size());
    }

    /** What one layer's wall is doing: how far out, and how whole. */
    private static Component wall(ShieldCoreBlockEntity core, List<ShieldLayer> layers, int slot) {
        // The radius of every layer comes from the core's base radius and the whole layer list,
        // then is read for this slot.
        int radius = (int) Math.round(ShieldLayers.radii(core.radius(), layers)[slot]);
        List<ShieldWall> walls = core.walls();
        // With no wall yet for this slot, only its radius can be shown.
        if (slot >= walls.size()) {
            return Component.translatable("arcana.screen.shield_layers.wall_radius", radius);
        }
        var wall = walls.get(slot);
        // Integrity as a floored percentage clamped to 0–100. For example, 37.5 of 50 gives 75.
        int whole = (int) Math.floor(100.0 * Math.clamp(wall.integrity / core.maxIntegrity(), 0.0, 1.0));
        if (wall.lit) {
            return Component.translatable("arcana.screen.shield_layers.wall_whole", radius, whole);
        }
        // An unlit wall on a lit core is reported broken with its integrity; when the whole core
        // is unlit the wall is simply down.
        return core.lit()
                ? Component.translatable("arcana.screen.shield_layers.wall_broken", whole, Math.round(25.0))
                : Component.translatable("arcana.screen.shield_layers.wall_down", radius);
    }

    /** The description of what a layer kind does. */
    private static Component describe(LayerKind kind) {
        // The switch has no default, so adding a LayerKind fails to compile until it gets a
        // description here.
        return Component.translatable(switch (kind) {
            case MENDING -> "arcana.screen.shield_layers.describe.mending";
            case WARNING -> "arcana.screen.shield_layers.describe.warning";
            case AFFINITY -> "arcana.screen.shield_layers.describe.affinity";
            case VEIL -> "arcana.screen.shield_layers.describe.veil";
            case DEFLECTION -> "arcana.screen.shield_layers.describe.deflection";
            case SPELL -> "arcana.screen.shield_layers.describe.spell_layer";
        });
    }

    private static Component spellName(String id) {
        // Looks the spell up in the English catalog; an id not found there is shown as is.
        for (var spell : MagicClient.INSTANCE.englishCatalog().spells()) {
            if (spell.id().equals(id)) {
                return ArcanaText.spell(spell);
            }
        }
        return Component.literal(id);
    }

    private static Component title(ShieldLayer layer) {
        // A spell layer with a chosen spell is titled with that spell's name; every other layer
        // uses its own title.
        return layer.kind() == LayerKind.SPELL && !layer.option().isEmpty()
                ? Component.translatable(
                        "arcana.screen.shield_layers.spell_title",
                        layer.kind().labelText(),
                        spellName(layer.option()))
                : layer.titleText();
    }

    @Override
    public void tick() {
        ShieldCoreBlockEntity core = entity();
        // The screen closes if the core is gone, the viewer is not its owner, or the viewer is
        // more than 10 blocks (100 squared) from the core's centre.
        if (core == null
                || minecraft.player == null
                || !minecraft.player.getUUID().equals(core.owner())
                || minecraft.player.distanceToSqr(Vec3.atCenterOf(this.core)) > 100.0) {
            minecraft.setScreen(null);
            return;
        }
        // A change to the shield rebuilds the menu.
        if (signature != signature(core)) {
            rebuildWidgets();
        }
        // The take-off confirmation times out of its own accord.
        if (removing >= 0 && minecraft.level.getGameTime() - removingAt >= 60) {
            removing = -1;
            rebuildWidgets();
        }
    }

    /** Draws a line fitted to the window's width. */
    private void text(GuiGraphics g, String value, int line, int colour) {
        // Keeps a 16 px margin on both sides of the window.
        ArcanaDraw.text(g, ArcanaDraw.fit(value, w - 32), x + 16, y + line, colour);
    }

    /** Draws a formatted line fitted to the window's width, so it cannot run past the page. */
    private void text(GuiGraphics g, Component value, int line, int colour) {
        ArcanaDraw.text(g, ArcanaDraw.fit(value, w - 32), x + 16, y + line, colour);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // A translucent dark wash replaces the background that renderBackground leaves out.
        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        text(
                g,
                Component.translatable(
                        picking ? "arcana.screen.shield_layers.picking_title" : "arcana.screen.shield_layers.title"),
                12,
                0xFFDBC18A);

        ShieldCoreBlockEntity core = entity();
        if (core != null) {
            int tier = core.foundation();
            // Insight is truncated to a whole number for display.
            Component insight =
                    Component.translatable("arcana.screen.shield_layers.insight", ArcanaText.num((long) insight()));
            text(
                    g,
                    ArcanaText.plural("arcana.screen.shield_layers.foundation", tier, 4),
                    52,
                    0xFFE4DDD3);
            ArcanaDraw.text(g, insight, x + w - 16 - font.width(insight), y + 52, 0xFFB29AE8);
            // Below tier 4 the next tier's line is shown, with 2 * tier + 3 as its count: 5 at
            // tier 1, 9 at tier 3.
            text(
                    g,
                    tier < 4
                            ? ArcanaText.plural(
                                    "arcana.screen.shield_layers.next",
                                    tier + 1,
                                    2 * tier + 3)
                            : Component.translatable("arcana.screen.shield_layers.complete"),
                    64,
                    0xFF99929F);

            if (picking) {
                int row = top;
                for (LayerKind kind : LayerKind.values()) {
                    // Marks, beside its button, each kind the core's foundation is too low for.
                    if (core.foundation() < kind.tier) {
                        ArcanaDraw.text(
                                g,
                                Component.translatable("arcana.screen.shield_layers.needs_tier", kind.tier),
                                x + w - 92,
                                row + (tall - 8) / 2,
                                0xFF99929F);
                    }
                    // Hovering a picker button shows its description and upkeep. A whole upkeep
                    // such as 2.0 prints as 2, while 1.5 stays 1.5.
                    if (mx >= x + 16 && mx < x + w - 16 && my >= row && my < row + tall) {
                        setTooltipForNextRenderPass(Component.translatable(
                                "arcana.screen.shield_layers.picker_tip",
                                describe(kind),
                                kind.upkeep == Math.rint(kind.upkeep)
                                        ? String.valueOf((int) kind.upkeep)
                                        : String.valueOf(kind.upkeep)));
                    }
                    row += pitch;
                }
            } else {
                List<ShieldLayer> layers = core.layers();
                for (int slot = 0; slot < 4; slot++) {
                    // Measured from the window top because text adds y itself. It matches init's
                    // top + slot * pitch.
                    int row = top - y + slot * pitch;
                    if (slot < layers.size()) {
                        var layer = layers.get(slot);
                        // An asleep layer names the tier it needs, the larger of its slot number
                        // and its kind's tier: slot index 2 holding a tier-1 kind needs 3.
                        boolean awake = ShieldLayers.awake(slot, layer, tier);
                        Component title = title(layer);
                        Component status = awake
                                ? wall(core, layers, slot)
                                : Component.translatable(
                                        "arcana.screen.shield_layers.asleep",
                                        Math.max(slot + 1, layer.kind().tier));
                        // The title is capped at w - 120 so it stays clear of the status on the
                        // right.
                        ArcanaDraw.text(
                                g,
                                ArcanaDraw.fit(
                                        Component.translatable(
                                                "arcana.screen.shield_layers.row", slot + 1, title),
                                        w - 120),
                                x + 16,
                                y + row + 1,
                                awake ? (0xFF000000 | layer.color()) : 0xFF99929F);
                        // Each line is capped in width, so one cannot run into the other.
                        ArcanaDraw.text(
                                g,
                                ArcanaDraw.fit(status, 160),
                                x + w - 96 - Math.min(160, font.width(status)) - 10,
                                y + row + 1,
                                awake ? 0xFFE4DDD3 : 0xFF99929F);
                    } else if (slot < tier) {
                        // The first open slot, which holds the Add button, is drawn bright; later
                        // open slots are dimmed.
                        if (slot == layers.size()) {
                            text(
                                    g,
                                    Component.translatable("arcana.screen.shield_layers.open_slot", slot + 1),
                                    row + (pitch - 8) / 2,
                                    0xFFE4DDD3);
                        } else {
                            text(
                                    g,
                                    Component.translatable("arcana.screen.shield_layers.open_slot", slot + 1),
                                    row + (pitch - 8) / 2,
                                    0xFF99929F);
                        }
                    } else {
                        // Slots beyond the foundation are shown as locked.
                        text(
                                g,
                                Component.translatable("arcana.screen.shield_layers.locked", slot + 1),
                                row + (pitch - 8) / 2,
                                0xFF99929F);
                    }
                }
            }

            var data = MagicClient.INSTANCE;
            // The client's notice shows on the bottom line until its tick runs out, in red when
            // its kind is ERROR.
            if (data.noticeUntil > data.tick && !data.notice.isBlank()) {
                text(g, data.notice, h - 13, data.noticeKind.equals("ERROR") ? 0xFFD58996 : 0xFFDBC18A);
            }
        }
        // Widgets and tooltips are drawn last, so they sit above the panel and its text.
        super.render(g, mx, my, partial);
    }
}
