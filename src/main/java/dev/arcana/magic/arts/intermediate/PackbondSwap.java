package dev.arcana.magic.arts.intermediate;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.WildShape;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

/**
 * Packbond's swap with a linked wolf, its tier-2 chain of rings, and the hold
 * watch opened when no wolf is aimed at. Split from {@link Packbond}.
 */
final class PackbondSwap {
    /** The fixed slack added to the aim cone around a wolf. */
    private static final double AIM_SLACK = 0.7;
    private static final double AIM_SPREAD = 0.035;
    /** The most enemies one ring can touch. */
    private static final int RING_LIMIT = 24;
    private PackbondSwap() {}

    /**
     * Recasting Packbond swaps places with the aimed linked wolf. From tier 2 a
     * chain of up to three swaps ignores the swap cooldown while it stays open,
     * and each chained swap rings both ends. With no wolf aimed at, a hold
     * watch opens instead.
     */
    static boolean recast(ServerPlayer p) {
        // Every gate below returns false before any state changes, so callers can treat false as
        // "not a Packbond recast".
        var pack = Packbond.PACKS.get(p.getUUID());
        if (pack == null || !pack.active || !Packbond.active(p)) return false;
        int tier = SpellEvolution.tier(p, "arcana:packbond");
        if (tier < 1 || !MagicServer.INSTANCE.holding(p, "arcana:packbond")) return false;
        var level = p.serverLevel();
        long now = level.getGameTime();
        // Settle first so an expired chain is closed, and its cooldown armed, before deciding
        // whether this swap is chained.
        settle(p, pack, now);
        // A chain is open only after a first tier-2 swap has started it, so the opening swap of a
        // chain still has to pass the cooldown check.
        boolean chained = tier >= 2 && chainOpen(pack, now);
        var wolf = aimed(p, pack, 48.0);
        // Aiming at no wolf opens a hold watch rather than failing. This path spends no mana and
        // never touches the swap cooldown.
        if (wolf == null) {
            watch(p, pack, tier);
            return true;
        }
        // A recast within 4 ticks of the last swap is absorbed with true. It throws no refusal and
        // does not count in pack.refused.
        if (now - pack.lastSwap < 4) return true;
        // Chained swaps keep the 48-block aim reach but only accept a wolf within 16 blocks.
        if (chained && wolf.distanceTo(p) > 16.0) {
            pack.refused++;
            throw Refusal.of("arcana.packbond.swap.chain_range",
                ArcanaText.num(16L));
        }
        long ready = Packbond.SWAP_READY.getOrDefault(p.getUUID(), 0L);
        if (!chained && now < ready) {
            pack.refused++;
            throw Refusal.of("arcana.packbond.swap.gathering",
                ArcanaText.dec((ready - now) / 20.0, 1));
        }
        var from = p.position();
        var to = wolf.position();
        // All place checks run before the teleport events and before the mana spend, so a refused
        // swap costs nothing.
        var why = refusal(p, level, wolf, from, to);
        if (why != null) {
            pack.refused++;
            throw Refusal.of(why);
        }
        // Both teleports are posted before either move. If either listener cancels, neither side
        // moves and no mana is spent.
        if (NeoForge.EVENT_BUS.post(new EntityTeleportEvent(p, to.x, to.y, to.z)).isCanceled()
            || NeoForge.EVENT_BUS.post(new EntityTeleportEvent(wolf, from.x, from.y, from.z)).isCanceled()) {
            pack.refused++;
            throw Refusal.of("arcana.packbond.swap.held");
        }
        // Mana is spent only once every check and both events have passed. It is the last gate
        // before the swap is committed.
        if (!ManaPool.spend(p, 12.0)) {
            pack.refused++;
            throw Refusal.of("arcana.packbond.swap.unpaid",
                ArcanaText.num(12L));
        }
        MagicServer.INSTANCE.sync(p, false);
        swap(p, pack, wolf, from, to, tier, now);
        return true;
    }

