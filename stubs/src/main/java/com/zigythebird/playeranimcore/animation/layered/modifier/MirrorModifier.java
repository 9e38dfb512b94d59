// Stand-in for the player animation library's MirrorModifier: swaps left and right bones and mirrors their transforms.
package com.zigythebird.playeranimcore.animation.layered.modifier;

import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

public class MirrorModifier extends AbstractModifier {
    public boolean enabled = true;

    @Override
    public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
        if (!enabled) return super.get3DTransform(bone);
        PlayerAnimBone mirrored = mirror(bone, mirrorName(bone.getName()));
        PlayerAnimBone result = super.get3DTransform(mirrored);
        return bone.copyOtherBone(mirror(result, bone.getName()));
    }

    private static String mirrorName(String name) {
        if (name.startsWith("left")) return "right" + name.substring(4);
        if (name.startsWith("right")) return "left" + name.substring(5);
        return name;
    }

    private static PlayerAnimBone mirror(PlayerAnimBone bone, String name) {
        PlayerAnimBone out = new PlayerAnimBone(name).copyOtherBone(bone);
        out.positionX = -bone.positionX;
        out.rotY = -bone.rotY;
        out.rotZ = -bone.rotZ;
        return out;
    }
}
