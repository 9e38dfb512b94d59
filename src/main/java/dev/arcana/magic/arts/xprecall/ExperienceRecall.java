package dev.arcana.magic.arts.xprecall;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.beginner.ExperienceGather;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.phys.Vec3;

/**
 * A channeled Art that pulls experience orbs within reach toward the caster while the channel is held.
 *
 * <p>Orbs touching another living player, orbs whose pickup is blocked, orbs sheltered by protection
 * shields and frozen orbs are passed over. At the highest tier the orbs are absorbed on the spot
 * instead of only being moved.</p>
 *
 * <p>Every {@code interval} ticks the server sends one pulse effect anchored at the caster, carrying
 * the positions of the orbs it just moved as {@link ArtsVisuals.Effect#points(List) points}.</p>
 */
public final class ExperienceRecall {

    public static final String SPELL = "arcana:experience_recall";
    public static final String FEATURE = "Experience Recall";
    public static final int STYLE = 716;
    public static final int CHANNEL = 1;
    public static final int BLINK = 2;

    //grace period before the channel requires the spell to be held
    public static final int MIN_TICKS = 10;
    public static final int MAX_TICKS = 6000;
    public static final int FADE = 12;

    //orbs this close to the caster are not pulled (unless absorbing) and not counted as moved
    static final double NEAR_CASTER = 3.0;

