/*
 * Drives one animation instance as a layered player animation. It owns a third-person controller
 * and, when a distinct first-person asset is given, a second controller; both play the
 * marker-stripped animation from PalMarkerRig. tick advances the controllers and setupAnim poses
 * them at the render partial tick, while get3DTransform blends each bone between its incoming pose
 * and the controller pose using fade-out, end-of-clip and weight factors. end either finishes at
 * once, or pauses both controllers while tick counts blend-out ticks; finish then stops them and
 * reports a snapshot to the event router.
 */
package dev.arcana.animation.pal;

import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.AnimationController;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.RawAnimation;
import com.zigythebird.playeranimcore.animation.keyframe.event.data.CustomInstructionKeyframeData;
import com.zigythebird.playeranimcore.animation.keyframe.event.data.ParticleKeyframeData;
import com.zigythebird.playeranimcore.animation.keyframe.event.data.SoundKeyframeData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.MirrorModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.SpeedModifier;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.easing.EasingType;
import com.zigythebird.playeranimcore.event.EventResult;

import dev.arcana.animation.api.AnimationDefinition;
import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.PlaybackEndReason;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.animation.api.PlaybackSnapshot;
import dev.arcana.animation.api.RootMotionMode;
import dev.arcana.animation.events.AnimationCue;
import dev.arcana.animation.events.AnimationEventRouter;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** One playing animation, with an optional separate first-person controller. */
public final class PalPlayback implements IAnimation {
	/**
	 * Single configuration applied to every controller this class sets up, and reported by
	 * getFirstPersonConfiguration.
	 */
	private static final FirstPersonConfiguration ARMS =
			new FirstPersonConfiguration(true, true, false, false, true);

	private final PlaybackHandle handle;
	private final AnimationDefinition definition;
	private final AnimationOptions options;
	private final AnimationEventRouter events;
	private final AnimationController third;
	private final AnimationController first;
	private final SpeedModifier thirdSpeed;
	private final SpeedModifier firstSpeed;
	/**
	 * Reused on every call to pass velocity and partial tick to each controller without
	 * allocating.
	 */
	private final AnimationData thirdData = new AnimationData(0, 0);
	private final AnimationData firstData = new AnimationData(0, 0);
	/**
	 * Scratch bones keyed by bone name, overwritten on every get3DTransform call.
	 */
	private final Map<String, PlayerAnimBone> poseScratch = new HashMap<>();
	private final float duration;
	private final PalMarkerRig firstMarkers;
	private final PalMarkerRig thirdMarkers;
	private final boolean localPlayer;
	private float speed;
	private float partialTick;
	/**
	 * weight and previousWeight bracket the current tick, so get3DTransform can interpolate
	 * between them by partialTick.
	 */
	private float weight = 1;
	private float previousWeight = 1;
	/**
	 * -1 means not fading out; from 0 upward it counts the ticks elapsed in the blend-out.
	 */
	private int fadingTicks = -1;
	private boolean finished;
	private boolean firstPersonEnabled;
	private PlaybackEndReason endReason;
	/**
	 * Set only while seek retriggers the controllers, so keyframes crossed by the jump emit no
	 * cues.
	 */
	private boolean suppressCues;

