// Stand-in for Minecraft's Explosion: finds the blocks a blast breaks (rays losing strength to resistance), hurts the entities near, then breaks the blocks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator,
            double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction,
            ParticleOptions smallParticles, ParticleOptions largeParticles, Holder<SoundEvent> sound) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
        this.damageSource = damageSource == null ? getDefaultDamageSource(level, source) : damageSource;
        // With no calculator given, the plain one is always used, even when there is a source
        // entity; the game then builds one from that entity, so the entity's own rules on which
        // blocks resist and break apply there but not here.
        this.damageCalculator = damageCalculator == null ? new ExplosionDamageCalculator() : damageCalculator;
    }

    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator,
            double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this(level, source, damageSource, damageCalculator, x, y, z, radius, fire, blockInteraction, null, null, null);
    }

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this(level, source, null, null, x, y, z, radius, fire, blockInteraction);
    }

    public static DamageSource getDefaultDamageSource(Level level, Entity source) {
        return level.damageSources().explosion(source, getIndirectSourceEntityInternal(source));
    }

    private static LivingEntity getIndirectSourceEntityInternal(Entity source) {
        if (source == null) return null;
        // Primed TNT gets no case here, so TNT counts as having no indirect source; the game
        // returns the TNT's owner for it.
        if (source instanceof LivingEntity living) return living;
        if (source instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity owner) return owner;
        return null;
    }

    public float radius() { return radius; }
    public Vec3 center() { return new Vec3(x, y, z); }
    public List<BlockPos> getToBlow() { return toBlow; }
    public Entity getDirectSourceEntity() { return source; }
    public LivingEntity getIndirectSourceEntity() { return getIndirectSourceEntityInternal(source); }
    public BlockInteraction getBlockInteraction() { return blockInteraction; }
    public boolean interactsWithBlocks() { return blockInteraction != BlockInteraction.KEEP; }

    // Casts rays out from the centre (the 16x16x16 grid's shell); each loses strength to the blocks it crosses, and the
    // blocks it still has strength for are to blow. Then the entities in reach are hurt by how close and exposed they are.
    public void explode() {
        level.gameEvent(source, net.minecraft.world.level.gameevent.GameEvent.EXPLODE, center());
        Set<BlockPos> found = new HashSet<>();
        for (int i = 0; i < 16; i++)
            for (int j = 0; j < 16; j++)
                for (int k = 0; k < 16; k++) {
                    if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) continue;
                    double dx = i / 15.0 * 2.0 - 1.0, dy = j / 15.0 * 2.0 - 1.0, dz = k / 15.0 * 2.0 - 1.0;
                    double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx /= len;
                    dy /= len;
                    dz /= len;
                    float strength = radius * (0.7F + level.random.nextFloat() * 0.6F);
                    double px = x, py = y, pz = z;
                    for (; strength > 0.0F; strength -= 0.22500001F) {
                        BlockPos pos = BlockPos.containing(px, py, pz);
                        if (!level.isInWorldBounds(pos)) break;
                        BlockState state = level.getBlockState(pos);
                        FluidState fluid = level.getFluidState(pos);
                        Optional<Float> resistance = damageCalculator.getBlockExplosionResistance(this, level, pos, state, fluid);
                        if (resistance.isPresent()) strength -= (resistance.get() + 0.3F) * 0.3F;
                        if (strength > 0.0F && damageCalculator.shouldBlockExplode(this, level, pos, state, strength)) found.add(pos);
                        px += dx * 0.3F;
                        py += dy * 0.3F;
                        pz += dz * 0.3F;
                    }
                }
        toBlow.addAll(found);

        float reach = radius * 2.0F;
        AABB box = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        List<Entity> entities = level.getEntities(source, box);
        net.neoforged.neoforge.event.EventHooks.onExplosionDetonate(level, this, entities, reach);
        Vec3 center = center();
        for (Entity entity : entities) {
            if (entity.ignoreExplosion(this)) continue;
            double dist = Math.sqrt(entity.distanceToSqr(center)) / reach;
            if (dist > 1.0) continue;
            // Height is measured from the eyes for every entity, where the game uses the feet of
            // primed TNT.
            Vec3 towards = new Vec3(entity.getX() - x, entity.getEyeY() - y, entity.getZ() - z);
            if (towards.lengthSqr() == 0.0) continue;
            towards = towards.normalize();
            double impact = (1.0 - dist) * seenPercent(center, entity);
            if (damageCalculator.shouldDamageEntity(this, entity)) {
                entity.hurt(damageSource, (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            }
            // Knockback here is the impact alone; the game also scales it by the calculator's
            // knockback multiplier and a living entity's explosion knockback resistance, and lets
            // NeoForge change it.
            entity.setDeltaMovement(entity.getDeltaMovement().add(towards.scale(impact)));
        }
    }

    // The share of points on the entity's box that a line from the centre reaches without a block in the way.
    private double seenPercent(Vec3 center, Entity entity) {
        // Always 27 points (0, half and full along each side), whatever the box's size; the game
        // spaces its points by the box's size, so a large entity has more of them.
        AABB box = entity.getBoundingBox();
        int seen = 0, total = 0;
        for (double fx = 0; fx <= 1.0; fx += 0.5)
            for (double fy = 0; fy <= 1.0; fy += 0.5)
                for (double fz = 0; fz <= 1.0; fz += 0.5) {
                    Vec3 point = new Vec3(box.minX + (box.maxX - box.minX) * fx, box.minY + (box.maxY - box.minY) * fy, box.minZ + (box.maxZ - box.minZ) * fz);
                    total++;
                    if (level.clip(new ClipContext(point, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity)).getType() == HitResult.Type.MISS) seen++;
                }
        return (double) seen / total;
    }

    // Breaks the blocks to blow (each block decides through onBlockExploded) and sets fires when this blast burns.
    public void finalizeExplosion(boolean spawnParticles) {
        // Blocks go in the set's own order without the game's shuffle, and each drops only through
        // onBlockExploded rather than into pooled stacks. A TRIGGER_BLOCK blast touches nothing
        // here, while the game's triggers the blocks it hits, and spawnParticles is not used.
        if (interactsWithBlocks() && blockInteraction != BlockInteraction.TRIGGER_BLOCK) {
            for (BlockPos pos : toBlow) {
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) continue;
                state.getBlock().onBlockExploded(state, level, pos, this);
            }
        }
        if (fire) {
            for (BlockPos pos : toBlow) {
                if (level.random.nextInt(3) == 0 && level.getBlockState(pos).isAir() && level.getBlockState(pos.below()).isSolidRender(level, pos.below())) {
                    level.setBlockAndUpdate(pos, BaseFireBlock.getState(level, pos));
                }
            }
        }
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }
}
