// Stand-in for Photon's TextureMaterial: particles drawn with a texture, discarding pixels below an alpha threshold.
package com.lowdragmc.photon.client.gameobject.emitter.data.material;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class TextureMaterial implements IMaterial {
    private ResourceLocation texture;
    /**
     * The threshold is only stored and saved in this stub, and nothing is drawn, so no pixel is
     * discarded as it is in Photon.
     */
    private float discardThreshold = 0.01f;

    /** Photon's built-in circle sprite. */
    public TextureMaterial() {
        this(ResourceLocation.fromNamespaceAndPath("photon", "textures/particle/circle.png"));
    }

    public TextureMaterial(ResourceLocation texture) {
        this.texture = texture;
    }

    public ResourceLocation getTexture() {
        return texture;
    }

    public void setTexture(ResourceLocation texture) {
        this.texture = texture;
    }

    public void setDiscardThreshold(float discardThreshold) {
        this.discardThreshold = discardThreshold;
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", "texture");
        tag.putString("texture", texture.toString());
        tag.putFloat("discardThreshold", discardThreshold);
        return tag;
    }
}
