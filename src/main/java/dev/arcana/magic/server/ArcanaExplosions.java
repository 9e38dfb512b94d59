package dev.arcana.magic.server;

import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.earthprison.EarthPrisonBlock;
import dev.arcana.magic.explosionshot.ExplosionPresentation;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.util.Guard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;

@EventBusSubscriber(modid = "arcana")
public final class ArcanaExplosions {
    /**
     * Thread-local, so the detonate handlers can tell which Arcana blast is in progress. It is
     * saved and restored around each explosion so nested blasts keep their own state.
     */
    private static final ThreadLocal<Blast> ACTIVE = new ThreadLocal<>();

    /** Bookkeeping for the Arcana explosion currently being detonated. */
    private static final class Blast {
        final LivingEntity owner;
        final Entity source;
        // pre-explosion states of the affected blocks, captured at detonation
        // and revalidated afterwards before presentation
        final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        boolean detonated;

        Blast(LivingEntity owner, Entity source) {
            this.owner = owner;
            this.source = source;
        }
    }

    private ArcanaExplosions() {}

    /** True while an Arcana explosion is being detonated on this thread. */
    public static boolean active() {
        return ACTIVE.get() != null;
    }

    /** Detonates an explosion at `at` on the owner's behalf: blocks the owner
    may not build at stay and friendly entities are spared. Vanilla particles
    and sound are suppressed; presentation is sent separately. */
    public static void explode(ServerPlayer owner, Entity source, Vec3 at, double radius) {
        // The tier is read from the source's persistent data and clamped to 0..2, with a view
        // distance of 128.
        explode(owner, source, at, radius,
                Math.clamp(source.getPersistentData().getInt("arcana_tier"), 0, 2), 128);
    }

    /**
     * The puff flag is ignored; this call behaves like the four-argument overload.
     */
    public static void explode(ServerPlayer owner, Entity source, Vec3 at, double radius, boolean puff) {
        explode(owner, source, at, radius);
    }

    public static void explode(ServerPlayer owner, Entity source, Vec3 at, double radius, int tier) {
        explode(owner, source, at, radius, tier, 128);
    }

    public static void explode(ServerPlayer owner, Entity source, Vec3 at, double radius,
            int tier, int viewDistance) {
        explodeOwned(owner, source, at, radius, tier, viewDistance);
    }

    /** Overload for mob casters (same ruleset). */
    public static void explode(Mob owner, Entity source, Vec3 at, double radius, int tier) {
        explodeOwned(owner, source, at, radius, tier, 128);
    }

