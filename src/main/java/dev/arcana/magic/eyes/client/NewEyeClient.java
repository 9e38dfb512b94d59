/*
 * Runs the client side of the eye change challenge and of entity morph scaling. Server packets
 * reach receive, which stores the latest challenge or starts a per-entity morph. key sends arrow
 * presses back as answers, draw paints the challenge panel from the stored challenge, and
 * morphScale is asked for each entity's current size. All state is static, shared by these
 * handlers, timed by the current level's game time, and mostly dropped on logout.
 */
package dev.arcana.magic.eyes.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.arcana.magic.arts.client.ArtsClient;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.magic.eyes.NewEyePackets;
import dev.arcana.text.ArcanaText;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client HUD and input for the eye change challenge, plus entity morph scaling. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class NewEyeClient {
    /**
     * Latest challenge from the server, or null before one arrives and after logout; its remaining
     * and escape values hold at the moment of receipt and are counted down locally against
     * received.
     */
    private static NewEyePackets.Challenge challenge;
    private static long received;
    /**
     * Game time when a finished challenge (remaining 0) arrived; starting at -1000 keeps the
     * fade-out in draw inactive until a challenge actually ends.
     */
    private static long ended = -1000;
    /**
     * Dimension the MORPHS entries belong to; morphScale clears the map when the level's dimension
     * differs.
     */
    private static ResourceLocation dimension;

    /**
     * One running morph: entering shrinks the entity, leaving grows it back, start is the game
     * time it began and from is the starting scale.
     */
    private record Morph(boolean entering, long start, float from) {}

    private static final Map<Integer, Morph> MORPHS = new HashMap<>();

    private static long now() {
        // Falls back to 0 when no level is loaded.
        return Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime();
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            NewEyePackets.receiver(NewEyeClient::receive);
            ArtsClient.look(1091, new NewEyeLook());
        });
    }

    private static void receive(CustomPacketPayload packet) {
        if (packet instanceof NewEyePackets.Challenge next) {
            // A challenge with nothing remaining stamps the end time that starts the ten-tick fade
            // in draw.
            if (next.remaining() == 0)
                ended = now();
            challenge = next;
            received = now();
        }
        if (packet instanceof NewEyePackets.Morph morph) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null)
                return;
            // Entering starts at full size and shrinks; leaving starts at the 0.01 floor and
            // grows.
            float from = morph.entering() ? 1 : 0.01F;
            // An entity already mid-morph starts from its current interpolated scale, so reversing
            // a morph does not jump.
            if (MORPHS.containsKey(morph.entity()) && level.getEntity(morph.entity()) instanceof LivingEntity living)
                from = morphScale(living);
            // Recording the dimension here stops the next morphScale call from seeing a change and
            // clearing the entry just added.
            dimension = level.dimension().location();
            MORPHS.put(morph.entity(), new Morph(morph.entering(), now(), from));
        }
    }

    public static float morphScale(LivingEntity entity) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null)
            return 1;
        if (!level.dimension().location().equals(dimension)) {
            dimension = level.dimension().location();
            MORPHS.clear();
        }
        Morph morph = MORPHS.get(entity.getId());
        if (morph == null)
            return 1;
        // Age in ticks including the partial tick, so the scale moves smoothly between game ticks.
        double age = now() - morph.start + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        // Entering morphs last 60 ticks and leaving ones 25; past that the entry is dropped and
        // full scale 1 is returned.
        if (age > (morph.entering() ? 60 : 25)) {
            MORPHS.remove(entity.getId());
            return 1;
        }
        // With progress 0.5, a leaving morph from 0.01 gives 0.01 + 0.99 * 0.5 = 0.505 and an
        // entering one from 1 gives 0.5; the result never goes below 0.01.
        double progress = ArtsGeometry.smooth(age / 20);
        return (float) Math.max(0.01, morph.entering() ? morph.from() * (1 - progress) : morph.from() + (1 - morph.from()) * progress);
    }

    @SubscribeEvent
    public static void key(InputEvent.Key event) {
        // Ignore input with no challenge, no time left, or every key answered.
        if (challenge == null || challenge.remaining() == 0 || challenge.progress() >= challenge.keys().size())
            return;
        // Only fresh presses count, and none while a screen is open, so typing in chat or menus
        // never answers.
        if (event.getAction() != InputConstants.PRESS || Minecraft.getInstance().screen != null)
            return;
        // The order up, right, down, left matches the arrow names drawn in draw.
        int key = switch (event.getKey()) {
            case InputConstants.KEY_UP -> 0;
            case InputConstants.KEY_RIGHT -> 1;
            case InputConstants.KEY_DOWN -> 2;
            case InputConstants.KEY_LEFT -> 3;
            default -> -1;
        };
        // Local progress is not advanced here; it changes only when a new challenge packet
        // arrives.
        if (key >= 0)
            PacketDistributor.sendToServer(new NewEyePackets.Answer(challenge.session(), challenge.progress(), key));
    }

    @SubscribeEvent
    public static void layers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, ResourceLocation.fromNamespaceAndPath("arcana", "eye_change"),
                (g, d) -> draw(g));
    }

    private static void draw(GuiGraphics g) {
        if (challenge == null)
            return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null)
            return;
        // Ticks since receipt; remaining and escape shrink by this amount, clamped at 0.
        long age = now() - received;
        int remaining = (int) Math.max(0, challenge.remaining() - age);
        if (remaining == 0 && now() - ended > 10)
            return;
        int x = g.guiWidth() / 2 - 120;
        int y = g.guiHeight() - 115;
        // Opacity is 230 while time remains, then falls linearly over ten ticks after ended; 5
        // ticks after the end it is 115, and below 5 nothing is drawn.
        int opacity = remaining > 0 ? 230 : (int) Math.max(0, 230 * (1 - (now() - ended) / 10.0));
        if (opacity < 5)
            return;
        int alpha = (remaining > 0 ? 255 : opacity) << 24;
        // A 240 by 49 panel centred horizontally, 115 pixels above the bottom; if the layout hides
        // it nothing is drawn.
        try (HudLayout.Scope layout = HudLayout.at(g, HudElements.EYE_CHANGE_CHALLENGE, x, y, 240, 49)) {
            if (!layout.shown())
                return;
            g.fill(x, y, x + 240, y + 49, opacity << 24 | 0x12101D);
            g.drawCenteredString(mc.font, Component.translatable("arcana.hud.eye_change.title"), x + 120, y + 5, alpha | 0xE8D8FA);
            // Progress is shown one-based, so the first of four keys reads 1 of 4.
            Component progress = challenge.impossible()
                ? Component.translatable("arcana.hud.eye_change.impossible")
                : Component.translatable("arcana.hud.eye_change.progress", ArcanaText.num(challenge.progress() + 1), ArcanaText.num(challenge.keys().size()));
            g.drawString(mc.font, progress, x + 8, y + 18, alpha | 0xDBBAFF, false);
            if (!challenge.impossible() && challenge.progress() < challenge.keys().size()) {
                String[] arrows = {"up", "right", "down", "left"};
                g.drawString(mc.font, Component.translatable("arcana.hud.eye_change.arrow." + arrows[challenge.keys().get(challenge.progress())]), x + 182, y + 18, alpha | 0xFFFFFF, false);
            }
            int escape = (int) Math.max(0, challenge.escape() - age);
            g.drawString(mc.font, Component.translatable(escape > 0 ? "arcana.hud.eye_change.escape" : "arcana.hud.eye_change.escape_closed"), x + 8, y + 30, alpha | 0xFFCE86, false);
            g.fill(x + 8, y + 43, x + 232, y + 45, alpha | 0x30273F);
            // The bar is full at 140 ticks remaining; 70 remaining draws 112 of its 224 pixels.
            g.fill(x + 8, y + 43, x + 8 + (int) (224 * remaining / 140.0), y + 45, alpha | 0xAB72DF);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // ended is kept; with challenge null draw returns before using it.
        challenge = null;
        MORPHS.clear();
        dimension = null;
    }
}
