/*
 * Builds and emits client-side quads for lifted ground. One part is a mesh of block faces made
 * from a voxel payload and textured with block-atlas sprites. The other part is a set of
 * untextured translucent effects: fracture lines, support rings, impact shockwaves and dust,
 * launch pulses and slipstream arcs. build turns a payload into an immutable Face list once, and
 * draw can then replay that list into a buffer with any matrix and light value. Each effect method
 * takes an age and derives its size, offsets and alpha from it, so callers animate an effect by
 * passing a rising age. Every quad is written as four vertices, either through face and vertex or
 * through textureVertex.
 */
package dev.arcana.magic.liftground.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.arcana.magic.liftground.LiftGroundPackets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class LiftGroundGeometry {
   /**
    * Cutout entity render type over the block atlas with no back-face culling, matching the atlas
    * sprite UVs that draw and debris write.
    */
   static final RenderType BLOCKS = RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS);
   /**
    * Assigned in the static initializer below; it is meant for the untextured effect quads, whose
    * vertices all carry UV 0,0.
    */
   static final RenderType DUST;

   private LiftGroundGeometry() {
   }

   /**
    * Emits a quad for each voxel side whose neighbour is absent from the payload, so shared inner
    * sides disappear. For example, voxels at (0,0,0) and (1,0,0) lose their EAST and WEST sides
    * respectively. Each exposed side then yields one Face per sampled material layer.
    */
   static List<Face> build(LiftGroundPackets.Chunk payload) {
      // The occupied set is filled completely before any face is built, so the neighbour test sees
      // every voxel whatever the payload order. Duplicate voxels collapse here but still produce
      // faces in the second loop.
      var occupied = new HashSet<BlockPos>();
      for (var voxel : payload.voxels())
         occupied.add(new BlockPos(voxel.x(), voxel.y(), voxel.z()));
      var faces = new ArrayList<Face>();
      for (var voxel : payload.voxels()) {
         var position = new BlockPos(voxel.x(), voxel.y(), voxel.z());
         for (var direction : Direction.values()) {
            if (occupied.contains(position.relative(direction)))
               continue;
            // The voxel coordinates are the cube centre with half-size 0.5, so the cube spans
            // x-0.5 to x+0.5 in payload-local space.
            var corners = corners(new Vec3(voxel.x(), voxel.y(), voxel.z()), 0.5D, direction);
            int layer = 0;
            // Tint is sampled at the payload source offset by the voxel position, while the
            // geometry itself stays local.
            for (var material : LiftGroundMaterial.sample(voxel.blockState(), direction,
                  payload.source().offset(position))) {
               // Each further layer is pushed 0.001 outward along the normal so stacked layers
               // never share a depth: layer 0 sits at 0 and layer 2 at 0.002.
               var offset = new Vec3(direction.getStepX(), direction.getStepY(), direction.getStepZ())
                     .scale(layer++ * 0.001D);
               faces.add(new Face(corners[0].add(offset), corners[1].add(offset), corners[2].add(offset),
                     corners[3].add(offset), direction, material));
            }
         }
      }
      // Returns an unmodifiable list, so the result can be kept and redrawn without being altered.
      return List.copyOf(faces);
   }

   /**
    * Maps the whole sprite onto each face, with a getting (U0,V1) and c getting (U1,V0). Colour is
    * the material tint scaled by the side shade, so white on NORTH becomes 0xD6D6D6 (255 × 0.84
    * truncated to 214). skyLight is written unchanged as the packed light.
    */
   static void draw(VertexConsumer buffer, Matrix4f matrix, List<Face> faces, int skyLight) {
      for (var face : faces) {
         var material = face.material();
         var sprite = material.sprite();
         int color = tint(material.color(), shade(face.normal()));
         textureVertex(buffer, matrix, face.a(), sprite.getU0(), sprite.getV1(), color, face.normal(), skyLight);
         textureVertex(buffer, matrix, face.b(), sprite.getU1(), sprite.getV1(), color, face.normal(), skyLight);
         textureVertex(buffer, matrix, face.c(), sprite.getU1(), sprite.getV0(), color, face.normal(), skyLight);
         textureVertex(buffer, matrix, face.d(), sprite.getU0(), sprite.getV0(), color, face.normal(), skyLight);
      }
   }

   /**
    * Draws a full cube with all six sides in one material. size is passed as the half-extent, so
    * the cube edge is 2 × size.
    */
   static void debris(VertexConsumer buffer, Matrix4f matrix, Vec3 center, double size,
         LiftGroundMaterial.Sample material, int skyLight) {
      for (var direction : Direction.values()) {
         var corners = corners(center, size, direction);
         var sprite = material.sprite();
         int color = tint(material.color(), shade(direction));
         textureVertex(buffer, matrix, corners[0], sprite.getU0(), sprite.getV1(), color, direction, skyLight);
         textureVertex(buffer, matrix, corners[1], sprite.getU1(), sprite.getV1(), color, direction, skyLight);
         textureVertex(buffer, matrix, corners[2], sprite.getU1(), sprite.getV0(), color, direction, skyLight);
         textureVertex(buffer, matrix, corners[3], sprite.getU0(), sprite.getV0(), color, direction, skyLight);
      }
   }

   /**
    * Returns the four corners of one cube side in counter-clockwise order seen from outside. For
    * the four vertical sides, corners 0 and 1 are the lower edge, so the V1 that draw and debris
    * assign to them puts the bottom of the sprite at the bottom.
    */
   private static Vec3[] corners(Vec3 center, double half, Direction direction) {
      double x = center.x;
      double y = center.y;
      double z = center.z;
      return switch (direction) {
         case DOWN -> new Vec3[] { new Vec3(x - half, y - half, z - half), new Vec3(x + half, y - half, z - half),
               new Vec3(x + half, y - half, z + half), new Vec3(x - half, y - half, z + half) };
         case UP -> new Vec3[] { new Vec3(x - half, y + half, z + half), new Vec3(x + half, y + half, z + half),
               new Vec3(x + half, y + half, z - half), new Vec3(x - half, y + half, z - half) };
         case NORTH -> new Vec3[] { new Vec3(x + half, y - half, z - half), new Vec3(x - half, y - half, z - half),
               new Vec3(x - half, y + half, z - half), new Vec3(x + half, y + half, z - half) };
         case SOUTH -> new Vec3[] { new Vec3(x - half, y - half, z + half), new Vec3(x + half, y - half, z + half),
               new Vec3(x + half, y + half, z + half), new Vec3(x - half, y + half, z + half) };
         case WEST -> new Vec3[] { new Vec3(x - half, y - half, z - half), new Vec3(x - half, y - half, z + half),
               new Vec3(x - half, y + half, z + half), new Vec3(x - half, y + half, z - half) };
         case EAST -> new Vec3[] { new Vec3(x + half, y - half, z + half), new Vec3(x + half, y - half, z - half),
               new Vec3(x + half, y + half, z - half), new Vec3(x + half, y + half, z + half) };
      };
   }

   /**
    * Draws nine rays, each a chain of three segments reaching out to 0.75, 1.05 and 1.35 times the
    * reach. Widths narrow from 0.028 to 0.018 and each step rises 0.004. The jitter comes from sin
    * of the ray and segment indexes, so the pattern is the same every frame. layer rotates the
    * pattern by 0.9 radians per step.
    */
   static void fracture(VertexConsumer buffer, Matrix4f matrix, Vec3 center, double radius, double age, int layer) {
      // Linear fade that reaches zero at age 42, for example 0.5 at age 21. The lines are drawn at
      // 80% of this value.
      float alpha = (float) Math.clamp(1.0D - age / 42.0D, 0.0D, 1.0D);
      if (alpha <= 0.0F)
         return;
      // Reach grows from 0.7 × radius at age 0 to 1.05 × radius at age 10 and then holds; age 5
      // gives 0.875 × radius.
      double reach = radius * (0.7D + 0.35D * Math.min(1.0D, age / 10.0D));
      for (int ray = 0; ray < 9; ray++) {
         double angle = (ray * Math.PI * 2.0D) / 9.0D + layer * 0.9D;
         var previous = center.add(Math.cos(angle) * reach * 0.62D, 0.0D, Math.sin(angle) * reach * 0.62D);
         for (int segment = 0; segment < 3; segment++) {
            double fork = angle + Math.sin(ray * 17 + segment * 3) * 0.22D;
            var next = center.add(Math.cos(fork) * reach * (0.75D + segment * 0.3D), 0.004D * segment,
                  Math.sin(fork) * reach * (0.75D + segment * 0.3D));
            line(buffer, matrix, previous, next, 0.018D + (2 - segment) * 0.005D, 0xC8BD79, alpha * 0.8F);
            previous = next;
         }
      }
   }

   /**
    * Two rings at 0.92 and 0.77 of the radius turn in opposite directions at 0.012 radians per age
    * unit. Each ring is 32 arcs of π/16, and skipping every eighth arc leaves four gaps. Six posts
    * 0.14 tall at 0.93 of the radius turn with the outer ring.
    */
   static void support(VertexConsumer buffer, Matrix4f matrix, Vec3 center, double radius, double age, float alpha) {
      double turn = age * 0.012D;
      for (int ring = 0; ring < 2; ring++) {
         for (int i = 0; i < 32; i++) {
            if (i % 8 == 7)
               continue;
            double start = i * Math.PI / 16.0D + turn * (ring == 0 ? 1 : -1);
            double end = start + Math.PI / 16.0D;
            double ringRadius = radius * (ring == 0 ? 0.92D : 0.77D);
            line(buffer, matrix, center.add(Math.cos(start) * ringRadius, ring * 0.05D, Math.sin(start) * ringRadius),
                  center.add(Math.cos(end) * ringRadius, ring * 0.05D, Math.sin(end) * ringRadius), 0.014D,
                  ring == 0 ? 0xCAC58B : 0x8F9975, alpha);
         }
      }
      for (int i = 0; i < 6; i++) {
         double angle = i * Math.PI / 3.0D + turn;
         var foot = center.add(Math.cos(angle) * radius * 0.93D, 0.0D, Math.sin(angle) * radius * 0.93D);
         var cap = center.add(Math.cos(angle) * radius * 0.93D, 0.14D, Math.sin(angle) * radius * 0.93D);
         // A vertical post has no horizontal cross product, so line falls back to widening it
         // along x.
         line(buffer, matrix, foot, cap, 0.027D, 0xE2D7A0, alpha);
      }
   }

   /**
    * Lasts 26 age units, with alpha = (1 − progress)^1.6; age 13 gives about 0.33, and drawing
    * stops once alpha falls below 0.01. kind 0 shrinks the spread to 0.7 and uses 12 puffs instead
    * of 20. seed rotates the curtain and the puffs.
    */
   static void impact(VertexConsumer buffer, Matrix4f matrix, Vec3 center, double radius, double age, int seed,
         int kind) {
      double life = 26.0D;
      double progress = Math.clamp(age / life, 0.0D, 1.0D);
      // Cubic ease-out over the first 14 age units, used to grow the curtain.
      double burst = 1.0D - Math.pow(1.0D - Math.min(1.0D, age / 14.0D), 3.0D);
      float alpha = (float) Math.pow(1.0D - progress, 1.6D);
      if (alpha < 0.01D)
         return;
      double strength = kind == 0 ? 0.7D : 1.0D;

      // Three delayed pressure rings spreading along the ground.
      for (int ring = 0; ring < 3; ring++) {
         // Rings start 1.6 age units apart and each lives for 14 units.
         double delay = age - ring * 1.6D;
         if (delay < 0.0D || delay > 14.0D)
            continue;
         double local = delay / 14.0D;
         double eased = 1.0D - Math.pow(1.0D - local, 3.0D);
         // At the end of its life, ring 0 reaches radius × (0.65 + 4.8) × strength = 5.45 × radius
         // when strength is 1.
         double outer = radius * (0.65D + eased * (4.8D - ring * 0.55D)) * strength;
         double thickness = radius * (0.075D + 0.13D * (1.0D - local));
         float waveAlpha = (float) ((1.0D - local) * (ring == 0 ? 0.68D : 0.35D));
         pressure(buffer, matrix, center.add(0.0D, 0.055D + ring * 0.045D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D),
               outer, thickness, ring == 0 ? 0xE4D4AE : 0xB5A27F, waveAlpha, false);
      }

      // Two jagged rings with a raised outer edge, forming a debris curtain.
      for (int ring = 0; ring < 2; ring++) {
         double outer = (0.45D + burst * (3.9D + ring * 0.6D)) * radius * strength;
         double thickness = (0.22D + 0.24D * (1.0D - progress)) * radius;
         // Height follows a sine over the first 11 age units: it peaks at 1.02 × radius at age 5.5
         // and settles back to 0.12 × radius from age 11 on.
         double curtainHeight = (0.12D + Math.sin(Math.min(1.0D, age / 11.0D) * Math.PI) * 0.90D) * radius
               * (ring == 0 ? 1.0D : 0.65D);
         for (int segment = 0; segment < 28; segment++) {
            // 28 arcs of π/14 make one full circle; the low byte of seed shifts the starting
            // angle.
            double start = (segment + (seed & 0xFF) * 0.13D) * Math.PI / 14.0D;
            double end = start + Math.PI / 14.0D;
            double jaggedOuter = outer * (1.0D + 0.10D * Math.sin(segment * 14.12D + seed));
            // Clamped at 0.01 so the inner edge stays on the same side of the centre even when the
            // thickness exceeds the outer radius.
            double jaggedInner = Math.max(0.01D, jaggedOuter - thickness);
            var innerA = center.add(Math.cos(start) * jaggedInner, 0.04D, Math.sin(start) * jaggedInner);
            var innerB = center.add(Math.cos(end) * jaggedInner, 0.04D, Math.sin(end) * jaggedInner);
            var outerA = center.add(Math.cos(start) * jaggedOuter,
                  0.04D + curtainHeight * (0.70D + 0.30D * Math.sin(segment)), Math.sin(start) * jaggedOuter);
            var outerB = center.add(Math.cos(end) * jaggedOuter,
                  0.04D + curtainHeight * (0.70D + 0.30D * Math.sin(segment + 1)), Math.sin(end) * jaggedOuter);
            // The first quad is the sloped wall from the ground up to the raised edge. The second
            // drops from that edge back to near ground level at jaggedOuter + thickness.
            face(buffer, matrix, innerA, outerA, outerB, innerB, 0x6C5D45, alpha * (ring == 0 ? 0.52F : 0.32F));
            face(buffer, matrix, outerA,
                  center.add(Math.cos(start) * (jaggedOuter + thickness), 0.01D, Math.sin(start) * (jaggedOuter + thickness)),
                  center.add(Math.cos(end) * (jaggedOuter + thickness), 0.01D, Math.sin(end) * (jaggedOuter + thickness)),
                  outerB, 0xA39170, alpha * 0.34F);
         }
      }

      // Dust puffs rolling outward close to the ground.
      int particles = kind == 0 ? 12 : 20;
      for (int i = 0; i < particles; i++) {
         // Successive puffs are spread by a fixed angle step, and seed shifts them all together.
         double angle = i * 2.399963D + (seed & 0x3FF) * 0.017D;
         // Puffs start in four waves spaced 1.1 age units apart.
         double delay = (i % 4) * 1.1D;
         double local = age - delay;
         if (local < 0.0D)
            continue;
         // Outward motion approaches 1 exponentially; at local age 10 it is about 0.78.
         double motion = 1.0D - Math.exp(-local * 0.15D);
         double reach = radius * (0.65D + motion * (1.8D + (i % 5) * 0.38D)) * strength;
         double puffSize = radius * (0.28D + (i % 3) * 0.085D) * (0.35D + 0.65D * Math.min(1.0D, local / 5.0D));
         var puffCenter = center.add(Math.cos(angle) * reach, 0.025D, Math.sin(angle) * reach);
         // Puff height is capped at 3.2 however large the radius.
         double footprint = Math.min(3.2D, puffSize * (0.9D + (i % 4) * 0.28D));
         puff(buffer, matrix, puffCenter, puffSize, footprint, angle + local * 0.025D, 0x887453,
               alpha * (kind == 0 ? 0.32F : 0.44F));
      }
   }

   /**
    * Draws up to three rings perpendicular to direction, starting 1.4 age units apart and each
    * living 9 units. Each ring grows from 0.8 to 2.9 × radius and trails backward along direction.
    * direction is not normalized, so its length scales the trail; vectors with squared length
    * below 0.5 draw nothing.
    */
   static void launch(VertexConsumer buffer, Matrix4f matrix, Vec3 center, Vec3 direction, double radius, double age) {
      if (direction.lengthSqr() < 0.5D)
         return;
      for (int pulse = 0; pulse < 3; pulse++) {
         double delay = age - pulse * 1.4D;
         if (delay < 0.0D || delay > 9.0D)
            continue;
         double local = delay / 9.0D;
         double eased = 1.0D - Math.pow(1.0D - local, 3.0D);
         double ringRadius = radius * (0.80D + eased * 2.10D);
         var ringCenter = center.subtract(direction.scale((delay * 0.30D) + pulse * 0.32D));
         pressure(buffer, matrix, ringCenter, direction, ringRadius, radius * (0.055D + 0.060D * (1.0D - local)),
               pulse == 0 ? 0xE2DACC : 0xB9B09D, (float) ((1.0D - local) * (pulse == 0 ? 0.64D : 0.30D)), false);
      }
   }

   /**
    * Nothing is drawn below speed 0.5. Alpha rises with speed up to its 0.38 cap, which is reached
    * at speed 2.3 ((2.3 − 0.4) / 5). Three dashed arcs sit behind the centre; gaps between them
    * widen with speed, and each further arc is wider, thicker and 20% fainter.
    */
   static void slipstream(VertexConsumer buffer, Matrix4f matrix, Vec3 center, Vec3 velocity, double radius, double age) {
      double speed = velocity.length();
      if (speed < 0.5D)
         return;
      var direction = velocity.scale(1.0D / speed);
      float alpha = (float) Math.clamp((speed - 0.40D) / 5.0D, 0.0D, 0.38D);
      for (int i = 0; i < 3; i++) {
         var arcCenter = center.subtract(direction.scale(radius * 0.50D + i * (0.70D + speed * 0.32D)));
         pressure(buffer, matrix, arcCenter, direction, radius * (0.88D + i * 0.14D),
               0.025D + i * 0.008D, 0xE6DFCE, alpha * (1.0F - i * 0.20F), true);
      }
   }

   /**
    * Builds a ring of 40 quads, each spanning π/20, in the plane perpendicular to direction. The
    * inner radius is clamped at zero. When partial is set, segments 7–9 of every 10 are skipped,
    * leaving four gaps.
    */
   private static void pressure(VertexConsumer buffer, Matrix4f matrix, Vec3 center, Vec3 direction, double radius,
         double thickness, int color, float alpha, boolean partial) {
      var side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
      // A near-vertical direction gives almost no cross product with up, so x becomes the side
      // axis instead.
      if (side.lengthSqr() < 0.01D)
         side = new Vec3(1.0D, 0.0D, 0.0D);
      else
         side = side.normalize();
      // For direction (0,1,0), side (1,0,0) gives up (0,0,-1), which keeps the impact rings flat
      // on the ground.
      var up = direction.cross(side).normalize();
      for (int i = 0; i < 40; i++) {
         if (partial && i % 10 >= 7)
            continue;
         double angleA = i * Math.PI / 20.0D;
         double angleB = (i + 1) * Math.PI / 20.0D;
         var a = side.scale(Math.cos(angleA)).add(up.scale(Math.sin(angleA)));
         var b = side.scale(Math.cos(angleB)).add(up.scale(Math.sin(angleB)));
         face(buffer, matrix, center.add(a.scale(Math.max(0.0D, radius - thickness))),
               center.add(a.scale(radius + thickness)), center.add(b.scale(radius + thickness)),
               center.add(b.scale(Math.max(0.0D, radius - thickness))), color, alpha);
      }
   }

   /**
    * Eight-sided dome. The lower band widens from 0.73 × size at the ground to full size at 0.43
    * of the height, the upper band narrows to 0.45 × size at 0.87 of the height, and a cap closes
    * it at the apex. The lower band is darkened by 0.76 and the cap brightened by 1.2.
    */
   private static void puff(VertexConsumer buffer, Matrix4f matrix, Vec3 center, double size, double height,
         double angle, int color, float alpha) {
      for (int side = 0; side < 8; side++) {
         double a = side * Math.PI / 4.0D + angle;
         double b = (side + 1) * Math.PI / 4.0D + angle;
         var low0 = center.add(Math.cos(a) * size * 0.73D, 0.0D, Math.sin(a) * size * 0.73D);
         var low1 = center.add(Math.cos(b) * size * 0.73D, 0.0D, Math.sin(b) * size * 0.73D);
         var mid0 = center.add(Math.cos(a) * size, height * 0.43D, Math.sin(a) * size);
         var mid1 = center.add(Math.cos(b) * size, height * 0.43D, Math.sin(b) * size);
         var top0 = center.add(Math.cos(a) * size * 0.45D, height * 0.87D, Math.sin(a) * size * 0.45D);
         var top1 = center.add(Math.cos(b) * size * 0.45D, height * 0.87D, Math.sin(b) * size * 0.45D);
         face(buffer, matrix, low0, mid0, mid1, low1, tint(color, 0.76D), alpha);
         face(buffer, matrix, mid0, top0, top1, mid1, color, alpha * 0.8F);
         // The apex vertex is repeated, so each cap quad collapses to a triangle.
         face(buffer, matrix, top0, center.add(0.0D, height, 0.0D), center.add(0.0D, height, 0.0D), top1,
               tint(color, 1.20D), alpha * 0.60F);
      }
   }

   /**
    * Flat ribbon of width 2 × thickness, offset sideways perpendicular to the segment in the
    * horizontal plane.
    */
   static void line(VertexConsumer buffer, Matrix4f matrix, Vec3 a, Vec3 b, double thickness, int color, float alpha) {
      var forward = b.subtract(a).normalize();
      var side = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
      if (side.lengthSqr() < 0.01D)
         side = new Vec3(1.0D, 0.0D, 0.0D);
      else
         side = side.normalize();
      side = side.scale(thickness);
      face(buffer, matrix, a.subtract(side), a.add(side), b.add(side), b.subtract(side), color, alpha);
   }

   /**
    * Writes the four corners in the given order, so callers must pass them around the quad rather
    * than crosswise.
    */
   static void face(VertexConsumer buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha) {
      vertex(buffer, matrix, a, color, alpha);
      vertex(buffer, matrix, b, color, alpha);
      vertex(buffer, matrix, c, color, alpha);
      vertex(buffer, matrix, d, color, alpha);
   }

   /**
    * Converts alpha from 0–1 to 0–255 and clamps it. Every effect vertex has UV 0,0, full-bright
    * light 0xF000F0 and an up normal, whatever its orientation.
    */
   private static void vertex(VertexConsumer buffer, Matrix4f matrix, Vec3 position, int color, float alpha) {
      buffer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
            .setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF,
                  Math.clamp((int) (alpha * 255.0F), 0, 255))
            .setUv(0.0F, 0.0F)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(0xF000F0)
            .setNormal(0.0F, 1.0F, 0.0F);
   }

   /**
    * Opaque alpha, sprite UVs, caller-supplied light and the true side normal.
    */
   private static void textureVertex(VertexConsumer buffer, Matrix4f matrix, Vec3 position, float u, float v, int color,
         Direction normal, int skyLight) {
      buffer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
            .setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, 255)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(skyLight)
            .setNormal(normal.getStepX(), normal.getStepY(), normal.getStepZ());
   }

   /**
    * Fixed brightness per side, brightest on top and darkest underneath.
    */
   private static double shade(Direction normal) {
      return switch (normal) {
         case UP -> 1.0D;
         case DOWN -> 0.62D;
         case NORTH, SOUTH -> 0.84D;
         case EAST, WEST -> 0.74D;
      };
   }

   /**
    * Scales each RGB channel and clamps it to 255, so a factor of 1.2 saturates bright channels.
    * Bits above 0xFFFFFF are dropped.
    */
   private static int tint(int color, double factor) {
      int red = Math.clamp((int) (((color >> 16) & 0xFF) * factor), 0, 255);
      int green = Math.clamp((int) (((color >> 8) & 0xFF) * factor), 0, 255);
      int blue = Math.clamp((int) ((color & 0xFF) * factor), 0, 255);
      return (red << 16) | (green << 8) | blue;
   }

   static {
      // Quad-mode entity format with an 8192 buffer size. The colour-only write mask keeps these
      // translucent effects from writing depth.
      DUST = RenderType.create("arcana_lift_ground_mesh", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
            8192, false, true, RenderType.CompositeState.builder()
                  .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                  .setTextureState(new RenderStateShard.TextureStateShard(
                        ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/lift_ground_white.png"),
                        false, false))
                  .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                  .setCullState(RenderStateShard.NO_CULL)
                  .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                  .setOverlayState(RenderStateShard.OVERLAY)
                  .createCompositeState(false));
   }

   /**
    * Corners are in the order produced by corners, including the layer offset; normal drives both
    * shading and the vertex normal.
    */
   record Face(Vec3 a, Vec3 b, Vec3 c, Vec3 d, Direction normal, LiftGroundMaterial.Sample material) {
   }
}
