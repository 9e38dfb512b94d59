package dev.arcana.magic.eyes.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

import dev.arcana.magic.eyes.EyeLayouts;
import dev.arcana.magic.eyes.Eyes;
import dev.arcana.race.client.RaceClient;
import dev.arcana.util.GuardClient;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Paints the eyes on a player's face: the pixels of the layout, the glow
 * around them and the turning sigil of the kind, then records where the eye
 * centres ended up in the world.
 */
final class EyeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final float LIFT = 0.1F;
    /** Vampirism's eye colour. */
    static final int VAMPIRE = 0xE01828;
    /** Vampirism's deeper eye colour. */
    static final int VAMPIRE_DEEP = 0x5A0610;

    /** What one eye draws this frame. */
    private record Eye(Eyes.Kind kind, int color, int deep,
                       double lit, double shown, double seal, double age, long seed) {}

    EyeLayer(PlayerRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount,
                       float partialTick, float bob, float netYaw, float netPitch) {
        // Not in the first-person pass, not on invisible players and not while ghosting.
        if (FirstPersonMode.isFirstPersonPass() || player.isInvisible() || EyeWorld.ghosting()) {
            return;
        }
        EyeClient.Seen seen = EyeClient.LOOKS.get(player.getUUID());
        // The look must belong to this entity id as well as this UUID; a stale look left from an
        // earlier entity with the same player is skipped.
        if (seen == null || seen.look == null || seen.look.entityId() != player.getId()) {
            return;
        }

        EyeLayouts.Layout layout = EyeLayouts.get(seen.look.layout(), seen.look.spot());
        if (layout.none()) {
            return;
        }

        long now = Util.getMillis();
        // Either side may be null; with both null there is nothing to draw, not even glow.
        Eye[] drawn = {eye(seen, 0, now, player), eye(seen, 1, now, player)};
        if (drawn[0] == null && drawn[1] == null) {
            return;
        }
        // A one-eyed layout draws only the first side; when both eyes are
        // present the second one is blended into it.
        boolean blended = layout.single() && drawn[0] != null && drawn[1] != null;
        // Outside the hat only when the hat layer is shown.
        boolean outside = seen.look.outer() && getParentModel().hat.visible;

        GuardClient.draw("Demon Eyes (effects)", pose, () -> {
            pose.pushPose();
            try {
                getParentModel().head.translateAndRotate(pose);
                // Model units are sixteenths of a block, so after this scale one unit is one skin
                // pixel.
                pose.scale(1.0F / 16.0F, 1.0F / 16.0F, 1.0F / 16.0F);

                // The hat layer sits half a pixel out from the face and is 9/8 the size of the
                // head, so outside it the grid starts at -4.5 instead of -4 and each cell is 1.125
                // units wide.
                float frontOfFace = outside ? -4.6F : -4.1F;
                float pixel = outside ? 1.125F : 1.0F;
                float left = outside ? -4.5F : -4.0F;
                float top = outside ? -8.5F : -8.0F;
                PoseStack.Pose m = pose.last();

                // The solid pixels of both eyes.
                VertexConsumer solid = buffers.getBuffer(EyeDraw.paint(EyeDraw.PIXEL));
                for (int eye = 0; eye < 2; eye++) {
                    Eye drawnEye = drawn[eye];
                    // In a blended one-eyed layout the second eye's pixels are never drawn on
                    // their own; they only tint the first eye's pixels.
                    if (drawnEye == null || blended && eye == 1) {
                        continue;
                    }
                    for (EyeLayouts.Pixel bit : layout.eye(eye)) {
                        float x = left + bit.x() * pixel;
                        float y = top + bit.y() * pixel;
                        int colour = colour(drawnEye, bit.role());
                        // Roles 0 and 1 are nearly opaque, the rest at half.
                        double fill = bit.role() == 0 ? 0.95 : bit.role() == 1 ? 0.92 : 0.5;
                        double dim = drawnEye.shown;
                        if (blended) {
                            Eye other = drawn[1];
                            // Leans toward the more lit eye, capped so neither
                            // disappears from the blend.
                            double toward = Math.clamp(0.5 + 0.35 * (other.lit - drawnEye.lit), 0.15, 0.85);
                            colour = EyeDraw.mix(colour, colour(other, bit.role()), toward);
                            // The blend stays as visible as the more visible of the two eyes.
                            dim = Math.max(dim, other.shown);
                        }
                        EyeDraw.quad(solid, m, x, y, x + pixel, y + pixel, frontOfFace, 0, 0, 1, 1,
                                colour, fill * dim);
                    }
                }

                // The glow around each eye, breathing, and stronger while lit.
                VertexConsumer bloom = buffers.getBuffer(EyeDraw.glow(EyeDraw.ORB));
                for (int eye = 0; eye < 2; eye++) {
                    Eye drawnEye = drawn[eye];
                    if (drawnEye == null) {
                        continue;
                    }
                    float[] at = layout.centre(eye);
                    float cx = left + at[0] * pixel;
                    float cy = top + at[1] * pixel;
                    // Each eye breathes at its own rate and phase taken from its seed, so the two
                    // sides and different players are out of step.
                    double breath = 0.5 + 0.5 * Math.sin(drawnEye.age * (2.1 + EyeDraw.hash(drawnEye.seed, 1))
                            + EyeDraw.hash(drawnEye.seed, 2) * 6.0);

                    // At lit 0 the wash breathes between 0.16 and 0.26 of shown; at lit 1 it is a
                    // steady 0.5.
                    double wash = (0.16 + 0.10 * breath) * drawnEye.shown * (1 - drawnEye.lit)
                            + 0.5 * drawnEye.lit;
                    // Each glow layer sits a little further in front than the last, so the quads
                    // do not fight for depth.
                    EyeDraw.quad(bloom, m, cx - 1.7F, cy - 1.7F, cx + 1.7F, cy + 1.7F, frontOfFace - 0.05F, 0, 0, 1, 1,
                            drawnEye.color(), wash);
                    if (drawnEye.lit > 0.0) {
                        // Role 0 pixels get a white glow of their own.
                        for (EyeLayouts.Pixel bit : layout.eye(eye)) {
                            if (bit.role() == 0) {
                                float x = left + bit.x() * pixel;
                                float y = top + bit.y() * pixel;
                                EyeDraw.quad(bloom, m, x - 0.15F, y - 0.15F, x + pixel + 0.15F, y + pixel + 0.15F,
                                        frontOfFace - 0.08F, 0, 0, 1, 1, 0xFFFFFF, (0.35 + 0.25 * breath) * drawnEye.lit);
                            }
                        }
                        float radius = 2.8F + 0.5F * (float) breath;
                        EyeDraw.quad(bloom, m, cx - radius, cy - radius, cx + radius, cy + radius, frontOfFace - 0.1F, 0, 0, 1, 1,
                                drawnEye.color(), 0.42 * drawnEye.lit);
                        EyeDraw.quad(bloom, m, cx - 4.2F, cy - 4.2F, cx + 4.2F, cy + 4.2F, frontOfFace - 0.12F, 0, 0, 1, 1,
                                drawnEye.color(), 0.14 * drawnEye.lit);
                    }
                }

                // The kind's sigil, turning in front of the eye.
                for (int eye = 0; eye < 2; eye++) {
                    Eye drawnEye = drawn[eye];
                    if (drawnEye == null || drawnEye.seal <= 0.01 || drawnEye.kind == null) {
                        continue;
                    }
                    float[] at = layout.centre(eye);
                    float cx = left + at[0] * pixel;
                    float cy = top + at[1] * pixel;
                    VertexConsumer sigil = buffers.getBuffer(EyeDraw.glow(EyeDraw.sigil(drawnEye.kind.id())));
                    // The seed picks the spin direction and a speed between 0.9 and 1.5 turns'
                    // worth of radians a second.
                    int spin = EyeDraw.hash(drawnEye.seed, 3) < 0.5 ? -1 : 1;
                    double turn = spin * (0.9 + EyeDraw.hash(drawnEye.seed, 4) * 0.6);
                    double pulse = 1.0 + 0.05 * Math.sin(drawnEye.age * 3.3 + EyeDraw.hash(drawnEye.seed, 5) * 6.0);
                    float edge = (float) (2.7 * drawnEye.seal * pulse);
                    EyeDraw.turned(sigil, m, cx, cy, frontOfFace - 0.9F, edge, drawnEye.age * turn, drawnEye.color(), 0.9 * Math.min(1.0, drawnEye.seal));
                    // The inner sigil is 62% of the size, half-whitened, and turns the other way
                    // 1.7 times as fast.
                    EyeDraw.turned(sigil, m, cx, cy, frontOfFace - 0.95F, edge * 0.62F, -drawnEye.age * turn * 1.7 + 1.0,
                            EyeDraw.mix(drawnEye.color(), 0xFFFFFF, 0.5), 0.55 * Math.min(1.0, drawnEye.seal));

                    // A ring spreading out over the first half second.
                    if (drawnEye.lit > 0.0 && drawnEye.age < 0.5) {
                        VertexConsumer bloomRing = buffers.getBuffer(EyeDraw.glow(EyeDraw.RING));
                        // t runs 0 to 1 over half a second; the ring grows from 2 to 16 pixels
                        // while its alpha falls as (1 - t)².
                        double t = drawnEye.age / 0.5;
                        float spread = (float) (2.0 + 14.0 * EyeDraw.smooth(t));
                        EyeDraw.quad(bloomRing, m, cx - spread, cy - spread, cx + spread, cy + spread, frontOfFace - 1.2F, 0, 0, 1, 1,
                                EyeDraw.mix(drawnEye.color(), 0xFFFFFF, 0.4), 0.9 * (1.0 - t) * (1.0 - t));
                    }
                }

                // Recorded while the head pose is still pushed, so the eye centres match what was
                // drawn.
                record(seen, player, m, layout, left, top, pixel, frontOfFace);
                EyeClient.draws++;
            } finally {
                pose.popPose();
            }
        });
    }

    private static int colour(Eye eye, int role) {
        return switch (role) {
            // Role 0 whitens up to 40% when fully lit, role 1 brightens from the deep colour up to
            // 35%; other roles stay deep.
            case 0 -> EyeDraw.mix(eye.color(), 0xFFFFFF, 0.4 * eye.lit);
            case 1 -> EyeDraw.mix(eye.deep(), eye.color(), 0.35 * eye.lit);
            default -> eye.deep();
        };
    }

    /**
     * What one eye has to draw this frame, or null if nothing: an open eye,
     * one still fading after it closed, or, on an idle look, the resting eye.
     */
    private static Eye eye(EyeClient.Seen seen, int side, long now, AbstractClientPlayer owner) {
        Eyes.Kind held = Eyes.get(seen.look.eye(side));
        // The seed depends on the player and the side, so each eye gets stable random values
        // across frames.
        long seed = owner.getUUID().getLeastSignificantBits() * 31L + side * 7919L;
        // A side counts as open only while it holds a kind and has ticks left.
        int ticks = seen.remaining(side);

        if (held != null && ticks > 0) {
            double age = (now - seen.opened[side]) / 1000.0;
            // The light ramps in over 0.35 s and the sigil pops in with an overshoot over 0.45 s.
            double light = EyeDraw.smooth(age / 0.35);
            double seal = EyeDraw.backOut(age / 0.45);
            // The sigil shrinks over the last ten ticks.
            double later = ticks < 10 ? ticks / 10.0 : 1.0;
            return new Eye(held, held.color(), held.deep(), light, 1.0, seal * (0.6 + 0.4 * later), age, seed);
        }

        // A closed eye fades out over half a second.
        double shut = 1.0 - EyeDraw.smooth((now - seen.closed[side]) / 500.0);
        Eyes.Kind closing = Eyes.get(seen.closedEye[side]);
        // A closing eye is only shown if the side holds nothing now or still holds the same kind.
        if (shut > 0.0 && closing != null && (held == null || held == closing)) {
            double age = (now - seen.opened[side]) / 1000.0;
            // On an idle look the fading eye keeps its full brightness and only the light and
            // sigil fade.
            double bright = seen.look.idle() ? 1.0 : shut;
            return new Eye(closing, closing.color(), closing.deep(), shut, bright, shut * shut, age, seed);
        }
        if (!seen.look.idle()) {
            return null;
        }
        // No kind: the race's own eye colours, if it has any.
        if (held == null) {
            int[] kept = RaceClient.eyes(owner);
            if (kept == null) {
                return null;
            }
            // Age wraps every hour so the double stays small and the breathing stays smooth.
            return new Eye(null, kept[0], kept[1], 0.0, 1.0, 0.0, now % 3_600_000L / 1000.0, seed);
        }
        // Held but not running: unlit, with age kept moving so the glow still breathes.
        return new Eye(held, held.color(), held.deep(), 0.0, 1.0, 0.0, now % 3_600_000L / 1000.0, seed);
    }

    /**
     * Stores the world positions of the drawn eye centres in {@code seen},
     * unless one of them lands too far from the player's eye position.
     */
    private static void record(EyeClient.Seen seen, AbstractClientPlayer owner, PoseStack.Pose m, EyeLayouts.Layout layout,
                               float left, float top, float pixel, float frontOfFace) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.gameRenderer == null) {
            return;
        }
        var projectile = mc.gameRenderer.getMainCamera().getPosition();
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 eyePos = owner.getEyePosition(partial);
        for (int eye = 0; eye < 2; eye++) {
            float[] at = layout.centre(eye);
            Vector3f world = m.pose().transformPosition(
                    new Vector3f(left + at[0] * pixel, top + at[1] * pixel, frontOfFace - 0.5F));
            // The pose is relative to the camera.
            double mx = world.x + projectile.x;
            double my = world.y + projectile.y;
            double mz = world.z + projectile.z;

            // If either centre lands more than about 1.1 blocks from the eye position, recording
            // stops and the drawn time is left unchanged, so an odd pose does not leave stray
            // positions behind.
            if (eyePos.distanceToSqr(mx, my, mz) > 1.2) {
                return;
            }
            seen.eyes[eye] = new float[] {(float) mx, (float) my, (float) mz};
        }
        seen.drawnAt = Util.getMillis();
    }
}
