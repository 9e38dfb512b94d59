package dev.arcana.race;

import dev.arcana.magic.beginner.CheeseTouch;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Eating while a mouse. Mice and the mouse king get extra out of cheese, whether eaten as
 * the item or nibbled straight off a placed cheese block, and a mouse counts rotten flesh
 * and spider eyes toward its evolution.
 *
 * We ask the player what they ate, not where it came from.
 */
@EventBusSubscriber(modid = "arcana")
public final class RaceFood {

	private RaceFood() {
	}

	public static final String FEATURE = "Races (food)";
	public static final String CHEESE = "mouse.cheese";
	/** How long the mouse king's speed and haste last after a cheese. */
	public static final int FEAST_TICKS = 20 * 30;

	@SubscribeEvent
	public static void ate(LivingEntityUseItemEvent.Finish event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		ItemStack stack = event.getItem();
		Guard.run(FEATURE, player, () -> {
			String race = RaceTraits.race(player);
			if (CheeseTouch.ITEM != null && stack.is(CheeseTouch.ITEM)
					&& (race.equals("mouse") || race.equals("mouse_king"))) {
				cheese(player, race);
			}
			// A mouse grows toward the rat lord by eating rotten flesh and spider eyes.
			if (race.equals("mouse") && stack.is(Items.ROTTEN_FLESH)) {
				RaceEvolutions.feat(player, "rat_lord.flesh", 1);
			}
			if (race.equals("mouse") && stack.is(Items.SPIDER_EYE)) {
				RaceEvolutions.feat(player, "rat_lord.eyes", 1);
			}
		});
	}

	/**
	 * Cheese feeds a mouse once more. The king also heals and gets speed and haste;
	 * a plain mouse counts the cheese toward its evolution instead.
	 */
	private static void cheese(ServerPlayer player, String race) {
		FoodProperties food = CheeseTouch.ITEM.components().get(DataComponents.FOOD);
		if (food != null) {
			// The food bar takes the saturation as a modifier, so the total is split by twice the
			// nutrition; nutrition 4 with saturation 2.4 gives 0.3. A nutrition of 0 is kept from
			// dividing by zero.
			player.getFoodData().eat(food.nutrition(),
					food.nutrition() == 0 ? 0F : food.saturation() / (2F * food.nutrition()));
		}
		if (race.equals("mouse_king")) {
			player.heal(4F);
			player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, FEAST_TICKS, 0));
			player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, FEAST_TICKS, 0));
			// The king gets buffs but does not count the cheese toward any evolution.
			return;
		}
		RaceEvolutions.feat(player, CHEESE, 1);
		int eaten = RaceData.get(player.server).progress(player.getUUID(), CHEESE);
		// A note every 50 cheeses up to 450; none from 500 on.
		if (eaten % 50 == 0 && eaten < 500) {
			player.displayClientMessage(ArcanaText.tr(
					"arcana.race_food.cheese_eaten", ArcanaText.num(eaten), ArcanaText.num(500L))
					.withStyle(style -> style.withColor(0xF2C94C)), true);
		}
	}

	/**
	 * A mouse with an empty main hand can eat a placed cheese block outright, as long as it
	 * could break the block there.
	 */
	@SubscribeEvent
	public static void nibble(PlayerInteractEvent.RightClickBlock event) {
		if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player)
				|| !player.getMainHandItem().isEmpty()) {
			return;
		}
		ServerLevel level = player.serverLevel();
		BlockPos pos = event.getPos();
		BlockState state = level.getBlockState(pos);
		if (CheeseTouch.BLOCK == null || !state.is(CheeseTouch.BLOCK)) {
			return;
		}
		String race = RaceTraits.race(player);
		// Only mice and the mouse king nibble the block.
		if (!race.equals("mouse") && !race.equals("mouse_king")) {
			return;
		}
		// Does nothing when the food bar is full, so the block is not wasted.
		if (!player.canEat(false)) {
			return;
		}
		Guard.run(FEATURE, player, () -> {
			if (!level.mayInteract(player, pos)
					|| NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
				return;
			}
			// Stops if the block could not be removed, so nothing is eaten that is still standing.
			if (!level.removeBlock(pos, false)) {
				return;
			}
			FoodProperties food = CheeseTouch.ITEM.components().get(DataComponents.FOOD);
			if (food != null) {
				// The block gives the normal food value first; cheese then adds the extra on top,
				// the same as eating the item.
				player.getFoodData().eat(food);
			}
			cheese(player, race);
			Vec3 at = pos.getCenter();
			level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 1F,
					0.9F + level.random.nextFloat() * 0.3F);
			level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_BURP, SoundSource.PLAYERS, 0.5F, 1.2F);
			level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(CheeseTouch.ITEM)),
					at.x, at.y, at.z, 18, 0.3D, 0.3D, 0.3D, 0.06D);
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), at.x, at.y, at.z, 12, 0.35D, 0.35D, 0.35D, 0D);
			level.gameEvent(player, GameEvent.EAT, pos);
			player.swing(InteractionHand.MAIN_HAND, true);
			// Cancelling the event keeps the block's own use and any item use from running as
			// well.
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
		});
	}

	/** Is this the block that small people can eat from? */
	public static boolean cheese(Block block) {
		return block == CheeseTouch.BLOCK;
	}
}