    //orbs this close to another player are left alone
    static final double NEAR_OTHER = 2.5;
    static final int SCAN = 512;
    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0.0, ExperienceRecall::release);

    private ExperienceRecall() {}

    public static double reach(int mastery, int tier) {
        // The base tier scales with mastery clamped to 0..10, so reach runs from 48 up to 80
        // blocks; higher tiers ignore mastery.
        return tier >= BLINK ? 192.0 : tier == CHANNEL ? 128.0 : 48.0 + 3.2 * Math.clamp(mastery, 0, 10);
    }

    /** Ticks between pulses -- core is gentle, stronger tiers collect faster. */
    public static int interval(int tier) {
        return tier >= CHANNEL ? 2 : 4;
    }

    /** Orbs moved per pulse. */
    public static int batch(int tier) {
        return tier >= BLINK ? 32 : tier == CHANNEL ? 24 : 16;
    }

    public static double upkeep(int tier) {
        return tier >= BLINK ? 6.0 : tier == CHANNEL ? 5.0 : 4.0;
    }

    private static void release(ServerPlayer player, ArtsCast cast) {
        // Recasting replaces any running channel of this spell for the player, so two channels
        // never run at once.
        ArtsTasks.cancel(player.getUUID(), SPELL);
        ServerLevel level = player.serverLevel();
        final double reach = reach(cast.mastery, cast.tier);
        final double upkeep = upkeep(cast.tier);
        final int interval = interval(cast.tier);
        final int batch = batch(cast.tier);
        final boolean absorb = cast.tier >= BLINK;

        //the field effect outlasts the longest possible channel
        final ArtsVisuals.Effect effect = ArtsVisuals.make(level, STYLE).part(CHANNEL).owner(player).target(player).at(player.position()).radius(reach).power(cast.mastery, cast.tier).duration(MAX_TICKS + 40).live();
        sound(level, player.position(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7F, 1.5F);
        sound(level, player.position(), SoundEvents.ENCHANTMENT_TABLE_USE, 0.6F, 1.2F);

        // Stats outlive the channel and are never removed here, so debug totals add up across
        // casts.
        STATS.computeIfAbsent(player.getUUID(), k -> new Stats());

        ArtsTasks.start(player, SPELL, MAX_TICKS, (task, caster, age) -> {
            // During the first MIN_TICKS ticks the channel runs even if the spell is not held.
            if (age >= MIN_TICKS && !MagicServer.INSTANCE.holding(caster, SPELL)) {
                return false;
            }
            // Upkeep is charged once a second, on ticks 19, 39 and so on, so the first second of
            // the channel is free. A failed payment ends the channel before any pulse that tick.
            if (age % 20 == 19 && !ManaPool.spend(caster, upkeep)) {
                caster.displayClientMessage(ArcanaText.tr("arcana.experience_recall.unpaid"), true);
                return false;
            }
            //freezes and restraints pause the harvest, never end the channel
            if (TimeStop.frozen(caster) || PrisonCapture.restrained(caster)) {
                return true;
            }
            if (age % interval == 0) {
                pulse(caster, cast, reach, batch, absorb);
            }
            return true;
        }, (task, caster, reason) -> {
            // The end callback can run with no caster, so only the sound is guarded. The field
            // effect is always faded.
            ArtsVisuals.finish(effect.id(), FADE);
            if (caster != null) {
                sound(caster.serverLevel(), caster.position(), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.35F, 1.7F);
            }
        });
    }

    /** One gather tick: scan, skip guarded orbs, magnetize, one event for the streams. */
    static void pulse(ServerPlayer caster, ArtsCast cast, double reach, int batch, boolean absorb) {
        ServerLevel level = caster.serverLevel();
        Vec3 home = caster.position();
        double reach2 = reach * reach;
        double near2 = NEAR_CASTER * NEAR_CASTER;
        double other2 = NEAR_OTHER * NEAR_OTHER;
        final List<ServerPlayer> others = level.players().stream().filter(o -> o != caster && o.isAlive() && !o.isSpectator()).toList();
        ArrayList<ExperienceOrb> found = new ArrayList<>();
        // SCAN caps how many orbs the search collects. Which orbs survive that cap is not ordered
        // by distance; sorting happens only on the collected list.
        level.getEntities(EntityType.EXPERIENCE_ORB, caster.getBoundingBox().inflate(reach), e -> e.isAlive() && e.distanceToSqr(caster) <= reach2 && (absorb || e.distanceToSqr(caster) > near2), found, SCAN);
        found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(caster)));

        Vec3 eye = caster.getEyePosition();
        ArrayList<Vec3> taken = new ArrayList<>();
        Stats stats = STATS.computeIfAbsent(caster.getUUID(), k -> new Stats());
        stats.pulses++;
        for (ExperienceOrb orb : found) {
            // The batch counts only orbs that started outside NEAR_CASTER. Near orbs skipped by
            // the count can still be handled beyond the batch size when absorbing.
            if (taken.size() >= batch) {
                break;
            }
            //skip orbs near other players, with blocked pickup, sheltered by a shield or frozen
            if (others.stream().anyMatch(o -> o.distanceToSqr(orb) <= other2) || ExperienceGather.blocksPickup(orb, caster) || ProtectionShields.shelters(orb, eye, caster) || TimeStop.frozen(orb)) {
                continue;
            }
            Vec3 from = orb.position();
            if (absorb) {
                //reset the pickup delay so the whole orb drains this tick
                for (int i = 0; i < 64 && orb.isAlive(); i++) {
                    caster.takeXpDelay = 0;
                    orb.playerTouch(caster);
                }
                if (orb.isAlive()) {
                    // The seed is offset by the count taken so far, so orbs in one pulse land at
                    // different spots around the caster instead of stacking.
                    arrive(orb, home, cast.seed() + taken.size());
                } else {
                    stats.absorbed++;
                }
            } else {
                arrive(orb, home, cast.seed() + taken.size());
            }
            // Orbs that start inside NEAR_CASTER can only be here when absorbing. They are drained
            // but not counted or drawn, so a pulse made only of such orbs sends no effect or
            // sound.
            if (from.distanceToSqr(home) > near2) {
                taken.add(from);
                stats.moved++;
            }
        }
        if (taken.isEmpty()) {
            return;
        }
        //one effect shows the streams of every orb moved in this pulse
        ArtsVisuals.make(level, STYLE).part(BLINK).owner(caster).target(caster).at(home).radius(reach).power(cast.mastery, cast.tier).seed(cast.seed() ^ (int) level.getGameTime()).points(taken).duration(16).send();
        sound(level, home, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45F, 1.5F + 0.3F * level.random.nextFloat());
        for (int i = 0; i < Math.min(4, taken.size()); i++) {
            sound(level, taken.get(i), SoundEvents.AMETHYST_BLOCK_STEP, 0.25F, 1.9F);
        }
    }

    private static void arrive(ExperienceOrb orb, Vec3 home, int seed) {
        // The landing spot is a ring 0.4 to 0.9 blocks out from the caster and 0.5 to 1.0 blocks
        // above the feet. For example, hash values 0.25, 0.5 and 0 give a quarter turn, 0.65 out,
        // and 0.5 up.
        double angle = hash(seed, 1) * Math.PI * 2.0;
        double out = 0.4 + 0.5 * hash(seed, 2);
        orb.teleportTo(home.x + Math.cos(angle) * out, home.y + 0.5 + 0.5 * hash(seed, 3), home.z + Math.sin(angle) * out);
        orb.setDeltaMovement(Vec3.ZERO);
        // Motion is cleared and an impulse is flagged so the new position and zero velocity reach
        // clients at once rather than the orb drifting on.
        orb.hasImpulse = true;
    }

    private static double hash(int seed, int i) {
        // Mixes the seed and a slot index into 64 bits and keeps the top 53 bits, so the result
        // always falls in [0, 1). The same seed and index always give the same value, which keeps
        // an orb's landing spot repeatable for a given cast.
        long h = (long) seed * 0x9E3779B97F4A7C15L + i * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        return (h >>> 11) * 0x1.0p-53;
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    private static final class Stats { long pulses, moved, absorbed; }

    private static final Map<UUID, Stats> STATS = new ConcurrentHashMap<>();

    public static Map<String, Object> debug(ServerPlayer player) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        Stats stats = STATS.get(player.getUUID());
        // With no Stats entry yet, the counters report zero.
        out.put("running", ArtsTasks.running(player.getUUID(), SPELL));
        out.put("pulses", stats == null ? 0L : stats.pulses);
        out.put("moved", stats == null ? 0L : stats.moved);
        out.put("absorbed", stats == null ? 0L : stats.absorbed);
        out.put("experience", player.totalExperience);
        return out;
    }
}
