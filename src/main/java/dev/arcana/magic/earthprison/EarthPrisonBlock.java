/*
 * A prison wall whose mining and explosion behavior depends on its hardening, from 0 to 12. Player
 * mining is gated by canMine, which maps the pickaxe grade to a vanilla block with the same tool
 * requirement. Explosions depend on a thread-local blast tier that withBlast sets around an
 * action. While a tier is set, walls that tier may break drop their explosion resistance to 6.
 * onBlockExploded and the lowest-priority Detonate handler both filter positions through
 * blastPermitted. With no tier set, only walls at maximum hardening are spared by explosions.
 */
package dev.arcana.magic.earthprison;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/// A wall of the prison. It can be mined only with a good enough pickaxe, and explosions break it
/// only as its hardening allows.
@EventBusSubscriber(modid = "arcana")
public final class EarthPrisonBlock extends Block {

    /**
     * The codec accepts hardening only from 0 to MAX_HARDENING and builds through the public
     * constructor.
     */
    private static final MapCodec<EarthPrisonBlock> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    propertiesCodec(),
                    Codec.intRange(0, EarthPrisonBalance.MAX_HARDENING).fieldOf("hardening").forGetter(block -> block.hardening)
            ).apply(instance, EarthPrisonBlock::new));

    /// The tier of the spell blast running on this thread, if any.
    private static final ThreadLocal<Integer> BLAST = new ThreadLocal<>();

    public final int hardening;

    public EarthPrisonBlock(Properties properties, int hardening) {
        super(properties);
        this.hardening = hardening;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /**
     * Strength comes from the balance tables; hardening 5 gives hardness 2 + 25 × 0.2 = 7.0 and
     * resistance 6 + 25 × 3 = 81. noLootTable means a broken wall drops nothing.
     */
    public static Properties settings(int hardening) {
        return Properties.of()
                .strength(EarthPrisonBalance.hardness(hardening), EarthPrisonBalance.resistance(hardening))
                .requiresCorrectToolForDrops()
                .noLootTable()
                .sound(SoundType.DEEPSLATE_BRICKS)
                .pushReaction(PushReaction.BLOCK);
    }

    /// Whether this wall is at the highest hardening.
    public boolean maximum() {
        return hardening == EarthPrisonBalance.MAX_HARDENING;
    }

    public boolean canMine(Player player) {
        if (player.isCreative()) {
            return true;
        }
        // Only the main-hand item counts.
        ItemStack tool = player.getMainHandItem();
        // Each grade borrows the tool requirement of a vanilla block.
        Block proxy = switch (EarthPrisonBalance.pickaxeGrade(hardening)) {
            case 1 -> Blocks.IRON_ORE;
            case 2 -> Blocks.GOLD_ORE;
            case 3 -> Blocks.OBSIDIAN;
            default -> Blocks.STONE;
        };
        return tool.is(ItemTags.PICKAXES) && tool.isCorrectToolForDrops(proxy.defaultBlockState());
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Zero progress means a player without a qualifying pickaxe never makes any progress
        // breaking the block.
        return canMine(player) ? super.getDestroyProgress(state, player, level, pos) : 0.0F;
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
            boolean willHarvest, FluidState fluid) {
        // The check is repeated at removal, and && skips super when it fails, so the wall stays in
        // place.
        return canMine(player) && super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        // When the thread's tier allows this wall, resistance becomes a flat 6.0 whatever the
        // hardening. Hardening 10 under tier 1 gets 6.0 instead of its normal 306.
        Integer blast = BLAST.get();
        return blast != null && EarthPrisonBalance.allowsSpellBlast(hardening, blast)
                ? 6.0F : super.getExplosionResistance(state, level, pos, explosion);
    }

    @Override
    public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
        // Skipping super leaves the block untouched by this explosion.
        if (blastPermitted(state)) {
            super.onBlockExploded(state, level, pos, explosion);
        }
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // Only walls at maximum hardening refuse destruction by entities.
        return !maximum() && super.canEntityDestroy(state, level, pos, entity);
    }

    /**
     * States that are not prison walls always pass, so callers can test any block state.
     */
    public static boolean allowsSpellBlast(BlockState state, int blast) {
        return !(state.getBlock() instanceof EarthPrisonBlock wall)
                || EarthPrisonBalance.allowsSpellBlast(wall.hardening, blast);
    }

    private static boolean blastPermitted(BlockState state) {
        if (state.getBlock() instanceof EarthPrisonBlock wall) {
            Integer blast = BLAST.get();
            // With no tier, every wall except maximum passes. With a tier, tier 0 breaks hardening
            // below 8, tier 1 breaks up to 11, and tier 2 breaks all walls.
            return blast == null ? !wall.maximum()
                    : EarthPrisonBalance.allowsSpellBlast(wall.hardening, blast);
        }
        return true;
    }

    /// Runs the action with spell blasts of the given tier allowed on this thread.
    public static <T> T withBlast(int grade, Supplier<T> action) {
        // The outer value is saved so nested calls restore it. When there was none, the entry is
        // removed rather than left on the thread. The grade is clamped, so 5 becomes 2.
        Integer previous = BLAST.get();
        BLAST.set(Math.clamp(grade, 0, 2));
        try {
            return action.get();
        } finally {
            if (previous == null) {
                BLAST.remove();
            } else {
                BLAST.set(previous);
            }
        }
    }

    /// Keeps explosions from breaking walls they are not allowed to break.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void protect(ExplosionEvent.Detonate event) {
        // Running at LOWEST priority means positions added by earlier handlers are filtered too.
        // Each position's current state is read from the event's level.
        event.getAffectedBlocks().removeIf(pos -> !blastPermitted(event.getLevel().getBlockState(pos)));
    }
}
