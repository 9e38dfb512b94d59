package dev.arcana.magic.cosmos;

import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.realms.SpaceEnvironment;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.shield.ShieldIndex;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractCandleBlock;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * What "vacuum" means in airless dimensions: fire goes out, lava cools, water freezes (in space),
 * and mobs that do not belong here freeze and take damage.
 *
 * <p>Block changes reported by neighbour updates are collected and handled once at the end of the
 * level tick; creatures are swept every {@link #LOOK} ticks. Creatures native to the void, owned
 * pets, and anything inside a shield dome are left alone.</p>
 */
@EventBusSubscriber(modid = "arcana")
public final class VacuumRules {

    static final String FEATURE = "Space and Moon vacuum";

    /** Creatures adapted to the airless void simply keep living. */
    public static final TagKey<EntityType<?>> NATIVES =
            TagKey.create(Registries.ENTITY_TYPE, MagicContent.id("vacuum_natives"));

    /** Fire blocks in this tag keep burning without oxygen. */
    public static final TagKey<Block> AIRLESS_FIRE =
            TagKey.create(Registries.BLOCK, MagicContent.id("airless_fire"));

    /** The damage a suffocating creature dies to. */
    public static final ResourceKey<DamageType> VACUUM =
            ResourceKey.create(Registries.DAMAGE_TYPE, MagicContent.id("vacuum"));

    /** Ticks between creature sweeps (quarter second). */
    static final int LOOK = 5;
    /** Ticks of open space before a creature finds itself suffocating (one second). */
    static final int GRACE = 20;
    /** Of the creature's max health lost each second it keeps suffocating. */
    static final float SHARE = 0.3f;

    /**
     * Weak keys let unloaded or removed mobs be dropped without an explicit cleanup, and the same
     * holds for levels in PENDING.
     */
    private static final Map<Mob, Integer> EXPOSED = new WeakHashMap<>();
    private static final Map<ServerLevel, Set<BlockPos>> PENDING = new WeakHashMap<>();

    private VacuumRules() {}

    /** True when {@code at} lies inside a shield dome. */
    public static boolean sheltered(Level level, Vec3 at) {
        for (var dome : ShieldIndex.of(level).near(at.x, at.z)) {
            if (dome.inside(at.x, at.y, at.z)) {
                return true;
            }
        }
        return false;
    }

    /** A creature the vacuum declines to harm: native, owned, or marked with an owner. */
    public static boolean belongs(Mob mob) {
        // Any one condition is enough. An owner stored in persistent data counts even for mobs
        // that are not OwnableEntity.
        return mob.getType().is(NATIVES)
                || mob instanceof OwnableEntity pet && pet.getOwnerUUID() != null
                || mob.getPersistentData().hasUUID("arcana_owner");
    }

    // ---------------------------------------------------------------- blocks

    @SubscribeEvent
    public static void changed(BlockEvent.NeighborNotifyEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !SpaceEnvironment.vacuum(level.dimension())) {
            return;
        }
        // Deferred to the end of the level tick so repeated updates at one position are handled once.
        if (affected(level, event.getState())) {
            // immutable() is needed because the event may hand over a mutable position that would
            // change after being stored in the set.
            PENDING.computeIfAbsent(level, k -> new LinkedHashSet<>()).add(event.getPos().immutable());
        }
    }

    /** Whether a block is one this system is allowed to touch. */
    private static boolean affected(ServerLevel level, BlockState state) {
        // Fire counts unless tagged as airless fire. Candles and campfires count only while lit.
        if (state.getBlock() instanceof BaseFireBlock) {
            return !state.is(AIRLESS_FIRE);
        }
        if (state.getBlock() instanceof CampfireBlock || state.getBlock() instanceof AbstractCandleBlock) {
            return state.hasProperty(BlockStateProperties.LIT)
                    && state.getValue(BlockStateProperties.LIT);
        }
        FluidState fluid = state.getFluidState();
        if (fluid.is(FluidTags.LAVA)) {
            // Only lava held by a LiquidBlock counts. Lava inside other blocks is left as it is.
            return state.getBlock() instanceof LiquidBlock;
        }
        // Water is affected only in the SPACE dimension, so other vacuum dimensions keep their
        // water. This includes waterlogged blocks, whose fluid state is water.
        return fluid.is(FluidTags.WATER) && level.dimension().equals(RealmTravel.SPACE);
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !SpaceEnvironment.vacuum(level.dimension())) {
            return;
        }
        // Removing the set before settling means neighbour updates fired by settle's own block
        // changes go into a fresh set for the next tick, instead of modifying the set being
        // iterated.
        Set<BlockPos> pending = PENDING.remove(level);
        if (pending != null) {
            Guard.run(FEATURE, () -> {
                for (BlockPos pos : pending) settle(level, pos);
            });
        }
        if (level.getGameTime() % LOOK == 0L) {
            Guard.run(FEATURE, () -> creatures(level));
        }
    }

    /** Applies the vacuum to one queued block, re-checking its current state. */
    private static void settle(ServerLevel level, BlockPos pos) {
        // A queued position may have been unloaded since it was recorded. Reading it then would
        // load or touch an absent chunk.
        if (!level.isLoaded(pos)) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        // The state is checked again because it may have changed since it was queued. A shield
        // dome over the block also spares it.
        if (!affected(level, state) || sheltered(level, Vec3.atCenterOf(pos))) {
            return;
        }
        Vec3 centre = Vec3.atCenterOf(pos);

        if (state.getBlock() instanceof BaseFireBlock) {
            level.removeBlock(pos, false);
            fizz(level, centre, false);
        } else if (state.hasProperty(BlockStateProperties.LIT)
                && !(state.getBlock() instanceof LiquidBlock)) {
            level.setBlock(pos, state.setValue(BlockStateProperties.LIT, false), Block.UPDATE_ALL_IMMEDIATE);
            fizz(level, centre, false);
        } else if (state.getFluidState().is(FluidTags.LAVA)) {
            boolean source = state.getFluidState().isSource();
            // A lava source cools to obsidian, flowing lava to basalt.
            level.setBlock(pos, (source ? Blocks.OBSIDIAN : Blocks.BASALT).defaultBlockState(),
                    Block.UPDATE_ALL);
            fizz(level, centre, true);
        } else if (state.getBlock() instanceof LiquidBlock) {
            // No oxygen to hold liquid's shape: an exposed pool chills over to ice rather than
            // boiling away.
            level.setBlock(pos, Blocks.ICE.defaultBlockState(), Block.UPDATE_ALL);
            level.playSound(null, pos, SoundEvents.GLASS_PLACE, SoundSource.BLOCKS, 0.6f, 1.6f);
            level.sendParticles(ParticleTypes.SNOWFLAKE, centre.x, centre.y, centre.z, 6, 0.3, 0.3, 0.3, 0.01);
        } else if (state.hasProperty(BlockStateProperties.WATERLOGGED)
                && state.getValue(BlockStateProperties.WATERLOGGED)) {
            // A waterlogged block keeps its block and drops the water — there is nothing out here to
            // hold it in.
            level.setBlock(pos, state.setValue(BlockStateProperties.WATERLOGGED, false), Block.UPDATE_ALL);
            level.sendParticles(ParticleTypes.SNOWFLAKE, centre.x, centre.y, centre.z, 6, 0.3, 0.3, 0.3, 0.01);
        }
    }

    private static void fizz(ServerLevel level, Vec3 at, boolean lava) {
        level.playSound(null, at.x, at.y, at.z,
                lava ? SoundEvents.LAVA_EXTINGUISH : SoundEvents.FIRE_EXTINGUISH,
                SoundSource.BLOCKS, 0.6f, 1.2f + level.random.nextFloat() * 0.3f);
        level.sendParticles(lava ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE,
                at.x, at.y, at.z, lava ? 6 : 8, 0.25, 0.25, 0.25, 0.02);
    }

    // -------------------------------------------------------------- creatures

    private static void creatures(ServerLevel level) {
        // Entities are copied first because hurting or killing a mob during the sweep can change
        // the level's entity collection while it is being walked.
        ArrayList<Entity> all = new ArrayList<>();
        level.getAllEntities().forEach(all::add);
        for (Entity entity : all) {
            if (!entity.isAlive()) continue;
            // Any burning entity in open vacuum is put out, not only mobs. Players and items are
            // included, and this runs before the Mob filter below.
            if (entity.isOnFire() && !sheltered(level, entity.getBoundingBox().getCenter())) {
                entity.clearFire();
                fizz(level, entity.getBoundingBox().getCenter(), false);
            }
            // Natives, owned pets and mobs with sheltered eyes drop out of the exposure count.
            // Their next exposure restarts the grace period from zero.
            if (!(entity instanceof Mob mob) || belongs(mob) || sheltered(level, mob.getEyePosition())) {
                if (entity instanceof Mob pet && EXPOSED.remove(pet) != null) {
                    // No longer exposed: the chill is not kept.
                    pet.setTicksFrozen(0);
                }
                continue;
            }
            // Each sweep adds LOOK, so age counts ticks of exposure in steps of 5 (5, 10, 15, 20,
            // ...), starting from the first sweep that finds the mob exposed.
            int age = EXPOSED.merge(mob, LOOK, Integer::sum);
            choke(level, mob, age);
        }
    }

    /**
     * An exposed creature freezes solid and then takes vacuum damage every second once the grace
     * period has passed, using the engine's own freeze effect.
     */
    private static void choke(ServerLevel level, Mob mob, int age) {
        // Keeps the frozen counter a margin above the freeze threshold, so the mob stays fully
        // frozen between sweeps. Max never lowers a higher value set elsewhere.
        mob.setTicksFrozen(Math.max(mob.getTicksFrozen(), mob.getTicksRequiredToFreeze()
                + 20));
        Vec3 eye = mob.getEyePosition();
        // Multiples of 10 fall on every other sweep, so snowflakes show twice a second.
        if (age % 10 == 0) {
            level.sendParticles(ParticleTypes.SNOWFLAKE, eye.x, eye.y, eye.z,
                    4, mob.getBbWidth() * 0.4, 0.2, mob.getBbWidth() * 0.4, 0.02);
        }
        // Damage lands only when age is a multiple of 20, which is every fourth sweep. The first
        // hit is at age 20, after four sweeps or one second of exposure.
        if (age < GRACE || age % 20 != 0) {
            return;
        }
        DamageSource source = new DamageSource(level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(VACUUM));
        // Damage is 30% of max health with a floor of 4. A 20-health mob takes 6 per second, and a
        // 10-health mob takes 4 instead of 3.
        mob.hurt(source, Math.max(4f, mob.getMaxHealth() * SHARE));
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The static maps would otherwise hold mobs and levels from a stopped server into the next
        // one run in the same process.
        EXPOSED.clear();
        PENDING.clear();
    }
}
