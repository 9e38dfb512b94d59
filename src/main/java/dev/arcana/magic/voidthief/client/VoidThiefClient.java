package dev.arcana.magic.voidthief.client;

import dev.arcana.magic.voidthief.VoidThief;
import dev.arcana.magic.voidthief.VoidThiefContent;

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

/// Client side of the Void Thief: registers its renderer and hooks in the
/// particles that the model does not draw.
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class VoidThiefClient {
	static final DustParticleOptions VOID = new DustParticleOptions(
			new Vector3f(0.55f, 0.2f, 0.78f), 0.9f);

	private VoidThiefClient() {
	}

	@SubscribeEvent
	public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(VoidThiefContent.THIEF, VoidThiefRenderer::new);
	}

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event) {
		event.enqueueWork(() -> VoidThief.clientTick = VoidThiefClient::thief);
	}

	static void thief(VoidThief thief) {
		Level level = thief.level();
		long now = level.getGameTime();
		// Seeded from id and game time, so the same thief on the same tick draws the same
		// particles on every frame of that tick.
		RandomSource random = RandomSource.create(thief.getId() * 6151L + now);
		Vec3 at = thief.getBoundingBox().getCenter();

		if (thief.isDeadOrDying()) {
			// Only the slip of light at the end remains. The body is the model's.
			if (thief.deathTime > 16 && random.nextInt(2) == 0)
				level.addParticle(random.nextBoolean() ? ParticleTypes.PORTAL : VOID,
						thief.getX() + (random.nextDouble() - 0.5) * 0.9,
						thief.getY() + 0.05,
						thief.getZ() + (random.nextDouble() - 0.5) * 0.9,
						0, -0.02, 0);
			return;
		}

		// Portal motes scatter for a few ticks after it blinks out, and gather
		// on the tick it arrives.
		if (now - thief.leaveTime >= 0 && now - thief.leaveTime < 7
				&& thief.leaveTime > thief.arriveTime)
			for (int i = 0; i < 4; i++)
				level.addParticle(ParticleTypes.PORTAL, at.x, at.y, at.z,
						random.nextGaussian() * 0.9,
						random.nextGaussian() * 0.6,
						random.nextGaussian() * 0.9);
		// Exact equality, so the gather burst fires only on the arrival tick itself.
		if (now == thief.arriveTime)
			for (int i = 0; i < 24; i++)
				level.addParticle(ParticleTypes.REVERSE_PORTAL, at.x, at.y, at.z,
						random.nextGaussian() * 0.08,
						random.nextGaussian() * 0.08,
						random.nextGaussian() * 0.08);
		// An occasional gleam marks the loot it holds.
		if (thief.holding() && random.nextInt(10) == 0)
			level.addParticle(ParticleTypes.END_ROD, at.x + (random.nextDouble() - 0.5) * 0.6,
					at.y + 0.3, at.z + (random.nextDouble() - 0.5) * 0.6, 0, 0.01, 0);
	}
}
