/*
 * Runs buff spells on the server in two forms: timed casts and "maintained" buffs that are paid
 * for every second. A timed cast has two steps. validate picks the recipients and stores a Plan
 * for the caster, then execute, registered as the "arcana:grant_buff" ability action, takes that
 * plan, checks the targets again and applies the mob effect. Each applied effect is recorded
 * twice: as a lease in BuffLeases and as a matching tag in the target's persistent data. reconcile
 * compares the two and removes or shortens any effect whose lease is gone or no longer valid. The
 * server tick, the lifecycle events and the public dispel and partyChanged hooks all revoke leases
 * and clear the static PLANS and PAID_SECONDS maps.
 */
package dev.arcana.magic.buffs;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.arts.dispel.Dispel;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.progression.RankProgression;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.ArgRefusal;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class BuffSpells {
    /**
     * Key of the compound in an entity's persistent data. It holds one sub-tag per spell id, and
     * each sub-tag stores token, owner, expires, amplifier and automatic, copied from the lease
     * that placed the effect.
     */
    static final String DATA = "arcana_timed_buffs";

    /**
     * A pending cast produced by validate. targets holds only the recipients that passed
     * wouldApply, dimension is the caster's dimension at validation, and expires is a deadline on
     * the overworld game clock after which execute refuses the plan.
     */
    private record Plan(String spell, String dimension, List<UUID> targets,
            UUID primary, int tier, int level, long expires) {
    }

    /**
     * One pending plan per caster. execute removes it, and so do cancel, a new validate, dimension
     * changes, reloads, partyChanged and the expiry sweep in tick.
     */
    private static final Map<UUID, Plan> PLANS = new ComboContext.CastMap<>();
    /**
     * Per player, per spell: how many paid upkeep seconds have counted toward mastery. maintain
     * resets the count to 0 each time it reaches 10.
     */
    private static final Map<UUID, Map<String, Integer>> PAID_SECONDS = new HashMap<>();

    private BuffSpells() {
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // enqueueWork defers the registration to the main thread. After that, every
        // "arcana:grant_buff" action event is routed to execute.
        event.enqueueWork(() -> AbilityManager.INSTANCE.events()
                .register("arcana:grant_buff", BuffSpells::execute));
    }

    public static void cancel(ServerPlayer player) {
        // Dropping the plan makes any later execute for this caster fail with the not_ready
        // refusal.
        PLANS.remove(player.getUUID());
    }

    private static long now(MinecraftServer server) {
        // Every plan deadline and lease expiry uses the overworld's clock, so times recorded in
        // one dimension compare correctly against times read in another.
        return server.overworld().getGameTime();
    }

    public static void toggle(ServerPlayer player, String spell) {
        // Switching a buff is refused unless it has a maintained form and the player has learned
        // it. The rank, dispel, alive and unlock checks below run only when switching on, so
        // turning a buff off is never blocked by them.
        if (!BuffBalance.isBuff(spell)) {
            throw ArgRefusal.of("arcana.buff.refusal.no_maintained_form");
        }
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        if (!profile.spells.contains(spell)) {
            throw Refusal.of("arcana.buff.refusal.learn_first");
        }
        boolean enabled = profile.toggles.contains(spell);
        if (!enabled) {
            RankProgression.require(player, spell);
            Dispel.require(player, spell);
            if (!player.isAlive() || player.isSpectator()) {
                throw Refusal.of("arcana.buff.refusal.cannot_maintain");
            }
            // When the buff is still locked, the refusal message depends on the spell: some are
            // unlocked by a master scroll and others by full mastery.
            if (!BuffBalance.autoUnlocked(spell,
                    profile.mastery.getOrDefault(spell, 0),
                    profile.ascensions.getOrDefault(spell, 0))) {
                throw Refusal.of(BuffBalance.autoByScroll(spell)
                        ? "arcana.buff.refusal.needs_master_scroll"
                        : "arcana.buff.refusal.needs_full_mastery");
            }
        }
        if (enabled) {
            disableAuto(player, profile, BuffLeases.get(player.server), spell, null);
            MagicSounds.at(player, "ward_off");
            MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.buff.auto.stopped",
                    ArcanaText.spell(MagicCatalog.INSTANCE.spell(spell))));
        } else {
            profile.toggles.add(spell);
            profile.save(player);
            maintain(player, profile, BuffLeases.get(player.server), spell, false);
            if (profile.toggles.contains(spell)) {
                MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.buff.auto.started",
                        ArcanaText.spell(MagicCatalog.INSTANCE.spell(spell))));
            }
        }
    }

    /**
     * Turns a maintained buff off and drops its practice count. It revokes only an automatic lease
     * that the player owns, so a timed buff another caster placed on the player stays. A null
     * reason means a silent path (the player's own toggle or a dispel); a non-null reason is shown
     * as an error and followed by a profile sync.
     */
    private static void disableAuto(ServerPlayer player, MagicProfile profile,
            BuffLeases store, String spell, Component reason) {
        profile.toggles.remove(spell);
        profile.save(player);
        Map<String, Integer> practice = PAID_SECONDS.get(player.getUUID());
        if (practice != null) {
            practice.remove(spell);
        }
        BuffLeases.Lease lease = store.get(player.getUUID(), spell);
        if (lease != null && lease.automatic() && lease.owner().equals(player.getUUID())) {
            revoke(player.server, store, lease);
        }
        if (reason != null) {
            MagicServer.notice(player, "ERROR", reason);
            MagicServer.INSTANCE.sync(player, false);
        }
    }

    /**
     * Timed leases always pass. An automatic lease stays valid only while it is self-targeted, its
     * owner is online and not a spectator, the toggle is still on, and the spell is still learned
     * and unlocked.
     */
    private static boolean autoValid(MinecraftServer server, BuffLeases.Lease lease) {
        if (!lease.automatic()) {
            return true;
        }
        if (!lease.owner().equals(lease.target())) {
            return false;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(lease.owner());
        if (player == null || player.isSpectator()) {
            return false;
        }
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        return profile.toggles.contains(lease.spell())
                && profile.spells.contains(lease.spell())
                && BuffBalance.autoUnlocked(lease.spell(),
                        profile.mastery.getOrDefault(lease.spell(), 0),
                        profile.ascensions.getOrDefault(lease.spell(), 0));
    }

    /**
     * Called once when the buff is switched on and then once per second from tick. In order it:
     * returns quietly for dead, spectating or removed players; switches the buff off if it is
     * locked or unknown; replaces an outdated lease; gives way to a stronger foreign effect;
     * charges upkeep; counts practice; and applies the infinite effect only when it is not already
     * in place.
     */
    private static void maintain(ServerPlayer player, MagicProfile profile,
            BuffLeases store, String spell, boolean practiceSecond) {
        if (!profile.toggles.contains(spell) || !player.isAlive()
                || player.isSpectator() || player.isRemoved()) {
            return;
        }
        if (!profile.spells.contains(spell)
                || !BuffBalance.autoUnlocked(spell,
                        profile.mastery.getOrDefault(spell, 0),
                        profile.ascensions.getOrDefault(spell, 0))) {
            disableAuto(player, profile, store, spell,
                    ArcanaText.tr("arcana.buff.auto.locked"));
            return;
        }
        MagicCatalog.Spell definition = MagicCatalog.INSTANCE.spell(spell);
        if (definition == null) {
            disableAuto(player, profile, store, spell,
                    ArcanaText.tr("arcana.buff.auto.unavailable"));
            return;
        }
        // Reconciling first clears stale tags and effects, so the lease and effect read below
        // reflect what is actually valid.
        reconcile(player);
        int tier = SpellEvolution.tier(player, spell);
        int unlocked = profile.ascensions.getOrDefault(spell, 0);
        int level = SpellMastery.level(profile.mastery.getOrDefault(spell, 0));
        // The amplifier is one less than BuffBalance.percent's result, so a result of 3 gives
        // amplifier 2.
        int amplifier = BuffBalance.percent(spell, level, tier) - 1;
        BuffLeases.Lease lease = store.get(player.getUUID(), spell);
        // Mastery or tier can change while a buff is maintained. If the self-owned automatic lease
        // no longer matches the new amplifier, it is revoked, and a fresh effect and lease are
        // placed further down.
        if (lease != null && lease.automatic() && lease.owner().equals(player.getUUID())
                && lease.amplifier() != amplifier) {
            revoke(player.server, store, lease);
            lease = null;
        }
        MobEffectInstance effect = player.getEffect(BuffEffects.effect(spell));
        // "ours" means the effect now on the player is the infinite one this player's own
        // automatic lease placed at the current amplifier.
        boolean ours = lease != null && lease.automatic()
                && lease.owner().equals(player.getUUID())
                && effect != null && effect.isInfiniteDuration()
                && effect.getAmplifier() == amplifier;
        // A foreign effect is left in place, and no mana is charged, when it is stronger, or when
        // it is equally strong and already infinite. An equally strong timed effect is replaced by
        // the infinite one.
        if (!ours && effect != null
                && (effect.getAmplifier() > amplifier
                || effect.getAmplifier() == amplifier && effect.isInfiniteDuration())) {
            return;
        }
        // A duration of -1 is Minecraft's infinite duration. The flags make the effect not
        // ambient, hide its particles and keep its icon.
        MobEffectInstance next = new MobEffectInstance(BuffEffects.effect(spell),
                -1, amplifier, false, false, true);
        // An immune player is skipped before mana is spent, so nothing is charged for an effect
        // that can't land.
        if (!ours && !player.canBeAffected(next)) {
            return;
        }
        double upkeep = BuffBalance.autoUpkeep(SpellEvolution.mana(player, definition),
                BuffBalance.durationTicks(spell, level, tier));
        // When the pool can't cover the upkeep, the buff switches off with the unpaid message, not
        // just for this second.
        if (!ManaPool.spend(player, upkeep)) {
            disableAuto(player, profile, store, spell,
                    ArcanaText.tr("arcana.buff.auto.unpaid", ArcanaText.spell(definition)));
            return;
        }
        // Every ten paid seconds of upkeep earn one point of mastery.
        if (practiceSecond && unlocked > 0) {
            // Only tick-driven payments count (practiceSecond), and only when the spell has at
            // least one ascension. For example, the tenth counted second makes merge return 10;
            // the count resets to 0 and one mastery point is awarded.
            Map<String, Integer> practice = PAID_SECONDS.computeIfAbsent(
                    player.getUUID(), key -> new HashMap<>());
            if (practice.merge(spell, 1, Integer::sum) >= 10) {
                practice.put(spell, 0);
                SpellMastery.award(player, spell, 1);
            }
        }
        // The effect is already correct, so this second's payment was the only work needed.
        if (ours) {
            return;
        }
        // The old effect is copied before removal so it can be put back if the new one is
        // rejected. If removeEffect returns false, nothing is changed.
        MobEffectInstance previous = effect == null ? null : new MobEffectInstance(effect);
        if (effect != null && !player.removeEffect(BuffEffects.effect(spell))) {
            return;
        }
        if (!player.addEffect(next, player)) {
            if (previous != null) {
                player.addEffect(previous);
            }
            return;
        }
        // An automatic lease never expires on its own (Long.MAX_VALUE). The player is owner,
        // target and recipient owner at once, and stillAllied and autoValid rely on that.
        BuffLeases.Lease auto = new BuffLeases.Lease(UUID.randomUUID(), player.getUUID(),
                player.getUUID(), spell, player.level().dimension().location().toString(),
                Long.MAX_VALUE, amplifier, player.getUUID(), true);
        store.put(auto);
        tag(player, auto);
        BuffVisuals.applied(player, player, spell, tier);
    }

    private static void tag(LivingEntity target, BuffLeases.Lease lease) {
        // getCompound gives a detached empty tag when DATA is absent, so the compound is written
        // back at the end to make sure it is attached.
        CompoundTag all = target.getPersistentData().getCompound(DATA);
        CompoundTag tag = new CompoundTag();
        tag.putUUID("token", lease.token());
        tag.putUUID("owner", lease.owner());
        tag.putLong("expires", lease.expires());
        tag.putInt("amplifier", lease.amplifier());
        tag.putBoolean("automatic", lease.automatic());
        // Only one tag is kept per spell, so a newer lease overwrites the token of an older one.
        // That is why clearNative ignores tokens that no longer match.
        all.put(lease.spell(), tag);
        target.getPersistentData().put(DATA, all);
    }

    /**
     * Pre-cast step for buff spells; other spells pass through untouched. It removes any earlier
     * plan first, so a refusal thrown below leaves no plan behind.
     */
    public static void validate(ServerPlayer caster, String spell) {
        if (!BuffBalance.isBuff(spell)) {
            return;
        }
        PLANS.remove(caster.getUUID());
        MagicProfile profile = MagicServer.INSTANCE.profile(caster);
        if (!profile.spells.contains(spell)) {
            throw Refusal.of("arcana.buff.refusal.learn_first");
        }
        int tier = SpellEvolution.tier(caster, spell);
        int level = SpellMastery.level(caster, spell);
        double rangeSquared = Math.pow(BuffBalance.range(spell), 2);
        List<LivingEntity> selected = new ArrayList<>();
        LivingEntity primary = caster;
        // Tier 2 and above buff an area around a primary. The primary is the aimed entity for
        // targeted-area spells when the caster is not aiming at themself; otherwise it is the
        // caster.
        if (tier >= 2) {
            if (BuffBalance.targetedArea(spell) && !ComboContext.self(caster)
                    && !BuffBalance.selfAim(caster.getXRot())) {
                primary = aimed(caster, spell);
            }
            selected.addAll(area(caster, spell, primary));
        } else {
            // At tiers 0 and 1, aiming at someone else requires enough mastery to target others.
            // Otherwise the refusal tells the caster to look down, which is how a cast is aimed at
            // oneself.
            if (!ComboContext.self(caster) && !BuffBalance.selfAim(caster.getXRot())) {
                if (!BuffBalance.canTargetOthers(spell,
                        profile.mastery.getOrDefault(spell, 0))) {
                    throw Refusal.of("arcana.buff.refusal.look_down");
                }
                primary = aimed(caster, spell);
            }
            selected.add(primary);
            // Tier 1 adds up to two extra recipients near the primary. Each must be within 6
            // blocks of the anchor (36 squared), within spell range of the caster, eligible and
            // visible. The caster may be one of them only when the anchor is the caster. Ties in
            // distance are broken by UUID, so the same scene always picks the same two.
            if (tier == 1) {
                LivingEntity anchor = primary;
                selected.addAll(caster.serverLevel().getEntitiesOfClass(LivingEntity.class,
                        anchor.getBoundingBox().inflate(6), other ->
                        other != anchor
                                && (anchor == caster || other != caster)
                                && other.distanceToSqr(anchor) <= 36
                                && other.distanceToSqr(caster) <= rangeSquared
                                && eligible(caster, other, spell)
                                && caster.hasLineOfSight(other)).stream()
                        .sorted(Comparator.comparingDouble(
                                        (LivingEntity other) -> other.distanceToSqr(anchor))
                                .thenComparing(Entity::getUUID))
                        .limit(2)
                        .toList());
            }
        }
        int amplifier = BuffBalance.percent(spell, level, tier) - 1;
        int duration = ComboContext.buffTicks(caster,
                BuffBalance.durationTicks(spell, level, tier));
        ArrayList<UUID> selectedIds = new ArrayList<>();
        for (LivingEntity target : selected) {
            // Reconciling before wouldApply clears effects whose leases are invalid, so they don't
            // wrongly block or weaken the new cast.
            reconcile(target);
            if (wouldApply(caster, target, spell, amplifier, duration)) {
                selectedIds.add(target.getUUID());
            }
        }
        if (selectedIds.isEmpty()) {
            throw Refusal.of("arcana.buff.refusal.already_stronger");
        }
        // The tier cap counts only recipients that would actually take the buff, not everyone
        // found in range.
        if (selectedIds.size() > BuffBalance.cap(tier)) {
            throw Refusal.of("arcana.buff.refusal.too_many");
        }
        // The plan lives for the cast time of a nominal 600 ticks plus a further 600. If castTicks
        // returns 600 unchanged, execute must run within 1200 ticks (one minute).
        PLANS.put(caster.getUUID(), new Plan(spell,
                caster.level().dimension().location().toString(), List.copyOf(selectedIds),
                primary.getUUID(), tier, level, now(caster.server)
                + ComboContext.castTicks(caster, 600) + 600L));
    }

    /**
     * Casts a ray from the eye along the look direction for the spell's range, cut short at the
     * first solid block. Among living, pickable, non-spectator entities whose slightly inflated
     * box the ray crosses, the closest crossing wins; starting nearest at the full segment length
     * rules out anything behind the block. A miss, or a pick that fails eligibility, range or
     * sight, throws a refusal that names the range.
     */
    private static LivingEntity aimed(ServerPlayer caster, String spell) {
        int range = BuffBalance.range(spell);
        Vec3 start = caster.getEyePosition();
        Vec3 end = start.add(caster.getLookAngle().scale(range));
        BlockHitResult block = caster.level().clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (block.getType() == HitResult.Type.BLOCK) {
            end = block.getLocation();
        }
        double nearest = start.distanceToSqr(end);
        LivingEntity chosen = null;
        for (Entity candidate : caster.level().getEntities(caster, caster.getBoundingBox()
                .expandTowards(caster.getLookAngle().scale(range)).inflate(1),
                entity -> entity instanceof LivingEntity living
                        && living.isAlive() && !living.isSpectator()
                        && living.isPickable())) {
            Optional<Vec3> intersection = candidate.getBoundingBox()
                    .inflate(candidate.getPickRadius() + .15).clip(start, end);
            if (intersection.isEmpty()) {
                continue;
            }
            double distance = start.distanceToSqr(intersection.get());
            if (distance < nearest) {
                nearest = distance;
                chosen = (LivingEntity) candidate;
            }
        }
        if (chosen == null || !eligible(caster, chosen, spell)
                || chosen.distanceToSqr(caster) > range * range
                || !caster.hasLineOfSight(chosen)) {
            throw Refusal.of(BuffBalance.requiresParty(spell)
                    ? "arcana.buff.refusal.aim_ally"
                    : "arcana.buff.refusal.aim_anyone", ArcanaText.num(range));
        }
        return chosen;
    }

    /**
     * The center is added without checks. Others qualify within 10 blocks of it (100 squared) and
     * must be eligible. For targeted-area spells they must also be within the spell's range and in
     * the caster's sight.
     */
    private static List<LivingEntity> area(ServerPlayer caster, String spell,
            LivingEntity center) {
        ArrayList<LivingEntity> recipients = new ArrayList<>();
        recipients.add(center);
        int range = BuffBalance.range(spell);
        recipients.addAll(caster.serverLevel().getEntitiesOfClass(LivingEntity.class,
                center.getBoundingBox().inflate(10), target ->
                target != center && target.distanceToSqr(center) <= 100
                        && eligible(caster, target, spell)
                        && (!BuffBalance.targetedArea(spell)
                        || target.distanceToSqr(caster) <= range * range
                        && caster.hasLineOfSight(target))));
        return recipients;
    }

    /**
     * Finds the planned primary again at execution time and rejects it if it has unloaded, become
     * ineligible, left range or left sight. The caster as primary needs no sight check.
     */
    private static LivingEntity resolvePrimary(ServerPlayer caster, String spell, UUID id) {
        Entity entity = caster.serverLevel().getEntity(id);
        int range = BuffBalance.range(spell);
        if (!(entity instanceof LivingEntity primary)
                || !eligible(caster, primary, spell)
                || primary.distanceToSqr(caster) > range * range
                || primary != caster && !caster.hasLineOfSight(primary)) {
            throw Refusal.of("arcana.buff.refusal.target_lost");
        }
        return primary;
    }

    /**
     * An entity that carries arcana_owner together with the arcana_emerging flag or the
     * arcana_return_start key is not a valid recipient. Dispel locks and anti-magic refusals also
     * exclude a target, and party-only spells need an ally.
     */
    private static boolean eligible(ServerPlayer caster, LivingEntity target, String spell) {
        if (!target.isAlive() || target.isSpectator() || target.isRemoved()
                || target.level() != caster.level()) {
            return false;
        }
        if (target.getPersistentData().hasUUID("arcana_owner")
                && (target.getPersistentData().getBoolean("arcana_emerging")
                || target.getPersistentData().contains("arcana_return_start"))) {
            return false;
        }
        if (Dispel.locked(target, spell)) {
            return false;
        }
        if (AntiMagic.refuses(target, caster.getUUID())) {
            return false;
        }
        return !BuffBalance.requiresParty(spell) || PartyService.isAlly(caster, target);
    }

    /**
     * A buff lands only if BuffBalance.canReplace accepts swapping the current effect's strength
     * and remaining time for the new ones, and the target can receive the effect.
     */
    private static boolean wouldApply(ServerPlayer caster, LivingEntity target, String spell,
            int amplifier, int duration) {
        MobEffectInstance old = target.getEffect(BuffEffects.effect(spell));
        if (old != null && !BuffBalance.canReplace(old.getAmplifier(), old.getDuration(),
                old.isInfiniteDuration(), amplifier, duration)) {
            return false;
        }
        return target.canBeAffected(new MobEffectInstance(BuffEffects.effect(spell), duration,
                amplifier, false, false, true));
    }

    private static void execute(AbilityInstance cast, AbilityDefinition.Action action, int eventIndex) {
        ServerPlayer caster = cast.caster;
        // The plan is removed before any check, so each plan serves at most one execution, even
        // when that execution is refused.
        Plan plan = PLANS.remove(caster.getUUID());
        String spell = cast.ability.definition().id();
        if (plan == null || !plan.spell().equals(spell)
                || now(caster.server) > plan.expires()
                || !caster.level().dimension().location().toString()
                .equals(plan.dimension())) {
            throw Refusal.of("arcana.buff.refusal.not_ready");
        }
        ArrayList<LivingEntity> recipients = new ArrayList<>();
        double rangeSquared = Math.pow(BuffBalance.range(spell), 2);
        // Tier 2 and above recompute the area. Tier 1 reuses the planned IDs and rechecks each
        // against the resolved primary. Tier 0 buffs only the primary.
        if (plan.tier() >= 2) {
            recipients.addAll(area(caster, spell, BuffBalance.targetedArea(spell)
                    ? resolvePrimary(caster, spell, plan.primary()) : caster));
        } else {
            LivingEntity primary = resolvePrimary(caster, spell, plan.primary());
            recipients.add(primary);
            if (plan.tier() == 1) {
                for (UUID id : plan.targets()) {
                    if (id.equals(plan.primary()) || id.equals(caster.getUUID())) {
                        continue;
                    }
                    Entity entity = caster.serverLevel().getEntity(id);
                    if (entity instanceof LivingEntity target
                            && eligible(caster, target, spell)
                            && target.distanceToSqr(caster) <= rangeSquared
                            && target.distanceToSqr(primary) <= 36
                            && caster.hasLineOfSight(target)) {
                        recipients.add(target);
                    }
                }
            }
        }
        // Strength comes from the plan's stored level and tier, so mastery gained between
        // validation and execution does not change the buff.
        int amplifier = BuffBalance.percent(spell, plan.level(), plan.tier()) - 1;
        int duration = ComboContext.buffTicks(caster,
                BuffBalance.durationTicks(spell, plan.level(), plan.tier()));
        BuffLeases store = BuffLeases.get(caster.server);
        HashSet<UUID> applied = new HashSet<>();
        ArrayList<LivingEntity> presented = new ArrayList<>();
        for (LivingEntity target : recipients) {
            reconcile(target);
            if (!wouldApply(caster, target, spell, amplifier, duration)) {
                continue;
            }
            MobEffectInstance oldEffect = target.getEffect(BuffEffects.effect(spell));
            MobEffectInstance oldCopy = oldEffect == null ? null
                    : new MobEffectInstance(oldEffect);
            // Same replace-or-restore sequence as in maintain. A target whose old effect can't be
            // removed, or that rejects the new one, is skipped and keeps what it had.
            if (oldEffect != null && !target.removeEffect(BuffEffects.effect(spell))) {
                continue;
            }
            if (!target.addEffect(new MobEffectInstance(BuffEffects.effect(spell),
                    duration, amplifier, false, false, true), caster)) {
                if (oldCopy != null) {
                    target.addEffect(oldCopy);
                }
                continue;
            }
            // The lease expires at the current time plus the duration. It also records the party
            // owner of the recipient, which stillAllied uses when the target is not loaded.
            BuffLeases.Lease lease = new BuffLeases.Lease(UUID.randomUUID(), caster.getUUID(),
                    target.getUUID(), spell, plan.dimension(),
                    now(caster.server) + duration, amplifier,
                    PartyService.ownerId(target));
            store.put(lease);
            tag(target, lease);
            applied.add(target.getUUID());
            presented.add(target);
        }
        // Throwing here leaves the store unchanged, because no lease was stored when nothing
        // applied.
        if (applied.isEmpty()) {
            throw Refusal.of("arcana.buff.refusal.none_applied");
        }
        // Older leases for this caster and spell, as reported by store.replaced for the set just
        // applied, are revoked only after the new leases exist.
        for (BuffLeases.Lease old : store.replaced(caster.getUUID(), spell, applied)) {
            revoke(caster.server, store, old);
        }
        // A successful cast earns 7 mastery, however many recipients it reached.
        SpellMastery.award(caster, spell, 7);
        for (LivingEntity target : presented) {
            BuffVisuals.applied(caster, target, spell, plan.tier());
        }
    }

    /**
     * Online players are found directly. Other targets are looked up in the dimension recorded on
     * the lease; the result is null if that name doesn't parse, the level doesn't exist or the
     * entity isn't loaded.
     */
    private static LivingEntity loaded(MinecraftServer server, BuffLeases.Lease lease) {
        ServerPlayer player = server.getPlayerList().getPlayer(lease.target());
        if (player != null) {
            return player;
        }
        ResourceLocation id = ResourceLocation.tryParse(lease.dimension());
        ServerLevel level = id == null ? null : server.getLevel(
                ResourceKey.create(Registries.DIMENSION, id));
        Entity entity = level == null ? null : level.getEntity(lease.target());
        return entity instanceof LivingEntity living ? living : null;
    }

    private static void clearNative(LivingEntity target, String spell, UUID token) {
        CompoundTag all = target.getPersistentData().getCompound(DATA);
        CompoundTag tag = all.getCompound(spell);
        // A token mismatch means a newer lease owns this tag, so an older revoke leaves the tag
        // and effect alone.
        if (!tag.hasUUID("token") || !tag.getUUID("token").equals(token)) {
            return;
        }
        MobEffectInstance effect = target.getEffect(BuffEffects.effect(spell));
        // The effect is removed only if its strength and its infinite or timed nature match the
        // tag. An effect from any other source stays.
        if (effect != null && effect.getAmplifier() == tag.getInt("amplifier")
                && effect.isInfiniteDuration() == tag.getBoolean("automatic")) {
            target.removeEffect(BuffEffects.effect(spell));
        }
        all.remove(spell);
        if (all.isEmpty()) {
            target.getPersistentData().remove(DATA);
        }
    }

    private static void revoke(MinecraftServer server, BuffLeases store,
            BuffLeases.Lease lease) {
        // Unloaded targets keep their tag. When they load again, reconcile finds no matching lease
        // and clears it.
        LivingEntity target = loaded(server, lease);
        if (target != null) {
            clearNative(target, lease.spell(), lease.token());
        }
        store.remove(lease);
    }

    private static boolean ownerPresent(MinecraftServer server, BuffLeases.Lease lease) {
        ServerPlayer owner = server.getPlayerList().getPlayer(lease.owner());
        // wonGame covers a player watching the end credits, who stays valid as an owner even
        // though not counted as alive.
        return owner != null && (owner.isAlive() || owner.wonGame)
                && !owner.hasDisconnected();
    }

    private static boolean stillAllied(MinecraftServer server, BuffLeases.Lease lease,
            LivingEntity target) {
        if (!BuffBalance.requiresParty(lease.spell())) {
            return true;
        }
        // Uses the live target's party owner when the target is loaded, and the recorded one
        // otherwise. A self-cast lease with no recorded owner falls back to the caster, and a null
        // recipient counts as not allied.
        UUID recipient = target == null ? lease.recipientOwner() : PartyService.ownerId(target);
        if (recipient == null && lease.owner().equals(lease.target())) {
            recipient = lease.owner();
        }
        return recipient != null && PartyService.areAllied(server, lease.owner(), recipient);
    }

    /**
     * Turns off matching maintained buffs on a player target, then revokes every matching lease
     * aimed at the target. It returns each affected spell id once. Iterating a copy of the toggles
     * is needed because disableAuto removes from the set.
     */
    public static List<String> dispel(LivingEntity target, Predicate<String> allowed) {
        MinecraftServer server = target.getServer();
        if (server == null) {
            return List.of();
        }
        BuffLeases store = BuffLeases.get(server);
        ArrayList<String> removed = new ArrayList<>();
        if (target instanceof ServerPlayer player) {
            MagicProfile profile = MagicServer.INSTANCE.profile(player);
            for (String spell : List.copyOf(profile.toggles)) {
                if (!BuffBalance.isBuff(spell) || !allowed.test(spell)) {
                    continue;
                }
                disableAuto(player, profile, store, spell, null);
                removed.add(spell);
            }
        }
        for (BuffLeases.Lease lease : store.all()) {
            if (lease.target().equals(target.getUUID()) && allowed.test(lease.spell())) {
                revoke(server, store, lease);
                if (!removed.contains(lease.spell())) {
                    removed.add(lease.spell());
                }
            }
        }
        if (!removed.isEmpty()) {
            reconcile(target);
        }
        return removed;
    }

    /**
     * After a party change, leases whose spell needs allies are revoked once the caster and
     * recipient are no longer allied. Plans of offline casters are dropped, and so are tier 0 and
     * 1 plans aimed at an entity that is no longer eligible; area plans are rechecked in execute
     * anyway.
     */
    public static void partyChanged(MinecraftServer server) {
        BuffLeases store = BuffLeases.get(server);
        for (BuffLeases.Lease lease : store.all()) {
            if (!stillAllied(server, lease, loaded(server, lease))) {
                revoke(server, store, lease);
            }
        }
        PLANS.entrySet().removeIf(entry ->
        {
            ServerPlayer caster = server.getPlayerList().getPlayer(entry.getKey());
            Plan plan = entry.getValue();
            if (caster == null) {
                return true;
            }
            if (plan.tier() < 2 && !plan.primary().equals(entry.getKey())) {
                Entity target = caster.serverLevel().getEntity(plan.primary());
                return !(target instanceof LivingEntity living)
                        || !eligible(caster, living, plan.spell());
            }
            return false;
        });
    }

    private static void reconcile(LivingEntity target) {
        if (!(target.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag all = target.getPersistentData().getCompound(DATA);
        if (all.isEmpty()) {
            return;
        }
        BuffLeases store = BuffLeases.get(level.getServer());
        long now = now(level.getServer());
        // Only spells listed in BuffBalance.SPELLS are examined. Tags under any other key are left
        // as they are.
        for (String spell : BuffBalance.SPELLS) {
            CompoundTag tag = all.getCompound(spell);
            if (!tag.hasUUID("token")) {
                continue;
            }
            UUID token = tag.getUUID("token");
            BuffLeases.Lease lease = store.get(target.getUUID(), spell);
            MobEffectInstance effect = target.getEffect(BuffEffects.effect(spell));
            // The tag and effect are cleared when any of these holds: the lease is missing,
            // superseded or expired; the owner is gone, unless the target owns it itself and is
            // alive; the automatic flags disagree; the automatic conditions or party requirement
            // fail; the effect is missing or at another strength; or an automatic lease's effect
            // is no longer infinite.
            if (lease == null || !lease.token().equals(token) || lease.expires() <= now
                    || !ownerPresent(level.getServer(), lease)
                    && !(lease.owner().equals(target.getUUID()) && target.isAlive())
                    || lease.automatic() != tag.getBoolean("automatic")
                    || !autoValid(level.getServer(), lease)
                    || !stillAllied(level.getServer(), lease, target)
                    || effect == null || effect.getAmplifier() != lease.amplifier()
                    || lease.automatic() && !effect.isInfiniteDuration()) {
                clearNative(target, spell, token);
                // The lease is removed only if it carries this tag's token, so a newer lease for
                // the same spell survives.
                if (lease != null && lease.token().equals(token)) {
                    store.remove(lease);
                }
                continue;
            }
            // A target that changed dimension gets its lease rewritten with the new dimension, so
            // loaded can find it later.
            if (!lease.dimension().equals(level.dimension().location().toString())) {
                store.put(new BuffLeases.Lease(lease.token(), lease.owner(),
                        lease.target(), lease.spell(),
                        level.dimension().location().toString(),
                        lease.expires(), lease.amplifier(), lease.recipientOwner(),
                        lease.automatic()));
            }
            if (lease.automatic()) {
                continue;
            }
            // Shorten the effect so it never outlasts what the lease still allows.
            int remaining = (int) Math.min(Math.max(BuffBalance.durationTicks(spell, 10, 2),
                    12_000), lease.expires() - now);
            // For example, with a nominal cap of max(durationTicks, 12000) and 300 ticks left on
            // the lease, remaining is 300. An effect with 900 ticks left, or an infinite one, is
            // replaced by a 300-tick effect.
            if (effect.isInfiniteDuration() || effect.getDuration() > remaining) {
                if (target.removeEffect(BuffEffects.effect(spell))) {
                    target.addEffect(new MobEffectInstance(BuffEffects.effect(spell),
                            remaining, lease.amplifier(), false, false, true));
                }
            }
        }
    }

    /**
     * Revokes every lease this entity owns or receives. The tag is cleared directly for leases on
     * the entity itself, because loaded may fail to find a dying or cloned-away entity. For
     * players, the pending plan and practice counts are dropped too.
     */
    private static void invalidate(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        BuffLeases store = BuffLeases.get(level.getServer());
        for (BuffLeases.Lease lease : store.all()) {
            if (!lease.owner().equals(entity.getUUID())
                    && !lease.target().equals(entity.getUUID())) {
                continue;
            }
            if (lease.target().equals(entity.getUUID())) {
                clearNative(entity, lease.spell(), lease.token());
            }
            revoke(level.getServer(), store, lease);
        }
        if (entity instanceof ServerPlayer player) {
            cancel(player);
            PAID_SECONDS.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide
                && event.getEntity() instanceof LivingEntity living) {
            // An entity loading in is checked against the store, which removes buffs whose leases
            // were revoked while it was unloaded.
            reconcile(living);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            invalidate(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A pending plan cannot survive a dimension change, since execute compares dimensions
            // anyway. reconcile then records the new dimension on the player's leases.
            cancel(player);
            reconcile(player);
        }
    }

    /**
     * Lowest priority lets other listeners act first. A death that one of them cancels never
     * reaches this method, because cancelled events are not delivered here by default.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        invalidate(event.getEntity());
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // On a death respawn, the old player object is invalidated so its leases and tags don't
        // carry over to the new one.
        if (event.isWasDeath() && event.getOriginal() instanceof ServerPlayer old) {
            invalidate(old);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // Returning from the End keeps the player's state, so only a reconcile is needed.
        if (event.isEndConquered()) {
            reconcile(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void reload(OnDatapackSyncEvent event) {
        // A null player marks a sync to everyone, as after a reload. Since spell data may have
        // changed, all pending plans are discarded.
        if (event.getPlayer() == null) {
            PLANS.clear();
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = now(server);
        // Expired plans, and plans whose owning player has gone offline, are pruned every tick.
        PLANS.entrySet().removeIf(entry -> entry.getValue().expires() < now
                || server.getPlayerList().getPlayer(ComboContext.owner(entry.getKey()))
                == null);
        // Everything below runs once every 20 ticks (once a second), which is the unit that upkeep
        // and practice seconds are counted in.
        if (now % 20 != 0) {
            return;
        }
        BuffLeases store = BuffLeases.get(server);
        for (BuffLeases.Lease lease : store.all()) {
            LivingEntity target = loaded(server, lease);
            // A lease is revoked when it has expired, its owner is gone, its automatic conditions
            // fail, the party requirement fails, or its loaded target is dead and not watching the
            // credits. Surviving leases on loaded targets get a reconcile.
            if (lease.expires() <= now || !ownerPresent(server, lease)
                    || !autoValid(server, lease)
                    || !stillAllied(server, lease, target)
                    || target != null && !target.isAlive()
                    && !(target instanceof ServerPlayer player && player.wonGame)) {
                revoke(server, store, lease);
            } else if (target != null) {
                reconcile(target);
            }
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Players watching the credits pay no upkeep and earn no practice.
            if (player.wonGame) {
                continue;
            }
            MagicProfile profile = MagicServer.INSTANCE.profile(player);
            Map<String, Integer> practice = PAID_SECONDS.get(player.getUUID());
            if (practice != null) {
                // Practice counts for buffs that are no longer toggled on are discarded, and empty
                // maps are removed.
                practice.keySet().removeIf(active -> !profile.toggles.contains(active));
                if (practice.isEmpty()) {
                    PAID_SECONDS.remove(player.getUUID());
                }
            }
            // Upkeep is charged in the fixed AUTO_ORDER. When mana runs short, spells earlier in
            // the order are paid first and later ones switch off.
            for (String spell : BuffBalance.AUTO_ORDER) {
                if (profile.toggles.contains(spell)) {
                    maintain(player, profile, store, spell, true);
                }
            }
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Revoking every lease at shutdown removes the buff effects and tags from loaded entities
        // along with the store entries.
        BuffLeases store = BuffLeases.get(event.getServer());
        for (BuffLeases.Lease lease : store.all()) {
            revoke(event.getServer(), store, lease);
        }
        PLANS.clear();
        PAID_SECONDS.clear();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clearing again after shutdown makes sure no per-player state is left in the static maps.
        PLANS.clear();
        PAID_SECONDS.clear();
    }
}
