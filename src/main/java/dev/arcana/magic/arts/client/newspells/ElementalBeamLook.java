/*
 * Renders four beam variants chosen by the style code, and passes declares which pass ids each
 * style draws in. Each draw call rebuilds the beam from the frame. While charging the beam starts
 * at the hand and lengthens along the aim direction. After release it runs from the frame origin
 * along the spell's vector, scaled by the exit factor. Pass 13 only adds end glows and part 30
 * draws an impact spray. Any other call draws the style's body: twisting flame tubes, an ice core
 * with drifting flakes, re-rolled lightning, or a dark tube with curling strands.
 */
package dev.arcana.magic.arts.client.newspells;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Draws the elemental beam spells; {@code style} picks which element is shown. */
final class ElementalBeamLook implements ArtsLook {
  /**
   * 1202, 1203 and 1204 have their own branches; every other value falls through to the last
   * branch and default colors.
   */
  private final int style;

  ElementalBeamLook(int style) {
    this.style = style;
  }

  /**
   * draw tests p against these same ids, so a pass added here needs a matching branch in draw.
   */
  public int passes(ArtsFrame f) {
    return switch (style) {
      case 1202 -> ArtsGeometry.mask(3, 18, 13);
      case 1203 -> ArtsGeometry.mask(1, 0, 14, 13);
      case 1204 -> ArtsGeometry.mask(2, 14, 13);
      default -> ArtsGeometry.mask(0, 2, 14, 13);
    };
  }

