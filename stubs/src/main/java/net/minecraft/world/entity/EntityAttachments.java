// Stand-in for Minecraft's EntityAttachments: the points of each attachment on an entity, turned with its body.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

public class EntityAttachments {
    private final Map<EntityAttachment, List<Vec3>> attachments;

    EntityAttachments(Map<EntityAttachment, List<Vec3>> attachments) {
        this.attachments = attachments;
    }

    public static EntityAttachments createDefault(float width, float height) { return new Builder().build(width, height); }

    public EntityAttachments scale(float x, float y, float z) {
        Map<EntityAttachment, List<Vec3>> out = new EnumMap<>(EntityAttachment.class);
        attachments.forEach((k, v) -> out.put(k, v.stream().map(p -> p.multiply(x, y, z)).toList()));
        return new EntityAttachments(out);
    }

    public Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        List<Vec3> points = attachments.get(attachment);
        if (points == null || index < 0 || index >= points.size()) return null;
        return points.get(index).yRot(-yRot * ((float) Math.PI / 180f));
    }

    public Vec3 get(EntityAttachment attachment, int index, float yRot) {
        Vec3 v = getNullable(attachment, index, yRot);
        if (v == null) throw new IllegalStateException("Had no attachment point of type: " + attachment + " for index: " + index);
        return v;
    }

    /**
     * This builder offers no way to add points, so build always gives each attachment its single
     * fallback point. Minecraft's builder also accepts explicit points per attachment and keeps
     * those.
     */
    public static class Builder {
        private final Map<EntityAttachment, List<Vec3>> attachments = new EnumMap<>(EntityAttachment.class);

        public EntityAttachments build(float width, float height) {
            Map<EntityAttachment, List<Vec3>> out = new EnumMap<>(EntityAttachment.class);
            for (EntityAttachment a : EntityAttachment.values()) {
                List<Vec3> points = attachments.get(a);
                out.put(a, points != null ? List.copyOf(points) : List.of(a.fallback(width, height)));
            }
            return new EntityAttachments(out);
        }
    }
}
