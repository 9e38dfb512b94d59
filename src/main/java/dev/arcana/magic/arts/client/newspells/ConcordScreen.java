/*
 * Builds a non-pausing dialog for a two-player concord from the shared ConcordClient.state,
 * picking one of three layouts: an invitation with accept and decline, a split-only view while
 * health is zero or less, or the full panel with pilot swap, split, trait cycling and a paged
 * spell list. Buttons send string commands through ConcordClient.send and then either close the
 * screen or call refresh, which rebuilds every widget from the current state and page. The
 * highlighted spell lives in ConcordClient.selected, so the selection survives rebuilds. render
 * follows the same branches to draw frame and text beneath the widgets.
 */
package dev.arcana.magic.arts.client.newspells;

import dev.arcana.magic.arts.newspells.ConcordPackets;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.text.ArcanaText;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ConcordScreen extends Screen {
    /**
     * x, y, w, h are the panel rectangle recomputed in each init; page is the spell-list page,
     * which outlives rebuilds and is clamped in init.
     */
    private int x, y, w, h, page;

    ConcordScreen() {
        super(Component.translatable("arcana.screen.concord.title"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float dt) {
    }

    void refresh() {
        // rebuildWidgets clears the widgets and runs init again, so a changed state, page or
        // selection shows up in the buttons.
        rebuildWidgets();
    }

    /**
     * Every button is 20 high and reads as selected while its id equals ConcordClient.selected;
     * spell buttons use the spell id as their id for this.
     */
    private void add(String id, Component label, int px, int py, int pw, Runnable action) {
        addRenderableWidget(new ArcanaButton(id, label, px, py, pw, 20, "",
                () -> id.equals(ConcordClient.selected), action));
    }

    @Override
    protected void init() {
        // The panel is capped at 392 by 290 and keeps 12 pixels of margin on small windows, e.g. a
        // width of 300 gives w 276 and x 12.
        w = Math.min(392, width - 24);
        h = Math.min(290, height - 24);
        x = (width - w) / 2;
        y = (height - h) / 2;
        ConcordPackets.State state = ConcordClient.state;
        // With no state, only the frame and title from render appear, and there is no close
        // button.
        if (state == null) {
            return;
        }

        add("close", Component.literal("X"), x + w - 28, y + 10, 18, this::onClose);
        // A pending invitation gets two half-width buttons side by side; both send their answer
        // and close the screen.
        if (state.pending()) {
            add("accept", Component.translatable("arcana.screen.concord.join", ArcanaText.user(state.partner())),
                    x + 16, y + h - 36, (w - 44) / 2, () -> {
                        ConcordClient.send("accept", "");
                        onClose();
                    });
            add("decline", Component.translatable("arcana.screen.concord.decline"),
                    x + w / 2 + 6, y + h - 36, (w - 44) / 2, () -> {
                        ConcordClient.send("decline", "");
                        onClose();
                    });
            return;
        }

        // At zero or less health, a single full-width split button is the only control.
        if (state.health() <= 0) {
            add("split", Component.translatable("arcana.screen.concord.cancel_formation"),
                    x + 16, y + h - 36, w - 32, () -> {
                        ConcordClient.send("split", "");
                        onClose();
                    });
            return;
        }

        // Two columns with 16-pixel outer margins and a 12-pixel gap: with w 392 each is 174 wide
        // and the second starts at x + 202.
        int controlWidth = (w - 44) / 2;
        add("swap", Component.translatable("arcana.screen.concord.swap_pilot"),
                x + 16, y + 55, controlWidth, () -> ConcordClient.send("swap", ""));
        add("split", Component.translatable("arcana.screen.concord.split"),
                x + 28 + controlWidth, y + 55, controlWidth, () -> {
                    ConcordClient.send("split", "");
                    onClose();
                });
        add("trait", Component.translatable("arcana.screen.concord.passive", trait(state.trait())),
                x + 16, y + 81, w - 32, () -> {
                    List<String> traits = state.choices();
                    if (!traits.isEmpty()) {
                        // indexOf gives -1 when the current trait is not among the choices, and
                        // Math.max turns that into 0, so the next pick is index 1 (or 0 for a
                        // single choice). With choices [a, b, c] and trait c, the index is 2 and
                        // next wraps to 0.
                        int index = traits.indexOf(state.trait()), next = (Math.max(0, index) + 1) % traits.size();
                        ConcordClient.send("trait", traits.get(next));
                    }
                });

        // Rows fill the space left under the fixed controls, at least one: with h 290 that is 106
        // / 22 = 4 rows, and 10 spells give (10 + 3) / 4 = 3 pages.
        int rows = Math.max(1, (h - 184) / 22), pages = Math.max(1, (state.spells().size() + rows - 1) / rows);
        // The next button raises page without a bound, so this clamp is what keeps it inside the
        // list, also when the list shrinks.
        page = Math.clamp(page, 0, pages - 1);
        for (int i = 0; i < rows && page * rows + i < state.spells().size(); i++) {
            String id = state.spells().get(page * rows + i);
            MagicCatalog.Spell spell = MagicClient.INSTANCE.spell(id);
            // Spells missing from the catalog show their id without the namespace, e.g.
            // "arcana:stone_wall" becomes "Stone wall".
            String name = spell == null ? nice(id.replace("arcana:", "")) : spell.name();
            add(id, Component.literal(name), x + 16, y + 121 + i * 22, w - 32, () -> {
                ConcordClient.selected = id;
                refresh();
            });
        }
        add("prev", Component.literal("<"), x + 16, y + h - 54, 30, () -> {
            page = Math.max(0, page - 1);
            refresh();
        });
        add("next", Component.literal(">"), x + w - 46, y + h - 54, 30, () -> {
            // No upper limit here; the clamp in init pulls page back to the last page on the
            // rebuild.
            page++;
            refresh();
        });
        // The label shows the key bound to CAST; the button only closes the screen.
        add("ready", Component.translatable("arcana.screen.concord.ready", ConcordClient.CAST.getTranslatedKeyMessage()),
                x + 16, y + h - 29, w - 32, this::onClose);
    }

    /**
     * Empty input gives "None"; otherwise underscores become spaces and only the first character
     * is uppercased, e.g. "safe_fall" gives "Safe fall".
     */
    static String nice(String value) {
        if (value.isEmpty()) {
            return "None";
        }
        value = value.replace('_', ' ');
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    static Component trait(String value) {
        // Known trait names map to translation keys, with "" and "none" sharing one; any other
        // value falls back to literal text from nice.
        String key = switch (value) {
            case "", "none" -> "arcana.screen.concord.trait.none";
            case "speed" -> "arcana.screen.concord.trait.speed";
            case "jump" -> "arcana.screen.concord.trait.jump";
            case "safe_fall" -> "arcana.screen.concord.trait.safe_fall";
            case "armor" -> "arcana.screen.concord.trait.armor";
            case "knockback" -> "arcana.screen.concord.trait.knockback";
            case "swim" -> "arcana.screen.concord.trait.swim";
            case "sneak" -> "arcana.screen.concord.trait.sneak";
            case "mining" -> "arcana.screen.concord.trait.mining";
            case "water_mining" -> "arcana.screen.concord.trait.water_mining";
            case "water_stride" -> "arcana.screen.concord.trait.water_stride";
            case "flight" -> "arcana.screen.concord.trait.flight";
            case "melee" -> "arcana.screen.concord.trait.melee";
            case "power" -> "arcana.screen.concord.trait.power";
            case "resistance" -> "arcana.screen.concord.trait.resistance";
            case "efficiency" -> "arcana.screen.concord.trait.efficiency";
            case "regeneration" -> "arcana.screen.concord.trait.regeneration";
            case "breathing" -> "arcana.screen.concord.trait.breathing";
            case "immunity" -> "arcana.screen.concord.trait.immunity";
            default -> null;
        };
        return key == null ? Component.literal(nice(value)) : Component.translatable(key);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float dt) {
        // Frame and title are drawn before the state check, so they show even without state;
        // super.render then draws the widgets on top of the text.
        ArcanaDraw.bookFrame(g, x, y, w, h);
        ArcanaDraw.text(g, Component.translatable("arcana.screen.concord.title"), x + 16, y + 16, 0xFFDBC18A);
        ConcordPackets.State state = ConcordClient.state;
        if (state == null) {
            return;
        }
        if (state.pending()) {
            ArcanaDraw.wrap(g, Component.translatable("arcana.screen.concord.invite", ArcanaText.user(state.partner())),
                    x + 16, y + 48, w - 32, 0xFFE4DDD3, 14);
        } else {
            ArcanaDraw.text(g, Component.translatable(state.pilot()
                            ? "arcana.screen.concord.partner.pilot" : "arcana.screen.concord.partner.co_cast",
                            ArcanaText.user(state.partner())), x + 16, y + 37, 0xFFE4DDD3);
            if (state.health() > 0) {
                // This heading at y + 109 sits just above the spell rows, which init starts at y +
                // 121.
                ArcanaDraw.small(g, Component.translatable("arcana.screen.concord.partner_spells"), x + 16, y + 109, 0xFF99929F);
            } else {
                ArcanaDraw.wrap(g, Component.translatable("arcana.screen.concord.joining"), x + 16, y + 57, w - 32, 0xFFE4DDD3, 6);
            }
        }
        super.render(g, mx, my, dt);
    }
}
