/*
 * Client screen for a LocalEnchanterMenu: it draws three enchantment option rows, the item and
 * lapis slots, and a status band, and it sends the chosen option to the server. containerTick
 * advances a local tick counter. It also notes when the menu starts charging an option and keeps
 * that option as a "landing" value while the altar entity is in phase 1. The render methods read
 * those counters together with the menu's costs, seed and lapis count to draw sweeps, press
 * flashes and the charge bar. The status band shows one of three views: the charge while charging
 * or landing, the revealed lines in altar phase 2, or else power, perk and a hint. Game ticks plus
 * the partial tick time the enchanting animations, while System.nanoTime times the opening fade
 * and the seal rotation.
 */
package dev.arcana.magic.localenchanter.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.arcana.magic.client.ArcanaAudio;
import dev.arcana.magic.client.ArcanaButton;
import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.localenchanter.EnchanterAltar;
import dev.arcana.magic.localenchanter.LocalEnchanterMenu;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.EnchantmentNames;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * The Local Enchanter's screen: three enchantment options, the item and
 * lapis slots, and a status band that shows the charge, the revealed
 * enchantments or the table's power.
 */
public final class LocalEnchanterScreen extends AbstractContainerScreen<LocalEnchanterMenu> {
    /**
     * Label passed to every Guard.run and GuardClient.draw call in this screen.
     */
    private static final String FEATURE = "Local Enchanter (effects)";

    // ---- Geometry (relative to leftPos/topPos) ----
    private static final int OPTION_X = 52;
    /**
     * Row i spans y 22+24i to 44+24i, so rows are 22 tall with a 2 px gap; for example, row 2
     * covers 70 to 92. Buttons, drawing and tooltip hover all use this same geometry.
     */
    private static final int OPTION_Y = 22;
    private static final int OPTION_W = 152;
    private static final int OPTION_H = 22;
    private static final int OPTION_STEP = 24;
    /**
     * The band starts just below the last option row, which ends at 92. The charge bar sits at 109
     * (STATUS_Y + 13) and the inventory separator at 131.
     */
    private static final int STATUS_Y = 96;

    // ---- Palette ------------------------------------------------------
    private static final int LAPIS = -10517761;
    private static final int LAPIS_DIM = -13418386;
    /**
     * Cost-number color for an affordable option, and for the level total in the charging view.
     */
    private static final int GREEN = -7348114;
    /**
     * Title color for an affordable option that is neither hovered nor charging.
     */
    private static final int GLYPH = -5663274;
    /**
     * Title color for an option the player can't afford.
     */
    private static final int GLYPH_OFF = -11121306;

    /** Vanilla enchanting-table level sprites. */
    private static final ResourceLocation[] LEVEL = {
            sprite("level_1"), sprite("level_2"), sprite("level_3")
    };
    /**
     * Indexed like LEVEL by the clamped level cost minus one, and chosen when the option isn't
     * affordable.
     */
    private static final ResourceLocation[] LEVEL_OFF = {
            sprite("level_1_disabled"), sprite("level_2_disabled"), sprite("level_3_disabled")
    };
    /** The lapis ghost shown in the empty lapis slot. */
    private static final ResourceLocation LAPIS_GHOST =
            ResourceLocation.withDefaultNamespace("item/empty_slot_lapis_lazuli");

    /** Maximum rows of revealed enchantments in the status band. */
    private static final int REVEAL_LINES = 4;

    /**
     * Builds a vanilla sprite id under container/enchanting_table/. The drawing overload further
     * down loads textures from the arcana namespace instead.
     */
    private static ResourceLocation sprite(String name) {
        return ResourceLocation.withDefaultNamespace("container/enchanting_table/" + name);
    }

    // ---- Opening animation (steady clock) --------------------------
    private final long opened = System.nanoTime();
    /** Notices older than the screen are not shown. */
    private final long noticeFloor;
    /**
     * Filled in init, so entries are null before the first init; every use checks for null.
     */
    private final ArcanaButton[] options = new ArcanaButton[3];
    /**
     * Counts containerTick calls since opening. Charge timing, the press flash, the settle window,
     * the dot animation and the name reshuffle are all measured against it.
     */
    private int ticks;

    /** Local charge timer for the sweep. */
    private int chargeStart = -1;
    /**
     * -1 means no charge is being timed; both chargeStart and this are reset on each tick that the
     * menu isn't charging.
     */
    private int chargeOption = -1;

    // ---- Interaction state ----------------------------------------------
    /** Tick the option was last clicked, to drive the press flash. */
    private int pressedAt = -100;
    /**
     * -1 means no recent press. The -100 start value of pressedAt keeps "ticks - pressedAt < 10"
     * false until a real press happens.
     */
    private int pressedOption = -1;
    /** The option last seen charging; kept while the altar is in phase 1. */
    private int landing = -1;

    // ---- Seal rotation ----------------------------------------------
    private long lastFrame = -1L;
    /**
     * Accumulated angles passed to ArcanaDraw.seal; outerTurn only grows and innerTurn only
     * shrinks, so the two seals turn opposite ways.
     */
    private double outerTurn;
    private double innerTurn;

    /**
     * Sets the panel size before init runs, since init positions everything from imageWidth and
     * imageHeight. It also records the notice expiry current at opening, which status and debug
     * compare against.
     */
    public LocalEnchanterScreen(LocalEnchanterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 212;
        this.imageHeight = 218;
        this.noticeFloor = MagicClient.INSTANCE.noticeUntil;
        ArcanaAudio.ui("menu_open");
    }

