/*
 * Plans and runs four terrain spells on the server: bone-meal growth, sapling planting,
 * biome-chosen flowers and moss conversion. validate casts a block ray, checks the aimed block and
 * snapshots each block to change with its current state into a per-player Plan. begin ties that
 * plan to the running cast and starts visuals, and execute is registered as the action handler for
 * each spell id and applies the plan. execute changes only blocks still in their snapshot state
 * and refunds mana when the change is refused. A held tier-1 mossification leaves a Spread that
 * the server tick widens ring by ring while the hold stays valid, charging mana per step. cancel,
 * ended, dimension change, logout and server stop drop per-player state and end visuals, and LAST
 * keeps each player's latest outcome for debug.
 */
package dev.arcana.magic.greenwork;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.rebirth.Rebirth;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.WildShape;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Server-authoritative state for the growth, sapling, flower and moss spells. */
@EventBusSubscriber(modid = "arcana")
public final class GreenworkSpells {
    /**
     * The cast worked out by validate. aim is the exact ray hit point, which reachable aims at
     * again to confirm line of sight. center is the surface point used for visuals. paid is the
     * activation cost, kept so a refusal can restore that exact amount. blocks maps each position
     * to its state when the cast was planned, and apply skips any entry whose state has since
     * changed.
     */
    private record Plan(String spell, ResourceKey<Level> dimension, BlockPos target, Vec3 aim,
                        Vec3 center, int mastery, int tier, double paid, Map<BlockPos, BlockState> blocks) {}
    /**
     * Binds a plan to the AbilityInstance that began it; execute compares cast by identity, so a
     * charge left by a different instance of the same spell is refused.
     */
    private record Charge(AbilityInstance cast, Plan plan) {}

    /**
     * Continues a held tier-1 mossification after execute. The owner is looked up by UUID on each
     * tick. radius is the largest radius already mossified, and changed is the running total of
     * converted blocks, which tick caps at 256.
     */
    private static final class Spread {
        final UUID cast;
        final UUID owner;
        final ServerLevel level;
        final Plan plan;
        final long born;
        int radius;
        int changed;

        Spread(AbilityInstance cast, Plan plan, int changed) {
            this.cast = cast.id;
            owner = cast.caster.getUUID();
            level = cast.caster.serverLevel();
            this.plan = plan;
            born = level.getGameTime();
            // Starts at the same mossRadius that validate used for the first cast, so tick does
            // nothing until heldRadius grows past it.
            radius = GreenworkBalance.mossRadius(plan.mastery());
            this.changed = changed;
        }
    }

    /**
     * Pending plans, keyed by caster UUID, so each player holds at most one; a new validate
     * replaces the old one.
     */
    private static final Map<UUID, Plan> PLANS = new ComboContext.CastMap<>();
    /**
     * Charges from begin, keyed by caster, removed by execute, ended or cancel.
     */
    private static final Map<UUID, Charge> CHARGES = new ComboContext.CastMap<>();
    /**
     * Active moss spreads, keyed by owner; only the server tick, cancel and clear remove entries.
     */
    private static final Map<UUID, Spread> SPREADS = new HashMap<>();
    /**
     * Latest outcome per player (spell, changed count, up to 32 positions, refusal) read by debug;
     * entries are removed on logout and clear.
     */
    private static final Map<UUID, Map<String, Object>> LAST = new HashMap<>();

