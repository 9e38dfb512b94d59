/*
 * Client-side wiring and effects for the ancients. Each renderer pairs an AncientRenderer with its
 * own AncientAnimatable. Client setup installs revenant and moth as the entities' clientTick
 * hooks, which run on client ticks. Each hook first updates the mob's AncientLook smoothing. It
 * then emits particles: a one-time burst followed by a trickle while dissolving, otherwise
 * occasional motes timed by look.nextMote. debug builds a snapshot of nearby ancients and the
 * player's effects.
 */
package dev.arcana.magic.ancient.client;

import dev.arcana.magic.ancient.AncientCity;
import dev.arcana.magic.ancient.EchoMoth;
import dev.arcana.magic.ancient.SculkRevenant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client only: registers the renderers and plays the ancients' particle effects. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class AncientClient {
	private AncientClient() {
	}

	@SubscribeEvent
	public static void renderers(final EntityRenderersEvent.RegisterRenderers event) {
		// The lambda builds one AncientAnimatable each time a renderer is created for the type.
		event.registerEntityRenderer(AncientCity.REVENANT, context -> new AncientRenderer<>(context,
			AncientKind.REVENANT, new AncientAnimatable(AncientCity.REVENANT, AncientKind.REVENANT)));
		event.registerEntityRenderer(AncientCity.MOTH, context -> new AncientRenderer<>(context,
			AncientKind.MOTH, new AncientAnimatable(AncientCity.MOTH, AncientKind.MOTH)));
	}

	@SubscribeEvent
	public static void setup(final FMLClientSetupEvent event) {
		// The hooks are assigned inside enqueued setup work; until then clientTick stays the no-op
		// default.
		event.enqueueWork(() -> {
			SculkRevenant.clientTick = AncientClient::revenant;
			EchoMoth.clientTick = AncientClient::moth;
		});
	}

	/** Deterministic in (id, seed): the same draw every client computes without a packet. */
	private static double seeded(final Mob mob, final long k) {
		// For a fixed id, each k gives a fraction in [0, 1). For example, id 5 and k 3 give 39595
		// + 314187 = 353782, then 782, so the draw is 0.782.
		return Math.floorMod(mob.getId() * 7919L + k * 104729L, 1000) / 1000.0;
	}

	/** The horizontal direction the body faces. */
	private static Vec3 facing(final Mob mob) {
		final double yaw = mob.yBodyRot * Mth.DEG_TO_RAD;
		// Turns the body yaw into a unit vector on the ground plane; yaw 0 gives (0, 0, 1).
		return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
	}

	/** Client tick: a slow mote at the chest, and the dissolve when it dies or leaves. */
	static void revenant(final SculkRevenant r) {
		final AncientLook look = AncientLook.of(r);
		look.tick(r);
		final Level level = r.level();
		final RandomSource random = r.getRandom();
		// A dying revenant fades only once deathTime reaches the death clip length, so the
		// dissolve follows the death animation. A living one fades while its action is LEAVE.
		final boolean fading = r.isDeadOrDying() ? r.deathTime >= AncientKind.REVENANT.deathClip() : r.action() == SculkRevenant.LEAVE;
		if (fading) {
			// a corpse dissolves in front of where it stood; one that leaves dissolves upright.
			final Vec3 at = r.isDeadOrDying()
				? r.position().add(facing(r).scale(0.7)).add(0, 0.5, 0)
				: r.position().add(0, 1.1, 0);
			// dissolved makes the burst of 12 souls and 16 pops happen once per look. After that,
			// a soul drifts up on about one tick in three.
			if (!look.dissolved) {
				look.dissolved = true;
				for (int i = 0; i < 12; ++i)
					level.addParticle(ParticleTypes.SCULK_SOUL, at.x + (random.nextDouble() - 0.5) * 0.9,
						at.y + (random.nextDouble() - 0.5) * 0.8, at.z + (random.nextDouble() - 0.5) * 0.9,
						(random.nextDouble() - 0.5) * 0.02, 0.02 + random.nextDouble() * 0.04,
						(random.nextDouble() - 0.5) * 0.02);
				for (int i = 0; i < 16; ++i)
					level.addParticle(ParticleTypes.SCULK_CHARGE_POP, at.x + (random.nextDouble() - 0.5) * 1.1,
						at.y + (random.nextDouble() - 0.5) * 0.9, at.z + (random.nextDouble() - 0.5) * 1.1, 0, 0.01, 0);
			} else if (random.nextInt(3) == 0)
				level.addParticle(ParticleTypes.SCULK_SOUL, at.x + (random.nextDouble() - 0.5) * 0.7,
					at.y + random.nextDouble() * 0.5, at.z + (random.nextDouble() - 0.5) * 0.7, 0, 0.03, 0);
			return;
		}
		// Dying but still inside the death clip: no motes.
		if (r.isDeadOrDying()) return;
		final long now = level.getGameTime();
		if (now >= look.nextMote) {
			// MIN_VALUE marks the first pass for a fresh look. That pass only schedules, so no
			// mote appears the moment a mob is first ticked.
			if (look.nextMote != Long.MIN_VALUE) {
				// a mote rising from the chest.
				final Vec3 chest = r.position().add(facing(r).scale(0.18)).add(0, 1.35, 0);
				level.addParticle(ParticleTypes.SCULK_SOUL, chest.x, chest.y, chest.z,
					(random.nextDouble() - 0.5) * 0.01, 0.025, (random.nextDouble() - 0.5) * 0.01);
			}
			// The next mote comes 80 to 179 ticks later. A seeded draw of 0.45 gives now + 125.
			look.nextMote = now + 80 + (long) (AncientClient.seeded(r, now / 20) * 100);
		}
	}

	static void moth(final EchoMoth m) {
		final AncientLook look = AncientLook.of(m);
		look.tick(m);
		final Level level = m.level();
		final RandomSource random = m.getRandom();
		// The moth has no leave fade; only death dissolves it.
		if (m.isDeadOrDying()) {
			// the body comes apart once, after the death clip
			if (!look.dissolved && m.deathTime >= AncientKind.MOTH.deathClip()) {
				look.dissolved = true;
				for (int i = 0; i < 10; ++i)
					level.addParticle(ParticleTypes.GLOW, m.getX() + (random.nextDouble() - 0.5) * 0.4,
						m.getY() + random.nextDouble() * 0.3, m.getZ() + (random.nextDouble() - 0.5) * 0.4,
						(random.nextDouble() - 0.5) * 0.04, 0.02 + random.nextDouble() * 0.03,
						(random.nextDouble() - 0.5) * 0.04);
				for (int i = 0; i < 5; ++i)
					level.addParticle(ParticleTypes.SCULK_CHARGE_POP, m.getX() + (random.nextDouble() - 0.5) * 0.3,
						m.getY() + 0.15, m.getZ() + (random.nextDouble() - 0.5) * 0.3, 0, 0.01, 0);
			}
			return;
		}
		final long now = level.getGameTime();
		if (now >= look.nextMote) {
			if (look.nextMote != Long.MIN_VALUE) {
				level.addParticle(ParticleTypes.GLOW, m.getX() + (random.nextDouble() - 0.5) * 0.25,
					m.getY() + 0.1, m.getZ() + (random.nextDouble() - 0.5) * 0.25,
					(random.nextDouble() - 0.5) * 0.01, -0.005, (random.nextDouble() - 0.5) * 0.01);
			}
			// Glow motes come 10 to 35 ticks apart, because the fraction times 26 truncates to
			// 0..25.
			look.nextMote = now + 10 + (long) (AncientClient.seeded(m, now / 7) * 26);
		}
	}

	/** A snapshot of the ancients near the player, for debugging. */
	public static Map<String, Object> debug() {
		final LinkedHashMap<String, Object> out = new LinkedHashMap<>();
		final Minecraft mc = Minecraft.getInstance();
		// With no level or player, an empty map is returned.
		if (mc.level == null || mc.player == null) return out;
		final ArrayList<Map<String, Object>> near = new ArrayList<>();
		// Looks 64 blocks around the player's box and keeps only revenants and moths.
		for (final Mob e : mc.level.getEntitiesOfClass(Mob.class, mc.player.getBoundingBox().inflate(64),
			e -> e instanceof SculkRevenant || e instanceof EchoMoth)) {
			final AncientLook look = AncientLook.of(e);
			final LinkedHashMap<String, Object> one = new LinkedHashMap<>();
			one.put("id", e.getId());
			one.put("kind", e instanceof SculkRevenant ? "revenant" : "moth");
			one.put("clip", look.clip);
			one.put("speed", Math.round(look.speed * 1000) / 1000.0);
			// Presence at partial 0, rounded to two decimals; the kind comes from AncientKind.of.
			one.put("presence", Math.round(AncientRenderer.presence(e, AncientKind.of(e), 0) * 100) / 100.0);
			near.add(one);
		}
		out.put("near", near);
		out.put("glowing", mc.player.hasEffect(MobEffects.GLOWING));
		out.put("darkness", mc.player.hasEffect(MobEffects.DARKNESS));
		return out;
	}
}
