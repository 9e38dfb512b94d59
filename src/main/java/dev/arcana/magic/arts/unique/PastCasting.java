package dev.arcana.magic.arts.unique;

import dev.arcana.ability.data.AbilityCatalog;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.animation.api.RootMotionMode;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.combo.ComboRecipe;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.mixin.PastSelfPlacementAccess;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * **past casting** — a spell cast from a past self's body.
 *
 * Every spell runs through the normal server pipeline under its own {@link ComboContext} invocation. While
 * the cast is being worked on, the caster is temporarily placed at the past self's body, facing the cast's
 * target, and put back afterwards.
 */
@EventBusSubscriber(modid = "arcana")
public final class PastCasting {

    /** Feature name reported to {@link Guard}. */
    public static final String FEATURE = "The One I Was (past casting)";

    /** Ticks a cast may run past its release tick before it is cut off. */
    static final int LIMIT = 20 * 60;

    /** A past self that may be leaving; a departing body ends its casts. */
    public interface Body {
        boolean departing();
    }

    /** Pays the cost of a past cast. */
    public interface Payer {
        boolean pay(double p0);
    }

    /** Spells that act through the caster's own body and so cannot be cast from a past self. */
    public static final Set<String> BODY_BOUND = Set.of(
            "arcana:comet_dive", "arcana:blink_rend", "arcana:telekinesis", "arcana:butterfly_aegis",
            "arcana:borrowed_fuse", "arcana:quarry_blade", "arcana:alchemic_breath",
            "arcana:challengers_brand", "arcana:air_dash", "arcana:magicule_charge");

    /** Spells without an art entry that are aimed at the target's feet rather than its chest. */
    static final Set<String> GROUND = Set.of(
            "arcana:fire_pillar", "arcana:earth_spike", "arcana:giant_meteor", "arcana:radiation_circle",
            "arcana:decay_floor", "arcana:earth_prison", "arcana:block_blow", "arcana:protection_shield",
            "arcana:lift_ground", "arcana:tsunami_march", "arcana:razor_atmosphere");

    public static boolean castable(String spell) {
        MagicCatalog.Spell row = MagicCatalog.INSTANCE.spell(spell);
        // Only active spells whose ability has no root motion can be cast from a past self, since
        // root motion would move the owner's real body.
        if (row == null || row.kind() != MagicCatalog.Kind.ACTIVE || BODY_BOUND.contains(spell)) return false;
        AbilityCatalog.Loaded ability = AbilityCatalog.INSTANCE.get(row.ability());
        return ability != null && ability.definition().rootMotionMode() == RootMotionMode.NONE;
    }

    public static boolean borrowable(String spell) {
        MagicCatalog.Spell row = MagicCatalog.INSTANCE.spell(spell);
        return row != null && row.kind() == MagicCatalog.Kind.ACTIVE
                && AbilityCatalog.INSTANCE.get(row.ability()) != null;
    }

    /** Where a cast is aimed, by target kind. Entity targets want the chest, surface and point targets the feet. */
    public static Aim aimFor(String spell) {
        Art art = ArtsSpells.art(spell);
        // Surface and point arts are aimed at the feet; other arts at the chest. GROUND is
        // consulted only for spells without an art.
        if (art != null) return art.target() == Art.Target.SURFACE || art.target() == Art.Target.POINT ? Aim.FEET : Aim.CHEST;
        return GROUND.contains(spell) ? Aim.FEET : Aim.CHEST;
    }

    public enum Aim { CHEST, FEET, POINT }

    /** Mana cost of the spell at this tier, evolution included. Zero for an unknown spell. */
    public static double price(String spell, int tier) {
        MagicCatalog.Spell row = MagicCatalog.INSTANCE.spell(spell);
        // The result is rounded up, so a cost of 10 with a 1.25 multiplier gives 13.
        return row == null ? 0 : Math.ceil(row.manaCost() * SpellEvolution.upgrade(row, tier).mana());
    }

