/*
 * Draws a book page for eyes: a column listing the eyes the player knows, a mirrored face with
 * each equipped eye drawn over it, a slot on either side with its key bind and a set or remove
 * button, a row for cycling the layout and toggling two options, an optional give button, and the
 * selected eye's details. init computes the geometry fields that render, mirror, slot, details and
 * mouseClicked all read, so those must change together. Local choices (selection, page, binding)
 * call rebuild, which clears the widgets and reruns init. Changes to the synced state go to the
 * server through send and show only once changed() triggers a rebuild. The selection outlives the
 * screen through the static remembered.
 */
package dev.arcana.magic.eyes.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import dev.arcana.magic.client.ArcanaAudio;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.ArcanaKeys;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.eyes.EyeLayouts;
import dev.arcana.magic.eyes.EyePackets;
import dev.arcana.magic.eyes.Eyes;
import dev.arcana.magic.party.client.PartyClient;
import dev.arcana.race.client.RaceClient;
import dev.arcana.race.client.VampireClient;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** The Eyes grimoire page: shows the synced eye state and sends requests to change it. */
public final class EyeScreen extends Screen {
    /**
     * Shared by every instance: the constructor copies it into selected, and removed writes the
     * current selection back.
     */
    private static String remembered = "";
    /**
     * The screen that onClose returns to; when null, the back button is labelled as close.
     */
    private final Screen parent;
    /**
     * Panel bounds (x, y, w, h), the content column inside a 16 pixel margin (cx, cw) and the list
     * width (lw), all set by init.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    private int cx;
    private int cw;
    private int lw;
    /**
     * List page; init clamps it to the pages that exist, so it stays valid when the list shrinks.
     */
    private int page;
    /**
     * -1 when no key is being captured, otherwise the side (0 or 1) whose bind waits for the next
     * key press.
     */
    private int binding = -1;
    /**
     * The stage is the area right of the list that holds the face, the slots, the layout row and
     * the details.
     */
    private int stageX;
    private int stageW;
    private int stageTop;
    /**
     * Edge of the drawn face in pixels, kept a multiple of 8 so each of the 8 by 8 skin pixels
     * gets a whole cell.
     */
    private int face;
    private int faceX;
    private int faceY;
    private int slotW;
    private int detailsTop;
    private String selected;
    /**
     * notice, noticeError and noticeAt drive the message line that render shows for 4 seconds
     * after notice() is called.
     */
    private Component notice = Component.empty();
    private boolean noticeError;
    private long noticeAt;
    /** The instant the layout last changed; the mirror's pixel outlines fade out from it. */
    private long layoutAt = Long.MIN_VALUE;
    /**
     * Construction time in nanoseconds; render fades a dark veil off the page over the first 240
     * ms.
     */
    private long transition = System.nanoTime();

    private static final int CARD = 74;
    /**
     * Spacing between the face and each slot, and between the layout arrows and the option
     * buttons.
     */
    private static final int GAP = 8;

    /**
     * rowB, nameW, nameX and giveWidth are written by init and read during render, details and
     * mouseIn checks.
     */
    private int rowB;
    private int nameW;
    private int nameX;
    private int giveWidth;
    /**
     * Updated only in mouseMoved; hover checks use these rather than render's arguments.
     */
    private int lastMouseX;
    private int lastMouseY;

    public EyeScreen(Screen parent) {
        super(Component.translatable("arcana.screen.eyes.title"));
        this.parent = parent;
        this.selected = remembered;
        // Plays on each construction, including when returning from a child screen creates a new
        // instance.
        ArcanaAudio.ui("page_turn");
    }

    /**
     * Keeping the game running lets the synced eye timers and cooldowns in the slots keep moving.
     */
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Left empty because render fills its own translucent backdrop.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { }

    @Override public void onClose() { minecraft.setScreen(parent); }

    @Override public void removed() {
        // A null selection is saved as an empty string so the field never holds null.
        remembered = selected == null ? "" : selected;
        super.removed();
    }

    void notice(Component text, boolean error) {
        // A null text becomes empty, which render skips because its string is blank.
        this.notice = text == null ? Component.empty() : text;
        this.noticeError = error;
        this.noticeAt = Util.getMillis();
    }

    /** Rebuilds the widgets unless a key is being bound. */
    public void changed() {
        if (binding < 0) rebuild();
    }

    private void rebuild() {
        // minecraft is null before the screen is first initialised, and init needs it for widgets,
        // fonts and the player.
        if (minecraft != null) {
            clearWidgets();
            init();
        }
    }

    private List<String> known() {
        // Returns an empty list until the first self state has been synced.
        return EyeClient.self == null ? List.of() : EyeClient.self.known();
    }

