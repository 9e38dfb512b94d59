package dev.arcana.magic.arts.counter;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.unique.PastCasting;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.mobspells.MobSpellGoal;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.text.ArcanaText;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Counterspell (style 116): an active, self-cast art that breaks enemy
 * chants in reach.
 *
 * <p>Players channelling or preparing a catalog spell and mobs charging a
 * spell goal are candidates. Below tier 2 only the nearest counterable
 * chant is broken, at tier 2 every one in reach; from tier 1 on the
 * countered player also loses mana. The strongest borrowable spell among
 * the broken ones is then turned back through Past Casting, the caster
 * paying a share of its price.
 *
 * <p>Each tier has a rank ceiling; chants above it, GOD spells and
 * uncatalogued spells cannot be broken, and the release fizzles.
 */
public final class Counterspell {
    public static final String SPELL = "arcana:counterspell";
    public static final String FEATURE = "Counterspell";
    public static final int STYLE = 116;

    /** Break: the chant and its wielder are parted. */
    public static final int BREAK = 1;
    /** Fizzle: the release itself finds nothing to act on. */
    public static final int FIZZLE = 2;

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0.0, Counterspell::release);

    // debug readouts
    private static int countered;
    private static int turned;
    private static int fizzled;
    private static String last = "";

    /** One chant caught in the break's reach. */
    private record Chant(LivingEntity caster, String spell, int tier, int xp, double distance,
                         Runnable breaker) {}

    private Counterspell() {}

    /** Reach in blocks: 36 at tier 2, 24 at tier 1, otherwise 12 plus
     *  0.4 per mastery rank (at most +4). */
    public static double range(int mastery, int tier) {
        // Example: mastery 5 at the base tier gives 12 + 2.0 = 14 blocks; mastery above 10 adds
        // nothing more, and a negative one counts as 0.
        return tier >= 2 ? 36 : tier == 1 ? 24 : 12 + 0.4 * Math.clamp(mastery, 0, 10);
    }

    /** The caster's share of the turned spell's price: a third from
     *  tier 1 on, a half at the base tier. */
    public static double share(int tier) {
        return tier >= 1 ? 1.0 / 3.0 : 0.5;
    }

    /** The strongest rank each tier can break: base SAINT, tier 1 KING,
     *  tier 2 EMPEROR; GOD is beyond every tier. */
    public static MagicCatalog.Rank ceiling(int tier) {
        return tier >= 2 ? MagicCatalog.Rank.EMPEROR
                : tier == 1 ? MagicCatalog.Rank.KING : MagicCatalog.Rank.SAINT;
    }

    /** Cooldown after a release, shortened by mastery. */
    public static int cooldown(int mastery) {
        // Example: mastery 10 gives 2400 - 600 = 1800; mastery is clamped to 0..10, so the value
        // stays between 1800 and 2400.
        return 2400 - 60 * Math.clamp(mastery, 0, 10);
    }

    private static void release(ServerPlayer p, ArtsCast cast) {
        // Any running cooldown is cleared first so the fresh one below always starts from the full
        // mastery-based length.
        ManaPool.clearCooldown(p, SPELL);
        ManaPool.cooldown(p, SPELL, cooldown(cast.mastery));

        // Candidates arrive sorted nearest first, which is why get(0) further down picks the
        // nearest chant.
        var all = chants(p, range(cast.mastery, cast.tier));
        // only chants within this tier's catalog ceiling can be broken at
        // all; a GOD chant (or anything above the ceiling) fizzles
        var within = all.stream().filter(c -> counterable(c.spell, cast.tier)).toList();
        if (within.isEmpty()) {
            fizzle(p, cast);
            // The two notices tell apart an empty reach from chants that were all too strong for
            // this tier.
            MagicServer.notice(p, "INFO", ArcanaText.tr(all.isEmpty()
                    ? "arcana.counterspell.nothing_in_reach" : "arcana.counterspell.beyond"));
            return;
        }

        // Below tier 2 only the nearest breakable chant is broken; at tier 2 every one in reach
        // is.
        var broken = cast.tier >= 2 ? within : List.of(within.get(0));
        Chant turn = null;
        for (var c : broken) {
            // The chant is broken before the notice and the drain, so a victim is only told once
            // the chant is already gone.
            c.breaker.run();
            countered++;
            show(p, c, cast);
            if (c.caster instanceof ServerPlayer victim) {
                MagicServer.notice(victim, "ERROR",
                        ArcanaText.tr("arcana.counterspell.countered_you", name(c.spell), p.getName()));
                // from tier 1 on the countered player also loses mana
                if (cast.tier >= 1) drain(victim, c);
            }
            // Only borrowable spells compete; the first one found stays unless a later one is
            // strictly stronger, so ties keep the nearer chant.
            if (PastCasting.borrowable(c.spell) && (turn == null || stronger(c, turn))) turn = c;
        }
        // broken is never empty here, because within was checked above, so get(0) below always
        // exists.
        if (turn == null) {
            // nothing broken can be borrowed, so nothing is turned back
            MagicServer.notice(p, "INFO", ArcanaText.tr(
                    "arcana.counterspell.unturnable", name(broken.get(0).spell)));
            return;
        }
        turn(p, turn, cast.tier);
    }

    /** Every living enemy within reach that is currently channelling:
     *  players channelling or preparing a catalog spell, and mobs whose
     *  spell goal is charging. Sorted nearest first. */
    private static List<Chant> chants(ServerPlayer p, double range) {
        var out = new java.util.ArrayList<Chant>();
        var level = p.serverLevel();
        for (var other : level.players()) {
            // Distances are compared squared to avoid a square root per player.
            if (other == p || !other.isAlive() || other.distanceToSqr(p) > range * range
                    || !ArtsTargets.enemy(p, other)) continue;
            String id = MagicServer.INSTANCE.channelOf(other);
            // An active channel takes precedence; only a player with no channel is checked for a
            // prepared ability.
            boolean chanting = !id.isEmpty();
            if (!chanting) id = spellOf(AbilityManager.INSTANCE.preparingAbility(other.getUUID()));
            if (id.isEmpty()) continue;
            // The victim's mastery of the spell travels with the chant so that a turned cast can
            // reuse it.
            int xp = MagicServer.INSTANCE.profile(other).mastery.getOrDefault(id, 0);
            // The breaker is chosen here so the release does not have to know whether it is
            // cancelling a channel or a prepared ability.
            out.add(new Chant(other, id, SpellEvolution.tier(other, id), xp, other.distanceTo(p),
                    chanting
                            ? () -> MagicServer.INSTANCE.cancelChannel(other,
                                    ArcanaText.tr("arcana.counterspell.cancel.incantation"))
                            : () -> AbilityManager.INSTANCE.cancel(other,
                                    ArcanaText.tr("arcana.counterspell.cancel.spell"))));
        }
        // The box query only narrows the search to a cube; the predicate then trims it to the true
        // sphere of reach.
        for (var mob : level.getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
                p.getBoundingBox().inflate(range),
                m -> m.isAlive() && m.distanceToSqr(p) <= range * range && ArtsTargets.enemy(p, m))) {
            for (var wrapped : mob.goalSelector.getAvailableGoals()) {
                if (!(wrapped.getGoal() instanceof MobSpellGoal goal)) continue;
                var spell = goal.charging();
                // Goals that are not charging, or that charge an uncatalogued spell, yield no
                // chant.
                if (spell == null || spell.catalog == null || spell.catalog.isEmpty()) continue;
                // Mob chants carry tier 0 and no mastery, so a spell turned from a mob is priced
                // and cast at the base tier.
                out.add(new Chant(mob, spell.catalog, 0, 0, mob.distanceTo(p), goal::counter));
            }
        }
        // Players and mobs are merged first and then ordered by distance as a single list.
        out.sort(java.util.Comparator.comparingDouble(Chant::distance));
        return out;
    }

    /** The catalog spell behind an ability id ("" = not a catalog spell). */
    private static String spellOf(String ability) {
        // Null and empty ability ids both map to "", which callers read as "not a catalog spell".
        if (ability == null || ability.isEmpty()) return "";
        for (var s : MagicCatalog.INSTANCE.data().spells())
            if (ability.equals(s.ability())) return s.id();
        return "";
    }

    /** Breakable at this tier: a catalogued spell up to the tier's rank
     *  ceiling. Uncatalogued chants fail closed; GOD is beyond every tier. */
    private static boolean counterable(String id, int tier) {
        var spell = MagicCatalog.INSTANCE.spell(id);
        // This relies on Rank ordinals rising with strength: a spell counts when its rank's
        // ordinal is at most the ceiling's, and GOD is excluded outright.
        return spell != null && spell.rank() != MagicCatalog.Rank.GOD
                && spell.rank().ordinal() <= ceiling(tier).ordinal();
    }

    /** The more dangerous of two borrowable chants: higher rank, then
     *  the higher price. */
    private static boolean stronger(Chant a, Chant b) {
        var x = MagicCatalog.INSTANCE.spell(a.spell);
        var y = MagicCatalog.INSTANCE.spell(b.spell);
        // Both spells passed the borrowable check, so catalog lookups are assumed to succeed here.
        if (x.rank() != y.rank()) return x.rank().ordinal() > y.rank().ordinal();
        return PastCasting.price(a.spell, a.tier) > PastCasting.price(b.spell, b.tier);
    }

    /** Takes the countered spell's price from the victim's mana, at most
     *  what they currently have. */
    private static void drain(ServerPlayer victim, Chant c) {
        // The drain is capped by the victim's current mana, so mana never goes below zero; at zero
        // mana nothing happens and no notice is sent.
        double price = Math.min(ManaPool.refresh(victim), PastCasting.price(c.spell, c.tier));
        if (price <= 0) return;
        ManaPool.set(victim, ManaPool.refresh(victim) - price);
        MagicServer.notice(victim, "ERROR", ArcanaText.tr(
                "arcana.counterspell.drained", ArcanaText.num((long) Math.ceil(price))));
        MagicServer.INSTANCE.sync(victim, false);
    }

    /** Casts the broken spell back through Past Casting; the caster pays
     *  the tier's share of its price up front and is refunded if the cast
     *  is refused. */
    private static void turn(ServerPlayer p, Chant c, int tier) {
        var name = name(c.spell);
        // Example: a price of 90 costs 30 from tier 1 on, and 45 at the base tier.
        double price = PastCasting.price(c.spell, c.tier) * share(tier);
        // The mana is paid before the cast; if it cannot be paid, nothing is turned and the
        // counters stay unchanged.
        if (!ManaPool.spend(p, price)) {
            MagicServer.notice(p, "ERROR", ArcanaText.tr("arcana.counterspell.turn_unpaid", name));
            return;
        }
        try {
            // aimed at a point eight blocks along the caster's view
            PastCasting.begin(p, c.spell, c.xp, c.tier, null, null, null,
                    p.getEyePosition().add(p.getLookAngle().scale(8)),
                    PastCasting.Aim.POINT, share(tier));
        } catch (IllegalStateException | IllegalArgumentException refused) {
            // Refusals from Past Casting surface as these exceptions; the share already paid is
            // handed back before the notice.
            ManaPool.restore(p, price);
            MagicServer.notice(p, "ERROR",
                    ArcanaText.tr("arcana.counterspell.turn_refused", name, ArcanaText.of(refused)));
            return;
        }
        turned++;
        last = c.spell;
        MagicServer.notice(p, "INFO", ArcanaText.tr("arcana.counterspell.turned", name));
        MagicServer.INSTANCE.sync(p, false);
    }

    /** The break visual at the chant caster's chest, aimed toward the
     *  counterspell caster, with its sounds. */
    private static void show(ServerPlayer p, Chant c, ArtsCast cast) {
        var level = p.serverLevel();
        // 0.6 of the bounding-box height puts the effect at chest level, whatever the entity's
        // size.
        var chest = c.caster.position().add(0, c.caster.getBbHeight() * 0.6, 0);
        var toward = p.getEyePosition().add(0, -0.4, 0).subtract(chest);
        ArtsVisuals.make(level, STYLE).part(BREAK)
                .owner(p).target(c.caster).at(chest).vector(toward)
                .radius(Math.max(0.8, c.caster.getBbWidth() * 0.9))
                .power(cast.mastery, cast.tier).duration(28)
                .seed(c.caster.getUUID().hashCode() ^ (int) level.getGameTime())
                .send();
        level.playSound(null, chest.x, chest.y, chest.z, SoundEvents.GLASS_BREAK,
                SoundSource.PLAYERS, 1.0f, 0.8f);
        level.playSound(null, chest.x, chest.y, chest.z, SoundEvents.AMETHYST_BLOCK_BREAK,
                SoundSource.PLAYERS, 1.0f, 0.7f);
        level.playSound(null, p.getX(), p.getY() + 1.0, p.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.PLAYERS, 0.8f, 1.5f);
    }

    /** Nothing breakable in reach: a fizzle at the caster's own feet. */
    private static void fizzle(ServerPlayer p, ArtsCast cast) {
        fizzled++;
        ArtsVisuals.make(p.serverLevel(), STYLE).part(FIZZLE)
                .owner(p).target(p).at(p.position())
                .power(cast.mastery, cast.tier).duration(18)
                .seed(cast.seed())
                .send();

        p.level().playSound(null, p.getX(), p.getY() + 1.0, p.getZ(),
                SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.45f, 1.6f);
    }

    /** Localised spell name. */
    private static net.minecraft.network.chat.Component name(String id) {
        return ArcanaText.spell(id);
    }

    /** Counters and base reach for debugging. */
    public static Map<String, Object> debug(ServerPlayer p) {
        var out = new java.util.LinkedHashMap<String, Object>();
        out.put("countered", countered);
        out.put("turned", turned);
        out.put("fizzled", fizzled);
        out.put("last", last);
        // Reach at mastery 0 and base tier is always 12, whoever the player is.
        out.put("range", range(0, 0)); // base reach
        return out;
    }

    /** The casting hand: in front of the eyes along the view, a little to
     *  the right and below. */
    public static net.minecraft.world.phys.Vec3 palm(net.minecraft.world.entity.LivingEntity owner,
                                                     float partial) {
        var look = owner.getViewVector(partial);
        var right = look.cross(new net.minecraft.world.phys.Vec3(0, 1, 0));
        // When looking straight up or down the cross product is near zero, so a fixed x axis
        // stands in to keep normalize from dividing by zero.
        right = right.lengthSqr() < 1.0E-6
                ? new net.minecraft.world.phys.Vec3(1, 0, 0) : right.normalize();
        return owner.getEyePosition(partial).add(look.scale(0.55))
                .add(right.scale(0.32)).add(0, -0.3, 0);
    }
}
