/*
 * Registers the banshee renderer and, once client setup runs, installs banshee() as
 * Banshee.clientTick so the entity can hand itself over for particle effects each time that hook
 * is called. Each call draws from a random source seeded by the entity id and the game time, then
 * picks one of three outcomes: rising soul wisps while she dissolves, nothing while she is dying
 * but not yet dissolving, or otherwise a mist trail plus breath motes during part of her scream.
 */
package dev.arcana.magic.banshee.client;

import dev.arcana.magic.banshee.Banshee;
import dev.arcana.magic.banshee.BansheeContent;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Vector3f;

/**
 * Client-side hooks for the banshee: renderer registration and her per-tick particles (mist trail, scream breath,
 * and soul wisps while she dissolves).
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class BansheeClient {
    static final DustParticleOptions MIST = new DustParticleOptions(new Vector3f(0.82F, 0.9F, 1.0F), 0.7F);
    static final DustParticleOptions BREATH = new DustParticleOptions(new Vector3f(0.9F, 0.97F, 1.0F), 1.1F);

    private BansheeClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(BansheeContent.BANSHEE, BansheeRenderer::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Deferred through enqueueWork so the static hook is assigned on the main thread, not
        // during parallel mod setup.
        event.enqueueWork(() -> Banshee.clientTick = BansheeClient::banshee);
    }

    static void banshee(Banshee banshee) {
        Level level = banshee.level();
        // Seed example: id 3 at game time 1000 gives 3 * 7919 + 1000 = 24757, so a given banshee
        // gets the same draws within one game tick.
        RandomSource random = RandomSource.create(banshee.getId() * 7919L + level.getGameTime());
        Vec3 at = banshee.position();

        // Late in her death, or while fading out, only soul wisps rise from her.
        boolean dissolving = (banshee.isDeadOrDying() && banshee.deathTime > 26)
                || banshee.fading() >= 0;
        // Wisps start at deathTime 27, a few ticks before BansheeRenderer.presence begins fading
        // the model at 30, and appear on about half the calls.
        if (dissolving) {
            if (random.nextInt(2) == 0) {
                level.addParticle(random.nextInt(3) == 0 ? ParticleTypes.SCULK_SOUL : ParticleTypes.SOUL,
                        at.x + (random.nextDouble() - 0.5) * 0.7, at.y + 0.3 + random.nextDouble() * 1.7,
                        at.z + (random.nextDouble() - 0.5) * 0.7,
                        0.0, 0.03 + random.nextDouble() * 0.03, 0.0);
            }
            return;
        }
        // Dying with deathTime 26 or less shows no particles at all.
        if (banshee.isDeadOrDying()) return;

        // Mist trail, thicker the more she is seen.
        if (random.nextFloat() < 0.12F + 0.5F * banshee.seen()) {
            // Drifts opposite to her motion at 30% speed: moving 0.1 along x sends the mist -0.03
            // along x.
            Vec3 trail = banshee.getDeltaMovement().scale(-0.3);
            level.addParticle(MIST, at.x + (random.nextDouble() - 0.5) * 0.6,
                    at.y + 0.05 + random.nextDouble() * 0.5,
                    at.z + (random.nextDouble() - 0.5) * 0.6, trail.x, -0.01, trail.z);
        }

        // During part of the scream (action 1), breath motes stream forward from her mouth.
        if (banshee.action() == 1
                && banshee.actionAge() >= 9 && banshee.actionAge() < 17) {
            Vec3 mouth = banshee.getEyePosition().add(0.0, -0.25, 0.0);
            // Pitch 0 and the body yaw give a horizontal unit vector along the way her body faces,
            // not her head.
            Vec3 look = Vec3.directionFromRotation(0.0F, banshee.yBodyRot);
            // Three motes per call over actionAge 9 to 16, each leaving at 0.25 to 0.45 blocks per
            // tick with slight Gaussian scatter.
            for (int i = 0; i < 3; i++) {
                Vec3 travel = look.scale(0.25 + random.nextDouble() * 0.2)
                        .add(random.nextGaussian() * 0.04, random.nextGaussian() * 0.03, random.nextGaussian() * 0.04);
                level.addParticle(BREATH, mouth.x, mouth.y, mouth.z, travel.x, travel.y, travel.z);
            }
        }
    }
}
