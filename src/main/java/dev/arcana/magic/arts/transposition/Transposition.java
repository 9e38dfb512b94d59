package dev.arcana.magic.arts.transposition;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.pressure.PressureSpells;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Transposition: the caster swaps places with the living thing they aim at.
 *
 * At tier 0 the range grows with mastery and a stronger non-ally refuses the swap. Tier 1 fixes
 * the range at 64 and lifts the strength check. At tier 2, casting while sneaking marks the target
 * instead; a later re-cast swaps the marked entity with whatever the caster then aims at.
 */
@EventBusSubscriber(modid = "arcana")
public final class Transposition {
    public static final String SPELL = "arcana:transposition";
    public static final String FEATURE = "Transposition";
    public static final int STYLE = 114;
    public static final int SWAP = 1;
    public static final int MARK = 2;

    /** Ticks a mark lasts before it lapses. */
    public static final int MARK_TICKS = 160;
    /** Duration of the swap visual, in ticks. */
    public static final int SHOWN = 18;

    /**
     * The target is NONE because aiming happens inside check and release, which pick the entity
     * themselves.
     */
    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0.0,
        Transposition::check, Transposition::release);

    static {
        // Registered in the static initializer, so recasts are only routed here once this class
        // has been loaded.
        ArtsRecast.register(SPELL, Transposition::recast);
    }

    private record Mark(UUID target, UUID effect, long until) { }

    /** Standing marks by caster; cleared on logout and server stop. */
    private static final Map<UUID, Mark> MARKS = new ConcurrentHashMap<>();

    /** Reach of the aim: fixed at tier 1 and above, otherwise growing with mastery. */
    public static double range(int mastery, int tier) {
        if (tier >= 1) return 64.0;
        // Mastery is clamped to 0..10, giving 40 to 56 blocks; mastery 5 gives 48.
        return 40.0 + 1.6 * Math.clamp(mastery, 0, 10);
    }

    private static LivingEntity aimed(ServerPlayer p, ArtsCast cast) {
        double reach = range(cast.mastery, cast.tier);
        LivingEntity who = ArtsTargets.aimed(p, reach);
        if (who == null || !p.hasLineOfSight(who)) {
            // The refusal shows the reach truncated to whole blocks, so 49.6 shows as 49.
            throw Refusal.of("arcana.transposition.refusal.aim", (int) reach);
        }
        if (who instanceof EnderDragon) {
            throw Refusal.of("arcana.transposition.refusal.dragon");
        }
        // Below tier 1, a non-ally stronger than the caster refuses the swap.
        if (cast.tier < 1 && !ArtsTargets.ally(p, who) && PressureSpells.ep(who) > PressureSpells.ep(p)) {
            throw Refusal.of("arcana.transposition.refusal.stronger", who.getDisplayName());
        }
        return who;
    }

    private static void check(ServerPlayer p, ArtsCast cast) {
        LivingEntity who = aimed(p, cast);
        // A sneaking tier-2 cast only marks, so the room check waits until the later swap.
        if (cast.tier >= 2 && p.isShiftKeyDown()) return; // mark planned; nothing to verify yet
        if (!fits(who, p.position()) || !fits(p, who.position())) {
            throw Refusal.of("arcana.transposition.refusal.no_room");
        }
    }

    private static void release(ServerPlayer p, ArtsCast cast) {
        // The target is picked again at release instead of reusing the one from check, so it may
        // differ if the aim moved in between.
        LivingEntity who = aimed(p, cast);
        if (cast.tier >= 2 && p.isShiftKeyDown()) {
            mark(p, who);
            return;
        }
        if (!fits(who, p.position()) || !fits(p, who.position())) {
            throw Refusal.of("arcana.transposition.refusal.no_room");
        }
        swap(p.serverLevel(), p, p, who, cast.mastery, cast.tier);
    }

    /**
     * Re-cast with a standing mark: swaps the marked entity with the one now aimed at.
     * Returns false, changing nothing, when sneaking, unmarked, or not aiming at another entity.
     */
    private static boolean recast(ServerPlayer p) {
        // Sneaking lets the cast go through normally, placing a fresh mark instead of using the
        // old one.
        if (p.isShiftKeyDown()) return false;
        LivingEntity held = mark(p);
        if (held == null) return false;
        // Mark re-casts only exist from tier 2, so they always use the fixed 64-block reach.
        LivingEntity who = ArtsTargets.aimed(p, range(10, 2));
        if (who == null || who == held || !p.hasLineOfSight(who)) return false;
        if (who instanceof EnderDragon) throw Refusal.of("arcana.transposition.refusal.dragon");
        if (!fits(who, held.position()) || !fits(held, who.position())) {
            throw Refusal.of("arcana.transposition.refusal.no_room");
        }
        // The mark is cleared before the swap with the short fade, so it cannot be used twice.
        clearMark(p, false);
        // Mastery is read fresh here because a recast carries no cast data; the swap is sent at
        // tier 2.
        swap(p.serverLevel(), p, held, who, SpellMastery.level(p, SPELL), 2);
        return true;
    }

    /** Would the entity's body fit at the spot without colliding? */
    private static boolean fits(LivingEntity who, Vec3 spot) {
        // The box is moved to the spot and shrunk slightly, so a body lying exactly flush with a
        // wall does not count as colliding.
        AABB body = who.getBoundingBox().move(spot.subtract(who.position())).deflate(1.0E-4);
        return who.level().noCollision(who, body);
    }

    private static void swap(ServerLevel level, ServerPlayer caster, LivingEntity a, LivingEntity b, int mastery, int tier) {
        // Both positions and facings are captured before anything moves, since the first place()
        // changes a's position.
        Vec3 pa = a.position();
        Vec3 pb = b.position();
        float yawA = a.getYRot();
        float pitchA = a.getXRot();
        float yawB = b.getYRot();
        float pitchB = b.getXRot();
        // Both entities get off mounts and drop riders first, otherwise a mounted entity would be
        // pulled back or drag its rider along.
        settle(a);
        settle(b);
        place(a, pb, yawA, pitchA);
        place(b, pa, yawB, pitchB);
        double height = Math.max(a.getBbHeight(), b.getBbHeight());
        ArtsVisuals.make(level, STYLE).part(SWAP).owner(caster).at(pa)
            .points(List.of(pa, pb)).radius(height).power(mastery, tier).duration(SHOWN).send();
        for (Vec3 spot : List.of(pa, pb)) {
            level.playSound(null, spot.x, spot.y + 1.0, spot.z,
                SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.PLAYERS, 0.9f, 1.25f);
            level.playSound(null, spot.x, spot.y + 1.0, spot.z,
                SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 0.7f, 1.6f);
        }
    }

    private static void settle(LivingEntity who) {
        if (who.isPassenger()) who.stopRiding();
        if (who.isVehicle()) who.ejectPassengers();
    }

    private static void place(LivingEntity who, Vec3 spot, float yaw, float pitch) {
        // Players are moved through the player teleport so their client picks up the new position
        // and facing.
        if (who instanceof ServerPlayer player) {
            player.teleportTo(player.serverLevel(), spot.x, spot.y, spot.z, yaw, pitch);
        } else {
            // Each entity keeps its own facing after the swap.
            who.teleportTo(spot.x, spot.y, spot.z);
            who.setYRot(yaw);
            who.setYHeadRot(yaw);
            who.setXRot(pitch);
            if (who instanceof Mob mob) mob.getNavigation().stop();
        }
        // Momentum is cleared and the move flagged for sync, and fall distance is reset so no fall
        // damage carries over from before the swap.
        who.setDeltaMovement(Vec3.ZERO);
        who.hurtMarked = true;
        who.fallDistance = 0.0f;
    }

    /** The marked entity if it is alive, unexpired and within 64 blocks; otherwise clears the mark. */
    private static LivingEntity mark(ServerPlayer p) {
        Mark held = MARKS.get(p.getUUID());
        if (held == null) return null;
        Entity entity = p.serverLevel().getEntity(held.target);
        if (entity instanceof LivingEntity who && who.isAlive()
            && p.serverLevel().getGameTime() < held.until && who.distanceToSqr(p) <= 64.0 * 64.0) {
            return who;
        }
        // A stale mark is cleared with the longer lapse fade.
        clearMark(p, true);
        return null;
    }

    private static void mark(ServerPlayer p, LivingEntity who) {
        // Only one mark per caster is kept; marking again replaces the old mark and ends its
        // visual.
        clearMark(p, false);
        ServerLevel level = p.serverLevel();
        ArtsVisuals.Effect line = ArtsVisuals.make(level, STYLE).part(MARK).owner(p).target(who)
            .at(who.position()).duration(MARK_TICKS).live();
        // Stores the end tick as a game time, so after marking at tick 1000 the mark lasts until
        // tick 1160.
        MARKS.put(p.getUUID(), new Mark(who.getUUID(), line.id(), level.getGameTime() + MARK_TICKS));
        level.playSound(null, who.getX(), who.getY() + 1.0, who.getZ(),
            SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.8f, 1.7f);
    }

    private static void clearMark(ServerPlayer p, boolean lapsed) {
        Mark held = MARKS.remove(p.getUUID());
        if (held != null && ArtsVisuals.alive(held.effect)) {
            ArtsVisuals.finish(held.effect, lapsed ? 12 : 6);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Runs even if earlier cleanup failed, so marks of players who left cannot pile up.
        Guard.always("Transposition (cleanup)", () -> {
            Mark held = MARKS.remove(event.getEntity().getUUID());
            if (held != null && ArtsVisuals.alive(held.effect)) {
                ArtsVisuals.finish(held.effect, 12);
            }
        });
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Visuals are not finished here, since the server and its effects are gone.
        MARKS.clear();
    }

    /** Debug state: whether the caster holds a mark, its remaining ticks, and the caster's ep. */
    public static Map<String, Object> debug(ServerPlayer p) {
        var out = new LinkedHashMap<String, Object>();
        Mark held = MARKS.get(p.getUUID());
        out.put("marked", held != null);
        if (held != null) out.put("markLeft", held.until - p.serverLevel().getGameTime());
        out.put("ep", PressureSpells.ep(p));
        return out;
    }
}
