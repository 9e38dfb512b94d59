package dev.arcana.magic.rebirth.genesis;

import dev.arcana.magic.greenwork.GreenworkTerrain;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.util.Guard;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.PitcherCropBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The Dawn's land work — putting out fires and quickening crops — and
 * the decision about whether it lands on a given block at all.
 *
 * <p>{@link GenesisDawns} owns the Dawn's bookkeeping; reaching into the
 * world lives here. The dawn-runner ({@link GenesisDawn#pass}) calls
 * this to do the world work.
 *
 * <p>Every block changed answers to the caster's own licence.
 *
 * @see GenesisDawns
 * @see GenesisDawn
 * @see GreenworkTerrain
 */
public final class GenesisQuickening {

    public static final String SAFETY_LAND = "Genesis (land)";

    private GenesisQuickening() {}

    // ── the bookkeeping's view of the world ─────────────────────

    static int[] work(ServerLevel world, GenesisDawn.Field field, ServerPlayer caster) {
        // done[0] counts fires put out, done[1] crops grown; each is capped at 8 per pass.
        int[] done = {0, 0}; // extinguished, quickened
        // The work only runs while the caster is online and in this
        // level, since every change answers to their licence.
        if (caster == null || caster.serverLevel() != world) return done;
        // A failure inside the sweep is contained; the counts reached before it are still
        // returned.
        Guard.rule(SAFETY_LAND, () -> sweep(world, field, caster, done), () -> {});
        return done;
    }

    private static void sweep(ServerLevel world, GenesisDawn.Field field, ServerPlayer caster, int[] done) {
        // Nothing happens where the centre is not ticking.
        if (!world.isPositionEntityTicking(BlockPos.containing(field.center()))) return;
        boolean grows = GenesisBalance.quickens(field.aeon());
        boolean ceiling = world.dimensionType().hasCeiling();

        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 48; i++) {
            // At most 48 samples per pass; the pass stops early once fires are capped and, if this
            // aeon grows crops, crops are capped too.
            if (done[0] >= 8 && (!grows || done[1] >= 8)) break;

            // The cursor walks a golden-angle spiral, so successive passes
            // sample different parts of the field.
            int step = Math.floorMod(field.cursor() + i, PERIOD);
            double angle = step * GOLDEN;
            // The square root spreads the dots evenly over the disc;
            // without it they herd toward the centre.
            double rho = field.radius() * Math.sqrt((step + 0.5) / PERIOD);
            int x = Mth.floor(field.center().x + Math.cos(angle) * rho);
            int z = Mth.floor(field.center().z + Math.sin(angle) * rho);

            // Only chunks already loaded are read; a sample in an unloaded chunk is skipped, not
            // loaded.
            LevelChunk chunk = world.getChunkSource().getChunkNow(x >> 4, z >> 4);
            if (chunk == null) continue;

            // Under a ceiling the heightmap would give the roof, so the column starts one block
            // above the Dawn's centre instead.
            int top = ceiling
                    ? Mth.floor(field.center().y) + 1
                    : chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15) + 1;
            // Scans three blocks down from one above the surface: the air above a crop, the crop,
            // and the block below.
            for (int dy = 0; dy < GROUND_WINDOW; dy++) {
                at.set(x, top - dy, z);
                if (world.isOutsideBuildHeight(at)) continue;
                // The column is tested point by point, so only blocks whose centres lie inside the
                // field are touched.
                if (!field.inside(Vec3.atCenterOf(at))) continue;
                if (touch(world, caster, at, grows, done)) break;
            }
        }
    }

    /**
     * Put out the fire or tend the crop where the sample fell.
     *
     * @return true if this column is done
     */
    private static boolean touch(
            ServerLevel world, ServerPlayer caster, BlockPos.MutableBlockPos at, boolean grows, int[] done) {
        BlockState state = world.getBlockState(at);
        if (state.isAir()) return false;

        BlockPos pos = at.immutable();
        if (FIRES.contains(state.getBlock())) {
            // Fires already capped are passed over but the scan goes on, since a crop may still be
            // below.
            if (done[0] >= 8) return false;
            // A caster with no licence there does not change that land.
            if (!GreenworkTerrain.permitted(world, caster, pos, state, false)) return false;
            world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            world.levelEvent(1009, pos, 0); // the fire-extinguish sound.
            done[0]++;
            return true;
        }

        if (grows && done[1] < 8 && growable(state.getBlock())) {
            // A kind in the list that cannot take bonemeal, or a crop already fully grown, is left
            // alone.
            if (!(state.getBlock() instanceof BonemealableBlock bmb) || !bmb.isValidBonemealTarget(world, pos, state)) {
                return false;
            }
            // A caster with no licence to build there does not grow
            // another's crop.
            if (!mayTend(world, caster, pos)) return false;
            // Apply bonemeal as the item itself would, in the caster's name.
            if (!BoneMealItem.applyBonemeal(new ItemStack(Items.BONE_MEAL), world, pos, caster)) return false;
            // The bonemeal particles.
            world.levelEvent(1505, pos, 15);
            done[1]++;
            return true;
        }
        return false;
    }

    /**
     * The caster's licence to change the block: the Dawn works in
     * their name, so the work's bound is their own.
     */
    private static boolean mayTend(ServerLevel world, ServerPlayer caster, BlockPos pos) {
        if (!caster.getAbilities().mayBuild || caster.isSpectator()) return false;
        if (!world.mayInteract(caster, pos) || !caster.mayInteract(world, pos)) return false;
        return ProtectionShields.permits(world, pos, caster);
    }

    // ── what burns and what grows ───────────────────────────────

    /**
     * The fires the Dawn puts out.
     */
    static final Set<Block> FIRES = Set.of(Blocks.FIRE, Blocks.SOUL_FIRE);

    /**
     * What the Dawn may quicken. Only blocks of these kinds are grown;
     * anything not in this list is left alone.
     */
    static final List<Class<? extends Block>> GROWS = List.of(
            CropBlock.class,
            StemBlock.class,
            SugarCaneBlock.class,
            SweetBerryBushBlock.class,
            CocoaBlock.class,
            NetherWartBlock.class,
            PitcherCropBlock.class);

    /**
     * The number of points in the sampling spiral over the field.
     */
    private static final int PERIOD = 8192;

    /**
     * The golden angle in radians, about 137.5 degrees; consecutive steps fall far apart around
     * the disc.
     */
    private static final double GOLDEN = 2.3999632297286535;
    /**
     * The number of blocks checked in each sampled column.
     */
    private static final int GROUND_WINDOW = 3;

    private static boolean growable(Block block) {
        for (Class<? extends Block> kind : GROWS) {
            if (kind.isInstance(block)) return true;
        }
        return false;
    }
}
