/*
 * Resolves a hitscan ray ability on the server. The ray runs from the caster's eye along the look
 * direction and stops at the first solid block or the nearest non-friendly living entity. The
 * segment then goes through spell clashes and deflecting auras before any damage is dealt. The
 * resulting endpoint is sent to tracking clients as a Ray packet, and a combat trace entry is
 * written. The arc bolt ability adds fire, a hit sound, an explosion and a chain of hops to nearby
 * targets; ignite places fire beside a struck block after permission checks and returns a status
 * for the trace.
 */
package dev.arcana.ability.server;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.clash.SpellClash;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.DeflectingAuraRays;
import dev.arcana.magic.server.ArcanaExplosions;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.network.AbilityPackets;
import dev.arcana.text.ArcanaText;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class RayAbilityAction {
    private RayAbilityAction() {
    }

    /**
     * eventIndex identifies this ray within the cast and is passed to the Ray packet and to aura
     * interception.
     */
    public static void execute(AbilityInstance cast, AbilityDefinition.Action action, int eventIndex) {
        ServerPlayer player = cast.caster;
        ServerLevel level = player.serverLevel();
        Vec3 origin = player.getEyePosition();
        Vec3 direction = player.getLookAngle().normalize();
        Vec3 destination = origin.add(direction.scale(action.range()));
        BlockHitResult block = level.clip(new ClipContext(
                origin, destination, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A block clip that misses still ends at full range. nearest holds the squared distance to
        // the current end, so entities behind a wall are skipped.
        Vec3 end = block.getType() == HitResult.Type.MISS ? destination : block.getLocation();
        double nearest = origin.distanceToSqr(end);
        LivingEntity hit = null;
        // The box swept along the ray, widened by one block, bounds the entity query; each
        // candidate is then tested exactly against its own box.
        AABB bounds = player.getBoundingBox().expandTowards(direction.scale(action.range())).inflate(1.0);
        for (Entity entity : level.getEntities(player, bounds,
                candidate -> candidate instanceof LivingEntity living && living.isAlive()
                        && !living.isSpectator() && living.isPickable())) {
            if (SummonAction.friendly(player, entity)) continue;
            AABB box = entity.getBoundingBox().inflate(entity.getPickRadius());
            // An entity whose box encloses the eye is hit at distance zero. Otherwise the segment
            // is clipped against the box inflated by its pick radius, and only closer hits move
            // end and replace hit.
            Optional<Vec3> intersection = box.contains(origin) ? Optional.of(origin) : box.clip(origin, end);
            if (intersection.isEmpty()) continue;
            double distance = origin.distanceToSqr(intersection.get());
            if (distance >= nearest) continue;
            nearest = distance;
            end = intersection.get();
            hit = (LivingEntity) entity;
        }
        boolean arcBolt = cast.ability.definition().id().equals("arcana:arc_bolt");
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.forAbility(cast.ability.definition().id());
        // Mastery scales damage only when the ability maps to a catalog spell; otherwise the
        // action's base damage is used.
        float damage = (float) (action.damage() * (spell == null ? 1.0
                : SpellMastery.damage(player, spell.id())));
        // A non-null clash point means the beam met an opposing spell. Clients draw the beam to
        // that point with no hit flag, and nothing else happens.
        Vec3 clashed = SpellClash.beam(player, cast.ability.definition().id(),
                origin, end, 0.35, damage);
        if (clashed != null) {
            AbilityDefinition.Presentation vfx = cast.ability.definition().vfx();
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new AbilityPackets.Ray(
                    player.getUUID(), cast.id, eventIndex, origin, clashed, false, vfx.marker(),
                    vfx.beam(), vfx.impact(), vfx.releaseSound()));
            return;
        }
        // Passes the range left beyond end so an aura can carry the ray onward. If the aura
        // intercepts, this method stops before damage and visuals.
        if (DeflectingAuraRays.intercept(cast, eventIndex, player, hit, origin, end,
                Math.max(0, action.range() - origin.distanceTo(end)), damage, arcBolt)) return;
        // Fire is applied only when the hurt call reports that damage was dealt.
        if (hit != null && hit.hurt(player.damageSources().indirectMagic(player, player), damage)
                && arcBolt) {
            hit.igniteForSeconds(3);
        }
        // Default status recorded when nothing is ignited.
        String ignition = "no_block_hit";
        // A block is ignited only when no entity was struck; an entity hit leaves the status at
        // no_block_hit.
        if (arcBolt && (hit != null || block.getType() == HitResult.Type.BLOCK)) {
            MagicSounds.at(level, end, "bolt_hit", .75f, 1.0f);
            if (hit == null) ignition = ignite(player, block);
        }
        // Recorded for every ray with kind arc_bolt; hit is an empty string when no entity was
        // struck.
        CombatTrace.record(Map.of("kind", "arc_bolt", "caster", player.getUUID().toString(),
                "tick", level.getGameTime(), "end", List.of(end.x, end.y, end.z),
                "hit", hit == null ? "" : hit.getUUID().toString(),
                "block", block.getBlockPos().toShortString(), "face", block.getDirection().getName(),
                "ignition", ignition));
        AbilityDefinition.Presentation visuals = cast.ability.definition().vfx();
        // The impact flag is true for an entity hit or any block hit.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new AbilityPackets.Ray(
                player.getUUID(), cast.id, eventIndex, origin, end,
                hit != null || block.getType() != HitResult.Type.MISS, visuals.marker(), visuals.beam(),
                visuals.impact(), visuals.releaseSound()));
        if (arcBolt) {
            MagicCatalog.Upgrade upgrade = SpellEvolution.upgrade(player, "arcana:arc_bolt");
            if (hit != null || block.getType() != HitResult.Type.MISS) {
                // Explosion strength is the upgrade's value scaled by the caster's output factor
                // for arc_bolt.
                ArcanaExplosions.explode(player, player, end,
                        upgrade.explosion() * SpellOutput.factor(player, "arcana:arc_bolt"),
                        SpellEvolution.tier(player, "arcana:arc_bolt"));
            }
            // Each hop starts at the previous target's eyes and picks the closest living entity
            // within 7 blocks that is unvisited, not friendly, not invulnerable, not sheltered by
            // a protection shield, and in clear line of sight. The visited set stops the chain
            // from bouncing back.
            if (hit != null && upgrade.chains() > 0) {
                HashSet<UUID> visited = new HashSet<>();
                visited.add(hit.getUUID());
                LivingEntity previous = hit;
                for (int i = 0; i < upgrade.chains(); i++) {
                    Vec3 from = previous.getEyePosition();
                    LivingEntity next = level.getEntitiesOfClass(LivingEntity.class,
                            previous.getBoundingBox().inflate(7.0),
                            e -> e.isAlive() && !e.isInvulnerable() && !e.isSpectator()
                                    && !visited.contains(e.getUUID())
                                    && !SummonAction.friendly(player, e)
                                    && !ProtectionShields.shelters(e, from, player)
                                    && level.clip(new ClipContext(from, e.getEyePosition(),
                                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                                    player)).getType() == HitResult.Type.MISS)
                            .stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(from))).orElse(null);
                    if (next == null) break;
                    // A hop that clashes draws sparks up to the clash point and ends the chain.
                    Vec3 hopClash = SpellClash.beam(player, cast.ability.definition().id(),
                            from, next.getEyePosition(), .3, damage * .8f);
                    if (hopClash != null) {
                        // One spark every 0.3 blocks: a 3-block hop gives 10, at t = 0, 0.3, …
                        // 2.7.
                        for (double t = 0; t < from.distanceTo(hopClash); t += .3) {
                            Vec3 at = from.lerp(hopClash, t / from.distanceTo(hopClash));
                            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z,
                                    1, .015, .015, .015, 0);
                        }
                        break;
                    }
                    // Each hop gets its own event index, offset from the main ray; for example,
                    // hop 2 uses eventIndex + 544. The fixed 7-block range is passed as the
                    // remaining range.
                    if (DeflectingAuraRays.intercept(cast, eventIndex + 512 + i * 16, player,
                            next, from, next.getEyePosition(), 7, damage * .8f, true)) break;
                    // Hops deal 80% of the ray damage and ignite the target for 3 seconds whether
                    // or not hurt succeeds.
                    next.hurt(player.damageSources().indirectMagic(player, player), damage * .8f);
                    next.igniteForSeconds(3);
                    visited.add(next.getUUID());
                    Vec3 to = next.getEyePosition();
                    for (double t = 0; t < from.distanceTo(to); t += .3) {
                        Vec3 at = from.lerp(to, t / from.distanceTo(to));
                        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z,
                                1, .015, .015, .015, 0);
                    }
                    CombatTrace.record(Map.of("kind", "arc_bolt_chain", "caster", player.getUUID().toString(),
                            "tick", level.getGameTime(), "hit", next.getUUID().toString()));
                    previous = next;
                }
            }
        }
        // Reports to the caster only when the arcana.dev system property is true and the ability
        // is not a catalog spell.
        if (Boolean.getBoolean("arcana.dev")
                && MagicCatalog.INSTANCE.spell(cast.ability.definition().id()) == null) {
            player.displayClientMessage(Component.literal("Released "
                    + cast.ability.definition().id() + (hit == null ? "."
                    : "; hit " + ArcanaText.english(hit.getName())
                    + ", health " + String.format(Locale.ROOT, "%.1f", hit.getHealth()))), false);
        }
    }

    /**
     * Targets the block adjacent to the struck face. Returns one of not_allowed_or_occupied,
     * unsupported, placement_cancelled, placed or unchanged, which execute stores in the combat
     * trace.
     */
    public static String ignite(ServerPlayer player, BlockHitResult hit) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = hit.getBlockPos().relative(hit.getDirection());
        // Refuses when fire tick is off, the player may not build or interact there, the spot is
        // outside the world border or not empty, or a protection shield covers it.
        if (!level.getGameRules().getBoolean(GameRules.RULE_DOFIRETICK)
                || !player.getAbilities().mayBuild
                || !level.mayInteract(player, pos)
                || !level.getWorldBorder().isWithinBounds(pos)
                || !level.isEmptyBlock(pos)
                || ProtectionShields.protects(level, pos)) {
            return "not_allowed_or_occupied";
        }
        // BaseFireBlock picks the fire variant that fits the spot.
        BlockState fire = BaseFireBlock.getState(level, pos);
        if (!fire.canSurvive(level, pos)) return "unsupported";
        // The snapshot is taken before placement, with the struck block as the state placed
        // against. The event overrides the placed state to fire, so listeners see what will be
        // placed.
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(snapshot,
                level.getBlockState(hit.getBlockPos()), player) {
            @Override
            public BlockState getPlacedBlock() {
                return fire;
            }

            public BlockState getState() {
                return fire;
            }
        };
        // A cancelled event leaves the world unchanged.
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return "placement_cancelled";
        // setBlockAndUpdate reports whether the block actually changed.
        return level.setBlockAndUpdate(pos, fire) ? "placed" : "unchanged";
    }
}
