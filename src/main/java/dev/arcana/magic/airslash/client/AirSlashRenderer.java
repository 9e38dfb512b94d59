/*
 * Draws each slash as camera-relative crescent arcs with trailing echoes, rebuilt every frame.
 * render() derives the travel direction from the entity's motion, the arc's sideways axis from
 * AirSlash.edge and the roll, and size from halfWidth. It combines a spawn ramp, an end-of-life
 * fade and a near-camera fade into one opacity. It then either delegates to black() when the owner
 * has the anti-magic form, or layers glow, wake and core crescents. crescent() and wake() both
 * sample the arc at SEGMENTS + 1 points along t from -1 to 1, and tip() tapers opacity towards
 * both ends.
 */
package dev.arcana.magic.airslash.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.airslash.AirSlash;
import dev.arcana.magic.airslash.AirSlashBalance;
import dev.arcana.magic.airslash.AirSlashContent;
import dev.arcana.magic.antimagic.client.AntiMagicFormClient;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;

public final class AirSlashRenderer extends EntityRenderer<AirSlash> {

  public AirSlashRenderer(EntityRendererProvider.Context context) {
    super(context);
    // A shadow radius of zero suppresses the entity shadow for this effect.
    this.shadowRadius = 0.0F;
  }

  @Override
  public ResourceLocation getTextureLocation(AirSlash slash) {
    return ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/light_orb.png");
  }

  @Override
  public void render(
      AirSlash slash,
      float yaw,
      float partialTick,
      PoseStack pose,
      MultiBufferSource buffers,
      int light) {
    GuardClient.draw(
        AirSlashBalance.EFFECTS,
        pose,
        () -> {
          if (Guard.off(AirSlashBalance.EFFECTS)) {
            return;
          }
          var cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
          var position = slash.getPosition(partialTick);
          var motion = slash.getDeltaMovement();
          // A motionless slash has no direction to normalise, so nothing is drawn.
          if (motion.lengthSqr() < 1e-8) {
            return;
          }
          var direction = motion.normalize();
          var edge = AirSlash.edge(direction, slash.roll());
          var width = slash.halfWidth();
          // Bow depth and stroke thickness scale with width, with thickness floored at 0.05. Echo
          // spacing uses speed capped at 2.5, so echoes sit at most 1.125 apart.
          var arch = 0.07 * width;
          var body = Math.max(0.05, 0.075 * width);
          var echoStep = Math.min(motion.length(), 2.5) * 0.45;
          var age = slash.age() + partialTick;
          // Opacity ramps from 0 to full over the first 1.5 ticks of age.
          var birth = Math.min(1.0F, age / 1.5F);
          // Fades out over the last six ticks of the client lifetime.
          var death = Math.clamp((AirSlashBalance.CLIENT_LIFETIME - age) / 6.0F, 0.0F, 1.0F);
          // Opacity is zero within 0.9 of the camera and full from 3.1 away; at distance 2.0 it is
          // (2.0 - 0.9) / 2.2 = 0.5.
          var near = (float) Math.clamp((position.distanceTo(cam) - 0.9) / 2.2, 0.0, 1.0);
          var fade = birth * death * near;
          if (fade <= 0.01) {
            return;
          }

          pose.pushPose();
          // The entity pose starts at the slash. Translating by camera minus position moves the
          // origin to the camera, so the camera-relative points built from origin land in place.
          pose.translate(cam.x - position.x, cam.y - position.y, cam.z - position.z);
          var matrix = pose.last().pose();
          var origin = position.subtract(cam);
          // Both branches must pop the pose they pushed; the anti-magic path pops before its early
          // return.
          var void_ = AntiMagicFormClient.anti(slash.getOwner());
          if (void_) {
            black(buffers, matrix, origin, edge, direction, width, arch, body, echoStep, fade);
            pose.popPose();
            return;
          }

          // Outer glow, then glowing echoes trailing behind, oldest first.
          var ember = buffers.getBuffer(FireGeometry.Materials.GLOW);
          // A faint, very wide halo goes down first, six times the core thickness.
          crescent(ember, matrix, origin, edge, direction, width * 1.04, arch, body * 6.0, WAKE, fade * 0.12F);
          // Echoes run from oldest (image 2, furthest back and 16% narrower) to newest at the
          // slash itself, with opacity 0.10, 0.20 and 0.38.
          for (var image = 2; image >= 0; image--) {
            var span = width * (1.0 - 0.08 * image);
            var far = origin.subtract(direction.scale(echoStep * image));
            crescent(ember, matrix, far, edge, direction, span, arch, body * 3.2, GLOW,
                fade * (image == 0 ? 0.38F : image == 1 ? 0.20F : 0.10F));
          }

          var flame = buffers.getBuffer(FireGeometry.Materials.SHEET_ADD);
          // The trail lengthens with speed: 2.6 echo steps plus a tenth of the width.
          wake(flame, matrix, origin, edge, direction, width, arch,
              echoStep * 2.6 + 0.10 * width, WAKE, fade * 0.26F);

          // Core crescent with fading echoes behind it.
          for (var image = 2; image >= 0; image--) {
            var span = width * (1.0 - 0.08 * image);
            var far = origin.subtract(direction.scale(echoStep * image));
            // Only the front crescent uses the white CORE colour; the echoes behind it use WAKE.
            crescent(flame, matrix, far, edge, direction, span, arch, body,
                image == 0 ? CORE : WAKE,
                fade * (image == 0 ? 0.95F : image == 1 ? 0.35F : 0.15F));
          }
          pose.popPose();
        });
  }