    /** The ability's cooldown in ticks, at least 10; 20 when the spell or its ability is unknown. */
    public static int cooldown(String spell) {
        MagicCatalog.Spell row = MagicCatalog.INSTANCE.spell(spell);
        AbilityCatalog.Loaded ability = row == null ? null : AbilityCatalog.INSTANCE.get(row.ability());
        // Cooldowns shorter than 10 ticks are raised to 10.
        return ability == null ? 20 : Math.max(10, ability.definition().cooldownTicks());
    }

    // ---------------------------------------------------------------- the cast

    /** One spell being cast from a past self, or from the owner when there is no body. */
    public static final class Cast {

        final ComboContext.Invocation invocation;
        final ServerPlayer owner;
        final String spell;
        final int xp;
        final int tier;
        /** The past self the spell is cast from; null to cast from the owner. */
        @Nullable
        final LivingEntity body;
        /** Pays the spell's cost, if set. */
        @Nullable
        final Payer payer;
        final long born;

        /** Followed while it is alive; otherwise {@link #aimPoint} is used. */
        @Nullable
        Entity aimAt;
        Vec3 aimPoint;
        Aim aim;
        boolean done;
        /** Why this cast was cancelled; empty if it was not. */
        String failure = "";

        Vec3 at;
        float yaw;
        float pitch;

        Cast(ComboContext.Invocation invocation, ServerPlayer owner, String spell, int xp, int tier, @Nullable LivingEntity body,
             @Nullable Payer payer, @Nullable Entity aimAt, Vec3 aimPoint, Aim aim) {
            this.invocation = invocation;
            this.owner = owner;
            this.spell = spell;
            this.xp = xp;
            this.tier = tier;
            this.body = body;
            this.payer = payer;
            this.aimAt = aimAt;
            this.aimPoint = aimPoint;
            this.aim = aim;
            this.born = owner.serverLevel().getGameTime();
            if (body != null) {
                at = body.position();
                yaw = body.getYRot();
                pitch = body.getXRot();
            } else {
                at = owner.position();
                yaw = owner.getYRot();
                pitch = owner.getXRot();
            }
        }

        public String spell() { return spell; }
        public int chant() { return invocation.step().castTicks(); }
        public int tier() { return tier; }
        public boolean done() { return done; }
        /** Why this cast was cancelled; empty if it was not. */
        public String failure() { return failure; }
    }

    /** Running casts by invocation id. */
    private static final Map<UUID, Cast> BY_INVOCATION = new HashMap<>();
    private static final List<Cast> CASTS = new ArrayList<>();
    /** The cast being previewed while its chant length is worked out. */
    private static final ThreadLocal<Cast> PREVIEW = new ThreadLocal<>();

    private PastCasting() {}

    /** Whether the invocation is a cast from a past self's body. */
    public static boolean hidden(@Nullable ComboContext.Invocation invocation) {
        // The empty check skips the lookup in the common case where nothing is being cast.
        if (invocation == null || BY_INVOCATION.isEmpty()) return false;
        Cast c = BY_INVOCATION.get(invocation.id());
        return c != null && c.body != null;
    }

    /** Whether the current invocation is a cast from a past self's body. */
    public static boolean hidden() {
        return hidden(ComboContext.current());
    }

    /**
     * Starts casting {@code spell} for {@code owner} from {@code body}. Throws a {@link Refusal} when the
     * spell is unknown or the cast is refused.
     */
    public static Cast begin(ServerPlayer owner, String spell, int xp, int tier,
                             @Nullable LivingEntity body, @Nullable Payer payer,
                             @Nullable Entity aimAt, Vec3 aimPoint, Aim aim) {
        return begin(owner, spell, xp, tier, body, payer, aimAt, aimPoint, aim, 1.0);
    }