	public PalPlayback(PlaybackHandle handle, AnimationDefinition definition, AnimationOptions options,
			Animation firstAsset, Animation thirdAsset, Supplier<? extends AnimationController> controllers,
			AnimationEventRouter events, boolean localPlayer) {
		// Both variants share one completion check and one snapshot time, so their lengths may
		// differ by at most 0.001.
		if (Math.abs(firstAsset.length() - thirdAsset.length()) > 0.001f)
			throw new IllegalArgumentException("FP and TP variants must have matching durations");
		if (!Float.isFinite(thirdAsset.length()) || thirdAsset.length() <= 0)
			throw new IllegalArgumentException("Animation duration must be finite and positive");
		this.handle = handle;
		this.definition = definition;
		this.options = options;
		this.events = events;
		this.localPlayer = localPlayer;
		this.duration = thirdAsset.length();
		this.speed = options.speed();
		this.firstPersonEnabled = options.firstPersonEnabled();
		this.thirdMarkers = new PalMarkerRig(thirdAsset);
		// Identity comparison: passing the same Animation object for both views makes them share
		// one rig and, below, one controller and one speed modifier.
		this.firstMarkers = firstAsset == thirdAsset ? thirdMarkers : new PalMarkerRig(firstAsset);
		this.third = controllers.get();
		this.thirdSpeed = configure(third, thirdMarkers);
		this.first = firstAsset == thirdAsset ? third : controllers.get();
		this.firstSpeed = first == third ? thirdSpeed : configure(first, firstMarkers);
		installEvents(third);
		if (first != third) {
			// Cues are emitted only by the third-person controller; a separate first-person
			// controller's handlers emit nothing and return FAIL.
			first.setCustomInstructionKeyframeHandler((tick, controller, event, data) -> EventResult.FAIL);
			first.setSoundKeyframeHandler((tick, controller, event, data) -> EventResult.FAIL);
			first.setParticleKeyframeHandler((tick, controller, event, data) -> EventResult.FAIL);
		}
		// Poses the controllers once at partial tick 0 so get3DTransform has a pose before the
		// first tick. If the third-person controller is already inactive, this finishes the
		// playback as COMPLETED.
		setupAnim(new AnimationData(0, 0));
	}

	/**
	 * Registers each marker as a player bone, adds mirror, speed and optional fade-in modifiers,
	 * applies the first-person settings, and starts the marker-stripped animation with the loop
	 * type from the options. The speed modifier is returned so setSpeed can change the rate later.
	 */
	private SpeedModifier configure(AnimationController controller, PalMarkerRig rig) {
		Animation animation = rig.controllerAnimation();
		for (PalMarkerRig.Marker marker : rig.markers()) controller.registerPlayerAnimBone(marker.name());
		var speedModifier = new SpeedModifier(speed);
		var mirror = new MirrorModifier();
		mirror.enabled = options.mirrored();
		controller.addModifierLast(mirror);
		controller.addModifierBefore(speedModifier);
		if (options.blendInTicks() > 0)
			controller.addModifierBefore(AbstractFadeModifier.standardFadeIn(options.blendInTicks(),
					EasingType.EASE_IN_OUT_SINE));
		controller.setFirstPersonConfiguration(ARMS);
		controller.setFirstPersonMode(FirstPersonMode.THIRD_PERSON_MODEL);
		controller.setFirstPersonFollowsCamera(true);
		controller.setFirstPersonTransitionLength(2);
		controller.triggerAnimation(RawAnimation.begin().then(animation, loopType()));
		return speedModifier;
	}

	private void installEvents(AnimationController controller) {
		// Each handler drops cues while fading out or seeking, and always returns FAIL.
		controller.setCustomInstructionKeyframeHandler((tick, instance, event, data) -> {
			if (fadingTicks < 0 && !suppressCues) events.emit(AnimationCue.instruction(handle,
					event.getInstructions(), event.getStartTick()));
			return EventResult.FAIL;
		});
		controller.setSoundKeyframeHandler((tick, instance, event, data) -> {
			if (fadingTicks < 0 && !suppressCues) events.emit(new AnimationCue(handle, AnimationCue.Type.SOUND,
					event.getSound(), event.getStartTick(), ""));
			return EventResult.FAIL;
		});
		controller.setParticleKeyframeHandler((tick, instance, event, data) -> {
			if (fadingTicks < 0 && !suppressCues) events.emit(new AnimationCue(handle, AnimationCue.Type.VFX,
					event.getEffect(), event.getStartTick(), event.getLocator()));
			return EventResult.FAIL;
		});
	}

	/** Checks every instruction, sound and particle cue of the animation. */
	public static void validateCues(Animation animation) {
		// Builds each cue value only so AnimationCue.instruction and AnimationDefinition.requireId
		// can reject it; results are discarded and any exception propagates to the caller.
		for (CustomInstructionKeyframeData event : animation.keyFrames().customInstructions())
			AnimationCue.instruction(null, event.getInstructions(), event.getStartTick());
		for (SoundKeyframeData event : animation.keyFrames().sounds())
			AnimationDefinition.requireId(event.getSound());
		for (ParticleKeyframeData event : animation.keyFrames().particles())
			AnimationDefinition.requireId(event.getEffect());
	}

