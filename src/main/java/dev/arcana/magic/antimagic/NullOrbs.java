package dev.arcana.magic.antimagic;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.shield.ShieldTargets;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Null Orbs - {@code arcana:null_orbs}. Five orbs (one more per form) circle the sorcerer's chest.
 * A spell that comes within reach is unmade, spending as many of the nearest orbs as its rank
 * costs. Swinging throws the standing orb nearest the aim at an enemy or a shield wall in the
 * sights. The ring ends when its life runs out or no orb remains.
 */
@EventBusSubscriber(modid = "arcana")
public final class NullOrbs {
    /**
     * The spell id used for the art and for every thrown orb.
     */
    public static final String SPELL = "arcana:null_orbs";
    public static final int STYLE = 1408;
    public static final int ORBS = 1;
    public static final int DART = 2;
    public static final int SHOT = 3;

    public static final int LIFE = 600;
    public static final int LEARN_AT = 50;

    /** Held anti-magic spent to open the ring, before thrift. */
    static final double OPEN = 80.0;
    /** Reach around the chest in which the orbs unmake spells. */
    static final double GUARD = 3.0;
    static final double THROW_MIN = 4.0;
    static final double THROW_MAX = 32.0;
    static final double SPEED = 0.9;

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0.0,
        NullOrbs::check, NullOrbs::release);

    /** Orbs in a ring: five, one more per form above the first. */
    public static int count(int form) {
        // Form 1 or below gives 5; form 3 gives 7.
        return 5 + Math.max(0, form - 1);
    }

    /** The orbs that deleting {@code spell} costs, or 0 when Null Orbs would not touch it. */
    static int cost(@Nullable String spell) {
        // Spells that cannot be unmade cost 0, and a cost of 0 makes the tick skip them.
        if (!AntiMagic.unmakeable(spell)) return 0;
        MagicCatalog.Spell s = spell == null ? null : MagicCatalog.INSTANCE.spell(spell);
        if (s == null) return 1; // not in the catalog: unranked magic, the cheap end
        return switch (s.rank()) {
            // God and primordial spells cost 0, so the orbs let them pass.
            case GOD, PRIMORDIAL -> 0; // beyond the orbs
            case EMPEROR -> 4;
            case KING -> 3;
            case SAINT -> 2;
            default -> 1;
        };
    }

    /** Damage of a thrown orb; the form is clamped to 0-3. */
    static float damage(int form) {
        // Form 0 gives 6, form 3 or above gives 12.
        return 6 + 2 * Math.clamp(form, 0, 3);
    }

    /** The sorcerer's chest - where the orbs circle and the shots leave from. */
    public static Vec3 chest(LivingEntity e) {
        return e.position().add(0.0, e.getBbHeight() * 0.62, 0.0);
    }

    /** Deterministic per-orb draw in [0, 1) from the seed and index. */
    public static double hash(int seed, int i) {
        // A SplitMix-style mix of seed and index, so the same pair always gives the same draw, on
        // any side.
        long h = seed * -7046029254386353131L + i * -4417276706812531889L;
        h ^= h >>> 31; h *= -4658895280553007687L; h ^= h >>> 29;
        h *= -7723592293110705685L; h ^= h >>> 32;
        // The top 53 bits scaled by 2^-53 give a double in [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }

    /** One orb's offset from the chest at time {@code t} - radius, speed, tilt and bob all derive
     *  from the seed so each orb circles differently. */
    public static Vec3 orbit(int seed, int i, double t) {
        // Each orb takes its own block of 11 draw indices, so the parameters of different orbs
        // never share a draw.
        int k = i * 11;
        double radius = 0.85 + 0.40 * hash(seed, k + 1);
        // Between 0.045 and 0.085 radians per tick, with the direction picked by a coin flip.
        double speed = (0.045 + 0.04 * hash(seed, k + 2)) * (hash(seed, k + 3) < 0.5 ? -1 : 1);
        double tiltX = (hash(seed, k + 4) - 0.5) * 1.10;
        double tiltZ = (hash(seed, k + 5) - 0.5) * 1.10;
        double a = hash(seed, k + 6) * Math.PI * 2.0 + speed * t;
        double bob = 0.12 * Math.sin(t * (0.04 + 0.03 * hash(seed, k + 7)) + hash(seed, k + 8) * 6.28);
        // circle of the given radius with a bob lift, tilted about X then Z
        double x = Math.cos(a) * radius, y = bob, z = Math.sin(a) * radius;
        // Rotation about X mixes y and z; the rotation about Z below then mixes x with the tilted
        // y.
        double y1 = y * Math.cos(tiltX) - z * Math.sin(tiltX);
        double z1 = y * Math.sin(tiltX) + z * Math.cos(tiltX);
        double x2 = x * Math.cos(tiltZ) - y1 * Math.sin(tiltZ);
        double y2 = x * Math.sin(tiltZ) + y1 * Math.cos(tiltZ);
        return new Vec3(x2, y2, z1);
    }

    // ---- one ring per sorcerer -------------------------------------------------------------

    /** Everything one ring is: the orb-layer look, when it woke, and which orbs stand spent. */
    private static final class Ring {
        final ServerLevel level;
        final UUID look;
        final long born;
        final int seed;
        final boolean[] spent;

        Ring(ServerLevel level, UUID look, long born, int seed, int count) {
            this.level = level;
            this.look = look;
            this.born = born;
            this.seed = seed;
            this.spent = new boolean[count];
        }

        int free() {
            int n = 0;
            for (boolean s : spent) if (!s) n++;
            return n;
        }
    }

    /**
     * Keyed by the owner's UUID, so a sorcerer has at most one ring; a new cast replaces the old
     * one.
     */
    private static final Map<UUID, Ring> RINGS = new HashMap<>();

    private NullOrbs() {}

    private static void check(ServerPlayer p, ArtsCast cast) {
        if (!AntiMagic.antiMage(p)) {
            throw Refusal.of("arcana.anti_magic.refusal.only_anti_mage");
        }
        double open = OPEN * AntiMagicForms.thrift(p);
        // The small epsilon lets floating-point rounding of held anti-magic pass when it equals
        // the cost.
        if (AntiMagic.held(p) + 1.0e-6 < open) {
            throw Refusal.of("arcana.anti_magic.null_orbs.thin_count",
                ArcanaText.num(Math.round(AntiMagic.held(p))), ArcanaText.num((int) Math.ceil(open)));
        }
    }

    private static void release(ServerPlayer p, ArtsCast cast) {
        // Checked again at release, since the held amount may have dropped after check.
        if (!AntiMagic.spend(p, OPEN * AntiMagicForms.thrift(p))) {
            p.displayClientMessage(ArcanaText.tr("arcana.anti_magic.null_orbs.thin"), true);
            return;
        }
        // Ends any ring the sorcerer already has, so its look fades before the new one appears.
        end(p.getUUID(), 6);
        ServerLevel level = p.serverLevel();
        int count = count(AntiMagicForms.form(p));
        long now = level.getGameTime();
        ArtsVisuals.Effect e = ArtsVisuals.make(level, STYLE).part(ORBS).owner(p).target(p)
            .at(p.position()).power(cast.mastery, cast.tier).born(now).duration(LIFE + 20)
            .points(state(new boolean[count])).live();
        RINGS.put(p.getUUID(), new Ring(level, e.id(), now, e.seed(), count));
        sound(level, p.position(), SoundEvents.SCULK_CATALYST_BLOOM, 1.2F, 0.55F);
        sound(level, p.position(), SoundEvents.BEACON_POWER_SELECT, 0.5F, 0.5F);
    }

    /** The orb layer's state packing: one Vec3 per orb - x is 1 while the orb stands, 0 once
     *  spent. */
    private static List<Vec3> state(boolean[] spent) {
        // One entry per orb, in index order, so the client can tell which orbs are spent.
        ArrayList<Vec3> out = new ArrayList<>(spent.length);
        for (boolean s : spent) out.add(new Vec3(s ? 0.0 : 1.0, 0.0, 0.0));
        return out;
    }

    /** Push the live flags into the look. */
    private static void refresh(Ring ring) {
        ArtsVisuals.Effect e = ArtsVisuals.current(ring.look);
        if (e != null) {
            // Only the points change; phase, origin, vector, birth and duration are copied from
            // the current look.
            ArtsVisuals.update(e.with(e.phase(), e.origin(), e.vector(), e.born(), e.duration(),
                state(ring.spent)), ring.level);
        }
    }

    private static void end(UUID owner, int fade) {
        Ring ring = RINGS.remove(owner);
        if (ring != null) ArtsVisuals.finish(ring.look, fade);
    }

    public static int free(ServerPlayer p) {
        Ring ring = RINGS.get(p.getUUID());
        return ring == null ? 0 : ring.free();
    }

    // ---- the wake ----------------------------------------------------------------------

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Ring ring = RINGS.get(p.getUUID());
        if (ring == null) return;
        Guard.run("Anti-Magic", p, () -> {
            long now = p.serverLevel().getGameTime();
            // Leaving the dimension, running out of life or running out of orbs ends the ring with
            // a 14-tick fade.
            if (!p.isAlive() || !AntiMagic.antiMage(p) || p.serverLevel() != ring.level
                || now - ring.born >= LIFE || ring.free() == 0) {
                end(p.getUUID(), 14);
                return;
            }
            Vec3 chest = chest(p);
            ArrayList<AntiMagic.Prey> prey = new ArrayList<>(AntiMagic.prey(p, chest, GUARD, false));
            if (prey.isEmpty()) return;
            // Nearest spells first, so when orbs run short they go to the closest threats.
            prey.sort(Comparator.comparingDouble(a -> a.at().distanceToSqr(chest)));
            boolean changed = false;
            for (AntiMagic.Prey bullet : prey) {
                String spell = bullet.shot() != null
                    ? bullet.shot().spell
                    : bullet.projectile() != null ? AuraAttack.of(bullet.projectile()).spell() : null;
                int need = cost(spell);
                // A spell costing more than the orbs still standing is passed over, and cheaper
                // ones further out still get a chance.
                if (need == 0 || need > ring.free()) continue;
                // the nearest standing orbs - since they spin, they must fly to the spell
                ArrayList<Integer> near = new ArrayList<>();
                for (int i = 0; i < ring.spent.length; i++) if (!ring.spent[i]) near.add(i);
                double t = now - ring.born;
                // Orbs are ranked by where they stand this tick, since orbit moves them with t.
                near.sort(Comparator.comparingDouble(i ->
                    chest.add(orbit(ring.seed, i, t)).distanceToSqr(bullet.at())));
                for (int k = 0; k < need; k++) {
                    // need is at most free(), so near holds at least need entries.
                    int i = near.get(k);
                    ring.spent[i] = true;
                    Vec3 from = chest.add(orbit(ring.seed, i, t));
                    ArtsVisuals.make(ring.level, STYLE).part(DART).owner(p).at(from)
                        .vector(bullet.at().subtract(from)).duration(10)
                        .seed(ring.seed * 31 + i).send();
                }
                AntiMagic.eat(p, AntiMagic.unmake(bullet), bullet.at());
                AntiMagic.counted(p, 1);
                ArtsVisuals.make(ring.level, 1401).part(1).owner(p).at(bullet.at()).radius(0.7)
                    .duration(16).seed(p.getRandom().nextInt()).send();
                sound(ring.level, bullet.at(), SoundEvents.GLASS_BREAK, 0.6F, 0.6F);
                changed = true;
                // Stops once the last orb is spent; the next tick then ends the ring.
                if (ring.free() == 0) break;
            }
            // The look is updated once per tick, however many spells were unmade.
            if (changed) refresh(ring);
        });
    }

    // ---- the throw -----------------------------------------------------------------------

    @SubscribeEvent
    public static void swung(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // A swingTime of -1 while swinging marks the tick the swing starts, so one swing throws
        // only one orb.
        if (!p.swinging || p.swingTime != -1) return;
        Ring ring = RINGS.get(p.getUUID());
        if (ring == null || ring.free() == 0 || !AntiMagic.antiMage(p)) return;
        Guard.run("Anti-Magic", p, () -> {
            // An enemy in the sights, or else a shield wall.
            LivingEntity living = ArtsTargets.aimed(p, THROW_MAX);
            if (living != null && !ArtsTargets.enemy(p, living)) living = null;
            ShieldTargets.Target wall = ShieldTargets.aimed(p, THROW_MAX);
            Vec3 eye = p.getEyePosition();
            if (wall != null && living != null) {
                // Nearer of the two holds the shot.
                double meat = living.getBoundingBox().getCenter().distanceTo(eye)
                    - living.getBbWidth() * 0.5;
                if (meat < wall.point().distanceTo(eye)) wall = null;
            }
            // When only a wall is in the sights, or the wall is nearer, the wall is the aim.
            if (wall != null) living = null;
            if (living == null && wall == null) return;
            Vec3 chest = chest(p);
            Vec3 aim = living != null ? living.getBoundingBox().getCenter() : wall.point();
            // Targets closer than THROW_MIN are not thrown at, and no orb is spent.
            if (aim.distanceTo(eye) < THROW_MIN) return;
            double t = p.serverLevel().getGameTime() - ring.born;
            // The standing orb nearest the aim point is the one thrown
            int best = -1;
            double bestd = Double.MAX_VALUE;
            for (int i = 0; i < ring.spent.length; i++) {
                if (ring.spent[i]) continue;
                double d = chest.add(orbit(ring.seed, i, t)).distanceToSqr(aim);
                if (d < bestd) { bestd = d; best = i; }
            }
            if (best < 0) return;
            ring.spent[best] = true;
            Vec3 from = chest.add(orbit(ring.seed, best, t));
            int form = AntiMagicForms.form(p);
            float damage = damage(form);
            // The orb homes on whichever of the enemy or the wall is the aim; the other is null.
            ArtsShots.shot(p, SPELL, STYLE, SHOT, from, aim.subtract(from).normalize().scale(SPEED))
                .radius(0.22).life(60).pierce(1)
                .homing(living, 0.18).homingWall(wall, 0.18).threat(damage)
                .fade(10)
                .onEnd((owner, shot, at, ending) -> {
                    // The break effect plays here only when the shot ends on a shield; creature
                    // hits play theirs in onHit.
                    if (ending != ArtsShots.Ending.SHIELD) return;
                    ArtsVisuals.make(shot.level, 1401).part(1).owner(shot.owner).at(at)
                        .radius(0.9).duration(16).seed(shot.level.random.nextInt()).send();
                    sound(shot.level, at, SoundEvents.GLASS_BREAK, 0.8F, 0.45F);
                })
                .onHit((owner, shot, thing, at) -> {
                    ArtsTargets.hit(owner, SPELL, thing, at, damage, ArtsDamage.VOID);
                    Component taken = AntiMagic.unmakeOne(owner, thing);
                    ArtsVisuals.make(owner.serverLevel(), 1401).part(1).owner(owner).at(at)
                        .radius(0.9).duration(16).seed(owner.getRandom().nextInt()).send();
                    sound(owner.serverLevel(), at, SoundEvents.GLASS_BREAK, 0.8F, 0.45F);
                    // Tell the thrower what was unmade.
                    if (taken != null) {
                        owner.displayClientMessage(taken.copy().withStyle(s -> s.withColor(0xE0283A)),
                            true);
                    }
                })
                .launch();
            sound(p.serverLevel(), from, SoundEvents.WARDEN_SONIC_CHARGE, 0.35F, 1.6F);
            refresh(ring);
            // Throwing the last orb ends the ring at once with an 8-tick fade.
            if (ring.free() == 0) end(p.getUUID(), 8);
        });
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float vol, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, vol, pitch);
    }

    private static void sound(ServerLevel level, Vec3 at, Holder<SoundEvent> sound, float vol, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, vol, pitch);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Rings hold ServerLevel references, so they are cleared when the server stops.
        RINGS.clear();
    }
}
