/*
 * Lets a shield core's owner manage who may pass and raise the shield's reinforcement, using tabs
 * for an access page and a reinforcement page plus a tab that opens the layers screen. Each build
 * reads the ShieldCoreBlockEntity at core, records a signature of its guest map and reinforcement
 * level, and lays out widgets for the chosen page. tick closes the screen once the entity is gone,
 * the player is not its owner or is more than 10 blocks away, and it rebuilds whenever the
 * signature changes. Edits are sent as ShieldPackets, and the widgets follow once tick sees the
 * entity's data change.
 */
package dev.arcana.magic.client;

import dev.arcana.magic.shield.ShieldBalance;
import dev.arcana.magic.shield.ShieldCoreBlockEntity;
import dev.arcana.magic.shield.ShieldPackets;
import dev.arcana.text.ArcanaText;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Owner-only settings for a shield core: an access page listing the guests the shield lets
 * through, and a reinforcement page that raises the shield's integrity, by plain upgrades
 * and then by rites.
 */
public final class ShieldSettingsScreen extends Screen {

    private final Screen parent;
    private final BlockPos core;
    /**
     * page indexes the access list, rows is the number of guests per page, and signature holds
     * guests().hashCode() * 31 + reinforcement() from the last build.
     */
    private int x, y, w, h, page, rows, signature;
    /**
     * Selects the access page when true and the reinforcement page when false; it is kept across
     * rebuilds.
     */
    private boolean access = true;
    /**
     * Text typed into the username box, held here so it survives the rebuilds that tick triggers.
     */
    private String draft = "";
    /**
     * Buttons whose state tick updates; each is null when its page is not the one built.
     */
    private ArcanaButton upgrade, add;
    /**
     * Guest entries sorted by name, ignoring case, so init and render slice the same page.
     */
    private List<Map.Entry<UUID, String>> guests = List.of();

    public ShieldSettingsScreen(Screen parent, BlockPos core) {
        super(Component.translatable("arcana.screen.shield_settings.title"));
        this.parent = parent;
        this.core = core;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {}

    @Override
    public void onClose() {
        // Always goes to parent; a null parent closes the screen.
        minecraft.setScreen(parent);
    }

    /**
     * Looks the block entity up fresh on each call; null when there is no level or the block is no
     * longer a shield core.
     */
    private ShieldCoreBlockEntity entity() {
        return minecraft != null && minecraft.level != null
            && minecraft.level.getBlockEntity(core) instanceof ShieldCoreBlockEntity c ? c : null;
    }

    private ArcanaButton button(String id, Component label, int bx, int by, int bw, Runnable press) {
        return (ArcanaButton) addRenderableWidget(new ArcanaButton(id, label, bx, by, bw, 20, "", () -> false, press));
    }

    @Override
    protected void init() {
        w = Math.min(344, width - 24);
        h = Math.min(270, height - 24);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // Guest rows that fit above the pager and name box; h = 270 gives (270 - 150) / 20 = 6.
        rows = Math.max(1, (h - 150) / 20);
        // Cleared before the page is built, so tick never updates a button from the page no longer
        // shown.
        upgrade = null;
        add = null;

        button("shield.manage.back", Component.translatable("arcana.screen.shield_settings.back"), x + w - 62, y + 10, 48, this::onClose);

        var third = (w - 44) / 3;

        button(
            "shield.access.tab",
            Component.translatable("arcana.screen.shield_settings.tab.access"),
            x + 16,
            y + 40,
            third,
            () -> {
                access = true;
                rebuildWidgets();
            }
        );
        button(
            "shield.upgrade.tab",
            Component.translatable("arcana.screen.shield_settings.tab.reinforcement"),
            x + 22 + third,
            y + 40,
            third,
            () -> {
                access = false;
                rebuildWidgets();
            }
        );
        // The layers screen gets this screen as its parent.
        button(
            "shield.layers.tab",
            Component.translatable("arcana.screen.shield_settings.tab.layers"),
            x + 28 + third * 2,
            y + 40,
            third,
            () -> minecraft.setScreen(new ShieldLayersScreen(this, core))
        );

        var found = entity();

        // Without the entity only the back and tab buttons exist; the next tick closes the screen.
        if (found == null) {
            return;
        }

        // Compared again in tick, so adding or removing a guest or a change of reinforcement level
        // triggers a rebuild.
        signature = found.guests().hashCode() * 31 + found.reinforcement();

        guests = found.guests().entrySet().stream().sorted(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER)).toList();
        // Clamps page to the last page holding a guest; 13 guests at 6 per page allow pages 0 to
        // 2, and an empty list leaves page 0.
        page = Math.clamp(page, 0, Math.max(0, (guests.size() - 1) / rows));

        if (access) {
            for (var i = page * rows; i < Math.min(guests.size(), (page + 1) * rows); i++) {
                var guest = guests.get(i);
                var by = y + 84 + (i - page * rows) * 20;

                button(
                    "shield.access.remove." + guest.getKey(),
                    Component.translatable("arcana.screen.shield_settings.remove"),
                    x + w - 78,
                    by,
                    62,
                    () -> ShieldPackets.access(core.asLong(), false, guest.getKey().toString())
                );
            }

            var prev = button(
                "shield.access.prev",
                Component.literal("<"),
                x + 16,
                y + h - 62,
                24,
                () -> {
                    page--;
                    rebuildWidgets();
                }
            );
            var next = button(
                "shield.access.next",
                Component.literal(">"),
                x + w - 40,
                y + h - 62,
                24,
                () -> {
                    page++;
                    rebuildWidgets();
                }
            );

            prev.active = page > 0;
            next.active = (page + 1) * rows < guests.size();

            var name = (EditBox) addRenderableWidget(
                new EditBox(font, x + 16, y + h - 37, w - 102, 20, Component.translatable("arcana.screen.shield_settings.username"))
            );

            // Names are limited to 16 letters, digits and underscores; the filter rejects any edit
            // that breaks this.
            name.setMaxLength(16);
            name.setFilter(text -> text.matches("[A-Za-z0-9_]*"));
            name.setHint(Component.translatable("arcana.screen.shield_settings.username"));
            // The draft is restored before the responder is attached, and every later edit is
            // copied back into draft.
            name.setValue(draft);
            name.setResponder(value -> draft = value);

            // Adds by typed name with the flag true; tick keeps this button disabled for a blank
            // name or at 64 guests.
            add = button(
                "shield.access.add",
                Component.translatable("arcana.screen.shield_settings.add"),
                x + w - 78,
                y + h - 37,
                62,
                () -> ShieldPackets.access(core.asLong(), true, draft)
            );
        } else {
            upgrade = button(
                "shield.reinforce",
                Component.translatable("arcana.screen.shield_settings.reinforce"),
                x + 16,
                y + h - 42,
                w - 32,
                () -> {
                    var shield = entity();

                    if (shield == null) {
                        return;
                    }

                    // Levels below 5 send request code 4, levels 5 to 7 send code 5 only while no
                    // rite is running, and level 8 or more sends nothing; the current level goes
                    // with the request.
                    var level = shield.reinforcement();

                    if (level < 5) {
                        ShieldPackets.request(core.asLong(), (byte) 4, level);
                    } else if (level < 8 && !riteUnderWay()) {
                        ShieldPackets.request(core.asLong(), (byte) 5, level);
                    }
                }
            );
        }

        tick();
    }