	public PlaybackHandle handle() { return handle; }
	public AnimationOptions options() { return options; }
	public AnimationController controller(boolean firstPerson) { return firstPerson ? first : third; }
	public PalMarkerRig markerRig(boolean firstPerson) { return firstPerson ? firstMarkers : thirdMarkers; }
	public boolean fadingOut() { return fadingTicks >= 0; }

	public void setWeight(float value) {
		// Ignored once fading out, so the weight the fade-out starts from stays fixed.
		if (fadingOut()) return;
		previousWeight = weight;
		// The old weight becomes previousWeight, so the change is interpolated across the partial
		// tick instead of jumping.
		weight = Math.clamp(value, 0, 1);
	}

	public void setSpeed(float value) {
		AnimationOptions.requireSpeed(value);
		speed = value;
		// When both views share a controller, both fields hold the same modifier, so it is written
		// twice.
		thirdSpeed.speed = value;
		firstSpeed.speed = value;
	}

	public void enableFirstPerson(boolean enabled) { this.firstPersonEnabled = enabled; }

	public void seek(float animationTick) {
		// Valid ticks run from 0 up to but not including duration; for a 40-tick clip, 39.9 is
		// accepted and 40 is rejected.
		if (!Float.isFinite(animationTick) || animationTick < 0 || animationTick >= duration)
			throw new IllegalArgumentException("Seek time must be finite and inside the animation");
		suppressCues = true;
		try {
			third.triggerAnimation(RawAnimation.begin().then(thirdMarkers.controllerAnimation(), loopType()), animationTick);
			if (first != third)
				first.triggerAnimation(RawAnimation.begin().then(firstMarkers.controllerAnimation(), loopType()), animationTick);
			// Poses immediately at the new time. This can end the playback as COMPLETED if the
			// controller is inactive after the jump.
			setupAt(new AnimationData(0, 0), 0);
		} finally {
			suppressCues = false;
		}
	}

	public boolean cancel() {
		// Succeeds at most once, before any fade-out and only for interruptible playbacks; the
		// result tells the caller whether it took effect.
		if (!options.interruptible() || fadingOut() || finished) return false;
		end(PlaybackEndReason.CANCELLED, false);
		return true;
	}

	public void end(PlaybackEndReason reason, boolean immediate) {
		if (finished) return;
		endReason = reason;
		// With no blend-out ticks there is nothing to fade, so the playback ends now. A second end
		// call during a fade only replaces the recorded reason.
		if (immediate || options.blendOutTicks() == 0) {
			finish(reason);
		} else if (!fadingOut()) {
			fadingTicks = 0;
			previousWeight = weight;
			// Pausing freezes the pose for the fade; tick then counts fade ticks instead of
			// advancing the controllers.
			third.pause();
			first.pause();
		}
	}

	private void finish(PlaybackEndReason reason) {
		if (finished) return;
		// finished is set before stopping and reporting, so later calls return early and the
		// reported snapshot shows the playback as inactive.
		endReason = reason;
		finished = true;
		third.stop();
		first.stop();
		events.ended(snapshot());
	}

	public PlaybackSnapshot snapshot() {
		// A COMPLETED playback reports the full duration; otherwise it reports the third-person
		// controller's time, clamped to 0..duration.
		float time = endReason == PlaybackEndReason.COMPLETED ? duration : third.getAnimationTicks();
		return new PlaybackSnapshot(handle, definition.id(), !finished, fadingOut(),
				Math.clamp(time, 0, duration), duration, speed, options.loop(), endReason);
	}

	public boolean isActive() { return !finished; }
	private Animation.LoopType loopType() {
		// loop takes precedence over hold; when neither is set, the clip plays once.
		return options.loop() ? Animation.LoopType.LOOP
				: options.hold() ? Animation.LoopType.HOLD_ON_LAST_FRAME : Animation.LoopType.PLAY_ONCE;
	}

	@Override
	public boolean canRemove() { return finished; }