    /** Why the bound pair cannot change places right now — null when they can. */
    static @Nullable Component refusal(ServerPlayer p, ServerLevel level,
                                        Wolf wolf, Vec3 from, Vec3 to) {
        if (!RealmTravel.canTravel(p) || WildShape.shaped(p))
            return ArcanaText.tr("arcana.packbond.swap.cannot");
        if (ArtsStatus.has(p, ArtsStatus.Kind.NO_TELEPORT)
            || ArtsStatus.has(p, ArtsStatus.Kind.ROOT)
            || ArtsStatus.has(p, ArtsStatus.Kind.STUN))
            return ArcanaText.tr("arcana.packbond.swap.held");
        if (wolf.isPassenger() || wolf.isVehicle() || wolf.mayBeLeashed()
            || ArtsStatus.has(wolf, ArtsStatus.Kind.NO_TELEPORT)
            || ArtsStatus.has(wolf, ArtsStatus.Kind.ROOT)
            || ArtsStatus.has(wolf, ArtsStatus.Kind.STUN) || TimeStop.frozen(wolf)
            || PrisonCapture.restrained(wolf)
            || !ProtectionShields.admits(level, wolf, wolf.getBoundingBox()))
            return ArcanaText.tr("arcana.packbond.swap.wolf_held");
        // This is the player's box shifted onto the wolf's spot, so collision and shields are
        // tested where the player will stand.
        var sealed = p.getBoundingBox().move(to.subtract(from));
        if (!level.getWorldBorder().isWithinBounds(BlockPos.containing(to))
            || !level.noCollision(p, sealed)
            || !ProtectionShields.admits(level, p, sealed))
            return ArcanaText.tr("arcana.packbond.swap.no_room_you");
        if (lava(level, sealed))
            return ArcanaText.tr("arcana.packbond.swap.wolf_lava");
        var leashed = wolf.getBoundingBox().move(from.subtract(to));
        // The player's current box is where the wolf will land, so lava there is reported as the
        // spot being unsafe.
        if (lava(level, p.getBoundingBox()))
            return ArcanaText.tr("arcana.packbond.swap.spot_lava");
        if (overVoid(level, p))
            return ArcanaText.tr("arcana.packbond.swap.spot_void");
        // The wolf's box is shifted by the reverse offset onto the player's spot and must fit
        // there.
        if (!level.noCollision(wolf, leashed)
            || !ProtectionShields.admits(level, wolf, leashed))
            return ArcanaText.tr("arcana.packbond.swap.no_room_wolf");
        return null;
    }

    /** Whether the box, or the half block below it, touches any lava. */
    static boolean lava(ServerLevel level, AABB box) {
        // Lowering minY by half a block also scans the block under the feet, so standing on lava
        // counts.
        var min = BlockPos.containing(box.minX, box.minY - 0.5, box.minZ);
        // The tiny inset keeps an edge lying exactly on a block boundary from pulling in the next
        // block. For example, maxX 5.0 becomes 4.9999, which is block 4.
        var max = BlockPos.containing(box.maxX - 1.0E-4, box.maxY - 1.0E-4, box.maxZ - 1.0E-4);
        for (var pos : BlockPos.betweenClosed(min, max)) {
            if (level.getFluidState(pos).is(FluidTags.LAVA)) return true;
        }
        return false;
    }

    /** Whether every block down the player's column is open space into the void. */
    static boolean overVoid(ServerLevel level, ServerPlayer p) {
        var pos = new BlockPos.MutableBlockPos(p.getBlockX(), p.getBlockY(), p.getBlockZ());
        int bottom = level.getMinBuildHeight();
        // Scanning runs from the feet down to the build floor. Any solid shape or fluid ends the
        // scan with false, and only a fully empty column returns true.
        while (pos.getY() >= bottom) {
            var state = level.getBlockState(pos);
            if (!state.getCollisionShape(level, pos).isEmpty()
                || !state.getFluidState().isEmpty()) return false;
            pos.move(0, -1, 0);
        }
        return true;
    }

    /** The linked wolf the player is aiming at within {@code reach}. */
    static @Nullable Wolf aimed(ServerPlayer p, Packbond.Pack pack, double reach) {
        var eye = p.getEyePosition();
        var look = p.getLookAngle();
        Wolf best = null;
        double bestScore = Double.MAX_VALUE;
        for (var link : pack.links.values()) {
            var w = Packbond.wolf(p, pack, link.wolf);
            if (w == null || w.distanceTo(p) > reach) continue;
            var rel = w.getBoundingBox().getCenter().subtract(eye);
            double along = rel.dot(look);
            // Wolves beside or behind the view, with 0.3 blocks or less along the look, are never
            // picked.
            if (along <= 0.3) continue;
            double off = rel.subtract(look.scale(along)).length();
            // The cone widens with distance. A 0.6-wide wolf 20 blocks ahead allows 0.3 + 0.7 + 20
            // * 0.035 = 1.7 blocks off-axis.
            double allow = w.getBbWidth() / 2.0F + AIM_SLACK + along * AIM_SPREAD;
            if (off > allow || !p.hasLineOfSight(w)) continue;
            // A lower score means closer to the crosshair. The small distance term breaks
            // near-ties toward the nearer wolf.
            double score = off / allow + along * 0.002;
            if (score < bestScore) {
                bestScore = score;
                best = w;
            }
        }
        return best;
    }

