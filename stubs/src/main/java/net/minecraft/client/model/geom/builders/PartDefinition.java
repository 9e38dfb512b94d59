// Stand-in for Minecraft's PartDefinition: a model part's boxes, pose and named children, baked into a ModelPart.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<CubeListBuilder.CubeDefinition> cubes;
    private final PartPose partPose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeListBuilder.CubeDefinition> cubes, PartPose partPose) {
        this.cubes = List.copyOf(cubes);
        this.partPose = partPose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes.cubes, pose);
        PartDefinition old = children.put(name, child);
        if (old != null) child.children.putAll(old.children);
        return child;
    }

    public ModelPart bake(int texWidth, int texHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake(texWidth, texHeight)));
        List<ModelPart.Cube> built = cubes.stream()
                .map(c -> new ModelPart.Cube(c.texU(), c.texV(), c.x(), c.y(), c.z(), c.width(), c.height(), c.depth(),
                        c.grow().growX, c.grow().growY, c.grow().growZ, c.mirror(), texWidth, texHeight))
                .toList();
        ModelPart part = new ModelPart(built, baked);
        part.setInitialPose(partPose);
        part.loadPose(partPose);
        return part;
    }
}