    private static void explodeOwned(LivingEntity owner, Entity source, Vec3 at,
            double radius, int tier, int viewDistance) {
        // A non-positive radius does nothing, and nothing is validated or recorded.
        if (radius <= 0) {
            return;
        }
        ExplosionPresentation.validate(at, radius, tier, viewDistance);
        ServerLevel level = (ServerLevel) owner.level();
        // The source must be in the owner's level, because block and entity lookups use that
        // level.
        if (source == null || source.level() != level) {
            throw new IllegalArgumentException("Explosion source is in another level");
        }
        // Ground debris is sampled before the blast changes any blocks.
        int debris = ExplosionPresentation.ground(level, at);
        Blast previous = ACTIVE.get();
        Blast blast = new Blast(owner, source);
        ACTIVE.set(blast);
        try {
            // a reflected projectile's blast is attributed to the owner
            boolean reflected = source instanceof Projectile p
                    && DeflectingAura.reflectedOwner(p) != null;
            DamageSource damage = reflected ? owner.damageSources().explosion(source, owner)
                    : Explosion.getDefaultDamageSource(level, source);
            // air block particles: vanilla shows nothing for this explosion
            BlockParticleOption none = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.AIR.defaultBlockState());
            // Interaction MOB with no fire. Air particles and an empty sound suppress vanilla
            // presentation.
            EarthPrisonBlock.withBlast(tier, () -> level.explode(source, damage, null,
                    at.x, at.y, at.z, (float) radius, false,
                    Level.ExplosionInteraction.MOB, none, none,
                    Holder.direct(SoundEvents.EMPTY)));
        } finally {
            // The previous blast is restored, or the slot cleared, even if the explosion throws,
            // so later explosions on this thread are not misattributed.
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        }
        // Stays false if the event was never fired or if capture matched a different source.
        if (!blast.detonated) {
            // the explosion never reached detonation
            return;
        }
        // Drop blocks the server did not actually change (for example earth
        // prison) so clients are not told about phantom destruction.
        blast.blocks.entrySet().removeIf(entry -> level.getChunkSource()
                .getChunkNow(entry.getKey().getX() >> 4, entry.getKey().getZ() >> 4) == null
                || level.getBlockState(entry.getKey()) == entry.getValue());
        ExplosionPresentation.debris(level, at, (float) radius, tier, blast.blocks);
        ExplosionPresentation.emit(level, at, (float) radius, tier, debris, viewDistance);
        CombatTrace.record(Map.of("kind", "arcana_explosion", "caster",
                owner.getUUID().toString(), "tick", level.getGameTime(), "radius",
                radius, "position", List.of(at.x, at.y, at.z), "tier", tier));
    }

    /** Applies the owner's ruleset to affected blocks and entities. */
    @SubscribeEvent
    public static void protect(ExplosionEvent.Detonate event) {
        Blast blast = ACTIVE.get();
        if (blast == null) {
            return;
        }
        LivingEntity owner = blast.owner;
        // With terrain locked, the block list is emptied before the build rules run.
        if (ArcanaRules.terrainLocked()) {
            // terrain is locked: the blast breaks no blocks
            event.getAffectedBlocks().clear();
        }
        // If the build rule check fails, every block is removed, so no block breaks.
        Guard.rule("Arcana explosions", () -> event.getAffectedBlocks().removeIf(pos ->
                // blocks may only break where the caster could build
                // (gamemode, spawn protection, world border)
                (owner instanceof ServerPlayer p
                        && (!p.getAbilities().mayBuild || !p.serverLevel().mayInteract(p, pos)))
                || !owner.level().getWorldBorder().isWithinBounds(pos)),
                () -> event.getAffectedBlocks().clear());
        /* Entities friendly to the owner are spared; if that check fails,
        players and owned summons are spared instead. */
        Guard.rule("Arcana explosions", () -> event.getAffectedEntities().removeIf(entity ->
                MobSpellcasting.friendly(owner, entity)),
                () -> event.getAffectedEntities().removeIf(entity ->
                        entity instanceof Player || SummonAction.owned(entity)));
    }

    /** Captures blocks after every other handler has adjusted the
    explosion's final target list. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void capture(ExplosionEvent.Detonate event) {
        Blast blast = ACTIVE.get();
        // The source check ignores a different explosion that fires while this blast is active on
        // the thread.
        if (blast == null || event.getExplosion().getDirectSourceEntity() != blast.source) {
            return;
        }
        blast.detonated = true;
        Guard.run("Arcana explosion effects", () -> {
            ServerLevel level = (ServerLevel) blast.owner.level();
            int inspected = 0;
            for (BlockPos pos : event.getAffectedBlocks()) {
                // At most 4096 positions are inspected and 64 blocks captured, for example in a
                // large blast's long list.
                if (++inspected > 4_096 || blast.blocks.size() >= 64) {
                    break; // bound the work per explosion
                }
                if (level.isOutsideBuildHeight(pos)
                        || level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
                    continue;
                }
                BlockState state = level.getBlockState(pos);
                // Air and fluid blocks are not captured as debris.
                if (!state.isAir() && state.getFluidState().isEmpty()) {
                    // The position is copied with immutable() because the event's positions may be
                    // mutable.
                    blast.blocks.put(pos.immutable(), state);
                }
            }
        });
    }
}
