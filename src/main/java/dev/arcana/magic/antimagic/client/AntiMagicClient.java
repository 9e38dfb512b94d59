/*
 * Keeps the client's copy of the Anti-Mage state and draws it. Setup installs the packet handlers:
 * a state sync replaces the cached State, a progress answer replaces the cached Progress and bumps
 * a version, and a bargain packet opens BargainScreen; it also registers the visual looks by style
 * id and the recolour hook. The readers take the volatile state once into a local before using it,
 * and askProgress sends throttled asks whose answers come back through the progress handler.
 * Logging out clears state and progress.
 */
package dev.arcana.magic.antimagic.client;

import dev.arcana.magic.antimagic.AntiMagicContent;
import dev.arcana.magic.antimagic.AntiMagicPackets;
import dev.arcana.magic.arts.client.ArtsClient;
import dev.arcana.util.Guard;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Anti-Mage's client side: the cached state, the progress asks, the bargain screen, the looks and the
 * reserve HUD.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class AntiMagicClient {
    /**
     * Written by the packet handler and read by screens and HUD; null before the first sync and
     * after logout.
     */
    private static volatile AntiMagicPackets.State state;
    /** The last progress answer; notified by version. */
    private static volatile AntiMagicPackets.Progress progress;
    /**
     * Bumped on each progress answer so pages can tell that a new answer arrived.
     */
    private static volatile int progressVersion;
    /**
     * Wall-clock milliseconds of the last ask actually sent.
     */
    private static long askedAt;

    private AntiMagicClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration on the main thread instead of the parallel setup
        // thread.
        event.enqueueWork(() -> {
            AntiMagicPackets.state = payload -> state = payload;
            AntiMagicPackets.progress = payload -> {
                progress = payload;
                progressVersion++;
            };
            AntiMagicPackets.bargain = payload -> Minecraft.getInstance()
                    .setScreen(new BargainScreen(
                            payload.vision(), payload.seconds()));
            ArtsClient.look(1401, new AntiMagicLook());
            ArtsClient.look(1402, new DevourLook());
            // Wraps visuals with the Anti-Mage recolour.
            ArtsClient.recolour = AntiRecolour::wrap;
            ArtsClient.look(1407, new BlackSunLook());
            ArtsClient.look(1408, new NullOrbsLook());
            ArtsClient.look(1409, new SilenceLook());
            // One aura look shared by the three form styles.
            FormAuraLook formLook = new FormAuraLook();
            // The three form styles 1403 to 1405 share one look instance.
            ArtsClient.look(1403, formLook);
            ArtsClient.look(1404, formLook);
            ArtsClient.look(1405, formLook);
        });
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(AntiMagicContent.VISION, LuciferVisionRenderer::new);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // progressVersion and askedAt are kept across logout.
        state = null;
        progress = null;
    }

    /** Whether the local player is bonded as an Anti-Mage. */
    public static boolean anti() {
        AntiMagicPackets.State current = state;
        // A bond of 1 means bonded; an absent state counts as unbonded.
        return current != null && current.bond() == 1;
    }

    /** Whether the page can ask the server: bonded, connected, and the server knows the ask channel. */
    public static boolean pageReady() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Checking the channel keeps asks from going to a server that does not know them.
        return anti() && connection != null && connection.hasChannel(AntiMagicPackets.Ask.TYPE);
    }

    /** Ask the server where the ritual stands. 250ms throttle. */
    public static void askProgress() {
        long now = System.currentTimeMillis();
        // The throttle is checked first, but askedAt is only set when an ask is sent: asks at 1000
        // and 1200 ms send once, one at 1250 ms sends again.
        if (now - askedAt < 250L) return;
        if (!pageReady()) return;
        askedAt = now;
        PacketDistributor.sendToServer(new AntiMagicPackets.Ask());
    }

    public static AntiMagicPackets.Progress progress() { return progress; }

    /** Changes whenever a newer answer lands; equality alone cannot distinguish two equal ledgers. */
    public static int progressVersion() { return progressVersion; }

    /**
     * Open {@link AntiMagicPage} over {@code parent}, guarded by {@code Guard.run}.
     */
    public static void openPage(Screen parent) {
        Guard.run("Anti-Magic (page)",
                () -> Minecraft.getInstance().setScreen(
                        new AntiMagicPage(parent)));
    }

    /** The cached held amount. Zero before the first sync. */
    public static double held() {
        AntiMagicPackets.State current = state;
        return current == null ? 0.0 : current.held();
    }

    public static String reserve() {
        AntiMagicPackets.State current = state;
        // Empty text before the first sync.
        if (current == null) return "";
        // Both numbers are shown negated and rounded, e.g. held 123.6 and depth 500 give "-124 /
        // -500".
        return "-" + Math.round(current.held()) + " / -" + Math.round(current.depth());
    }

    /** The reserve HUD: a framed bar filled by held over depth, pulsing red past half. */
    public static void drawReserve(GuiGraphics graphics, int x, int y, int inner, String text) {
        AntiMagicPackets.State current = state;
        // A non-positive depth gives an empty bar instead of a division by zero; the ratio is
        // clamped to 0..1.
        double fill = current == null || current.depth() <= 0.0F
                ? 0.0 : Math.max(0.0, Math.min(1.0, current.held() / current.depth()));
        // Without a level the time is 0, so the pulse stays fixed.
        long gameTime = Minecraft.getInstance().level == null
                ? 0L : Minecraft.getInstance().level.getGameTime();
        boolean deep = fill > 0.5;
        // Past half fill the pulse swings 0 to 80 on a sine of game time, one cycle in about 25
        // ticks.
        int pulse = deep ? (int) (40 + 40 * Math.sin(gameTime * 0.25)) : 0;
        // The frame's red channel runs from 0x8E up to 0xDE as the pulse rises; green and blue
        // stay fixed.
        int frame = 0xFF000000
                | Math.min(0xFF, 0x8E + pulse) << 16
                | 0x00000F1C;
        // Dark panel inner + 6 wide from y - 3 to y + 24, then four one-pixel edges in the frame
        // colour.
        graphics.fill(x, y - 3, x + inner + 6, y + 24, 0xF0070407);
        graphics.fill(x, y - 3, x + inner + 6, y - 2, frame);
        graphics.fill(x, y + 23, x + inner + 6, y + 24, frame);
        graphics.fill(x, y - 3, x + 1, y + 24, frame);
        graphics.fill(x + inner + 5, y - 3, x + inner + 6, y + 24, frame);
        graphics.fill(x + 3, y, x + 3 + inner, y + 4, 0xFF2A0A10);
        // Filled width in pixels, e.g. inner 100 at fill 0.37 gives 37.
        int filled = (int) Math.round(inner * fill);
        if (filled > 0) {
            graphics.fill(x + 3, y, x + 3 + filled, y + 4, 0xFF050203);
            graphics.fill(x + 3, y, x + 3 + filled, y + 1, 0xFF5A0A14);
            // A one-pixel bright marker at the fill's end, one pixel taller than the bar above and
            // below.
            graphics.fill(x + 2 + filled, y - 1, x + 3 + filled, y + 5,
                    deep ? 0xFFFF4A52 : 0xFFE0283A);
        }
        graphics.drawString(Minecraft.getInstance().font, text,
                x + 3, y + 8, deep ? 0xFFFF6A72 : 0xFFE0283A, false);
    }

    /** Debug snapshot of the cached state. */
    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        AntiMagicPackets.State current = state;
        // A bond of -1 marks that no state has arrived yet.
        out.put("bond", current == null ? -1 : current.bond());
        out.put("held", current == null ? 0.0F : current.held());
        out.put("depth", current == null ? 0.0F : current.depth());
        out.put("stage", current == null ? 0 : current.stage());
        out.put("bargaining", Minecraft.getInstance().screen instanceof BargainScreen);
        return out;
    }
}
