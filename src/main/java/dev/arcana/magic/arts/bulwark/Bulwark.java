package dev.arcana.magic.arts.bulwark;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsBarriers;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsProxies;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.koth.KingOfTheHill;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.shield.ShieldIndex;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Bulwark: a dome of force raised around the caster.
 *
 * Hits against the dome are charged to its integrity; at zero it shatters. While the spell is held, mana upkeep is paid once a
 * second and the dome mends; when not held, its clock runs down until it expires. Hostiles inside right after casting are pushed out.
 *
 * Mastery widens and thickens the dome (radius, integrity); the master tier also heals allies inside the dome, and the maximum
 * tier ends in a force wave that damages and knocks back hostiles when the dome shatters or expires.
 */
@EventBusSubscriber(modid = "arcana")
public final class Bulwark {
    public static final String SPELL = "arcana:bulwark";
    public static final String FEATURE = "Bulwark";
    public static final int STYLE = 118;

    public static final int DOME = 0, RIPPLE = 1, SHATTER = 2, WAVE = 3, MEND = 4;

    // ─── Tuning ───
    static final double RADIUS_BASE = 6.0, RADIUS_FULL = 7.0, RADIUS_MASTER = 9.0, RADIUS_MAXIMUM = 12.0;
    static final double INTEGRITY_BASE = 80.0, INTEGRITY_FULL = 100.0, INTEGRITY_MASTER = 160.0, INTEGRITY_MAXIMUM = 250.0;
    /** Ticks the dome lasts while not held. */
    public static final int LIFE_TICKS = 200;
    static final double MEND_SHARE = 0.20;        // of max integrity, per second, while held
    static final double UPKEEP_BASE = 4.0, UPKEEP_MASTER = 5.0, UPKEEP_MAXIMUM = 6.0;
    static final double BLAST_COST = 10.0;
    /** Minimum outward speed given to a hostile at the dome's edge. */
    static final double SHOVE = 0.55;
    static final int EXPEL_TICKS = 10;
    static final float HEAL_ALLIES = 1.0f;        // per second to allies inside while held (tier 1 and up)
    static final double WAVE_REACH = 5.0;
    static final float WAVE_DAMAGE = 10.0f;
    static final int LEASE = 400, RENEW = LEASE / 2;