  /**
   * Colours are 0x00RRGGBB with a zero alpha byte; opacity is always supplied separately as fade.
   */
  private static final int CORE = 0x00FFFFFF;
  private static final int GLOW = 0x00A8DCFF;
  private static final int WAKE = 0x00D8F0FF;
  /**
   * Each arc is 14 segments built from 15 sample points.
   */
  private static final int SEGMENTS = 14;

  // Anti-magic variant: black body with a red rim and glow.
  private static final int BLACK = 0x000A0507;
  private static final int RED = 0x00E0283A;
  private static final int DEEP = 0x005A0610;

  /**
   * Red glow echoes go into the GLOW buffer first, then the black wake and black echoes into
   * SHEET. The front is a slightly larger red crescent with a black crescent drawn over it, so red
   * remains only as a rim where the lower one is wider and thicker.
   */
  private static void black(
      MultiBufferSource buffers,
      Matrix4f matrix,
      Vec3 origin,
      Vec3 edge,
      Vec3 direction,
      double radius,
      double arch,
      double body,
      double echoStep,
      float fade) {
    var ember = buffers.getBuffer(FireGeometry.Materials.GLOW);
    for (var image = 1; image >= 0; image--) {
      var span = radius * (1.0 - 0.08 * image);
      var far = origin.subtract(direction.scale(echoStep * image));
      crescent(ember, matrix, far, edge, direction, span, arch, body * 3.4, RED,
          fade * (image == 0 ? 0.42F : 0.18F));
    }
    var ink = buffers.getBuffer(FireGeometry.Materials.SHEET);
    wake(ink, matrix, origin, edge, direction, radius, arch,
        echoStep * 2.6 + 0.10 * radius, BLACK, fade * 0.30F);
    for (var image = 2; image >= 1; image--) {
      var span = radius * (1.0 - 0.08 * image);
      var far = origin.subtract(direction.scale(echoStep * image));
      crescent(ink, matrix, far, edge, direction, span, arch, body * 1.2, BLACK,
          fade * (image == 1 ? 0.45F : 0.20F));
    }
    crescent(ink, matrix, origin, edge, direction, radius * 1.03, arch, body * 1.75, RED, fade * 0.95F);
    crescent(ink, matrix, origin, edge, direction, radius, arch, body * 1.2, BLACK, fade * 0.97F);
  }