    /** {@code chantScale} scales the chant length, clamped to 0.05–1.0. */
    public static Cast begin(ServerPlayer owner, String spell, int xp, int tier,
                             @Nullable LivingEntity body, @Nullable Payer payer,
                             @Nullable Entity aimAt, Vec3 aimPoint, Aim aim, double chantScale) {
        MagicCatalog.Spell row = MagicCatalog.INSTANCE.spell(spell);
        if (row == null) throw Refusal.of("arcana.past_casting.refusal.spell_gone");

        // The stub carries a throwaway invocation with a one-tick step; it exists only to answer
        // current() while the chant length is computed and is never registered.
        Cast stub = new Cast(new ComboContext.Invocation(UUID.randomUUID(), owner.getUUID(), step(spell, 1, tier)),
                owner, spell, xp, tier, body, payer, aimAt, aimPoint, aim);
        // The preview lets the chant length be worked out with this cast visible through current().
        PREVIEW.set(stub);
        int chant;
        // The preview is removed in a finally block so a throwing castTicks cannot leave a stale
        // preview on this thread.
        try {
            chant = SpellMastery.castTicks(owner, row);
        } finally {
            PREVIEW.remove();
        }
        // With a scale of 0.5 and a 30-tick chant the chant becomes 15; a scale below 0.05 is
        // raised to 0.05, and the step never gets fewer than 1 tick.
        double c = Math.clamp(chantScale, 0.05, 1.0);
        chant = (int) Math.round(chant * c);

        ComboContext.Invocation invocation = ComboContext.create(owner, step(spell, Math.max(1, chant), tier));
        Cast cast = new Cast(invocation, owner, spell, xp, tier, body, payer, aimAt, aimPoint, aim);
        // The cast must be registered before the step begins, since running() and relocate() look
        // it up by invocation id during beginPastStep.
        BY_INVOCATION.put(invocation.id(), cast);
        // Enter the invocation first so the step can see this cast via running().
        try (ComboContext ignored = ComboContext.enter(invocation)) {
            MagicServer.INSTANCE.beginPastStep(owner, spell);
        } catch (RuntimeException refused) {
            BY_INVOCATION.remove(invocation.id());
            try (ComboContext ignored = ComboContext.enter(invocation)) { stop(owner); }
            catch (RuntimeException ignoredFailure) {}
            ComboContext.forget(invocation);
            throw refused;
        }
        // The cast joins the tick list only after the step began without refusal.
        CASTS.add(cast);
        return cast;
    }

    private static ComboRecipe.Step step(String spell, int castTicks, int tier) {
        return new ComboRecipe.Step(spell, 0, castTicks, 0, tier, "", false);
    }

    /** Stops a cast without firing it; {@code why} becomes its failure unless one is already set. */
    public static void cancel(Cast cast, String why) {
        // Cancelling is idempotent: a null or finished cast is left alone, and the first recorded
        // failure wins over later reasons.
        if (cast == null || cast.done) {
            return;
        }
        cast.done = true;
        if (cast.failure.isEmpty()) {
            cast.failure = why;
        }
        // Stopping runs inside the cast's invocation so only this cast's channel and ability are
        // cancelled; end still runs if stopping fails.
        Guard.always(FEATURE, cast.owner, () -> {
            try (ComboContext ignored = ComboContext.enter(cast.invocation)) { stop(cast.owner); }
        });
        end(cast);
    }

    private static void stop(ServerPlayer owner) {
        MagicServer.INSTANCE.cancelChannel(owner, ArcanaText.tr("arcana.past_casting.stopped"));
        AbilityManager.INSTANCE.cancel(owner, ArcanaText.tr("arcana.past_casting.stopped"));
    }

    private static void end(Cast cast) {
        CASTS.remove(cast);
        BY_INVOCATION.remove(cast.invocation.id());
        ComboContext.forget(cast.invocation);
    }

    public static List<Cast> of(LivingEntity body) {
        List<Cast> out = new ArrayList<>();
        for (Cast c : CASTS) if (c.body == body) out.add(c);
        return out;
    }

    public static List<Cast> of(ServerPlayer owner) {
        List<Cast> out = new ArrayList<>();
        // Owners are compared by UUID, so a cast still matches a player object that was replaced
        // for the same player.
        for (Cast c : CASTS) if (c.owner.getUUID().equals(owner.getUUID())) out.add(c);
        return out;
    }

    // ---------------------------------------------------- the lie made available

    /** The cast on {@code spell} that is being previewed or running for {@code p}, if there is one. */
    @Nullable
    public static Cast current(@Nullable ServerPlayer p, @Nullable String spell) {
        if (p == null || spell == null) return null;
        Cast preview = PREVIEW.get();
        // A preview matches only for the same owner and spell, and is checked before any running
        // cast.
        if (preview != null && preview.owner.getUUID().equals(p.getUUID()) && same(preview.spell, spell)) {
            return preview;
        }
        Cast c = running(p);
        return c != null && same(c.spell, spell) ? c : null;
    }

