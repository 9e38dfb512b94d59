/*
 * Supplies GeckoLib animation for one kind's replaced entity. A single controller named "main"
 * calls choose every frame, and choose sends the live entity to the revenant or moth picker. Each
 * picker reads death, the server's synced act, hurt time and the mob's AncientLook movement state,
 * then play sets the clip, blend length and playback speed. RawAnimation objects are built once
 * per play mode and clip and kept in clips, and clip names resolve to "animation.<kind
 * id>.<clip>".
 */
package dev.arcana.magic.ancient.client;

import dev.arcana.magic.ancient.EchoMoth;
import dev.arcana.magic.ancient.SculkRevenant;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

import software.bernie.geckolib.animatable.GeoReplacedEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.util.GeckoLibUtil;

/** One ancient kind's animations, played over a replaced entity.
    One cache and one controller ("main") for the whole body. */
final class AncientAnimatable implements GeoReplacedEntity {
	private final EntityType<?> type;
	private final AncientKind kind;
	/**
	 * Keyed by mode prefix plus clip, so "walk" as a loop and as a one-shot are separate entries,
	 * each built once and reused on later frames.
	 */
	private final Map<String, RawAnimation> clips = new HashMap<>();
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	AncientAnimatable(final EntityType<?> type, final AncientKind kind) {
		this.type = type;
		this.kind = kind;
	}

	@Override
	public EntityType<?> getReplacingEntityType() {
		return this.type;
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
		// The 4-tick transition holds only until the first choose, since play sets
		// transitionLength on every call.
		controllers.add(new AnimationController<>(this, "main", 4, this::choose));
	}

	private RawAnimation loop(final String clip) {
		return this.clips.computeIfAbsent("loop:" + clip, key -> RawAnimation.begin().thenLoop(this.name(clip)));
	}

	private RawAnimation once(final String clip) {
		return this.clips.computeIfAbsent("once:" + clip, key -> RawAnimation.begin().thenPlay(this.name(clip)));
	}

	private RawAnimation hold(final String clip) {
		return this.clips.computeIfAbsent("hold:" + clip, key -> RawAnimation.begin().thenPlayAndHold(this.name(clip)));
	}

	private String name(final String clip) {
		// For example, kind id "sculk_revenant" and clip "walk" give
		// "animation.sculk_revenant.walk", which must be a key in the file AncientModel loads for
		// that kind.
		return "animation." + this.kind.id() + "." + clip;
	}

	/** Dead, else the acts the server authored, else hurt, else movement, else idle. */
	private PlayState choose(final AnimationState<AncientAnimatable> state) {
		final Entity entity = state.getData(DataTickets.ENTITY);
		if (entity instanceof final SculkRevenant revenant) return this.revenant(state, revenant);
		if (entity instanceof final EchoMoth moth) return this.moth(state, moth);
		// Entities of any other class get STOP, so no clip plays.
		return PlayState.STOP;
	}

	private PlayState revenant(final AnimationState<AncientAnimatable> state, final SculkRevenant r) {
		final AncientLook look = AncientLook.of(r);
		// Death plays and holds its last frame, so the body keeps its final pose until it is
		// removed.
		if (r.isDeadOrDying()) return play(state, look, "death", this.hold("death"), 2, 1);
		// an act plays only for its clip length after it began; after that movement takes over.
		final double age = r.actionAge(0);
		final String act = switch (r.action()) {
			case SculkRevenant.SENSE -> age < (double) SculkRevenant.SENSE_TICKS ? "sense" : null;
			case SculkRevenant.ATTACK -> age < (double) SculkRevenant.ATTACK_TICKS ? "attack" : null;
			case SculkRevenant.WAIL -> age < (double) SculkRevenant.WAIL_TICKS ? "wail" : null;
			// NONE and LEAVE map to null, so a leaving mob shows hurt, movement or idle clips.
			default -> null;
		};
		if (act != null) {
			// a new act restarts the clip from its first frame.
			if (look.restarted != r.actionStart()) {
				look.restarted = r.actionStart();
				state.getController().forceAnimationReset();
			}
			// Attack blends in over 1 tick; sense and wail blend in over 3.
			return play(state, look, act, this.once(act), act.equals("attack") ? 1 : 3, 1);
		}
		// a fresh hurt flinches, except while leaving
		if (r.hurtTime > 6 && r.action() != SculkRevenant.LEAVE) {
			AncientAnimatable.flinch(state, look, r);
			return play(state, look, "hurt", this.once("hurt"), 1, 1);
		}
		// Run is checked before walk. Playback speed is the smoothed speed over the kind's tuned
		// pace, clamped, times the per-mob pace. For example, speed 0.2 over runPace 0.145 gives
		// about 1.38, inside 0.7 to 1.5.
		if (look.running) return play(state, look, "run", this.loop("run"), 4, Math.clamp(look.speed / this.kind.runPace(), 0.7, 1.5) * pace(r));
		if (look.moving) return play(state, look, "walk", this.loop("walk"), 5, Math.clamp(look.speed / this.kind.walkPace(), 0.6, 1.6) * pace(r));
		return play(state, look, "idle", this.loop("idle"), 6, pace(r));
	}

	private PlayState moth(final AnimationState<AncientAnimatable> state, final EchoMoth m) {
		final AncientLook look = AncientLook.of(m);
		if (m.isDeadOrDying()) return play(state, look, "death", this.hold("death"), 2, 1);
		if (m.hurtTime > 5) {
			AncientAnimatable.flinch(state, look, m);
			return play(state, look, "hurt", this.once("hurt"), 1, 1);
		}
		// The moth picks fly or flutter from the raw smoothed speed, with no hysteresis flag.
		if (look.speed > 0.07) return play(state, look, "fly", this.loop("fly"), 3, pace(m));
		return play(state, look, "flutter", this.loop("flutter"), 5, pace(m));
	}

	/** Once per blow: a flinch plays and is finished; only a NEW blow replays it. */
	private static void flinch(final AnimationState<AncientAnimatable> state, final AncientLook look, final Mob mob) {
		// Gives the tick the blow landed, because elapsed = hurtDuration - hurtTime. With
		// hurtDuration 10, hurtTime 8 at tickCount 100 gives 98; the next tick has hurtTime 7 at
		// 101, which again gives 98, so the reset fires once per blow.
		final int blow = mob.tickCount - (mob.hurtDuration - mob.hurtTime);
		if (look.lastHurt != blow) {
			look.lastHurt = blow;
			state.getController().forceAnimationReset();
		}
	}

	/** ±10%, seeded by id, so a group does not animate in lockstep. */
	private static double pace(final Mob mob) {
		// floorMod keeps the mixed id in 0..999 even if the product is negative. For example, id 3
		// gives 23788, then 788, so the pace is 0.9 + 0.2 × 0.788 = 1.0576.
		return 0.9 + 0.2 * (Math.floorMod(mob.getId() * 7919 + 31, 1000) / 1000.0);
	}

	private static PlayState play(final AnimationState<AncientAnimatable> state, final AncientLook look, final String name,
								  final RawAnimation clip, final int transition, final double speed) {
		// Recorded for AncientClient.debug.
		look.clip = name;
		// transition length is in ticks
		state.getController().transitionLength(transition);
		state.getController().setAnimationSpeed(speed);
		// The cached RawAnimation instance is returned every frame, and restarts go through
		// forceAnimationReset in the callers.
		return state.setAndContinue(clip);
	}
}