  private static void crescent(
      VertexConsumer vertices,
      Matrix4f matrix,
      Vec3 origin,
      Vec3 edge,
      Vec3 direction,
      double radius,
      double arch,
      double thickness,
      int rgb,
      float fade) {
    // The first sample only seeds the previous values; each later sample draws one streak from the
    // previous point.
    Vec3 previous = null;
    double previousHalf = 0.0;
    var previousFade = 0.0F;
    for (var i = 0; i <= SEGMENTS; i++) {
      var t = -1.0 + 2.0 * i / SEGMENTS;
      // Thickness peaks at t = 0 and falls to 0.004 at the tips. At t = 0.5 it is thickness *
      // 0.75^0.35 ≈ 0.904 * thickness.
      var half = thickness * Math.pow(1.0 - t * t, 0.35) + 0.004;
      // Points spread sideways by t * radius and are pushed forward by (1 - t²) * arch, so the
      // middle leads the tips.
      var at = origin.add(edge.scale(t * radius)).add(direction.scale((1.0 - t * t) * arch));
      var alpha = fade * (float) tip(t);
      if (previous != null) {
        FireGeometry.streak(vertices, matrix, previous, at, previousHalf, half, rgb, previousFade, rgb, alpha);
      }
      previous = at;
      previousHalf = half;
      previousFade = alpha;
    }
  }

  // Translucent trailing sheet behind the crescent, fading towards its back edge.
  private static void wake(
      VertexConsumer vertices,
      Matrix4f matrix,
      Vec3 origin,
      Vec3 edge,
      Vec3 direction,
      double radius,
      double arch,
      double trail,
      int rgb,
      float fade) {
    // Nearly invisible or very short wakes are skipped.
    if (fade <= 0.004F || trail <= 0.01) {
      return;
    }
    Vec3[] previous = null;
    var previousFade = 0.0F;
    for (var i = 0; i <= SEGMENTS; i++) {
      var t = -1.0 + 2.0 * i / SEGMENTS;
      var front = 1.0 - t * t;
      var at = origin.add(edge.scale(t * radius)).add(direction.scale(front * arch));
      // The trail behind each point is 30% of trail at the tips and the full trail at the centre.
      var back = direction.scale(-trail * (0.30 + 0.70 * front));
      // Three rows per sample: the front edge, 30% back, and the full trail end.
      var rows = new Vec3[] {at, at.add(back.scale(0.30)), at.add(back)};
      var alpha = fade * (float) tip(t);
      if (previous != null) {
        // Each segment gives two bands of four vertices. Opacity falls from 1.0 at the front to
        // 0.30 in the middle row and 0 at the back, so the sheet fades out behind.
        for (var r = 0; r < 2; r++) {
          var hot = r == 0 ? 1.0F : 0.30F;
          var cold = r == 0 ? 0.30F : 0.0F;
          FireGeometry.vertex(vertices, matrix, previous[r], 0.5F, 0.5F, rgb, previousFade * hot);
          FireGeometry.vertex(vertices, matrix, previous[r + 1], 0.5F, 0.5F, rgb, previousFade * cold);
          FireGeometry.vertex(vertices, matrix, rows[r + 1], 0.5F, 0.5F, rgb, alpha * cold);
          FireGeometry.vertex(vertices, matrix, rows[r], 0.5F, 0.5F, rgb, alpha * hot);
        }
      }
      previous = rows;
      previousFade = alpha;
    }
  }

  private static double tip(double t) {
    // Smoothstep taper: full opacity for |t| ≤ 0.75, falling to zero at the tips. At t = 0.875, x
    // = 0.5 and the result is 0.5.
    var x = Math.clamp((1.0 - Math.abs(t)) / 0.25, 0.0, 1.0);
    return x * x * (3.0 - 2.0 * x);
  }

  @EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
  public static final class Registration {
    private Registration() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
      // This reads the static SLASH, so it relies on the entity-type registry event having filled
      // it.
      event.registerEntityRenderer(AirSlashContent.SLASH, AirSlashRenderer::new);
    }
  }
}