    /** The cast of the invocation {@code p} is currently in — for callers that have no spell. */
    @Nullable
    public static Cast running(@Nullable ServerPlayer p) {
        if (p == null || BY_INVOCATION.isEmpty()) return null;
        ComboContext.Invocation inv = ComboContext.current();
        // Only an invocation belonging to this player counts, so one player's cast is never
        // reported for another.
        if (inv != null && inv.player().equals(p.getUUID())) return BY_INVOCATION.get(inv.id());
        return null;
    }

    private static boolean same(String tier, String spell) {
        // A spell also matches when the given name is its ability id, so callers holding either
        // form find the cast.
        if (tier.equals(spell)) return true;
        MagicCatalog.Spell row = MagicCatalog.INSTANCE.spell(tier);
        return row != null && spell.equals(row.ability());
    }

    public static int level(ServerPlayer p, String spell) {
        Cast c = current(p, spell);
        return c == null ? -1 : SpellMastery.level(c.xp);
    }

    /** The tier of the matching cast, or -1 when there is none. */
    public static int tier(ServerPlayer p, String spell) {
        Cast c = current(p, spell);
        return c == null ? -1 : c.tier;
    }

    /** Whether a past cast of {@code spell} is being previewed or running for this caster. */
    public static boolean allows(ServerPlayer p, String spell) {
        return current(p, spell) != null;
    }

    /** Whether this caster is inside a running past cast. */
    public static boolean active(ServerPlayer p) {
        return running(p) != null;
    }

    /** The payer of the running cast, or null when there is none or it has no payer. */
    @Nullable
    public static Payer payer(ServerPlayer p) {
        Cast c = running(p);
        return c == null ? null : c.payer;
    }

    /**
     * Places the owner at the cast's body for the invocation. Null when the invocation is not a cast from a
     * past self's body or placement failed; closing the result puts the owner back.
     */
    @Nullable
    public static AutoCloseable relocate(@Nullable ComboContext.Invocation invocation) {
        if (invocation == null || BY_INVOCATION.isEmpty()) return null;
        Cast c = BY_INVOCATION.get(invocation.id());
        if (c == null || c.body == null) return null;
        try {
            return place(c);
        } catch (RuntimeException failure) {
            Guard.recovered(FEATURE, failure, c.owner);
            return null;
        }
    }

    /** The uuid of the past self whose body the owner is placed at on this thread, if any. */
    @Nullable
    public static UUID bodyOf(ServerPlayer p) {
        Cast c = PLACED.get();
        // Compared by identity, so only the exact player object placed for this cast gets the
        // body's id.
        return c == null || c.body == null || c.owner != p ? null : c.body.getUUID();
    }

    /**
     * The current cast from a past self's body, for delayed work to {@link #resume} later. Opaque on purpose.
     */
    @Nullable
    public static Object capture() {
        ComboContext.Invocation inv = ComboContext.current();
        if (inv == null || BY_INVOCATION.isEmpty()) return null;
        Cast c = BY_INVOCATION.get(inv.id());
        return c == null || c.body == null ? null : c;
    }

    /**
     * Places the owner again for a captured cast — but only while the owner is still alive and in the world.
     */
    @Nullable
    public static AutoCloseable resume(@Nullable Object captured) {
        // Returns null for anything that is not a cast, and for an owner that has died or left;
        // the body itself is checked again in place.
        return captured instanceof Cast c && c.owner.isAlive() && !c.owner.isRemoved() ? place(c) : null;
    }

    // ------------------------------------------------------ the body moves

    /** The owner's position and rotation fields, saved while it is placed elsewhere. */
    private record Placement(Vec3 position, BlockPos block, ChunkPos chunk, @Nullable BlockState in,
                             AABB box, double xo, double yo, double zo, double xOld, double yOld, double zOld,
                             float yRot, float xRot, float yRotO, float xRotO,
                             float head, float headO, float body, float bodyO) {}