    /** Switch places (assumes {@link #refusal} came back null), then chain/ring. */
    static void swap(ServerPlayer p, Packbond.Pack pack, Wolf wolf, Vec3 from, Vec3 to,
                     int tier, long now) {
        var level = p.serverLevel();
        int m = Packbond.practice(p);
        // from and to were captured before either move, so moving the player first does not shift
        // the wolf's target.
        p.connection.teleport(to.x, to.y, to.z, p.getYRot(), p.getXRot());
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        p.hurtMarked = true;
        wolf.teleportTo(from.x, from.y, from.z);
        wolf.getNavigation().stop();
        wolf.setDeltaMovement(Vec3.ZERO);
        wolf.resetFallDistance();
        // The wolf is held to this owner at the swap tick.
        Packbond.hold(wolf, p.getUUID(), now);
        pack.swaps++;
        pack.lastSwap = now;
        // The int cast may wrap on large tick counts. That only changes the visual seed.
        int seed = (int) (now * 131L + pack.swaps * 977 + p.getId());
        ArtsVisuals.make(level, 608).part(3).owner(p).target(wolf)
            .power(m, tier).at(from).vector(to.subtract(from)).radius(from.distanceTo(to) + 2)
            .duration(28).seed(seed)
            .points(List.of(
                new Vec3(p.getBbWidth(), p.getBbHeight(), 0), // player's size
                new Vec3(wolf.getBbWidth(), wolf.getBbHeight(), 0))) // wolf's size
            .send();
        ArtsTargets.sound(level, from, SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.0F, 0.85F);
        ArtsTargets.sound(level, to, SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.0F, 1.05F);
        ArtsTargets.sound(level, to, SoundEvents.ENDERMAN_TELEPORT, 0.55F, 0.6F);
        ArtsTargets.sound(level, from, SoundEvents.WOLF_SHAKE, 0.8F, 1.0F);
        ArtsTargets.sound(level, to, SoundEvents.SOUL_ESCAPE.value(), 1.2F, 0.75F);
        SpellMastery.award(p, "arcana:packbond", 3);
        if (tier >= 2) {
            // A third swap, or a lapsed window, leaves chainOpen false here, so a fresh chain
            // starts with an empty ringed map.
            if (!chainOpen(pack, now)) {
                // A lapsed chain starts over instead of joining the old one.
                pack.chainStart = now;
                pack.chainSwaps = 0;
                pack.ringed.clear();
            }
            pack.chainSwaps++;
            // Each chained swap rings both ends.
            ring(p, pack, to, m, tier, seed);
            // The second ring gets a different seed so the two rings do not draw identically.
            ring(p, pack, from, m, tier, seed + 7);
            if (pack.chainSwaps >= 3) close(p, pack, now); // the third swap ends the chain
        } else {
            // Below tier 2 every swap arms the cooldown directly, because no chain exists.
            Packbond.SWAP_READY.put(p.getUUID(),
                now + Packbond.ticks(3.0));
        }
        pack.last = new LinkedHashMap<>(Map.of(
            "kind", "swap", "from", Packbond.round(from), "to", Packbond.round(to),
            "tier", tier, "chain", pack.chainSwaps, "tick", now));
    }

    /** Whether an unended chain may still carry another swap. */
    static boolean chainOpen(Packbond.Pack pack, long now) {
        // A chain can carry another swap only when 1 or 2 swaps have been made and the window has
        // not run out. At 0 it is unstarted, and at 3 it is spent.
        return pack.chainSwaps > 0 && pack.chainSwaps < 3
            && now - pack.chainStart <= Packbond.ticks(4.0);
    }

    /** End the chain and arm the swap cooldown. */
    static void close(ServerPlayer p, Packbond.Pack pack, long now) {
        close(p.getUUID(), pack, now);
    }

    /** End a chain, arming the swap cooldown from {@code now} if any swap was chained. */
    static void close(UUID owner, Packbond.Pack pack, long now) {
        if (pack.chainSwaps > 0) {
            // max keeps a later ready tick that is already stored, so closing never shortens a
            // pending cooldown.
            Packbond.SWAP_READY.merge(owner,
                now + Packbond.ticks(3.0), Math::max);
        }
        // Resetting ringed here lets enemies be ringed again in the next chain.
        pack.chainSwaps = 0;
        pack.ringed.clear();
    }

