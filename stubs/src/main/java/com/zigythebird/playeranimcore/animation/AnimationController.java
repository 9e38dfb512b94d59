// Stand-in for the player animation library's AnimationController: plays triggered (or handler-chosen) animations tick by tick, fires their keyframe events and poses its registered bones.
package com.zigythebird.playeranimcore.animation;

import com.zigythebird.playeranimcore.animation.keyframe.BoneAnimation;
import com.zigythebird.playeranimcore.animation.keyframe.event.data.CustomInstructionKeyframeData;
import com.zigythebird.playeranimcore.animation.keyframe.event.data.KeyFrameData;
import com.zigythebird.playeranimcore.animation.keyframe.event.data.ParticleKeyframeData;
import com.zigythebird.playeranimcore.animation.keyframe.event.data.SoundKeyframeData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PivotBone;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.enums.PlayState;
import com.zigythebird.playeranimcore.event.EventResult;
import com.zigythebird.playeranimcore.math.Vec3f;
import com.zigythebird.playeranimcore.molang.MolangLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class AnimationController implements IAnimation {
    public enum State { RUNNING, PAUSED, STOPPED }

    @FunctionalInterface
    public interface AnimationStateHandler {
        PlayState handle(AnimationController controller, AnimationData data, AnimationSetter setter);
    }

    @FunctionalInterface
    public interface AnimationSetter {
        PlayState setAnimation(RawAnimation animation);
    }

    @FunctionalInterface
    public interface KeyframeEventHandler<T extends KeyFrameData> {
        EventResult handle(float animationTick, AnimationController controller, T event, AnimationData data);
    }

    protected final AnimationStateHandler stateHandler;
    protected final MolangLoader.Engine molangRuntime;
    /** The registered bones, holding the pose of the current frame. */
    protected final Map<String, PlayerAnimBone> bones = new LinkedHashMap<>();
    /** Custom bones of the playing animation with their pivots. */
    protected final Map<String, PivotBone> pivotBones = new HashMap<>();
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    private final IAnimation core = new Core();
    private IAnimation head = core;
    private KeyframeEventHandler<SoundKeyframeData> soundKeyframeHandler;
    private KeyframeEventHandler<ParticleKeyframeData> particleKeyframeHandler;
    private KeyframeEventHandler<CustomInstructionKeyframeData> customInstructionKeyframeHandler;
    private FirstPersonMode firstPersonMode = FirstPersonMode.NONE;
    private FirstPersonConfiguration firstPersonConfiguration = new FirstPersonConfiguration(false, false, true, true, false);
    private boolean firstPersonFollowsCamera;
    private int firstPersonTransitionLength;
    private RawAnimation chosenAnimation;
    private RawAnimation triggeredAnimation;
    private int stageIndex;
    private float animationTick;
    private State state = State.STOPPED;
    private boolean posed;

    public AnimationController(AnimationStateHandler stateHandler, Function<AnimationController, MolangLoader.Engine> molangRuntime) {
        this.stateHandler = stateHandler;
        registerBones();
        this.molangRuntime = molangRuntime.apply(this);
    }

    /** Registers the bones this controller poses; subclasses add theirs. */
    public void registerBones() {
    }

    public PlayerAnimBone registerPlayerAnimBone(String name) {
        return bones.computeIfAbsent(name, PlayerAnimBone::new);
    }

    /** The pivot of a bone in model pixels: a custom bone's pivot, else the origin. */
    public Vec3f getBonePosition(String name) {
        PivotBone bone = pivotBones.get(name);
        return bone == null ? Vec3f.ZERO : bone.getPivot();
    }

    public void addModifierBefore(AbstractModifier modifier) {
        modifiers.addFirst(modifier);
        relink();
    }

    public void addModifierLast(AbstractModifier modifier) {
        modifiers.add(modifier);
        relink();
    }

    private void relink() {
        for (int i = 0; i < modifiers.size(); i++) modifiers.get(i).setAnim(i + 1 < modifiers.size() ? modifiers.get(i + 1) : core);
        head = modifiers.isEmpty() ? core : modifiers.getFirst();
    }

    public void triggerAnimation(RawAnimation animation) {
        triggerAnimation(animation, 0);
    }

    /** Plays the animation from the given tick, over whatever the state handler chooses. */
    public void triggerAnimation(RawAnimation animation, float startTick) {
        triggeredAnimation = animation;
        start(animation, startTick);
    }

    private void start(RawAnimation animation, float startTick) {
        stageIndex = 0;
        animationTick = startTick;
        state = animation == null || animation.getAnimationStages().isEmpty() ? State.STOPPED : State.RUNNING;
        pivotBones.clear();
        Animation clip = currentClip();
        if (clip != null) clip.bones().forEach((name, pivot) -> pivotBones.put(name, new PivotBone(name, pivot)));
    }

    public void pause() {
        if (state == State.RUNNING) state = State.PAUSED;
    }

    public void stop() {
        state = State.STOPPED;
        triggeredAnimation = null;
        chosenAnimation = null;
        posed = false;
    }

    /** Ticks into the current stage. */
    public float getAnimationTicks() {
        return animationTick;
    }

    private RawAnimation current() {
        return triggeredAnimation != null ? triggeredAnimation : chosenAnimation;
    }

    private RawAnimation.Stage currentStage() {
        RawAnimation raw = current();
        return raw == null || stageIndex >= raw.getAnimationStages().size() ? null : raw.getAnimationStages().get(stageIndex);
    }

    private Animation currentClip() {
        RawAnimation.Stage stage = currentStage();
        return stage == null ? null : stage.animation();
    }

    public void setSoundKeyframeHandler(KeyframeEventHandler<SoundKeyframeData> handler) { soundKeyframeHandler = handler; }
    public void setParticleKeyframeHandler(KeyframeEventHandler<ParticleKeyframeData> handler) { particleKeyframeHandler = handler; }
    public void setCustomInstructionKeyframeHandler(KeyframeEventHandler<CustomInstructionKeyframeData> handler) { customInstructionKeyframeHandler = handler; }

    public void setFirstPersonMode(FirstPersonMode mode) { firstPersonMode = mode; }
    public void setFirstPersonConfiguration(FirstPersonConfiguration configuration) { firstPersonConfiguration = configuration; }
    public void setFirstPersonFollowsCamera(boolean follows) { firstPersonFollowsCamera = follows; }
    public void setFirstPersonTransitionLength(int ticks) { firstPersonTransitionLength = ticks; }

    @Override public FirstPersonMode getFirstPersonMode() { return firstPersonMode; }
    @Override public FirstPersonConfiguration getFirstPersonConfiguration() { return firstPersonConfiguration; }
    @Override public boolean isFirstPersonFollowsCamera() { return firstPersonFollowsCamera; }
    @Override public int getFirstPersonTransitionLength() { return firstPersonTransitionLength; }

    @Override public boolean isActive() { return head.isActive(); }
    @Override public void tick(AnimationData data) { head.tick(data); }
    @Override public void setupAnim(AnimationData data) { head.setupAnim(data); }
    @Override public PlayerAnimBone get3DTransform(PlayerAnimBone bone) { return head.get3DTransform(bone); }

    /** The controller's own animation, innermost in the modifier chain. */
    private final class Core implements IAnimation {
        @Override
        public boolean isActive() {
            return state != State.STOPPED;
        }

        @Override
        public void tick(AnimationData data) {
            if (triggeredAnimation == null) {
                RawAnimation[] chosen = {null};
                PlayState result = stateHandler.handle(AnimationController.this, data, animation -> {
                    chosen[0] = animation;
                    return PlayState.CONTINUE;
                });
                if (result == PlayState.STOP) {
                    if (chosenAnimation != null) stop();
                    return;
                }
                if (chosen[0] != null && chosen[0] != chosenAnimation) {
                    chosenAnimation = chosen[0];
                    start(chosenAnimation, 0);
                }
            }
            if (state != State.RUNNING) return;
            Animation clip = currentClip();
            float from = animationTick;
            animationTick += 1;
            fireEvents(clip, from, animationTick, data);
            if (animationTick < clip.length()) return;
            switch (currentStage().loopType()) {
                case LOOP -> {
                    animationTick -= clip.length();
                    fireEvents(clip, 0, animationTick, data);
                }
                case HOLD_ON_LAST_FRAME -> animationTick = clip.length();
                case PLAY_ONCE -> {
                    if (stageIndex + 1 < current().getAnimationStages().size()) {
                        stageIndex++;
                        animationTick -= clip.length();
                    } else {
                        animationTick = clip.length();
                        state = State.STOPPED;
                        triggeredAnimation = null;
                    }
                }
            }
        }

        private void fireEvents(Animation clip, float from, float to, AnimationData data) {
            for (SoundKeyframeData event : clip.keyFrames().sounds())
                if (inside(event, from, to) && soundKeyframeHandler != null) soundKeyframeHandler.handle(animationTick, AnimationController.this, event, data);
            for (ParticleKeyframeData event : clip.keyFrames().particles())
                if (inside(event, from, to) && particleKeyframeHandler != null) particleKeyframeHandler.handle(animationTick, AnimationController.this, event, data);
            for (CustomInstructionKeyframeData event : clip.keyFrames().customInstructions())
                if (inside(event, from, to) && customInstructionKeyframeHandler != null) customInstructionKeyframeHandler.handle(animationTick, AnimationController.this, event, data);
        }

        private static boolean inside(KeyFrameData event, float from, float to) {
            return event.getStartTick() >= from && event.getStartTick() < to;
        }

        /** Poses every registered bone at the current tick plus the partial tick. */
        @Override
        public void setupAnim(AnimationData data) {
            Animation clip = currentClip();
            posed = state != State.STOPPED && clip != null;
            if (!posed) return;
            float at = state == State.RUNNING ? animationTick + data.getPartialTick() : animationTick;
            if (currentStage().loopType() == Animation.LoopType.LOOP && clip.length() > 0) at %= clip.length();
            else at = Math.min(at, clip.length());
            for (PlayerAnimBone bone : bones.values()) {
                bone.setToInitialPose();
                BoneAnimation keys = clip.boneAnimations().get(bone.getName());
                if (keys == null) continue;
                float[] rotation = keys.rotation().sample(at);
                if (rotation != null) { bone.rotX = rotation[0]; bone.rotY = rotation[1]; bone.rotZ = rotation[2]; }
                float[] position = keys.position().sample(at);
                if (position != null) { bone.positionX = position[0]; bone.positionY = position[1]; bone.positionZ = position[2]; }
                float[] scale = keys.scale().sample(at);
                if (scale != null) { bone.scaleX = scale[0]; bone.scaleY = scale[1]; bone.scaleZ = scale[2]; }
                float[] bend = keys.bend().sample(at);
                if (bend != null) bone.bend = bend[0];
            }
        }

        /** Adds the posed offsets (position, rotation, bend) to the bone and multiplies its scale. */
        @Override
        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            PlayerAnimBone pose = bones.get(bone.getName());
            if (!posed || state == State.STOPPED || pose == null) return bone;
            bone.positionX += pose.positionX;
            bone.positionY += pose.positionY;
            bone.positionZ += pose.positionZ;
            bone.rotX += pose.rotX;
            bone.rotY += pose.rotY;
            bone.rotZ += pose.rotZ;
            bone.scaleX *= pose.scaleX;
            bone.scaleY *= pose.scaleY;
            bone.scaleZ *= pose.scaleZ;
            bone.bend += pose.bend;
            return bone;
        }
    }
}
