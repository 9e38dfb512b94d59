// Stand-in for GeckoLib's EntityModelData: the head angles and pose flags of the entity being rendered.
package software.bernie.geckolib.model.data;

public record EntityModelData(boolean isSitting, boolean isChild, float netHeadYaw, float headPitch) {
}
