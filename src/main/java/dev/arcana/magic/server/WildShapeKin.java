package dev.arcana.magic.server;

import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.SwellGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * How mobs treat players in Wild Shape forms.
 * <ul>
 *     <li>Creepers flee players in form 2 and do not target them.</li>
 *     <li>Iron and snow golems hunt players in form 3, and calm down once the form is dropped unless the player
 *     hurt them.</li>
 *     <li>Enemies leave players in form 3 alone unless those players struck them a short while ago.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "arcana")
public final class WildShapeKin {

	/** How long, in ticks, a mob struck by a player in form 3 may attack that player. */
	private static final int PROVOKED = 20 * 30;
	/** Per mob, the game time until which each player that struck it may be attacked. */
	private static final Map<Mob, Map<UUID, Long>> provoked = new WeakHashMap<>();
	/** Which player in form 3 each golem is hunting. */
	private static final Map<Mob, UUID> hunts = new WeakHashMap<>();

	private WildShapeKin() {}

	/**
	 * Makes a creeper avoid players in form 2.
	 */
	private static final class Fear extends AvoidEntityGoal<Player> {

		Fear(final PathfinderMob creeper) {
			// The first test limits this to players in form 2; the last leaves out creative and
			// spectator players. The creeper flees within 6 blocks.
			super(creeper, Player.class, d -> d instanceof Player p && WildShape.form(p) == 2, 6f, 1, 1.2d, EntitySelector.NO_CREATIVE_OR_SPECTATOR::test);
		}

	}

	/**
	 * Makes a golem target players in form 3.
	 */
	private static final class Hunt extends NearestAttackableTargetGoal<Player> {

		Hunt(final Mob golem, final int chance, final boolean sight) {
			// The chance is the goal's random delay between searches, so a lower number searches
			// more often.
			super(golem, Player.class, chance, sight, false, d -> d instanceof Player p && WildShape.form(p) == 3);
		}

	}

	/* Goals are server-side. */

	@SubscribeEvent
	public static void joined(final EntityJoinLevelEvent event) {
		if (event.getLevel().isClientSide) return;
		Guard.run("Wild Shape", () -> {
			final var mob = event.getEntity();
			// The has checks keep a mob that joins a level again, as after reloading or changing
			// dimension, from stacking a second goal.
			if (mob instanceof final Creeper creeper && !has(creeper.goalSelector, Fear.class)) creeper.goalSelector.addGoal(3, new Fear(creeper));
			//the iron golem searches more often and without needing sight; the snow golem needs sight, at the top priority
			if (mob instanceof final IronGolem golem && !has(golem.targetSelector, Hunt.class)) golem.targetSelector.addGoal(3, new Hunt(golem, 5, false));
			if (mob instanceof final SnowGolem golem && !has(golem.targetSelector, Hunt.class)) golem.targetSelector.addGoal(1, new Hunt(golem, 10, true));
		});
	}

	private static boolean has(final GoalSelector selector, final Class<?> type) {
		for (final var goal : selector.getAvailableGoals()) {
			if (type.isInstance(goal.getGoal())) return true;
		}
		return false;
	}

	/* Run on the server. */

	@SubscribeEvent
	public static void target(final LivingChangeTargetEvent event) {
		// The cheap checks come before Guard so most target changes leave at once.
		if (!(event.getNewAboutToBeSetTarget() instanceof final Player player) || event.getEntity().level().isClientSide) return;
		final var mob = event.getEntity();
		final var form = WildShape.form(player);
		// Golems go on even when the player is in no form, so a hunt that is over can still be
		// ended.
		if (form == 0 && !(mob instanceof IronGolem) && !(mob instanceof SnowGolem)) return;
		Guard.run("Wild Shape", () -> {
			if (mob instanceof IronGolem || mob instanceof SnowGolem) {
				// Only a change of target to a player in form 3 records a hunt; a later change to
				// the same player out of that form ends it here.
				if (form == 3) hunts.put((Mob) mob, player.getUUID());
				else if (player.getUUID().equals(hunts.get(mob))) {
					//a golem the player has hurt keeps after them
					if (mob.getLastHurtByMob() == player) return;
					hunts.remove(mob);
					calm((Mob) mob, player);
					event.setNewAboutToBeSetTarget(null);
				}
				return;
			}
			//creepers leave form 2 alone, and enemies that ignore form 3 do too
			if (form == 2 && mob instanceof Creeper) event.setNewAboutToBeSetTarget(null);
			else if (form == 3 && mob instanceof Mob m && ignores(m, player)) event.setNewAboutToBeSetTarget(null);
		});
	}

	/**
	 * Ends the hunts of golems after the given player; those the player has not hurt calm down and drop them as target.
	 */
	static void release(final ServerPlayer player) {
		// Iterates over a copy because entries are removed while looping.
		for (final var entry : List.copyOf(hunts.entrySet())) {
			final var golem = entry.getKey();
			if (!player.getUUID().equals(entry.getValue())) continue;
			hunts.remove(golem);
			//a golem the player has hurt stays angry
			if (golem.isRemoved() || golem.getLastHurtByMob() == player) continue;
			calm(golem, player);
			if (golem.getTarget() == player) golem.setTarget(null);
		}
	}

