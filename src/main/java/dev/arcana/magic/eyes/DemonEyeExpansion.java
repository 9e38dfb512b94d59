package dev.arcana.magic.eyes;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.disguise.Disguise;
import dev.arcana.magic.arts.unique.EyeShadow;
import dev.arcana.magic.data.MobExistence;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.deflectingaura.DeflectionStatus;
import dev.arcana.magic.fire.FireDamage;
import dev.arcana.magic.progression.EyeSacrificeMagicule;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.server.EpOutput;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellDamage;
import dev.arcana.magic.server.WindFlight;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.shield.ShieldLayers;
import dev.arcana.text.ArcanaText;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** The eye mechanics beyond opening and closing: resilience and sacrifice armor and health;
 *  sacrifice senses and growth; gravity as a per-tick field; the realm's healing; insight's
 *  siphon; pain's sun; death's substitute; immortality's rescue; and the eye auras. */
@EventBusSubscriber(modid = "arcana")
public final class DemonEyeExpansion {
    /** Visual style id used for the eye auras, the siphon and the sun. */
    public static final int STYLE = 593;

    public static final String SACRIFICES = "arcana_eye_sacrifices";
    private static final String DEATH_REST = "arcana_eye_death_rest";
    private static final String RESCUED = "arcana_eye_rescued_until";