    @Override
    protected void init() {
        // Example for a 854 by 480 window: w 520, h 322, x 167, y 79, cx 183, cw 488, lw
        // clamp(122) = 122, stageX 317 and stageW 354.
        w = Math.min(520, width - 24);
        h = Math.min(322, height - 24);
        x = (width - w) / 2;
        y = (height - h) / 2;
        cx = x + 16;
        cw = w - 32;

        lw = Math.clamp(cw / 4, 106, 132);
        stageX = cx + lw + 12;
        stageW = cw - lw - 12;
        stageTop = y + 46;

        // The face shrinks to fit the stage, in whole multiples of its eight pixels.
        face = Math.clamp(Math.min(stageW - 172 - 2 * GAP, h - 118), 48, 96);
        // Rounds down to a multiple of 8: 61 becomes 56, so a cell of face / 8 tiles the face
        // exactly.
        face -= face % 8;
        // With stageW 354 and face 96 this gives min(112, 121) = 112, leaving GAP pixels between
        // each slot and the face.
        slotW = Math.min(112, (stageW - face - 2 * GAP) / 2);
        faceX = stageX + stageW / 2 - face / 2;
        // The row is at least 74 pixels tall so the slot buttons (at +44 and +60, 14 high) fit; a
        // smaller face is centred vertically inside it.
        int rowA = Math.max(74, face);
        faceY = stageTop + (rowA - face) / 2;
        rowB = stageTop + rowA + 6;
        detailsTop = rowB + 26;

        List<String> known = known();
        // Falls back to the first known eye when the remembered one is no longer known, or to an
        // empty string when none are.
        if (selected == null || !known.contains(selected)) selected = known.isEmpty() ? "" : known.getFirst();

        add("eyes.back", Component.translatable(parent == null ? "arcana.screen.eyes.close" : "arcana.screen.eyes.back"),
            x + 13, y + 12, 92, 20, "", () -> false, this::onClose);
        // Closes every screen at once rather than returning to the parent.
        add("close", "X", x + w - 30, y + 12, 18, 18, "", () -> false,
            () -> minecraft.setScreen(null));

        boolean vampire = RaceClient.selfVampire();
        int listTop = stageTop + 12;
        // Rows of 26 pixels fit between listTop and the bottom margin, less 22 for the pager and
        // 24 more for the vampire night toggle; with y 79 and h 322 that is (389 - 137 - 22) / 26
        // = 8 rows.
        int rows = Math.max(1, (y + h - 12 - listTop - 22 - (vampire ? 24 : 0)) / 26);
        // Ceiling division with a floor of one page, so an empty list still has page 0.
        int pages = Math.max(1, (known.size() + rows - 1) / rows);
        page = Math.clamp(page, 0, pages - 1);

        int row = 0;
        // Only the current page's ids are listed.
        for (String id : known.stream().skip((long) page * rows).limit(rows).toList()) {
            Eyes.Kind kind = Eyes.get(id);
            // Ids with no kind are skipped without taking a row, so such a page shows fewer
            // buttons.
            if (kind == null) continue;
            // The button lights while its id is selected; clicking selects it and rebuilds so the
            // slot buttons and details follow.
            ArcanaButton button = add("eyes.list." + id, kind.shortText(), cx, listTop + row++ * 26, lw, 24,
                "eye_" + id, () -> id.equals(selected), () -> { selected = id; rebuild(); });
            button.setTooltip(Tooltip.create(Component.translatable("arcana.screen.eyes.list.tip",
                kind.nameText(), kind.mode().text(), kind.summaryText())));
        }

        if (vampire) {
            // The state is read once here; the button asks for the opposite, and its label updates
            // only on the next rebuild.
            boolean night = VampireClient.state().nightVision();
            add("eyes.night", Component.translatable(night ? "arcana.screen.eyes.night.on" : "arcana.screen.eyes.night.off"),
                cx, y + h - 56, lw, 18, "", () -> night, () -> VampireClient.nightVision(!night))
                .setTooltip(Tooltip.create(Component.translatable(night ? "arcana.screen.eyes.night.on.tip"
                    : "arcana.screen.eyes.night.off.tip")));
        }
        if (pages > 1) {
            // The arrows go inactive at the first and last page, so page never leaves range
            // through them.
            add("eyes.page.previous", "<", cx, y + h - 32, 24, 18, "", () -> false, () -> { page--; rebuild(); })
                .active = page > 0;
            add("eyes.page.next", ">", cx + lw - 24, y + h - 32, 24, 18, "", () -> false, () -> { page++; rebuild(); })
                .active = page < pages - 1;
        }

        // --- stage: one slot per side, each with its key bind and a set or remove button ---
        Eyes.Kind chosen = Eyes.get(selected);
        for (int side = 0; side < 2; side++) {
            // A copy of the loop variable, which the button lambdas cannot capture because it
            // changes.
            int index = side;
            // The left slot ends GAP pixels left of the face and the right one starts GAP pixels
            // after it; slot() uses the same formula.
            int sx = side == 0 ? faceX - GAP - slotW : faceX + face + GAP;
            Eyes.Kind kind = EyeClient.eye(side);
            boolean left = side == 0;
            // Shows "..." while this side awaits a key, otherwise a bind prompt or the bound key's
            // label; clicking enters binding mode.
            ArcanaButton bind = add("eyes." + Eyes.side(side) + ".bind",
                binding == side ? Component.literal("...")
                    : EyeClient.KEYS[side].isUnbound() ? Component.translatable("arcana.screen.eyes.bind")
                    : Component.translatable("arcana.screen.eyes.key", ArcanaKeys.label(EyeClient.KEYS[side])),
                sx, stageTop + 44, slotW, 14, "", () -> binding == index,
                () -> { binding = index; rebuild(); });
            bind.setTooltip(Tooltip.create(Component.translatable(left ? "arcana.screen.eyes.left.bind.tip"
                : "arcana.screen.eyes.right.bind.tip")));

            // When the chosen eye already fills this slot, the slot offers remove instead of set.
            boolean here = chosen != null && kind == chosen;
            if (chosen != null && !here) {
                // Sends action 0 with this side and the chosen eye's id; the tooltip says whether
                // it fills an empty slot or replaces an eye.
                ArcanaButton action = add("eyes." + Eyes.side(side) + ".set",
                    Component.translatable("arcana.screen.eyes.set"), sx, stageTop + 60, slotW, 14, "",
                    () -> false, () -> send(0, index, chosen.id(), 0));
                action.setTooltip(Tooltip.create(kind == null
                    ? Component.translatable(left ? "arcana.screen.eyes.left.set.tip"
                        : "arcana.screen.eyes.right.set.tip", chosen.nameText())
                    : Component.translatable(left ? "arcana.screen.eyes.left.set.replace.tip"
                        : "arcana.screen.eyes.right.set.replace.tip", chosen.nameText(), kind.nameText())));
            } else {
                // Also shown when nothing is chosen; sends action 1 and stays inactive for an
                // empty slot.
                ArcanaButton action = add("eyes." + Eyes.side(side) + ".clear",
                    Component.translatable("arcana.screen.eyes.remove"), sx, stageTop + 60, slotW, 14, "",
                    () -> false, () -> send(1, index, "", 0));
                action.active = kind != null;
                action.setTooltip(Tooltip.create(kind == null
                    ? Component.translatable("arcana.screen.eyes.remove.empty.tip")
                    : Component.translatable("arcana.screen.eyes.remove.tip", kind.nameText())));
            }
        }

        // The layout cycler: a name flanked by the arrows that turn it.
        int layout = EyeClient.self == null ? 0 : EyeClient.self.layout();
        // With stageW 354 this is clamp(212) = 120, so rowW is 264 and the row starts at 317 + 45
        // = 362 with the name at 382.
        nameW = Math.clamp(stageW - 36 - 92 - 14, 60, 120);
        int rowW = 18 + 2 + nameW + 2 + 18 + GAP + 46 + 4 + 46;
        int rx = stageX + (stageW - rowW) / 2;
        nameX = rx + 18 + 2;
        // The arrows pass the current index plus or minus one; layout() wraps it into range.
        add("eyes.layout.previous", "<", rx, rowB, 18, 18, "", () -> false,
            () -> layout(layout - 1)).setTooltip(Tooltip.create(Component.translatable("arcana.screen.eyes.layout.previous.tip")));
        add("eyes.layout.next", ">", rx + 18 + 2 + nameW + 2, rowB, 18, 18, "", () -> false,
            () -> layout(layout + 1)).setTooltip(Tooltip.create(Component.translatable("arcana.screen.eyes.layout.next.tip")));

        // Without synced state, outer shows off and idle shows on.
        boolean outer = EyeClient.self != null && EyeClient.self.outer();
        boolean idle = EyeClient.self == null || EyeClient.self.idle();
        int tx = rx + 18 + 2 + nameW + 2 + 18 + GAP;
        // Sends action 3 with the opposite of the current value, 1 to turn it on and 0 to turn it
        // off.
        add("eyes.outer", Component.translatable(outer ? "arcana.screen.eyes.outer" : "arcana.screen.eyes.face"),
            tx, rowB, 46, 18, "", () -> outer, () -> send(3, 0, "", outer ? 0 : 1))
            .setTooltip(Tooltip.create(Component.translatable(outer ? "arcana.screen.eyes.outer.tip"
                : "arcana.screen.eyes.face.tip")));
        // Sends action 4 the same way for the idle glow.
        add("eyes.idle", Component.translatable("arcana.screen.eyes.glow"),
            tx + 46 + 4, rowB, 46, 18, "", () -> idle, () -> send(4, 0, "", idle ? 0 : 1))
            .setTooltip(Tooltip.create(Component.translatable(idle ? "arcana.screen.eyes.glow.on.tip"
                : "arcana.screen.eyes.glow.off.tip")));

        // The give button targets the player in the crosshair.
        giveWidth = 0;
        // Resolved only when init runs, so the button reflects the crosshair at the last rebuild.
        Player target = giveTarget();
        if (chosen != null && target != null) {
            Component name = ArcanaText.user(target.getGameProfile().getName());
            Component label = Component.translatable("arcana.screen.eyes.give", name);
            // The label width plus padding, capped at half the stage, and aligned to the stage's
            // right edge.
            giveWidth = Math.min(font.width(label) + 14, stageW / 2);
            int targetId = target.getId();
            // Sends action 7 with the chosen eye's id and the target's entity id.
            add("eyes.give", label, stageX + stageW - giveWidth, detailsTop - 1, giveWidth, 14, "", () -> false,
                () -> send(7, 0, chosen.id(), targetId))
                .setTooltip(Tooltip.create(Component.translatable("arcana.screen.eyes.give.tip",
                    chosen.nameText(), name)));
        }
    }

