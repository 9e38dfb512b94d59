/*
 * Client screen that shows one page of a server-held roster of captives as a grid of selectable
 * cards, with paging, periodic refresh and a release action. init lays out widgets from the
 * current snapshot, and receive swaps in a newer snapshot for the same session and rebuilds them.
 * tick polls the server every 80 ticks, and render paints the panel, card portraits and text over
 * the widgets. Creature portraits come from a static cache of entity instances keyed by type id,
 * capped at 64, where failed types are stored as null so they are not retried.
 */
package dev.arcana.magic.prison.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import dev.arcana.magic.client.ArcanaAudio;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.prison.PrisonPackets;
import dev.arcana.text.ArcanaText;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;

/**
 * Paginated roster of bound captives (players and creatures).
 * State lives on the server; page and release requests are answered with roster snapshots, which
 * {@link #receive} applies.
 */
public final class PrisonRosterScreen extends Screen {
    /**
     * Shared by every instance of the screen and kept in insertion order so the oldest key can be
     * evicted first; a null value marks a type that could not be created or rendered.
     */
    private static final Map<String, LivingEntity> PORTRAITS = new LinkedHashMap<>();
    /**
     * Layout values are computed in init and reused by render, and clock counts ticks since the
     * screen opened. The selection only refers to a captive on the current page.
     */
    private PrisonPackets.Roster roster; private UUID selected; private int x, y, w, h, clock, cardHeight, cardWidth, columns;
    PrisonRosterScreen(PrisonPackets.Roster r) { super(Component.translatable("arcana.screen.prison_roster.title")); roster = r; ArcanaAudio.ui("menu_open"); }
    static void clearPortraits() { PORTRAITS.clear(); }
    public UUID session() { return roster.session(); }
    /**
     * Snapshots for another session are dropped. The selection is cleared when its captive is no
     * longer listed, and rebuildWidgets re-runs init so the cards and button states match the new
     * entries.
     */
    public void receive(PrisonPackets.Roster r) {
        if (!r.session().equals(session())) return;
        roster = r;
        if (selected != null && roster.entries().stream().noneMatch(c -> c.id().equals(selected))) selected = null;
        rebuildWidgets();
    }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Left empty because Screen.render calls renderBackground, and the default background would
     * otherwise be drawn over the frame that render paints first.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mx, int my, float pt) { }
    /**
     * A null id is sent as PrisonPackets.NONE, and the session always comes from the current
     * snapshot.
     */
    private void send(String action, int page, UUID id) { PacketDistributor.sendToServer(new PrisonPackets.Request(action, roster.session(), page, id == null ? PrisonPackets.NONE : id)); }
    @Override public void onClose() { send("close", roster.page(), null); ArcanaAudio.ui("menu_close"); super.onClose(); }
    private ArcanaButton button(String key, String label, int bx, int by, int bw, int bh, Runnable action) {
        return button(key, Component.literal(label), bx, by, bw, bh, action);
    }
    private ArcanaButton button(String key, Component label, int bx, int by, int bw, int bh, Runnable action) {
        return addRenderableWidget(new ArcanaButton("prison." + key, label, bx, by, bw, bh, "", () -> false, action));
    }
    @Override protected void init() {
        // The panel is capped at 420 by 296, keeps at least 9 pixels of margin on each side, and
        // is centred; for a screen 300 wide, w = 282 and x = 9.
        w = Math.min(420, width - 18); h = Math.min(296, height - 18); x = (width - w) / 2; y = (height - h) / 2;
        // The grid is 2 by 4, with 104 pixels kept for the header and footer; with h = 296 and w =
        // 420, cardHeight = 48 and cardWidth = 189.
        columns = 2; int rows = 4; cardHeight = Math.max(12, (h - 104) / rows); cardWidth = (w - 42) / columns;
        button("close", "×", x + w - 32, y + 12, 18, 18, this::onClose);
        for (int i = 0; i < roster.entries().size(); i++) {
            PrisonPackets.Captive captive = roster.entries().get(i);
            // Fills row by row; entry 3 lands in column 1, row 1, at x + 214, y + 107 with the
            // default sizes.
            int bx = x + 17 + (i % columns) * (cardWidth + 8), by = y + 59 + (i / columns) * cardHeight;
            // The card is 4 pixels shorter than its slot to leave a gap, and clicking it rebuilds
            // the widgets so the release button becomes active.
            var card = addRenderableWidget(new ArcanaButton("prison.captive." + captive.id(), "", bx, by, cardWidth, cardHeight - 4, "", () -> captive.id().equals(selected), () -> { selected = captive.id(); rebuildWidgets(); }));
            card.setTooltip(Tooltip.create(Component.translatable(captive.player() && !captive.online()
                ? "arcana.screen.prison_roster.captive_tip_offline"
                : "arcana.screen.prison_roster.captive_tip", captive.nameText(), captive.ep())));
        }
        button("previous", "‹", x + 17, y + h - 37, 20, 20, () -> send("page", Math.max(0, roster.page() - 1), null)).active = roster.page() > 0;
        // Assumes 8 entries per page, matching the 2 by 4 grid; on page 0, a total of 9 enables
        // the button and a total of 8 does not.
        button("next", "›", x + 62, y + h - 37, 20, 20, () -> send("page", roster.page() + 1, null)).active = (roster.page() + 1) * 8 < roster.total();
        PrisonPackets.Captive selectedCaptive = roster.entries().stream().filter(c -> c.id().equals(selected)).findFirst().orElse(null);
        // Closing with setScreen(null) instead of onClose means no separate close request follows
        // the release request.
        button("release", Component.translatable("arcana.screen.prison_roster.release"), x + w - 121, y + h - 38, 104, 22, () -> { send("release", roster.page(), selected); selected = null; ArcanaAudio.ui("menu_close"); minecraft.setScreen(null); }).active = selectedCaptive != null;
    }
    /**
     * Re-requests the current page every 80 ticks, and the answer arrives through receive.
     */
    @Override public void tick() { clock++; if (clock % 80 == 0) send("page", roster.page(), null); }
    /**
     * If the limit is narrower than the ellipsis, the result is just "…".
     */
    private String fit(String s, int limit) { return font.width(s) <= limit ? s : font.plainSubstrByWidth(s, Math.max(0, limit - font.width("…"))) + "…"; }
    @Override public void render(GuiGraphics graphics, int mx, int my, float pt) {
        graphics.fill(0, 0, width, height, 0x9206010d);
        int left = x, top = y, right = x + w, bottom = y + h;
        PrisonUi.frame(graphics, left, top, w, h, clock + pt);
        PrisonUi.rune(graphics, left + 31, top + 27, 15, clock * 0.02, 0xff9470bc); PrisonUi.diamond(graphics, left + 31, top + 27, 5, 0xffe6c28a);
        graphics.drawString(font, fit(Component.translatable("arcana.screen.prison_roster.heading").getString(), w - 98), left + 55, top + 16, 0xffe6c28a, false);
        graphics.drawString(font, ArcanaText.plural("arcana.screen.prison_roster.bound", roster.total()), left + 55, top + 33, 0xffb0a0bf, false);
        // Widgets are drawn first so portraits and labels appear on top of the card buttons.
        super.render(graphics, mx, my, pt);
        for (int i = 0; i < roster.entries().size(); i++) {
            PrisonPackets.Captive captive = roster.entries().get(i);
            // Must use the same arithmetic as init, or the text and portraits drift off their
            // cards.
            int bx = left + 17 + (i % columns) * (cardWidth + 8), by = y + 59 + (i / columns) * cardHeight;
            // Clamped to 6..32; a 48-pixel card gives 32, and a 20-pixel card gives 12.
            int face = Math.max(6, Math.min(32, cardHeight - 8));
            int fx = bx + 5;
            int fy = by + (cardHeight - face - 4) / 2;
            graphics.fill(fx - 1, fy - 1, fx + face + 1, fy + face + 1, 0xff0e0815);
            graphics.hLine(fx, fx + face, fy + face, captive.id().equals(selected) ? 0xffc697f0 : 0xff614d72);
            portrait(graphics, captive, fx, fy, face, clock + pt);
            int tx = fx + face + 7;
            int textLimit = cardWidth - face - 22;
            graphics.drawString(font, fit(captive.name(), textLimit), tx, by + Math.max(3, (cardHeight - 20) / 2), captive.id().equals(selected) ? 0xffede4ff : 0xffc6b6d7, false);
            // The kind line is drawn only when the card is taller than 28 pixels, with separate
            // keys for online players, offline players and creatures.
            if (cardHeight > 28) graphics.drawString(font, Component.translatable(captive.player() ? captive.online() ? "arcana.screen.prison_roster.kind.player" : "arcana.screen.prison_roster.kind.offline" : "arcana.screen.prison_roster.kind.creature"), tx, by + (cardHeight - 20) / 2 + 12, captive.online() ? 0xff95839f : 0xff7d6b79, false);
            if (captive.id().equals(selected)) PrisonUi.diamond(graphics, bx + cardWidth - 7, by + cardHeight / 2 - 2, 2, 0xffe6c28a);
        }
        if (roster.entries().isEmpty()) {
            int cx = x + w / 2, cy = y + (h + 50) / 2; PrisonUi.rune(graphics, cx, cy - 18, 26, clock * 0.02, 0xff765393); PrisonUi.diamond(graphics, cx, cy - 18, 8, 0xffb28acc);
            graphics.drawCenteredString(font, Component.translatable("arcana.screen.prison_roster.empty"), cx, cy + 20, 0xffede4ff); graphics.drawCenteredString(font, Component.translatable("arcana.screen.prison_roster.empty_hint"), cx, cy + 36, 0xffb0a0bf);
        }
        // Pages are zero-based in the roster and shown one-based.
        graphics.drawCenteredString(font, "" + (roster.page() + 1), left + 49, bottom - 31, 0xffb0a0bf);
        if (selected == null && w > 310) graphics.drawString(font, Component.translatable("arcana.screen.prison_roster.choose"), left + 101, bottom - 31, 0xffb0a0bf, false);
        float transition = Math.clamp(clock / 7f, 0f, 1f);
        // Fades a veil over the card area during the first 7 ticks; at clock 3 the alpha is (1 -
        // 3/7) * 150, which is 85.
        if (transition < 1f) graphics.fill(left + 3, y + 52, right - 3, bottom - 3, (int) ((1f - transition) * 150f) << 24 | 0x160c22);
    }

    /**
     * Players get their skin face, or the default skin for their UUID when the connection has no
     * entry for them. Creatures use a cached entity, and anything else shows "?".
     */
    private static void portrait(GuiGraphics graphics, PrisonPackets.Captive captive, int x, int y, int size, double ticks) {
        Minecraft minecraft = Minecraft.getInstance();
        if (captive.player()) {
            PlayerInfo info = minecraft.getConnection() == null ? null : minecraft.getConnection().getPlayerInfo(captive.id());
            PlayerFaceRenderer.draw(graphics, info == null ? DefaultPlayerSkin.get(captive.id()) : info.getSkin(), x, y, size);
            return;
        }
        // Without a level no entity can be created, so nothing is drawn, not even "?".
        if (minecraft.level == null) return;
        try {
            // Creation, renderer lookup and drawing may fail for some entity types; failures are cached as missing.
            LivingEntity entity = PORTRAITS.get(captive.typeId());
            // containsKey rather than a null check, so a cached failure is not attempted again.
            if (!PORTRAITS.containsKey(captive.typeId())) {
                ResourceLocation key = ResourceLocation.tryParse(captive.typeId());
                EntityType<?> type = key == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(key).orElse(null);
                Entity created = type == null ? null : type.create(minecraft.level);
                entity = created instanceof LivingEntity living ? living : null;
                // Resolve the texture once so renderer failures surface before the entity is cached.
                if (entity != null) minecraft.getEntityRenderDispatcher().getRenderer(entity).getTextureLocation(entity);
                rememberPortrait(captive.typeId(), entity);
            }
            if (entity != null) { renderPortrait(graphics, entity, x, y, size, ticks); return; }
        } catch (RuntimeException | LinkageError failure) {
            // A failure during rendering also replaces any cached entity with null, disabling that
            // type's portrait until the cache is cleared.
            rememberPortrait(captive.typeId(), null);
        }
        graphics.drawCenteredString(minecraft.font, "?", x + size / 2, y + (size - minecraft.font.lineHeight) / 2, 0xffb0a0bf);
    }

    private static void rememberPortrait(String typeId, LivingEntity entity) {
        // Evicts the oldest inserted key only when a new key would exceed 64 entries; re-putting
        // an existing key keeps its position.
        if (!PORTRAITS.containsKey(typeId) && PORTRAITS.size() >= 64)
            PORTRAITS.remove(PORTRAITS.keySet().iterator().next());
        PORTRAITS.put(typeId, entity);
    }

    /**
     * Saves camera orientation, hitbox and graphics settings and the shader colour, then restores
     * them after the inventory-style entity render.
     */
    private static void renderPortrait(GuiGraphics graphics, LivingEntity entity, int x, int y, int size, double ticks) {
        Minecraft minecraft = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        Quaternionf orientation = new Quaternionf(dispatcher.cameraOrientation());
        boolean hitboxes = dispatcher.shouldRenderHitBoxes();
        GraphicsStatus graphicsStatus = minecraft.options.graphicsMode().get();
        float[] shader = RenderSystem.getShaderColor().clone();
        // Draw into a separate buffer, then restore the render state touched by inventory entity rendering.
        graphics.flush();
        // Clips the model to the face square.
        graphics.enableScissor(x, y, x + size, y + size);
        try (ByteBufferBuilder allocation = new ByteBufferBuilder(4096)) {
            GuiGraphics portraitGraphics = new GuiGraphics(minecraft, MultiBufferSource.immediate(allocation));
            // Copies the current transform so the portrait buffer draws in the same space as the
            // main graphics.
            portraitGraphics.pose().last().pose().set(graphics.pose().last().pose());
            portraitGraphics.pose().last().normal().set(graphics.pose().last().normal());
            dispatcher.setRenderHitBoxes(false);
            // Fits about 82% of the box to the entity height, with the height floored at 0.45;
            // size 32 with height 1.8 gives 14, and with height 0.3 it gives 58.
            int scale = Math.max(2, (int) (size * 0.82 / Math.max(0.45, entity.getBbHeight())));
            // A small yaw sway of ±0.12 driven by the tick count.
            InventoryScreen.renderEntityInInventoryFollowsAngle(portraitGraphics, x, y, x + size, y + size, scale, 0.12f, (float) Math.sin(ticks * 0.015) * 0.12f, 0, entity);
        } finally {
            // Runs even when rendering throws, and the exception then reaches the catch in
            // portrait.
            dispatcher.overrideCameraOrientation(orientation);
            dispatcher.setRenderHitBoxes(hitboxes); dispatcher.setRenderShadow(true);
            minecraft.options.graphicsMode().set(graphicsStatus);
            Lighting.setupFor3DItems(); RenderSystem.enableDepthTest(); RenderSystem.setShaderColor(shader[0], shader[1], shader[2], shader[3]); graphics.disableScissor();
        }
    }
    /**
     * The selection is reported as an empty string when unset because Map.of rejects null values.
     */
    public Map<String, Object> debug() { return Map.of("session", session().toString(), "page", roster.page(), "total", roster.total(), "selected", selected == null ? "" : selected.toString(), "entries", roster.entries()); }
}
