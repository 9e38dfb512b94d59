/*
 * Runs the dispel art. On release it picks a target (the aimed entity or the caster), sorts it as
 * friendly or hostile, and from tier 2 sweeps nearby allies or enemies as well. It then cleanses
 * harmful things from friends or strips beneficial ones from foes, and shows visuals, plays sounds
 * and sends notices. Each spell stripped from a foe is locked for that entity for LOCK_TICKS. The
 * locks live in a static UUID-keyed map that locked and require consult and that is cleared when
 * the server stops. Registered Dispellable extras and static debug counters are likewise shared
 * across all casts.
 */
package dev.arcana.magic.arts.dispel;

import dev.arcana.magic.arrows.ArrowEnchantments;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.lodestar.LodestarSeal;
import dev.arcana.magic.arts.soulchain.SoulChain;
import dev.arcana.magic.buffs.BuffSpells;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Subscribing to the event bus is what lets stopped run on server shutdown and empty LOCKS.
 */
@EventBusSubscriber(modid = "arcana")
public final class Dispel {
    public static final String SPELL = "arcana:dispel";
    public static final String FEATURE = "Dispel";

    /** Visual style id. */
    public static final int STYLE = 123;

    /** Visual parts. */
    public static final int UNRAVEL = 1;
    /**
     * show gives CLEANSE, used for friendly casts, a 26-tick duration and UNRAVEL, used for
     * hostile casts, 30 ticks; FIZZLE is only sent by fizzle.
     */
    public static final int CLEANSE = 2;
    public static final int FIZZLE = 3;

    /** Strand codes: what kind of thing was taken. */
    public static final int SPELL_STRAND = 0;
    /**
     * show passes these codes to the visual as the x coordinate of each point.
     */
    public static final int BUFF_STRAND = 1;
    public static final int POTION_STRAND = 2;

    /** Ticks a dispelled spell stays locked for its target. */
    public static final int LOCK_TICKS = 100;