	@Override
	public void tick(AnimationData state) {
		if (finished) return;
		// Closes the interpolation window: from here the weight stays constant until the next
		// setWeight.
		previousWeight = weight;
		if (fadingOut()) {
			// With 4 blend-out ticks, fadingTicks goes 1, 2, 3, 4 over four ticks, and the fourth
			// tick finishes with the reason end recorded.
			if (++fadingTicks >= options.blendOutTicks()) finish(endReason);
			return;
		}
		updateData(thirdData, state, 0);
		third.tick(thirdData);
		if (first != third) {
			updateData(firstData, state, 0);
			first.tick(firstData);
		}
		setupAt(state, 0);
	}

	@Override
	public void setupAnim(AnimationData state) {
		// partialTick is stored even while fading, because the fade-out alpha in get3DTransform
		// uses it.
		this.partialTick = state.getPartialTick();
		if (finished || fadingOut()) return;
		setupAt(state, partialTick);
	}

	private void setupAt(AnimationData state, float partial) {
		updateData(thirdData, state, partial);
		third.setupAnim(thirdData);
		if (first != third) {
			updateData(firstData, state, partial);
			first.setupAnim(firstData);
		}
		// Completion is decided by the third-person controller alone; the constructor required
		// both variants to have matching durations.
		if (!third.isActive()) finish(PlaybackEndReason.COMPLETED);
	}

	private static void updateData(AnimationData target, AnimationData source, float partial) {
		target.setVelocity(source.getVelocity());
		target.setPartialTick(partial);
	}

	@Override
	public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
		// The first-person pass applies only to the local player; other players always use the
		// third-person controller and its enable flag.
		boolean firstPerson = localPlayer && FirstPersonMode.isFirstPersonPass();
		if (finished || !(firstPerson ? firstPersonEnabled : options.thirdPersonEnabled())) return bone;
		// With first person disabled, the local player is posed only in the world pass reported by
		// BoneTransformService.
		if (localPlayer && !firstPersonEnabled && !BoneTransformService.INSTANCE.worldPass()) return bone;
		// The incoming bone is copied into a scratch bone, so the controller transforms the copy
		// and the input stays available as the blend source.
		PlayerAnimBone posed = poseScratch.computeIfAbsent(bone.getName(), PlayerAnimBone::new);
		posed.copyOtherBone(bone);
		posed = controller(firstPerson).get3DTransform(posed);
		// Unless root motion is visual only, the body keeps its incoming position and only its
		// other channels come from the animation.
		if (options.rootMotionMode() != RootMotionMode.VISUAL_ONLY && bone.getName().equals("body")) {
			posed.positionX = bone.positionX;
			posed.positionY = bone.positionY;
			posed.positionZ = bone.positionZ;
		}
		float alpha = 1;
		if (options.blendOutTicks() > 0) {
			if (fadingOut())
				alpha = 1 - ((fadingTicks + partialTick) / options.blendOutTicks());
			else if (!options.loop() && !options.hold())
				alpha = ((duration - third.getAnimationTicks()) / (speed * options.blendOutTicks()));
		}
		alpha = Math.clamp(alpha, 0, 1);
		// Smoothstep easing, so 0.625 becomes about 0.684 and 0.5 stays 0.5.
		alpha = alpha * alpha * (3 - 2 * alpha);
		// The weight factor moves linearly from previousWeight to weight as partialTick goes from
		// 0 to 1.
		alpha *= previousWeight + (weight - previousWeight) * partialTick;
		if (alpha <= 0) return bone;
		// Linear blend of the incoming and animated bone by alpha.
		return bone.scale(1 - alpha).add(posed.scale(alpha));
	}

	/**
	 * These overrides report the same first-person settings that configure applies to each
	 * controller.
	 */
	@Override
	public FirstPersonMode getFirstPersonMode() {
		return firstPersonEnabled ? FirstPersonMode.THIRD_PERSON_MODEL : FirstPersonMode.NONE;
	}

	@Override
	public FirstPersonConfiguration getFirstPersonConfiguration() { return ARMS; }

	@Override
	public boolean isFirstPersonFollowsCamera() { return true; }

	@Override
	public int getFirstPersonTransitionLength() { return 2; }
}