    private GreenworkSpells() {}

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // Registration runs as deferred work of the common setup event, wiring execute as the
        // handler for every greenwork spell id.
        event.enqueueWork(() -> {
            for (String id : GreenworkBalance.SPELLS) {
                AbilityManager.INSTANCE.events().register(id, GreenworkSpells::execute);
            }
        });
    }

    /**
     * Runs before a cast; it either throws a Refusal carrying a translation key or stores a Plan.
     * Other spells return at once. cancel runs first, so any older plan, charge or moss spread of
     * this player ends before the new aim is checked.
     */
    public static void validate(ServerPlayer caster, String spell, int mana) {
        if (!GreenworkBalance.isSpell(spell)) return;
        cancel(caster);
        int mastery = SpellMastery.level(caster, spell);
        // Only flower growth and mossification use an evolution tier, clamped to 0 or 1; an
        // evolution tier of 3 becomes 1, and growth and sapling growth always use 0.
        int tier = "arcana:flower_growth".equals(spell) || "arcana:mossification".equals(spell)
                ? Math.clamp(SpellEvolution.tier(caster, spell), 0, 1) : 0;
        ServerLevel level = caster.serverLevel();
        Vec3 eye = caster.getEyePosition();
        // The ray length depends on mastery. OUTLINE makes the clip hit the outline shapes of
        // plants, and fluids are ignored, so aiming through water reaches the block beneath.
        Vec3 end = FireWorld.loadedAim(level, eye, caster.getLookAngle(), GreenworkBalance.range(mastery));
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, caster));
        // A miss, or a hit in an unloaded chunk, is refused, and the message shows the range
        // truncated to whole blocks.
        if (hit.getType() != HitResult.Type.BLOCK || !FireWorld.loaded(level, hit.getBlockPos()))
            throw Refusal.of("arcana.greenwork.refusal.aim_block", ArcanaText.num(
                    (int) GreenworkBalance.range(mastery)));
        // An immutable position is stored, because it becomes the plan target and a map key.
        BlockPos target = hit.getBlockPos().immutable();
        if (!GreenworkTerrain.permitted(level, caster, target, level.getBlockState(target), true))
            throw Refusal.of("arcana.greenwork.refusal.cannot_change");

        Map<BlockPos, BlockState> blocks;
        // Growth needs the aimed block itself to take bone meal; nearby blocks are only added when
        // the radius allows.
        if ("arcana:growth".equals(spell)) {
            if (!bonemealable(caster, target)) throw Refusal.of("arcana.greenwork.refusal.bonemeal");
            blocks = growthTargets(caster, target, mastery);
        } else if ("arcana:sapling_growth".equals(spell)) {
            // A sapling needs a grass block under the aim and room above it for the sapling that
            // the biome of the grass block selects. The plan holds just that one cell above, with
            // its current state.
            if (!level.getBlockState(target).is(Blocks.GRASS_BLOCK)
                    || !Boolean.TRUE.equals(GreenworkTerrain.inspect(caster, target, () ->
                        plantableHere(caster, target.above(), sapling(level, target)), false)))
                throw Refusal.of("arcana.greenwork.refusal.sapling");
            blocks = Map.of(target.above(), level.getBlockState(target.above()));
        } else if ("arcana:flower_growth".equals(spell)) {
            // An empty flower selection means no ground in the radius could host a flower, so
            // nothing is planned.
            blocks = flowerTargets(caster, target, mastery, tier);
            if (blocks.isEmpty()) throw Refusal.of("arcana.greenwork.refusal.flowers");
        } else {
            // The first moss cast converts at most 256 blocks, the same total that caps a held
            // spread.
            blocks = mossTargets(caster, target, GreenworkBalance.mossRadius(mastery), 256);
            if (blocks.isEmpty()) throw Refusal.of("arcana.greenwork.refusal.moss");
        }
        Vec3 center = surfaceCenter(caster, target);
        // The mana stored as paid is the activation cost of the evolution-adjusted amount; execute
        // restores exactly this value if the change is refused.
        PLANS.put(caster.getUUID(), new Plan(spell, level.dimension(), target, hit.getLocation(), center,
                mastery, tier, ManaPool.activationCost(caster,
                        SpellEvolution.abilityMana(caster, spell, mana)), blocks));
    }

    /**
     * Only a plan from validate for the same spell can be charged; otherwise the cast is refused
     * as not ready.
     */
    public static void begin(AbilityInstance cast) {
        if (!GreenworkBalance.isSpell(cast.ability.definition().id())) return;
        Plan plan = PLANS.get(cast.caster.getUUID());
        if (plan == null || !plan.spell().equals(cast.ability.definition().id()))
            throw Refusal.of("arcana.greenwork.refusal.not_ready");
        CHARGES.put(cast.caster.getUUID(), new Charge(cast, plan));
        // The visual radius follows the spell. Flower and growth radii are raised to at least 1,
        // so a growth radius of 0 still shows a one-block ring.
        double radius = "arcana:mossification".equals(plan.spell()) ? GreenworkBalance.mossRadius(plan.mastery())
                : "arcana:flower_growth".equals(plan.spell()) ? Math.max(1,
                GreenworkBalance.flowerRadius(plan.mastery(), plan.tier())) : Math.max(1,
                GreenworkBalance.growthRadius(plan.mastery()));
        GreenworkVisuals.begin(cast, plan.center(), radius);
    }

    /**
     * Drops the player's plan, charge and spread. Charge visuals are ended in the plan's
     * dimension, and this is skipped when the server no longer has that level.
     */
    public static void cancel(ServerPlayer caster) {
        PLANS.remove(caster.getUUID());
        Charge charge = CHARGES.remove(caster.getUUID());
        if (charge != null) {
            ServerLevel level = caster.server.getLevel(charge.plan().dimension());
            if (level != null) GreenworkVisuals.end(level, charge.cast().id);
        }
        Spread spread = SPREADS.remove(caster.getUUID());
        if (spread != null) GreenworkVisuals.end(spread.level, spread.cast);
    }

    public static void ended(AbilityInstance cast, AbilityState state) {
        if (!GreenworkBalance.isSpell(cast.ability.definition().id())) return;
        // Any end other than COMPLETED is a full cancel, and that also ends a running spread.
        if (state != AbilityState.COMPLETED) { cancel(cast.caster); return; }
        Charge charge = CHARGES.get(cast.caster.getUUID());
        // After a normal execute the charge is already gone, so this branch does nothing and a
        // spread made by execute survives completion; it only tidies a charge that completed
        // without execute running for this cast.
        if (charge != null && charge.cast() == cast) {
            CHARGES.remove(cast.caster.getUUID());
            PLANS.remove(cast.caster.getUUID());
            ServerLevel level = cast.caster.server.getLevel(charge.plan().dimension());
            if (level != null) GreenworkVisuals.end(level, cast.id);
        }
    }

    /**
     * Removes plan and charge before any check, so each plan is used at most once even if it is
     * refused. The cast must be the one that charged, and both the plan and the action handler
     * must name the same spell.
     */
    private static void execute(AbilityInstance cast, AbilityDefinition.Action action, int eventIndex) {
        ServerPlayer caster = cast.caster;
        String spell = cast.ability.definition().id();
        Plan plan = PLANS.remove(caster.getUUID());
        Charge charge = CHARGES.remove(caster.getUUID());
        if (plan == null || charge == null || charge.cast() != cast || !spell.equals(plan.spell())
                || !spell.equals(action.handler())) throw Refusal.of("arcana.greenwork.refusal.ended");
        GreenworkTerrain.Result result;
        // The player must still be in the plan's dimension and still see the same block; otherwise
        // a refused result is built here and nothing is applied.
        if (!caster.level().dimension().equals(plan.dimension()) || !reachable(caster, plan))
            result = new GreenworkTerrain.Result(false, List.of(), ArcanaText.tr(
                    "arcana.greenwork.refusal.out_of_reach"));
        else result = apply(caster, plan, plan.blocks());
        // On refusal the visuals end, the paid mana is restored, the spell cooldown is cleared and
        // LAST records zero changes, and then the refusal text is thrown to the caller.
        if (!result.accepted()) {
            GreenworkVisuals.end(caster.serverLevel(), cast.id);
            ManaPool.restore(caster, plan.paid());
            ManaPool.clearCooldown(caster, spell);
            LAST.put(caster.getUUID(), Map.of("spell", spell, "changed", 0,
                    "refusal", result.refusal()));
            throw Refusal.of(result.refusalText());
        }
        GreenworkVisuals.applied(caster.serverLevel(), caster, spell, plan.center(), result.positions());
        // LAST stores the full changed count but at most 32 positions.
        LAST.put(caster.getUUID(), Map.of("spell", spell, "changed", result.positions().size(),
                "positions", positions(result.positions()), "refusal", ""));
        // A spread starts only for tier-1 moss while the player still holds the spell; it keeps
        // the cast's visuals open until tick ends them, and in every other case the visuals end
        // here.
        if ("arcana:mossification".equals(spell) && plan.tier() == 1 && MagicServer.INSTANCE.holding(caster, spell))
            SPREADS.put(caster.getUUID(), new Spread(cast, plan, result.positions().size()));
        else GreenworkVisuals.end(caster.serverLevel(), cast.id);
        // Mastery is awarded only on success, because every refusal has already thrown.
        SpellMastery.award(caster, spell, 4);
    }

    /**
     * Runs the per-block loop inside GreenworkTerrain.change anchored at the plan target; the loop
     * returns whether any block changed, and the caller gets the result of change. Entries that
     * are unloaded, or whose state differs from the snapshot, such as a block broken since
     * validate, are skipped.
     */
    private static GreenworkTerrain.Result apply(ServerPlayer caster, Plan plan,
                                                 Map<BlockPos, BlockState> blocks) {
        ServerLevel level = caster.serverLevel();
        return GreenworkTerrain.change(caster, plan.target(), () -> {
            boolean used = false;
            for (var entry : blocks.entrySet()) {
                BlockPos pos = entry.getKey();
                if (!FireWorld.loaded(level, pos) || level.getBlockState(pos) != entry.getValue()) continue;
                // Growth uses one fresh bone meal stack per block, so a single success sets used.
                if ("arcana:growth".equals(plan.spell())) {
                    BlockState state = level.getBlockState(pos);
                    Block block = state.getBlock();
                    if (block instanceof BonemealableBlock growable && growable.isValidBonemealTarget(
                            level, pos, state)) {
                        used |= BoneMealItem.applyBonemeal(new ItemStack(Items.BONE_MEAL),
                                level, pos, caster);
                    }
                } else if ("arcana:sapling_growth".equals(plan.spell())) {
                    // The sapling is chosen again from the biome at the grass block, and the cell
                    // must still be empty with grass below. Flag 2 sends the change to clients
                    // without neighbour updates.
                    BlockState next = sapling(level, pos.below());
                    if (level.getBlockState(pos.below()).is(Blocks.GRASS_BLOCK) && level.isEmptyBlock(pos)
                            && next.canSurvive(level, pos)) used |= level.setBlock(pos, next, 2);
                } else if ("arcana:flower_growth".equals(plan.spell())) {
                    // The flower is worked out again from the ground position; because flower is
                    // deterministic per position, it matches the flower checked during validate.
                    BlockState next = flower(level, pos.below());
                    if (level.isEmptyBlock(pos) && next.canSurvive(level, pos))
                        used |= level.setBlock(pos, next, 2);
                } else if (mossable(caster, pos, entry.getValue(), false)) {
                    used |= level.setBlock(pos, Blocks.MOSS_BLOCK.defaultBlockState(), 2);
                }
            }
            return used;
        });
    }

    /**
     * Three tests, in order: the target is loaded, the eye is within range plus one block of the
     * block centre, and a new ray toward the stored hit point, 0.2 longer, still hits the same
     * block. With range 10, an eye 10.8 blocks away passes and 11.2 fails.
     */
    private static boolean reachable(ServerPlayer caster, Plan plan) {
        ServerLevel level = caster.serverLevel();
        if (!FireWorld.loaded(level, plan.target())) return false;
        if (caster.getEyePosition().distanceTo(Vec3.atCenterOf(plan.target()))
                > GreenworkBalance.range(plan.mastery()) + 1.0) return false;
        Vec3 eye = caster.getEyePosition();
        Vec3 delta = plan.aim().subtract(eye);
        Vec3 end = FireWorld.loadedAim(level, eye, delta.normalize(), delta.length() + 0.2);
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, caster));
        return hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(plan.target());
    }

    /** Finds the top of the first solid collision surface at or below the target, skipping plants. */
    private static Vec3 surfaceCenter(ServerPlayer caster, BlockPos target) {
        ServerLevel level = caster.serverLevel();
        Vec3 fallback = new Vec3(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
        return GreenworkTerrain.inspect(caster, target, () -> {
            // Looks down at most 65 cells, from depth 0 to 64. An unloaded cell stops the scan and
            // gives the fallback at the target's own Y.
            for (int depth = 0; depth <= 64; depth++) {
                BlockPos pos = target.below(depth);
                if (!FireWorld.loaded(level, pos)) break;
                BlockState state = level.getBlockState(pos);
                // Plants and similar blocks are passed over, so the centre sits on the ground
                // beneath them and not on their shape.
                if (state.getBlock() instanceof BushBlock || state.is(Blocks.BAMBOO)
                        || state.is(Blocks.BIG_DRIPLEAF) || state.is(Blocks.BIG_DRIPLEAF_STEM)
                        || state.is(Blocks.SEA_PICKLE)) continue;
                VoxelShape shape = state.getCollisionShape(level, pos);
                // The first non-empty collision shape sets the height. For a full block at depth 1
                // the centre Y is target Y - 1 + 1.0, which equals the target's Y.
                if (!shape.isEmpty()) {
                    return new Vec3(target.getX() + 0.5,
                            pos.getY() + shape.max(Direction.Axis.Y),
                            target.getZ() + 0.5);
                }
            }
            return fallback;
        }, fallback);
    }

    /**
     * True only for a loaded position whose block takes bone meal there and which the caster may
     * change with claims checked; GreenworkTerrain.inspect is given false as its fallback.
     */
    private static boolean bonemealable(ServerPlayer caster, BlockPos pos) {
        if (!FireWorld.loaded(caster.serverLevel(), pos)) return false;
        return Boolean.TRUE.equals(GreenworkTerrain.inspect(caster, pos, () -> {
            BlockState state = caster.level().getBlockState(pos);
            Block block = state.getBlock();
            return block instanceof BonemealableBlock plant
                    && plant.isValidBonemealTarget(caster.serverLevel(), pos, state)
                    && GreenworkTerrain.permitted(caster.serverLevel(), caster, pos, state, true);
        }, false));
    }

    /**
     * The aimed block always comes first in this ordered map. Other bone-mealable positions within
     * radius, one layer above or below, are added nearest first until the map holds 13 entries.
     */
    private static Map<BlockPos, BlockState> growthTargets(ServerPlayer caster, BlockPos target,
                                                           int mastery) {
        LinkedHashMap<BlockPos, BlockState> selected = new LinkedHashMap<>();
        selected.put(target, caster.level().getBlockState(target));
        int radius = GreenworkBalance.growthRadius(mastery);
        if (radius == 0) return selected;
        for (BlockPos pos : patch(target, radius, 1)) {
            if (selected.containsKey(pos) || !bonemealable(caster, pos)) continue;
            selected.put(pos, caster.level().getBlockState(pos));
            if (selected.size() >= 13) break;
        }
        return selected;
    }

    /**
     * Needs an empty loaded cell where the plant survives, with the caster allowed to change both
     * that cell and the block below it.
     */
    private static boolean plantableHere(ServerPlayer caster, BlockPos pos, BlockState plant) {
        ServerLevel level = caster.serverLevel();
        return FireWorld.loaded(level, pos) && level.isEmptyBlock(pos) && plant.canSurvive(level, pos)
                && GreenworkTerrain.permitted(level, caster, pos, level.getBlockState(pos), true)
                && GreenworkTerrain.permitted(level, caster, pos.below(),
                level.getBlockState(pos.below()), true);
    }

    /**
     * Each candidate ground position gets a flower one block above it, tried nearest first. The
     * scan stops once the count reaches flowers(mastery, tier), so flower positions are selected
     * before far ground is looked at.
     */
    private static Map<BlockPos, BlockState> flowerTargets(ServerPlayer caster, BlockPos target,
                                                           int mastery, int tier) {
        LinkedHashMap<BlockPos, BlockState> selected = new LinkedHashMap<>();
        for (BlockPos ground : patch(target, GreenworkBalance.flowerRadius(mastery, tier), 1)) {
            if (!FireWorld.loaded(caster.serverLevel(), ground)) continue;
            BlockPos pos = ground.above();
            if (Boolean.TRUE.equals(GreenworkTerrain.inspect(caster, ground, () ->
                    plantableHere(caster, pos, flower(caster.serverLevel(), ground)), false)))
                selected.put(pos, caster.level().getBlockState(pos));
            if (selected.size() >= GreenworkBalance.flowers(mastery, tier)) break;
        }
        return selected;
    }

    /**
     * Biomes are tested in order and the first match wins; any biome not listed gives an oak
     * sapling.
     */
    private static BlockState sapling(ServerLevel level, BlockPos pos) {
        Holder<Biome> biome = level.getBiome(pos);
        Block block = biome.is(Biomes.CHERRY_GROVE) ? Blocks.CHERRY_SAPLING
                : biome.is(Biomes.MANGROVE_SWAMP) ? Blocks.MANGROVE_PROPAGULE
                : biome.is(Biomes.DARK_FOREST) ? Blocks.DARK_OAK_SAPLING
                : biome.is(Biomes.BIRCH_FOREST) || biome.is(Biomes.OLD_GROWTH_BIRCH_FOREST)
                ? Blocks.BIRCH_SAPLING : biome.is(BiomeTags.IS_TAIGA) || biome.is(Biomes.SNOWY_PLAINS)
                || biome.is(Biomes.GROVE) ? Blocks.SPRUCE_SAPLING
                : biome.is(BiomeTags.IS_JUNGLE) ? Blocks.JUNGLE_SAPLING
                : biome.is(BiomeTags.IS_SAVANNA) ? Blocks.ACACIA_SAPLING : Blocks.OAK_SAPLING;
        return block.defaultBlockState();
    }

    /**
     * Swamps, meadows and cherry groves get fixed flowers. Elsewhere the packed position's hash
     * picks one of the first five flowers, or any of the ten in a flower forest. floorMod keeps
     * the index non-negative: a hash of -7 gives -7 mod 5 = 3, an oxeye daisy.
     */
    private static BlockState flower(ServerLevel level, BlockPos pos) {
        Holder<Biome> biome = level.getBiome(pos);
        if (biome.is(Biomes.SWAMP) || biome.is(Biomes.MANGROVE_SWAMP))
            return Blocks.BLUE_ORCHID.defaultBlockState();
        if (biome.is(Biomes.MEADOW)) return Blocks.OXEYE_DAISY.defaultBlockState();
        if (biome.is(Biomes.CHERRY_GROVE)) return Blocks.PINK_TULIP.defaultBlockState();
        Block[] flowers = {Blocks.DANDELION, Blocks.POPPY, Blocks.AZURE_BLUET,
                Blocks.OXEYE_DAISY, Blocks.CORNFLOWER, Blocks.WHITE_TULIP,
                Blocks.ORANGE_TULIP, Blocks.PINK_TULIP, Blocks.RED_TULIP, Blocks.ALLIUM};
        int variants = biome.is(Biomes.FLOWER_FOREST) ? flowers.length : 5;
        return flowers[Math.floorMod(Long.hashCode(pos.asLong()), variants)].defaultBlockState();
    }

    /**
     * Visits the square from -radius to radius, keeping only columns that GreenworkBalance.inside
     * accepts, and adds height cells above and below each kept column. Radius 2 with height 1
     * gives at most 25 columns times 3 layers, 75 positions. The result is sorted nearest first by
     * squared distance, and ties keep their x, z, y order because List.sort is stable.
     */
    private static List<BlockPos> patch(BlockPos target, int radius, int height) {
        ArrayList<BlockPos> positions = new ArrayList<>();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (!GreenworkBalance.inside(x, z, radius)) continue;
                for (int y = -height; y <= height; y++) positions.add(target.offset(x, y, z));
            }
        }
        positions.sort(Comparator.comparingDouble(pos -> pos.distSqr(target)));
        return positions;
    }

    /**
     * A block can turn to moss when it is solid-rendering, not air, moss or fluid, has a destroy
     * speed of at most 25, and may be changed. It also needs at least one loaded air neighbour on
     * any of its six faces.
     */
    private static boolean mossable(ServerPlayer caster, BlockPos pos, BlockState state, boolean claims) {
        ServerLevel level = caster.serverLevel();
        if (state.isAir() || state.is(Blocks.MOSS_BLOCK) || !state.getFluidState().isEmpty()
                || !state.isSolidRender(level, pos) || state.getDestroySpeed(level, pos) > 25.0F
                || !GreenworkTerrain.permitted(level, caster, pos, state, claims)) return false;
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            if (FireWorld.loaded(level, neighbor) && level.getBlockState(neighbor).isAir()) return true;
        }
        return false;
    }

    private static Map<BlockPos, BlockState> mossTargets(ServerPlayer caster, BlockPos target,
                                                         int radius, int limit) {
        // Fills nearest first and stops at limit, so the ring nearest the target is covered before
        // outer blocks.
        LinkedHashMap<BlockPos, BlockState> selected = new LinkedHashMap<>();
        for (BlockPos pos : patch(target, radius, 1)) {
            if (!FireWorld.loaded(caster.serverLevel(), pos)) continue;
            BlockState state = caster.level().getBlockState(pos);
            if (mossable(caster, pos, state, true)) selected.put(pos, state);
            if (selected.size() >= limit) break;
        }
        return selected;
    }

    /**
     * The owner must be online, alive, not spectating, allowed to build, in the spread's level,
     * not riding, and not shapeshifted, captured, frozen or in ceremony. They must still hold
     * mossification and still see the original target block.
     */
    private static boolean validHold(ServerPlayer owner, Spread spread) {
        return owner != null && owner.isAlive() && !owner.isSpectator() && owner.getAbilities().mayBuild
                && owner.level() == spread.level && !owner.isPassenger() && !WildShape.shaped(owner)
                && !PrisonCapture.restrained(owner) && !PrisonRealms.captured(owner)
                && !TimeStop.frozen(owner) && !Rebirth.ceremonial(owner)
                && MagicServer.INSTANCE.holding(owner, "arcana:mossification")
                && reachable(owner, spread.plan);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // The explicit iterator allows spreads to be removed from the map during the loop.
        Iterator<Spread> iterator = SPREADS.values().iterator();
        while (iterator.hasNext()) {
            Spread spread = iterator.next();
            ServerPlayer owner = event.getServer().getPlayerList().getPlayer(spread.owner);
            // A spread ends as soon as the hold is invalid, the radius has reached 8, or 256
            // blocks have changed.
            if (!validHold(owner, spread) || spread.radius >= 8
                    || spread.changed >= 256) {
                GreenworkVisuals.end(spread.level, spread.cast);
                iterator.remove();
                continue;
            }
            // The target radius grows with the ticks since the spread began; while it does not
            // exceed the last one handled, this tick does nothing.
            int radius = GreenworkBalance.heldRadius(spread.plan.mastery(),
                    spread.level.getGameTime() - spread.born);
            if (radius <= spread.radius) continue;
            // A one-element array lets the lambda report a stop to the loop, since captured locals
            // cannot be reassigned.
            boolean[] ended = {false};
            // Guard.run returning false also ends the spread.
            boolean okay = Guard.run("Mossification spread", owner, () -> {
                // The limit shrinks with progress, so the total never passes 256; with 250 already
                // changed, at most 6 more are picked.
                Map<BlockPos, BlockState> blocks = mossTargets(owner, spread.plan.target(), radius,
                        256 - spread.changed);
                // The radius is recorded before the empty check, so a ring with nothing to convert
                // is not scanned again until the radius grows.
                spread.radius = radius;
                if (blocks.isEmpty()) return;
                // Each step that has blocks costs the quoted price of 4.0 mana; if the mana cannot
                // be spent, the spread stops.
                double price = ManaPool.cost(owner, 4.0);
                if (!ManaPool.spendQuoted(owner, price)) { ended[0] = true; return; }
                GreenworkTerrain.Result result = apply(owner, spread.plan, blocks);
                // A refused change gives the step's mana back and ends the spread.
                if (!result.accepted()) { ManaPool.restore(owner, price); ended[0] = true; return; }
                spread.changed += result.positions().size();
                GreenworkVisuals.applied(spread.level, owner, "arcana:mossification",
                        spread.plan.center(), result.positions());
                // changed is the running total, while positions lists only this step's blocks, up
                // to 32.
                LAST.put(owner.getUUID(), Map.of("spell", "arcana:mossification",
                        "changed", spread.changed, "positions", positions(result.positions()),
                        "refusal", ""));
            });
            if (!okay || ended[0]) {
                GreenworkVisuals.end(spread.level, spread.cast);
                iterator.remove();
            }
        }
    }

    public static void clear() {
        // Visuals of spreads and charges are ended before the maps are emptied, because afterwards
        // their cast ids can no longer be reached.
        SPREADS.values().forEach(spread -> GreenworkVisuals.end(spread.level, spread.cast));
        CHARGES.values().forEach(charge -> {
            ServerLevel level = charge.cast().caster.server.getLevel(charge.plan().dimension());
            if (level != null) GreenworkVisuals.end(level, charge.cast().id);
        });
        PLANS.clear();
        CHARGES.clear();
        SPREADS.clear();
        LAST.clear();
        GreenworkVisuals.clear();
    }

    @SubscribeEvent public static void join(PlayerEvent.PlayerLoggedInEvent event) {
        // A joining player receives the current visuals.
        if (event.getEntity() instanceof ServerPlayer p) GreenworkVisuals.sync(p);
    }

    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Changing dimension cancels any plan, charge or spread, then syncs the visuals for the
        // new level.
        if (event.getEntity() instanceof ServerPlayer p) { cancel(p); GreenworkVisuals.sync(p); }
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout also forgets the player's last outcome.
        if (event.getEntity() instanceof ServerPlayer p) { cancel(p); LAST.remove(p.getUUID()); }
    }

    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { clear(); }

    /**
     * Turns at most the first 32 positions into [x, y, z] integer lists, for LAST and debug.
     */
    private static List<List<Integer>> positions(List<BlockPos> values) {
        return values.stream().limit(32L).map(pos ->
                List.of(pos.getX(), pos.getY(), pos.getZ())).toList();
    }

    /**
     * Counts cover every player; last, plan and spread cover only the given player, and the plan
     * and spread entries appear only when those exist.
     */
    public static Map<String, Object> debug(ServerPlayer player) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("pending", PLANS.size());
        result.put("charging", CHARGES.size());
        result.put("activeSpreads", SPREADS.size());
        result.put("last", LAST.getOrDefault(player.getUUID(), Map.of()));
        Plan plan = PLANS.get(player.getUUID());
        if (plan != null) result.put("plan", Map.of("spell", plan.spell(),
                "target", positions(List.of(plan.target())),
                "surfaceCenter", List.of(plan.center().x, plan.center().y, plan.center().z),
                "candidates", plan.blocks().size(), "mastery", plan.mastery(), "tier", plan.tier()));
        Spread spread = SPREADS.get(player.getUUID());
        if (spread != null) result.put("spread", Map.of("radius", spread.radius,
                "changed", spread.changed, "elapsed", spread.level.getGameTime() - spread.born,
                "holding", MagicServer.INSTANCE.holding(player, "arcana:mossification"),
                "center", positions(List.of(spread.plan.target()))));
        return result;
    }
}
