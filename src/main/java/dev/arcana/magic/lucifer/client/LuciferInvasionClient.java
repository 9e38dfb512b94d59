package dev.arcana.magic.lucifer.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.lucifer.LuciferInvasion;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.util.GuardClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The omen's sky in Heaven. Between the warning and the strike the sky darkens toward red: fog colour
 * and light colour are pulled down by the same dread curve, and a fixed-radius dome is drawn after the
 * sky, from the top down to a little below the horizon.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class LuciferInvasionClient {

    private LuciferInvasionClient() {}

    /** The omen's envelope in ticks: rise, hold, fall. */
    private static final int RISE = 30;
    private static final int HOLD = 60;
    private static final int FALL = 110;

    private static final RenderType VEIL = FireGeometry.material("arcana_lucifer_omen", "meteor_mesh", false);

    /** client game time the omen arrived, or far in the past when there is none */
    private static long omen = Long.MIN_VALUE / 2;
    private static Vec3 fell = Vec3.ZERO;
    /** This frame's dread, set by {@link #sky}. */
    private static float frame;

    /**
     * Records the omen's arrival in client game time and the strike centred on its block. Ignored
     * while no level is loaded.
     */
    static void receive(LuciferInvasion.Omen o) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        omen = level.getGameTime();
        fell = new Vec3(o.x() + 0.5, o.y(), o.z() + 0.5);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> LuciferInvasion.clientReceiver(LuciferInvasionClient::receive));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resets the omen and the frame's dread on logout so a stale omen cannot carry into the
        // next world.
        omen = Long.MIN_VALUE / 2;
        frame = 0F;
    }

    private static boolean inHeaven() {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.dimension().equals(RealmTravel.HEAVEN);
    }

    private static float smooth(double t) {
        t = Math.clamp(t, 0, 1);
        return (float) (t * t * (3 - 2 * t));
    }

    /** The sky's dread this frame: rise, hold, fade. Zero outside Heaven or outside the envelope. */
    public static float dread(float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !inHeaven()) return 0F;
        // With the values below, dread rises over 30 ticks, holds at 1 for 60, then fades over
        // 110; at 180 ticks it is back to 0.
        double age = (double) level.getGameTime() + partial - omen;
        if (age < 0 || age > RISE + HOLD + FALL) return 0F;
        // The second smoothstep is clamped at 0 until age passes RISE + HOLD, so during the hold
        // the product is just the rise term.
        return smooth(age / RISE) * (1F - smooth((age - RISE - HOLD) / (double) FALL));
    }

    // ----- world curves: the same dread darkens the light, so terrain follows the sky -----

    /** How far the dread pulls down each light channel — strongest on green. */
    private static final float LIGHT_R = 0.16F, LIGHT_G = 0.46F, LIGHT_B = 0.42F;

    /** Darkens a light colour in place while the omen is up. */
    public static void light(Vector3f color, float partial) {
        float d = dread(partial);
        if (d <= 0F) return;
        // At full dread green keeps 54% and blue 58% but red keeps 84%, which is what shifts lit
        // terrain toward red.
        color.x *= 1F - LIGHT_R * d;
        color.y *= 1F - LIGHT_G * d;
        color.z *= 1F - LIGHT_B * d;
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor event) {
        float d = dread((float) event.getPartialTick()) * 0.7F;
        if (d <= 0F) return;
        // the red target is scaled by the fog's current brightness
        float bright = Math.min(1F, Math.max(event.getRed(), Math.max(event.getGreen(), event.getBlue())) / 0.7F);
        event.setRed(Mth.lerp(d, event.getRed(), 0.42F * bright));
        event.setGreen(Mth.lerp(d, event.getGreen(), 0.07F * bright));
        event.setBlue(Mth.lerp(d, event.getBlue(), 0.09F * bright));
    }

    // ----- the sky shell, drawn right after the sky -----

    /** Tints a colour toward the veil's red by this frame's strength. */
    public static int shade(int rgb) {
        // Reads the dread stored by sky this frame, so calls made before the AFTER_SKY stage see
        // the previous frame's value.
        return frame <= 0F ? rgb : FireGeometry.lerp(rgb, 0x6A2A30, frame * 0.7D);
    }

    @SubscribeEvent
    public static void sky(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        frame = dread(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        // Below this the dome would be practically invisible, so the draw and its state changes
        // are skipped.
        if (frame <= 0.004F) return;
        final float d = frame;
        GuardClient.draw("Lucifer (effects)", event.getPoseStack(), () -> veil(event, d));
    }

    private static void veil(RenderLevelStageEvent event, float d) {
        Minecraft mc = Minecraft.getInstance();
        Matrix4f pose = new Matrix4f(event.getModelViewMatrix());
        double t = (double) mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // horizontal bearing from the camera toward where the star fell
        Vec3 horizon = fell.subtract(event.getCamera().getPosition()).multiply(1, 0, 1);
        // Within one block horizontally the bearing is undefined, so toward is zero and no quad
        // gets the hot tint.
        Vec3 toward = horizon.lengthSqr() < 1 ? Vec3.ZERO : horizon.normalize();

        // shader colour and fog are overridden for the dome and restored afterwards
        float[] colour = RenderSystem.getShaderColor().clone();
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        try {
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            // Pushes fog far beyond the 50-block dome so world fog does not wash the dome out.
            RenderSystem.setShaderFogStart(512F);
            RenderSystem.setShaderFogEnd(1024F);
            VertexConsumer out = buffers.getBuffer(VEIL);
            // 10 rings by 36 segments, each ring 11° apart, reaching 110° from straight up, which
            // is 20° below the horizon.
            final int lat = 10, lon = 36;
            final double maxPitch = 110;
            final double dome = 50;
            for (int y = 0; y < lat; y++) {
                for (int x = 0; x < lon; x++) {
                    corner(out, pose, y, x, lat, lon, maxPitch, dome, t, d, toward);
                    // Corners are emitted in quad order y,x → y+1,x → y+1,x+1 → y,x+1; changing
                    // this order flips the winding.
                    corner(out, pose, y + 1, x, lat, lon, maxPitch, dome, t, d, toward);
                    corner(out, pose, y + 1, x + 1, lat, lon, maxPitch, dome, t, d, toward);
                    corner(out, pose, y, x + 1, lat, lon, maxPitch, dome, t, d, toward);
                }
            }
            buffers.endBatch(VEIL);
        } finally {
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.setShaderColor(colour[0], colour[1], colour[2], colour[3]);
        }
    }

    private static void corner(VertexConsumer out, Matrix4f pose, int y, int x, int lat, int lon,
                               double maxPitch, double dome, double t, float d, Vec3 toward) {
        // angle from straight up, down to maxPitch degrees
        double pitch = Math.toRadians(maxPitch) * y / lat;
        double yaw = Math.PI * 2 * x / lon;
        double height = Math.cos(pitch);
        double rim = Math.sin(pitch);
        double cx = rim * Math.cos(yaw);
        double cz = rim * Math.sin(yaw);

        // hotter low in the sky toward the strike, darker overhead and below the horizon
        double aim = Math.max(0D, cx * toward.x + cz * toward.z) * (1 - Math.max(0D, height));
        int radiant = FireGeometry.lerp(0x8E1C1C, 0xC8401E, aim * aim);
        int rgb = height > 0
                ? FireGeometry.lerp(radiant, 0x3C0710, Math.pow(height, 0.6D))
                : FireGeometry.lerp(radiant, 0x2A070C, Math.min(1D, -height * 4D));
        // slow folds: two out-of-phase sines drifting over time
        double folds = 0.86 + 0.14 * Math.sin(yaw * 3.0 + pitch * 2.3 + t * 0.02)
                * Math.sin(yaw * 2.0 - t * 0.013 + 1.7);
        // Alpha is d times 0.72 to 0.88 by height, times folds in 0.72 to 1.0, so the dome never
        // becomes fully opaque.
        double level = d * (height > 0 ? 0.72 + 0.16 * height : 0.7D) * folds;
        FireGeometry.vertex(out, pose, cx * dome, height * dome, cz * dome,
                (float) x / lon, (float) y / lat, rgb, (int) (Math.clamp(level, 0, 1) * 255));
    }
}
