// Stand-in for Minecraft's EntityDimensions: an entity's width, height, eye height and attachment points.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record EntityDimensions(float width, float height, float eyeHeight, EntityAttachments attachments, boolean fixed) {
    private EntityDimensions(float width, float height, boolean fixed) {
        this(width, height, height * 0.85f, EntityAttachments.createDefault(width, height), fixed);
    }

    public static EntityDimensions scalable(float width, float height) { return new EntityDimensions(width, height, false); }

    public static EntityDimensions fixed(float width, float height) { return new EntityDimensions(width, height, true); }

    public EntityDimensions scale(float factor) { return scale(factor, factor); }

    public EntityDimensions scale(float widthFactor, float heightFactor) {
        if (fixed || (widthFactor == 1.0f && heightFactor == 1.0f)) return this;
        return new EntityDimensions(width * widthFactor, height * heightFactor, eyeHeight * heightFactor,
                attachments.scale(widthFactor, heightFactor, widthFactor), false);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) { return new EntityDimensions(width, height, eyeHeight, attachments, fixed); }

    public AABB makeBoundingBox(Vec3 pos) { return makeBoundingBox(pos.x, pos.y, pos.z); }

    public AABB makeBoundingBox(double x, double y, double z) {
        float half = width / 2.0f;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }
}