    /** The cast the owner is placed for on this thread, so nested placements can restore it. */
    private static final ThreadLocal<Cast> PLACED = new ThreadLocal<>();

    /**
     * Moves the owner to where its cast stands — the body's position, facing the target, when the body is
     * usable — and returns a handle that restores everything that was changed.
     */
    private static AutoCloseable place(Cast c) {
        ServerPlayer p = c.owner;

        LivingEntity body = c.body;
        // The body is used only while alive, present and in the owner's level; otherwise the cast
        // keeps the position and rotation it last had, which starts as the body's or owner's at
        // construction.
        if (body != null && body.isAlive() && !body.isRemoved() && body.level() == p.level()) {
            Vec3 eye = body.getEyePosition();
            Vec3 target = c.aimAt != null && c.aimAt.isAlive() && c.aimAt.level() == body.level()
                    ? point(c.aimAt, c.aim) : c.aimPoint;
            // Remembering the last live target point lets the aim hold where the target was once
            // it dies or leaves.
            if (c.aimAt != null && c.aimAt.isAlive()) c.aimPoint = target;
            Vec3 to = target.subtract(eye);
            // A target closer than 0.001 blocks to the eye gives no usable direction, so the
            // body's own rotation is used instead.
            if (to.lengthSqr() > 1.0e-6) {
                // Yaw is measured from +Z, so atan2(z, x) is shifted by 90 degrees; a target
                // straight along +X gives atan2(0, 1) = 0, hence a yaw of -90.
                c.yaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90.0F;
                // Pitch is negated because looking up is negative; a target 1 up and 1 across
                // gives atan2(1, 1) = 45, hence a pitch of -45.
                c.pitch = (float) -(Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * Mth.RAD_TO_DEG);
            } else {
                c.yaw = body.getYRot();
                c.pitch = body.getXRot();
            }
            // The owner's feet are set one owner eye height below the body's eye, so the owner's
            // own eye lands exactly on the body's eye.
            c.at = new Vec3(eye.x, eye.y - p.getEyeHeight(), eye.z);
        }

        PastSelfPlacementAccess access = (PastSelfPlacementAccess) (Object) p;
        // Every field written below is saved first, so the returned handle can put back exactly
        // what was there, previous-tick values included.
        Placement saved = new Placement(access.arcana$getPosition(),
                        access.arcana$getBlockPosition(), access.arcana$getChunkPosition(),
                        access.arcana$getInBlockState(), p.getBoundingBox(),
                        p.xo, p.yo, p.zo, p.xOld, p.yOld, p.zOld,
                        p.getYRot(), p.getXRot(), p.yRotO, p.xRotO,
                        p.getYHeadRot(), p.yHeadRotO, p.yBodyRot, p.yBodyRotO);

        // The bounding box is slid by the difference between the current and the new position.
        Vec3 to = c.at;
        Vec3 delta = to.subtract(saved.position);
        BlockPos block = BlockPos.containing(to);
        access.arcana$setPosition(to);
        access.arcana$setBlockPosition(block);
        access.arcana$setChunkPosition(new ChunkPos(block));
        // The cached in-block state belongs to the old position, so it is cleared rather than left
        // describing the wrong block.
        access.arcana$setInBlockState(null);
        p.setBoundingBox(saved.box.move(delta));
        // Previous-tick positions are set to the new position as well, so anything interpolating
        // between ticks sees no movement from the old spot.
        p.xo = p.xOld = to.x;
        p.yo = p.yOld = to.y;
        p.zo = p.zOld = to.z;
        p.setYRot(c.yaw);
        p.setXRot(c.pitch);
        p.yRotO = c.yaw;
        p.xRotO = c.pitch;
        p.setYHeadRot(c.yaw);
        p.yHeadRotO = c.yaw;
        p.yBodyRot = c.yaw;
        p.yBodyRotO = c.yaw;

        // The outer placement is kept so nested placements on one thread unwind in order; closing
        // handles out of order would restore the wrong cast.
        Cast outer = PLACED.get();
        PLACED.set(c);
        return () -> {
            if (outer == null) {
                PLACED.remove();
            } else {
                PLACED.set(outer);
            }
            access.arcana$setPosition(saved.position);
            access.arcana$setBlockPosition(saved.block);
            access.arcana$setChunkPosition(saved.chunk);
            access.arcana$setInBlockState(saved.in);
            p.setBoundingBox(saved.box);
            p.xo = saved.xo;
            p.yo = saved.yo;
            p.zo = saved.zo;
            p.xOld = saved.xOld;
            p.yOld = saved.yOld;
            p.zOld = saved.zOld;
            p.setYRot(saved.yRot);
            p.setXRot(saved.xRot);
            p.yRotO = saved.yRotO;
            p.xRotO = saved.xRotO;
            p.setYHeadRot(saved.head);
            p.yHeadRotO = saved.headO;
            p.yBodyRot = saved.body;
            p.yBodyRotO = saved.bodyO;
        };
    }