    @Override
    protected void init() {
        // super.init sets the default centred leftPos and topPos, which the next lines replace.
        super.init();
        // Centered, or pushed right of the screen's middle when there is room.
        this.leftPos = Math.max((this.width - this.imageWidth) / 2,
                Math.min(this.width / 2 + 10, this.width - this.imageWidth - 6));
        // Worked example for a 212 wide panel: at width 640, centred is 214, the right-pushed
        // value is min(330, 422) = 330, and the max picks 330. At width 400, centred is 94 and
        // min(210, 182) is 182. For a height of 200 the centred top is -9, which is clamped to 2.
        this.topPos = Math.max(2, (this.height - this.imageHeight) / 2);

        // Close button in the panel's top-right corner; its highlight predicate is the constant
        // false, unlike the option buttons' charging check.
        this.addRenderableWidget(new ArcanaButton("close", "X",
                this.leftPos + this.imageWidth - 21, this.topPos + 5, 15, 14,
                "", () -> false, this::onClose));

        for (int i = 0; i < 3; i++) {
            // Copied to a final local so both lambdas capture this row's index rather than the
            // loop variable.
            final int index = i;
            // Each button highlights while the menu reports this index as charging, and a click
            // goes through choose with the same index.
            this.options[i] = this.addRenderableWidget(new ArcanaButton(
                    "enchanter.option." + i, "",
                    this.leftPos + OPTION_X, this.topPos + OPTION_Y + i * OPTION_STEP,
                    OPTION_W, OPTION_H, "",
                    () -> this.menu.chargingOption() == index,
                    () -> choose(index)));
        }
        // Sets active states right after the buttons exist, so they are correct before the first
        // tick.
        this.updateButtons();
    }

    // ---- Input ----------------------------------------------------------

