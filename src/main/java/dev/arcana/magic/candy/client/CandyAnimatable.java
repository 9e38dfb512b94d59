/*
 * A GeckoLib replaced-entity animatable for one entity type and candy kind, driving a single
 * "main" controller through `choose` on every animation update. `choose` takes the first match in
 * this order: a held death clip, a clip for the critter's current action, a hurt flinch (gummy
 * bear and gingerbread man only), a walk-style loop while moving, and otherwise idle. Each clip is
 * built once per mode and name and cached. Looping clips are also kept in `loops` so that only
 * they get the per-entity `pace`. Per-entity `CandyLook` state records the last action start and
 * hit time, so a repeat of either replays its clip from the beginning.
 */
package dev.arcana.magic.candy.client;

import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.candy.CandyCritter;
import dev.arcana.magic.candy.GingerbreadMan;
import dev.arcana.magic.candy.GummyBear;
import dev.arcana.magic.candy.Mallow;
import dev.arcana.magic.candy.PeppermintSnail;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.EntityType;

import software.bernie.geckolib.animatable.GeoReplacedEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * GeckoLib replaced-entity animatable for the candy critters: one main
 * controller picks a clip from the critter's synced action, action age,
 * hurt state and movement.
 */
final class CandyAnimatable implements GeoReplacedEntity {
    /** One-shot reaction transitions blend nearly instantly so anticipation
     * reads as a sharp wind-up, not a floaty fade. */
    static final int SUDDEN = 1;

    /**
     * Returned by `getReplacingEntityType`.
     */
    private final EntityType<?> type;
    /**
     * Supplies the id used in clip names and the hurry speed multiplier.
     */
    private final CandyKind kind;
    /**
     * Keys carry a mode prefix, so the same clip name can exist as both a loop and a one-shot, and
     * each key always maps to a single instance.
     */
    private final Map<String, RawAnimation> clips = new HashMap<>();
    /**
     * Holds the looping instances that `loop` created, so `choose` can tell them apart and apply
     * `pace` to them.
     */
    private final Set<RawAnimation> loops = new HashSet<>();
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    CandyAnimatable(EntityType<?> type, CandyKind kind) {
        this.type = type;
        this.kind = kind;
    }

    @Override
    public EntityType<?> getReplacingEntityType() {
        return type;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 4-tick transition set here is replaced on every call by `play`.
        controllers.add(new AnimationController<>(this, "main", 4, this::choose));
    }

    private RawAnimation loop(String clip) {
        return clips.computeIfAbsent("loop:" + clip, k -> {
            // `name("nap")` yields "animation." + `kind.id()` + ".nap".
            RawAnimation raw = RawAnimation.begin().thenLoop(name(clip));
            loops.add(raw);
            return raw;
        });
    }

    private RawAnimation once(String clip) {
        return clips.computeIfAbsent("once:" + clip, k -> RawAnimation.begin().thenPlay(name(clip)));
    }

    private RawAnimation hold(String clip) {
        return clips.computeIfAbsent("hold:" + clip, k -> RawAnimation.begin().thenPlayAndHold(name(clip)));
    }

    private String name(String clip) {
        return "animation." + kind.id() + "." + clip;
    }

    private PlayState choose(AnimationState<CandyAnimatable> state) {
        // Entities that are not candy critters stop the controller.
        if (!(state.getData(DataTickets.ENTITY) instanceof CandyCritter critter)) return PlayState.STOP;
        CandyLook look = CandyLook.of(critter);
        AnimationController<CandyAnimatable> controller = state.getController();
        // Death holds its last frame and takes priority over everything else.
        if (critter.isDeadOrDying()) return play(state, hold("death"), 2, 1.0);

        double age = critter.actionAge(0);
        RawAnimation act = switch (critter) {
            case GummyBear b -> switch (b.action()) {
                case 1 -> loop("sit");
                // The hop plays only for the first 20 ticks of the action; after that it falls
                // through to the movement or idle clips.
                case 2 -> age < 20 ? once("hop") : null;
                default -> null;
            };
            // The taunt is dropped while hurt, so the flinch branch below can play.
            case GingerbreadMan g -> g.action() == 1 && critter.hurtTime == 0 ? loop("taunt") : null;
            case Mallow m -> switch (m.action()) {
                case 1 -> loop("nap");
                // 28 matches `Mallow.BOING_TICKS`.
                case 2 -> age < 28 ? once("boing") : null;
                default -> null;
            };
            case PeppermintSnail p -> switch (p.action()) {
                case 1 -> hold("hide");
                case 2 -> once("spin");
                case 3 -> once("dizzy");
                default -> null;
            };
            default -> null;
        };
        if (act != null) {
            // a restarted action (back-to-back spins) replays its clip from
            // frame 0
            if (look.restarted != critter.actionStart()) {
                look.restarted = critter.actionStart();
                controller.forceAnimationReset();
            }
            // one-shot reactions pop through the blend instead of floating in
            boolean sudden = critter instanceof PeppermintSnail
                    || critter instanceof Mallow && critter.action() == Mallow.BOING;
            // Only looping clips get the per-entity pace; one-shots play at normal speed.
            return play(state, act, sudden ? SUDDEN : 4, loops.contains(act) ? pace(critter) : 1.0);
        }
        if ((critter instanceof GummyBear || critter instanceof GingerbreadMan) && critter.hurtTime > 0) {
            // each hit plays the flinch from the start
            int blow = critter.tickCount - (critter.hurtDuration - critter.hurtTime);
            if (look.lastHurt != blow) {
                look.lastHurt = blow;
                controller.forceAnimationReset();
            }
            return play(state, once("hurt"), SUDDEN, 1.0);
        }
        if (look.moving) {
            String walk = switch (critter) {
                case GummyBear b -> "walk";
                case GingerbreadMan g -> "run";
                case Mallow m -> "hop";
                default -> "crawl";
            };
            // Hurrying multiplies the pace by the kind's hurry speed.
            return play(state, loop(walk), 4,
                    (look.hurrying ? kind.hurrySpeed() : 1.0) * pace(critter));
        }
        // Idle uses a slower 6-tick blend than the other loops.
        return play(state, loop("idle"), 6, pace(critter));
    }

    /** Per-critter playback speed so a group doesn't animate in sync. */
    private static double pace(CandyCritter critter) {
        // Derived only from the entity id, so the speed stays the same for one critter from frame
        // to frame but differs between critters.
        return 0.9 + 0.2 * ArtsGeometry.hash(critter.getId() * 7919, 3);
    }

    private static PlayState play(AnimationState<CandyAnimatable> state, RawAnimation clip,
                                  int transitionTicks, double speed) {
        // The blend length and speed are set on every call, so the values from the latest choice
        // always apply.
        state.getController().transitionLength(transitionTicks);
        state.getController().setAnimationSpeed(speed);
        return state.setAndContinue(clip);
    }
}