    /** Just below the feet for {@link Aim#FEET}, otherwise slightly above the centre of the bounding box. */
    public static Vec3 point(Entity e, Aim aim) {
        return aim == Aim.FEET
                ? new Vec3(e.getX(), e.getY() - 0.15, e.getZ())
                : e.getBoundingBox().getCenter().add(0, e.getBbHeight() * 0.1, 0);
    }

    /**
     * Ticks every running cast's channel, ends casts that have finished and cancels those whose caster or
     * body is gone, that broke off, or that ran too long.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (CASTS.isEmpty()) return;
        // A copy is iterated because cancel and end remove casts from the list during the loop.
        for (Cast c : List.copyOf(CASTS)) {
            if (c.done) continue;
            ServerPlayer p = c.owner;
            if (!p.isAlive() || p.isRemoved() || p.hasDisconnected() || p.isSpectator()) {
                cancel(c, "The caster is gone.");
                continue;
            }
            // The past self ends the cast when it dies, is removed, reports it is departing, or is
            // in another level from the caster.
            if (c.body != null && (!c.body.isAlive() || c.body.isRemoved() || (c.body instanceof Body b && b.departing())
                    || c.body.level() != p.level())) {
                cancel(c, "The past self is gone.");
                continue;
            }
            try (ComboContext ignored = ComboContext.enter(c.invocation)) {
                MagicServer.INSTANCE.tickComboChannel(p);
                // The cast is finished once neither an ability nor a channel is active for the
                // owner under this invocation; it is ended after leaving the context.
                if (!AbilityManager.INSTANCE.isActive(p.getUUID()) && !MagicServer.INSTANCE.channelling(p)) {
                    c.done = true;
                }

                // A cast may run up to LIMIT ticks (1200, a minute at 20 ticks per second) past
                // its release tick; with a release tick of 40 it is cut off once more than 1240
                // ticks have passed since it began.
                long elapsed = p.serverLevel().getGameTime() - c.born;
                if (elapsed > c.invocation.step().releaseTick() + LIMIT) {
                    throw new IllegalStateException("The past spell ran too long.");
                }
            } catch (IllegalStateException | IllegalArgumentException refused) {
                c.failure = refused.getMessage() == null ? "The spell broke off." : refused.getMessage();
                cancel(c, c.failure);
                continue;
            } catch (Throwable failure) {
                Guard.recovered(FEATURE, failure, p);
                cancel(c, "The spell broke off.");
                continue;
            }
            if (c.done) end(c);
        }
    }

    /** Cancels every running cast when the server stops. */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Each cast is stopped properly before the collections are cleared; the clears also drop
        // anything cancel left behind.
        for (Cast c : List.copyOf(CASTS)) cancel(c, "Server stopping.");
        CASTS.clear();
        BY_INVOCATION.clear();
    }

    /** The running casts of {@code p} and their ages, for debugging. */
    public static Map<String, Object> debug(ServerPlayer p) {
        Map<String, Object> out = new LinkedHashMap<>();
        List<Object> list = new ArrayList<>();
        for (Cast c : of(p)) {
            list.add(Map.of("spell", c.spell, "tier", c.tier,
                    "body", c.body == null ? "" : c.body.getStringUUID(),
                    "age", p.serverLevel().getGameTime() - c.born));
        }
        out.put("casts", list);
        return out;
    }

}