    @Override
    public void tick() {
        var found = entity();

        // Closes when the core is gone, the player is not its owner, or the player is more than 10
        // blocks from the core's centre, since 100 is the squared distance.
        if (found == null || minecraft.player == null || !minecraft.player.getUUID().equals(found.owner())
            || minecraft.player.distanceToSqr(Vec3.atCenterOf(core)) > 100.0) {
            minecraft.setScreen(null);

            return;
        }

        // Returns after rebuilding because init ends by calling tick.
        if (signature != found.guests().hashCode() * 31 + found.reinforcement()) {
            rebuildWidgets();

            return;
        }

        if (add != null) {
            add.active = !draft.isBlank() && guests.size() < 64;
        }

        if (upgrade != null) {
            var level = found.reinforcement();
            var ritual = level >= 5;
            var working = riteUnderWay();

            // Disabled at level 8 and while a rite runs; the label chosen below tells which case
            // applies, and from level 5 it offers a rite.
            upgrade.active = level < 8 && !working;

            upgrade.setMessage(
                Component.translatable(
                    level >= 8
                        ? "arcana.screen.shield_settings.fully_bound"
                        : working
                        ? "arcana.screen.shield_settings.rite_under_way"
                        : ritual ? "arcana.screen.shield_settings.rite_begin" : "arcana.screen.shield_settings.reinforce"
                )
            );
        }
    }

    private void text(GuiGraphics g, String message, int line, int colour) {
        ArcanaDraw.text(g, ArcanaDraw.fit(message, w - 32), x + 16, y + line, colour);
    }

    private void text(GuiGraphics g, Component message, int line, int colour) {
        ArcanaDraw.text(g, ArcanaDraw.fit(message, w - 32), x + 16, y + line, colour);
    }

    /** Fraction of the rite elapsed (0..1), or -1 when no rite is under way. */
    private double riteProgress() {
        // A rite counts as running while the client entry's start is not Long.MIN_VALUE; 50 game
        // ticks after the start this gives 50 / 200 = 0.25, and it stays 1.0 past 200 ticks while
        // the start remains set.
        var entry = ShieldClient.INSTANCE.entry(core.asLong());

        if (entry == null || entry.riteStart() == Long.MIN_VALUE || minecraft == null || minecraft.level == null) {
            return -1;
        }

        return Math.clamp((minecraft.level.getGameTime() - entry.riteStart()) / 200.0, 0.0, 1.0);
    }

