/*
 * Runs a timed two-player formation on the server. Each player is tracked by UUID in MEMBERS,
 * mapped to one shared Form. start() checks both players, roots them, sends each a UI State and
 * broadcasts the opening cinematic. tick() then either cancels the formation when a condition
 * breaks or, at LENGTH ticks, ends it as joined. Damage, a split or decline request from the
 * client, and server shutdown all go through end(). end() is the only place that removes the
 * entries, releases the root and sends the closing cinematic.
 */
package dev.arcana.magic.arts.newspells;

import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Shared beacon formation of two players, run on the server and interruptible. */
@EventBusSubscriber(modid = "arcana")
public final class ConcordFormation {
	/**
	 * Formation length in ticks, measured from Form.start against overworld game time; tick()
	 * completes the join once age reaches this value.
	 */
	public static final int LENGTH = 70;
	/**
	 * Snapshot taken at start: start is the overworld game time, at is the midpoint between the
	 * players, and visual is the id of the live beam effect passed later to ArtsVisuals.finish.
	 */
	private record Form(SoulConcord.Offer offer, long start, Vec3 at, UUID visual, int color1, int color2, ResourceLocation dimension) { }
	/**
	 * Holds two keys for each formation, caster and partner, both mapped to the same Form
	 * instance.
	 */
	private static final Map<UUID, Form> MEMBERS = new HashMap<>();

	public static boolean busy(ServerPlayer player) {
		return MEMBERS.containsKey(player.getUUID());
	}

