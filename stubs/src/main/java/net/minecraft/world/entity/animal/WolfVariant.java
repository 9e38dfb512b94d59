// Stand-in for Minecraft's WolfVariant: a wolf coat, named by its texture.
package net.minecraft.world.entity.animal;

import net.minecraft.resources.ResourceLocation;

public record WolfVariant(ResourceLocation wildTexture) {
}
