/*
 * Draws a flame ball whose centre depends on the phase: the hand while charging, the origin on
 * impact (part 30), the flight position on part 20. Otherwise it orbits the body at
 * OrbitDonut.offset, using part - 10 as the index. Impact calls scatter falling embers and a
 * fading flash. Other calls draw a glow on pass 13, a shell on pass 3, and flame licks trailing
 * from the core.
 */
package dev.arcana.magic.arts.client.newspells;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.newspells.OrbitDonut;

import java.util.ArrayList;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Orbiting ember: a glowing core trailing flame licks, scattering embers on impact. */
final class EmberOrbitLook implements ArtsLook {
  public int passes(ArtsFrame f) {
    return ArtsGeometry.mask(3, 18, 13);
  }

  public void draw(int p, VertexConsumer v, Matrix4f m, ArtsFrame f) {
    boolean impact = f.part() == 30;
    double age = SpellArt.exit(f);
    double pr = f.presence;
    double k = SpellArt.life(f);
    var core = f.charging() ? SpellArt.hand(f) : impact ? f.origin : (f.part() == 20 ? f.flight()
        : (f.ending ? f.origin : f.body.add(OrbitDonut.offset(f.seed(), f.part() - 10, f.age))));
    // In flight the licks trail opposite the aim; otherwise they rise.
    var dir = f.part() == 20 ? SpellArt.direction(f).scale(-1) : SpellArt.UP;
    // While charging the radius grows from 0.2 to 0.4 over an age of 16, otherwise it is 0.42, and
    // both are scaled by the exit factor.
    double r = (f.charging() ? 0.2 + 0.2 * ArtsGeometry.smooth(f.age / 16.0) : 0.42) * age;
    if (impact) {
      if (p == 13) {
        ArtsGeometry.glow(v, m, f.rotation, core, 0.65 + k, 0xFFB95D, pr * Math.exp(-k * 12));
        return;
      }
      // 9 embers beyond distance 30, otherwise 17 + 3 per tier.
      int pcs = f.distance > 30 ? 9 : 17 + f.e.tier() * 3;
      for (int i = 0; i < pcs; i++) {
        double ph = ArtsGeometry.hash(f.seed(), i + 13);
        // Each ember completes at a life between 0.55 and 1.0 set by its phase; kk is clamped so
        // finished embers stay at 1.
        double kk = Math.clamp(k / (0.55 + ph * 0.45), 0, 1);
        var out = new Vec3(ArtsGeometry.hash(f.seed(), i + 61) - 0.5, 0.15 + ph,
            ArtsGeometry.hash(f.seed(), i + 81) - 0.5).normalize();
        // Drop is kk² · 1.4, so the fall speeds up and ends 1.4 below.
        var s = core.add(out.scale(f.e.radius() * ArtsGeometry.easeOut(kk))).add(0, -kk * kk * 1.4, 0);
        ArtsGeometry.spindle(v, m, s.subtract(out.scale(0.5 * (1 - kk))).add(0, 0.2 * kk, 0), s, 0.12 * (1 - kk), 0.30, 5, ph * 6.0, p == 3 ? ArtsGeometry.mix(0xFFA729, 0x43130B, kk) : 0xFFBD5A, pr * (1 - kk));
      }
      return;
    }
    if (p == 13) {
      ArtsGeometry.glow(v, m, f.rotation, core, r * 1.2, 0xFFB33F, pr * 0.30);
      return;
    }
    if (p == 3) ArtsGeometry.shell(v, m, core, r * 0.68, 10, 16, 0xFF8825, pr * 0.9, -f.now * 0.035, 2.0, f.now * 0.02, 1.0, 0, Math.PI, null);
    int rings = f.distance > 30 ? 3 : 5 + f.e.tier();
    var right = ArtsGeometry.perpendicular(dir);
    var up = dir.cross(right);
    for (int i = 0; i < rings; i++) {
      double ph = ArtsGeometry.hash(f.seed(), i + 112);
      // Each lick has its own period of 13 to 30 units of now, and prog is the fractional part of
      // t.
      double period = 13 + ph * 17;
      double t = ((f.now / period) + ph);
      double prog = t - Math.floor(t);
      double len = r * (1.2 + ph * 1.3) * (f.part() == 20 ? 2.4 : 1);
      ArrayList<Vec3> path = new ArrayList<>();
      double ang = ph * 6.28;
      for (int j = 0; j <= 13; j++) {
        double fr = j / 13.0;
        // Lick radius shrinks from 0.35r at the core to 0 at the tip.
        double rr = r * (0.35 + fr * 0.40) * (1 - fr);
        path.add(core.add(dir.scale(fr * len))
            .add(right.scale(Math.cos(ang + fr * 2.0 + ArtsGeometry.noise(t + fr, i) * 2.0) * rr))
            .add(up.scale(Math.sin(ang + fr * 3.0) * rr)).add(dir.scale(f.ending ? f.endAge * 0.025 : 0)));
      }
      double wave = 0.7 + 0.3 * Math.sin(prog * Math.PI);
      ArtsGeometry.tube(v, m, path, 9, fr -> r * (0.24 + ph * 0.12) * wave * Math.pow(Math.sin(fr * Math.PI), 0.7) * (1 - fr * 0.5),
          fr -> pr * (1 - fr) * (p == 3 ? 0.65 : 0.19), p == 3 ? (i % 2 == 0 ? 0xF05312 : 0xFFA125) : (i % 2 == 0 ? 0xFFA12F : 0xFFCE74), -t, 2);
    }
  }
}