	/**
	 * Throws a Refusal instead of starting when any precondition fails, so nothing is stored or
	 * sent in that case.
	 */
	static void start(SoulConcord.Offer offer) {
		ServerPlayer caster = offer.caster(); ServerPlayer partner = offer.partner();
		// Squared distance 16 means the players must be at most 4 blocks apart to begin; tick()
		// later tolerates up to 20 squared, about 4.47 blocks.
		if (!caster.isAlive() || !partner.isAlive() || caster.level() != partner.level()
				|| caster.distanceToSqr(partner) > 16 || caster.isPassenger() || partner.isPassenger()
				|| caster.isVehicle() || partner.isVehicle() || busy(caster) || busy(partner)
				|| SoulConcord.active(caster) || SoulConcord.active(partner) || !caster.hasLineOfSight(partner)) {
			throw Refusal.of("arcana.soul_concord.too_far");
		}
		// Midpoint of the two positions, e.g. (0,64,0) and (4,64,0) give (2,64,0); used for the
		// visual, sounds and the cinematic range check.
		Vec3 at = caster.position().add(partner.position()).scale(0.5);
		int color1 = MagicServer.INSTANCE.profile(caster).soulColor;
		int color2 = MagicServer.INSTANCE.profile(partner).soulColor;
		UUID visual = NewSpells.visual(caster, offer.cast(), 60, at, 4.0, 94).owner(caster)
				.points(List.of(caster.position(), partner.position())).vector(SoulConcord.colors(caster, partner)).live().id();
		// Overworld time is used so the start and tick() ages share one clock whatever dimension
		// the players are in.
		Form form = new Form(offer, caster.server.overworld().getGameTime(), at, visual, color1, color2, caster.level().dimension().location());
		// Both puts happen before anything is sent, so busy() already reports true for either
		// player during the loop below.
		MEMBERS.put(caster.getUUID(), form); MEMBERS.put(partner.getUUID(), form);
		for (ServerPlayer player : List.of(caster, partner)) {
			player.closeContainer();
			ArtsStatus.apply(player, ArtsStatus.Kind.ROOT, "arcana:soul_concord", caster.getUUID(), 72, 0.0);
			// Turns each player's eyes toward the midpoint raised by that player's own eye height.
			player.lookAt(EntityAnchorArgument.Anchor.EYES, at.add(0.0, player.getEyeHeight(), 0.0));
			// The partner name sent to each player is the other participant's profile name; ticks
			// starts at LENGTH with zeroed stats.
			ConcordPackets.send(player, new ConcordPackets.State(offer.id(), (player == caster ? partner : caster).getGameProfile().getName(),
					false, false, LENGTH, 0.0f, 0.0f, 0.0, 0.0, "none", List.of(), List.of(),
					ArcanaText.tr("arcana.soul_concord.forming")));
		}
		movie(form, false, false); sound(form, SoundEvents.BEACON_ACTIVATE, 0.9f, 0.6f);
	}
	/**
	 * Returns false when the player has no formation or the session id differs; any other action
	 * on a matching session is accepted with no effect.
	 */
	static boolean request(ServerPlayer player, ConcordPackets.Request request) {
		Form form = MEMBERS.get(player.getUUID());
		if (form == null || !form.offer.id().equals(request.session())) return false;
		if (request.action().equals("split") || request.action().equals("decline")) end(form, false);
		return true;
	}
	/**
	 * An ending packet goes to every online player; an opening one only to players in the caster's
	 * level within 128 blocks (16384 squared) of the midpoint.
	 */
	private static void movie(Form form, boolean ending, boolean joined) {
		ServerPlayer caster = form.offer.caster(); ServerPlayer partner = form.offer.partner();
		ConcordPackets.Cinematic packet = new ConcordPackets.Cinematic(form.offer.id(), form.dimension, caster.getId(), partner.getId(),
				form.start, form.at, form.color1, form.color2, form.offer.cast().seed(), ending, joined);
		for (ServerPlayer player : caster.server.getPlayerList().getPlayers()) {
			if (ending || (player.level() == caster.level() && player.distanceToSqr(form.at) < 16384.0))
				PacketDistributor.sendToPlayer(player, packet);
		}
	}
	private static void sound(Form form, SoundEvent sound, float volume, float pitch) {
		form.offer.caster().serverLevel().playSound(null, form.at.x, form.at.y + 1.0, form.at.z, sound, SoundSource.PLAYERS, volume, pitch);
	}
	private static void end(Form form, boolean joined) {
		ServerPlayer caster = form.offer.caster(); ServerPlayer partner = form.offer.partner();
		// Removing by key and value makes end() idempotent: a second call for the same Form, from
		// damage and tick in one tick, returns here.
		if (!MEMBERS.remove(caster.getUUID(), form)) return;
		MEMBERS.remove(partner.getUUID(), form);
		ArtsStatus.remove(caster, ArtsStatus.Kind.ROOT, "arcana:soul_concord");
		ArtsStatus.remove(partner, ArtsStatus.Kind.ROOT, "arcana:soul_concord");
		ArtsVisuals.finish(form.visual, form.at, joined ? 22 : 20);
		if (joined) {
			// A failed join is downgraded to joined = false so that the closing cinematic below
			// reports it as not joined.
			try { SoulConcord.join(form.offer); } catch (RuntimeException failure) { joined = false; SoulConcord.empty(caster, ArcanaText.of(failure)); SoulConcord.empty(partner, ArcanaText.of(failure)); }
		} else {
			SoulConcord.empty(caster, ArcanaText.tr("arcana.soul_concord.formation_interrupted"));
			SoulConcord.empty(partner, ArcanaText.tr("arcana.soul_concord.formation_interrupted"));
		}
		movie(form, true, joined);
	}
	@SubscribeEvent public static void tick(ServerTickEvent.Post event) {
		// Iterates a copy because end() mutates MEMBERS, and the HashSet collapses the two entries
		// per formation into one visit.
		for (Form form : new HashSet<>(MEMBERS.values())) {
			ServerPlayer caster = form.offer.caster(); ServerPlayer partner = form.offer.partner();
			// Age in ticks since start; e.g. start 1000 and now 1070 gives 70, which equals LENGTH
			// and completes the join.
			int age = (int) (event.getServer().overworld().getGameTime() - form.start);
			if (!caster.isAlive() || !partner.isAlive() || caster.hasDisconnected() || partner.hasDisconnected()
					|| caster.level() != partner.level() || caster.distanceToSqr(partner) > 20 || caster.isPassenger()
					|| partner.isPassenger() || caster.isSpectator() || partner.isSpectator()
					|| ArtsStatus.has(caster, ArtsStatus.Kind.STUN) || ArtsStatus.has(partner, ArtsStatus.Kind.STUN)) {
				end(form, false); continue;
			}
			// Cue sounds fire on exact ages 28, 48 and 58, so each plays once provided tick() runs
			// every tick.
			if (age == 28) sound(form, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.9f, 0.7f);
			if (age == 48) sound(form, SoundEvents.BEACON_POWER_SELECT, 0.9f, 1.2f);
			if (age == 58) sound(form, SoundEvents.BEACON_ACTIVATE, 1.1f, 1.3f);
			if (age >= LENGTH) end(form, true);
		}
	}
	/**
	 * Lowest priority lets other handlers cancel or zero the damage first; only damage that still
	 * lands interrupts the formation.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST) public static void damage(LivingIncomingDamageEvent event) {
		if (event.isCanceled() || !(event.getAmount() > 0f) || !(event.getEntity() instanceof ServerPlayer player)) return;
		Form form = MEMBERS.get(player.getUUID()); if (form != null) end(form, false);
	}
	/**
	 * Ends each formation as interrupted while players are still present, so statuses and messages
	 * are cleaned up before shutdown.
	 */
	@SubscribeEvent public static void stopping(ServerStoppingEvent event) { for (Form form : new HashSet<>(MEMBERS.values())) end(form, false); }
	/**
	 * Drops any remaining entries after the server has fully stopped.
	 */
	@SubscribeEvent public static void stopped(ServerStoppedEvent event) { MEMBERS.clear(); }
	private ConcordFormation() { }
}
