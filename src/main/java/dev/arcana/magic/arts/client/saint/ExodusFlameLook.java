/*
 * Shows a sun held in front of the caster, then an orb in flight, a blast and a lingering core,
 * with the charge-up drawn through ArtsCharge. Part 0 holds the caster's pose and places the sun
 * from the caster's eye and view direction, or at the origin when there is no owner. Part 1 plays
 * the throw pose once and follows the flying orb with a trail. Part 2 plays the blast and shake
 * once. Part 3 follows a core at the origin each frame.
 */
package dev.arcana.magic.arts.client.saint;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsPoses;
import dev.arcana.magic.arts.client.ArtsShake;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Exodus Flame: a sun held before the caster, then hurled to burst. */
public final class ExodusFlameLook implements ArtsLook {

    private static final int GOLD = 0xFFD070;
    private static final int DARK = 0x2A1408;

    @Override
    public int passes(ArtsFrame frame) {
        return frame.charging() ? ArtsCharge.PASSES : 0;
    }

    @Override
    public void draw(int pass, VertexConsumer buffer, Matrix4f pose, ArtsFrame frame) {
        if (frame.charging()) ArtsCharge.draw(pass, buffer, pose, frame, GOLD, DARK);
    }

    @Override
    public void frame(ArtsFrame frame) {
        if (frame.charging()) return;
        UUID id = frame.e.id();
        switch (frame.part()) {
            case 0 -> {
                Entity owner = frame.owner;
                // The pose is held every frame while not ending and released once ending starts.
                if (!frame.ending) ArtsPoses.hold(owner, id, "arcana:exodus_hold");
                else ArtsPoses.release(id);
                float partial = frame.partial;
                // Size grows from 0.8 to 1.7 over 40 ticks of age. For example, age 20 gives 1.25.
                double size = 0.8 + 0.9 * Math.clamp(frame.age / 40.0, 0.0, 1.0);
                Vec3 at;
                if (owner != null) {
                    Vec3 eye = owner.getEyePosition(partial);
                    Vec3 look = owner.getViewVector(partial);
                    // When the caster is the camera entity in first person, the sun sits farther
                    // out (1.30 against 0.95) and lower (0.55 against 0.45) and is 75% size, so it
                    // stays in frame without covering the view.
                    boolean stranger = owner == Minecraft.getInstance().getCameraEntity()
                            && Minecraft.getInstance().options.getCameraType().isFirstPerson();
                    at = eye.add(look.scale(stranger ? 1.30 : 0.95)).add(0.0, stranger ? -0.55 : -0.45, 0.0);
                    if (stranger) size *= 0.75;
                } else {
                    // With no owner there is no eye to anchor to, so the sun stays at the effect
                    // origin.
                    at = frame.world(frame.origin);
                }
                ArtsPhoton.follow(id, "sun", "arcana:saint_exodus_sun", at, null, (float) size, frame.presence);
            }
            case 1 -> {
                // mark makes the throw one-shot. The throw pose plays only if part 1 is first seen
                // before age 3, so a late join does not replay it.
                if (!ArtsPhoton.played(id, "throw")) {
                    ArtsPhoton.mark(id, "throw");
                    if (frame.age < 3.0) ArtsPoses.once(frame.owner, "arcana:exodus_throw");
                }
                Vec3 at = frame.world(frame.flight());
                // Orb and trail scale is radius / 0.6, so radius 0.6 is scale 1; both point along
                // the effect vector.
                ArtsPhoton.follow(id, "orb", "arcana:saint_exodus_orb", at,
                        ArtsPhoton.along(frame.e.vector()), (float) (frame.e.radius() / 0.6), frame.presence);
                ArtsPhoton.trail(id, "orb_trail", "arcana:saint_exodus_orb_trail", at,
                        ArtsPhoton.along(frame.e.vector()), (float) (frame.e.radius() / 0.6));
            }
            case 2 -> {
                if (ArtsPhoton.played(id, "blast")) return;
                Vec3 at = frame.world(frame.origin);
                double radius = frame.e.radius();
                ArtsPhoton.once(id, "blast", "arcana:saint_exodus_blast", at, null, (float) (radius / 5.0));
                // For example, radius 5 gives a shake of 2.95 and 35.0 for the first two values.
                ArtsShake.add(at, (float) (1.2 + radius * 0.35), radius * 7.0, 28);
            }
            // Unlike the blast, the core is refreshed every frame, with scale radius / 1.6.
            case 3 -> ArtsPhoton.follow(id, "core", "arcana:saint_exodus_core", frame.world(frame.origin),
                    null, (float) (frame.e.radius() / 1.6), frame.presence);
            default -> {
            }
        }
    }

    @Override
    public int fade() {
        return 10;
    }
}
