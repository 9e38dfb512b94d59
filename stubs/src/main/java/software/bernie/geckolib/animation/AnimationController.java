// Stand-in for GeckoLib's AnimationController: runs its state handler each pass, plays the chosen RawAnimation's stages and poses bones.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibResources.BakedAnimation;
import software.bernie.geckolib.cache.GeckoLibResources.BoneKeyframes;
import software.bernie.geckolib.cache.object.GeoBone;

public class AnimationController<T extends GeoAnimatable> {
    public enum State { RUNNING, TRANSITIONING, PAUSED, STOPPED }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected double transitionLength;
    protected double animationSpeed = 1;
    protected RawAnimation currentRawAnimation;
    protected boolean needsAnimationReload;
    protected State animationState = State.STOPPED;
    private boolean restart;
    private int stageIndex;
    private double stageTick;
    private double transitionTick;
    private double lastTick = Double.NaN;
    private final Map<String, BoneSnapshot> transitionFrom = new HashMap<>();

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> stateHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = stateHandler;
    }

    public String getName() { return name; }
    public RawAnimation getCurrentRawAnimation() { return currentRawAnimation; }
    public State getAnimationState() { return animationState; }

    public AnimationController<T> transitionLength(int ticks) {
        transitionLength = ticks;
        return this;
    }

    public AnimationController<T> setAnimationSpeed(double speed) {
        animationSpeed = speed;
        return this;
    }

    /** The next setAnimation restarts its animation even if it is the one already playing. */
    public void forceAnimationReset() {
        needsAnimationReload = true;
    }

    public void setAnimation(RawAnimation animation) {
        if (animation == null || animation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (needsAnimationReload || !animation.equals(currentRawAnimation)) {
            currentRawAnimation = animation;
            needsAnimationReload = false;
            restart = true;
        }
    }

    public void stop() {
        animationState = State.STOPPED;
        currentRawAnimation = null;
        restart = false;
    }

    /**
     * One animation pass at the given tick: runs the state handler, advances the stages and, where the animation
     * file is known, writes the keyframed transforms into the bones.
     */
    public void process(AnimationState<T> state, double tick, Map<String, BakedAnimation> clips, Map<String, GeoBone> bones) {
        double delta = Double.isNaN(lastTick) ? 0 : Math.max(0, tick - lastTick);
        lastTick = tick;
        state.withController(this);
        if (stateHandler.handle(state) == PlayState.STOP || currentRawAnimation == null) {
            if (currentRawAnimation != null) stop();
            return;
        }
        if (restart) {
            restart = false;
            boolean blend = transitionLength > 0 && animationState != State.STOPPED;
            transitionFrom.clear();
            if (blend) for (GeoBone bone : bones.values()) transitionFrom.put(bone.getName(), new BoneSnapshot(bone));
            animationState = blend ? State.TRANSITIONING : State.RUNNING;
            stageIndex = 0;
            stageTick = 0;
            transitionTick = 0;
        } else if (animationState == State.TRANSITIONING) {
            transitionTick += delta;
            if (transitionTick >= transitionLength) animationState = State.RUNNING;
        } else if (animationState == State.RUNNING) {
            advance(delta * animationSpeed, clips);
        }
        if (animationState == State.STOPPED) return;
        RawAnimation.Stage stage = currentRawAnimation.getAnimationStages().get(stageIndex);
        BakedAnimation clip = clips.get(stage.animationName());
        if (clip == null) return;
        double at = animationState == State.TRANSITIONING ? 0 : stageTick;
        double blend = animationState == State.TRANSITIONING ? Math.min(1, transitionTick / transitionLength) : 1;
        // Only rotation, position and scale keyframes reach the bones here; GeckoLib's controller
        // also fires sound, particle and custom instruction keyframes to the handlers set on it.
        for (Map.Entry<String, BoneKeyframes> entry : clip.bones().entrySet()) {
            GeoBone bone = bones.get(entry.getKey());
            if (bone != null) pose(bone, entry.getValue(), at, transitionFrom.get(bone.getName()), blend);
        }
    }

    private void advance(double ticks, Map<String, BakedAnimation> clips) {
        stageTick += ticks;
        while (true) {
            RawAnimation.Stage stage = currentRawAnimation.getAnimationStages().get(stageIndex);
            BakedAnimation clip = clips.get(stage.animationName());
            // Without the animation file the clip's length is unknown and the stage simply runs on.
            if (clip == null || clip.length() <= 0 || stageTick < clip.length()) return;
            switch (stage.loopType()) {
                case LOOP -> {
                    stageTick %= clip.length();
                    return;
                }
                case HOLD_ON_LAST_FRAME -> {
                    stageTick = clip.length();
                    animationState = State.PAUSED;
                    return;
                }
                case PLAY_ONCE -> {
                    if (stageIndex + 1 >= currentRawAnimation.getAnimationStages().size()) {
                        stageTick = clip.length();
                        animationState = State.STOPPED;
                        return;
                    }
                    stageTick -= clip.length();
                    stageIndex++;
                }
            }
        }
    }

    private static void pose(GeoBone bone, BoneKeyframes frames, double tick, BoneSnapshot from, double blend) {
        BoneSnapshot rest = bone.getInitialSnapshot();
        float[] rotation = frames.rotation().sample(tick);
        if (rotation != null) {
            bone.setRotX(mix(from == null ? bone.getRotX() : from.getRotX(), rest.getRotX() + rotation[0], blend));
            bone.setRotY(mix(from == null ? bone.getRotY() : from.getRotY(), rest.getRotY() + rotation[1], blend));
            bone.setRotZ(mix(from == null ? bone.getRotZ() : from.getRotZ(), rest.getRotZ() + rotation[2], blend));
        }
        float[] position = frames.position().sample(tick);
        if (position != null) {
            bone.setPosX(mix(from == null ? bone.getPosX() : from.getOffsetX(), rest.getOffsetX() + position[0], blend));
            bone.setPosY(mix(from == null ? bone.getPosY() : from.getOffsetY(), rest.getOffsetY() + position[1], blend));
            bone.setPosZ(mix(from == null ? bone.getPosZ() : from.getOffsetZ(), rest.getOffsetZ() + position[2], blend));
        }
        float[] scale = frames.scale().sample(tick);
        if (scale != null) {
            bone.setScaleX(mix(from == null ? bone.getScaleX() : from.getScaleX(), rest.getScaleX() * scale[0], blend));
            bone.setScaleY(mix(from == null ? bone.getScaleY() : from.getScaleY(), rest.getScaleY() * scale[1], blend));
            bone.setScaleZ(mix(from == null ? bone.getScaleZ() : from.getScaleZ(), rest.getScaleZ() * scale[2], blend));
        }
    }

    private static float mix(float from, float to, double blend) {
        return (float) (from + (to - from) * blend);
    }
}
