/*
 * Keeps the client's copy of every time-stop field the server announces, keyed by owner, and
 * drives all local effects from it: the frozen-entity and stopped-block tests handed to TimeStop
 * at setup, the local player's input lock, the open, close and tick sounds, the desaturation
 * strength, the HUD timer and the world overlay. Each packet stamps its field with the current
 * clock. Remaining time is the packet's count minus the ticks since then, so fields count down
 * locally between packets. The tick handler advances the clock, drops expired fields and
 * re-applies the input lock, while level changes and logout empty the map so fields never carry
 * into another world.
 */
package dev.arcana.magic.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.magic.timestop.TimeStopPacket;
import dev.arcana.util.GuardClient;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Every active field, the local locks and effects, and cleanup. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class TimeStopClient {
    /**
     * Received is the clock value when the packet arrived, and the packet's remaining count is
     * measured from that moment.
     */
    private record Field(TimeStopPacket packet, long received) {}

    /**
     * Holds one field per owner, so a new packet from the same owner replaces the old one;
     * insertion order sets drawing order.
     */
    private static final Map<UUID, Field> FIELDS = new LinkedHashMap<>();

    /**
     * Advances once per unpaused client tick, so field timers and the tick sound halt while the
     * game is paused.
     */
    private static long clock;
    /**
     * Clock value at which the next tick sound may play.
     */
    private static long nextTick;
    /**
     * Level the stored fields belong to; a different client level empties them.
     */
    private static Level level;
    private static float strength;
    /**
     * Non-null while the local player's input is locked; compared by identity, so a new player
     * object takes a fresh snapshot of rotation and slot.
     */
    private static LocalPlayer lockedPlayer;
    private static float lockedYaw;
    private static float lockedPitch;
    private static int lockedSlot;

    private TimeStopClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        // Registration runs through enqueueWork, handing the frozen and area tests to TimeStop and
        // routing incoming packets to receive.
        e.enqueueWork(() -> {
            TimeStop.client(TimeStopClient::frozen, TimeStopClient::area);
            TimeStopPacket.receiver(TimeStopClient::receive);
        });
    }

    private static void receive(TimeStopPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Packets for another dimension, or arriving while no level is loaded, are dropped.
        if (mc.level == null || !packet.dimension().equals(mc.level.dimension().location())) return;
        if (level != mc.level) { FIELDS.clear(); level = mc.level; }

        // A remaining count of zero closes the owner's field; the close sound plays only if a
        // field was actually removed and the player is near it.
        if (packet.remaining() == 0) {
            if (FIELDS.remove(packet.owner()) != null && near(packet)) sound("time_stop_close", 0.85f, 0.65f);
            updateInputLock();
            return;
        }
        // Only a newly seen owner plays the open sound, and setting nextTick to the current clock
        // lets the first tick sound play on the next tick; packets from a known owner just restamp
        // the field.
        if (!FIELDS.containsKey(packet.owner()) && near(packet)) {
            sound("time_stop_open", 0.7f, 0.8f);
            nextTick = clock;
        }
        FIELDS.put(packet.owner(), new Field(packet, clock));
        updateInputLock();
    }

    /**
     * Near means within radius plus 16 blocks of the centre, compared squared: a radius of 8 gives
     * a 24 block limit, so the squared distance must be under 576.
     */
    private static boolean near(TimeStopPacket field) {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && p.position().distanceToSqr(field.center())
                < Math.pow(field.radius() + 16.0, 2.0);
    }

    /**
     * Example: a packet saying 100 ticks that is received at clock 40 has 70 left at clock 70, and
     * reaches zero at clock 140.
     */
    private static double remaining(Field field) {
        return field.packet.remaining() - (clock - field.received);
    }

    /**
     * Removed, spectating or dead entities never count as frozen, and an owner is never frozen by
     * its own field, though another owner's field can still freeze it.
     */
    public static boolean frozen(Entity entity) {
        if (entity == null || entity.isRemoved() || entity.isSpectator()
                || entity instanceof LivingEntity living && !living.isAlive()) return false;
        for (Field field : FIELDS.values()) {
            if (!field.packet.owner().equals(entity.getUUID())
                    && inside(field, entity.level(), entity.position())) return true;
        }
        return false;
    }

    /** Whether the local player is frozen, so its input is locked. */
    public static boolean inputLocked() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && frozen(minecraft.player);
    }

    /**
     * Releases every held key and resets toggle keys, so nothing stays pressed while locked or
     * after the lock ends.
     */
    private static void clearInput() {
        KeyMapping.releaseAll();
        KeyMapping.resetToggleKeys();
    }

    private static void updateInputLock() {
        Minecraft minecraft = Minecraft.getInstance();
        // When the lock ends, the keys are cleared once more and the first mouse move is ignored,
        // so motion gathered during the lock does not jerk the camera.
        if (!inputLocked()) {
            if (lockedPlayer != null) {
                clearInput();
                lockedPlayer = null;
                minecraft.mouseHandler.setIgnoreFirstMove();
            }
            return;
        }
        LocalPlayer player = minecraft.player;
        // The snapshot is taken once per locked player: rotation and hotbar slot are stored, item
        // use stops, and any open screen except the pause menu is closed.
        if (lockedPlayer != player) {
            lockedPlayer = player;
            lockedYaw = player.getYRot();
            lockedPitch = player.getXRot();
            lockedSlot = player.getInventory().selected;
            player.stopUsingItem();
            if (minecraft.screen != null && !(minecraft.screen instanceof PauseScreen)) minecraft.setScreen(null);
        }
        // These values are reapplied on every call because input can change them between calls;
        // setting the previous rotations as well keeps frame interpolation from swinging between
        // the old and locked angles.
        clearInput();
        player.setYRot(lockedYaw);
        player.setXRot(lockedPitch);
        player.yRotO = lockedYaw;
        player.xRotO = lockedPitch;
        player.getInventory().selected = lockedSlot;
        Input input = player.input;
        input.forwardImpulse = 0;
        input.leftImpulse = 0;
        input.up = input.down = input.left = input.right = input.jumping = input.shiftKeyDown = false;
    }

    private static boolean inside(Field field, Level world, Vec3 position) {
        // Requires time left, the same dimension, and a squared distance to the centre no greater
        // than the squared radius, so a position on the edge counts as inside.
        return world != null && remaining(field) > 0 && field.packet.dimension().equals(world.dimension().location())
                && position.distanceToSqr(field.packet.center()) <= field.packet.radius() * field.packet.radius();
    }

    /** Whether a rendered position is inside a stopped area. */
    private static boolean area(Level world, BlockPos position) {
        for (Field field : FIELDS.values()) {
            if (inside(field, world, position.getCenter())) return true;
        }
        return false;
    }

    /**
     * Returns the field holding the local player with the most time left, or null; it drives both
     * the HUD timer and the screen strength.
     */
    private static Field viewed() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player == null ? null : FIELDS.values().stream()
                .filter(field -> inside(field, minecraft.level, minecraft.player.position()))
                .max(Comparator.comparingDouble(TimeStopClient::remaining))
                .orElse(null);
    }

    /**
     * Highest priority runs this ahead of other listeners of the event, so level changes and the
     * input lock are handled first.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(ClientTickEvent.Pre e) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != level) {
            FIELDS.clear();
            level = minecraft.level;
            strength = 0;
        }
        // While paused the clock stays still, so only the lock is refreshed.
        if (minecraft.isPaused()) {
            updateInputLock();
            return;
        }
        clock++;
        // Fields whose time has run out locally are removed here, with a close sound if the player
        // is near.
        FIELDS.entrySet().removeIf(entry -> {
            if (remaining(entry.getValue()) > 0) return false;
            if (near(entry.getValue().packet)) sound("time_stop_close", 0.85f, 0.65f);
            return true;
        });
        updateInputLock();

        Field viewed = viewed();
        // Eases strength 23% of the way toward 1 inside a field, or toward 0 outside, each tick:
        // starting from 0 it reads 0.23, then about 0.407.
        strength += ((viewed == null ? 0f : 1f) - strength) * 0.23f;
        if (viewed != null && clock >= nextTick) {
            // Tick sounds start high and fast and slow down over 45 ticks: at age 0 the pitch is
            // 1.8 with 3 ticks to the next; at age 22.5 it is 1.2 with a gap of 11 after
            // truncating 11.5; from age 45 on it is 0.6 with a gap of 20.
            double age = viewed.packet.duration() - remaining(viewed);
            float pitch = (float) (1.8 - 1.2 * Math.min(1, age / 45));
            sound("time_stop_tick", pitch, 0.45f);
            nextTick = clock + (long) (3 + 17 * Math.min(1, age / 45));
        }
    }

    /**
     * Plays an arcana sound by id as a UI sound instead of one placed in the world.
     */
    private static void sound(String id, float pitch, float volume) {
        SoundEvent event = BuiltInRegistries.SOUND_EVENT.get(
                ResourceLocation.fromNamespaceAndPath("arcana", id));
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, pitch, volume));
    }

    /**
     * Values under 0.005 read as exactly 0 so the fading tail ends; clock() converts ticks to
     * seconds at 20 ticks per second.
     */
    public static float strength() { return strength < 0.005 ? 0f : strength; }
    public static float clock() { return clock / 20f; }

    @SubscribeEvent
    public static void input(MovementInputUpdateEvent e) {
        // Zeroes movement for a frozen entity when its input is updated, alongside the zeroing
        // done in updateInputLock.
        if (!frozen(e.getEntity())) return;
        Input i = e.getInput();
        i.forwardImpulse = 0;
        i.leftImpulse = 0;
        i.shiftKeyDown = false;
        i.jumping = false;
        i.right = false;
        i.left = false;
        i.down = false;
        i.up = false;
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post e) {
        Field field = viewed();
        if (field == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.options.hideGui) return;
        // The owner sees the held message and everyone else the stopped one; remaining ticks are
        // shown as seconds to one decimal, so 50 ticks gives 2.5.
        MutableComponent text = Component.translatable(
                field.packet.owner().equals(minecraft.player.getUUID())
                        ? "arcana.hud.time_stop.held" : "arcana.hud.time_stop.stopped",
                String.format(Locale.ROOT, "%.1f", remaining(field) / 20));
        int width = minecraft.font.width(text);
        // The text is centred horizontally, 65 scaled pixels above the bottom, and its backing box
        // pads 5 pixels on each side and 3 above.
        int x = (minecraft.getWindow().getGuiScaledWidth() - width) / 2;
        int y = minecraft.getWindow().getGuiScaledHeight() - 65;
        try (var scope = HudLayout.at(e.getGuiGraphics(), HudElements.TIME_STOP_TIMER,
                x - 5, y - 3, width + 10, 14f)) {
            // HudLayout decides whether the element is shown, and try-with-resources closes the
            // scope on every path.
            if (!scope.shown()) return;
            e.getGuiGraphics().fill(x - 5, y - 3, x + width + 5, y + 11, 0xA5141420);
            e.getGuiGraphics().drawString(minecraft.font, text, x, y, 0xE7D2A3);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // Draws after particles and skips entirely when no field is held, with GuardClient
        // wrapping the drawing under a label.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || FIELDS.isEmpty()) return;
        GuardClient.draw("Time Stop (effects)", e.getPoseStack(), () -> {
            Minecraft minecraft = Minecraft.getInstance();
            Vec3 camera = e.getCamera().getPosition();
            Matrix4f matrix = e.getPoseStack().last().pose();
            ArcanaWorldEffects effects = ArcanaWorldEffects.INSTANCE;
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            for (Field field : FIELDS.values()) {
                double left = remaining(field);
                double age = field.packet.duration() - left;
                // Fade rises over the first 8 ticks and falls over the last 12: age 4 gives 0.5, 6
                // ticks left gives 0.5, and mid-life it caps at 1.
                double fade = Math.min(1, Math.min(age / 8, left / 12));
                // Positions are made relative to the camera before being drawn with the pose
                // matrix.
                Vec3 at = field.packet.center().subtract(camera);
                double r = field.packet.radius();
                // A field whose time has run out but has not yet been removed by tick is skipped.
                if (left <= 0) continue;

                // A faint ring at full radius sits just above the centre; for the first 22 ticks a
                // second ring's size argument grows from 0 to the radius while its alpha falls
                // from 200 to 0.
                VertexConsumer ring = buffers.getBuffer(effects.material("ring"));
                ArcanaWorldEffects.flat(ring, matrix, at.x, at.y + 0.065, at.z, r, 0.12, 0xD8CCB7, (int) (95 * fade));
                if (age < 22) {
                    ArcanaWorldEffects.flat(ring, matrix, at.x, at.y + 0.12, at.z,
                            r * age / 22, -age * 0.02, 0xC56BEB, (int) (200 * (1 - age / 22)));
                }
                // The dial is 34% of the radius but at most 6 blocks, and its hands turn 0.06
                // radians per tick until age 28, then hold at 1.68 radians.
                double size = Math.min(r * 0.34, 6);
                double turn = Math.min(age, 28) * 0.06;
                VertexConsumer v = buffers.getBuffer(RenderType.lightning());
                // Twelve marks, one every 30 degrees, each running from 80% of the dial size out
                // to its rim.
                for (int i = 0; i < 12; i++) {
                    double angle = i * Math.PI / 6;
                    line(v, matrix, at, Math.cos(angle) * size * 0.80, Math.sin(angle) * size * 0.80,
                            Math.cos(angle) * size, Math.sin(angle) * size,
                            0.045 * size, (int) (160 * fade));
                }
                // Two hands start at the centre: a shorter, thicker one at the turn angle and a
                // longer, thinner one 1.4 radians ahead.
                line(v, matrix, at, 0, 0, Math.cos(turn) * size * 0.64, Math.sin(turn) * size * 0.64,
                        size * 0.055, (int) (185 * fade));
                line(v, matrix, at, 0, 0, Math.cos(turn + 1.4) * size * 0.88, Math.sin(turn + 1.4) * size * 0.88,
                        size * 0.035, (int) (185 * fade));
            }
        });
    }

    /**
     * Draws a flat quad along the segment from (x0, z0) to (x1, z1), widened by width on each side
     * along the unit perpendicular, at a fixed height just above the field centre.
     */
    private static void line(VertexConsumer v, Matrix4f m, Vec3 at, double x0, double z0, double x1, double z1,
                             double width, int alpha) {
        double length = Math.hypot(x1 - x0, z1 - z0);
        double px = -(z1 - z0) / length * width;
        double pz = (x1 - x0) / length * width;
        for (double[] p : new double[][]{{x0 + px, z0 + pz}, {x1 + px, z1 + pz}, {x1 - px, z1 - pz}, {x0 - px, z0 - pz}}) {
            v.addVertex(m, (float) (at.x + p[0]), (float) (at.y + 0.09), (float) (at.z + p[1]))
                    .setColor(230, 204, 150, alpha);
        }
    }

    /** Visual-effect state for debugging. */
    public static Map<String, Object> debug() {
        // Frozen is computed now, while inputLocked reflects the last lock refresh, so the two can
        // differ between refreshes.
        return Map.of(
                "fields", FIELDS.size(),
                "desaturation", strength(),
                "shader", TimeStopPost.active(),
                "frozen", inputLocked(),
                "inputLocked", lockedPlayer != null,
                "selectedSlot", Minecraft.getInstance().player == null
                        ? -1 : Minecraft.getInstance().player.getInventory().selected);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        // With the map emptied, inputLocked reports false, so the update call releases any active
        // lock.
        FIELDS.clear();
        level = null;
        strength = 0;
        updateInputLock();
    }
}
