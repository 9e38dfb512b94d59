// Stand-in for GeckoLib's GeoModel: names an animatable's geometry, texture and animation files and runs its controllers over the bones.
package software.bernie.geckolib.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.GeckoLibResources;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.renderer.GeoRenderer;

public abstract class GeoModel<T extends GeoAnimatable> {
    private BakedGeoModel currentModel;
    private final Map<String, GeoBone> bones = new HashMap<>();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public ResourceLocation getTextureResource(T animatable, GeoRenderer<T> renderer) {
        return getTextureResource(animatable);
    }

    /** The baked bone tree of a geometry file; it becomes the model whose bones getBone finds. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        BakedGeoModel model = GeckoLibResources.model(location);
        if (model != currentModel) {
            currentModel = model;
            bones.clear();
            for (GeoBone bone : model.topLevelBones()) index(bone);
        }
        return model;
    }

    private void index(GeoBone bone) {
        bones.put(bone.getName(), bone);
        for (GeoBone child : bone.getChildBones()) index(child);
    }

    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable(bones.get(name));
    }

    /**
     * Puts every bone back to its rest pose, runs the instance's controllers at the state's tick (or the animatable's
     * own clock), then lets setCustomAnimations adjust the bones.
     */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> state, float partialTick) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        Double tick = state.getData(DataTickets.TICK);
        double now = tick != null ? tick : animatable.getTick(animatable);
        if (manager.getFirstTickTime() < 0) manager.startedAt(now);
        if (currentModel == null) getBakedModel(getModelResource(animatable));
        for (GeoBone bone : bones.values()) bone.resetToInitialPose();
        Map<String, GeckoLibResources.BakedAnimation> clips = GeckoLibResources.animations(getAnimationResource(animatable));
        for (AnimationController<T> controller : manager.getAnimationControllers().values())
            controller.process(state, now - manager.getFirstTickTime(), clips, bones);
        setCustomAnimations(animatable, instanceId, state);
    }

    /** Hook for code-driven bone changes after the animations are applied. */
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> state) {
    }
}
