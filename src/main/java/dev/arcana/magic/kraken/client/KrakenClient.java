/*
 * Client-side renderers and per-tick water particles for the kraken and its tentacles. At client
 * setup the two static hooks Kraken.clientTick and KrakenTentacle.clientTick are pointed at kraken
 * and tentacle, so those entities drive the effects. tentacle works from spine joints built by
 * TentacleShape, and kraken switches on the kraken's state and state time. Each call seeds its own
 * RandomSource from entity id and game time, so one entity on one tick always gets the same
 * particle layout.
 */
package dev.arcana.magic.kraken.client;

import dev.arcana.magic.arts.client.ArtsClient;
import dev.arcana.magic.kraken.Kraken;
import dev.arcana.magic.kraken.KrakenContent;
import dev.arcana.magic.kraken.KrakenTentacle;
import dev.arcana.magic.kraken.TentacleShape;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class KrakenClient {
    private KrakenClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(KrakenContent.KRAKEN, KrakenRenderer::new);
        event.registerEntityRenderer(KrakenContent.TENTACLE, TentacleRenderer::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The hooks and the look are installed inside enqueueWork, so the assignments happen as
        // queued setup work rather than directly on the event call.
        event.enqueueWork(() -> {
            ArtsClient.look(983, new KrakenLook());
            Kraken.clientTick = KrakenClient::kraken;
            KrakenTentacle.clientTick = KrakenClient::tentacle;
        });
    }

    /**
     * The tentacle's water effects: ink from the cut while dying, water shedding off the limb
     * above the surface, and a splash ring where the limb crosses the surface.
     */
    static void tentacle(KrakenTentacle tentacle) {
        var level = tentacle.level();
        // Mixing the id into the seed gives tentacles sharing a tick different random streams.
        var random = RandomSource.create(tentacle.getId() * 7919L + level.getGameTime());
        // The tentacle's own Y is used as the water surface, unlike kraken, which asks the level
        // for sea level.
        double sea = tentacle.getY();
        if (tentacle.isDeadOrDying()) {
            // ink from the middle joint, only for the first ticks of dying
            if (tentacle.deathTime > 10) return;
            // Rewinding the state clock by deathTime rebuilds the pose at the tick dying began,
            // e.g. stateTime 40 with deathTime 3 poses at 37. Index 5 is a joint midway along the
            // twelve-entry chain.
            Vec3 cut = TentacleShape.joints(tentacle.position(), tentacle.getYRot(),
                    TentacleShape.pose(tentacle.state(),
                            tentacle.stateTime(0) - tentacle.deathTime, tentacle.seed()))[5];
            for (int i = 0; i < 6; i++) {
                level.addParticle(ParticleTypes.SQUID_INK,
                        cut.x + random.nextGaussian() * 0.8, cut.y + random.nextGaussian() * 0.8,
                        cut.z + random.nextGaussian() * 0.8,
                        random.nextGaussian() * 0.15, -0.05 - random.nextDouble() * 0.1,
                        random.nextGaussian() * 0.15);
                if (cut.y > sea) {
                    level.addParticle(ParticleTypes.FALLING_WATER,
                            cut.x + random.nextGaussian(), cut.y, cut.z + random.nextGaussian(), 0, 0, 0);
                }
            }
            return;
        }
        // The -1 chain is the earlier sample that speed below is measured against.
        Vec3[] joints = tentacle.joints(0);
        Vec3[] before = tentacle.joints(-1);
        for (int i = 0; i < 3; i++) {
            // k runs 1 to 10, so every spine segment from the root up to the long tip segment can
            // be picked, but never the zero-length repeated tip.
            int k = 1 + random.nextInt(10);
            Vec3 a = joints[k - 1];
            Vec3 b = joints[k];
            Vec3 at = a.add(b.subtract(a).scale(random.nextDouble()));
            if (at.y < sea + 0.8) continue; // the flank sheds only in the air above the surface
            // The width index is clamped to 9 because width tapers over spine indices up to JOINTS
            // - 1.
            double r = TentacleShape.width(Math.min(k, TentacleShape.JOINTS - 1)) * 0.5;
            double yaw = random.nextDouble() * Math.PI * 2;
            level.addParticle(ParticleTypes.FALLING_WATER,
                    at.x + Math.cos(yaw) * r, at.y - random.nextDouble() * 0.5, at.z + Math.sin(yaw) * r,
                    0, 0, 0);
        }
        // splash ring at the first segment that crosses the surface, stronger the faster it moves
        for (int k = 1; k < joints.length; k++) {
            Vec3 a = joints[k - 1];
            Vec3 b = joints[k];
            // A product of zero or less means the ends straddle or touch the surface.
            if ((a.y - sea) * (b.y - sea) > 0) continue; // both ends on the same side of the surface
            // Linear crossing fraction: a.y = sea - 1 and b.y = sea + 3 give t = 0.25. A flat
            // segment takes t = 0 to avoid dividing by zero.
            double t = Math.abs(b.y - a.y) < 0.0001 ? 0 : (sea - a.y) / (b.y - a.y);
            Vec3 cross = a.add(b.subtract(a).scale(t));
            double speed = joints[k].subtract(before[k]).length();
            double r = TentacleShape.width(Math.min(k - 1, TentacleShape.JOINTS - 1)) * 0.55;
            // Between 1 and 9 splashes: speed 0.5 gives 1 + 2 = 3, and speed 2 or more hits the
            // cap of 9.
            int count = 1 + (int) Math.min(8, speed * 4);
            for (int s = 0; s < count; s++) {
                double yaw = random.nextDouble() * Math.PI * 2;
                double reach = r * (0.8 + random.nextDouble() * 0.7);
                double x = cross.x + Math.cos(yaw) * reach;
                double z = cross.z + Math.sin(yaw) * reach;
                level.addParticle(ParticleTypes.SPLASH, x, sea + 0.1, z, Math.cos(yaw) * 0.1, 0.1 + speed * 0.05, Math.sin(yaw) * 0.1);
                if (random.nextInt(2) == 0) {
                    level.addParticle(ParticleTypes.BUBBLE, x, sea - 0.3 - random.nextDouble(), z, 0, 0.05, 0);
                }
            }
            // Returning here means a tentacle that dips in and out again splashes only at the
            // crossing nearest the root.
            return; // only the first crossing
        }
    }

    /** The kraken's water effects per state: a burst of spray, water sheeting down with a splash ring, churn. */
    static void kraken(Kraken kraken) {
        if (kraken.isDeadOrDying()) return;
        // A leaving kraken in state 0 shows no effects.
        if (kraken.isLeaving() && kraken.state() == 0) return;
        var level = kraken.level();
        var random = RandomSource.create(kraken.getId() * 6271L + level.getGameTime());
        double sea = level.getSeaLevel();
        int t = kraken.stateTime();
        switch (kraken.state()) {
            case 1 -> {
                // Arrow cases never fall through, so this break only skips the burst outside ticks
                // 14 to 30.
                if (t < 14 || t > 30) break;
                for (int i = 0; i < 26; i++) {
                    // Points spread 18 wide sideways and from -18 to 4 along the third axis of
                    // local.
                    Vec3 at = kraken.local((random.nextDouble() - 0.5) * 18, 0, -18 + random.nextDouble() * 22);
                    level.addParticle(ParticleTypes.SPLASH, at.x, sea + 0.2, at.z,
                            random.nextGaussian() * 0.2, 0.4 + random.nextDouble() * 0.5, random.nextGaussian() * 0.2);
                    if (random.nextInt(3) == 0) {
                        level.addParticle(ParticleTypes.CLOUD, at.x, sea + 0.5 + random.nextDouble() * 3, at.z,
                                random.nextGaussian() * 0.05, 0.08 + random.nextDouble() * 0.1, random.nextGaussian() * 0.05);
                    }
                }
            }
            case 2 -> {
                // water falling off the body, heavier for the first 80 ticks
                int drops = t < 80 ? 10 : 4;
                for (int i = 0; i < drops; i++) {
                    Vec3 at = kraken.local((random.nextDouble() - 0.5) * 16, 2 + random.nextDouble() * 10, -16 + random.nextDouble() * 26);
                    // Drops at or below half a block above sea level are discarded, not moved.
                    if (at.y > sea + 0.5) level.addParticle(ParticleTypes.FALLING_WATER, at.x, at.y, at.z, 0, 0, 0);
                }
                // splash ring around the body at the surface
                for (int i = 0; i < 4; i++) {
                    double a = random.nextDouble() * Math.PI * 2;
                    // The ring is an ellipse, 9 by 14, centred 4 back along the third axis.
                    Vec3 at = kraken.local(Math.cos(a) * 9, 0, -4 + Math.sin(a) * 14);
                    level.addParticle(ParticleTypes.SPLASH, at.x, sea + 0.1, at.z,
                            Math.cos(a) * 0.1, 0.08, Math.sin(a) * 0.1);
                }
            }
            case 3 -> {
                // Churn lasts ticks 0 to 22, with about one particle in three a rising bubble
                // column.
                if (t > 22) break;
                for (int i = 0; i < 16; i++) {
                    Vec3 at = kraken.local((random.nextDouble() - 0.5) * 18, 0, -14 + random.nextDouble() * 30);
                    level.addParticle(random.nextInt(3) == 0 ? ParticleTypes.BUBBLE_COLUMN_UP : ParticleTypes.SPLASH,
                            at.x, sea + 0.1, at.z, random.nextGaussian() * 0.1, 0.15 + random.nextDouble() * 0.2, random.nextGaussian() * 0.1);
                }
            }
            default -> { }
        }
    }
}