    private DemonEyeExpansion() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("arcana", path);
    }

    private static long now(ServerPlayer p) {
        return p.server.overworld().getGameTime();
    }

    private static boolean open(ServerPlayer p, String eye) {
        return p.isAlive() && !p.isSpectator() && EyeService.state(p).hasOpen(eye);
    }

    // ---- EP ----

    /** Players use their shown EP (at least 1); other entities their mob EP. */
    public static double ep(LivingEntity e) {
        // The floor of 1 keeps a player's EP positive when it is compared against half or below.
        return e instanceof ServerPlayer p ? Math.max(1, EpOutput.shown(p)) : MobExistence.INSTANCE.ep(e);
    }

    // ---- absorption — the spell-stealing field ----

    public static boolean absorbing(ServerPlayer p) {
        return open(p, "absorption");
    }

    /** A spell that can be absorbed: spell damage that is not untouchable, not Flame Emperor's,
     *  not from a direct entity that refuses deflection, and not bypassing the absorbing aura. */
    public static boolean absorbable(ServerPlayer p, DamageSource source) {
        if (!ArtsDamage.isSpell(source) || ArtsDamage.untouchable(source)) return false;
        if (source.is(FireDamage.FLAME_EMPEROR)) return false;
        if (source.getDirectEntity() instanceof DeflectionStatus d && !d.arcanaCanDeflect()) return false;
        return !DeflectingAura.bypassed(p, source.getEntity(), "arcana:absorbing_aura");
    }

    // ---- what the eye aims at ----

    /** The entity under the eye: the nearest pickable one along the gaze, short of any block. */
    public static Entity aimed(ServerPlayer p, double range) {
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(range));
        BlockHitResult wall = p.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        double limit = wall.getType() == HitResult.Type.MISS
                ? range * range : eye.distanceToSqr(wall.getLocation());
        Entity hit = null;
        // The search box covers the whole ray plus one block of margin. Each candidate's box is
        // inflated by 0.15 so thin entities are easier to hit.
        for (Entity e : p.level().getEntities(p, p.getBoundingBox()
                .expandTowards(p.getLookAngle().scale(range)).inflate(1.0),
                e -> e.isAlive() && e.isPickable())) {
            Optional<Vec3> clip = e.getBoundingBox().inflate(0.15).clip(eye, end);
            // Starting the limit at the wall distance means entities behind a block are never
            // chosen, and the nearest remaining hit wins.
            if (clip.isPresent() && eye.distanceToSqr(clip.get()) < limit) {
                limit = eye.distanceToSqr(clip.get());
                hit = e;
            }
        }
        return hit;
    }

    /** Why this eye may not open now, in English ("" = it may). */
    public static String refusal(ServerPlayer p, Eyes.Kind kind) {
        var why = refusalText(p, kind);
        return why == null ? "" : ArcanaText.english(why);
    }

    /** Why this eye may not open now (null = allowed). */
    @Nullable
    public static Component refusalText(ServerPlayer p, Eyes.Kind kind) {
        if (kind.id().equals("insight")) {
            if (!(aimed(p, 8.0) instanceof ServerPlayer t) || !hostile(p, t, 8.0)) {
                return ArcanaText.tr("arcana.eye.insight.refusal.aim");
            }
            if (MagicServer.INSTANCE.profile(t).knowledge <= 0) {
                return ArcanaText.tr("arcana.eye.insight.refusal.empty");
            }
            if (MagicServer.INSTANCE.profile(p).knowledge >= 1000000000) {
                return ArcanaText.tr("arcana.eye.insight.refusal.full");
            }
        }
        if (kind.id().equals("realm")) return EyeRealm.refusalText(p);
        if (kind.id().equals("shadow") && !EyeShadow.canRise(p)) {
            return ArcanaText.tr("arcana.eye.shadow.refusal.space");
        }
        return null;
    }

    // ---- open / close / tick hooks ----

    public static void opened(ServerPlayer p, Eyes.Kind kind) {
        switch (kind.id()) {
            case "shadow" -> EyeShadow.unleash(p);
            case "realm" -> EyeRealm.enter(p);
            case "insight" -> {
                if (aimed(p, 8.0) instanceof ServerPlayer t && hostile(p, t, 8.0)) {
                    Siphon s = new Siphon(t, now(p));
                    SIPHONS.put(p.getUUID(), s);
                    ArtsVisuals.make(p.serverLevel(), STYLE).id(s.visual).owner(p).target(t)
                            .part(5).at(p.position()).radius(0.6).duration(601).live();
                }
            }
            case "pain" -> pain(p);
            case "resilience" -> aura(p, kind.id(), 1, 0.8, 0);
            case "immortality" -> aura(p, kind.id(), 2, 1.1, 0);
            case "death" -> aura(p, kind.id(), 3, 1.1, 0);
            case "gravity" -> aura(p, kind.id(), 4, 2.0, 0);
            default -> { }
        }
    }

    public static void closed(ServerPlayer p, Eyes.Kind kind) {
        switch (kind.id()) {
            case "shadow" -> EyeShadow.dismiss(p);
            case "resilience" -> { ARMOR.remove(p.getUUID()); armor(p, 0); }
            case "insight" -> {
                // A siphon held for its full duration delivers whatever is still owed.
                Siphon s = SIPHONS.remove(p.getUUID());
                if (s != null) {
                    // An eye closed before 600 ticks forfeits the rest. A siphon held the full
                    // time is paid at elapsed 600, which owes exactly total − moved.
                    if (now(p) - s.began >= 600) transfer(p, s, 600);
                    ArtsVisuals.finish(s.visual, 20);
                }
            }
            case "pain" -> endSun(p.getUUID());
            default -> { }
        }
        endAura(p.getUUID(), kind.id());
    }

    public static void tick(ServerPlayer p, Eyes.Kind kind, long age) {
        switch (kind.id()) {
            case "insight" -> {
                Siphon s = SIPHONS.get(p.getUUID());
                // The eye closes once the siphon is gone or its transfer is over.
                if (s == null || !transfer(p, s, age)) {
                    EyeService.dismiss(p, "insight", ArcanaText.tr("arcana.eye.insight.siphon_ends"));
                }
            }
            case "death" -> { // soul damage to every enemy within 16 blocks, once a second
                // Runs once every 20 ticks of eye age.
                if (age % 20 == 0) for (LivingEntity e : enemies(p, 16)) {
                    SpellDamage.power(e,
                            () -> e.hurt(ArtsDamage.of(p, ArtsDamage.SOUL), 4f));
                }
            }
            case "pain" -> {
                Sun s = SUNS.get(p.getUUID());
                if (s != null && age % 10 == 0) {
                    for (LivingEntity e : p.serverLevel().getEntitiesOfClass(LivingEntity.class,
                            new AABB(s.at, s.at).inflate(s.radius), e -> e != p && e.isAlive())) {
                        // The true radius, not the box (corners are farther away); enmity; and
                        // no shield between the sun and its target.
                        if (e.position().distanceToSqr(s.at) > s.radius * s.radius) continue;
                        if (!ArtsTargets.enemy(p, e) || !p.hasLineOfSight(e)) continue;
                        if (ProtectionShields.shelters(e, s.at, p)) continue;
                        SpellDamage.power(e,
                                () -> e.hurt(ArtsDamage.of(p, ArtsDamage.FLAME), s.damage));
                    }
                }
            }
            default -> { }
        }
    }

    /** A siphon's share due at a tick offset: the floor of the elapsed fraction, so an early
     *  drop owes its bite and a full drain owes the whole of it. */
    public static int siphonDue(int total, long elapsed) {
        // Multiplies in long so total × 600 cannot overflow int, and clamps elapsed to 0..600 so
        // the result lies between 0 and total. Example: total 1000 at elapsed 150 gives 1000 × 150
        // / 600 = 250; elapsed 900 still gives 1000; a negative total owes 0.
        return (int) ((long) Math.max(0, total) * Math.clamp(elapsed, 0L, 600L)
                / 600L);
    }

    /** Move knowledge from the siphon's target — false once the draw is over (mage full, target
     *  drained, or the whole amount delivered). */
    private static boolean transfer(ServerPlayer p, Siphon s, long elapsed) {
        ServerPlayer t = p.server.getPlayerList().getPlayer(s.target);
        if (t == null || !hostile(p, t, 16.0)) return false;
        MagicProfile mine = MagicServer.INSTANCE.profile(p);
        MagicProfile theirs = MagicServer.INSTANCE.profile(t);
        // The move is what is due minus what has already moved, capped by what the target still
        // holds and by the room left under the 1,000,000,000 ceiling. Example: due 250, moved 200,
        // target holds 30, mage has 999,999,990, so the move is min(50, min(30, 10)) = 10.
        int move = Math.min(Math.max(0, siphonDue(s.total, elapsed) - s.moved),
                Math.min(theirs.knowledge, 1000000000 - mine.knowledge));
        if (move > 0) {
            theirs.knowledge -= move;
            mine.knowledge += move;
            s.moved += move;
            mine.save(p);
            theirs.save(t);
            // Both profiles are saved on every move, but clients are synced only once a second or
            // on the final tick, to limit packets.
            if (elapsed % 20 == 0 || elapsed >= 600L) {
                MagicServer.INSTANCE.sync(p, false);
                MagicServer.INSTANCE.sync(t, false);
            }
        }
        // Each of these three conditions ends the draw: the mage is at the ceiling, the target is
        // empty, or the full total has moved. Any one of them makes tick dismiss the eye.
        return mine.knowledge < 1000000000 && theirs.knowledge > 0
                && s.moved < s.total;
    }

    private static boolean hostile(ServerPlayer p, LivingEntity t, double range) {
        return t != p && t.isAlive() && t.level() == p.level() && t.distanceToSqr(p) <= range * range
                && ArtsTargets.enemy(p, t) && p.hasLineOfSight(t)
                && !ProtectionShields.shelters(t, p.getEyePosition(), p);
    }

    private static List<LivingEntity> enemies(ServerPlayer p, double range) {
        return p.serverLevel().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(range),
                e -> hostile(p, e, range));
    }

    // ================= passive sweeps =================

    public static void passive(ServerPlayer p) {
        EyeShadow.ensure(p);

        // Re-create the aura of any open eye whose visual is missing.
        for (String id : List.of("resilience", "immortality", "death", "gravity")) {
            if (!open(p, id)) continue;
            // A visual that ArtsVisuals no longer knows (expired or dropped) is reopened through
            // opened, which creates a fresh aura.
            UUID prior = AURAS.getOrDefault(p.getUUID(), Map.of()).get(id);
            if (prior == null || ArtsVisuals.current(prior) == null) opened(p, Eyes.get(id));
        }

        // Resilience: expire old layers and refresh the armor they give.
        Deque<Long> layers = ARMOR.get(p.getUUID());
        if (layers != null) {
            layers.removeIf(t -> t <= now(p));
            // Armor is 2 per live layer while resilience stays open. Layers may outlive a closed
            // eye here but give nothing.
            armor(p, open(p, "resilience") ? layers.size() * 2 : 0);
            if (layers.isEmpty()) ARMOR.remove(p.getUUID());
        }

        int sacrificed = ownsSacrifice(p) ? sacrifices(p).size() : 0;
        modifier(p, Attributes.MAX_HEALTH, SACRIFICE_HEALTH, sacrificed * 4.0);
        // One sacrifice gives 4 max health; each full 5 sacrifices give 2 armor, capped at 20.
        // Example: 12 sacrifices give 48 health and 12 / 5 × 2 = 4 armor, because of integer
        // division.
        modifier(p, Attributes.ARMOR, SACRIFICE_ARMOR, Math.min(20, sacrificed / 5 * 2.0));
        // Clamps health after max health drops, for example when ownership of the sacrifice eye is
        // lost.
        if (p.getHealth() > p.getMaxHealth()) p.setHealth(p.getMaxHealth());

        if (sacrificed >= 5 && p.isAlive() && !p.isSpectator()) {
            // The aura grows by 0.035 per sacrifice from 0.7, with the growth capped at 1.2, so 35
            // or more sacrifices give radius 1.9.
            aura(p, "sacrifice", 6, 0.7 + Math.min(1.2, sacrificed * 0.035), sacrificed);
        } else {
            endAura(p.getUUID(), "sacrifice");
        }

        // The sacrifice eye's sense, every two seconds while it sees.
        if (p.tickCount % 40 == 0 && EyeService.state(p).seeing("sacrifice")) sniff(p);

        // Inside the realm: restore 5% of health and mana each second.
        if (p.tickCount % 20 == 0 && EyeRealm.inside(p) && EyeService.state(p).side("realm") >= 0) {
            p.heal(Math.max(1f, p.getMaxHealth() * 0.05f));
            ManaPool.restore(p,
                    Math.max(5.0, ManaPool.maximum(p) * 0.05));
        }
    }

    // ================= gravity =================

    /**
     * The strongest gravity acting on a player from hostile open gravity eyes within 24 blocks:
     * 0 for none, 1 for the weak pull, 2 for the strong pull.
     */
    public static int gravity(ServerPlayer t) {
        if (!t.isAlive() || t.isSpectator()) return 0;
        int strength = 0;
        for (ServerPlayer p : t.server.getPlayerList().getPlayers()) {
            if (!open(p, "gravity") || !hostile(p, t, 24.0)) continue;
            strength = Math.max(strength, gravityStrength(ep(p), ep(t)));
        }
        return strength;
    }

    /** A target with less EP than the wielder gets the strong pull; otherwise the weak one. */
    public static int gravityStrength(double wielderEp, double targetEp) {
        // Equal EP gets only the weak pull.
        return targetEp < wielderEp ? 2 : 1;
    }

    /** Airborne and either flying by abilities or by wind flight. */
    public static boolean flying(ServerPlayer p) {
        return !p.onGround() && (p.getAbilities().flying || WindFlight.active(p));
    }

    /** The velocity after the gravity pull of the given strength. */
    public static Vec3 pull(ServerPlayer target, int strength, Vec3 current) {
        if (strength == 0) return current;
        double y;
        // Sinking speed in the air is held between −0.18 and −1.6 and deepens by 0.10 each tick.
        // Horizontal speed keeps 95%, while the weak pull keeps only 70%.
        if (strength == 2) {
            // Strong pull: no rising on the ground, a steady sink in the air.
            y = target.onGround() ? Math.min(0.0, current.y)
                    : Math.max(-1.6, Math.min(-0.18, current.y - 0.10));
        } else {
            boolean airborne = flying(target);
            // The weak pull makes a flying target sink at −0.25 or faster, and caps a non-flying
            // target's upward speed at 0.12.
            y = airborne ? Math.min(-0.25, current.y) : Math.min(0.12, current.y);
        }
        return new Vec3(current.x * (strength == 1 ? 0.70 : 0.95), y,
                current.z * (strength == 1 ? 0.70 : 0.95));
    }

    private static final Map<UUID, Integer> GRAVITY_SENT = new HashMap<>();

    /** Applies gravity each server tick and keeps each client told of its current strength. */
    @SubscribeEvent
    public static void fieldTick(ServerTickEvent.Post event) {
        for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
            int g = gravity(p);
            int prior = GRAVITY_SENT.getOrDefault(p.getUUID(), -1);
            // Send on change, and resend the unchanged strength every 40 ticks.
            if (prior != g || p.tickCount % 40 == 0) {
                GRAVITY_SENT.put(p.getUUID(), g);
                PacketDistributor.sendToPlayer(p,
                        new EyePackets.Gravity(g));
            }
            if (g == 0) continue;
            p.setDeltaMovement(pull(p, g, p.getDeltaMovement()));
            p.hurtMarked = true; // push the corrected velocity even when nothing else dirties it
            // The strong pull also cancels ability flight.
            if (g == 2 && p.getAbilities().flying) {
                p.getAbilities().flying = false;
                p.onUpdateAbilities();
            }
        }
    }

    /** Gravity also limits jumps: no jump under the strong pull, a capped one under the weak. */
    @SubscribeEvent
    public static void jump(LivingEvent.LivingJumpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        int g = gravity(p);
        Vec3 m = p.getDeltaMovement();
        if (g > 0) p.setDeltaMovement(m.x, g == 2 ? 0.0 : Math.min(0.12, m.y), m.z);
    }

    // ================= pain & resilience: the damage feed =================

    // Damage taken, timestamped, for the pain eye's sun.
    private record Hit(long at, float damage) {}
    private static final Map<UUID, Deque<Hit>> PAIN = new HashMap<>();
    private static final Map<UUID, Deque<Long>> ARMOR = new HashMap<>();

    @SubscribeEvent
    public static void wounded(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || event.getNewDamage() <= 0) return;
        if (EyeService.state(p).known.contains("pain")) {
            Deque<Hit> q = PAIN.computeIfAbsent(p.getUUID(), u -> new ArrayDeque<>());
            q.removeIf(h -> h.at <= now(p) - 600L);
            // Caps the queue at 512 hits so constant chip damage cannot grow it without bound.
            // Each hit is capped at max health so a single huge hit cannot inflate the sun.
            if (q.size() >= 512) q.removeFirst();
            q.addLast(new Hit(now(p), Math.min(event.getNewDamage(), p.getMaxHealth()))); // capped at max health
        }
        if (open(p, "resilience")) {
            Deque<Long> layers = ARMOR.computeIfAbsent(p.getUUID(), u -> new ArrayDeque<>());
            layers.removeIf(t -> t <= now(p));
            // At most 10 layers, giving 20 armor; at the cap the oldest layer is dropped to make
            // room. Each layer lasts 200 ticks.
            if (layers.size() >= 10) layers.removeFirst();
            layers.addLast(now(p) + 200);
            armor(p, layers.size() * 2);
        }
    }

    // ================= death & immortality =================

    private static boolean tradingDeath = false;

    /**
     * A thing is about to die: death's eye spends a nearby weaker enemy instead (a soul hit of
     * 100×max+100), and immortality's eye sends the victim to Heaven for 100 mana. Both refuse
     * targets whose soul is anchored by a shield.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fatal(LivingDamageEvent.Pre event) {
        LivingEntity t = event.getEntity();
        // This runs only for hits that would kill: damage must be positive and at least current
        // health. LOWEST priority lets it see the damage after other handlers have changed it.
        if (!(t.level() instanceof ServerLevel) || !t.isAlive()
                || event.getNewDamage() <= 0 || event.getNewDamage() < t.getHealth()) return;
        if (ArtsDamage.untouchable(event.getSource())) return;

        // Death — the nearest enemy with at most half the wielder's EP dies in her place.
        if (!tradingDeath && t instanceof ServerPlayer p && open(p, "death")
                && p.getPersistentData().getLong(DEATH_REST) <= now(p)) {
            for (LivingEntity e : enemies(p, 16).stream()
                    .sorted(Comparator.comparingDouble(p::distanceToSqr)).toList()) {
                // Only enemies with at most half the wielder's EP qualify. Example: a wielder at
                // EP 400 can spend an enemy at 200 but not one at 201. Soul-anchored enemies are
                // skipped.
                if (ep(e) > ep(p) * 0.5 || ProtectionShields.anchorsSoul(e))
                    continue;
                // The flag stops this handler from trading again when the sacrificed enemy's own
                // fatal hit fires it recursively. The finally clears the flag even if hurt throws.
                tradingDeath = true;
                try {
                    SpellDamage.power(e, () ->
                            e.hurt(ArtsDamage.of(p, ArtsDamage.SOUL),
                                    e.getMaxHealth() * 100f + 100f));
                } finally {
                    tradingDeath = false;
                }
                // The trade counts only if the enemy really dies. If it survives, the next nearest
                // candidate is tried, and after that the immortality rescue.
                if (e.isDeadOrDying()) {
                    event.setNewDamage(0f);
                    p.setHealth(Math.max(1f, p.getMaxHealth() * 0.25f));
                    // Death's eye then rests for 6000 ticks of overworld game time; clone copies
                    // this timestamp so the rest survives respawn.
                    p.getPersistentData().putLong(DEATH_REST, now(p) + 6000);
                    flash(p, "death");
                    return;
                }
            }
        }

        // Immortality — an open eye within 24 blocks that sees the victim sends it to Heaven.
        if (!ProtectionShields.anchorsSoul(t)
                && t.getPersistentData().getLong(RESCUED) <= t.level().getServer().overworld().getGameTime()) {
            for (ServerPlayer p : t.level().getServer().getPlayerList().getPlayers()) {
                if (p == t || p.level() != t.level() || !open(p, "immortality")
                        || p.distanceToSqr(t) > 24 * 24 || !p.hasLineOfSight(t)) continue;
                // Mana is spent only after the rescue succeeds, so a failed teleport costs
                // nothing. The first eligible eye holder in player-list order pays.
                if (ManaPool.canAfford(p, 100.0) && RealmTravel.rescueToHeaven(t)) {
                    ManaPool.spend(p, 100.0);
                    t.setHealth(Math.max(1f, t.getMaxHealth() * 0.25f));
                    // The rescue cooldown is stored on the victim, so any immortality eye is
                    // blocked from rescuing that victim again for 1200 ticks.
                    t.getPersistentData().putLong(RESCUED, now(p) + 1200);
                    event.setNewDamage(0f);
                    flash(p, "immortality");
                    return;
                }
            }
        }
    }

    // ================= pain: the sun =================

    private record Sun(UUID owner, UUID visual, Vec3 at, double radius, float damage, long until) {}
    private static final Map<UUID, Sun> SUNS = new HashMap<>();

    private static void pain(ServerPlayer p) {
        endSun(p.getUUID());
        Deque<Hit> q = PAIN.remove(p.getUUID());
        double wounds = 0;
        // Only hits from the last 600 ticks count. The queue is removed here, so opening the eye
        // spends the recorded pain.
        if (q != null) for (Hit h : q) if (h.at > now(p) - 600L) wounds += h.damage;
        // Radius grows with the square root of the pain taken, capped at 24. Example: 100 damage
        // gives 4 + 10 × 1.5 = 19. Damage per hit is 2 + 0.15 × wounds, capped at 40, so 100
        // damage gives 17.
        double radius = Math.min(24.0, 4.0 + Math.sqrt(wounds) * 1.5);
        float damage = (float) Math.min(40.0, 2.0 + wounds * 0.15);
        UUID visual = UUID.randomUUID();
        Vec3 at = p.position().add(0, 1.5, 0);
        SUNS.put(p.getUUID(), new Sun(p.getUUID(), visual, at, radius, damage, now(p) + 200));
        ArtsVisuals.make(p.serverLevel(), STYLE).id(visual).owner(p).part(0).at(at).radius(radius)
                .duration(200).live();
    }

    private static void endSun(UUID player) {
        Sun s = SUNS.remove(player);
        if (s != null) ArtsVisuals.finish(s.visual, 35);
    }

    // ================= sacrifice: form, bonuses, senses, takings =================

    /** Armor from resilience layers, kept apart from the sacrifice armor. */
    private static final ResourceLocation RESILIENCE_ARMOR = id("eye_resilience_armor");
    private static final ResourceLocation SACRIFICE_HEALTH = id("eye_sacrifice_health");
    private static final ResourceLocation SACRIFICE_ARMOR = id("eye_sacrifice_armor");

    /**
     * Set a transient ADD_VALUE modifier to the given amount, removing it at zero; leaves it
     * untouched when the amount is already right.
     */
    private static void modifier(ServerPlayer p, Holder<Attribute> attribute,
                                ResourceLocation key, double amount) {
        AttributeInstance instance = p.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier existing = instance.getModifier(key);
        // Skipping an unchanged amount avoids a remove-and-add every tick, since passive calls
        // this constantly. Because only positive amounts are added, zero or negative means no
        // modifier.
        if (existing != null && existing.amount() == amount) return;
        if (existing != null) instance.removeModifier(key);
        if (amount > 0) instance.addTransientModifier(new AttributeModifier(key, amount,
                AttributeModifier.Operation.ADD_VALUE));
    }

    private static void armor(ServerPlayer p, double amount) {
        modifier(p, Attributes.ARMOR, RESILIENCE_ARMOR, amount);
    }

    private static boolean ownsSacrifice(ServerPlayer p) {
        return EyeService.state(p).known.contains("sacrifice")
                && EyeRegistry.get(p.server).owns(p.getUUID(), "sacrifice");
    }

    /** Sacrifices held by this form, validated against ids this server actually defines. */
    public static Set<String> sacrifices(ServerPlayer p) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        ListTag list = p.getPersistentData().getList(SACRIFICES, Tag.TAG_STRING);
        for (Tag t : list) {
            // Ids this server no longer defines are dropped when read, so stale persistent data
            // cannot count toward the bonuses.
            if (Eyes.get(t.getAsString()) != null) out.add(t.getAsString());
        }
        return out;
    }

    /** Feed an eye item to the sacrifice eye, releasing that eye's record when the item is the
     *  genuine one. Returns whether the item was handled. */
    public static boolean sacrifice(ServerPlayer p, ItemStack stack) {
        if (!ownsSacrifice(p) || EyeService.state(p).side("sacrifice") < 0
                || !(stack.getItem() instanceof EyeItem item)) return false;
        String consumed = item.eye();
        Eyes.Kind kind = Eyes.get(consumed);
        Set<String> taken = sacrifices(p);
        // The item is reported as handled (true) even when refused, so using it does nothing else.
        if (kind == null || consumed.equals("sacrifice") || taken.contains(consumed)) {
            notice(p, ArcanaText.tr("arcana.eye.sacrifice.again"));
            return true;
        }

        // Only the item whose token matches the eye's record counts as genuine.
        UUID bearer = EyeItem.token(stack);
        boolean validBearer;
        if (kind.heavenly()) {
            HeavenEyeData heaven = HeavenEyeData.get(p.server);
            validBearer = heaven.claim(p.getUUID(), consumed, bearer);
            if (validBearer) {
                heaven.remove(p.getUUID(), consumed);
                heaven.release(consumed);
            }
        } else {
            EyeRegistry registry = EyeRegistry.get(p.server);
            EyeRegistry.Entry entry = registry.entry(consumed);
            // A non-heavenly eye counts only if the registry lists it as loose and the item's
            // token matches the registry's token. A copied or stale item fails and is not
            // consumed.
            validBearer = entry.where() == EyeRegistry.Where.LOOSE
                    && bearer != null && bearer.equals(entry.token());
            if (validBearer) registry.free(consumed);
        }
        if (!validBearer) {
            notice(p, ArcanaText.tr("arcana.eye.sacrifice.not_genuine"));
            return true;
        }

        // The hand is found by identity. A stack that is not the off-hand item is treated as
        // main-hand.
        InteractionHand hand = p.getOffhandItem() == stack
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        taken.add(consumed);
        ListTag saved = new ListTag();
        taken.forEach(e -> saved.add(StringTag.valueOf(e)));
        p.getPersistentData().put(SACRIFICES, saved);
        stack.shrink(1);
        // Runs the passive sweep right away so the new health and armor apply without waiting for
        // the next sweep.
        passive(p);                         // the + health and armor, at once
        flash(p, "sacrifice");
        int magicule = (int) Math.round(
                EyeSacrificeMagicule.feast(p, consumed, hand));
        MagicServer.INSTANCE.sync(p, false);
        notice(p, ArcanaText.tr("arcana.eye.sacrifice.done", kind.nameText(), ArcanaText.num(magicule)));
        return true;
    }

    /** Tell the wielder the name, distance and bearing of the nearest unveiled eye bearer. */
    private static void sniff(ServerPlayer p) {
        ServerPlayer near = p.server.getPlayerList().getPlayers().stream()
                .filter(o -> o != p && o.level() == p.level() && o.isAlive() && !o.isSpectator()
                        && p.distanceToSqr(o) <= 3000.0 * 3000.0
                        && !EyeService.state(o).known.isEmpty()
                        && !ShieldLayers.veiled(o))
                .min(Comparator.comparingDouble(p::distanceToSqr)).orElse(null);
        if (near == null) {
            notice(p, ArcanaText.tr("arcana.eye.sacrifice.sense_none"));
            return;
        }
        Vec3 d = near.position().subtract(p.position());
        // The bearing is the dominant horizontal axis only. With Minecraft's axes, +x is east and
        // +z is south; a tie goes to north or south.
        String bearing = Math.abs(d.x) > Math.abs(d.z)
                ? (d.x > 0 ? "arcana.bearing.east" : "arcana.bearing.west")
                : (d.z > 0 ? "arcana.bearing.south" : "arcana.bearing.north");
        notice(p, ArcanaText.tr("arcana.eye.sacrifice.sensed", ArcanaText.user(Disguise.shownName(near)),
                ArcanaText.num(Math.round(Math.sqrt(p.distanceToSqr(near)))), ArcanaText.tr(bearing)));
    }

    // ================= eye auras & their visuals =================

    // One live visual per player and eye; it is updated in place when its radius or power changes.
    private static final Map<UUID, Map<String, UUID>> AURAS = new HashMap<>();

    private static void aura(ServerPlayer p, String part, int particle, double radius, int mastery) {
        Map<String, UUID> mine = AURAS.computeIfAbsent(p.getUUID(), u -> new HashMap<>());
        UUID previous = mine.get(part);
        // An existing visual is updated in place, keeping its birth time and duration, so the
        // client does not restart it. Mastery is capped at 10 in both the check and the update.
        if (previous != null && ArtsVisuals.current(previous) != null) {
            ArtsVisuals.Effect existingEffect = ArtsVisuals.current(previous);
            if (Math.abs(existingEffect.radius() - radius) > 1.0e-3
                    || existingEffect.mastery() != Math.min(10, mastery)) {
                ArtsVisuals.update(ArtsVisuals.make(p.serverLevel(), STYLE).id(previous).owner(p)
                        .part(particle).phase(1).at(p.position()).radius(radius)
                        .power(Math.min(10, mastery), 0).born(existingEffect.born())
                        .duration(existingEffect.duration()).build(), p.serverLevel());
            }
            return;
        }
        UUID visual = UUID.randomUUID();
        mine.put(part, visual);
        ArtsVisuals.make(p.serverLevel(), STYLE).id(visual).owner(p)
                .part(particle).at(p.position()).radius(radius).power(Math.min(10, mastery), 0)
                .duration(72_000).live();
    }

    private static void endAura(UUID player, String part) {
        Map<String, UUID> mine = AURAS.get(player);
        if (mine == null) return;
        UUID visual = mine.remove(part);
        if (visual != null) ArtsVisuals.finish(visual, 28);
        // Drops the empty inner map so AURAS only holds players with auras.
        if (mine.isEmpty()) AURAS.remove(player);
    }

    private static void flash(ServerPlayer p, String eye) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                new EyePackets.Flash(p.getId(), 5, 0f, -1, p.getX(), p.getY(), p.getZ(), eye));
    }

    // ================= form lifecycle & persistence =================

    private static void notice(ServerPlayer p, Component message) {
        p.displayClientMessage(message, true);
    }

    public static void changedDimension(ServerPlayer p) {
        Map<String, UUID> mine = AURAS.remove(p.getUUID());
        if (mine != null) mine.values().forEach(v -> ArtsVisuals.finish(v, 28));
        EyeShadow.dismiss(p);
        // Auras and suns are tied to a level, so they end on dimension change; toggle eyes other
        // than the shadow are reopened after.
        endSun(p.getUUID()); // the sun burns where it rose
        GRAVITY_SENT.remove(p.getUUID());
        // Re-open the open toggle eyes, except the shadow, in the new dimension.
        for (int side = 0; side < 2; side++) {
            if (EyeService.state(p).open(side)) {
                Eyes.Kind k = Eyes.get(EyeService.state(p).set[side]);
                if (k != null && k.toggle() && !k.id().equals("shadow")) opened(p, k);
            }
        }
    }

    public static void forget(UUID player) {
        PAIN.remove(player);
        ARMOR.remove(player);
        Siphon s = SIPHONS.remove(player);
        if (s != null) ArtsVisuals.finish(s.visual, 20);
        endSun(player);
        Map<String, UUID> mine = AURAS.remove(player);
        if (mine != null) mine.values().forEach(v -> ArtsVisuals.finish(v, 28));
        GRAVITY_SENT.remove(player);
        EyeShadow.forget(player);
    }

    public static void clear() {
        // forget is called for each player with an aura; the clears after it cover players who had
        // state but no aura.
        for (UUID player : new HashSet<>(AURAS.keySet())) forget(player);
        PAIN.clear();
        ARMOR.clear();
        SIPHONS.clear();
        SUNS.clear();
        GRAVITY_SENT.clear();
        EyeShadow.clear();
    }

    public static Map<String, Object> debug(ServerPlayer p) {
        Siphon siphon = SIPHONS.get(p.getUUID());
        Sun sun = SUNS.get(p.getUUID());
        return Map.of("gravity", gravity(p),
                "sacrifices", List.copyOf(sacrifices(p)),
                "resilienceStacks", ARMOR.getOrDefault(p.getUUID(), new ArrayDeque<>()).size(),
                "siphon", siphon == null ? Map.of() : Map.of(
                        "target", siphon.target.toString(), "total", siphon.total,
                        "moved", siphon.moved, "elapsed", now(p) - siphon.began),
                "sun", sun == null ? Map.of() : Map.of(
                        "radius", sun.radius, "damage", sun.damage, "effect", sun.visual.toString()),
                "shadow", EyeShadow.debug(p));
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData();
        CompoundTag now = event.getEntity().getPersistentData();
        if (old.contains(SACRIFICES)) now.put(SACRIFICES, old.get(SACRIFICES).copy());
        // The death rest and rescue timestamps are copied on every clone, including respawn, so
        // dying cannot reset either cooldown.
        now.putLong(DEATH_REST, old.getLong(DEATH_REST));
        now.putLong(RESCUED, old.getLong(RESCUED));
    }

    /** One insight being drawn: how much is owed and how much has yielded. The remainder is
     *  computed from elapsed time rather than accumulated rounding, so abandonment can always
     *  claim the exact balance. */
    private static final class Siphon {
        final UUID target, visual = UUID.randomUUID();
        final long began;
        final int total;
        int moved;

        Siphon(ServerPlayer target, long began) {
            this.target = target.getUUID();
            this.began = began;
            // Total is fixed at the target's knowledge when the siphon begins. Knowledge the
            // target gains later is never owed.
            this.total = MagicServer.INSTANCE.profile(target).knowledge;
        }
    }

    private static final Map<UUID, Siphon> SIPHONS = new HashMap<>();
}
