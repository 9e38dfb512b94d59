package dev.arcana.magic.cosmos.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.client.ArtsClient;
import dev.arcana.magic.client.CreatureShapeLooks;
import dev.arcana.magic.client.WildShapeLooks;
import dev.arcana.magic.cosmos.VoidRay;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * The look of a player shaped as a Void Ray: the body follows the player, swoops
 * when moving fast in the air, banks into turns, pitches with climbs and dives,
 * and plays the attack clip on a swing or a cast.
 */
public final class VoidRayShape implements WildShapeLooks.Look {

    /** Per ray: current and previous dive pitch, in degrees. */
    private final Map<VoidRay, float[]> tilt = new WeakHashMap<>();
    /** The effect id last mirrored per ray, so each cast plays the attack once. */
    private final Map<VoidRay, UUID> pulses = new WeakHashMap<>();

    @Override
    public void tick(WildShapeLooks.Puppet puppet) {
        if (!(puppet.body() instanceof VoidRay ray)) return;
        Player player = puppet.player();
        CreatureShapeLooks.follow(ray, player);
        // Speed from the player's displacement this tick.
        double dx = player.getX() - player.xo;
        double dy = player.getY() - player.yo;
        double dz = player.getZ() - player.zo;
        double speed = Math.sqrt(dx * dx + dz * dz);
        boolean airborne = !player.onGround() && !puppet.swimming();
        // Mode 2 selects the swoop clip. It needs the player to be airborne and also to be
        // sprinting, fast horizontally, or climbing or falling steeply.
        ray.showMode(airborne && (player.isSprinting() || speed > 0.9 || Math.abs(dy) > 0.3)
                ? (byte) 2 : (byte) 0);
        // Bank into the turn rate while airborne; level out on the ground.
        ray.bankO = ray.bank;
        float bankTarget = airborne
                ? Mth.clamp(Mth.wrapDegrees(player.getYRot() - player.yRotO) * 7f, -50f, 50f) : 0f;
        // Each tick closes 18% of the gap to the target, so banking eases in and out rather than
        // snapping.
        ray.bank += (bankTarget - ray.bank) * 0.18f;
        // Dive pitch from the climb/sink angle while airborne and moving, eased.
        float[] t = tilt.computeIfAbsent(ray, r -> new float[2]);
        t[1] = t[0];
        float want = airborne && (speed + Math.abs(dy)) >= 0.02 // otherwise level off
                ? (float) Math.clamp(-Math.toDegrees(Math.atan2(dy, Math.max(speed, 0.05))), -40, 40) : 0f;
        t[0] += (want - t[0]) * 0.25f;
        // A swing or a newly shown cast plays the attack clip.
        long now = player.level().getGameTime();
        if (puppet.swung()) ray.biteTime = now;
        ArtsVisuals.Effect pulse = ArtsClient.showing(3910, 6, player.getUUID());
        // A cast triggers the attack only when its effect id differs from the last one mirrored,
        // so a cast that stays showing plays the clip just once.
        if (pulse != null && !pulse.id().equals(pulses.get(ray))) {
            pulses.put(ray, pulse.id());
            ray.biteTime = now;
        }
    }

    @Override
    public void pose(WildShapeLooks.Puppet puppet, PoseStack poseStack, float partialTick) {
        if (!(puppet.body() instanceof VoidRay ray)) return;
        float[] t = tilt.get(ray);
        // Before the first tick there is no tilt entry yet, so the ray is drawn level.
        ray.setXRot(t == null ? 0f : t[0]);
        ray.xRotO = t == null ? 0f : t[1];
    }
}
