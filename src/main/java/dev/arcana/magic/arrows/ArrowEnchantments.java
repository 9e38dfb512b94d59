/*
 * Adds spell effects to bow shots that players fire. A player picks arrow spells with toggle; when
 * a bow shot begins, prepare charges mana for all active spells and stores the paid shot in a
 * thread-local. spawn then uses that shot to move the arrow to the bow hand, raise its damage,
 * optionally swap it for a light projectile, and tag it with persistent data. On a hit, impact
 * reads that tag once to burn, slow, splash, place fire or water, or explode. Each player's
 * active-spell signature is also published to visuals whenever it changes, every 20 ticks, and
 * when another player starts tracking them.
 */
package dev.arcana.magic.arrows;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.arts.dispel.Dispel;
import dev.arcana.magic.combo.ComboService;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.pocket.PocketRifts;
import dev.arcana.magic.progression.RankProgression;
import dev.arcana.magic.server.ArcanaExplosions;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class ArrowEnchantments {
	/**
	 * Key of the compound stored in an arrow's persistent data; it holds mask, tiers, levels and
	 * charge, plus the mob and spent flags.
	 */
	private static final String DATA = "arcana_arrow_enchantments";
	/**
	 * Holds the paid shot from prepare until finish; spawn reads it without clearing it, and it is
	 * visible only to the thread that set it.
	 */
	private static final ThreadLocal<Shot> SHOT = new ThreadLocal<>();
	/**
	 * Last published signature per player UUID, which lets tick skip unchanged players; entries
	 * are dropped on logout and server stop.
	 */
	private static final Map<UUID, Integer> PRESENCE = new HashMap<>();
	/**
	 * mask has one bit per ArrowSpells.ORDER index (four bits), tiers packs two bits per index,
	 * levels packs four bits per index, and price is the mana already spent.
	 */
	private record Shot(ServerPlayer owner, int mask, int tiers, int levels, double price) {
	}
	private ArrowEnchantments() {
	}

	/**
	 * A missing tag reads as an empty compound, so its mask is 0 and the result is false; only the
	 * low four bits count.
	 */
	public static boolean enchanted(Projectile arrow) {
		return arrow instanceof AbstractArrow
				&& (arrow.getPersistentData().getCompound(DATA).getInt("mask") & 0xF) != 0;
	}

	public static boolean isArrowSpell(String id) {
		return ArrowSpells.isArrowSpell(id);
	}

	/**
	 * Tags a mob-fired arrow with zero tiers and levels and full charge; the mob flag is what lets
	 * spendMob claim it later.
	 */
	public static void markMob(AbstractArrow arrow, int mask) {
		CompoundTag data = new CompoundTag();
		data.putInt("mask", mask & 0xF);
		data.putInt("tiers", 0);
		data.putInt("levels", 0);
		data.putDouble("charge", 1.0D);
		data.putBoolean("mob", true);
		arrow.getPersistentData().put(DATA, data);
	}

	/**
	 * Returns the mask only once: the first call sets spent, so later calls return 0, and impact
	 * also skips the arrow from then on. Untagged and player arrows return 0.
	 */
	public static int spendMob(AbstractArrow arrow) {
		CompoundTag data = arrow.getPersistentData().getCompound(DATA);
		if (!data.getBoolean("mob") || data.getBoolean("spent")) {
			return 0;
		}
		data.putBoolean("spent", true);
		arrow.getPersistentData().put(DATA, data);
		return data.getInt("mask") & 0xF;
	}

	/**
	 * If id is not in ORDER, indexOf gives -1 and the shift yields the sign bit, so callers check
	 * isArrowSpell or iterate ORDER first.
	 */
	private static int bit(String id) {
		return 1 << ArrowSpells.ORDER.indexOf(id);
	}

	/**
	 * Throws a Refusal for a dead or spectating player or an unlearned or non-arrow spell. The
	 * rank and dispel gates run only when the spell is being turned on. If the spell was active,
	 * remove turns it off; otherwise it is added, and without the combine skill the other spells
	 * are cleared first. For example, with {fire} active and no skill, enabling water leaves
	 * {water}; with the skill it leaves {fire, water}.
	 */
	public static void toggle(ServerPlayer player, String id) {
		if (!player.isAlive() || player.isSpectator()) {
			throw Refusal.of("arcana.arrows.refusal.busy");
		}
		MagicProfile profile = MagicServer.INSTANCE.profile(player);
		if (!isArrowSpell(id) || !profile.spells.contains(id)) {
			throw Refusal.of("arcana.arrows.refusal.not_learned");
		}
		if (!profile.arrowEnchantments.contains(id)) {
			RankProgression.require(player, id);
		}
		if (!profile.arrowEnchantments.contains(id)) {
			Dispel.require(player, id);
		}
		normalize(player);
		if (!profile.arrowEnchantments.remove(id)) {
			if (!canCombine(player)) {
				profile.arrowEnchantments.clear();
			}
			profile.arrowEnchantments.add(id);
		}
		ComboService.toggleChanged(player, id, profile.arrowEnchantments.contains(id));
		profile.save(player);
		publish(player);
		MagicServer.INSTANCE.sync(player, false);
		MagicSounds.at(player, "slot_select");
	}

	/**
	 * The skill must be both learned and enabled; learning it alone does not allow combining.
	 */
	public static boolean canCombine(ServerPlayer player) {
		MagicProfile profile = MagicServer.INSTANCE.profile(player);
		return profile.skills.contains("arcana:arrow_modifications")
				&& profile.enabledSkills.contains("arcana:arrow_modifications");
	}

	/**
	 * Drops spells the player's rank cannot use and spells missing from the catalog. The
	 * before/after comparison is order-sensitive, and only a change triggers a save and a publish.
	 */
	public static void normalize(ServerPlayer player) {
		MagicProfile profile = MagicServer.INSTANCE.profile(player);
		var before = new ArrayList<>(profile.arrowEnchantments);
		profile.normalizeArrowEnchantments();
		profile.arrowEnchantments.removeIf(id -> !RankProgression.canUse(profile, id));
		profile.arrowEnchantments.removeIf(id -> MagicCatalog.INSTANCE.spell(id) == null);
		if (!before.equals(new ArrayList<>(profile.arrowEnchantments))) {
			profile.save(player);
			publish(player);
		}
	}

	/**
	 * ORs the bit of each active arrow spell; ids that are not arrow spells are ignored, and
	 * duplicates do no harm.
	 */
	public static int mask(ServerPlayer player) {
		int result = 0;
		for (String id : MagicServer.INSTANCE.profile(player).arrowEnchantments) {
			if (isArrowSpell(id)) {
				result |= bit(id);
			}
		}
		return result;
	}

	/**
	 * Two bits per ORDER index; for example, tier 1 at index 0 and tier 2 at index 3 give 1 | (2
	 * << 6) = 129.
	 */
	public static int packedTiers(ServerPlayer player) {
		int tiers = 0;
		for (int i = 0; i < ArrowSpells.ORDER.size(); i++) {
			tiers |= ArrowEnchantmentBalance.tier(SpellEvolution.tier(player, ArrowSpells.ORDER.get(i))) << (i * 2);
		}
		return tiers;
	}

	private static void publish(ServerPlayer player) {
		int mask = mask(player);
		int tiers = packedTiers(player);
		// The signature puts the mask in bits 0–3 and the tiers from bit 4 up; mask 5 with tiers
		// 129 stores 5 | 2064 = 2069.
		PRESENCE.put(player.getUUID(), mask | (tiers << 4));
		ArrowVisuals.presence(player, mask, tiers);
	}

	/**
	 * Recomputes each online player's signature every server tick. It publishes when the signature
	 * differs from the cached one (a missing entry reads as -1) or on every 20th tick of the
	 * player's own tick count.
	 */
	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
			int signature = mask(player) | (packedTiers(player) << 4);
			if (player.tickCount % 20 == 0
					|| PRESENCE.getOrDefault(player.getUUID(), -1) != signature) {
				publish(player);
			}
		}
	}

	/**
	 * Republishes the tracked player so that a newly tracking client gets their current arrow
	 * state.
	 */
	@SubscribeEvent
	public static void tracking(PlayerEvent.StartTracking event) {
		if (event.getTarget() instanceof ServerPlayer player) {
			publish(player);
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		PRESENCE.remove(event.getEntity().getUUID());
	}

	/**
	 * SHOT.remove only clears the value for the thread handling this event.
	 */
	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		PRESENCE.clear();
		SHOT.remove();
	}

	/**
	 * Clears any earlier shot first, so a refused or unpaid draw can never reuse an old one. Only
	 * a living, non-spectating server player using a BowItem with ammo, outside a pocket rift, can
	 * get a paid shot.
	 */
	public static void prepare(LivingEntity living, ItemStack weapon, List<ItemStack> ammo) {
		SHOT.remove();
		if (!(living instanceof ServerPlayer owner)
				|| !(weapon.getItem() instanceof BowItem)
				|| ammo.isEmpty()
				|| !owner.isAlive()
				|| owner.isSpectator()
				|| PocketRifts.isInside(owner)) {
			return;
		}
		normalize(owner);
		int mask = mask(owner);
		if (mask == 0) {
			return;
		}
		// total adds up the mana of each active spell; levels packs each spell's mastery level
		// into four bits at its ORDER index.
		double total = 0.0D;
		int levels = 0;
		for (int i = 0; i < ArrowSpells.ORDER.size(); i++) {
			String id = ArrowSpells.ORDER.get(i);
			if ((mask & (1 << i)) == 0) {
				continue;
			}
			MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(id);
			// Returns before any mana is charged, because payment happens only after this loop.
			if (spell == null) {
				return;
			}
			total += SpellEvolution.mana(owner, spell);
			levels |= ArrowEnchantmentBalance.level(SpellMastery.level(owner, id)) << (i * 4);
		}
		// If payment fails, no shot is stored, so the arrow spawns as a plain arrow after the
		// notice.
		double price = ManaPool.cost(owner, total);
		if (!ManaPool.spendQuoted(owner, price)) {
			MagicServer.notice(owner, "ERROR", ArcanaText.tr("arcana.arrows.unpaid"));
			return;
		}
		// Tiers are read again at payment time and stored with the shot, so spawn and impact use
		// the values that were paid for.
		SHOT.set(new Shot(owner, mask, packedTiers(owner), levels, price));
		MagicServer.INSTANCE.sync(owner, false);
	}

	/**
	 * Must be called once the shot's arrows have spawned; until then, every arrow this owner
	 * spawns on this thread is enchanted.
	 */
	public static void finish() {
		SHOT.remove();
	}

	/**
	 * Stands in for addFreshEntity: entities that are not arrows, arrows from another owner, or
	 * calls with no pending shot are added unchanged. It returns whether the entity was added.
	 */
	public static boolean spawn(ServerLevel level, Entity entity) {
		Shot shot = SHOT.get();
		if (shot == null
				|| !(entity instanceof AbstractArrow projectile)
				|| projectile.getOwner() != shot.owner()) {
			return level.addFreshEntity(entity);
		}
		atBow(shot.owner(), projectile);
		double velocity = projectile.getDeltaMovement().length();
		double charge = ArrowEnchantmentBalance.charge(velocity);
		double bonus = 0.0D;
		int bit = 1;
		while (bit <= 8) {
			if ((shot.mask() & bit) != 0) {
				bonus += ArrowEnchantmentBalance.bonus(
						bit,
						level(shot.levels(), bit),
						ArrowEnchantmentBalance.packed(shot.tiers(), bit));
			}
			bit <<= 1;
		}
		// Vanilla arrow damage multiplies base damage by speed, so adding bonus × charge ÷ speed
		// gives about bonus × charge extra damage on hit. For example, bonus 4, charge 1 and speed
		// 3 add 1.33 base, which is 4 after the multiply; the 0.3 floor stops a very slow arrow
		// from getting a huge base damage.
		projectile.setBaseDamage(projectile.getBaseDamage()
				+ bonus * charge / Math.max(0.3D, velocity));
		// Bit 4 replaces the arrow with a light projectile that copies its saved state and UUID;
		// the original arrow is never added to the level.
		if ((shot.mask() & 4) != 0) {
			ArrowLightProjectile luminous = new ArrowLightProjectile(
					ArcanaArrowContent.LIGHT_PROJECTILE, level);
			CompoundTag saved = new CompoundTag();
			projectile.saveWithoutId(saved);
			luminous.load(saved);
			luminous.setUUID(projectile.getUUID());
			double speed = ArrowEnchantmentBalance.speed(
					level(shot.levels(), 4),
					ArrowEnchantmentBalance.packed(shot.tiers(), 4))
					* Math.max(0.35D, charge);
			// Rescales base damage so that base damage × speed stays the same at the new speed;
			// for example, base 3 at speed 3 becomes 1.5 at speed 6.
			luminous.setBaseDamage(projectile.getBaseDamage() * velocity / speed);
			luminous.setDeltaMovement(projectile.getDeltaMovement().normalize().scale(speed));
			luminous.appearance(shot.mask(), shot.tiers(), (float) charge);
			projectile = luminous;
		}
		// The tag is written after any swap, so it lands on the entity that is actually added.
		CompoundTag data = new CompoundTag();
		data.putInt("mask", shot.mask());
		data.putInt("tiers", shot.tiers());
		data.putInt("levels", shot.levels());
		data.putDouble("charge", charge);
		projectile.getPersistentData().put(DATA, data);
		boolean added = level.addFreshEntity(projectile);
		// If the add fails, the mana has already been spent but no visuals, mastery credit or
		// trace follow.
		if (!added) {
			return false;
		}
		ArrowVisuals.shot(
				shot.owner(),
				projectile.position(),
				projectile.getDeltaMovement().normalize(),
				shot.mask(),
				shot.tiers(),
				charge);
		ArrowVisuals.track(shot.owner(), projectile, shot.mask(), shot.tiers(), charge);
		// Each active spell gets its own mastery credit for the shot.
		for (int i = 0; i < ArrowSpells.ORDER.size(); i++) {
			if ((shot.mask() & (1 << i)) != 0) {
				SpellMastery.combat(shot.owner(), ArrowSpells.ORDER.get(i));
			}
		}
		CombatTrace.record(Map.of(
				"kind", "arrow_shot",
				"caster", shot.owner().getUUID().toString(),
				"projectile", projectile.getUUID().toString(),
				"mask", shot.mask(),
				"tiers", shot.tiers(),
				"cost", shot.price(),
				"velocity", projectile.getDeltaMovement().length(),
				"tick", level.getGameTime(),
				"mana", ManaPool.refresh(shot.owner()),
				"stages", ArrowSpells.ORDER.stream()
						.filter(id -> (shot.mask() & bit(id)) != 0)
						.toList()));
		return true;
	}

	/**
	 * Moves the arrow to a muzzle point 0.55 forward, 0.19 toward the bow side and 0.12 down from
	 * the eye. At yaw 0 (facing +Z), right is (-1, 0, 0). The sign flips for a left main arm and
	 * flips again when the off hand is in use.
	 */
	private static void atBow(ServerPlayer owner, AbstractArrow arrow) {
		Vec3 eye = owner.getEyePosition();
		Vec3 look = owner.getLookAngle().normalize();
		double yaw = Math.toRadians(owner.getYRot());
		Vec3 right = new Vec3(-Math.cos(yaw), 0.0D, -Math.sin(yaw));
		Vec3 up = right.cross(look).normalize();
		int sign = owner.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
		if (owner.getUsedItemHand() == InteractionHand.OFF_HAND) {
			sign = -sign;
		}
		Vec3 muzzle = eye.add(look.scale(0.55D))
				.add(right.scale(0.19D * sign))
				.add(up.scale(-0.12D));
		BlockHitResult wall = owner.serverLevel().clip(new ClipContext(
				eye, muzzle, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, owner));
		// If a block lies between eye and muzzle, the muzzle is pulled back to 0.02 short of the
		// hit point, toward the eye, so the arrow does not start inside the wall.
		if (wall.getType() == HitResult.Type.BLOCK) {
			muzzle = wall.getLocation().add(eye.subtract(muzzle).normalize().scale(0.02D));
		}
		// Keeps the original heading by aiming at the first block within 64 blocks along it, or at
		// the point 64 blocks out, then re-aims from the muzzle at the same speed.
		Vec3 motion = arrow.getDeltaMovement();
		Vec3 aim = eye.add(motion.normalize().scale(64.0D));
		BlockHitResult block = owner.serverLevel().clip(new ClipContext(
				eye, aim, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, owner));
		if (block.getType() == HitResult.Type.BLOCK) {
			aim = block.getLocation();
		}
		Vec3 adjusted = aim.subtract(muzzle);
		arrow.setPos(muzzle);
		// Skips re-aiming when the muzzle almost coincides with the aim point, so a near-zero
		// vector is never normalized.
		if (adjusted.lengthSqr() > 1.0E-4D) {
			arrow.setDeltaMovement(adjusted.normalize().scale(motion.length()));
		}
	}

	/**
	 * Reads the spell's four-bit mastery level and clamps it to 0–10; a stored value of 12 reads
	 * as 10.
	 */
	private static int level(int packed, int bit) {
		return Math.clamp(
				(packed >> (ArrowEnchantmentBalance.index(bit) * 4)) & 0xF,
				0,
				10);
	}
	/**
	 * Returns null unless the combat owner is a ServerPlayer in the arrow's own level; callers
	 * then do nothing.
	 */
	private static ServerPlayer owner(Projectile arrow) {
		Entity owner = DeflectingAura.combatOwner(arrow);
		return owner instanceof ServerPlayer player && player.level() == arrow.level()
				? player
				: null;
	}

	/**
	 * True only on the server for a tagged arrow whose owner is present, when the target is that
	 * owner or friendly to them.
	 */
	public static boolean friendly(Projectile arrow, Entity target) {
		if (arrow.level().isClientSide
				|| !arrow.getPersistentData().contains(DATA)) {
			return false;
		}
		ServerPlayer owner = owner(arrow);
		return owner != null && (target == owner || SummonAction.friendly(owner, target));
	}

	/**
	 * The hit point is taken as the center of the target's bounding box.
	 */
	public static void hitEntity(AbstractArrow arrow, Entity target) {
		impact(
				arrow,
				new EntityHitResult(target, target.getBoundingBox().getCenter()),
				target instanceof LivingEntity living ? living : null);
	}

	public static void hitBlock(AbstractArrow arrow, BlockHitResult hit) {
		impact(arrow, hit, null);
	}

	private static void impact(AbstractArrow arrow, HitResult hit, LivingEntity direct) {
		if (!(arrow.level() instanceof ServerLevel level)
				|| !arrow.getPersistentData().contains(DATA)) {
			return;
		}
		CompoundTag data = arrow.getPersistentData().getCompound(DATA);
		if (data.getBoolean("spent")) {
			return;
		}
		ServerPlayer owner = owner(arrow);
		// A hit on a friendly direct target returns before spent is set, so the arrow can still
		// trigger on a later hit.
		if (owner == null || (direct != null && SummonAction.friendly(owner, direct))) {
			return;
		}
		data.putBoolean("spent", true);
		int mask = data.getInt("mask") & 0xF;
		int tiers = data.getInt("tiers");
		int levels = data.getInt("levels");
		// A non-finite charge falls back to 0.1; otherwise charge is clamped to the range 0.1–1.0.
		double charge = Double.isFinite(data.getDouble("charge"))
				? Math.clamp(data.getDouble("charge"), 0.1D, 1.0D)
				: 0.1D;
		Vec3 at = hit.getLocation();
		// Bit 1 burns and bit 2 slows, each on the direct target and on splash targets; bit 1 also
		// places fire on block hits, and bit 2 places water on any hit.
		for (int bit : new int[] { 1, 2 }) {
			if ((mask & bit) == 0) {
				continue;
			}
			int mastery = level(levels, bit);
			int tier = ArrowEnchantmentBalance.packed(tiers, bit);
			// Splash radius shrinks with charge; a base radius of 3 at charge 0.5 reaches 1.5.
			double radius = ArrowEnchantmentBalance.splashRadius(mastery, tier) * charge;
			if (direct != null && direct.isAlive()) {
				apply(owner, arrow, direct, bit, mastery, tier, false);
			}
			if (radius > 0.0D) {
				for (LivingEntity target : level.getEntitiesOfClass(
						LivingEntity.class,
						new AABB(at, at).inflate(radius),
						candidate -> candidate != direct
								&& candidate.isAlive()
								&& !candidate.isSpectator()
								&& !SummonAction.friendly(owner, candidate)
								&& !ProtectionShields.shelters(candidate, at, owner))) {
					// The box query covers a cube, so a squared-distance check from each target's
					// center trims it to a sphere; each target also needs a clear line of collider
					// blocks from the impact point to its eyes.
					if (!(target.getBoundingBox().getCenter().distanceToSqr(at) > radius * radius)
							&& level.clip(new ClipContext(
									at, target.getEyePosition(),
									ClipContext.Block.COLLIDER,
									ClipContext.Fluid.NONE, arrow)).getType()
									== HitResult.Type.MISS) {
						apply(owner, arrow, target, bit, mastery, tier, true);
					}
				}
			}
			if (bit == 1 && hit instanceof BlockHitResult block) {
				ignite(owner, block);
			}
			if (bit == 2) {
				water(owner, hit);
			}
		}
		// The owner-hit notice for the direct target is sent once, after both effect bits.
		if (direct != null && direct.isAlive()) {
			SummonAction.ownerHit(owner, direct);
		}
		// Blast radius is scaled by charge, with a floor of 0.45, and by the owner's output
		// factor; a base radius of 4 at charge 0.2 and factor 1 gives 1.8.
		if ((mask & 8) != 0) {
			double radius = ArrowEnchantmentBalance.blastRadius(
					level(levels, 8),
					ArrowEnchantmentBalance.packed(tiers, 8)) * Math.max(0.45D, charge)
					* SpellOutput.factor(owner, "arcana:explosion_arrow");
			ArcanaExplosions.explode(
					owner,
					arrow,
					at,
					radius,
					ArrowEnchantmentBalance.packed(tiers, 8));
		}
		ArrowVisuals.hit(owner, at, arrow.getDeltaMovement().normalize(), mask, tiers, charge);
		CombatTrace.record(Map.of(
				"kind", "arrow_hit",
				"caster", owner.getUUID().toString(),
				"projectile", arrow.getUUID().toString(),
				"mask", mask,
				"tiers", tiers,
				"tick", level.getGameTime(),
				"position", List.of(at.x, at.y, at.z),
				"mana", ManaPool.refresh(owner),
				"stages", ArrowSpells.ORDER.stream()
						.filter(id -> (mask & bit(id)) != 0)
						.toList()));
		// Only exploding arrows are removed here; other arrows stay in the world after their
		// effects.
		if ((mask & 8) != 0) {
			arrow.discard();
		}
	}

	/**
	 * Only splash targets take the extra damage, 45% of the spell bonus, and the owner-hit notice
	 * is sent only if that damage landed. Bit 1 sets the target on fire; any other bit applies
	 * slowness, with amplifier 2 for tier 2, 1 for tier 1 and 0 otherwise.
	 */
	private static void apply(ServerPlayer owner, AbstractArrow arrow,
							  LivingEntity target, int bit, int mastery, int tier, boolean splash) {
		if (splash && target.hurt(owner.damageSources().mobProjectile(arrow, owner),
				(float) (ArrowEnchantmentBalance.bonus(bit, mastery, tier)
						* 0.45))) {
			SummonAction.ownerHit(owner, target);
		}
		if (bit == 1) {
			target.igniteForSeconds(ArrowEnchantmentBalance.burnSeconds(mastery, tier));
		} else {
			target.addEffect(new MobEffectInstance(
					MobEffects.MOVEMENT_SLOWDOWN,
					ArrowEnchantmentBalance.slowTicks(mastery, tier),
					tier == 2 ? 2 : tier == 1 ? 1 : 0), owner);
		}
	}

	private static void ignite(ServerPlayer owner, BlockHitResult hit) {
		// Fire is placed on the struck face only where the owner may build and no shield protects the block.
		ServerLevel level = owner.serverLevel();
		BlockPos pos = hit.getBlockPos().relative(hit.getDirection());
		if (!owner.getAbilities().mayBuild
				|| !level.hasChunkAt(pos)
				|| level.isOutsideBuildHeight(pos)
				|| !level.getWorldBorder().isWithinBounds(pos)
				|| !level.mayInteract(owner, pos)
				|| !owner.mayInteract(level, pos)
				|| !level.isEmptyBlock(pos)
				|| ProtectionShields.protects(level, pos)) {
			return;
		}
		// The fire state is chosen for this position and must be able to survive there before any
		// event is posted.
		BlockState fire = BaseFireBlock.getState(level, pos);
		if (!fire.canSurvive(level, pos)) {
			return;
		}
		// Posts a placement event so that protection handlers can cancel it; the overrides report
		// fire as the block being placed.
		BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
		var event = new BlockEvent.EntityPlaceEvent(
				snapshot, level.getBlockState(hit.getBlockPos()), owner) {
			@Override
			public BlockState getPlacedBlock() {
				return fire;
			}

			public BlockState getState() {
				return fire;
			}
		};
		// Checks again that the cell is empty, because event handlers may have changed it.
		if (NeoForge.EVENT_BUS.post(event).isCanceled() || !level.isEmptyBlock(pos)) {
			return;
		}
		level.setBlockAndUpdate(pos, fire);
	}

	private static void water(ServerPlayer owner, HitResult hit) {
		// Places one water source on the struck block face or near a struck non-player entity.
		if (hit instanceof EntityHitResult entity
				&& entity.getEntity() instanceof Player) {
			return;
		}
		ServerLevel level = owner.serverLevel();
		if (!owner.getAbilities().mayBuild || owner.isSpectator()) {
			return;
		}
		Direction face = hit instanceof BlockHitResult block ? block.getDirection() : Direction.UP;
		BlockPos pos;
		if (hit instanceof BlockHitResult block) {
			pos = block.getBlockPos().relative(face);
		} else if (hit instanceof EntityHitResult entity) {
			// For entity hits, tries the entity's block, then the cell at the hit point, then the
			// block above the entity, keeping the last one if none qualifies.
			pos = entity.getEntity().blockPosition();
			if (!waterCell(level, pos)) {
				pos = BlockPos.containing(hit.getLocation());
			}
			if (!waterCell(level, pos)) {
				pos = entity.getEntity().blockPosition().above();
			}
		} else {
			return;
		}
		if (!waterCell(level, pos) || !level.mayInteract(owner, pos)
				|| !owner.mayInteract(level, pos)
				|| ProtectionShields.protects(level, pos)) {
			return;
		}
		// In an ultra-warm dimension, the water only vaporizes: it plays a sound, sends smoke
		// particles and records a trace, and no block is placed.
		if (level.dimensionType().ultraWarm()) {
			Vec3 at = Vec3.atCenterOf(pos);
			level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.5F, 1.5F);
			level.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, 8, 0.2D, 0.2D, 0.2D, 0.02D);
			waterTrace(owner, pos, "vaporized");
			return;
		}
		// The block behind the struck face is reported as the placement target; for entity hits
		// the face is UP, so this is the block below.
		BlockPos against = pos.relative(face.getOpposite());
		if (!level.hasChunkAt(against)) {
			return;
		}
		BlockState water = Blocks.WATER.defaultBlockState();
		BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
		var event = new BlockEvent.EntityPlaceEvent(
				snapshot, level.getBlockState(against), owner) {
			@Override
			public BlockState getPlacedBlock() {
				return water;
			}

			public BlockState getState() {
				return water;
			}
		};
		if (NeoForge.EVENT_BUS.post(event).isCanceled() || !waterCell(level, pos)) {
			return;
		}
		// Sound and trace happen only when setting the block succeeds.
		if (level.setBlockAndUpdate(pos, water)) {
			level.playSound(null, pos, SoundEvents.BUCKET_EMPTY, SoundSource.PLAYERS, 0.55F, 1.25F);
			waterTrace(owner, pos, "source");
		}
	}

	/**
	 * A cell qualifies when its chunk is loaded, it is inside build height and the world border,
	 * and it holds air, fire or water.
	 */
	private static boolean waterCell(ServerLevel level, BlockPos pos) {
		if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)
				|| !level.getWorldBorder().isWithinBounds(pos)) {
			return false;
		}
		BlockState state = level.getBlockState(pos);
		return state.isAir() || state.getBlock() instanceof BaseFireBlock || state.is(Blocks.WATER);
	}

	/**
	 * The trace kind is arrow_water_source for a placed source and arrow_water_vaporized for any
	 * other result.
	 */
	private static void waterTrace(ServerPlayer owner, BlockPos pos, String result) {
		CombatTrace.record(Map.of(
				"kind", result.equals("source") ? "arrow_water_source" : "arrow_water_vaporized",
				"caster", owner.getUUID().toString(),
				"result", result,
				"position", List.of(pos.getX(), pos.getY(), pos.getZ()),
				"tick", owner.level().getGameTime()));
	}

}