    // ─── Shown durations ───
    public static final int RIPPLE_SHOWN = 20;
    public static final int SHATTER_SHOWN = 36;
    public static final int WAVE_SHOWN = 26;
    public static final int MEND_SHOWN = 20;

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0.0, Bulwark::check, Bulwark::release);

    private static void check(ServerPlayer p, ArtsCast cast) {
        // Casting is refused inside King of the Hill guarded areas.
        if (KingOfTheHill.guards(p.level(), p.blockPosition())) throw Refusal.of("arcana.bulwark.refusal.koth");
    }

    /** Dome radius for the given mastery and tier. */
    public static double radius(int mastery, int tier) {
        // Below the master tier, mastery is clamped to 0..10 and interpolates the radius. For
        // example, mastery 5 gives 6.0 + 1.0 * 0.5 = 6.5. Tier 1 is 9, tier 2 and up is 12.
        return tier >= 2 ? RADIUS_MAXIMUM : tier == 1 ? RADIUS_MASTER : RADIUS_BASE + (RADIUS_FULL - RADIUS_BASE) * Math.clamp(mastery, 0, 10) / 10.0;
    }

    public static double integrity(int mastery, int tier) {
        // Same interpolation for integrity. For example, mastery 5 gives 80 + 20 * 0.5 = 90.
        return tier >= 2 ? INTEGRITY_MAXIMUM : tier == 1 ? INTEGRITY_MASTER : INTEGRITY_BASE + (INTEGRITY_FULL - INTEGRITY_BASE) * Math.clamp(mastery, 0, 10) / 10.0;
    }

    public static double upkeep(int tier) {
        return tier >= 2 ? UPKEEP_MAXIMUM : tier == 1 ? UPKEEP_MASTER : UPKEEP_BASE;
    }

    /** How a dome ends. */
    enum End { SHATTERED, EXPIRED, REPLACED, LEFT }

    /** One standing dome. */
    static final class Dome {
        final UUID owner;
        final ServerLevel level;
        final Vec3 center;
        final double radius, max;
        final int mastery, tier;
        final long key;
        final ShieldIndex.Barrier wall;
        double integrity;
        int clock = LIFE_TICKS;
        boolean held, starved, down;
        long expelUntil, paidUntil, lastRipple = Long.MIN_VALUE, leaseUntil;
        @Nullable
        UUID look;
        ArtsBarriers.Dome barrier;
        int shownPercent = -1;
        boolean shownHeld;

        Dome(UUID owner, ServerLevel level, Vec3 center, double radius, double max, int mastery, int tier) {
            this.owner = owner;
            this.level = level;
            this.center = center;
            this.radius = radius;
            this.max = max;
            this.mastery = mastery;
            this.tier = tier;
            this.integrity = max;
            this.key = BulwarkWall.key();
            this.wall = new ShieldIndex.Barrier(key, owner, center.x, center.y, center.z, radius, false);
        }

        /** Strictly inside the sphere. */
        boolean inside(Vec3 p) {
            return p.distanceToSqr(center) < radius * radius;
        }

        boolean inside(Entity e) {
            return inside(e.getBoundingBox().getCenter());
        }
    }

    private static final Map<UUID, Dome> DOMES = new HashMap<>();
    private static final Map<Long, Dome> BY_KEY = new HashMap<>();

    private Bulwark() {
    }

    private static void release(ServerPlayer p, ArtsCast cast) {
        ServerLevel level = p.serverLevel();
        // The old dome is taken out of DOMES before lowering, so the map never holds two domes for
        // one owner.
        Dome old = DOMES.remove(p.getUUID());
        if (old != null) lower(old, End.REPLACED);

        double radius = radius(cast.mastery, cast.tier);
        Dome dome = new Dome(p.getUUID(), level, p.position(), radius,
                integrity(cast.mastery, cast.tier), cast.mastery, cast.tier);
        long now = level.getGameTime();
        // Hits against the wall are charged to the dome's integrity.
        dome.barrier = ArtsBarriers.raiseDome(p, SPELL, dome.center, radius,
                (wall, threat, direction, at) -> charge(dome, threat, at.subtract(direction)));
        // Hostiles caught inside are pushed out for a short while after raising.
        dome.expelUntil = now + EXPEL_TICKS;
        // The looping effect is created with a LEASE-long life and must be renewed by show before
        // it runs out.
        dome.leaseUntil = now + LEASE;

        dome.look = ArtsVisuals.make(level, STYLE).part(DOME)
                .owner(p).power(cast.mastery, cast.tier)
                .at(dome.center).radius(radius).vector(new Vec3(1, 0, 0))
                .duration(LEASE).seed(level.random.nextInt()).live().id();
        // The dome is shown at full integrity at cast, so show sends nothing until it changes.
        dome.shownPercent = 100;
        DOMES.put(p.getUUID(), dome);
        BY_KEY.put(dome.key, dome);
        BulwarkWall.refresh(level);
        ArtsTargets.sound(level, dome.center, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.4f, 0.8f);
        ArtsTargets.sound(level, dome.center, SoundEvents.BREEZE_DEFLECT, 1.0f, 0.7f);
    }

    /* ─── Damage to the dome ─── */

    /** A foe struck the dome: cost charged one-for-one, ripple at the point, shatter when spent. */
    static void charge(Dome d, double amount, Vec3 from) {
        // Once the dome is down, or for non-positive amounts, hits are ignored, so a shattered
        // dome cannot shatter again.
        if (d.down || amount <= 0) return;
        d.integrity -= amount;
        ripple(d, from, amount, true);
        if (d.integrity <= 0) lower(d, End.SHATTERED);
    }

    /** A ripple on the dome's surface facing `from`; light hits are throttled to one every two ticks. */
    static void ripple(Dome d, Vec3 from, double amount, boolean hit) {
        if (d.down) return;
        long now = d.level.getGameTime();
        // Light hits (under 8) inside two ticks of the last ripple are dropped. Heavier hits
        // always show.
        if (now < d.lastRipple + 2 && amount < 8) return;
        d.lastRipple = now;
        Vec3 out = from.subtract(d.center);
        // A source at the center has no direction, so the ripple falls back to the top of the
        // dome.
        out = out.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : out.normalize();
        Vec3 at = d.center.add(out.scale(d.radius));
        ArtsVisuals.make(d.level, STYLE).part(RIPPLE)
                .owner(d.owner).power(d.mastery, d.tier)
                .at(at).vector(out.scale(Math.clamp(amount / 12.0, 0.35, 2.5))).radius(d.radius)
                .duration(RIPPLE_SHOWN).seed(d.level.random.nextInt()).send();
        ArtsTargets.sound(d.level, at, SoundEvents.AMETHYST_BLOCK_HIT, hit ? 1.0f : 0.6f, 1.1f + d.level.random.nextFloat() * 0.3f);
        if (hit && amount >= 8) ArtsTargets.sound(d.level, at, SoundEvents.SHIELD_BLOCK, 0.8f, 0.8f);
    }

    private static void lower(Dome d, End end) {
        // lower is idempotent. The down flag makes repeat calls no-ops, and tick later drops down
        // domes from DOMES.
        if (d.down) return;
        d.down = true;
        // Clamped so an overkill hit leaves integrity at 0, not negative.
        d.integrity = Math.max(0, d.integrity);
        ArtsBarriers.lower(d.barrier);
        // Only BY_KEY is cleared here. Removal from DOMES is left to the caller or the next tick.
        BY_KEY.remove(d.key);
        BulwarkWall.refresh(d.level);
        ServerLevel level = d.level;
        switch (end) {
            case SHATTERED -> {
                ArtsVisuals.make(level, STYLE).part(SHATTER)
                        .owner(d.owner).power(d.mastery, d.tier)
                        .at(d.center).radius(d.radius)
                        .duration(SHATTER_SHOWN).seed(level.random.nextInt()).send();
                if (d.look != null) ArtsVisuals.finish(d.look, 3);
                ArtsTargets.sound(level, d.center, SoundEvents.GLASS_BREAK, 1.6f, 0.6f);
                ArtsTargets.sound(level, d.center, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.6f, 0.7f);
            }
            case EXPIRED -> {
                if (d.look != null) ArtsVisuals.finish(d.look, 20);
                ArtsTargets.sound(level, d.center, SoundEvents.BEACON_DEACTIVATE, 1.2f, 1.4f);
            }
            case REPLACED -> {
                if (d.look != null) ArtsVisuals.finish(d.look, 8);
            }
            case LEFT -> {
                if (d.look != null) ArtsVisuals.finish(d.look, 20);
            }
        }
        // The maximum tier ends in a force wave when the dome shatters or expires.
        if (d.tier >= 2 && (end == End.SHATTERED || end == End.EXPIRED)) wave(d);
    }

    /** The maximum tier's blast: damages hostiles around the dome and knocks them away from its center. */
    private static void wave(Dome d) {
        ServerPlayer owner = ArtsProxies.player(d.level.getServer(), d.owner);
        ArtsVisuals.make(d.level, STYLE).part(WAVE)
                .owner(d.owner).power(d.mastery, d.tier)
                .at(d.center).radius(d.radius + WAVE_REACH)
                .vector(new Vec3(d.radius, 0, 0))
                .duration(WAVE_SHOWN).seed(d.level.random.nextInt()).send();
        ArtsTargets.sound(d.level, d.center, SoundEvents.WARDEN_SONIC_BOOM, 1.2f, 1.3f);
        ArtsTargets.sound(d.level, d.center, SoundEvents.GENERIC_EXPLODE.value(), 1.2f, 1.1f);
        // The visuals and sound play even if the owner is gone or in another level. Damage needs
        // the owner as its source.
        if (owner == null || owner.level() != d.level) return;
        Vec3 at = d.center.add(0, 1.0, 0);
        for (LivingEntity foe : ArtsTargets.enemies(owner, d.center, d.radius + WAVE_REACH, 48)) {
            if (ArtsTargets.hit(owner, SPELL, foe, at, WAVE_DAMAGE, ArtsDamage.FORCE) && !ArtsTargets.boss(foe)) {
                Vec3 away = foe.position().subtract(d.center).multiply(1, 0, 1);
                // A foe at the center is sent along +x.
                away = away.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : away.normalize();
                // Fixed knockback: 1.4 horizontal away from the center, plus 0.55 up. Bosses are
                // hit but not moved.
                foe.setDeltaMovement(away.x * 1.4, 0.55, away.z * 1.4);
                foe.hasImpulse = true;
                foe.hurtMarked = true;
            }
        }
    }

    /* ─── Per-tick upkeep, edge and healing ─── */

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (DOMES.isEmpty()) return;
        Guard.run(FEATURE, () -> {
            MinecraftServer server = event.getServer();
            Iterator<Dome> it = DOMES.values().iterator();
            while (it.hasNext()) {
                Dome d = it.next();
                if (d.down) {
                    it.remove();
                    continue;
                }
                ServerPlayer owner = ArtsProxies.player(server, d.owner);
                // A missing, dead or level-changed owner ends the dome quietly, without the wave.
                if (owner == null || owner.level() != d.level || !owner.isAlive()) {
                    lower(d, End.LEFT);
                    it.remove();
                    continue;
                }
                // The barrier is no longer registered for the owner: treat the dome as shattered.
                if (!ArtsBarriers.of(d.owner, SPELL).contains(d.barrier)) {
                    lower(d, End.SHATTERED);
                    it.remove();
                    continue;
                }
                long now = d.level.getGameTime();

                // While held, the dome mends its integrity; otherwise its clock runs down.
                d.held = holding(owner, d, now);
                if (d.held) {
                    // Mends a fifth of max integrity per second, spread over 20 ticks. For
                    // example, max 100 gives 1.0 per tick, capped at max.
                    d.integrity = Math.min(d.max, d.integrity + d.max * MEND_SHARE / 20.0);
                    // Heals once a second, on game ticks divisible by 20, only for tier 1 and up.
                    if (d.tier >= 1 && now % 20 == 0) heal(d, owner);
                } else if (--d.clock <= 0) {
                    lower(d, End.EXPIRED);
                    it.remove();
                    continue;
                }

                if (now < d.expelUntil) expel(d, owner);
                show(d, now);
            }
        });
    }

    /** Upkeep is paid once a second; running dry stops holding until the spell is released. */
    private static boolean holding(ServerPlayer owner, Dome d, long now) {
        if (!MagicServer.INSTANCE.holding(owner, SPELL)) {
            d.starved = false;
            return false;
        }
        // After running dry, holding stays off until the spell is let go, even if mana returns.
        // Letting go clears the starved flag.
        if (d.starved) return false;
        if (now >= d.paidUntil) {
            // Upkeep is charged once per 20 ticks, on the first held tick at or after paidUntil.
            if (!ManaPool.spend(owner, upkeep(d.tier))) {
                d.starved = true;
                owner.displayClientMessage(ArcanaText.tr("arcana.bulwark.ran_dry"), true);
                return false;
            }
            d.paidUntil = now + 20L;
        }
        return true;
    }

    private static void heal(Dome d, ServerPlayer owner) {
        int shown = 0;
        for (LivingEntity ally : ArtsTargets.allies(owner, d.center, d.radius, true, 32)) {
            // The allies query is only a rough area. Only allies strictly inside the sphere and
            // below max health are healed.
            if (!d.inside(ally) || ally.getHealth() >= ally.getMaxHealth()) continue;
            ally.heal(HEAL_ALLIES);
            // Visuals are capped at eight per pulse, while every ally is still healed.
            if (shown++ < 8) ArtsVisuals.make(d.level, STYLE).part(MEND)
                    .owner(d.owner).target(ally).power(d.mastery, d.tier)
                    .at(ally.position())
                    .duration(MEND_SHOWN).seed(d.level.random.nextInt()).send();
        }
    }

    /**
     * Pushes non-boss hostiles touching the dome outward. Any velocity already pointing out is kept, inward velocity is
     * cancelled, and the outward speed is at least SHOVE; foes low on the dome also get a small lift.
     */
    private static void expel(Dome d, ServerPlayer owner) {
        for (LivingEntity foe : ArtsTargets.enemies(owner, d.center, d.radius + 3.0, 48)) {
            if (ArtsTargets.boss(foe)) continue;
            Vec3 off = foe.getBoundingBox().getCenter().subtract(d.center);
            // Foes whose center is beyond the radius plus half their width are not touching and
            // are skipped.
            if (off.length() >= d.radius + foe.getBbWidth() * 0.5) continue; // not touching the dome
            // The vertical offset is halved, so the push is mostly sideways.
            Vec3 out = new Vec3(off.x, off.y * 0.5, off.z);
            out = out.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : out.normalize();
            Vec3 v = foe.getDeltaMovement();
            double along = v.dot(out);
            // Outward speed becomes at least SHOVE. Outward speed already faster is kept, and
            // inward speed is replaced. For example, along -0.3 adds 0.85 outward.
            double push = Math.max(along, SHOVE);
            foe.setDeltaMovement(v.add(out.scale(push - along))
                    .add(0, out.y < 0.2 ? 0.2 - Math.max(0, v.y) : 0.0, 0));
            foe.hasImpulse = true;
            foe.hurtMarked = true;
        }
    }

    /** The looping dome effect tracks integrity and renews its own lease; re-broadcast only on meaningful change (or when renewing). */
    private static void show(Dome d, long now) {
        if (d.look == null) return;
        // Rounded to whole percent. For example, integrity 45 of 80 gives 56.
        int percent = (int) Math.round(100.0 * d.integrity / d.max);
        // Renews once fewer than RENEW (200) ticks remain of the lease. With LEASE 400, the effect
        // is extended about every 200 ticks.
        boolean renew = now > d.leaseUntil - RENEW;
        if (percent == d.shownPercent && d.held == d.shownHeld && !renew) return;
        // Changes of under 2 percent with nothing else changed are only sent on every fourth game
        // tick, to limit traffic while mending.
        if (percent != d.shownPercent && d.held == d.shownHeld && !renew
                && Math.abs(percent - d.shownPercent) < 2 && now % 4 != 0) return;
        ArtsVisuals.Effect current = ArtsVisuals.current(d.look);
        if (current == null) return; // no live effect to update
        int duration = current.duration();
        if (renew) {
            d.leaseUntil = now + LEASE;
            // Duration counts from the effect's birth, so it is stretched to end at the new lease
            // rather than restarted.
            duration = (int) (d.leaseUntil - current.born());
        }
        ArtsVisuals.update(current.with(current.phase(), current.origin(),
                new Vec3(percent / 100.0, d.held ? 1.0 : 0.0, 0), current.born(), duration, current.points()), d.level);
        d.shownPercent = percent;
        d.shownHeld = d.held;
    }

    /* ─── Lookups ─── */

    @Nullable
    static Dome byKey(long key) {
        return BY_KEY.get(key);
    }

    static List<Dome> standing(ServerLevel level) {
        ArrayList<Dome> out = new ArrayList<>(2);
        for (Dome d : DOMES.values()) if (!d.down && d.level == level) out.add(d);
        return out;
    }

    /** Whether any dome is being tracked. */
    static boolean anyStanding() {
        // Domes that are down but not yet swept by tick still count here.
        return !DOMES.isEmpty();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears both maps at server stop, so no domes carry over into the next server run.
        DOMES.clear();
        BY_KEY.clear();
    }

    /* ─── Debug view ─── */

    public static Map<String, Object> debug(ServerPlayer p) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        Dome d = DOMES.get(p.getUUID());
        out.put("standing", d != null && !d.down);
        if (d != null) {
            out.put("center", java.util.List.of(d.center.x, d.center.y, d.center.z));
            out.put("radius", d.radius);
            out.put("integrity", Math.round(d.integrity * 10.0) / 10.0);
            out.put("max", d.max);
            out.put("clock", d.clock);
            out.put("held", d.held);
            out.put("tier", d.tier);
            out.put("walled", ShieldIndex.of(d.level).find(d.key) != null);
        }
        out.put("holding", MagicServer.INSTANCE.holding(p, SPELL));
        return out;
    }
}
