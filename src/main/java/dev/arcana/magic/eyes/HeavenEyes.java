package dev.arcana.magic.eyes;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.realms.RealmSpirit;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.rebirth.RebirthInsight;
import dev.arcana.magic.rebirth.RebirthUnique;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.sins.Sin;
import dev.arcana.magic.sins.Sins;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The heavenly eyes — {@code providence}, {@code dominion}, {@code seraph},
 * {@code aegis} and {@code eternity} — and the angel spirit dropped by kills
 * in Heaven.
 */
@EventBusSubscriber(modid = "arcana")
public final class HeavenEyes {
    /** One angel spirit per this many eligible Heaven kills, on average. */
    public static final int SPIRIT_DROP_DENOMINATOR = 1000;
    /** Ticks before seraph can rescue the same player again. */
    public static final int SERAPH_RECOVERY = 12000 / 2;
    public static final double ETERNITY_COST = 0.20;
    public static final double ETERNITY_REGEN = 4;
    public static final double ETERNITY_DAMAGE = 2;

    /** The enemies a player's dominion holds, so they can be released when it lapses. */
    private static final Map<UUID, List<LivingEntity>> DOMINIONS = new HashMap<>();
    /** The allies a player's aegis covers, so it can be withdrawn when it lapses. */
    private static final Map<UUID, List<LivingEntity>> AEGISES = new HashMap<>();

    private HeavenEyes() {
    }

    /** Providence's insight multiplier: ×3 while the player holds it. */
    public static int insightMultiplier(ServerPlayer praying) {
        return praying != null && Guard.enter("Demon Eyes")
                && EyeService.state(praying).side("providence") >= 0 ? 3 : 1;
    }

    /** Grants insight to the player. */
    public static int rewardInsight(ServerPlayer swooper, int base) {
        return RebirthInsight.reward(swooper, base);
    }

    // --- the angel spirit -------------------------------------------------

