/*
 * Renders the Magma Geyser on the client: while charging, the shared ArtsCharge passes draw it in
 * lava and dark tones, and afterwards frame() picks particle effects by part number. Part 0 is the
 * pillar (warning, then burst), part 1 the gravity-bent lava bomb and part 2 the splash, each
 * keyed by the effect's UUID plus a name.
 */
package dev.arcana.magic.arts.client.saint;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Magma Geyser — charge effect, a warning marker on the spot, the burst and
 * pillar, a thrown lava bomb with its trail, and the splash.
 */
public final class MagmaGeyserLook implements ArtsLook {

    private static final int LAVA = 0xFF8A30;
    private static final int DARK = 0x2A0E06;

    @Override
    public int passes(ArtsFrame frame) {
        // Mesh passes exist only during the charge; after it every visual comes from frame().
        return frame.charging() ? ArtsCharge.PASSES : 0;
    }

    @Override
    public void draw(int pass, VertexConsumer consumer, Matrix4f matrix, ArtsFrame frame) {
        if (frame.charging()) ArtsCharge.draw(pass, consumer, matrix, frame, LAVA, DARK);
    }

    @Override
    public void frame(ArtsFrame frame) {
        if (frame.charging()) return;
        UUID id = frame.e.id();
        switch (frame.part()) {
            case 0 -> { // pillar — warning until the delay in points[0].x passes, then burst
                if (frame.e.points().isEmpty()) return;
                // The warning delay is the first point's x, truncated: 12.7 gives 12, so the
                // warning follows until age 12.
                int warn = (int) frame.e.points().get(0).x;
                Vec3 at = frame.world(frame.origin);
                if (frame.age < warn) {
                    ArtsPhoton.follow(id, "warn", "arcana:saint_geyser_warn",
                            at, null, 1f, frame.presence);
                    return;
                }
                // Burst and shake are gated on the same "burst" key that once uses, so the shake
                // is added only alongside the first burst.
                if (!ArtsPhoton.played(id, "burst")) {
                    ArtsPhoton.once(id, "burst", "arcana:saint_geyser_burst", at, null, 1f);
                    ArtsShake.add(at, 1.4f, 18, 20);
                }
                // The pillar trail stops feeding once the effect is ending.
                if (!frame.ending) ArtsPhoton.trail(id, "pillar", "arcana:saint_geyser_pillar", at, null, 1f);
            }
            case 1 -> { // lava bomb — trail follows the gravity-bent heading (gravity in points[0].y)
                Vec3 at = frame.world(frame.flight());
                // Negative ages clamp to 0. With points[0].y = -0.04, g is 0.04 and age 9 lowers
                // the heading's y by 0.4; with no points the heading is just the vector.
                double t = Math.max(0, frame.age);
                double g = frame.e.points().isEmpty() ? 0 : -frame.e.points().get(0).y;
                Vec3 heading = frame.e.vector().add(0, -g * (t + 1), 0);
                ArtsPhoton.follow(id, "bomb", "arcana:saint_geyser_bomb", at, null, 1f, frame.presence);
                ArtsPhoton.trail(id, "trail", "arcana:saint_geyser_bomb_trail", at, ArtsPhoton.along(heading), 1f);
            }
            case 2 -> { // splash — one-shot effect, small shake
                if (ArtsPhoton.played(id, "splash")) return;
                Vec3 at = frame.world(frame.origin);
                ArtsPhoton.once(id, "splash", "arcana:saint_geyser_splash", at, null, 1f);
                ArtsShake.add(at, 0.5f, 10, 8);
            }
            default -> { }
        }
    }

    @Override
    public int fade() {
        return 12;
    }
}
