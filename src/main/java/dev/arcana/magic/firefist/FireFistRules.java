/*
 * Stateless checks Fire Fist uses to decide whether a player may use it and where a punch can
 * land. They test whether the main hand is free, whether the body is under water, whether a block
 * is in the wood tag and how fast it then breaks, whether a position lies inside build height, the
 * world border and a loaded chunk, and whether a given block face is visible from an eye position.
 */
package dev.arcana.magic.firefist;

import dev.arcana.magic.server.WildShape;

import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Shared predicates for Fire Fist's hand, water and block-target checks. */
public final class FireFistRules {
  public static final TagKey<Block> WOOD = TagKey.create(Registries.BLOCK,
      ResourceLocation.fromNamespaceAndPath("arcana", "fire_fist_wood"));

  private FireFistRules() {}

  public static boolean wood(BlockState state) {
    return state.is(WOOD);
  }

  /**
   * Only a wood-tagged block broken with free hands gets the tiered speed from the balance class;
   * every other case returns destroySpeed unchanged.
   */
  public static float speed(BlockState state, float destroySpeed, int tier, boolean handsFree) {
    return handsFree && wood(state) ? FireFistBalance.woodSpeed(destroySpeed, tier) : destroySpeed;
  }

  public static boolean handsFree(Player player) {
    // Hands count as free when the main hand is empty and the player is either unshaped or in a
    // wild shape whose form reports hands; the off hand is not checked.
    return player.getMainHandItem().isEmpty() && (!WildShape.shaped(player) || WildShape.current(player).hands());
  }

  public static boolean doused(Entity entity) {
    // Samples the block at 60% of the bounding box height, for example 1.08 above the feet for a
    // 1.8-tall player, so shallow water does not count but chest-deep water does.
    return entity.level().getFluidState(BlockPos.containing(
        entity.getX(), entity.getY() + entity.getBbHeight() * 0.6, entity.getZ())).is(FluidTags.WATER);
  }

  public static boolean inWorld(BlockPos pos, LevelHeightAccessor height, WorldBorder border, LongPredicate chunkLoaded) {
    // Chunk coordinates come from an arithmetic right shift of block x and z by 4: x = 37 gives
    // chunk 2, and x = -1 gives chunk -1.
    return !height.isOutsideBuildHeight(pos)
        && border.isWithinBounds(pos)
        && chunkLoaded.test(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
  }

  public static boolean faces(Vec3 eye, BlockGetter level, BlockPos pos, Direction face, CollisionContext context) {
    BlockState state = level.getBlockState(pos);
    VoxelShape shape = state.getShape(level, pos);
    // An empty shape is treated as a full cube so the face still has a point to test.
    AABB local = shape.isEmpty() ? new AABB(0, 0, 0, 1, 1, 1) : shape.bounds();
    AABB box = local.move(pos);
    Vec3 normal = Vec3.atLowerCornerOf(face.getNormal());
    Vec3 center = box.getCenter();
    // Centre of the requested face: the box centre moved half the box size along the face normal,
    // so the UP face of a full cube at y=64 sits at y=65.
    Vec3 face_point = center.add(
        normal.x * box.getXsize() / 2,
        normal.y * box.getYsize() / 2,
        normal.z * box.getZsize() / 2);
    // The eye must be strictly on the outward side of the face's plane; from behind the face or
    // exactly in its plane, the face is not visible.
    if (eye.subtract(face_point).dot(normal) <= 0.0) return false;

    Vec3 toward = face_point.subtract(eye);
    // Stops normalize from acting on a near-zero vector when the eye sits on the face point.
    if (toward.lengthSqr() < 1.0E-8) return false;
    // The ray extends one block past the face point so the clip reaches into the target block
    // instead of stopping at its surface.
    Vec3 end = face_point.add(toward.normalize());
    BlockHitResult hit = level.clip(new ClipContext(
        eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, context));
    // The face counts as visible only if the first outline hit along the ray is the target block
    // itself; any block in between makes this false.
    return hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(pos);
  }
}