    private void choose(int option) {
        // Exits quietly without a player or game mode. The press is recorded only for an option
        // that passes the same affordable check that drives the buttons' active state.
        Guard.run(FEATURE, () -> {
            if (this.minecraft == null || this.minecraft.gameMode == null || this.minecraft.player == null) {
                return;
            }
            if (!this.menu.affordable(this.minecraft.player, option)) {
                return;
            }
            // Recorded before the click is sent so the updateButtons call below immediately enters
            // the settle window and disables all three buttons.
            this.pressedAt = this.ticks;
            this.pressedOption = option;
            // The option index 0 to 2 is sent as the container button id.
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, option);
            this.updateButtons();
        });
    }

    /**
     * settling is true for 10 ticks after a press until the menu reports charging. For example, a
     * press at tick 40 keeps every button inactive through tick 49 unless charging starts first,
     * in which case containerTick clears pressedOption and ends the window.
     */
    private void updateButtons() {
        LocalPlayer player = this.minecraft == null ? null : this.minecraft.player;
        boolean settling = this.pressedOption >= 0
                && this.ticks - this.pressedAt < 10
                && !this.menu.charging();
        for (int i = 0; i < 3; i++) {
            // Buttons stay inactive briefly after a press until the charge starts.
            if (this.options[i] != null) {
                // A button is active only with a player present, outside the settle window, and
                // when the menu's affordable check passes for that index.
                this.options[i].active = !settling && player != null && this.menu.affordable(player, i);
            }
        }
    }

    @Override
    protected void containerTick() {
        // Runs once per game tick. It keeps the local charge timer, the press state and the
        // landing option in step with the menu and the altar entity.
        Guard.run(FEATURE, () -> {
            this.ticks++;
            if (this.menu.charging()) {
                // Restarts the timer when a charge begins or when the charging index changes
                // mid-charge; otherwise the start is kept so progress keeps rising.
                if (this.chargeStart < 0 || this.chargeOption != this.menu.chargingOption()) {
                    this.chargeStart = this.ticks;
                    this.chargeOption = this.menu.chargingOption();
                }
                // Once the server reports charging, the pending press is dropped, which ends both
                // the settle window and the press flash.
                this.pressedOption = -1;
            } else {
                // Cleared so the next charge is timed from zero.
                this.chargeStart = -1;
                this.chargeOption = -1;
            }
            EnchanterAltar altar = altar();
            if (this.menu.charging()) {
                // Remembers the charging option so the charge view can stay up after charging
                // ends.
                this.landing = this.menu.chargingOption();
            } else if (altar == null || altar.phase() != 1) {
                // landing survives only while the altar exists and is in phase 1; any other phase,
                // or a missing altar, clears it.
                this.landing = -1;
            }
            updateButtons();
        });
    }

    /**
     * True only after charging has ended, with an option remembered and the altar still in phase
     * 1. labels uses it to keep the charge view shown with a full bar.
     */
    private boolean landing() {
        EnchanterAltar altar = altar();
        return !this.menu.charging()
                && this.landing >= 0
                && altar != null
                && altar.phase() == 1;
    }

    /** Game-time partial tick. */
    private float partial() {
        // Falls back to 0 without a client instance, so timings then advance in whole ticks.
        return this.minecraft == null ? 0.0F : this.minecraft.getTimer().getGameTimeDeltaPartialTick(true);
    }

    /**
     * Charge ramps from 0 to 1 over 22 ticks, using the partial tick for smoothness. For example,
     * a start at tick 100 viewed at tick 111 with partial 0.5 gives 11.5 / 22 ≈ 0.52; from 22
     * ticks on it stays at 1.
     */
    private double chargeProgress() {
        if (!this.menu.charging() || this.chargeStart < 0) {
            return 0.0;
        }
        // Math.clamp with float arguments returns a float, which widens to the double result.
        return Math.clamp((this.ticks - this.chargeStart + partial()) / 22.0F, 0.0F, 1.0F);
    }

    /**
     * Looks up the menu's altar id in the client level. It returns null when there is no level,
     * the entity isn't loaded, or the entity isn't an EnchanterAltar. It is called several times
     * per frame, so results are not cached across phase changes.
     */
    private EnchanterAltar altar() {
        return this.minecraft == null || this.minecraft.level == null
                ? null
                : this.minecraft.level.getEntity(this.menu.altarId()) instanceof EnchanterAltar altar
                ? altar : null;
    }

    /** The revealed enchantment lines with their fade alpha and age, or null when nothing is on show. */
    private record Reveal(List<LocalEnchanterClient.Line> lines, double alpha, double age) {}

    /**
     * Gives a result only in altar phase 2. Alpha comes from EnchanterAltarRenderer.reveal at the
     * phase age, and null is returned while that alpha is 0 or below or when there are no lines,
     * so callers just test for null.
     */
    private Reveal reveal() {
        EnchanterAltar altar = altar();
        if (altar == null || altar.phase() != 2) {
            return null;
        }
        double age = LocalEnchanterClient.state(altar).phaseAge(altar, partial());
        double reveal = EnchanterAltarRenderer.reveal(age);
        if (reveal <= 0.0) {
            return null;
        }
        List<LocalEnchanterClient.Line> lines = LocalEnchanterClient.lines(altar.reveal());
        return lines.isEmpty() ? null : new Reveal(lines, reveal, age);
    }

    // ---- Rendering -------------------------------------------------------

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // Refreshed every frame as well as every tick, so the widgets drawn by super.render
        // reflect the current state.
        this.updateButtons();
        super.render(graphics, mouseX, mouseY, partial);
        // Opening fade: a dark veil over the panel that clears quickly.
        double open = Math.clamp((System.nanoTime() - this.opened) / 260_000_000.0, 0.0, 1.0);
        // The veil clears over 260 ms with a squared falloff of 215 alpha. At 130 ms, open is 0.5
        // and alpha is 215 × 0.25 ≈ 53; at 26 ms it is about 174.
        if (open < 1.0) {
            graphics.pose().pushPose();
            // Pushed forward in z so the veil is drawn over items and labels already on the panel.
            graphics.pose().translate(0.0F, 0.0F, 350.0F);
            graphics.fill(this.leftPos + 3, this.topPos + 3,
                    this.leftPos + this.imageWidth - 3,
                    this.topPos + this.imageHeight - 3,
                    ((int) (215.0 * Math.pow(1.0 - open, 2.0))) << 24 | 0x12101C);
            // Restores the pose so the tooltips below are drawn without the z offset.
            graphics.pose().popPose();
        }
        // The option clue tooltip is drawn before the standard slot tooltip.
        GuardClient.draw(FEATURE, graphics.pose(), () -> optionTooltip(graphics, mouseX, mouseY));
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    /** A soft shadow around the panel instead of the usual dimmed background. */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // Layer 4 reaches 10 px out at alpha 12, and layer 1 reaches 4 px out at alpha 24. Because
        // the fills overlap, alpha builds up toward the panel edge.
        for (int layer = 4; layer >= 1; layer--) {
            graphics.fill(this.leftPos - 2 - layer * 2, this.topPos - 2 - layer * 2,
                    this.leftPos + this.imageWidth + 2 + layer * 2,
                    this.topPos + this.imageHeight + 2 + layer * 2,
                    ((28 - layer * 4) << 24) | 0x05040A);
        }
        // Called here directly because this override replaces the default background path.
        this.renderBg(graphics, partial, mouseX, mouseY);
    }

    /**
     * Frame first, then the guarded decorations, so a failure inside background still leaves the
     * frame drawn.
     */
    protected void renderBg(GuiGraphics graphics, float partial, int mouseX, int mouseY) {
        ArcanaDraw.bookFrame(graphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight);
        GuardClient.draw(FEATURE, graphics.pose(), () -> background(graphics));
    }

    private void background(GuiGraphics graphics) {
        int x = this.leftPos;
        int y = this.topPos;
        // Wall-clock seconds since opening; it drives the sine pulses, so they run even when game
        // ticks don't.
        double clock = (System.nanoTime() - this.opened) / 1_000_000_000.0;
        boolean charging = this.menu.charging();
        double charge = chargeProgress();
        Reveal shown = reveal();

        graphics.fillGradient(x + 3, y + 3, x + this.imageWidth - 3, y + STATUS_Y,
                538579510, 0);

        int lensX = x + 22;
        int lensY = y + 44;
        int plateY = y + 72;

        // Seal rotation speeds up while charging.
        long physicsNow = System.nanoTime();
        // The first frame adds no turn, and each frame step is capped at 0.1 s, so a half-second
        // stall advances the seals by only 0.1 s worth of turn.
        double physicsDt = this.lastFrame < 0L ? 0.0
                : Math.clamp((physicsNow - this.lastFrame) / 1_000_000_000.0, 0.0, 0.1);
        this.lastFrame = physicsNow;
        // Outer speed is 0.12 per second idle, and 0.6 up to 2.4 while charging as charge goes
        // from 0 to 1. The inner seal runs 0.35 idle and 1.2 to 4.2 in the opposite direction.
        this.outerTurn += physicsDt * (charging ? 0.6 + 1.8 * charge : 0.12);
        this.innerTurn -= physicsDt * (charging ? 1.2 + 3.0 * charge : 0.35);
        // Works out to topPos + 66: the midpoint of 44 and 72 is 58, plus 8.
        int chargeCentreY = (lensY + plateY) / 2 + 8;
        // Blending is on only for the two translucent seals and switched off right after.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        ArcanaDraw.seal(graphics, lensX + 8, chargeCentreY, 27,
                charging ? 1219664616 : 749902568, this.outerTurn);
        // Inner seal color, in order of priority: charging, then enchantments on show, then idle.
        ArcanaDraw.seal(graphics, lensX + 8, lensY + 8, 15,
                charging ? -1596210806 : shown != null ? -2133081718 : 1440465290, this.innerTurn);
        RenderSystem.disableBlend();

        // Three pulsing dots between the item and lapis slots.
        for (int i = 0; i < 3; i++) {
            // Dots sit at plateY-3, -6 and -9. They hold a 0.15 blend when idle and pulse between
            // 0 and 1 while charging, each offset by 1.4 radians; the top dot blends toward a
            // different color.
            int fillY = plateY - 3 - i * 3;
            double level = charging ? 0.5 + 0.5 * Math.sin(clock * 12.0 + i * 1.4) : 0.15;
            graphics.fill(lensX + 7, fillY, lensX + 9, fillY + 2,
                    lerpColor(-12962478, i == 2 ? -2375286 : LAPIS, level));
        }

        // Slot 0 is drawn as the item slot and slot 1 as the lapis slot; every later slot gets the
        // plain frame and highlight.
        for (int i = 0; i < this.menu.slots.size(); i++) {
            Slot slot = this.menu.slots.get(i);
            int sx = x + slot.x;
            int sy = y + slot.y;
            if (i == 0) {
                // The item slot border pulses only while charging.
                int border = charging
                        ? lerpColor(-9545149, -2375286, 0.5 + 0.5 * Math.sin(clock * 9.0))
                        : -8756666;
                ArcanaDraw.frame(graphics, sx - 1, sy - 1, 18, 18, -602533339, border);
                graphics.fill(sx, sy, sx + 16, sy + 1, -2002482594);
                if (!slot.hasItem()) {
                    sprite(graphics, "glyph_book", sx + 2, sy + 2, 12, 12, 1440465290);
                }
                // A fading ring around the item slot when the enchantments are revealed.
                if (shown != null && shown.age < 12.0) {
                    // The ring fades from alpha 200 to 0 over the first 12 units of reveal age; at
                    // age 3 it is 150.
                    int settle = (int) (200.0 * (1.0 - shown.age / 12.0));
                    ArcanaDraw.frame(graphics, sx - 3, sy - 3, 22, 22, 0x00000000, settle << 24 | 0xDBC18A);
                }
            } else if (i == 1) {
                ArcanaDraw.frame(graphics, sx - 1, sy - 1, 18, 18, -603056845,
                        charging
                                ? lerpColor(-12623936, -6441729, 0.5 + 0.5 * Math.sin(clock * 9.0 + 1.0))
                                : -12623936);
                graphics.fill(sx, sy, sx + 16, sy + 1, -2008058912);
                // The lapis ghost is drawn only when the slot is empty. It is taken from the block
                // atlas and tinted at half alpha.
                if (!slot.hasItem() && this.minecraft != null) {
                    RenderSystem.enableBlend();
                    RenderSystem.defaultBlendFunc();
                    graphics.blit(sx, sy, 0, 16, 16,
                            this.minecraft.getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                                    .apply(LAPIS_GHOST),
                            0.55F, 0.68F, 1.0F, 0.5F);
                    RenderSystem.disableBlend();
                }
            } else {
                ArcanaDraw.frame(graphics, sx - 1, sy - 1, 18, 18, -569372131, -12765879);
                graphics.fill(sx, sy, sx + 16, sy + 1, -2008530347);
            }
        }

        // Separator above the player inventory.
        graphics.fill(x + 8, y + 131, x + this.imageWidth - 8, y + 132, -13094849);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // AbstractContainerScreen calls this with the pose already moved to leftPos/topPos, so
        // everything in labels and the views it calls uses panel-relative coordinates.
        GuardClient.draw(FEATURE, graphics.pose(), () -> labels(graphics));
    }

    private void labels(GuiGraphics graphics) {
        // Same wall clock as background; here it only spins the small power seal.
        double clock = (System.nanoTime() - this.opened) / 1_000_000_000.0;
        ArcanaDraw.icon(graphics, "local_enchanter", 8, 5, 14, -1);
        graphics.drawString(this.font, this.title, 26, 8, -2375286, false);
        // The underline matches the title's drawn width.
        graphics.fill(26, 18, 26 + this.font.width(this.title), 19, 1440465290);

        options(graphics);

        // Status band: charge progress, revealed enchantments, or the table's power.
        if (this.menu.charging() || landing()) {
            // Charging or landing shows the charge view; otherwise revealed lines take priority
            // over the power status.
            charging(graphics);
        } else {
            Reveal shown = reveal();
            if (shown != null) {
                revealed(graphics, shown);
            } else {
                status(graphics, clock);
            }
        }
    }

    /**
     * Draws nothing without a player, since affordability and the cost colors depend on one.
     */
    private void options(GuiGraphics graphics) {
        LocalPlayer player = this.minecraft == null ? null : this.minecraft.player;
        if (player == null) {
            return;
        }
        boolean creative = player.getAbilities().instabuild;
        FormattedText[] titles = new FormattedText[3];
        int[] titleWidth = new int[3];
        EnchantmentNames names = EnchantmentNames.getInstance();
        // Seeding with the menu seed before drawing names in row order gives the same titles on
        // every frame. Rows with cost 0 draw no name and so do not consume one.
        names.initSeed(this.menu.seed());
        for (int i = 0; i < 3; i++) {
            if (this.menu.costs[i] != 0) {
                // The name width budget shrinks by the cost text width plus 10; if "30" were 12 px
                // wide, the budget would be 106.
                titleWidth[i] = 128 - this.font.width(String.valueOf(this.menu.costs[i])) - 10;
                titles[i] = names.getRandomName(this.font, titleWidth[i]);
            }
        }
        int chargingOption = this.menu.chargingOption();
        // The charging option's name reshuffles every two ticks.
        if (chargingOption >= 0 && titles[chargingOption] != null) {
            // The seed changes every 2 ticks, so ticks 10 and 11 both add 155 and tick 12 adds
            // 186. Only the charging row's title is redrawn from the new seed.
            names.initSeed(this.menu.seed() + 31L * (this.ticks / 2));
            titles[chargingOption] = names.getRandomName(this.font, titleWidth[chargingOption]);
        }
        double charge = chargeProgress();

        for (int i = 0; i < 3; i++) {
            int rx = OPTION_X;
            int ry = OPTION_Y + i * OPTION_STEP;
            int cost = this.menu.costs[i];
            // The sweep goes first so the orb, title and cost draw on top of it.
            if (i == chargingOption) {
                sweep(graphics, rx + 2, ry + 2, OPTION_W - 4, OPTION_H - 4, charge);
            }
            if (cost == 0) {
                // Empty option: three small dots.
                for (int d = -1; d <= 1; d++) {
                    graphics.fill(rx + 76 + d * 5, ry + 10,
                            rx + 76 + d * 5 + 2, ry + 12, -13752264);
                }
            } else {
                // The charging row is drawn as affordable even if the affordable check now fails.
                boolean afford = this.menu.affordable(player, i) || i == chargingOption;
                boolean hot = this.options[i] != null && this.options[i].active
                        && this.options[i].isHovered();
                // Only colors the cost number: creative, or at least cost levels of XP.
                boolean level = creative || player.experienceLevel >= cost;
                // Maps the level cost to sprite 0 to 2: a cost of 0 uses LEVEL[0] and a cost of 5
                // uses LEVEL[2].
                int orb = Math.clamp(this.menu.levelCost(i), 1, 3) - 1;
                graphics.blitSprite(afford ? LEVEL[orb] : LEVEL_OFF[orb], rx + 3, ry + 3, 16, 16);
                graphics.drawString(this.font, Language.getInstance().getVisualOrder(titles[i]),
                        rx + 23, ry + 4,
                        !afford ? GLYPH_OFF : !hot && i != chargingOption ? GLYPH : -2375286, false);
                int price = this.menu.lapisCost(i);
                // One pip per lapis of cost, 5 px apart. Outside creative, pip p is dimmed when
                // the menu holds p or fewer lapis, so 2 lapis against a price of 3 lights pips 0
                // and 1 and dims pip 2.
                for (int p = 0; p < price; p++) {
                    pip(graphics, rx + 24 + p * 5, ry + 15,
                            !creative && this.menu.lapis() <= p ? -7714210 : LAPIS);
                }
                String levelText = String.valueOf(cost);
                // Right-aligned 6 px from the row's right edge.
                graphics.drawString(this.font, levelText, rx + OPTION_W - 6 - this.font.width(levelText), ry + 8,
                        !level ? -6712673 : hot ? -2375286 : afford ? GREEN : -9528742, false);
            }
            // While one option charges, the others are shaded.
            if (chargingOption >= 0 && i != chargingOption) {
                // The shade covers the row inside a 1 px margin, over its text.
                graphics.fill(rx + 1, ry + 1, rx + OPTION_W - 1, ry + OPTION_H - 1, -1475211236);
            }
            // The press flash fades from alpha 220 over 10 ticks; 5 ticks after a press it is 110.
            if (i == this.pressedOption && this.ticks - this.pressedAt < 10) {
                ArcanaDraw.frame(graphics, rx, ry, OPTION_W, OPTION_H, 0x00000000,
                        ((int) (220.0 * (1.0 - (this.ticks - this.pressedAt) / 10.0))) << 24 | 0xDBC18A);
            }
        }
    }

    /** Striped progress fill across an option row. */
    private static void sweep(GuiGraphics graphics, int x, int y, int w, int h, double progress) {
        // Fills 4 px stripes up to the progress width, clipping the last stripe. Each stripe's
        // color is blended by its start x over the full width, and its alpha is forced to a fixed
        // value by masking off the blended alpha. For example, w 148 and progress 0.5 fill 74 px
        // as 19 stripes, the last one 2 px wide.
        int filled = (int) (w * Math.clamp(progress, 0.0, 1.0));
        for (int px = 0; px < filled; px += 4) {
            int stripe = Math.min(filled, px + 4);
            graphics.fill(x + px, y, x + stripe, y + h,
                    0x48000000 | (lerpColor(-5072152, -2375286, (double) px / w) & 0xFFFFFF));
        }
        // A 1 px leading edge, drawn only once something is filled.
        if (filled > 0) {
            graphics.fill(x + filled - 1, y, x + filled, y + h, -1056967464);
        }
    }

    /** One lapis pip: a small plus shape. */
    private static void pip(GuiGraphics graphics, int cx, int cy, int color) {
        // A 3×3 plus: a vertical bar through the middle column and a horizontal bar through the
        // middle row.
        graphics.fill(cx + 1, cy, cx + 2, cy + 3, color);
        graphics.fill(cx, cy + 1, cx + 3, cy + 2, color);
    }

    private void charging(GuiGraphics graphics) {
        // During landing, the remembered option and a full bar are shown instead of the live
        // charge.
        int option = this.menu.charging() ? this.menu.chargingOption() : this.landing;
        double charge = this.menu.charging() ? chargeProgress() : 1.0;
        // Cycles through 0 to 3 dots, changing every 4 ticks: ticks 0 to 3 show none, 4 to 7 show
        // one, and tick 16 starts over.
        String dots = ".".repeat((this.ticks / 4) % 4);
        graphics.drawString(this.font, Component.translatable("arcana.screen.local_enchanter.enchanting", dots),
                8, STATUS_Y + 1, -2375286, false);
        // The level label is skipped when no option is known or its cost is 0.
        if (option >= 0 && this.menu.costs[option] > 0) {
            Component levels = Component.translatable(
                    "arcana.screen.local_enchanter.level", String.valueOf(this.menu.costs[option]));
            graphics.drawString(this.font, levels, this.imageWidth - 8 - this.font.width(levels),
                    STATUS_Y + 1, GREEN, false);
        }
        // Progress bar with a bright leading edge.
        int bx = 8;
        int by = 109;
        int bw = this.imageWidth - 16;
        ArcanaDraw.frame(graphics, bx - 1, by - 1, bw + 2, 7, -15067610, -13094849);
        // Filled width in pixels, for example 98 of 196 at charge 0.5; colored in 2 px steps
        // blended along the bar.
        int filled = (int) (bw * charge);
        for (int i = 0; i < filled; i += 2) {
            graphics.fill(bx + i, by, bx + Math.min(filled, i + 2), by + 5,
                    lerpColor(-5072152, -2375286, (double) i / bw));
        }
        // The head is a 2 px bright column plus 6 px caps above and below, drawn only once more
        // than 1 px is filled.
        if (filled > 1) {
            graphics.fill(bx + filled - 2, by - 1, bx + filled, by + 6, -2336);
            graphics.fill(bx + filled - 4, by - 2, bx + filled + 2, by - 1, 1627387616);
            graphics.fill(bx + filled - 4, by + 6, bx + filled + 2, by + 7, 1627387616);
        }
        LocalPlayer player = this.minecraft == null ? null : this.minecraft.player;
        if (option >= 0) {
            // Creative here is hasInfiniteMaterials, and it switches the line from the payment
            // text to the creative one.
            boolean creative = player != null && player.hasInfiniteMaterials();
            int lapis = this.menu.lapisCost(option);
            int levels = this.menu.levelCost(option);
            Component act = creative
                    ? Component.translatable("arcana.screen.local_enchanter.paid.creative")
                    : ArcanaText.plural("arcana.screen.local_enchanter.paying",
                    levels, String.valueOf(lapis));
            graphics.drawString(this.font, ArcanaDraw.fit(act, this.imageWidth - 16),
                    8, 120, -6712673, false);
        }
    }

    private void revealed(GuiGraphics graphics, Reveal reveal) {
        // Whole-view alpha from the reveal fade; below 8 the band is left empty.
        int alpha = Math.clamp((int) (255.0 * reveal.alpha), 0, 255);
        if (alpha < 8) {
            return;
        }
        int count = reveal.lines.size();
        int rows = Math.min(count, REVEAL_LINES);
        // Rows are 10 px apart when fewer than 4 fit, else 9, and centred in a 36 px band. Two
        // rows start at 96+8 and 106+8; four rows sit at 96, 105, 114 and 123.
        int step = rows < REVEAL_LINES ? 10 : 9;
        for (int i = 0; i < rows; i++) {
            int ty = STATUS_Y + i * step + Math.max(0, (36 - rows * step) / 2);
            // With more lines than fit, the fourth row reports how many are hidden: 6 lines show
            // three rows, then "more" with 6 - 4 + 1 = 3.
            if (i == REVEAL_LINES - 1 && count > REVEAL_LINES) {
                // The last row summarizes the lines that don't fit.
                graphics.drawString(this.font,
                        Component.translatable("arcana.screen.local_enchanter.more",
                                String.valueOf(count - REVEAL_LINES + 1)),
                        18, ty, alpha << 24 | 0x99929F, false);
                break;
            }
            LocalEnchanterClient.Line row = reveal.lines.get(i);
            // Lines slide in one after another.
            double arrive = Math.clamp((reveal.age - i * 2) / 6.0, 0.0, 1.0);
            int rowAlpha = (int) (alpha * arrive);
            if (rowAlpha >= 8) {
                int slide = (int) Math.round(6.0 * (1.0 - arrive));
                sprite(graphics, "glyph_star", 7 + slide, ty, 8, 8, rowAlpha << 24 | 0xDBC18A);
                graphics.drawString(this.font,
                        Language.getInstance().getVisualOrder(this.font.substrByWidth(row.text(), this.imageWidth - 30)),
                        18 + slide, ty, rowAlpha << 24 | (row.curse() ? 16740218 : 16766077) & 0xFFFFFF, false);
            }
        }
    }

    /** The table's power, bookshelf perk and a hint or error notice. */
    private void status(GuiGraphics graphics, double clock) {
        // Power is shown against a maximum of 15; both the value and the bar switch to the bright
        // color at 15 or more.
        int power = this.menu.power();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        ArcanaDraw.seal(graphics, 13, STATUS_Y + 5, 6, -1062036760, clock * 0.8);
        RenderSystem.disableBlend();
        Component label = Component.translatable("arcana.screen.local_enchanter.power");
        graphics.drawString(this.font, label, 23, STATUS_Y + 1, -6712673, false);
        String value = power + "/15";
        int valueX = 23 + this.font.width(label) + this.font.width(" ");
        graphics.drawString(this.font, value, valueX, STATUS_Y + 1, power >= 15 ? -2375286 : -1778221, false);
        // The bar starts 7 px after the value text and runs to 8 px from the right edge, so its
        // width depends on the label's translated width.
        int barX = valueX + this.font.width(value) + 7;
        int barW = this.imageWidth - 8 - barX;
        ArcanaDraw.bar(graphics, barX, STATUS_Y + 4, barW, 3, power / 15.0,
                power >= 15 ? -2375286 : -5072152);
        // Dividers at one and two thirds of the bar, that is at power 5 and 10.
        for (int i = 1; i < 3; i++) {
            graphics.fill(barX + barW * i / 3, STATUS_Y + 3,
                    barX + barW * i / 3 + 1, STATUS_Y + 8, -15067610);
        }

        // Tier 2 and above maps to maximum, 1 to master, and anything else, including negatives,
        // to none.
        int tier = this.menu.tier();
        Component perk = Component.translatable(tier >= 2
                ? "arcana.screen.local_enchanter.perk.maximum"
                : tier == 1
                ? "arcana.screen.local_enchanter.perk.master"
                : "arcana.screen.local_enchanter.perk.none");
        graphics.drawString(this.font, ArcanaDraw.fit(perk, this.imageWidth - 16), 8, STATUS_Y + 13,
                tier > 0 ? -5072152 : -6712673, false);

        // A fresh error notice replaces the hint line.
        MagicClient data = MagicClient.INSTANCE;
        // The error line shows only for kind ERROR, with an expiry set after this screen opened
        // that hasn't passed the client tick yet, and non-blank text.
        boolean refused = data.noticeKind.equals("ERROR") && data.noticeUntil > this.noticeFloor
                && data.noticeUntil > data.tick && !data.notice.isBlank();
        graphics.drawString(this.font,
                refused ? ArcanaDraw.fit(data.noticeShown(), this.imageWidth - 16)
                        : ArcanaDraw.fit(hint(), this.imageWidth - 16),
                8, STATUS_Y + 25, refused ? -2782826 : -6712673, false);
    }

    /**
     * Checks in order: an empty item, no option with a cost, no lapis without infinite materials,
     * no affordable level cost, and otherwise the prompt to choose.
     */
    private Component hint() {
        LocalPlayer player = this.minecraft == null ? null : this.minecraft.player;
        if (this.menu.item().isEmpty()) {
            return Component.translatable("arcana.screen.local_enchanter.hint.empty");
        }
        boolean any = false;
        boolean levels = false;
        for (int i = 0; i < 3; i++) {
            if (this.menu.costs[i] > 0) {
                any = true;
                if (player != null && (player.getAbilities().instabuild
                        || player.experienceLevel >= this.menu.costs[i])) {
                    levels = true;
                }
            }
        }
        if (!any) {
            return Component.translatable("arcana.screen.local_enchanter.hint.unenchantable");
        }
        // A missing player counts as lacking infinite materials, so the lapis hint can still show.
        if (this.menu.lapis() == 0 && (player == null || !player.hasInfiniteMaterials())) {
            return Component.translatable("arcana.screen.local_enchanter.hint.lapis");
        }
        if (!levels) {
            return Component.translatable("arcana.screen.local_enchanter.hint.levels");
        }
        return Component.translatable("arcana.screen.local_enchanter.hint.choose");
    }

    /** Vanilla-style enchantment clue tooltip for the hovered option. */
    private void optionTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // No tooltip while a stack is carried or without a player and level.
        LocalPlayer player = this.minecraft == null ? null : this.minecraft.player;
        if (player == null || this.minecraft.level == null || !this.menu.getCarried().isEmpty()) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            int cost = this.menu.costs[i];
            // Hover stops 1 px short of the row height; only rows with a positive cost respond.
            if (cost > 0 && this.isHovering(OPTION_X, OPTION_Y + i * OPTION_STEP, OPTION_W, OPTION_H - 1, mouseX, mouseY)) {
                // The clue is an integer id looked up in the enchantment registry; an unknown id
                // gives an empty Optional.
                Optional<Holder.Reference<Enchantment>> clue = this.minecraft.level.registryAccess()
                        .registryOrThrow(Registries.ENCHANTMENT)
                        .getHolder(this.menu.enchantClue[i]);
                List<Component> list = new ArrayList<>();
                list.add(Component.translatable("container.enchant.clue",
                                clue.isEmpty() ? "" : Enchantment.getFullname(clue.get(), this.menu.levelClue[i]))
                        .withStyle(ChatFormatting.WHITE));
                // Without a known clue, the clue line keeps an empty name and a red
                // limited-enchantability line follows.
                if (clue.isEmpty()) {
                    list.add(Component.literal(""));
                    list.add(Component.translatable("neoforge.container.enchant.limitedEnchantability")
                            .withStyle(ChatFormatting.RED));
                } else if (!player.getAbilities().instabuild) {
                    list.add(CommonComponents.EMPTY);
                    // Below the required level, only the red requirement is shown; otherwise lapis
                    // and level payments are shown, each red when the player can't meet it.
                    if (player.experienceLevel < cost) {
                        list.add(Component.translatable("container.enchant.level.requirement", cost)
                                .withStyle(ChatFormatting.RED));
                    } else {
                        int lapis = this.menu.lapisCost(i);
                        int levels = this.menu.levelCost(i);
                        list.add((lapis == 1
                                ? Component.translatable("container.enchant.lapis.one")
                                : Component.translatable("container.enchant.lapis.many", lapis))
                                .withStyle(this.menu.lapis() >= lapis ? ChatFormatting.GRAY : ChatFormatting.RED));
                        list.add((levels == 1
                                ? Component.translatable("container.enchant.level.one")
                                : Component.translatable("container.enchant.level.many", levels))
                                .withStyle(player.experienceLevel >= levels ? ChatFormatting.GRAY : ChatFormatting.RED));
                    }
                }
                // Only the first hovered row's tooltip is drawn, then the method returns.
                graphics.renderComponentTooltip(this.font, list, mouseX, mouseY);
                return;
            }
        }
    }

    /** Draws one of the mod's arcane textures tinted with an ARGB color. */
    private static void sprite(GuiGraphics graphics, String name, int x, int y, int w, int h, int argb) {
        // The tint is applied through setColor and reset to white afterwards, so later draws
        // aren't tinted. A 1×1 UV region of a 1×1 texture size stretches the whole image into w×h.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.setColor((argb >> 16 & 0xFF) / 255.0F, (argb >> 8 & 0xFF) / 255.0F, (argb & 0xFF) / 255.0F,
                (argb >>> 24) / 255.0F);
        graphics.blit(ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/" + name + ".png"),
                x, y, w, h, 0.0F, 0.0F, 1, 1, 1, 1);
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    /** Per-channel linear blend of two ARGB colors. */
    private static int lerpColor(int a, int b, double k) {
        // Blends all four bytes, alpha included, and rounds each one. For example, 0x00000000 to
        // 0xFFFFFFFF at 0.5 gives 0x80808080, since 127.5 rounds to 128.
        k = Math.clamp(k, 0.0, 1.0);
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int from = a >>> shift & 0xFF;
            int to = b >>> shift & 0xFF;
            // Shifting the alpha byte into bit 31 may make the result negative, which is still the
            // intended ARGB bit pattern.
            result |= (int) Math.round(from + (to - from) * k) << shift;
        }
        return result;
    }

    @Override
    public void onClose() {
        // The close sound plays before super.onClose tears the screen down.
        ArcanaAudio.ui("menu_close");
        super.onClose();
    }

    /** Snapshot of the screen's state for debugging tools. */
    Map<String, Object> debug() {
        // LinkedHashMap keeps the keys in insertion order in the snapshot.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("open", true);
        result.put("left", this.leftPos);
        result.put("top", this.topPos);
        result.put("containerId", this.menu.containerId);
        result.put("altarId", this.menu.altarId());
        result.put("altarFound", altar() != null);
        result.put("power", this.menu.power());
        result.put("tier", this.menu.tier());
        result.put("seed", this.menu.seed());
        result.put("item", LocalEnchanterClient.id(this.menu.item()));
        result.put("lapis", this.menu.lapis());
        result.put("charging", this.menu.chargingOption());
        result.put("chargeProgress", chargeProgress());
        LocalPlayer player = this.minecraft == null ? null : this.minecraft.player;
        Registry<Enchantment> registry = this.minecraft != null && this.minecraft.level != null
                ? this.minecraft.level.registryAccess().registryOrThrow(Registries.ENCHANTMENT) : null;
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Map<String, Object> option = new LinkedHashMap<>();
            option.put("id", "enchanter.option." + i);
            option.put("cost", this.menu.costs[i]);
            option.put("lapisCost", this.menu.lapisCost(i));
            option.put("levelCost", this.menu.levelCost(i));
            int clue = this.menu.enchantClue[i];
            // Empty when there is no registry or the clue id isn't registered; otherwise the
            // enchantment's registry location.
            option.put("clue", registry == null ? ""
                    : registry.getHolder(clue).map(holder -> holder.key().location().toString()).orElse(""));
            option.put("clueLevel", this.menu.levelClue[i]);
            option.put("affordable", player != null && this.menu.affordable(player, i));
            option.put("active", this.options[i] != null && this.options[i].active);
            list.add(option);
        }
        result.put("options", list);
        Reveal shown = reveal();
        // Lists the plain text of each revealed line, or an empty list when reveal is null.
        result.put("reveal",
                shown == null ? List.of() : shown.lines.stream().map(line -> line.text().getString()).toList());
        MagicClient data = MagicClient.INSTANCE;
        // Same freshness test as status, without the ERROR kind and blank checks.
        result.put("notice", data.noticeUntil > this.noticeFloor && data.noticeUntil > data.tick ? data.notice : "");
        return result;
    }
}
