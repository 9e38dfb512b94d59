/*
 * Draws a golden ring around a centre chosen by phase: the hand while charging, the flight
 * position as a shot, the origin on impact, otherwise the middle of the target's body. The ring is
 * built as 97 points around the spell's normal and drawn as one tube. Around a target it spirals
 * up the body and tightens as life advances. Shots add trailing curves, and impacts replace the
 * ring with expanding arcs and a flash.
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

/** A ring that spirals around the target, flies with trails as a shot and bursts into arcs on impact. */
final class GalacticDonutLook implements ArtsLook {
  public int passes(ArtsFrame f) {
    return ArtsGeometry.mask(4, 14, 13);
  }

  public void draw(int p, VertexConsumer v, Matrix4f m, ArtsFrame f) {
    boolean shot = f.part() == 20;
    boolean hit = f.part() == 30;
    double k = SpellArt.life(f);
    double pr = f.presence;
    double age = SpellArt.exit(f);
    var c = f.charging() ? SpellArt.hand(f) : shot ? f.flight() : hit ? f.origin
        : f.body.add(0, f.targetHeight * 0.52, 0);
    var n = shot || f.charging() ? SpellArt.direction(f) : SpellArt.UP;
    // Ring radius is 0.7 while charging or flying, otherwise the spell's radius, scaled by exit.
    double r = (shot || f.charging() ? 0.7 : f.e.radius()) * age;
    if (p == 13) {
      // Pass 13 glows only on impact, fading by exp(-12k).
      if (hit) ArtsGeometry.glow(v, m, f.rotation, c, 0.80, 0xFFE3A1, pr * Math.exp(-k * 12));
      return;
    }
    if (hit) {
      // 7 + 2 per tier arcs, each tilted up by its phase. Each arc centre moves out along its axis
      // by k while its radius eases out and its width fades.
      for (int i = 0; i < 7 + f.e.tier() * 2; i++) {
        double ph = ArtsGeometry.hash(f.seed(), i);
        double ang = ph * 6.28;
        var axis = new Vec3(Math.cos(ang), 0.4 + ph, Math.sin(ang)).normalize();
        SpellArt.line(v, m, SpellArt.arc(c.add(axis.scale(k)), axis, r * ArtsGeometry.easeOut(k), ang,
            0.6 + ph, 13), 0.075 * (1 - k), 0xFFC74B, pr * (1 - k), -k);
      }
      return;
    }
    // Around a target the ring shrinks to 0.45 of its radius as life reaches 1.
    double collapse = shot || f.charging() ? 1 : 1 - 0.55 * ArtsGeometry.smooth(k);
    // While charging, the swept angle grows with smooth(age / 16), so the loop extends from
    // nothing to a full circle.
    double vow = f.charging() ? ArtsGeometry.smooth(f.age / 16.0) : 1;
    var side = ArtsGeometry.perpendicular(n);
    var up = n.cross(side);
    var path = new ArrayList<Vec3>();
    for (int i = 0; i <= 96; i++) {
      double u = i / 96.0;
      // Around a target the ring winds a little over two turns and rises along the body.
      double a = u * (shot || f.charging() ? Math.PI * 2 : 14.451326206513047) * vow;
      // Height spreads the path from -0.425 to +0.425 of the target height and flattens as life
      // advances.
      double height = shot || f.charging() ? 0
          : (u - 0.5) * f.targetHeight * 0.85 * (1 - ArtsGeometry.smooth(k));
      path.add(c.add(side.scale(Math.cos(a) * r * collapse)).add(up.scale(Math.sin(a) * r * collapse))
          .add(n.scale(height)));
    }
    ArtsGeometry.tube(v, m, path, 8, fr -> (p == 4 ? 0.105 : 0.04) * age,
        fr -> pr, p == 4 ? 0xD48D25 : 0xFFE49C, -f.now * 0.07, 5);
    if (shot) {
      // 2 + tier trails start at hashed points on the ring and curve 1.8 back along the normal,
      // with the middle point swaying.
      for (int i = 0; i < 2 + f.e.tier(); i++) {
        double off = ArtsGeometry.hash(f.seed(), i + 50) * 6.28;
        var start = c.add(side.scale(Math.cos(off) * r)).add(up.scale(Math.sin(off) * r));
        SpellArt.line(v, m, ArtsGeometry.curve(List.of(start,
            start.subtract(n.scale(0.7)).add(up.scale(0.2 * Math.sin(f.now * 0.13 + off))),
            start.subtract(n.scale(1.8))), 16), 0.040 * age, 0xFBD177, pr * 0.7, -f.now * 0.08);
      }
    }
  }
}