    private boolean riteUnderWay() {
        return riteProgress() >= 0;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        text(g, title, 15, 0xFFDBC18A);

        var found = entity();

        if (found != null) {
            if (access) {
                text(g, Component.translatable("arcana.screen.shield_settings.access.teams"), 68, 0xFF99929F);

                if (guests.isEmpty()) {
                    text(g, Component.translatable("arcana.screen.shield_settings.access.empty"), 90, 0xFFE4DDD3);
                }

                // Names are drawn 6 pixels below the top of their remove buttons, which start at y
                // + 84, so each one sits inside its 20 pixel row.
                for (var i = page * rows; i < Math.min(guests.size(), (page + 1) * rows); i++) {
                    ArcanaDraw.text(
                        g,
                        ArcanaDraw.fit(guests.get(i).getValue(), w - 118),
                        x + 16,
                        y + 90 + (i - page * rows) * 20,
                        0xFFE4DDD3
                    );
                }

                // The page count is guests divided by rows rounded up, at least 1; the 64 matches
                // the limit tick enforces on the add button.
                g.drawCenteredString(
                    font,
                    Component.translatable(
                        "arcana.screen.shield_settings.access.pages",
                        page + 1,
                        Math.max(1, (guests.size() + rows - 1) / rows),
                        guests.size(),
                        64
                    ),
                    x + w / 2,
                    y + h - 56,
                    0xFF99929F
                );
            } else {
                var level = found.reinforcement();
                // The shown ceiling is 5 while plain upgrades apply and 8 once rites take over.
                var ceiling = level < 5 ? 5 : 8;

                text(g, Component.translatable("arcana.screen.shield_settings.reinforcement.level", level, ceiling), 74, 0xFFDBC18A);
                text(g, Component.translatable("arcana.screen.shield_settings.reinforcement.max_integrity", (int) found.maxIntegrity()), 94, 0xFFE4DDD3);

                if (level < 5) {
                    // Previews twice the current maximum integrity.
                    text(g, Component.translatable("arcana.screen.shield_settings.reinforcement.next", (int) (found.maxIntegrity() * 2.0)), 110, 0xFF9FD8FF);
                    text(g, Component.translatable("arcana.screen.shield_settings.reinforcement.cost", ShieldBalance.reinforceMagicule(level)), 132, 0xFFB29AE8);
                    text(g, Component.translatable("arcana.screen.shield_settings.reinforcement.crystals", ShieldBalance.reinforceCrystals(level)), 146, 0xFFB29AE8);
                } else if (level < 8) {
                    // Numeral from the level: 5 gives I, 6 gives II and 7 gives III, clamped so
                    // the index stays inside the array.
                    var number = (new String[] { "I", "II", "III" })[Math.clamp(level - 5, 0, 2)];
                    var anchors = found.anchorCount();
                    var needed = ShieldBalance.riteAnchors(level);
                    var ranks = ShieldBalance.riteStars(level);

                    text(g, Component.translatable("arcana.screen.shield_settings.rite.title", number, (int) (found.maxIntegrity() * 2.0)), 108, 0xFF9FD8FF);
                    // The anchor and foundation lines turn red while below what the rite needs:
                    // riteAnchors(level) anchors and a foundation of 4.
                    text(g, Component.translatable("arcana.screen.shield_settings.rite.anchors", 5, anchors, needed), 120, anchors >= needed ? 0xFFE4DDD3 : 0xFFD58996);
                    text(g, Component.translatable("arcana.screen.shield_settings.rite.pyramid", found.foundation(), 4), 131, found.foundation() >= 4 ? 0xFFE4DDD3 : 0xFFD58996);
                    text(g, ArcanaText.plural("arcana.screen.shield_settings.rite.offer", ranks, ShieldBalance.riteCrystals(level)), 142, 0xFFB29AE8);
                    text(g, Component.translatable("arcana.screen.shield_settings.rite.magicule", ShieldBalance.riteMagicule(level)), 153, 0xFFB29AE8);

                    var progress = riteProgress();

                    // The bar appears only while riteProgress reports a rite, that is, when it has
                    // not returned -1.
                    if (progress >= 0) {
                        ArcanaDraw.bar(g, x + 16, y + 166, w - 32, 4, progress, 0xFFB29AE8);
                    }
                } else {
                    text(g, Component.translatable("arcana.screen.shield_settings.rite.bound"), 116, 0xFFE4DDD3);
                }
            }

            var data = MagicClient.INSTANCE;

            // Notices are drawn only while the core's entity exists, as the last line of the
            // panel.
            if (data.noticeUntil > data.tick && !data.notice.isBlank()) {
                text(g, data.noticeShown(), h - 13, data.noticeKind.equals("ERROR") ? 0xFFD58996 : 0xFFDBC18A);
            }
        }

        super.render(g, mx, my, partial);
    }
}