	private static void calm(final Mob golem, final Player player) {
		//drops a lasting anger at the player
		if (golem instanceof final NeutralMob neutral && player.getUUID().equals(neutral.getPersistentAngerTarget())) neutral.stopBeingAngry();
	}

	/**
	 * Cancels melee damage to a player in form 3 from a mob that ignores them.
	 */
	@SubscribeEvent
	public static void spared(final LivingIncomingDamageEvent event) {
		if (!(event.getEntity() instanceof final ServerPlayer player)) return;
		if (WildShape.form(player) != 3) return;
		final var source = event.getSource();
		// A projectile or anything the mob owns fails here because the direct entity and the cause
		// must be the same mob.
		if (!source.is(DamageTypes.MOB_ATTACK) || !(source.getDirectEntity() instanceof final Mob guilty) || source.getEntity() != guilty) return; //only a mob's own melee attack
		Guard.run("Wild Shape", () -> {
			if (ignores(guilty, player)) event.setCanceled(true);
		});
	}

	/**
	 * Lets a mob struck by a player in form 3 attack that player for {@link #PROVOKED} ticks.
	 */
	@SubscribeEvent
	public static void provoke(final LivingIncomingDamageEvent event) {
		if (!(event.getEntity() instanceof final Mob mob)) return;
		if (!(event.getSource().getEntity() instanceof final ServerPlayer player) || WildShape.form(player) != 3) return;
		Guard.run("Wild Shape", () -> {
			// Each hit sets the deadline afresh, 600 ticks after the latest one, instead of adding
			// to it.
			provoked.computeIfAbsent(mob, m -> new HashMap<>()).put(player.getUUID(), mob.level().getGameTime() + PROVOKED);
		});
	}

	/**
	 * Whether an enemy, on the server, leaves a player in form 3 alone because that player has not provoked it lately.
	 */
	public static boolean ignores(final Mob mob, final LivingEntity target) {
		if (!(target instanceof final Player player) || (WildShape.form(player) != 3) || mob.level().isClientSide) return false;
		// Wardens, bosses and summoned mobs never ignore a player in form 3.
		if (!(mob instanceof Enemy) || mob instanceof Warden || mob.getType().is(Tags.EntityTypes.BOSSES) || SummonAction.owned(mob)) return false;
		final var marks = provoked.get(mob);
		final var until = marks == null ? null : marks.get(player.getUUID());
		// A provocation ends exactly on its deadline tick; with none recorded the mob ignores the
		// player.
		return until == null || mob.level().getGameTime() >= until;
	}

	/* Run on the server. */

	/**
	 * Clears the player's provocations, then makes nearby mobs that ignore the player drop them as target and from
	 * their attack and anger memories.
	 */
	static void blend(final ServerPlayer player) {
		// Provocations are cleared first so the ignores test below holds for mobs this player had
		// struck.
		for (final var marks : provoked.values()) marks.remove(player.getUUID());
		for (final var mob : player.serverLevel().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(64), m -> ignores(m, player))) {
			if (mob.getTarget() == player) mob.setTarget(null);
			final var brain = mob.getBrain();
			if (brain.isMemoryValue(MemoryModuleType.ATTACK_TARGET, player)) brain.eraseMemory(MemoryModuleType.ATTACK_TARGET);
			// ANGRY_AT holds a UUID, not the entity, so it is compared with the player's UUID.
			if (brain.isMemoryValue(MemoryModuleType.ANGRY_AT, player.getUUID())) brain.eraseMemory(MemoryModuleType.ANGRY_AT);
		}
	}

	/**
	 * Makes nearby creepers that target the player and are not ignited stop swelling and drop the target.
	 */
	static void scare(final ServerPlayer player) {
		for (final var creeper : player.serverLevel().getEntitiesOfClass(Creeper.class, player.getBoundingBox().inflate(12), c -> c.getTarget() == player && !c.isIgnited())) {
			//stop the running swell goal
			for (final var goal : creeper.goalSelector.getAvailableGoals()) {
				// The swell goal is stopped directly; only setting the swell direction could leave
				// the running goal to start it again.
				if (goal.isRunning() && goal.getGoal() instanceof SwellGoal) goal.stop();
			}
			creeper.setSwellDir(-1);
			creeper.setTarget(null);
		}
	}

	/**
	 * Every ten ticks, makes nearby phantoms drop their targets, with a hiss if any did.
	 */
	static void hiss(final ServerPlayer player) {
		// Runs on one tick in ten, keyed to the player's own tick count.
		if (player.tickCount % 10 != 0) return;
		boolean spoke = false;
		for (final var phantom : player.serverLevel().getEntitiesOfClass(Phantom.class, player.getBoundingBox().inflate(16), p -> p.getTarget() != null)) {
			phantom.setTarget(null);
			spoke = true;
		}
		if (spoke) player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.CAT_HISS, SoundSource.PLAYERS, 1f, 1f);
	}

	/** What this class knows of a mob and a player, for debugging. */
	public static Map<String, Object> debug(final Mob mob, final Player player) {
		final var out = new LinkedHashMap<String, Object>();
		out.put("fear", has(mob.goalSelector, Fear.class));
		out.put("hunt", has(mob.targetSelector, Hunt.class));
		out.put("ignores", ignores(mob, player));
		out.put("target", mob.getTarget() == null ? "" : ArcanaText.english(mob.getTarget().getName()));
		return out;
	}

}