    /**
     * Close an expired chain as of its window's end, and drop a hold watch
     * that has outlived its window.
     */
    static void settle(ServerPlayer p, Packbond.Pack pack, long now) {
        if (pack.chainSwaps > 0 && now - pack.chainStart > Packbond.ticks(4.0))
            close(p, pack, pack.chainStart + Packbond.ticks(4.0));
        // A watch older than 70 ticks can no longer be confirmed, matching the upper bound in
        // held.
        if (pack.holdWatch != null && now - pack.holdBorn > 70L)
            pack.holdWatch = null;
    }

    /**
     * A ring of pack energy: enemies near it take nature damage, at most twice
     * per chain; a non-boss mob is set loose for two seconds and a player is
     * briefly blinded.
     */
    static void ring(ServerPlayer p, Packbond.Pack pack, Vec3 at, int m, int tier, int seed) {
        var level = p.serverLevel();
        long now = level.getGameTime();
        pack.rings++;
        ArtsVisuals.make(level, 608).part(4).owner(p).power(m, tier).at(at)
            .radius(4.0).duration(44).seed(seed).send();
        ArtsTargets.sound(level, at, SoundEvents.WOLF_HOWL, 1.3F,
            0.85F + level.random.nextFloat() * 0.25F);
        ArtsTargets.sound(level, at, SoundEvents.WIND_CHARGE_BURST.value(), 0.9F, 0.55F);
        ArtsTargets.sound(level, at, SoundEvents.SOUL_ESCAPE.value(), 1.4F, 0.5F);
        var heart = at.add(0, 0.6, 0);
        // The search radius of 6 is wider than the 4-block cut below, so large hitboxes centred
        // outside 4 can still qualify.
        for (var e : ArtsTargets.enemies(p, heart, 6.0, RING_LIMIT)) {
            // Hitbox distance, not the centre point.
            if (distance(e.getBoundingBox(), heart) > 4.0) continue;
            // Each enemy takes at most two ring hits per chain. Both ends of one swap count
            // separately.
            if (pack.ringed.getOrDefault(e.getUUID(), 0) >= 2) continue;
            // A hit that does not land is not counted toward the two-hit cap.
            if (!ArtsTargets.hit(p, "arcana:packbond", e, heart,
                    5.0F, ArtsDamage.NATURE)) continue;
            pack.ringed.merge(e.getUUID(), 1, Integer::sum);
            pack.ringHits++;
            if (ArtsTargets.boss(e)) continue; // bosses take only the damage
            if (e instanceof Mob mob) {
                Packbond.lose(mob, now, 40); // 2s
            } else if (e instanceof Player) {
                // Players are blinded for a moment instead.
                e.addEffect(new MobEffectInstance(
                    MobEffects.BLINDNESS, 20, 0, false, true, true));
            }
        }
    }

    /** The candidate's distance to a point (0 when it contains it). */
    static double distance(AABB box, Vec3 v) {
        // Each axis gap is 0 inside the box. For a box spanning 0..1 and the point (3, 0.5, 0.5),
        // the distance is 2.
        double dx = Math.max(0, Math.max(box.minX - v.x, v.x - box.maxX));
        double dy = Math.max(0, Math.max(box.minY - v.y, v.y - box.maxY));
        double dz = Math.max(0, Math.max(box.minZ - v.z, v.z - box.maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Open a hold watch on the player's own body. */
    static void watch(ServerPlayer p, Packbond.Pack pack, int tier) {
        var level = p.serverLevel();
        // A fresh random id means only the confirmation for this latest watch can match. Older
        // watch ids are ignored in held.
        pack.holdWatch = UUID.randomUUID();
        pack.holdBorn = level.getGameTime();
        ArtsVisuals.make(level, 608).id(pack.holdWatch).part(5)
            .owner(p).target(p).power(Packbond.practice(p), tier).at(p.position())
            .radius(1.6).duration(30).send();
    }

    /** The hold confirmed for the open watch — ends Packbond early. */
    static void held(ServerPlayer p, UUID watch) {
        var pack = Packbond.PACKS.get(p.getUUID());
        if (pack == null || pack.holdWatch == null || !pack.holdWatch.equals(watch)) return;
        long now = p.serverLevel().getGameTime();
        // The watch is cleared before the timing check, so one id can be confirmed at most once
        // even when it is too early or too late.
        pack.holdWatch = null;
        // Only a hold confirmed 16 to 70 ticks after the watch opened releases.
        if (now - pack.holdBorn < 16L || now - pack.holdBorn > 70L
            || !Packbond.active(p)) return;
        pack.released++;
        MagicServer.INSTANCE.endPassiveWith(p, "arcana:packbond", true,
            ArcanaText.tr("arcana.packbond.hold_released"));
    }
}