    /**
     * Whether that kill may yield the angel spirit: a Heaven kill by a player
     * not in creative or spectator, of a spirit that is no guardian, summon or
     * party member, with the level's mob-loot rule on.
     */
    public static boolean eligibleDrop(RealmSpirit spirit, ServerPlayer killer) {
        // Guardians, summons and party members are excluded so that spawned or owned spirits
        // cannot be farmed for the drop.
        return spirit.level().dimension().equals(RealmTravel.HEAVEN)
                && killer != null && !killer.isCreative() && !killer.isSpectator()
                && !spirit.guardian()
                && !SummonAction.owned(spirit)
                && PartyService.ownerId(spirit) == null
                && spirit.level().getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT);
    }

    /**
     * After a Heaven kill, possibly drop an angel spirit — one in a thousand,
     * or at the odds {@link Sins#rare} grants a player with {@link Sin#GREED}.
     * The dropped item hangs in place, never despawns and cannot be destroyed.
     */
    public static void drop(RealmSpirit spirit, ServerPlayer killer) {
        if (!eligibleDrop(spirit, killer)) return;
        // With greed the chance comes from Sins.rare applied to 1/1000; otherwise a plain
        // nextInt(1000) == 0 gives exactly one in a thousand.
        boolean hit = Sins.is(killer, Sin.GREED)
                ? spirit.getRandom().nextDouble() < Sins.rare(killer, 1.0 / SPIRIT_DROP_DENOMINATOR)
                : spirit.getRandom().nextInt(SPIRIT_DROP_DENOMINATOR) == 0;
        if (!hit) return;
        // spawnAtLocation can return null, for example when the item would not spawn; the message
        // and the freezing below only run when an item exists.
        var item = spirit.spawnAtLocation(EyeContent.angelSpirit());
        if (item != null) SpiritDrops.tell(killer, ArcanaText.tr(
                "arcana.eye.angel_spirit.dropped", spirit.getTypeName()));
        if (item == null) return;
        // No gravity and zero motion keep the spirit hanging where the kill happened, and
        // unlimited lifetime plus invulnerability keep it from despawning or being destroyed.
        item.setNoGravity(true);
        item.setDeltaMovement(Vec3.ZERO);
        item.setUnlimitedLifetime();
        item.setInvulnerable(true);
    }

    // --- the periodic acts and their extinction ---------------------------

    /** Open effects of the heavenly eyes, followed by the brand's flash. */
    static void opened(ServerPlayer p, Eyes.Kind kind) {
        // Non-heavenly kinds get neither their open effect nor the flash.
        if (!kind.heavenly()) return;
        if (kind.id().equals("dominion")) dominion(p);
        else if (kind.id().equals("seraph")) sanctuary(p);
        else if (kind.id().equals("aegis")) aegis(p);
        else if (kind.id().equals("eternity")) ManaPool.restore(p, ManaPool.maximum(p) * 0.10);
        flash(p, kind.id());
    }

    /** Close effects: dominion and aegis let go of their targets. */
    static void closed(ServerPlayer p, Eyes.Kind kind) {
        // The two checks are independent, so any other kind closing does nothing here.
        if (kind.id().equals("dominion")) clearDominion(p.getUUID());
        if (kind.id().equals("aegis")) clearAegis(p.getUUID());
    }

    /** Tick effects of an open eye. */
    static void tick(ServerPlayer p, Eyes.Kind kind, long age) {
        switch (kind.id()) {
            // Dominion and aegis refresh their targets every five ticks.
            case "dominion" -> { if (age % 5 == 0) dominion(p); }
            case "aegis" -> { if (age % 5 == 0) aegis(p); }
            // The age > 0 test skips tick 0, since opening already ran the sanctuary once.
            case "seraph" -> { if (age > 0 && age % 20 == 0) sanctuary(p); }
            case "eternity" -> {
                if (age > 0 && age % 20 == 0) ManaPool.restore(p, ManaPool.maximum(p) * 0.10);
                // Speed up the cooldown of every non-unique active ability, once per ability.
                HashSet<String> bent = new HashSet<>();
                for (MagicCatalog.Spell s : MagicCatalog.INSTANCE.data().spells())
                    if (s.kind() == MagicCatalog.Kind.ACTIVE && !RebirthUnique.isUniqueSpell(s.id())
                            && bent.add(s.ability()))
                        ManaPool.accelerateCooldown(p, s.ability(), 3);
            }
            default -> {}
        }
    }

    /** Passives: seraph held but not open heals 5% of maximum health once a second. */
    static void passive(ServerPlayer p, EyeState state) {
        // The offset of 3 in the modulo spreads this once-a-second heal away from other work on
        // tick multiples of 20.
        if (!p.isAlive() || p.isSpectator() || p.tickCount % 20 != 3) return;
        if (state.side("seraph") >= 0 && !state.hasOpen("seraph"))
            ArtsTargets.heal(p, p.getMaxHealth() * 0.05f);
    }

    /** The sanctuary: cleanse and heal the player and every ally within 16
     *  blocks that is in sight and not sheltered by a shield. */
    private static void sanctuary(ServerPlayer p) {
        for (LivingEntity ally : ArtsTargets.allies(p, p.position(), 16, true, 32)) {
            // The player is always included; other allies need line of sight and must not be
            // behind a shield that shelters them from the player's eyes.
            if (ally != p && (!p.hasLineOfSight(ally)
                    || ProtectionShields.shelters(ally, p.getEyePosition(), p))) continue;
            ArtsTargets.cleanse(ally);
            ArtsStatus.cleanseControl(ally);
            ArtsTargets.heal(ally, ally.getMaxHealth() * 0.15f);
        }
    }

    private static String dominionKey(UUID player) {
        return "arcana:eye/dominion/" + player;
    }

    private static String aegisKey(UUID player) {
        return "arcana:eye/aegis/" + player;
    }

    /** The aegis: make the player and every ally within 16 blocks in sight
     *  immune, and lift it from whoever is no longer covered. */
    private static void aegis(ServerPlayer p) {
        // The same filter as the sanctuary, so both cover the same allies.
        List<LivingEntity> court = ArtsTargets.allies(p, p.position(), 16, true, 32).stream()
                .filter(e -> e == p || (p.hasLineOfSight(e)
                        && !ProtectionShields.shelters(e, p.getEyePosition(), p)))
                .toList();
        String key = aegisKey(p.getUUID());
        // Allies who dropped out of range or sight lose the immunity before the list is replaced;
        // the list must be swapped only after this pass, or they would keep the status.
        for (LivingEntity old : AEGISES.getOrDefault(p.getUUID(), List.of()))
            if (!court.contains(old)) ArtsStatus.removeSpell(old, key);
        AEGISES.put(p.getUUID(), court);
        for (LivingEntity ally : court)
            ArtsStatus.apply(ally, ArtsStatus.Kind.IMMUNE, key, p.getUUID(), 6, 1.0);
    }

    /** Lift the aegis from everyone it covered. */
    static void clearAegis(UUID player) {
        List<LivingEntity> court = AEGISES.remove(player);
        if (court == null) return;
        for (LivingEntity ally : court) ArtsStatus.removeSpell(ally, aegisKey(player));
    }

    /** The dominion: stun and silence every enemy within 24 blocks that is in
     *  sight and not sheltered by a shield. */
    private static void dominion(ServerPlayer p) {
        // The search is capped at 32 enemies within 24 blocks.
        List<LivingEntity> thralls = ArtsTargets.enemies(p, p.position(), 24, 32).stream()
                .filter(e -> p.hasLineOfSight(e)
                        && !ProtectionShields.shelters(e, p.getEyePosition(), p))
                .toList();
        String key = dominionKey(p.getUUID());
        // Let go of whoever slipped out of reach or sight.
        for (LivingEntity old : DOMINIONS.getOrDefault(p.getUUID(), List.of()))
            if (!thralls.contains(old)) ArtsStatus.removeSpell(old, key);
        DOMINIONS.put(p.getUUID(), thralls);
        for (LivingEntity e : thralls) {
            // Twelve ticks of stun and silence, refreshed every five ticks, so they hold until the
            // dominion lets go.
            ArtsStatus.apply(e, ArtsStatus.Kind.STUN, key, p.getUUID(), 12, 1.0);
            ArtsStatus.apply(e, ArtsStatus.Kind.SILENCE, key, p.getUUID(), 12, 1.0);
        }
    }

    /** Whether the target is held by the player's open dominion: an enemy
     *  within 24 blocks, in sight, and not sheltered by a shield. */
    static boolean dominated(ServerPlayer p, LivingEntity target) {
        // 576 is 24 squared, matching the dominion's 24-block radius.
        return EyeService.state(p).hasOpen("dominion")
                && target.distanceToSqr(p) <= 576.0
                && ArtsTargets.enemy(p, target) && p.hasLineOfSight(target)
                && !ProtectionShields.shelters(target, p.getEyePosition(), p);
    }

    /** Release everyone the dominion held. */
    static void clearDominion(UUID player) {
        List<LivingEntity> thralls = DOMINIONS.remove(player);
        if (thralls == null) return;
        for (LivingEntity e : thralls) ArtsStatus.removeSpell(e, dominionKey(player));
    }

    /** Release every dominion and aegis. */
    static void clear() {
        // The keys are copied first because clearDominion and clearAegis remove entries from the
        // maps they are iterating.
        var players = List.copyOf(DOMINIONS.keySet());
        for (UUID id : players) clearDominion(id);
        var guarded = List.copyOf(AEGISES.keySet());
        for (UUID id : guarded) clearAegis(id);
    }

    // --- aegis: incoming damage cut --------------------------------------

    /** A player holding the aegis takes 40% of incoming damage. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void protection(LivingDamageEvent.Pre event) {
        // HIGH priority applies the 60% cut before the lowest-priority seraph check compares
        // damage with health.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.getNewDamage() <= 0) return;
        // Damage that is untouchable or that bypasses invulnerability is passed through uncut.
        if (ArtsDamage.untouchable(event.getSource())
                || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        Guard.run("Demon Eyes (Aegis)", p, () -> {
            if (EyeService.state(p).side("aegis") >= 0)
                event.setNewDamage(event.getNewDamage() * 0.4f);
        });
    }

    // --- seraph's promise: death doesn't take you ------------------------

    /**
     * Lethal damage against a player holding the seraph is cancelled and turned
     * into a rescue: cleansed, health and mana restored, a few seconds of
     * immunity — after which the seraph rests for {@link #SERAPH_RECOVERY} ticks.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fatal(LivingDamageEvent.Pre event) {
        // Only lethal hits count: damage of at least current health. Running at LOWEST priority
        // means this sees the damage after every other change.
        if (!(event.getEntity() instanceof ServerPlayer p) || !p.isAlive() || p.isSpectator()
                || event.getNewDamage() < p.getHealth() || event.getNewDamage() <= 0) return;
        if (ArtsDamage.untouchable(event.getSource())
                || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        Guard.run("Demon Eyes (Seraph)", p, () -> {
            if (EyeService.state(p).side("seraph") < 0) return;
            HeavenEyeData store = HeavenEyeData.get(p.server);
            long now = EyeService.now(p);
            // The rest period is stored in server data, so it lasts after relogging; with
            // SERAPH_RECOVERY at 6000 ticks this is five minutes.
            if (store.seraphRest(p.getUUID()) > now) return;
            // The next rest is set before the rescue runs, so a second lethal hit in the same tick
            // finds the seraph resting.
            store.seraphRest(p.getUUID(), now + SERAPH_RECOVERY);

            event.setNewDamage(0);
            ArtsTargets.cleanse(p);
            ArtsStatus.cleanseControl(p);
            p.setHealth(p.getMaxHealth());
            ManaPool.set(p, ManaPool.maximum(p));
            // The grace lasts 100 ticks, five seconds of immunity.
            ArtsStatus.apply(p, ArtsStatus.Kind.IMMUNE, "arcana:eye/seraph_grace",
                    p.getUUID(), 100, 1.0);
            flash(p, "seraph");
            EyeService.play(p, SoundEvents.TOTEM_USE, 1.0f, 1.3f);
            MagicServer.notice(p, "INFO", ArcanaText.tr("arcana.eye.seraph.saved"));
        });
    }

    /** The brand rises beside its bearer for a moment. */
    private static void flash(ServerPlayer p, String eye) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                new EyePackets.Flash(p.getId(), 5, 0f, -1, p.getX(), p.getY(), p.getZ(), eye));
    }
}
