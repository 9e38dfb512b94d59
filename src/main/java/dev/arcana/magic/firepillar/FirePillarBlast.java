/*
 * Sets off the pillar's crater through the shared explosion path and then trims what that
 * explosion affects. crater() stores the center in a thread-local only for the duration of the
 * detonate call. terrainOnly() acts only on an explosion whose center equals that stored point
 * exactly. It clears the entity list and drops indestructible positions from the block list.
 */
package dev.arcana.magic.firepillar;

import dev.arcana.magic.explosionshot.ExplosionPresentation;
import dev.arcana.magic.explosionshot.ExplosionShotBlast;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.util.Guard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/// The pillar's crater explosion: it only breaks terrain. Entities are never
/// affected, and indestructible blocks are kept.
@EventBusSubscriber(modid = "arcana")
public final class FirePillarBlast {
    private FirePillarBlast() {
    }

    /// Detonates a terrain-only explosion at `at`, scaled by the caster's spell
    /// output factor.
    static void crater(ServerPlayer owner, Vec3 at, float blastRadius) {
        // The radius is multiplied by the caster's output factor and then held within 0.1 to 20
        // blocks.
        float r = Math.clamp(blastRadius * (float) SpellOutput.factor(owner, FirePillarBalance.SPELL), .1f, 20f);
        ExplosionPresentation.validate(at, r, 2, FirePillarBalance.BLAST_VIEW);
        var prior = TERRAIN_ONLY.get();
        TERRAIN_ONLY.set(at);
        try {
            ExplosionShotBlast.detonate(owner.serverLevel(), owner, owner, at, 0f, r, 2, FirePillarBalance.SPELL, FirePillarBalance.BLAST_VIEW);
        } finally {
            // Restoring the previous marker, rather than always removing it, keeps an outer
            // crater's filter active when a crater is set off while another is detonating on this
            // thread.
            if (prior == null) TERRAIN_ONLY.remove(); else TERRAIN_ONLY.set(prior);
        }
    }

    /// hardness<0 covers bedrock + command/structure blocks + barriers.
    static boolean indestructible(BlockState s, BlockGetter g, BlockPos p) {
        // Obsidian, crying obsidian, game master blocks and wither-immune blocks are spared too.
        return s.is(Blocks.OBSIDIAN) || s.is(Blocks.CRYING_OBSIDIAN)
                || s.getDestroySpeed(g, p) < 0 || s.getBlock() instanceof GameMasterBlock
                || s.is(BlockTags.WITHER_IMMUNE);
    }

    /// Center of the crater currently detonating on this thread, if any.
    private static final ThreadLocal<Vec3> TERRAIN_ONLY = new ThreadLocal<>();

    /**
     * Lowest priority makes this run after other handlers, so its trimming applies to their final
     * lists.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void terrainOnly(ExplosionEvent.Detonate event) {
        var center = TERRAIN_ONLY.get();
        if (center == null || !(event.getLevel() instanceof ServerLevel level) || !event.getExplosion().center().equals(center))
            return;
        // Both actions clear the entity list; the second one also clears every block.
        Guard.rule(FirePillarBalance.RULES, () -> {
            event.getAffectedEntities().clear();
            event.getAffectedBlocks().removeIf(pos -> indestructible(level.getBlockState(pos), level, pos));
        }, () -> {
            event.getAffectedEntities().clear();
            event.getAffectedBlocks().clear();
        });
    }
}
