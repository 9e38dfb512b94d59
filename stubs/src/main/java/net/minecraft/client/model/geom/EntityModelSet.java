// Stand-in for Minecraft's EntityModelSet: the known model layers (the built-in ones), baked on request.
package net.minecraft.client.model.geom;

import java.util.Map;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    /**
     * This map is filled at once, while Minecraft's starts empty until a resource reload.
     */
    private final Map<ModelLayerLocation, LayerDefinition> roots = LayerDefinitions.createRoots();

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
        return definition.bakeRoot();
    }
}
