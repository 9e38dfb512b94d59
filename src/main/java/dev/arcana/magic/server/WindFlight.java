package dev.arcana.magic.server;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.antimagic.AntiMagicForms;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.text.ArcanaText;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Wing passives: flight paid as a continuous per-second upkeep, plus the
 * fall-damage and movement-check exemptions around leaving flight.
 */
public final class WindFlight {
    /**
     * Wind wings; its tier, mastery and passive entry are looked up under this id.
     */
    public static final String SPELL = "arcana:wind_flight";

    /** Shadow wings: the same craft with shadow effects and sounds. */
    public static final String SHADOW = "arcana:shadow_flight";

    /**
     * Spell ids that count as flight, a wider set than the three wing passives that activeSpell
     * reports.
     */
    public static boolean isFlightSpell(String id) {
        return SPELL.equals(id) || SHADOW.equals(id)
            || "arcana:cosmic_flight".equals(id) || "arcana:call_nimbus".equals(id) || "arcana:devil_wings".equals(id);
    }

    /**
     * The wing passive the player currently wears, if any: shadow wings first,
     * then wind flight, then Devil Wings.
     */
    public static String activeSpell(ServerPlayer p) {
        // The order of the checks below fixes which spell's tier and mastery price the upkeep when
        // several wings are worn.
        LinkedHashSet<String> passives = MagicServer.INSTANCE.profile(p).passives;
        final String active;
        if (passives.contains(SHADOW)) {
            active = SHADOW;
        } else if (passives.contains(SPELL)) {
            active = SPELL;
        } else if (passives.contains("arcana:devil_wings")) {
            active = "arcana:devil_wings";
        } else {
            active = null;
        }
        return active;
    }

    /** Whether any wing passive is worn. */
    public static boolean active(ServerPlayer p) {
        String f = activeSpell(p);
        return f != null;
    }

    /**
     * True only when shadow wings win the precedence in activeSpell, not merely when they are
     * worn.
     */
    public static boolean shadow(ServerPlayer p) {
        return SHADOW.equals(activeSpell(p));
    }

    /** Whether each player is holding boost. */
    private static final Map<UUID, Boolean> boosting = new HashMap<>();
    /** Game time of each player's last kick, for debouncing. */
    private static final Map<UUID, Long> lastBurst = new HashMap<>();
    /** Game time at which each player stopped flying. */
    private static final Map<UUID, Long> landed = new HashMap<>();
    /** Players who were flying at the last reconcile. */
    private static final Set<UUID> airborne = new HashSet<>();
    /** Players who left flight mid-air, spared until they land. */
    private static final Set<UUID> grounding = new HashSet<>();
    /** Players spared a landing after a spell shape, until they land. */
    private static final Set<UUID> shapeFalls = new HashSet<>();
    /** Players whose boost state changed since their presence was last sent. */
    private static final Set<UUID> dirty = new HashSet<>();

    /** Per-second upkeep by formation tier: cruising, and the extra while boosting. */
    private static final double[] CRUISE = {30, 20, 12};
    /**
     * Added on top of CRUISE while boosting; e.g. tier 0 boosting costs 30 + 50 = 80 per second
     * before relief.
     */
    private static final double[] BOOST = {50, 35, 20};

    static final PassiveHooks HOOKS = hooks(false);
    static final PassiveHooks SHADOW_HOOKS = hooks(true);

    /**
     * Builds the passive hooks for either wing kind; the flag only picks effects and sounds.
     */
    private static PassiveHooks hooks(boolean shadow) {
        return new PassiveHooks() {
            @Override
            public void enable(ServerPlayer p, MagicCatalog.Spell s) {
                burst(p, 0, shadow);
            }

            @Override
            public boolean second(ServerPlayer p, MagicCatalog.Spell s) {
                // Upkeep is charged per tick in tick(), so the per-second charge is always
                // allowed.
                return true;
            }

            @Override
            public boolean tick(ServerPlayer p) {
                // Runs every tick while the passive is worn, so fall distance never builds up
                // during flight.
                p.resetFallDistance();
                // Sends presence at most once per change, and before the upkeep check, so a
                // changed boost state still goes out on the tick wings end.
                if (dirty.remove(p.getUUID())) {
                    MagicServer.INSTANCE.presence(p);
                }
                String spell = activeSpell(p);
                if (spell == null) {
                    // No wing passive worn: returns false without charging.
                    return false;
                }
                int tier = SpellEvolution.tier(p, spell);
                // Per-second upkeep spread over 20 ticks; e.g. tier 1 cruising at mastery 10 costs
                // 20 × 0.7 / 20 = 0.7 mana a tick.
                double cost = upkeep(SpellMastery.level(p, spell), tier, boosting(p)) / 20.0;
                // A failed spend returns false, which the caller treats as running out of upkeep.
                return ManaPool.spend(p, cost);
            }

            @Override
            public void disable(ServerPlayer p, boolean broke, boolean byBind) {
                // Clears per-session input state; landing, airborne and fall-sparing state stay so
                // the fall after release is still handled.
                boosting.remove(p.getUUID());
                lastBurst.remove(p.getUUID());
                dirty.remove(p.getUUID());
                // A release through the bind plays no landing burst.
                if (!byBind) {
                    burst(p, 2, shadow);
                }
            }

            @Override
            public Component releasedText(MagicCatalog.Spell sp, boolean byBind) {
                return ArcanaText.tr("arcana.wind_flight.released");
            }
        };
    }

