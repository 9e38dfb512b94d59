/*
 * Lets two players fuse into one shared body: one is the pilot and the other rides it as a
 * passenger, with pooled health, a damage bonus and the right to cast each other's spells. check
 * picks a target, invite stores a timed offer, and request routes accept, decline and session
 * actions; join builds the session, swap trades the pilot, and split undoes everything. State
 * lives in static maps keyed by player UUID, with one Session object shared by both members. The
 * server tick expires offers, ends sessions, charges mana, re-seats the rider and mirrors health.
 * A recovery tag saved in each player's persistent data lets joined repair a player who logs in
 * while still carrying fused modifiers.
 */
package dev.arcana.magic.arts.newspells;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.arts.ArtsBarriers;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.realms.HeavenRevival;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.race.ConcordRaces;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class SoulConcord {
    /**
     * Spell id with its namespace; borrow and sync compare full ids against it.
     */
    public static final String SPELL = "arcana:soul_concord";
    /**
     * Key of the persistent-data tag that save writes and split and joined remove.
     */
    private static final String RECOVERY = "arcana_soul_concord";
    /**
     * Id of the max-health modifier that gives the pilot the co-rider's health.
     */
    private static final ResourceLocation HEALTH =
            ResourceLocation.parse("arcana:concord_health");
    /**
     * Id of the attack-damage modifier that both members get while fused.
     */
    private static final ResourceLocation DAMAGE =
            ResourceLocation.parse("arcana:concord_damage");

    /**
     * A pending invitation, stored in OFFERS under the partner's UUID; until is an overworld game
     * tick after which the offer is dropped.
     */
    record Offer(UUID id, ServerPlayer caster, ServerPlayer partner,
            ArtsCast cast, long until) {}

    /**
     * Shared state of one fusion; the same instance is the value for both members in MEMBERS, so
     * identity comparisons between sessions are meaningful.
     */
    public static final class Session {
        public final UUID id = UUID.randomUUID();
        public final ServerPlayer first, second;
        public ServerPlayer pilot;
        public final ArtsCast cast;
        public final long until;
        public final boolean firstInvisible, secondInvisible;
        public UUID visual;
        /**
         * Tick of the last swap; the initial -100 lets the first swap pass the 20-tick cooldown at
         * once.
         */
        public long swapped = -100;
        public long lastRequest;
        /**
         * Id of the partner spell currently being driven, or empty when nothing is borrowed;
         * driver and lastHold describe that borrow.
         */
        public String borrowed = "";
        public UUID driver;
        public long lastHold;
        /**
         * mover and carryUntil mark a member who changed dimension and the deadline for pulling
         * the other one after them; carrying is true only while carry teleports.
         */
        public UUID mover;
        public long carryUntil;
        boolean carrying;

        /**
         * The first player starts as pilot, and both invisibility flags are captured here so save
         * can store the pre-fusion value.
         */
        private Session(ServerPlayer a, ServerPlayer b, ArtsCast cast) {
            first = a; second = b; pilot = a; this.cast = cast;
            // Adds cast.scale(1200, 1800) plus 600 ticks per tier; if scale yielded 1200 at tier
            // 2, the session would end 2400 ticks after forming.
            until = a.server.overworld().getGameTime() +
                    (int) cast.scale(1200, 1800) + cast.tier * 600;
            firstInvisible = a.isInvisible(); secondInvisible = b.isInvisible();
        }
        /**
         * The member who is not piloting, i.e. the one riding.
         */
        public ServerPlayer co() { return pilot == first ? second : first; }
        /**
         * Compares by UUID and returns the first member for any player who is not the first, so it
         * is only meaningful for actual members.
         */
        public ServerPlayer other(ServerPlayer p) {
            return p.getUUID().equals(first.getUUID()) ? second : first;
        }
        public boolean invisible(ServerPlayer p) {
            return p == first ? firstInvisible : secondInvisible;
        }
    }

    /**
     * Maps each member's UUID to their session; a player is fused exactly when they have an entry
     * here.
     */
    private static final Map<UUID, Session> MEMBERS = new HashMap<>();
    private static final Map<UUID, Offer> OFFERS = new HashMap<>();
    /**
     * Per-player tick before which non-hold, non-release requests are ignored.
     */
    private static final Map<UUID, Long> REQUESTS = new HashMap<>();
    /**
     * Set only while borrow runs the owner's cast step, so ownCast does not cancel the borrow that
     * started it.
     */
    private static final ThreadLocal<Boolean> BORROWING =
            ThreadLocal.withInitial(() -> false);

    public static Session session(ServerPlayer p) { return MEMBERS.get(p.getUUID()); }
    public static boolean active(ServerPlayer p) { return session(p) != null; }
    /**
     * True only for the riding member; this gates damage immunity, attack and block-break
     * cancelling and heal redirection.
     */
    public static boolean co(Entity e) {
        return e instanceof ServerPlayer p && active(p) && session(p).pilot != p;
    }

    /**
     * Two players are allied only when both map to the very same session object.
     */
    public static boolean allied(UUID a, UUID b) {
        Session s = MEMBERS.get(a);
        return s != null && b != null && MEMBERS.get(b) == s;
    }

    /**
     * Returns the caller alone when unfused, so callers can iterate without a null check.
     */
    public static List<ServerPlayer> members(ServerPlayer p) {
        Session s = session(p);
        return s == null ? List.of(p) : List.of(s.first, s.second);
    }

    /**
     * Resolves to the pilot for fused players, the entity that actually moves, takes damage and is
     * targeted.
     */
    public static ServerPlayer body(ServerPlayer p) {
        Session s = session(p);
        return s == null ? p : s.pilot;
    }

    /** Hitboxes have different eye offsets, so derive the passenger seat from both. */
    public static Vec3 seat(Entity pilot, Entity rider) {
        return pilot.position()
                .add(0, pilot.getEyeHeight() - rider.getEyeHeight(), 0)
                .add(rider.getVehicleAttachmentPoint(pilot));
    }

    /**
     * Reports whether the other member, not the caller, holds either aura.
     */
    public static boolean partnerAura(ServerPlayer p) {
        Session s = session(p);
        if (s == null) return false;
        ServerPlayer other = s.other(p);
        return AbsorbingAura.active(other) || DeflectingAura.active(other);
    }

    /**
     * A player must be free of riding, flight, sleep, existing fusions, formations, prisons, time
     * stop, stun and knockdown to start or accept a fusion.
     */
    private static boolean ready(ServerPlayer p) {
        return p.isAlive() && !p.isRemoved() && !p.hasDisconnected()
                && !p.isSpectator() && !p.isPassenger() && !p.isVehicle()
                && !p.isSleeping() && !p.isFallFlying() && !active(p)
                && !ConcordFormation.busy(p)
                && !PrisonRealms.captured(p)
                && !TimeStop.frozen(p)
                && !ArtsStatus.has(p, ArtsStatus.Kind.STUN)
                && !HeavenRevival.knocked(p);
    }

    /**
     * Validates the caster, then finds the nearest other ready player along the 6-block look ray,
     * storing them in cast.target or refusing.
     */
    public static void check(ServerPlayer p, ArtsCast cast) {
        if (!ready(p)) throw Refusal.of("arcana.soul_concord.not_ready");
        Vec3 start = p.getEyePosition();
        Vec3 end = start.add(p.getLookAngle().scale(6));
        // The block ray shortens the search; on a miss the clip result location is the ray's end,
        // so the later distance check still works.
        BlockHitResult wall = p.level().clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (wall.getType() != HitResult.Type.MISS) end = wall.getLocation();
        // Candidates come from a box around the ray inflated by 0.7, then each must be hit by the
        // full ray on its box inflated by 0.35 no farther than the wall hit (0.01 tolerance), so
        // players behind a block are excluded.
        ServerPlayer target = p.level().getEntitiesOfClass(ServerPlayer.class,
                new AABB(start, end).inflate(0.7), e -> e != p && ready(e))
                .stream()
                .filter(e -> e.getBoundingBox().inflate(0.35)
                        .clip(start, start.add(p.getLookAngle().scale(6)))
                        .filter(at -> at.distanceToSqr(start) <=
                                start.distanceToSqr(wall.getLocation()) + 0.01)
                        .isPresent())
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(p)))
                .orElse(null);
        if (target == null) throw Refusal.of("arcana.soul_concord.no_target");
        if (ProtectionShields.shelters(target, start, p))
            throw Refusal.of("arcana.soul_concord.shielded");
        cast.target = target.getUUID();
    }

    /**
     * Silently does nothing unless both players are ready and within 6 blocks (36 squared).
     */
    public static void invite(ServerPlayer p, ArtsCast cast) {
        if (!(cast.target(p) instanceof ServerPlayer other) || !ready(p)
                || !ready(other) || p.distanceToSqr(other) > 36.0) return;
        // The offer lasts 200 ticks, matching the countdown of 200 sent in the invite state.
        Offer offer = new Offer(UUID.randomUUID(), p, other, cast,
                p.server.overworld().getGameTime() + 200L);
        // A newer invitation to the same partner replaces the older one, and the older caster is
        // told.
        Offer old = OFFERS.put(other.getUUID(), offer);
        if (old != null) clearOffer(old, ArcanaText.tr("arcana.soul_concord.invite_replaced"));
        OFFERS.put(other.getUUID(), offer);
        ConcordPackets.send(other, new ConcordPackets.State(offer.id,
                p.getGameProfile().getName(), true, false, 200, 0, 0, 0, 0,
                "none", List.of(), List.of(), ArcanaText.tr("arcana.soul_concord.invite")));
        p.sendSystemMessage(ArcanaText.tr("arcana.soul_concord.chat",
                ArcanaText.tr("arcana.soul_concord.waiting", other.getName())));
    }

    /**
     * The two-argument remove only deletes the entry if it is still this offer, so a replacement
     * offer is left in place.
     */
    private static void clearOffer(Offer offer, Component message) {
        OFFERS.remove(offer.partner.getUUID(), offer);
        empty(offer.partner, message);
        if (!offer.caster.hasDisconnected()) {
            offer.caster.sendSystemMessage(ArcanaText.tr("arcana.soul_concord.chat", message));
        }
    }

    /**
     * Re-checks readiness, same level, 4-block range (16 squared), line of sight and shields,
     * since the partner may have moved while the offer was pending.
     */
    static void join(Offer offer) {
        ServerPlayer a = offer.caster, b = offer.partner;
        if (!ready(a) || !ready(b) || a.serverLevel() != b.serverLevel()
                || a.distanceToSqr(b) > 16.0 || !a.hasLineOfSight(b)
                || ProtectionShields.shelters(b, a.position(), a))
            throw Refusal.of("arcana.soul_concord.too_far");
        // Both players meet at their midpoint; the pilot's hitbox must fit there in a loaded
        // chunk.
        Vec3 center = a.position().add(b.position()).scale(0.5);
        if (!a.serverLevel().isLoaded(BlockPos.containing(center))
                || !a.serverLevel().noCollision(a,
                a.getBoundingBox().move(center.subtract(a.position()))))
            throw Refusal.of("arcana.soul_concord.no_room");
        // Combined current health is read before any modifier changes; e.g. 15 and 12 give 27 for
        // the new body.
        float health = a.getHealth() + b.getHealth();
        Session s = new Session(a, b, offer.cast);
        // Registration comes before the try block because split ignores any session not found in
        // MEMBERS, so the failure path can undo a half-built fusion.
        MEMBERS.put(a.getUUID(), s); MEMBERS.put(b.getUUID(), s);
        ConcordRaces.prepare(a); ConcordRaces.prepare(b);
        save(s);
        try {
            a.teleportTo(center.x, center.y, center.z); a.fallDistance = 0;
            attach(s, health);
            s.visual = NewSpells.visual(a, s.cast, 10, a.position(), 1.6,
                    (int) (s.until - now(s)) + 5).target(a).vector(colors(a, b))
                    .live().id();
            save(s); presence(s, true);
            sync(s, ArcanaText.tr("arcana.soul_concord.formed",
                    Component.keybind("key.arcana.concord")));
        } catch (RuntimeException failure) {
            split(s, false, ArcanaText.tr("arcana.soul_concord.failed"));
            throw failure;
        }
    }

    /**
     * All session timing uses the overworld clock, whatever dimension the members are in.
     */
    private static long now(Session s) { return s.first.server.overworld().getGameTime(); }

    /**
     * Packs each member's soulColor into the x and y of the visual's vector, with z unused.
     */
    static Vec3 colors(ServerPlayer a, ServerPlayer b) {
        return new Vec3(MagicServer.INSTANCE.profile(a).soulColor / 65536.0,
                MagicServer.INSTANCE.profile(b).soulColor / 65536.0, 0);
    }

    /**
     * Reads the player's max health as if the concord modifier were absent by removing it,
     * reading, and re-adding the same instance; the result is at least 1.
     */
    private static float ownMaximum(ServerPlayer p) {
        AttributeInstance attribute = p.getAttribute(Attributes.MAX_HEALTH);
        AttributeModifier extra = attribute == null ? null
                : attribute.getModifier(HEALTH);
        if (extra == null) return Math.max(1, p.getMaxHealth());
        attribute.removeModifier(HEALTH);
        float value = p.getMaxHealth();
        attribute.addOrUpdateTransientModifier(extra);
        return Math.max(1, value);
    }

    /**
     * Grows the pilot's max health by the rider's own maximum, sets the pooled health, seats the
     * rider and grants both members the damage bonus.
     */
    private static void attach(Session s, float currentHealth) {
        ServerPlayer pilot = s.pilot, co = s.co();
        AttributeInstance max = pilot.getAttribute(Attributes.MAX_HEALTH);
        max.removeModifier(HEALTH);
        float own = pilot.getMaxHealth();
        // A probe modifier of +1 measures how much a flat point really adds after other modifiers
        // scale it; e.g. if it adds 1.5, a rider maximum of 20 needs 13.33 so the gain is exactly
        // 20.
        max.addOrUpdateTransientModifier(new AttributeModifier(HEALTH,
                1.0, AttributeModifier.Operation.ADD_VALUE));
        // The .001 floor keeps the division finite if the probe added nothing.
        float multiplier = Math.max(.001f, pilot.getMaxHealth() - own);
        max.addOrUpdateTransientModifier(new AttributeModifier(HEALTH,
                ownMaximum(co) / multiplier, AttributeModifier.Operation.ADD_VALUE));
        // Health is capped at the new maximum, so pooled health above it is lost.
        pilot.setHealth(Math.min(pilot.getMaxHealth(), currentHealth));
        // Forced riding; if it fails the caller sees a refusal, which join turns into a split.
        if (!co.startRiding(pilot, true))
            throw Refusal.of("arcana.soul_concord.body_failed");
        pilot.positionRider(co);
        ConcordRaces.refresh(pilot);
        // Both members get +20% total attack damage and a POWER status lasting until the session
        // ends plus 2 ticks.
        for (ServerPlayer p : List.of(s.first, s.second)) {
            p.getAttribute(Attributes.ATTACK_DAMAGE).addOrUpdateTransientModifier(
                    new AttributeModifier(DAMAGE, 0.20,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            ArtsStatus.apply(p, ArtsStatus.Kind.POWER,
                    "arcana:soul_concord", s.first.getUUID(),
                    (int) (s.until - now(s)) + 2, .2);
        }
    }

    /**
     * Returns false on cooldown (20 ticks), death, freeze, root or stun, or when the new pilot
     * would not fit at the old pilot's position.
     */
    public static boolean swap(Session s) {
        if (now(s) - s.swapped < 20 || !s.pilot.isAlive() || !s.co().isAlive()
                || TimeStop.frozen(s.pilot)
                || ArtsStatus.has(s.pilot, ArtsStatus.Kind.ROOT)
                || ArtsStatus.has(s.pilot, ArtsStatus.Kind.STUN)) return false;
        ServerPlayer old = s.pilot, next = s.co();
        Vec3 at = old.position(), motion = old.getDeltaMovement();
        if (!old.level().noCollision(next,
                next.getBoundingBox().move(at.subtract(next.position()))))
            return false;
        // The old pilot keeps its share by ratio; e.g. 30 of 40 gives 0.75, so with an own maximum
        // of 20 it drops to 15, while the new pilot receives the full 30 capped by its new
        // maximum.
        float ratio = Math.clamp(old.getHealth() / old.getMaxHealth(), 0, 1);
        float health = old.getHealth();
        // The rider must dismount before being teleported to the pilot's spot, and the old pilot's
        // modifier goes before ownMaximum reads its own maximum.
        next.stopRiding();
        old.getAttribute(Attributes.MAX_HEALTH).removeModifier(HEALTH);
        old.setHealth(Math.max(.001f, ownMaximum(old) * ratio));
        s.pilot = next; s.swapped = now(s);
        // Position, momentum and fall distance carry over so the body keeps moving as one.
        next.teleportTo(at.x, at.y, at.z); next.setDeltaMovement(motion);
        next.fallDistance = old.fallDistance; attach(s, health);
        // The old visual is finished and a new one bound to the new pilot replaces it.
        if (s.visual != null) ArtsVisuals.finish(s.visual, at, 14);
        s.visual = NewSpells.visual(next, s.cast, 10, at, 1.6,
                (int) (s.until - now(s)) + 5).target(next)
                .vector(colors(s.first, s.second)).live().id();
        presence(s, true); save(s);
        sync(s, ArcanaText.tr("arcana.soul_concord.swapped"));
        return true;
    }

    /**
     * Movement and self-transform spells, matched without the namespace; a rider must become pilot
     * before casting them.
     */
    private static final Set<String> BODY_SPELLS = Set.of(
            "air_dash", "gale_cleave",
            "wind_flight", "shadow_flight", "cosmic_flight",
            "wild_shape", "block_mimicry", "earth_movement",
            "dragon_rebirth", "dimensional_recall", "rift_travel",
            "phase_corridor", "blink_rend", "comet_dive",
            "transposition", "rift_riposte");

    /**
     * Called for a player's own cast; it refuses during a formation, releases a borrow held by the
     * partner, and forces a swap before a body spell.
     */
    public static void ownCast(ServerPlayer p, String spell) {
        if (ConcordFormation.busy(p))
            throw Refusal.of("arcana.soul_concord.formation_busy");
        Session s = session(p);
        if (s == null) return;
        if (!BORROWING.get() && s.driver != null && !p.getUUID().equals(s.driver))
            releaseBorrow(s);
        if (s.pilot != p && BODY_SPELLS.contains(spell.replace("arcana:", ""))) {
            if (!swap(s)) throw Refusal.of("arcana.soul_concord.swap_first");
        }
    }

    /**
     * Handles client actions for offers and sessions; anything not matching the player's current
     * offer or session id is ignored.
     */
    public static void request(ServerPlayer p, ConcordPackets.Request request) {
        long now = p.server.overworld().getGameTime();
        // hold and release are exempt from the 4-tick throttle because they arrive continuously
        // while a borrowed spell is held.
        if (!request.action().equals("hold") && !request.action().equals("release")) {
            if (now < REQUESTS.getOrDefault(p.getUUID(), Long.MIN_VALUE)) return;
            REQUESTS.put(p.getUUID(), now + 4);
        }
        try {
            if (ConcordFormation.request(p, request)) return;
            Offer offer = OFFERS.get(p.getUUID());
            // An offer is only answered when the request carries the same offer id that the client
            // received.
            if (offer != null && offer.id.equals(request.session())
                    && (request.action().equals("accept") || request.action().equals("decline"))) {
                if (now >= offer.until) {
                    clearOffer(offer, ArcanaText.tr("arcana.soul_concord.invite_expired"));
                    return;
                }
                if (request.action().equals("accept")) {
                    // The offer is removed after start returns, so a start that throws leaves it
                    // pending until it expires.
                    ConcordFormation.start(offer);
                    OFFERS.remove(p.getUUID(), offer);
                } else {
                    clearOffer(offer, ArcanaText.tr("arcana.soul_concord.invite_declined"));
                }
                return;
            }
            Session s = session(p);
            if (s == null || !s.id.equals(request.session())) return;
            switch (request.action()) {
                case "refresh" -> sync(s, Component.empty());
                case "split" -> split(s, false, ArcanaText.tr("arcana.soul_concord.ended"));
                case "swap" -> { if (!swap(s)) throw Refusal.of("arcana.soul_concord.swap_blocked"); }
                case "trait" -> {
                    ConcordRaces.choose(p, request.value());
                    ConcordRaces.refresh(s.pilot);
                    sync(s, ArcanaText.tr("arcana.soul_concord.trait_selected"));
                }
                case "cast" -> borrow(s, p, request.value());
                case "hold" -> {
                    if (p.getUUID().equals(s.driver) && !s.borrowed.isEmpty()) {
                        s.lastHold = now;
                        MagicServer.INSTANCE.concordHold(s.other(p), s.borrowed, true);
                    }
                }
                case "release" -> {
                    if (p.getUUID().equals(s.driver)) releaseBorrow(s);
                }
                default -> {}
            }
        } catch (IllegalStateException | IllegalArgumentException failure) {
            Session s = session(p);
            if (s != null) sync(s, ArcanaText.of(failure));
            else p.sendSystemMessage(ArcanaText.tr("arcana.soul_concord.chat", ArcanaText.of(failure)));
        }
    }

    /**
     * Lets the driver cast a spell the partner owns; the concord spell itself, unowned spells and
     * ids missing from the catalog are refused.
     */
    private static void borrow(Session s, ServerPlayer driver, String spell) {
        ServerPlayer owner = s.other(driver);
        if (spell.equals(SPELL) || !MagicServer.INSTANCE.profile(owner).spells.contains(spell)
                || MagicCatalog.INSTANCE.spell(spell) == null)
            throw Refusal.of("arcana.soul_concord.unknown_spell");
        if (!s.borrowed.isEmpty() && !s.borrowed.equals(spell))
            releaseBorrow(s);
        // A body spell only runs on the pilot, so the owner must be piloting or a swap must
        // succeed.
        if (BODY_SPELLS.contains(spell.replace("arcana:", ""))
                && s.pilot != owner && !swap(s))
            throw Refusal.of("arcana.soul_concord.swap_to_borrow");
        // lastHold starts now, so the tick keeps the borrow for 10 ticks even before the first
        // hold arrives.
        s.borrowed = spell; s.driver = driver.getUUID(); s.lastHold = now(s);
        BORROWING.set(true);
        // The aim scope turns the owner toward the driver's view for the cast step and restores it
        // on exit, even on failure.
        try (AimScope scope = aim(owner, spell)) {
            MagicServer.INSTANCE.beginConcordStep(owner, spell);
        } catch (RuntimeException failure) {
            // A failed step clears the borrow so it is not left half-started.
            s.borrowed = ""; s.driver = null; throw failure;
        } finally { BORROWING.remove(); }
        MagicServer.INSTANCE.sync(owner, false);
    }

    /**
     * Tells the owner's cast pipeline to stop holding the borrowed spell, then clears the borrow
     * fields.
     */
    private static void releaseBorrow(Session s) {
        if (s.driver != null) {
            ServerPlayer driver = s.first.getUUID().equals(s.driver)
                    ? s.first : s.second;
            MagicServer.INSTANCE.concordHold(s.other(driver), s.borrowed, false);
        }
        s.borrowed = ""; s.driver = null;
    }

    /** Temporarily aim the owner's cast pipeline from the borrowing driver's eyes. */
    public static AimScope aim(ServerPlayer owner, String spell) {
        // A driver is found only when this owner's spell is the one currently borrowed by the
        // other member; otherwise the scope changes nothing.
        Session s = owner == null ? null : session(owner);
        ServerPlayer driver = s != null && s.driver != null && s.borrowed.equals(spell)
                && !owner.getUUID().equals(s.driver)
                ? (s.first.getUUID().equals(s.driver) ? s.first : s.second)
                : null;
        return new AimScope(owner, driver);
    }

    /**
     * Saves the owner's yaw, pitch and head yaw and, only when a driver exists, copies the
     * driver's onto the owner until close.
     */
    public static final class AimScope implements AutoCloseable {
        private final ServerPlayer owner; private final float yaw, pitch, head;
        private AimScope(ServerPlayer owner, ServerPlayer driver) {
            // A null owner field marks a scope that changed nothing, making close a no-op.
            this.owner = driver == null ? null : owner;
            yaw = owner == null ? 0 : owner.getYRot();
            pitch = owner == null ? 0 : owner.getXRot();
            head = owner == null ? 0 : owner.getYHeadRot();
            if (this.owner != null) {
                owner.setYRot(driver.getYRot());
                owner.setXRot(driver.getXRot());
                owner.setYHeadRot(driver.getYHeadRot());
            }
        }
        @Override public void close() {
            if (owner != null) {
                owner.setYRot(yaw); owner.setXRot(pitch); owner.setYHeadRot(head);
            }
        }
    }

    /**
     * Writes each member's recovery tag: session id, that member's original invisibility and the
     * pilot's current health fraction.
     */
    private static void save(Session s) {
        float ratio = Math.clamp(s.pilot.getHealth() / s.pilot.getMaxHealth(), 0, 1);
        for (ServerPlayer p : List.of(s.first, s.second)) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("session", s.id);
            tag.putBoolean("invisible", s.invisible(p));
            tag.putFloat("healthRatio", ratio);
            p.getPersistentData().put(RECOVERY, tag);
        }
    }

    /**
     * Convenience overload taking a plain string; null becomes an empty message.
     */
    public static void split(Session s, boolean death, String message) {
        split(s, death, message == null ? Component.empty()
                : Component.literal(message));
    }

    public static void split(Session s, boolean death, Component message) {
        // The identity check makes repeated splits harmless: after the first, MEMBERS no longer
        // maps to this session.
        if (MEMBERS.get(s.first.getUUID()) != s) return;
        // The pilot's health fraction and position are read before the modifiers are removed.
        float ratio = Math.clamp(s.pilot.getHealth() / s.pilot.getMaxHealth(), 0, 1);
        Vec3 at = s.pilot.position();
        releaseBorrow(s);
        MEMBERS.remove(s.first.getUUID()); MEMBERS.remove(s.second.getUUID());
        s.co().stopRiding();
        for (ServerPlayer p : List.of(s.first, s.second)) {
            p.getAttribute(Attributes.MAX_HEALTH).removeModifier(HEALTH);
            p.getAttribute(Attributes.ATTACK_DAMAGE).removeModifier(DAMAGE);
            ArtsStatus.remove(p, ArtsStatus.Kind.POWER, "arcana:soul_concord");
            ConcordRaces.clear(p);
            p.getPersistentData().remove(RECOVERY);
            // Each survivor returns to its own maximum at the shared fraction; after a death each
            // is set to 1.
            if (p.isAlive())
                p.setHealth(death ? 1 : Math.max(.001f, p.getMaxHealth() * ratio));
        }
        ServerPlayer co = s.co();
        // The rider is placed beside the body unless the split came from a death, a level mismatch
        // or a disconnect.
        if (!death && co.level() == s.pilot.level() && !co.hasDisconnected())
            placeBeside(co, at, s.pilot);
        if (s.visual != null) ArtsVisuals.finish(s.visual, at, 20);
        presence(s, false);
        empty(s.first, message); empty(s.second, message);
    }

    /**
     * Tries three rings of radius 1 to 3 at eight 45-degree directions, each at heights 0 to 3,
     * and teleports to the first loaded, in-border, collision-free spot that no shield or barrier
     * separates from the pilot.
     */
    private static void placeBeside(ServerPlayer p, Vec3 at, ServerPlayer pilot) {
        for (int ring = 1; ring <= 3; ring++) for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            Vec3 point = at.add(Math.cos(a) * ring, 0, Math.sin(a) * ring);
            for (int y = 0; y <= 3; y++) {
                Vec3 target = point.add(0, y, 0);
                BlockPos pos = BlockPos.containing(target);
                if (p.level().hasChunkAt(pos) && p.level().getWorldBorder().isWithinBounds(pos)
                        && p.level().noCollision(p,
                        p.getBoundingBox().move(target.subtract(p.position())))
                        && !ProtectionShields.shelters(p, target, pilot)
                        && ArtsBarriers.blocks(p.serverLevel(), p, pilot.position(), target) == null) {
                    p.teleportTo(target.x, target.y, target.z);
                    p.fallDistance = 0;
                    // Slow falling for 100 ticks guards against landing on a ledge or in the air.
                    p.addEffect(new MobEffectInstance(
                            MobEffects.SLOW_FALLING, 100, 0, false, false));
                    return;
                }
            }
        }
        // If no ring spot fits, the body's position is used if free; otherwise the player stays
        // where they are.
        if (p.level().noCollision(p,
                p.getBoundingBox().move(at.subtract(p.position()))))
            p.teleportTo(at.x, at.y, at.z);
    }

    /**
     * Broadcasts the link state; activations go only to viewers in the pilot's level, while
     * deactivations go to every player.
     */
    private static void presence(Session s, boolean active) {
        ConcordPackets.Link v = new ConcordPackets.Link(s.id,
                s.pilot.getUUID(), s.co().getUUID(),
                s.pilot.level().dimension().location(),
                s.pilot.getId(), s.co().getId(), s.first.getUUID(),
                s.second.getUUID(), fusedName(s.first.getGameProfile().getName(),
                s.second.getGameProfile().getName()), active);
        for (ServerPlayer viewer : s.first.server.getPlayerList().getPlayers()) {
            if (!active || viewer.level() == s.pilot.level())
                ConcordPackets.link(viewer, v);
        }
    }

    /**
     * Joins the first name's first half, rounded up, to the second name's second half; e.g. "abcd"
     * and "wxyz" give "abyz", and "abc" and "xyz" give "abyz".
     */
    public static String fusedName(String first, String second) {
        return first.substring(0, Math.max(1, (first.length() + 1) / 2))
                + second.substring(Math.min(second.length() - 1, second.length() / 2));
    }

    /**
     * Sends each connected member their panel: partner name, pilot flag, ticks left (not below 0),
     * pooled health, both mana values, trait choices and up to 256 of the partner's castable
     * spells.
     */
    private static void sync(Session s, Component message) {
        for (ServerPlayer p : List.of(s.first, s.second)) {
            if (p.hasDisconnected()) continue;
            ServerPlayer other = s.other(p);
            List<String> spells = MagicServer.INSTANCE.profile(other).spells.stream()
                    .filter(id -> !id.equals(SPELL) && MagicCatalog.INSTANCE.spell(id) != null)
                    .limit(256).toList();
            ConcordPackets.send(p, new ConcordPackets.State(s.id,
                    other.getGameProfile().getName(), false, s.pilot == p,
                    (int) Math.max(0, s.until - now(s)),
                    s.pilot.getHealth(), s.pilot.getMaxHealth(),
                    ManaPool.refresh(p), ManaPool.refresh(other),
                    ConcordRaces.selected(p), ConcordRaces.choices(p),
                    spells, message));
        }
    }

    /**
     * The NONE id with empty fields tells the client no offer or session is active.
     */
    static void empty(ServerPlayer p, Component message) {
        if (!p.hasDisconnected())
            ConcordPackets.send(p, new ConcordPackets.State(ConcordPackets.NONE,
                    "", false, false, 0, 0, 0, 0, 0, "none", List.of(), List.of(), message));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        long now = e.getServer().overworld().getGameTime();
        // Offers are iterated over a copy because clearOffer removes them from the map.
        for (Offer offer : List.copyOf(OFFERS.values())) {
            if (now >= offer.until || offer.caster.hasDisconnected()
                    || offer.partner.hasDisconnected() || !offer.caster.isAlive()
                    || !offer.partner.isAlive())
                clearOffer(offer, ArcanaText.tr("arcana.soul_concord.invite_expired"));
        }
        // Sessions are iterated over a copy because split removes entries; the set removes the
        // duplicate value each session has.
        for (Session s : new HashSet<>(MEMBERS.values())) {
            // Within the 40-tick window after a dimension change, the partner left behind is
            // pulled across before the level check below can end the session.
            if (s.first.level() != s.second.level() && s.mover != null
                    && now < s.carryUntil && !s.first.hasDisconnected()
                    && !s.second.hasDisconnected()) {
                carry(s);
            }
            if (now >= s.until || s.first.hasDisconnected() || s.second.hasDisconnected()
                    || !s.first.isAlive() || !s.second.isAlive()
                    || s.first.level() != s.second.level()
                    || PrisonRealms.captured(s.first) || PrisonRealms.captured(s.second)) {
                split(s, false, ArcanaText.tr("arcana.soul_concord.ended"));
                continue;
            }
            // A rider that has lost its seat is re-seated; if that fails the session ends.
            if (s.co().getVehicle() != s.pilot && !reattach(s)) {
                split(s, false, ArcanaText.tr("arcana.soul_concord.ended"));
                continue;
            }
            // A borrow with no hold for more than 10 ticks is released.
            if (!s.borrowed.isEmpty() && now - s.lastHold > 10) releaseBorrow(s);
            if (now % 20 == 0) {
                // Every 20 ticks the first member pays 8 times the spell output factor in mana,
                // whoever is piloting; failure ends the session.
                if (!ManaPool.spend(s.first,
                        8 * SpellOutput.factor(s.first, SPELL))) {
                    split(s, false, ArcanaText.tr("arcana.soul_concord.out_of_magicule"));
                    continue;
                }
                ConcordRaces.refresh(s.pilot); sync(s, Component.empty());
                presence(s, true);
            }
            s.pilot.positionRider(s.co());
            // Each tick the rider's own health mirrors the body's fraction; e.g. body 30 of 40
            // with a rider maximum of 20 sets the rider to 15.
            s.co().setHealth(Math.max(.001f, ownMaximum(s.co())
                    * s.pilot.getHealth() / s.pilot.getMaxHealth()));
            // The recovery tag is refreshed every 5 ticks and also after damage.
            if (now % 5 == 0) save(s);
        }
    }

    /**
     * Highest priority cancels damage to the rider early, except damage types tagged as bypassing
     * invulnerability.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void incoming(LivingIncomingDamageEvent e) {
        if (co(e.getEntity()) && !e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY))
            e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damaged(LivingDamageEvent.Post e) {
        if (e.getEntity() instanceof ServerPlayer p && active(p)) save(session(p));
    }

    /**
     * Heals are cancelled while either member has NO_HEAL; a rider's heal goes to the pilot body
     * instead.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void heal(LivingHealEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !active(p)) return;
        if (members(p).stream().anyMatch(member -> ArtsStatus.has(member,
                ArtsStatus.Kind.NO_HEAL))) {
            e.setCanceled(true);
            return;
        }
        if (!co(p)) return;
        e.setCanceled(true); body(p).heal(e.getAmount());
    }

    /**
     * Splitting before hurting the partner means the partner's own death event finds no session
     * and does not recurse; the huge damage with invulnerable time reset makes both members die
     * together.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !active(p)) return;
        Session s = session(p); ServerPlayer other = s.other(p);
        split(s, true, ArcanaText.tr("arcana.soul_concord.fell"));
        if (other.isAlive()) { other.invulnerableTime = 0; other.hurt(e.getSource(), 1_000_000); }
    }

    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && active(p))
            split(session(p), false, ArcanaText.tr("arcana.soul_concord.partner_left"));
    }

    /**
     * Starts a 40-tick window in which tick will carry the partner after the mover; the carrying
     * flag makes carry's own teleport leave that window alone.
     */
    @SubscribeEvent
    public static void changed(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !active(p)) return;
        Session s = session(p);
        if (s.carrying) return;
        s.mover = p.getUUID();
        s.carryUntil = now(s) + 40;
    }

    /**
     * Dismounts the partner and teleports it to the mover's level and position; once they share a
     * level, the window is cleared and the rider reseated.
     */
    private static void carry(Session s) {
        ServerPlayer mover = s.first.getUUID().equals(s.mover) ? s.first : s.second;
        ServerPlayer other = s.other(mover); s.carrying = true;
        try {
            other.stopRiding();
            other.teleportTo(mover.serverLevel(), mover.getX(), mover.getY(),
                    mover.getZ(), mover.getYRot(), mover.getXRot());
            other.fallDistance = 0;
        } finally { s.carrying = false; }
        if (other.level() == mover.level()) {
            s.mover = null; s.carryUntil = 0; reattach(s);
        }
    }

    /**
     * Succeeds at once when already seated; otherwise both must live in one level, and a rider
     * more than 2 blocks away (4 squared) is teleported to the pilot first.
     */
    private static boolean reattach(Session s) {
        ServerPlayer pilot = s.pilot, co = s.co();
        if (co.getVehicle() == pilot) return true;
        if (!pilot.isAlive() || !co.isAlive() || co.level() != pilot.level())
            return false;
        co.stopRiding();
        if (co.distanceToSqr(pilot) > 4)
            co.teleportTo(pilot.getX(), pilot.getY(), pilot.getZ());
        if (!co.startRiding(pilot, true)) return false;
        pilot.positionRider(co);
        return true;
    }

    @SubscribeEvent public static void attack(AttackEntityEvent e) {
        if (co(e.getEntity())) e.setCanceled(true);
    }

    /**
     * Mobs choosing the immune rider as a target are redirected to the pilot body.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void target(LivingChangeTargetEvent e) {
        if (e.getNewAboutToBeSetTarget() instanceof ServerPlayer p && co(p))
            e.setNewAboutToBeSetTarget(body(p));
    }

    @SubscribeEvent public static void breakBlock(PlayerInteractEvent.LeftClickBlock e) {
        if (co(e.getEntity())) e.setCanceled(true);
    }

    /**
     * Lowest priority runs this after other login handlers; a remaining recovery tag means the
     * player rejoined without a split, so the fused modifiers, riding, traits and invisibility are
     * undone.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void joined(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)
                || !p.getPersistentData().contains(RECOVERY)) return;
        CompoundTag tag = p.getPersistentData().getCompound(RECOVERY);
        p.stopRiding();
        p.getAttribute(Attributes.MAX_HEALTH).removeModifier(HEALTH);
        p.getAttribute(Attributes.ATTACK_DAMAGE).removeModifier(DAMAGE);
        p.setInvisible(tag.getBoolean("invisible"));
        p.getPersistentData().remove(RECOVERY);
        ConcordRaces.clear(p);
        // Health is restored from the saved fraction, clamped to 0 to 1 and floored at .001 so the
        // player is not left at zero.
        p.setHealth(Math.max(.001f, Math.min(p.getMaxHealth(),
                p.getMaxHealth() * Math.clamp(tag.getFloat("healthRatio"), 0, 1))));
        empty(p, ArcanaText.tr("arcana.soul_concord.recovered"));
    }

    /**
     * Sessions are split while players are still present, so modifiers and recovery tags are
     * removed before shutdown.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent e) {
        for (Session s : new HashSet<>(MEMBERS.values()))
            split(s, false, ArcanaText.tr("arcana.soul_concord.ended"));
    }

    /**
     * After shutdown all static maps are emptied.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) {
        MEMBERS.clear(); OFFERS.clear(); REQUESTS.clear();
    }

    /**
     * Snapshot of the caller's session state as a map; unfused players get only the active flag.
     */
    public static Map<String, Object> debug(ServerPlayer p) {
        Session s = session(p);
        return s == null ? Map.of("active", false) : Map.of("active", true,
                "session", s.id.toString(), "pilot", s.pilot.getUUID().toString(),
                "partner", s.other(p).getUUID().toString(),
                "health", s.pilot.getHealth(), "maximum", s.pilot.getMaxHealth(),
                "ticks", s.until - now(s), "borrowed", s.borrowed,
                "trait", ConcordRaces.selected(p));
    }

    private SoulConcord() {}
}
