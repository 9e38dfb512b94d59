/*
 * Renders the Stone Cannon on the client: while charging, the ArtsCharge passes draw it in stone
 * and dark tones, and then frame() spawns particles by part number. Part 0 is the slug and its
 * wake along the shot vector, part 1 the launch bloom with recoil pose and shake, and part 2 an
 * impact sized by the hit radius.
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
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Stone Cannon — charge effect, the flying slug with its trail, the launch
 * bloom with recoil pose, and the impact.
 */
public final class StoneCannonLook implements ArtsLook {

    private static final int STONE = 0xC8BEB0;
    private static final int DARK = 0x201C18;

    @Override
    public int passes(ArtsFrame frame) {
        // Only the charge uses mesh passes; everything later is particles.
        return frame.charging() ? ArtsCharge.PASSES : 0;
    }

    @Override
    public void draw(int pass, VertexConsumer consumer, Matrix4f matrix, ArtsFrame frame) {
        if (frame.charging()) ArtsCharge.draw(pass, consumer, matrix, frame, STONE, DARK);
    }

    @Override
    public void frame(ArtsFrame frame) {
        if (frame.charging()) return;
        UUID id = frame.e.id();
        switch (frame.part()) {
            case 0 -> { // slug — follows the flight position, trail behind
                Vec3 at = frame.world(frame.flight());
                // Slug and wake both face along the shot vector; the wake is a trail keyed "wake"
                // beside the followed "slug".
                ArtsPhoton.follow(id, "slug", "arcana:saint_stone_bullet",
                    at, ArtsPhoton.along(frame.e.vector()), 1f, frame.presence);
                ArtsPhoton.trail(id, "wake", "arcana:saint_stone_trail",
                    at, ArtsPhoton.along(frame.e.vector()), 1f);
            }
            case 1 -> { // launch bloom
                if (ArtsPhoton.played(id, "launch")) return;
                Vec3 at = frame.world(frame.origin);
                float scale = 1f;
                // first person: push the bloom forward along the shot and shrink it
                Minecraft mc = Minecraft.getInstance();
                if (frame.owner != null && frame.owner == mc.getCameraEntity()
                    && mc.options.getCameraType().isFirstPerson()) {
                    at = at.add(frame.e.vector().normalize().scale(1.3));
                    scale = 0.45f;
                }
                ArtsPhoton.once(id, "launch", "arcana:saint_stone_launch",
                    at, ArtsPhoton.along(frame.e.vector()), scale);
                // This line runs only on the frame the launch first plays, and the recoil pose is
                // skipped if that frame comes at age 3 or later.
                if (frame.age < 3) ArtsPoses.once(frame.owner, "arcana:stone_cannon_recoil");
                ArtsShake.add(at, 0.8f, 10, 8);
            }
            case 2 -> { // impact — scaled by the hit radius; big hits shake
                if (ArtsPhoton.played(id, "impact")) return;
                Vec3 at = frame.world(frame.origin);
                float r = (float) frame.e.radius();
                ArtsPhoton.once(id, "impact", "arcana:saint_stone_impact", at, null,
                    Math.clamp(r / 1.4f, 0.5f, 2f));
                // Only hits of radius 1.2 or more shake, with strength rising 0.3 per block: r = 2
                // passes 1.2 and 14.
                if (r >= 1.2f) ArtsShake.add(at, 0.6f + r * 0.3f, r * 7, 12);
            }
            default -> { }
        }
    }

    @Override
    public int fade() {
        return 6;
    }
}