    /** The living, non-spectating player in the crosshair within five blocks, or null. */
    private Player giveTarget() {
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) return null;
        Vec3 from = player.getEyePosition();
        // The ray runs 5 blocks along the view; the search box around it is inflated by one block
        // and each entity's box by 0.3.
        Vec3 to = from.add(player.getViewVector(1.0f).scale(5.0));
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(minecraft.level, player, from, to,
            new AABB(from, to).inflate(1.0), e -> e instanceof Player other && other != player
                && other.isAlive() && !other.isSpectator(), 0.3f);
        // The filter already keeps only other players, so the cast here only narrows the type.
        return hit != null && hit.getEntity() instanceof Player other ? other : null;
    }

    private ArcanaButton add(String id, String label, int bx, int by, int bw, int bh, String glyph,
            BooleanSupplier selected, Runnable action) {
        // Both overloads build the same button; they differ only in taking a plain string or a
        // Component label.
        return addRenderableWidget(new ArcanaButton(id, label, bx, by, bw, bh, glyph, selected, action));
    }

    private ArcanaButton add(String id, Component label, int bx, int by, int bw, int bh, String glyph,
            BooleanSupplier selected, Runnable action) {
        return addRenderableWidget(new ArcanaButton(id, label, bx, by, bw, bh, glyph, selected, action));
    }

    private void send(int action, int side, String eye, int value) {
        // Changes nothing locally; the screen shows the result once the synced state comes back.
        EyePackets.send(new EyePackets.Request(action, side, eye, value));
    }

    private void layout(int next) {
        int count = EyeLayouts.ALL.size();
        // floorMod wraps both ends: with 5 layouts, -1 becomes 4 and 5 becomes 0.
        int chosen = Math.floorMod(next, count);
        send(2, 0, "", chosen);
        // Restarts the 1.8 second outline fade that mirror draws over the layout's pixels.
        layoutAt = Util.getMillis();
        if (EyeLayouts.get(chosen).single()) {
            notice(Component.translatable("arcana.screen.eyes.notice.single"), false);
        }
    }

    /** On the single layout, a click on the face sends the pixel under the cursor. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        EyePackets.Self self = EyeClient.self;
        // Only a left click inside the face on a single-eye layout is taken here; any other click
        // goes to the widgets.
        if (button == 0 && self != null && EyeLayouts.get(self.layout()).single()
            && mouseX >= faceX && mouseX < faceX + face && mouseY >= faceY && mouseY < faceY + face) {
            // Example: face 96 gives cell 12; a click 30 pixels right and 50 down lands on drawn
            // column 2 and row 4.
            int cell = Math.max(1, face / 8);
            // The mirror is flipped, so the column under the cursor is the drawn column reversed.
            int px = 7 - Math.clamp((int) ((mouseX - faceX) / cell), 0, 7);
            int py = Math.clamp((int) ((mouseY - faceY) / cell), 0, 7);
            // Row-major index: in that example px is 7 - 2 = 5, so 4 * 8 + 5 = 37 is sent as
            // action 9.
            send(9, 0, "", py * 8 + px);
            layoutAt = Util.getMillis();
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.3f));
            // Returning true keeps the click from reaching any widget beneath.
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Dims the world behind, since renderBackground draws nothing.
        g.fill(0, 0, width, height, 0xa8090710);
        ArcanaDraw.bookFrame(g, x, y, w, h);
        // The title starts right of the back button, which ends at x + 105.
        ArcanaDraw.text(g, title, x + 116, y + 18, 0xffdbc18a);
        g.fill(cx, y + 38, x + w - 16, y + 39, 0xff38303f);

        ArcanaDraw.small(g, Component.translatable("arcana.screen.eyes.yours"), cx, stageTop, 0xff99929f);
        if (known().isEmpty()) {
            ArcanaDraw.wrap(g, Component.translatable(RaceClient.selfVampire() ? "arcana.screen.eyes.empty.vampire"
                : "arcana.screen.eyes.empty"), cx, stageTop + 14, lw, 0xff99929f, 6);
        }
        g.fill(stageX - 6, stageTop, stageX - 5, y + h - 12, 0xff38303f);

        // The mirror, slots, layout name and details are drawn before super.render, so the widgets
        // sit on top of them.
        mirror(g, partial);
        for (int side = 0; side < 2; side++) slot(g, side);

        EyeLayouts.Layout layout = EyeLayouts.get(EyeClient.self == null ? 0 : EyeClient.self.layout());
        Component name = layout.nameText();
        // The layout id is zero-based, so it is shown plus one: id 2 of 5 reads "3/5".
        String count = (layout.id() + 1) + "/" + EyeLayouts.ALL.size();
        Component counted = Component.translatable("arcana.screen.eyes.layout.count", name, count);
        // Show the count beside the name only when both fit.
        if (font.width(counted) <= nameW) name = counted;
        g.drawCenteredString(font, ArcanaDraw.fit(name, nameW), nameX + nameW / 2, rowB + 5, 0xffe4ddd3);
        details(g);

        super.render(g, mouseX, mouseY, partial);

        // Drawn after the widgets so the tooltip is not covered.
        if (mouseIn(nameX, rowB, nameW, 18)) {
            g.renderTooltip(font, font.split(layout.single()
                ? Component.translatable("arcana.screen.eyes.layout.tip.single", layout.nameText(), count)
                : Component.translatable("arcana.screen.eyes.layout.tip", layout.nameText(), count, layout.sourceText()),
                220), lastMouseX, lastMouseY);
        }

        long since = Util.getMillis() - noticeAt;
        if (since < 4000 && !notice.getString().isBlank()) {
            // Full strength until 3400 ms, then fades across the last 600 ms: at 3700 ms the
            // factor is 0.5 and alpha 127.
            int alpha = (int) (255 * Math.clamp((4000 - since) / 600.0, 0.0, 1.0));
            // Goes below the panel when there is room, otherwise inside its bottom edge; the faded
            // alpha replaces the colour's own alpha byte, and near-invisible text is skipped.
            if (alpha > 8) g.drawString(font, ArcanaDraw.fit(notice, cw), cx,
                y + h + 4 > height - 10 ? y + h - 10 : y + h + 4, (alpha << 24) | (noticeError ? 0xffd58996 : 0xffe4ddd3) & 0xffffff, false);
        }

        // The veil's alpha eases out as 210 times (1 - opening) squared: 120 ms in, opening is 0.5
        // and alpha 52.
        double opening = Math.clamp((System.nanoTime() - transition) / 240_000_000.0, 0.0, 1.0);
        if (opening < 1.0) g.fill(x + 3, y + 40, x + w - 3, y + h - 3,
            ((int) (210 * Math.pow(1.0 - opening, 2)) << 24) | 0x12101c);
    }

    /** A mirrored player: the real skin flipped, then the drawn layout over the face. */
    private void mirror(GuiGraphics g, float partial) {
        LocalPlayer player = minecraft.player;
        // The frame is drawn even without a player, so the stage keeps its shape.
        ArcanaDraw.frame(g, faceX - 4, faceY - 4, face + 8, face + 8, 0xff0b0911, 0xff6e5a43);
        if (player == null) return;
        var skin = player.getSkin().texture();

        // The mirrored scale below reverses the quads' winding, so culling is off while the skin
        // is drawn.
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.pose().pushPose();
        // Translating to the right edge and scaling x by -1 places the mirrored face back on faceX
        // through faceX + face.
        g.pose().translate(faceX + face, faceY, 0);
        g.pose().scale(-1, 1, 1);
        // The head's front face in the 64 by 64 skin, then its hat layer on top.
        g.blit(skin, 0, 0, face, face, 8, 8, 8, 8, 64, 64);
        g.blit(skin, 0, 0, face, face, 40, 8, 8, 8, 64, 64);
        g.pose().popPose();
        RenderSystem.enableCull();

        EyePackets.Self self = EyeClient.self;
        // Defaults stand in until the first self state is synced.
        EyeLayouts.Layout layout = EyeLayouts.get(self == null ? 0 : self.layout(),
            self == null ? 35 : self.spot());
        int cell = face / 8;
        // On a single-eye layout with both slots filled, only side 0 draws, blending side 1's
        // colour into it.
        boolean mixing = layout.single() && EyeClient.eye(0) != null && EyeClient.eye(1) != null;
        long now = Util.getMillis();
        double t = now / 1000.0;
        // Pixel outlines fade out over 1.8 seconds after a layout change.
        double outline = layoutAt == Long.MIN_VALUE ? 0.0 : Math.clamp(1.0 - (now - layoutAt) / 1_800.0, 0.0, 1.0);
        // The vampire's own eyes show only while the idle option is on, or before any state is
        // synced.
        boolean vampire = RaceClient.selfVampire() && (self == null || self.idle());

        for (int side = 0; side < 2; side++) {
            Eyes.Kind kind = EyeClient.eye(side);
            // A passive eye counts as open unless hidden; any other eye only while its open timer
            // is above zero.
            boolean open = kind != null && (kind.passive() ? !EyeClient.hidden(kind.id()) : EyeClient.open(side) > 0);
            // Each eye breathes on its own rhythm.
            double pulse = 0.5 + 0.5 * Math.sin(t * (2.3 + side * 0.4) + side * 1.7);
            for (EyeLayouts.Pixel p : layout.eye(side)) {
                // Columns are reversed to match the mirrored skin: layout column 0 is drawn in the
                // face's rightmost cell.
                int px = faceX + (7 - p.x()) * cell;
                int py = faceY + p.y() * cell;
                if (kind != null && !(mixing && side == 1)) {
                    // Role 0 is the brightest pixel and brightens further while open, role 1 a mid
                    // tone, and any other role the deep colour.
                    int rgb = switch (p.role()) {
                        case 0 -> mix(kind.color(), 0xffffff, open ? 0.25 + 0.2 * pulse : 0.0);
                        case 1 -> mix(kind.deep(), kind.color(), open ? 0.35 : 0.0);
                        default -> kind.deep();
                    };
                    // On a single-eye layout both eyes share the pixels, so their colours blend.
                    if (mixing) rgb = mix(rgb, EyeClient.eye(1).color(), 0.5);
                    // Role 2 pixels are drawn semi-transparent, the rest opaque.
                    g.fill(px, py, px + cell, py + cell,
                        (p.role() == 2 ? 0x88_000000 : 0xff_000000) | rgb);
                } else if (kind == null && vampire && !(layout.single() && side == 1)) {
                    // Without an eye, a vampire's own red eyes show.
                    int rgb = switch (p.role()) {
                        case 0 -> 0xe01828;
                        case 1 -> mix(0x5a0610, 0xe01828, 0.3);
                        default -> 0x5a0610;
                    };
                    g.fill(px, py, px + cell, py + cell,
                        (p.role() == 2 ? 0x88_000000 : 0xff_000000) | rgb);
                }
                // Empty slots pulse an outline; otherwise it shows only after a layout change.
                double a = kind == null && !vampire ? 0.35 + 0.3 * pulse : outline;
                if (a > 0.02) {
                    // Four 1-pixel strips trace the cell's edges in the outline colour at alpha a.
                    int c = ((int) (a * 255) << 24) | 0xe6d7a8;
                    g.fill(px, py, px + cell, py + 1, c);
                    g.fill(px, py + cell - 1, px + cell, py + cell, c);
                    g.fill(px, py, px + 1, py + cell, c);
                    g.fill(px + cell - 1, py, px + cell, py + cell, c);
                }
            }
            if (kind != null) {
                // A glowing orb at the eye's centre, with two counter-turning sigils while it is open.
                float[] centre = layout.centre(side);
                // A point c across the layout mirrors to 8 - c cells from the left: a centre of
                // 2.5 lands 5.5 cells in.
                int ex = faceX + (int) ((8.5f - 0.5f - centre[0]) * cell);
                int ey = faceY + (int) (centre[1] * cell);
                // The two sides turn in opposite directions at different speeds.
                double turn = t * (side == 0 ? 0.9 : -1.1);

                final int gx = ex;
                final int gy = ey;
                final int gcell = cell;
                final Eyes.Kind gkind = kind;
                final boolean gopen = open;
                final double gpulse = pulse;
                final ResourceLocation lantern = ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/light_orb.png");
                final double gturn = turn;
                final double gcounter = -t * (side == 0 ? 1.6 : -1.4) + 1.0;
                // Captured copies are drawn under additive blending, so the glow lightens whatever
                // is beneath it.
                additive(() -> {
                    // A larger, brighter orb while open.
                    glowSprite(g, lantern, gx, gy, gcell * (gopen ? 3.2 : 2.2), 0, gkind.color(),
                        gopen ? 0.55 + 0.20 * gpulse : 0.22 + 0.10 * gpulse);
                    if (gopen) {
                        // Two copies of the eye's sigil, the inner one paler and turning the other
                        // way.
                        glowSprite(g, EyeDraw.sigil(gkind.id()), gx, gy, gcell * 3.1, gturn, gkind.color(), 0.90);
                        glowSprite(g, EyeDraw.sigil(gkind.id()), gx, gy, gcell * 1.9, gcounter,
                            mix(gkind.color(), 0xffffff, 0.5), 0.50);
                    }
                });
            }
        }
        // A layout with no drawn eyes gets a caption over the face instead.
        if (layout.none()) {
            g.drawCenteredString(font, Component.translatable("arcana.screen.eyes.no_eyes_drawn"),
                faceX + face / 2, faceY + face / 2 - 4, 0xff99929f);
        }
        // Highlights the cell under the cursor, the same cell a click would pick, before mirroring
        // the column.
        if (layout.single() && lastMouseX >= faceX && lastMouseX < faceX + face
            && lastMouseY >= faceY && lastMouseY < faceY + face) {
            // Math.max(1, cell) keeps the division safe if the face were ever under 8 pixels.
            int hx = faceX + Math.clamp((lastMouseX - faceX) / Math.max(1, cell), 0, 7) * cell;
            int hy = faceY + Math.clamp((lastMouseY - faceY) / Math.max(1, cell), 0, 7) * cell;
            int c = 0xccfff1c8;
            g.fill(hx, hy, hx + cell, hy + 1, c);
            g.fill(hx, hy + cell - 1, hx + cell, hy + cell, c);
            g.fill(hx, hy, hx + 1, hy + cell, c);
            g.fill(hx + cell - 1, hy, hx + cell, hy + cell, c);
        }
    }

    /** Runs the draws with additive blending, then restores the default blend function. */
    private static void additive(Runnable body) {
        RenderSystem.enableBlend();
        // Source colour times its alpha is added onto the destination.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        try {
            body.run();
        } finally {
            // The finally block restores the default blend even if a draw throws, so later GUI
            // draws are not additive.
            RenderSystem.defaultBlendFunc();
        }
    }

    /** Draws a texture centred on (cx, cy), rotated by angle radians around Z, tinted and faded. */
    private static void glowSprite(GuiGraphics g, ResourceLocation texture, int cx, int cy, double size,
            double angle, int rgb, double alpha) {
        g.pose().pushPose();
        g.pose().translate(cx, cy, 0);
        // A zero angle skips the rotation.
        if (angle != 0) g.pose().mulPose(Axis.ZP.rotation((float) angle));
        // The tint multiplies every following draw until the reset below, so the reset must stay
        // after the blit.
        g.setColor(((rgb >> 16) & 0xff) / 255f, ((rgb >> 8) & 0xff) / 255f, (rgb & 0xff) / 255f, (float) Math.clamp(alpha, 0, 1));
        // The sprite is a square of twice the rounded half size: size 38.4 gives half 19 and a
        // 38-pixel square.
        int half = (int) Math.round(size / 2);
        // UVs 0 to 1 on a 1 by 1 texture size stretch the whole texture over the square.
        g.blit(texture, -half, -half, half * 2, half * 2, 0, 0, 1, 1, 1, 1);
        g.setColor(1, 1, 1, 1);
        g.pose().popPose();
    }

    /** Blends two RGB colours by t. */
    private static int mix(int a, int b, double t) {
        return EyeDraw.mix(a, b, t);
    }

    private void slot(GuiGraphics g, int side) {
        // Must match the x used for this side's buttons in init.
        int sx = side == 0 ? faceX - GAP - slotW : faceX + face + GAP;
        int top = stageTop;
        Eyes.Kind kind = EyeClient.eye(side);
        ArcanaDraw.small(g, Component.translatable(side == 0 ? "arcana.screen.eyes.left" : "arcana.screen.eyes.right"),
            sx, top, 0xff99929f);

        if (kind == null) {
            // An empty slot shows a note instead of the icon and state lines.
            ArcanaDraw.small(g, ArcanaDraw.fit(Component.translatable("arcana.screen.eyes.own"), slotW), sx, top + 15, 0xff99929f);
            return;
        }

        ArcanaDraw.icon(g, "eye_" + kind.id(), sx, top + 10, 16, 0xffdbc18a);
        ArcanaDraw.small(g, ArcanaDraw.fit(kind.shortText(), slotW - 19), sx + 19, top + 14, 0xffe4ddd3);

        // The state is picked in order: passive sight on or off, open, resting on cooldown, then
        // ready.
        Component state;
        int color;
        if (kind.passive()) {
            boolean on = !EyeClient.hidden(kind.id());
            state = Component.translatable(on ? "arcana.screen.eyes.sight_on" : "arcana.screen.eyes.sight_off");
            color = on ? 0xff000000 | kind.color() : 0xff99929f;
        } else if (EyeClient.open(side) > 0) {
            // A toggle eye shows a plain "on" while open; other eyes show the seconds left.
            state = kind.toggle() ? Component.translatable("arcana.screen.eyes.on")
                : Component.translatable("arcana.screen.eyes.open", seconds(EyeClient.open(side)));
            color = 0xff000000 | kind.color();
        } else if (EyeClient.cooldown(kind.id()) > 0) {
            state = Component.translatable("arcana.screen.eyes.resting", seconds(EyeClient.cooldown(kind.id())));
            color = 0xff99929f;
        } else {
            state = Component.translatable("arcana.screen.eyes.ready");
            color = 0xffb29ae8;
        }
        ArcanaDraw.small(g, ArcanaDraw.fit(state, slotW), sx, top + 30, color);
        // The bar shows the remaining share, open over total; the total > 0 check keeps it from
        // dividing by zero.
        if (!kind.passive() && EyeClient.open(side) > 0 && EyeClient.self != null && EyeClient.self.total(side) > 0) {
            ArcanaDraw.bar(g, sx, top + 40, slotW, 2,
                (double) EyeClient.open(side) / EyeClient.self.total(side), 0xff000000 | kind.color());
        }
    }

    private static Component seconds(int ticks) {
        // From 200 ticks up, whole seconds rounded up (205 ticks gives 224 / 20 = 11); below that,
        // one decimal place of ticks / 20, so 37 ticks gives 1.85 formatted to one place.
        return Component.translatable("arcana.unit.seconds",
            ticks >= 200 ? ArcanaText.num((ticks + 19) / 20) : ArcanaText.dec(ticks / 20.0, 1));
    }

    /** The selected eye's name, numbers and description. */
    private void details(GuiGraphics g) {
        g.fill(stageX, detailsTop - 4, stageX + stageW, detailsTop - 3, 0xff38303f);
        int bottom = y + h - 12;
        // While a key is being bound, a prompt for that side replaces the details.
        if (binding >= 0) {
            ArcanaDraw.wrap(g, Component.translatable(binding == 0 ? "arcana.screen.eyes.left.binding"
                : "arcana.screen.eyes.right.binding"), stageX, detailsTop + 2, stageW, 0xffb29ae8, 3);
            return;
        }
        Eyes.Kind kind = Eyes.get(selected);
        if (kind == null) {
            ArcanaDraw.wrap(g, Component.translatable("arcana.screen.eyes.intro"),
                stageX, detailsTop + 2, stageW, 0xff99929f, Math.max(1, (bottom - detailsTop - 2) / 11));
            return;
        }

        // The name leaves room for the give button when there is one.
        ArcanaDraw.text(g, ArcanaDraw.fit(kind.nameText(), stageW - (giveWidth > 0 ? giveWidth + 6 : 0)),
            stageX, detailsTop + 1, 0xff000000 | kind.color());
        // Heavenly eyes colour this line gold, all others purple.
        ArcanaDraw.small(g, ArcanaDraw.fit(Component.translatable("arcana.screen.eyes.details.numbers",
            kind.familyText(), kind.numbersText()), stageW),
            stageX, detailsTop + 12, kind.heavenly() ? 0xffdbc18a : 0xffb29ae8);

        int top = detailsTop + 24;
        // Lines of 11 pixels that fit between the description's top and the bottom margin, at
        // least one.
        int lines = Math.max(1, (bottom - top) / 11);
        Component description = Eyes.descriptionText(kind, MagicClient.INSTANCE.allSeeingEyeRange());
        // Split only to count lines: when the text overflows, hovering the details shows the full
        // description with its numbers.
        List<FormattedCharSequence> all = font.split(description, stageW);
        ArcanaDraw.wrap(g, description, stageX, top, stageW, 0xff99929f, lines);
        if (all.size() > lines && mouseIn(stageX, detailsTop, stageW, bottom - detailsTop)) {
            g.renderTooltip(font, font.split(
                Component.translatable("arcana.screen.eyes.details.tip", description, kind.numbersText()), 240),
                lastMouseX, lastMouseY);
        }
    }

    private boolean mouseIn(int bx, int by, int bw, int bh) {
        // Uses the last position seen by mouseMoved, so it lags if no move event has arrived since
        // the screen opened.
        return lastMouseX >= bx && lastMouseX < bx + bw && lastMouseY >= by && lastMouseY < by + bh;
    }

    @Override public void mouseMoved(double mx, double my) { lastMouseX = (int) mx; lastMouseY = (int) my; super.mouseMoved(mx, my); }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (binding >= 0) {
            if (key == 256) {
                binding = -1;
                rebuild();
                return true;
            }
            // 256 leaves binding mode unchanged; 259 becomes UNKNOWN, which clears this side's key
            // and skips the clash check.
            InputConstants.Key value = key == 259 ? InputConstants.UNKNOWN : InputConstants.getKey(key, scan);
            if (!value.equals(InputConstants.UNKNOWN)) {
                // Keys in use by the menu, casting, party and slot bindings, and by the other eye,
                // may not be taken; a clash shows an error and stays in binding mode.
                List<KeyMapping> reserved = new ArrayList<>(List.of(ArcanaKeys.MENU, ArcanaKeys.CAST,
                    ArcanaKeys.CANCEL, ArcanaKeys.AURA, ArcanaKeys.SONIC, ArcanaKeys.NEXT, ArcanaKeys.PREVIOUS,
                    PartyClient.OPEN, EyeClient.KEYS[1 - binding]));
                reserved.addAll(List.of(ArcanaKeys.SLOTS));
                if (reserved.stream().anyMatch(k -> k.getKey().equals(value))) {
                    notice(Component.translatable("arcana.screen.eyes.notice.key_taken"), true);
                    return true;
                }
            }
            // resetMapping refreshes the key lookup so the new key works at once, and saving the
            // options keeps it across restarts.
            EyeClient.KEYS[binding].setKey(value);
            KeyMapping.resetMapping();
            minecraft.options.save();
            binding = -1;
            rebuild();
            return true;
        }
        // Outside binding mode the menu key closes every screen at once.
        if (ArcanaKeys.MENU.matches(key, scan)) { minecraft.setScreen(null); return true; }
        return super.keyPressed(key, scan, modifiers);
    }
}