    /** Upkeep multiplier from mastery: 3% less per level, up to 30% at level 10. */
    public static double relief(int level) {
        // Levels below 0 give no relief and above 10 give no more; e.g. level 4 gives 0.88.
        return 1.0 - 0.03 * Math.clamp(level, 0, 10);
    }

    /** Per-second upkeep at a formation tier. */
    public static double upkeep(int level, int tier, boolean boosting) {
        // The tier must index CRUISE and BOOST, so it has to be 0 to 2.
        return (CRUISE[tier] + (boosting ? BOOST[tier] : 0)) * relief(level);
    }

    /** Mastery relief of the active wing spell. */
    private static double relief(ServerPlayer p) {
        String spell = activeSpell(p);
        // With no wing worn, relief is taken at level 0, which is 1.0.
        return relief(spell == null ? 0 : SpellMastery.level(p, spell));
    }

    /** Mana cost of a kick by formation tier, before relief. */
    public static final double[] BURST = {8, 5, 3};
    /**
     * BURST_FLOOR is not read anywhere in this class.
     */
    private static final int BURST_FLOOR = 5;

    /** Ticks after stopping flight during which a fall is still spared. */
    private static final int FALL_GRACE = 10;

    /** Persistent-data keys that keep fall sparing across logins. */
    private static final String FALLING = "arcana_flight_fall";
    /**
     * Stored in the player's persistent data so joined() can restore the sparing sets.
     */
    private static final String SHAPE_FALL = "arcana_shape_fall";

    private WindFlight() {
    }

    /** Updates the boost state and handles a kick. */
    public static void input(ServerPlayer p, boolean boost, boolean kick) {
        UUID id = p.getUUID();
        // Boost input without wings worn is dropped, so a stale boost cannot carry into the next
        // flight.
        if (!active(p)) {
            boosting.remove(id);
            return;
        }
        // put returns the previous value, which is null on the first input; a change only marks
        // the player dirty, and the send happens in the next tick hook.
        if (!Objects.equals(boosting.put(id, boost), boost)) {
            dirty.add(id);
        }
        if (!kick) {
            return;
        }
        // Kicks within 5 ticks of the previous one still pay but fire no burst.
        long now = p.level().getGameTime();
        // Long.MIN_VALUE / 2 stands for never, so the subtraction cannot overflow and the first
        // kick is never rapid.
        boolean rapid = now - lastBurst.getOrDefault(id, Long.MIN_VALUE / 2) < 5L;
        // Recorded even for rapid kicks, so holding a steady spam of kicks keeps every burst
        // suppressed.
        lastBurst.put(id, now);
        // Devil Wings pay a kick in anti-magic; other wings pay a tier toll in mana, relieved by mastery.
        boolean toTheSky = "arcana:devil_wings".equals(activeSpell(p));
        final boolean fell = toTheSky ? AntiMagic.spend(p, AntiMagicForms.kick(p))
            : ManaPool.spend(p, BURST[SpellEvolution.tier(p, activeSpell(p))] * relief(p));
        // A kick that could not be paid fires no burst.
        if (fell && !rapid) {
            burst(p, 1, shadow(p));
        }
    }