  public void draw(int p, VertexConsumer v, Matrix4f m, ArtsFrame f) {
    boolean warm = f.charging();
    boolean hit = f.part() == 30;
    var a = warm ? SpellArt.hand(f) : f.origin;
    // While charging, the scale goes from 0.15 at age 0 to 0.80 once smooth(age / 8) reaches 1.
    var b = warm ? SpellArt.direction(f).scale(0.15 + ArtsGeometry.smooth(f.age / 8.0) * 0.65)
        : f.e.vector().scale(SpellArt.exit(f));
    var len = b.length();
    // A near-zero beam gives no usable direction for the side/up frame, so nothing is drawn.
    if (len < 0.01) return;
    var dir = b.normalize();
    var side = ArtsGeometry.perpendicular(dir);
    var up = dir.cross(side);
    // Beam radius is 0.16 while charging, otherwise the spell's radius, and both are scaled by the
    // exit factor.
    var R = (warm ? 0.16 : f.e.radius()) * SpellArt.exit(f);
    double pr = f.presence;
    int hot = switch (style) {
      case 1203 -> 0x95E1F1;
      case 1202 -> 0xFFA43A;
      case 1204 -> 0xACBFFF;
      default -> 0xA755DC;
    };
    // Pass 13 draws only glows: one at the start sized 0.22 + R, plus one at the tip after
    // release.
    if (p == 13) {
      ArtsGeometry.glow(v, m, f.rotation, a, 0.22 + R, hot, pr * 0.25);
      if (!warm) ArtsGeometry.glow(v, m, f.rotation, a.add(b), 0.28, hot, pr * 0.20);
      return;
    }
    if (hit) {
      var age = SpellArt.life(f);
      // Spark count is 9 + 2 per tier, so tier 2 gives 13. Each spark leans back by -0.5 along dir
      // at a hashed angle, and its reach (0.3 + ph) grows with easeOut of life while its width and
      // alpha fade by 1 - age.
      for (int i = 0; i < 9 + f.e.tier() * 2; i++) {
        double ph = ArtsGeometry.hash(f.seed(), i + 301);
        var dv = side.scale(Math.cos(ph * 6.28)).add(up.scale(Math.sin(ph * 6.28)))
            .add(dir.scale(-0.5)).normalize();
        var to = a.add(dv.scale((0.3 + ph) * ArtsGeometry.easeOut(age)));
        // Lightning draws jagged bolts and the other styles draw spindles, which are thicker for
        // 1203. Style 1205 takes a dark color on passes below 13.
        if (style == 1204) SpellArt.line(v, m,
            ArtsGeometry.bolt(a, to, f.seed() + i, 5, 0.12), 0.06 * 0.5 * (1 - age), hot, pr * (1 - age), 0);
        else ArtsGeometry.spindle(v, m, to.subtract(dv.scale(0.4 * (1 - age))), to, (style == 1203 ? 0.10 : 0.055) * (1 - age),
            0.35, 5, ph * 7.0, style == 1205 && p < 13 ? 0x180D24 : hot, pr * (1 - age));
      }
      return;
    }
    if (style == 1202) {
      // Flame strands that widen and twist along the beam.
      int strands = f.distance > 32 ? 3 : 6 + f.e.tier() * 2;
      for (int i = 0; i < strands; i++) {
        double ph = ArtsGeometry.hash(f.seed(), 13 + i);
        // Each strand gets its own speed, 0.13 to 0.21, from its phase, and subtracting clock
        // inside noise scrolls the wobble along the beam.
        double clock = f.now * (0.13 + ph * 0.08);
        double ang = ph * 6.28;
        var path = new ArrayList<Vec3>();
        for (int j = 0; j <= 28; j++) {
          double u = j / 28.0;
          // Spread grows from R at the start to 2.6R at the tip (u = 1).
          double spread = R * (1.0 + 1.6 * u);
          path.add(a.add(b.scale(u))
              .add(side.scale(Math.cos(ang + ArtsGeometry.noise(u * 4.0 - clock, i) * 1.7) * spread * 0.5))
              .add(up.scale(Math.sin(ang + ArtsGeometry.noise(u * 3.0 - clock, i + 75) * 1.2) * spread * 0.5)));
        }
        ArtsGeometry.tube(v, m, path, 9, t -> R * (0.25 + ph * 0.4) * (0.6 + t) * (1.0 - 0.45 * t),
            t -> pr * (0.85 - 0.4 * t) * (p == 3 ? 0.6 : 0.2),
            p == 3 ? ArtsGeometry.mix(0xEC4510, 0xFFB93C, ph) : ArtsGeometry.mix(0xFF8622, 0xFFE1A1, ph),
            -clock, len / 2);
      }
    } else if (style == 1203) {
      // Pass 14 draws a thin bright core of width 0.35R, and pass 0 a faint sheath widening from
      // 1.4R to 1.9R.
      if (p == 14) SpellArt.line(v, m, List.of(a, a.add(b.scale(0.5)), a.add(b)), R * 0.35, 0xD8FCFF, pr,
          -f.now * 0.3);
      if (p == 0) ArtsGeometry.tube(v, m, List.of(a, a.add(b.scale(0.5)), a.add(b)), 9,
          t -> R * (1.4 + 0.5 * t), t -> pr * 0.20, 0x9FD5DD, -f.now * 0.12, len / 3);
      if (p == 1) {
        // 4 flakes while charging, 12 beyond distance 30, otherwise 24 + 5 per tier.
        int flakes = warm ? 4 : f.distance > 30 ? 12 : 24 + f.e.tier() * 5;
        for (int i = 0; i < flakes; i++) {
          double ph = ArtsGeometry.hash(f.seed(), i + 65);
          // Position along the beam loops from 0 to 1, offset by phase so flakes spread out; alpha
          // sin(t·π) fades them at both ends.
          double t = ((f.now * (0.024 + ph * 0.010)) + ph) % 1.0;
          double ang = ph * 28.0;
          double rr = R * (0.7 + ph * 0.7);
          var q = a.add(b.scale(t)).add(side.scale(Math.cos(ang) * rr)).add(up.scale(Math.sin(ang) * rr));
          ArtsGeometry.spindle(v, m, q.subtract(dir.scale(0.18 + ph * 0.3)),
              q.add(dir.scale(0.30 + ph * 0.55)), R * (0.4 + ph * 0.4), 0.25, 5, ang,
              ArtsGeometry.shade(i % 2 == 0 ? 0x6EAABF : 0xD3F4FB, f.world(q)),
              pr * Math.sin(t * Math.PI));
        }
      }
    } else if (style == 1204) {
      // burst steps once per 4 units of now, which re-seeds rnd so the bolt shape re-rolls. flash
      // starts each burst at 1.0 and decays toward 0.5.
      int burst = (int) Math.floor(f.now / 4.0);
      int rnd = f.seed() + burst * 97;
      double flash = 0.5 + 0.5 * Math.exp(-(f.now % 4.0));
      // Segments are twice the truncated length with a floor of 8, so a length of 6.7 gives 12.
      var bolt = ArtsGeometry.bolt(a, a.add(b), rnd, Math.max(8, (int) len * 2), 0.18 + f.e.tier() * 0.06);
      SpellArt.line(v, m, bolt, p == 14 ? 0.055 : 0.14, p == 14 ? 0xE8F0FF : 0x576EA9, pr * flash, 0);
      // 5 + 3 per tier branch bolts start between 12% and 92% of the way along the beam.
      for (int i = 0; i < 5 + f.e.tier() * 3; i++) {
        double ph = ArtsGeometry.hash(rnd, i + 70);
        var q = a.add(b.scale(0.12 + ph * 0.8));
        var to = q.add(dir.scale(0.5 + ph)).add(side.scale((ArtsGeometry.hash(rnd, i + 90) - 0.5) * 2))
            .add(up.scale((ph - 0.5) * 2));
        SpellArt.line(v, m, ArtsGeometry.bolt(q, to, rnd + i * 17, 5, 0.20), 0.025, hot, pr * flash * 0.65, 0);
      }
    } else {
      // Passes 2 and 0 draw a dark tube, wide and faint on pass 0. Alpha is scaled by
      // smooth((distance of the point from the coordinate origin - 1.5) / 1.4).
      if (p == 2 || p == 0) ArtsGeometry.tube(v, m, List.of(a, a.add(b.scale(0.5)), a.add(b)), 8,
          t -> R * (p == 0 ? 1.5 : 0.8) * (0.7 + 0.3 * Math.sin(t * Math.PI)),
          t -> pr * (p == 0 ? 0.16 : 0.85) * ArtsGeometry.smooth((a.add(b.scale(t)).length() - 1.5) / 1.4), 0x100A18, f.now * 0.055, len / 4);
      for (int i = 0; i < 8 + f.e.tier() * 4; i++) {
        double ph = ArtsGeometry.hash(f.seed(), i + 105);
        // time counts down from 1 to 0, so the strands travel back toward the start.
        double time = 1.0 - ((f.now * (0.012 + ph * 0.009)) + ph) % 1.0;
        double ang = ph * 25;
        var q = a.add(b.scale(time));
        var to = q.add(dir.scale(-0.6)).add(side.scale(Math.cos(ang) * R * 2.7)).add(up.scale(Math.sin(ang) * R * 2.7));
        SpellArt.line(v, m, ArtsGeometry.curve(List.of(q.add(dir.scale(0.6)), to, q.subtract(dir.scale(0.5))), 10),
            (p == 14 ? 0.018 : 0.065), p == 14 ? hot : 0x231332, pr * Math.sin(time * Math.PI) * ArtsGeometry.smooth((q.length() - 2.0) / 1.5), f.now * 0.08);
      }
    }
  }
}