    /**
     * Target.NONE is given because release does its own aiming and target choice.
     */
    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0, Dispel::release);

    /** Beneficial statuses that strip removes. */
    private static final Set<ArtsStatus.Kind> BLESSINGS = EnumSet.of(
            ArtsStatus.Kind.WARD_ALL, ArtsStatus.Kind.WARD_SPELL, ArtsStatus.Kind.WARD_PHYSICAL,
            ArtsStatus.Kind.ABSORB, ArtsStatus.Kind.THORNS, ArtsStatus.Kind.LIFESTEAL, ArtsStatus.Kind.DEATHLESS,
            ArtsStatus.Kind.IMMUNE, ArtsStatus.Kind.SPELL_IMMUNE, ArtsStatus.Kind.HASTE, ArtsStatus.Kind.POWER,
            ArtsStatus.Kind.TETHER, ArtsStatus.Kind.PURE, ArtsStatus.Kind.STEADFAST,
            ArtsStatus.Kind.REGEN, ArtsStatus.Kind.QUICKSHOT);
    /** Harmful statuses that cleanse removes. */
    private static final Set<ArtsStatus.Kind> CURSES = EnumSet.of(
            ArtsStatus.Kind.SILENCE, ArtsStatus.Kind.ROOT, ArtsStatus.Kind.STUN, ArtsStatus.Kind.FRAIL,
            ArtsStatus.Kind.MARK, ArtsStatus.Kind.NO_HEAL, ArtsStatus.Kind.NO_TELEPORT,
            ArtsStatus.Kind.CAST_LOCK);

    /** Per-target spell lockouts: spell id to the game time the lock ends. */
    private static final Map<UUID, Map<String, Long>> LOCKS = new HashMap<>();
    /** Strippables this file does not know about (see {@link Dispellable}). */
    private static final List<Dispellable> EXTRA = new ArrayList<>();

    /** One thing taken: its strand code, English name and display text. */
    public record Taken(int strand, String name, Component text) {
        /**
         * The English rendering becomes the name, and once uses it as the key for dropping
         * duplicates.
         */
        static Taken of(int strand, Component text) {
            return new Taken(strand, ArcanaText.english(text), text);
        }
    }

    /** Something other code layers onto a target that this art should be able to lift. */
    public interface Dispellable {
        /** Peel off and return whatever of {@code ceiling} or lower sits on {@code target}. */
        List<String> strip(ServerPlayer caster, LivingEntity target, MagicCatalog.Rank ceiling);
    }

    /** Register something {@link Dispel} should be able to lift. */
    public static void register(Dispellable extra) {
        // Null is refused at once. The same extra registered twice is consulted twice, but once
        // collapses any repeated names.
        EXTRA.add(Objects.requireNonNull(extra));
    }

    private Dispel() {}

    /** Aiming reach by tier. */
    public static double range(int tier) {
        // Tier 0 or any negative tier gives 16 blocks; tier 1 and up give 24.
        return tier >= 1 ? 24.0 : 16.0;
    }

    /** Radius swept around the target; zero below tier 2. */
    public static double splash(int tier) {
        // Only tier 2 and up sweep, with a 6-block radius; at zero release skips the sweep.
        return tier >= 2 ? 6.0 : 0.0;
    }

    /** The highest a tier may unmake. */
    public static MagicCatalog.Rank ceiling(int tier) {
        // Tier 2 and up cap at EMPEROR and tier 1 at KING; tier 0 and negative tiers cap at SAINT.
        return tier >= 2 ? MagicCatalog.Rank.EMPEROR : tier == 1 ? MagicCatalog.Rank.KING : MagicCatalog.Rank.SAINT;
    }

    /** Can this tier unravel this spell at all? GOD work always stays. */
    public static boolean dispellable(String id, int tier) {
        // A null id or one the catalog does not know is never dispellable.
        MagicCatalog.Spell spell = id == null ? null : MagicCatalog.INSTANCE.spell(id);
        // The ceiling test compares ordinals, so it depends on the declaration order of Rank. GOD
        // is excluded separately, whatever the tier.
        return spell != null && spell.rank() != MagicCatalog.Rank.GOD
                && spell.rank().ordinal() <= ceiling(tier).ordinal();
    }

    /* ----------------------------------------------------------------------
     * The art itself.
     * ---------------------------------------------------------------------- */

    private static void release(ServerPlayer p, ArtsCast cast) {
        int tier = cast.tier;
        LivingEntity aimed = ArtsTargets.aimed(p, range(tier));
        // The art falls back to the caster when nothing is aimed, the caster is aimed, the caster
        // is sneaking, or the aimed entity is out of sight.
        LivingEntity target = aimed == null || aimed == p || p.isShiftKeyDown() || !p.hasLineOfSight(aimed)
                ? p : aimed;
        // Self-casts are always friendly, so they always cleanse and never strip.
        boolean friendly = target == p || ArtsTargets.ally(p, target);
        // Neither an ally nor a hostile: the cast fizzles.
        if (!friendly && !hostile(p, target)) {
            fizzle(p, cast);
            MagicServer.notice(p, "ERROR", ArcanaText.tr("arcana.dispel.cannot_here", name(target)));
            return;
        }

        // The sweep, if any.
        List<LivingEntity> touched = new ArrayList<>();
        touched.add(target);
        // The target is added first and each swept entity is checked with contains, so the target
        // is handled once even when the sweep finds it again.
        if (splash(tier) > 0) {
            List<LivingEntity> near = friendly
                    ? ArtsTargets.allies(p, target.position(), splash(tier), true, 16)
                    : ArtsTargets.enemies(p, target.position(), splash(tier), 16);
            for (LivingEntity e : near) {
                if (!touched.contains(e)) {
                    touched.add(e);
                }
            }
        }

        Vec3 palm = palm(p, 1.0F);
        Vec3 center = chest(target);
        // lines grows by nesting each new line into the "more" key, giving one combined message
        // for the caster.
        Component lines = null;
        int total = 0;
        for (LivingEntity e : touched) {
            // Every touched entity gets the same operation as the main target, chosen once by
            // friendly.
            List<Taken> taken = friendly ? cleanse(p, e, tier) : strip(p, e, tier);
            total += taken.size();
            // The main target's strand starts at the palm; swept ones start at the main target.
            show(p, e, friendly ? CLEANSE : UNRAVEL, taken, cast, e == target ? palm : center);
            if (!taken.isEmpty()) {
                Component line = e == p ? ArcanaText.tr("arcana.dispel.line.you", names(taken))
                        : ArcanaText.tr("arcana.dispel.line.other", name(e), names(taken));
                lines = lines == null ? line : ArcanaText.tr("arcana.dispel.lines.more", lines, line);
            }
            // Another player is notified and synced only when something was actually taken from
            // them.
            if (!friendly && e instanceof ServerPlayer victim && !taken.isEmpty()) {
                MagicServer.notice(victim, "ERROR", ArcanaText.tr("arcana.dispel.dispelled_you",
                        ArcanaText.user(p.getGameProfile().getName()), names(taken)));
                MagicServer.INSTANCE.sync(victim, false);
            } else if (friendly && e != p && e instanceof ServerPlayer friend && !taken.isEmpty()) {
                MagicServer.notice(friend, "INFO", ArcanaText.tr("arcana.dispel.cleansed_you",
                        ArcanaText.user(p.getGameProfile().getName()), names(taken)));
                MagicServer.INSTANCE.sync(friend, false);
            }
        }

        if (friendly) {
            // These counters are only read by debug.
            cleansed++;
        } else {
            dispelled++;
        }
        strands += total;
        // last keeps the English form of the main target's name, even when nothing was taken.
        last = ArcanaText.english(name(target));
        if (total == 0) {
            MagicServer.notice(p, "INFO", friendly
                    ? ArcanaText.tr("arcana.dispel.nothing_to_cleanse")
                    : ArcanaText.tr("arcana.dispel.nothing_to_dispel", name(target)));
        } else {
            MagicServer.notice(p, "INFO", ArcanaText.tr(friendly ? "arcana.dispel.cleansed" : "arcana.dispel.dispelled", lines));
        }
        // The caster is synced on every non-fizzled cast, after all targets are handled.
        MagicServer.INSTANCE.sync(p, false);
    }

    private static boolean hostile(ServerPlayer p, LivingEntity e) {
        // && binds tighter than ||, so this reads: a declared enemy, or a non-player Mob that has
        // no party owner.
        return ArtsTargets.enemy(p, e) || e instanceof Mob && !(e instanceof Player)
                && PartyService.ownerId(e) == null;
    }

    /* ----------------------------------------------------------------------
     * Strip & cleanse.
     * ---------------------------------------------------------------------- */

    /** Everything legal that should fall off a hostile target, with its strand code. */
    public static List<Taken> strip(ServerPlayer caster, LivingEntity target, int tier) {
        // Order is passives, arrow enchantments, buffs, statuses, potion effects, then extras.
        // Because once keeps the first entry per name, that order decides which strand code a
        // repeated name shows.
        List<Taken> taken = new ArrayList<>();
        Component by = ArcanaText.user(caster.getGameProfile().getName());
        // A player's passives and arrow enchantments.
        if (target instanceof ServerPlayer victim) {
            MagicProfile profile = MagicServer.INSTANCE.profile(victim);
            // A copy is iterated because ending a passive can change the profile's list during the
            // loop.
            for (String id : List.copyOf(profile.passives)) {
                if (!dispellable(id, tier)) {
                    continue;
                }
                MagicServer.INSTANCE.endPassiveWith(victim, id, false,
                        ArcanaText.tr("arcana.dispel.ended_by", name(id), by));
                // Each stripped passive is locked so the victim cannot turn it straight back on.
                lock(victim, id);
                taken.add(Taken.of(SPELL_STRAND, name(id)));
            }
            // If toggling the enchantment off fails, drop it from the profile directly.
            for (String id : List.copyOf(profile.arrowEnchantments)) {
                if (!dispellable(id, tier)) {
                    continue;
                }
                try {
                    ArrowEnchantments.toggle(victim, id);
                } catch (IllegalStateException cannot) {
                    profile.arrowEnchantments.remove(id);
                    profile.save(victim);
                }
                // The lock is set whichever path removed the enchantment.
                lock(victim, id);
                taken.add(Taken.of(SPELL_STRAND, name(id)));
            }
        }
        // Buffs on the target.
        for (String id : BuffSpells.dispel(target, spell -> dispellable(spell, tier))) {
            lock(target, id);
            taken.add(Taken.of(BUFF_STRAND, name(id)));
        }
        // Beneficial statuses.
        for (ArtsStatus.Status status : List.copyOf(ArtsStatus.of(target))) {
            // Only blessings are taken, and only when their source spell passes the same rank
            // check as spells.
            if (care(status) && dispellable(status.spell, tier)) {
                ArtsStatus.remove(target, status.kind, status.spell);
                taken.add(Taken.of(BUFF_STRAND, name(status.spell)));
            }
        }
        // From tier 1: finite beneficial potion effects not from this mod.
        if (tier >= 1) {
            // From tier 1, effects qualify only if beneficial, not infinite, and not from the
            // "arcana" namespace. An effect with no registry key counts as foreign and is removed.
            for (MobEffectInstance effect : List.copyOf(target.getActiveEffects())) {
                Holder<MobEffect> holder = effect.getEffect();
                if (holder.value().getCategory() != MobEffectCategory.BENEFICIAL || effect.isInfiniteDuration()) {
                    continue;
                }
                if (holder.unwrapKey().map(k -> k.location().getNamespace().equals("arcana")).orElse(false)) {
                    continue;
                }
                target.removeEffect(holder);
                taken.add(Taken.of(POTION_STRAND, holder.value().getDisplayName()));
            }
        }
        // Whatever registered extras strip.
        for (Dispellable extra : EXTRA) {
            // Extras receive the rank ceiling instead of the tier and return names rather than
            // ids. So they are not locked here, and extraName resolves their text.
            for (String name : extra.strip(caster, target, ceiling(tier))) {
                taken.add(new Taken(SPELL_STRAND, name, extraName(name)));
            }
        }
        // Several sources can yield the same name, so duplicates are dropped before reporting.
        return once(taken);
    }

    /** Lifts harmful effects, fire, frost, curses, lodestar seals and soul chains. */
    public static List<Taken> cleanse(ServerPlayer caster, LivingEntity target, int tier) {
        List<Taken> taken = new ArrayList<>();
        // Harmful potion effects are removed regardless of tier, namespace or infinite duration.
        for (MobEffectInstance effect : List.copyOf(target.getActiveEffects())) {
            Holder<MobEffect> holder = effect.getEffect();
            if (holder.value().getCategory() != MobEffectCategory.HARMFUL) {
                continue;
            }
            target.removeEffect(holder);
            taken.add(Taken.of(POTION_STRAND, holder.value().getDisplayName()));
        }
        // Fire and frost are only reported when present, so an unaffected target adds nothing.
        if (target.getRemainingFireTicks() > 0) {
            target.clearFire();
            taken.add(Taken.of(POTION_STRAND, ArcanaText.tr("arcana.dispel.taken.fire")));
        }
        if (target.getTicksFrozen() > 0) {
            target.setTicksFrozen(0);
            taken.add(Taken.of(POTION_STRAND, ArcanaText.tr("arcana.dispel.taken.frost")));
        }
        for (ArtsStatus.Status status : List.copyOf(ArtsStatus.of(target))) {
            // Curses, unlike potions, are still gated by the tier's rank ceiling.
            if (curse(status) && dispellable(status.spell, tier)) {
                ArtsStatus.remove(target, status.kind, status.spell);
                taken.add(Taken.of(BUFF_STRAND, name(status.spell)));
            }
        }
        // Lodestar seals are only checked on players; a positive count means at least one was
        // lifted.
        if (target instanceof ServerPlayer bearer && LodestarSeal.cleanse(bearer) > 0) {
            taken.add(Taken.of(SPELL_STRAND, name("arcana:lodestar_seal")));
        }
        if (SoulChain.cleanse(target) > 0) {
            taken.add(Taken.of(SPELL_STRAND, name("arcana:soul_chain")));
        }
        return once(taken);
    }

    private static boolean care(ArtsStatus.Status s) {
        // A COST status with a negative value counts as a blessing, a positive one as a curse (see
        // curse), and zero as neither.
        return BLESSINGS.contains(s.kind) || s.kind == ArtsStatus.Kind.COST && s.value < 0;
    }

    private static boolean curse(ArtsStatus.Status s) {
        return CURSES.contains(s.kind) || s.kind == ArtsStatus.Kind.COST && s.value > 0;
    }

    /**
     * The first Taken seen for each name is kept. For example, a spell removed as a passive and
     * again as a status reports once, with SPELL_STRAND.
     */
    private static List<Taken> once(List<Taken> all) {
        Set<String> seen = new HashSet<>();
        List<Taken> out = new ArrayList<>();
        for (Taken t : all) {
            if (seen.add(t.name)) {
                out.add(t);
            }
        }
        return out;
    }

    /* ----------------------------------------------------------------------
     * Spell locks set on dispelled spells.
     * ---------------------------------------------------------------------- */

    /** Bind a target from casting {@code spell} for the set time. */
    static void lock(LivingEntity target, String spell) {
        // The lock ends at overworld game time plus 100 ticks. Locking the same spell again
        // overwrites the end time instead of adding to it.
        LOCKS.computeIfAbsent(target.getUUID(), id -> new HashMap<>()).put(spell, now(target) + LOCK_TICKS);
    }

    /** Ticks left on {@code spell} for {@code e}; sweeps a lapsed bind away. */
    public static long left(Entity e, String spell) {
        // Expired locks are not swept on a timer; they are removed lazily here when queried.
        Map<String, Long> spells = LOCKS.get(e.getUUID());
        if (spells == null) {
            return 0L;
        }
        Long until = spells.get(spell);
        if (until == null) {
            return 0L;
        }
        long left = until - now(e);
        // For example, a lock set at time 1000 ends at 1100. At 1040 this returns 60; at 1100 or
        // later the entry is removed and 0 is returned.
        if (left > 0L) {
            return left;
        }
        spells.remove(spell);
        if (spells.isEmpty()) {
            // The per-entity map is dropped once empty, so LOCKS.isEmpty in locked can
            // short-circuit.
            LOCKS.remove(e.getUUID());
        }
        return 0L;
    }

    /** Whether {@code e} may not cast {@code spell} just now. */
    public static boolean locked(Entity e, String spell) {
        // A null spell is never locked, and with no locks at all the lookup is skipped.
        return spell != null && !LOCKS.isEmpty() && left(e, spell) > 0L;
    }

    /** Refuse {@code spell} if {@code p} is still locked from it. */
    public static void require(ServerPlayer p, String spell) {
        if (!locked(p, spell)) {
            return;
        }
        // Ticks are rounded up to whole seconds: 21 ticks gives (21+19)/20 = 2, and 20 ticks gives
        // 1.
        long sec = (left(p, spell) + 19) / 20;
        // The refusal is thrown, so callers must expect it instead of a return value.
        throw Refusal.of("arcana.dispel.refusal.locked", name(spell), ArcanaText.num(sec));
    }

    private static long now(Entity e) {
        // With no server, time is 0, so a lock ends at tick 100 and reads of left use the same
        // base.
        return e.getServer() == null ? 0 : e.getServer().overworld().getGameTime();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The static map outlives a single server, so clearing here keeps locks from carrying into
        // a later server in the same process.
        LOCKS.clear();
    }

    /* ----------------------------------------------------------------------
     * Presentation.
     * ---------------------------------------------------------------------- */

    private static void show(ServerPlayer p, LivingEntity e, int part, List<Taken> taken, ArtsCast cast, Vec3 from) {
        ServerLevel level = p.serverLevel();
        Vec3 at = chest(e);
        List<Vec3> points = new ArrayList<>();
        for (Taken t : taken) {
            // At most 12 strand codes are sent; further taken items still count toward totals and
            // messages.
            if (points.size() < 12) {
                points.add(new Vec3(t.strand, 0, 0));
            }
        }
        // The vector points from the entity's chest back to the strand's origin. Radius is at
        // least 0.7 and the seed mixes the UUID hash with game time.
        ArtsVisuals.make(level, STYLE).part(part).owner(p).target(e).at(at).vector(from.subtract(at))
                .radius(Math.max(0.7, e.getBbWidth() * 0.9)).power(cast.mastery, cast.tier)
                .duration(part == CLEANSE ? 26 : 30).seed(e.getUUID().hashCode() ^ (int) level.getGameTime())
                .points(points).send();
        // The last sound in each branch plays only when something was removed, so an empty cast
        // sounds different.
        if (part == UNRAVEL) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 0.9F, 0.6F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.8F, 0.55F);
            if (!taken.isEmpty()) {
                level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.55F, 1.7F);
            }
        } else {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.35F);
            if (!taken.isEmpty()) {
                level.playSound(null, at.x, at.y, at.z, SoundEvents.BREWING_STAND_BREW, SoundSource.PLAYERS, 0.45F, 1.6F);
            }
        }
    }

    private static void fizzle(ServerPlayer p, ArtsCast cast) {
        // Fizzles are counted for debug before the effect is sent.
        fizzled++;
        ArtsVisuals.make(p.serverLevel(), STYLE).part(FIZZLE).owner(p).target(p).at(p.position())
                .power(cast.mastery, cast.tier).duration(16).seed(cast.seed()).send();
        p.level().playSound(null, p.getX(), p.getY() + 1, p.getZ(), SoundEvents.FIRE_EXTINGUISH,
                SoundSource.PLAYERS, 0.4F, 1.7F);
    }

    private static Vec3 chest(LivingEntity e) {
        // The chest is taken as 60% of bounding-box height above the entity's feet.
        return e.position().add(0, e.getBbHeight() * 0.6, 0);
    }

    public static Vec3 palm(LivingEntity owner, float partial) {
        Vec3 look = owner.getViewVector(partial);
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross product near zero, so the x axis is used as
        // "right" to avoid normalizing a zero vector.
        right = right.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : right.normalize();
        // The palm sits 0.55 along the look, 0.32 to the right and 0.3 below the eyes.
        return owner.getEyePosition(partial).add(look.scale(0.55)).add(right.scale(0.32)).add(0, -0.3, 0);
    }
    private static Component name(String id) {
        MagicCatalog.Spell spell = id == null ? null : MagicCatalog.INSTANCE.spell(id);
        // Unknown ids show as literal text; a null id shows as the text "null".
        return spell == null ? Component.literal(String.valueOf(id)) : ArcanaText.spell(spell);
    }

    private static Component name(LivingEntity e) {
        // Players are shown by profile name, other entities by display name.
        return e instanceof Player player ? ArcanaText.user(player.getGameProfile().getName()) : e.getDisplayName();
    }

    /** The catalog spell named {@code name}, else the name as literal text. */
    private static Component extraName(String name) {
        // This is a linear search by spell name, and the first matching catalog entry wins.
        for (MagicCatalog.Spell spell : MagicCatalog.INSTANCE.data().spells()) {
            if (Objects.equals(spell.name(), name)) {
                return ArcanaText.spell(spell);
            }
        }
        return Component.literal(name);
    }

    static Component names(List<Taken> taken) {
        // Names follow taken order, which after once is first-seen order.
        return ArcanaText.list(taken.stream().map(Taken::text).toList());
    }

    /* ----------------------------------------------------------------------
     * Debug.
     * ---------------------------------------------------------------------- */

    private static int dispelled;
    private static int cleansed;
    private static int fizzled;
    private static int strands;
    private static String last = "";

    /**
     * The player argument is unused; range(0) reports the base reach of 16.
     */
    public static Map<String, Object> debug(ServerPlayer p) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("dispelled", dispelled);
        out.put("cleansed", cleansed);
        out.put("fizzled", fizzled);
        out.put("strands", strands);
        out.put("last", last);
        out.put("locks", LOCKS.size());
        out.put("range", range(0));
        return out;
    }

}