    /**
     * Sends the flight burst to trackers and the player and plays its sound;
     * kind 0 is takeoff, 1 a kick and 2 landing.
     */
    private static void burst(ServerPlayer p, int kind, boolean shadow) {
        Vec3 look = p.getLookAngle();
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
            new MagicPackets.FlightBurst(p.getUUID(), kind,
                p.getX(), p.getY(), p.getZ(), (float) look.x, (float) look.y, (float) look.z,
                AntiMagic.auraColour(p,
                    MagicServer.INSTANCE.profile(p).soulColor), shadow));
        // Shadow wings have only on and off sounds, so a kick also plays aura_on.
        MagicSounds.at(p, shadow ? (kind == 2 ? "aura_off" : "aura_on") : switch (kind) {
            case 0 -> "flight_takeoff";
            case 1 -> "flight_boost";
            default -> "flight_land";
        });
    }

    /**
     * Tracks the moment flight ends and clears fall sparing once the player reaches ground, water
     * or a ladder, or dies.
     */
    public static void reconcile(ServerPlayer p) {
        UUID id = p.getUUID();
        // A dead player counts as having stopped flying, so the landing grace begins at death.
        if (active(p) && p.isAlive()) {
            airborne.add(id);
            // Wing flight replaces elytra gliding.
            if (p.isFallFlying()) {
                // Elytra gliding is cancelled every reconcile while wings are active.
                p.stopFallFlying();
            }
        } else if (airborne.remove(id)) {
            // Just stopped flying: clear the fall distance and start the landing grace.
            p.resetFallDistance();
            // Starts the FALL_GRACE window used by recentlyLanded.
            landed.put(id, p.level().getGameTime());
        }
        // Sparing lasts until any safe stop, not a set time, and the persistent flag is cleared
        // with it.
        if (grounding.contains(id) && (p.onGround() || p.isInWater() || p.onClimbable() || !p.isAlive())) {
            grounding.remove(id);
            p.getPersistentData().remove(FALLING);
        }
        if (shapeFalls.contains(id) && (p.onGround() || p.isInWater() || p.onClimbable() || !p.isAlive())) {
            shapeFalls.remove(id);
            p.getPersistentData().remove(SHAPE_FALL);
        }
    }

    /** Stopped flying within the last FALL_GRACE ticks. */
    private static boolean recentlyLanded(ServerPlayer p) {
        // An absent entry counts as never landed; the halved minimum keeps the subtraction from
        // overflowing.
        return p.level().getGameTime()
            - landed.getOrDefault(p.getUUID(), Long.MIN_VALUE / 2) < FALL_GRACE;
    }

    /**
     * Exempt from fall damage: flying, just stopped flying, or falling after
     * leaving flight mid-air or after a spell shape.
     */
    public static boolean sparedFall(ServerPlayer p) {
        return active(p) || recentlyLanded(p) || grounding.contains(p.getUUID()) || shapeFalls.contains(p.getUUID());
    }

    /**
     * Exempt from movement checks: flying, just stopped flying, or falling after
     * leaving flight mid-air. Spell-shape falls are not exempt.
     */
    public static boolean exemptFromMovementChecks(ServerPlayer p) {
        // Unlike sparedFall, a spell-shape fall does not earn this exemption.
        return active(p) || recentlyLanded(p) || grounding.contains(p.getUUID());
    }

    /** Spares the next landing after a spell shape, kept across logins. */
    public static void spareLanding(ServerPlayer p) {
        shapeFalls.add(p.getUUID());
        p.getPersistentData().putBoolean(SHAPE_FALL, true);
    }

    /** Left flight mid-air: spare the fall until landing, kept across logins. */
    public static void leftMidFlight(ServerPlayer p) {
        grounding.add(p.getUUID());
        p.getPersistentData().putBoolean(FALLING, true);
    }

    /** Restores fall sparing on login. */
    public static void joined(ServerPlayer p) {
        // Anyone logging in with wings worn is also treated as falling, since flight state does
        // not survive a login.
        if (p.getPersistentData().getBoolean(FALLING) || active(p)) {
            grounding.add(p.getUUID());
        }
        if (p.getPersistentData().getBoolean(SHAPE_FALL)) {
            shapeFalls.add(p.getUUID());
        }
    }

    public static boolean boosting(ServerPlayer p) {
        // A stored boost only counts while wings are still worn.
        return active(p) && boosting.getOrDefault(p.getUUID(), false);
    }

    /** Whether the worn wings allow free casting: Devil Wings always, other wings from tier 2. */
    public static boolean castsFreely(ServerPlayer p) {
        String spell = activeSpell(p);
        return spell != null
            && ("arcana:devil_wings".equals(spell) || SpellEvolution.tier(p, spell) >= 2);
    }

    /** Drops a player's flight state. */
    public static void forget(UUID id) {
        // Fall sparing sets and persistent flags are kept, so a player leaving mid-fall is still
        // spared on return.
        boosting.remove(id);
        lastBurst.remove(id);
        landed.remove(id);
        airborne.remove(id);
        dirty.remove(id);
    }
}
