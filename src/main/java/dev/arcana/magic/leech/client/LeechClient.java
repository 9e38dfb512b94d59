/*
 * Registers the leech entity renderer and, once client setup runs, installs a static per-tick hook
 * on MagiculeLeech that spawns all of the leech's particle effects. Each call reseeds a random
 * source from the entity id and game time, then chooses effects by state: a one-time burst while
 * dying, occasional drips in state 1, a stream of dust from the host in state 2, and idle bubbles
 * otherwise. Splashes and ground debris are then keyed to the shaken and burrow times stored on
 * the entity.
 */
package dev.arcana.magic.leech.client;

import dev.arcana.magic.leech.LeechContent;
import dev.arcana.magic.leech.MagiculeLeech;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class LeechClient {
    /**
     * Smaller dust used for streams, bubbles and splashes; the larger one below appears only in
     * burst, mixed in at one particle in three on average.
     */
    static final DustParticleOptions MAGICULE = new DustParticleOptions(new Vector3f(0.70f, 0.60f, 0.91f), 0.7f);
    static final DustParticleOptions MAGICULE_BIG = new DustParticleOptions(new Vector3f(0.78f, 0.66f, 1.00f), 1.2f);

    private LeechClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(LeechContent.LEECH, LeechRenderer::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork runs the assignment on the main thread, so the static hook is not written
        // from the parallel setup thread.
        event.enqueueWork(() -> MagiculeLeech.clientTick = LeechClient::leech);
    }

    static void leech(MagiculeLeech leech) {
        Level level = leech.level();
        long time = level.getGameTime();
        // Seeding from id and game time varies the sequence per leech and per tick; for example,
        // id 5 at time 100 gives seed 255.
        RandomSource random = RandomSource.create(leech.getId() * 31L + time);
        Vec3 centre = leech.getBoundingBox().getCenter();
        // A dying leech shows nothing else; the burst fires only on the tick where deathTime
        // equals 18.
        if (leech.isDeadOrDying()) {
            if (leech.deathTime == 18) burst(leech, random);
            return;
        }
        switch (leech.state()) {
            case 1 -> {
                // One chance in 50 per tick.
                if (random.nextInt(50) == 0) {
                    level.addParticle(ParticleTypes.DRIPPING_OBSIDIAN_TEAR, centre.x + (random.nextDouble() - 0.5) * 0.2,
                            leech.getY() + 0.05, centre.z + (random.nextDouble() - 0.5) * 0.2, 0, 0, 0);
                }
            }
            case 2 -> {
                Player host = leech.host();
                // This return leaves the whole method, so the shaken splash and burrow debris
                // below are also skipped while a latched leech has no host.
                if (host == null) return;
                Vec3 feed = MagiculeLeech.back(host, 1.0f);
                if (random.nextInt(3) == 0) {
                    AABB box = host.getBoundingBox();
                    // Picks a random point inside the host's box, limited to its lower 80% in
                    // height.
                    Vec3 from = new Vec3(box.minX + random.nextDouble() * box.getXsize(),
                            box.minY + random.nextDouble() * box.getYsize() * 0.8,
                            box.minZ + random.nextDouble() * box.getZsize());
                    // Moves 8% of the remaining offset per tick, so a point 2 blocks away starts
                    // at 0.16 blocks per tick toward the feeding spot.
                    Vec3 velocity = feed.subtract(from).scale(0.08);
                    level.addParticle(MAGICULE, from.x, from.y, from.z, velocity.x, velocity.y, velocity.z);
                }
                // Strict equality means the latch splash plays only on the exact tick that matches
                // latchTime.
                if (time == leech.latchTime) splash(level, feed, random, 10);
            }
            default -> {
                // Bubbles need fullness above 0.05 and then appear on one tick in 14 on average.
                if (leech.fullness() > 0.05f && random.nextInt(14) == 0) {
                    level.addParticle(MAGICULE, centre.x + (random.nextDouble() - 0.5) * 0.4, centre.y + 0.1,
                            centre.z + (random.nextDouble() - 0.5) * 0.4, 0, 0.01, 0);
                }
            }
        }
        if (time == leech.shakenTime) splash(level, centre, random, 8);
        // Debris runs for the 24 ticks starting at burrowTime, on about half of those ticks;
        // earlier times give a negative difference and are excluded.
        if (time - leech.burrowTime >= 0 && time - leech.burrowTime < 24 && random.nextInt(2) == 0) {
            BlockState ground = level.getBlockState(leech.blockPosition().below());
            if (!ground.isAir()) level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    centre.x + (random.nextDouble() - 0.5) * 0.6, leech.getY() + 0.05,
                    centre.z + (random.nextDouble() - 0.5) * 0.6, 0, 0.05, 0);
        }
    }

    /**
     * Sprays count dust particles outward and upward from centre, then adds one item chunk of the
     * sac that rises slowly.
     */
    private static void splash(Level level, Vec3 centre, RandomSource random, int count) {
        for (int i = 0; i < count; i++) {
            // Upward speed spans 0.012 to 0.06, since the vertical factor lies in [0.2, 1.0)
            // before the 0.06 scale.
            Vec3 spray = new Vec3(random.nextGaussian(), random.nextDouble() * 0.8 + 0.2, random.nextGaussian()).scale(0.06);
            level.addParticle(MAGICULE, centre.x, centre.y, centre.z, spray.x, spray.y, spray.z);
        }
        level.addParticle(chunk(), centre.x, centre.y, centre.z, 0, 0.05, 0);
    }

    private static ItemParticleOption chunk() {
        return new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(LeechContent.SAC));
    }

    /**
     * Death effect: 26 dust particles and 5 sac chunks at the corpse, then 22 enchant glyphs tied
     * to the last host if one exists within 32 blocks.
     */
    private static void burst(MagiculeLeech leech, RandomSource random) {
        Level level = leech.level();
        Vec3 centre = leech.getBoundingBox().getCenter();
        for (int i = 0; i < 26; i++) {
            Vec3 spray = new Vec3(random.nextGaussian(), random.nextDouble() + 0.2, random.nextGaussian())
                    .scale(0.09 + random.nextDouble() * 0.06);
            level.addParticle(random.nextInt(3) == 0 ? MAGICULE_BIG : MAGICULE,
                    centre.x, centre.y, centre.z, spray.x, spray.y, spray.z);
        }
        for (int i = 0; i < 5; i++)
            level.addParticle(chunk(), centre.x, centre.y, centre.z,
                    random.nextGaussian() * 0.08, 0.12, random.nextGaussian() * 0.08);
        Player owner = leech.lastHost();
        // Compares squared distance against 32 squared, which avoids a square root.
        if (owner == null || owner.distanceToSqr(leech) > 32 * 32) return;
        Vec3 into = owner.getBoundingBox().getCenter();
        for (int i = 0; i < 22; i++) {
            Vec3 start = centre.add(random.nextGaussian() * 0.2, random.nextGaussian() * 0.2,
                    random.nextGaussian() * 0.2);
            // Enchant particles are spawned at the owner with velocity pointing back to the
            // corpse, so the glyphs appear near the leech and drift into the owner.
            Vec3 pull = start.subtract(into);
            level.addParticle(ParticleTypes.ENCHANT, into.x, into.y, into.z, pull.x, pull.y, pull.z);
        }
    }
}
