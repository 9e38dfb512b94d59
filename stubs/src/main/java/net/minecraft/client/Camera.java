// Stand-in for Minecraft's Camera: where the view is and which way it faces, set up from the camera entity each tick.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private static final float DETACHED_DISTANCE = 4.0F;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private boolean detached;

    /** Puts the camera at the entity's eyes (interpolated by the partial tick), looking its way; detached, it sits behind (or, mirrored, in front). */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        // Eye height is not smoothed here; Minecraft eases it between ticks, as when sneaking.
        setPosition(entity.xo + (entity.getX() - entity.xo) * partialTick,
                entity.yo + (entity.getY() - entity.yo) * partialTick + entity.getEyeHeight(),
                entity.zo + (entity.getZ() - entity.zo) * partialTick);
        if (detached) {
            if (thirdPersonReverse) setRotation(yRot + 180.0F, -xRot);
            // Always the full 4 blocks here; Minecraft shortens it so the camera stops before
            // blocks.
            move(-DETACHED_DISTANCE, 0.0F, 0.0F);
        }
    }

    protected void move(float forward, float upward, float leftward) {
        Vector3f offset = new Vector3f(leftward, upward, -forward).rotate(rotation);
        setPosition(position.x + offset.x, position.y + offset.y, position.z + offset.z);
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
        forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(-1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    protected void setPosition(double x, double y, double z) {
        setPosition(new Vec3(x, y, z));
    }

    protected void setPosition(Vec3 pos) {
        position = pos;
    }

    /** Whether the view is away from the camera entity's eyes (third person, or moved there), so that entity is drawn too. */
    public boolean isDetached() {
        return detached;
    }

    /** The fluid (or powder snow) the camera is in, for fog. */
    public FogType getFluidInCamera() {
        if (entity == null) return FogType.NONE;
        BlockPos pos = BlockPos.containing(position.x, position.y, position.z);
        FluidState fluid = entity.level().getFluidState(pos);
        if (fluid.is(FluidTags.WATER) && position.y < pos.getY() + fluid.getHeight(entity.level(), pos)) return FogType.WATER;
        if (fluid.is(FluidTags.LAVA)) return FogType.LAVA;
        if (entity.level().getBlockState(pos).is(Blocks.POWDER_SNOW)) return FogType.POWDER_SNOW;
        return FogType.NONE;
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }

    public Entity getEntity() {
        return entity;
    }
}
