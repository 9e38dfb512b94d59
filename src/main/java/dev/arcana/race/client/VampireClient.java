package dev.arcana.race.client;

import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.magic.eyes.client.EyeScreen;
import dev.arcana.race.VampirePackets;
import dev.arcana.race.Vampires;
import dev.arcana.util.GuardClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * HUD plumbing for the Vampire race: the blood bar that takes vanilla's FOOD_LEVEL spot (cancelling
 * that layer when shown) and the integrity strip drawn just above it. When the blood bar is hidden,
 * the strip is drawn above vanilla's food bar instead. Both honour {@link HudLayout}.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class VampireClient {
    private VampireClient() {}

    private static final ResourceLocation FULL = id("hud/vampire_blood_full");
    private static final ResourceLocation HALF = id("hud/vampire_blood_half");
    private static final ResourceLocation EMPTY = id("hud/vampire_blood_empty");
    /**
     * Reseeded from the GUI tick before every draw, so the jitter is the same for every frame of
     * one tick.
     */
    private static final RandomSource JITTER = RandomSource.create();

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("arcana", path);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // The callback flags a change only when the new state differs, so an open EyeScreen is
            // not refreshed on repeated identical packets.
            VampirePackets.client = s -> {
                boolean changed = !s.equals(state);
                state = s;
                if (changed) {
                    Screen screen = Minecraft.getInstance().screen;
                    if (screen instanceof EyeScreen eyeScreen) {
                        eyeScreen.changed();
                    }
                }
            };
            // Points the shared vampire check at the local player's race so common code can ask it
            // on the client.
            Vampires.clientVampire = RaceClient::selfVampire;
        });
    }

    private static VampirePackets.State state = VampirePackets.State.NONE;

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Leaving a world drops the cached state, so the next world starts from NONE until a
        // packet arrives.
        state = VampirePackets.State.NONE;
    }

    public static VampirePackets.State state() {
        return state;
    }

    /** Sends the night-vision toggle to the server while connected. */
    public static void nightVision(boolean enable) {
        // Without a connection there is nobody to send to, so the toggle is silently dropped.
        if (Minecraft.getInstance().getConnection() != null) {
            PacketDistributor.sendToServer(new VampirePackets.NightVision(enable));
        }
    }

    /** Top of the food row when the blood bar is hidden; the Post hook draws the integrity strip from it. */
    private static int foodTop = Integer.MIN_VALUE;

    @SubscribeEvent
    public static void hud(RenderGuiLayerEvent.Pre event) {
        if (!event.getName().equals(VanillaGuiLayers.FOOD_LEVEL) || !RaceClient.selfVampire()) {
            return;
        }
        // Reset on every FOOD_LEVEL pass so a row stored on an earlier frame never reaches the
        // Post hook once conditions change.
        foodTop = Integer.MIN_VALUE;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Early frames can have no player or game mode; vanilla's food bar still draws then, since
        // nothing is cancelled yet.
        if (player == null || mc.gameMode == null) {
            return;
        }
        boolean bloodShown = HudLayout.shown(HudElements.VAMPIRE_BLOOD_BAR);
        // Cancelled before the creative and mount checks, so a vampire never sees vanilla's food
        // bar even when no blood bar is drawn.
        if (bloodShown) {
            event.setCanceled(true); // the blood bar owns this spot; vanilla's food bar stays off
        }
        // Mirrors vanilla's rule: nothing in this row while the player cannot be hurt or rides a
        // mount whose health is shown.
        if (!mc.gameMode.canHurtPlayer() || player.getVehicle() instanceof LivingEntity m && m.showVehicleHealth()) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        // Right edge of the vanilla right-hand HUD column: 91 pixels right of the screen centre.
        int right = g.guiWidth() / 2 + 91;
        int top = g.guiHeight() - mc.gui.rightHeight;
        if (!bloodShown) {
            // Blood bar hidden: remember the row so the Post hook can place the strip above vanilla's food bar.
            foodTop = top;
            return;
        }
        // Claims the 10-pixel row so later right-column layers stack above the blood bar.
        mc.gui.rightHeight += 10;
        GuardClient.draw("Vampires (HUD)", g.pose(), () -> blood(g, player.getFoodData().getFoodLevel(),
                player.getFoodData().getSaturationLevel(), right, top));
        // The integrity strip sits just above the blood bar.
        if (state.vampire() && state.max() > 0 && HudLayout.shown(HudElements.VAMPIRE_INTEGRITY_BAR)) {
            // Four more pixels for the three-pixel strip and a one-pixel gap, drawn at top - 4.
            mc.gui.rightHeight += 4;
            GuardClient.draw("Vampires (HUD)", g.pose(), () -> integrity(g, right, top - 4));
        }
    }

    /**
     * When the blood bar is hidden, draws the integrity strip above vanilla's food bar once that layer
     * has painted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hudAfter(RenderGuiLayerEvent.Post event) {
        if (!event.getName().equals(VanillaGuiLayers.FOOD_LEVEL)) {
            return;
        }
        // Read and cleared at once so the stored row is used for one Post event only.
        int top = foodTop;
        foodTop = Integer.MIN_VALUE;
        // Integer.MIN_VALUE means the Pre hook did not record a row this frame, so the strip is
        // not drawn.
        if (top != Integer.MIN_VALUE && RaceClient.selfVampire() && state.vampire() && state.max() > 0
                && HudLayout.shown(HudElements.VAMPIRE_INTEGRITY_BAR)) {
            GuiGraphics g = event.getGuiGraphics();
            Minecraft.getInstance().gui.rightHeight += 4; // reserve its row
            GuardClient.draw("Vampires (HUD)", g.pose(), () ->
                    integrity(g, g.guiWidth() / 2 + 91, top - 4));
        }
    }

    /** Ten blood sprites filled by food level, jittering like vanilla's hunger bar when saturation is gone. */
    private static void blood(GuiGraphics g, int level, float saturation, int right, int top) {
        int ticks = Minecraft.getInstance().gui.getGuiTicks();
        JITTER.setSeed(ticks * 312871L);
        for (int i = 0; i < 10; i++) {
            int y = top;
            // Shakes only when saturation is gone, and more often at low food: level 0 shakes
            // every tick, level 6 every 19th tick.
            if (saturation <= 0F && ticks % (level * 3 + 1) == 0) {
                y += JITTER.nextInt(3) - 1;
            }
            // Sprites run right to left at an 8-pixel pitch, so the 9-pixel icons overlap by one.
            int x = right - i * 8 - 9;
            g.blitSprite(EMPTY, x, y, 9, 9);
            // Each sprite stands for two food points: with level 7, sprites 0 to 2 are full,
            // sprite 3 is half and the rest are empty.
            if (i * 2 + 1 < level) {
                g.blitSprite(FULL, x, y, 9, 9);
            } else if (i * 2 + 1 == level) {
                g.blitSprite(HALF, x, y, 9, 9);
            }
        }
    }

    /**
     * The integrity strip: a dark track with a red fill that deepens as integrity rises. While broken,
     * the fill is a slowly pulsing grey and a light tick marks the 50 point.
     */
    private static void integrity(GuiGraphics g, int right, int y) {
        // The strip spans 81 pixels left of the right edge; the 79-pixel fill sits inside a
        // one-pixel border.
        int x = right - 81;
        int w = 79;
        // Clamped so integrity beyond max, or below zero, never draws past the track.
        double ratio = Mth.clamp(state.integrity() / (double) state.max(), 0.0D, 1.0D);
        int fill = (int) Math.round(w * ratio);
        g.fill(x, y, right, y + 3, 0xC0120406);
        if (state.broken()) {
            // Broken: a grey that breathes slowly.
            double pulse = 0.5D + 0.5D * Math.sin(Minecraft.getInstance().gui.getGuiTicks() * 0.25D);
            // Grey runs from 90 at the trough to 130 at the peak; 0.25 rad per tick gives a cycle
            // of about 25 ticks.
            int grey = (int) (90 + 40 * pulse);
            if (fill > 0) {
                g.fill(x + 1, y + 1, x + 1 + fill, y + 2, 0xFF000000 | grey << 16 | grey << 8 | grey);
            }
            // Marks the 50 point on the strip.
            int bp = x + 1 + Math.round(w * 50.0F / state.max());
            g.fill(bp, y, bp + 1, y + 3, 0xFFE8D8D8);
        } else if (fill > 0) {
            // Fill runs from dim rust at low integrity to crimson at full.
            int r = (int) Mth.lerp(ratio, 0x6A, 0xC4);
            int gr = (int) Mth.lerp(ratio, 0x08, 0x1C);
            int b = 0x24;
            g.fill(x + 1, y + 1, x + 1 + fill, y + 2, 0xFF000000 | r << 16 | gr << 8 | b);
        }
    }
}
