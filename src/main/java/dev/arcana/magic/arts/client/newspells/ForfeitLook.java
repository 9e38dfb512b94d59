/*
 * Draws a ring of fang-like marks around the caster or origin, then on parts 30 and 40 a crown of
 * five spindles above the target's body. Teeth appear one after another, each starting 0.65 of age
 * after the previous one. On parts 30 and 40 the spindle direction and pulsing depend on whether
 * the body is farther from the first point than the vector's x component.
 */
package dev.arcana.magic.arts.client.newspells;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class ForfeitLook implements ArtsLook {
  public int passes(ArtsFrame f) {
    return ArtsGeometry.mask(8, 4, 14, 17);
  }

  public void draw(int p, VertexConsumer v, Matrix4f m, ArtsFrame f) {
    double pr = f.presence;
    double age = SpellArt.exit(f);
    boolean drowned = f.part() == 40 || f.part() == 30;
    if (!drowned) {
      double r = f.charging() ? 1.0 : f.e.radius();
      Vec3 center = f.charging() ? f.caster : f.origin;
      // 12 + 4 per tier teeth, so tier 1 gives 16.
      int teeth = 12 + f.e.tier() * 4;
      // Passes 17 and 8 draw the band with the same per-tooth delay, so tooth 10 starts 6.5 later.
      if (p == 17 || p == 8) ArtsGeometry.runeBand(v, m, center.add(0, 0.18 * age, 0), SpellArt.UP,
          r, 0.28 * age, teeth, f.seed(), 0, 0.35, p == 17 ? 0xEF7791 : 0x6D2541, pr * 0.55,
          i -> ArtsGeometry.smooth((f.age - i * 0.65) / 10.0));
      if (p == 4 || p == 14) for (int i = 0; i < teeth; i++) {
        double ang = i * Math.PI * 2 / teeth;
        double grow = ArtsGeometry.smooth((f.age - i * 0.65) / 8.0) * age;
        var path = new ArrayList<Vec3>();
        for (int j = 0; j <= 8; j++) {
          // Each tooth spans 0.76 of its angular slot, leaving a gap before the next one.
          double a = ang + j / 8.0 * (Math.PI * 2 / teeth) * 0.76;
          // While charging the ring sits 0.06 above the centre; after release each point follows
          // the ground.
          var q = f.charging() ? center.add(Math.cos(a) * r, 0.06, Math.sin(a) * r)
              : SpellArt.groundAt(f, Math.cos(a) * r, Math.sin(a) * r);
          path.add(q);
        }
        SpellArt.line(v, m, path, 0.055 * grow, p == 4 ? 0x8C2B47 : 0xF28C9D, pr * 0.75, 0);
        // Index 4 is the middle of the 9 path points, where the inward fang grows.
        var q = path.get(4);
        var in = center.subtract(q).multiply(1, 0, 1).normalize();
        ArtsGeometry.spindle(v, m, q, q.add(in.scale(0.6 * grow)).add(0, 0.25 * grow, 0), 0.10 * grow,
            0.20, 4, ang, 0xC85471, pr * 0.75);
      }
      return;
    }
    var core = f.body.add(0, f.targetHeight + 0.22, 0);
    // Squared distance is compared with x squared, so x acts as a radius; with an empty point list
    // the result is never safe.
    boolean safe = !f.e.points().isEmpty() && f.world(f.body).distanceToSqr(f.e.points().get(0)) > f.e.vector().x * f.e.vector().x;
    // When safe, alpha jumps to 1.0 every 20 units of now and decays toward 0.4; otherwise it
    // stays at 0.35.
    double a = safe ? 0.4 + 0.6 * Math.exp(-(f.now % 20) * 0.3) : 0.35;
    if (p == 4 || p == 14) for (int i = 0; i < 5; i++) {
      double ang = i * Math.PI * 2 / 5.0;
      var q = core.add(Math.cos(ang) * 0.35 * age, 0, Math.sin(ang) * 0.35 * age);
      // Safe spindles run downward from 0.30 above to 0.30 below; the others run upward from -0.15
      // to 0.17.
      ArtsGeometry.spindle(v, m, q.add(0, safe ? 0.30 : -0.15, 0), q.add(0, safe ? -0.30 : 0.17, 0),
          0.07 * age, 0.5, 4, ang, p == 4 ? 0x791C39 : 0xF0738C, pr * a);
    }
  }
}
