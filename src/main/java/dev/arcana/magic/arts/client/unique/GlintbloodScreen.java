package dev.arcana.magic.arts.client.unique;

import dev.arcana.magic.arts.unique.GlintbloodPackets;
import dev.arcana.magic.client.ArcanaAudio;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The Glintblood offer: the enchanted book's enchantments with what taking each would do. When
 * the skin is full, taking one first asks which carried enchantment to let go.
 */
public final class GlintbloodScreen extends Screen {
    private static final int ROW = 22;
    /** Outcome ordinals, as the server's Glintblood.Outcome lists them. */
    private static final String[] OUTCOMES = {"add", "raise", "beyond", "replace_rival", "full", "carried", "refused"};
    private static final int FULL = 4, CARRIED = 5, REFUSED = 6;

    private final GlintbloodPackets.Offer offer;
    /** The option waiting for a carried enchantment to replace, or null while choosing an option. */
    private GlintbloodPackets.Option replacing;
    private int x, y, w, h;
    private boolean sent;

    GlintbloodScreen(GlintbloodPackets.Offer offer) {
        super(Component.translatable("arcana.screen.glintblood.title"));
        this.offer = offer;
        ArcanaAudio.ui("menu_open");
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        ArcanaAudio.ui("menu_close");
        super.onClose();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
    }

    @Override
    protected void init() {
        w = Math.min(340, width - 24);
        h = Math.min(220, height - 24);
        x = (width - w) / 2;
        y = (height - h) / 2;
        add("glintblood.close", Component.literal("X"), x + w - 30, y + 12, 18, 18, this::onClose);
        if (replacing != null) {
            add("glintblood.back", Component.translatable("arcana.screen.glintblood.back"), x + 16, y + h - 30, 80, 18, () -> {
                replacing = null;
                rebuildWidgets();
            });
            List<GlintbloodPackets.Carried> carried = offer.carried();
            for (int i = 0; i < carried.size(); i++) {
                GlintbloodPackets.Carried held = carried.get(i);
                add("glintblood.replace." + i, Component.translatable("arcana.screen.glintblood.let_go",
                        name(held.id(), held.level())), x + 16, y + 58 + i * ROW, w - 32, 20,
                        () -> choose(replacing, held.id())).active = !sent;
            }
            return;
        }
        List<GlintbloodPackets.Option> options = offer.options();
        for (int i = 0; i < options.size(); i++) {
            GlintbloodPackets.Option option = options.get(i);
            int outcome = Math.clamp(option.outcome(), 0, OUTCOMES.length - 1);
            Component line = Component.translatable("arcana.screen.glintblood.option", name(option.id(), option.level()),
                    Component.translatable("arcana.screen.glintblood.outcome." + OUTCOMES[outcome],
                            option.rival().isEmpty() ? Component.empty() : name(option.rival(), 0)));
            ArcanaButton button = add("glintblood.option." + i, line, x + 16, y + 58 + i * ROW, w - 32, 20, () -> {
                if (outcome == FULL) {
                    replacing = option;
                    rebuildWidgets();
                } else {
                    choose(option, "");
                }
            });
            // Carried and refused enchantments cannot be taken; a full skin needs something carried to let go.
            button.active = !sent && outcome != CARRIED && outcome != REFUSED && (outcome != FULL || !offer.carried().isEmpty());
        }
    }

    private void choose(GlintbloodPackets.Option option, String replace) {
        // One choice per offer, even if a click lands before the buttons are disabled.
        if (sent || option == null) return;
        sent = true;
        GlintbloodClient.send(offer.session(), option.id(), replace);
        onClose();
    }

    /** The enchantment's name from its id, with the level in roman numerals when above 0. */
    private static Component name(String id, int level) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        Component name = key == null ? Component.literal(id)
                : Component.translatable("enchantment." + key.getNamespace() + "." + key.getPath());
        return level <= 0 ? name : Component.translatable("arcana.screen.glintblood.level", name,
                Component.translatable("enchantment.level." + level));
    }

    private ArcanaButton add(String id, Component label, int bx, int by, int bw, int bh, Runnable action) {
        return addRenderableWidget(new ArcanaButton(id, label, bx, by, bw, bh, "", () -> false, action));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        g.fill(0, 0, width, height, 0xA8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        super.render(g, mouseX, mouseY, partial);
        ArcanaDraw.text(g, replacing == null ? title : Component.translatable("arcana.screen.glintblood.replace_title",
                name(replacing.id(), replacing.level())), x + 16, y + 14, 0xFFDBC18A);
        ArcanaDraw.small(g, Component.translatable("arcana.screen.glintblood.capacity",
                offer.carried().size(), offer.capacity()), x + 16, y + 30, 0xFF99929F);
        if (replacing == null && offer.options().isEmpty()) {
            ArcanaDraw.small(g, Component.translatable("arcana.screen.glintblood.empty"), x + 16, y + 64, 0xFFDBC18A);
        }
    }
}
