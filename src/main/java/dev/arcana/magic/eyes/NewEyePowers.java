/*
 * Runs the server-side effects of the eyes. These cover the spell gate for silenced casters, the
 * targeted Silence, Fire and Hypnosis curses, the Power and Forgiving self effects, Beast capture
 * and release, Mischief theft, Reaper healing, and king and court damage scaling. Event handlers
 * and the opened, closed and recast entry points record effects in static maps keyed by UUID. The
 * per-server-tick update expires entries, deals burn damage, completes or aborts captures, settles
 * Forgiving debt and drives hypnotized players and mobs. Silence, hypnosis, burn, capture and debt
 * deadlines are compared against overworld game time. register must run for the silence gate to
 * reach spell casting, and clear empties every map and restores creatures still mid-capture.
 */
package dev.arcana.magic.eyes;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsGates;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.shadowtraining.TrainingShadow;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.combo.ComboLibrary;
import dev.arcana.magic.combo.ComboRecipe;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.realms.HeavenRevival;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.sins.Sins;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class NewEyePowers {
    /**
     * Passed to ArtsVisuals.make for every visual this class creates; the part number given to
     * visual tells the effects apart.
     */
    public static final int STYLE = 0x00000443;
    /**
     * Burn ticks use FIRE unless the burn was cast while the target met NewEyeRules.execution, in
     * which case EXECUTION is used for its whole duration.
     */
    public static final ResourceKey<DamageType> FIRE = damage("eye_fire");
    public static final ResourceKey<DamageType> EXECUTION = damage("eye_execution_fire");
    /**
     * Forgiving settlement hurts the player with this type, and incoming excludes it from deferral
     * so the settlement lands instead of being deferred again.
     */
    public static final ResourceKey<DamageType> DEBT = damage("eye_debt");
    /**
     * DEFERRED accumulates the damage cancelled while Forgiving is open, and DUE holds the
     * overworld tick when it is settled; both live in player persistent data, and copyDebt carries
     * them to a replacement player.
     */
    private static final String DEFERRED = "arcana_eye_forgiving_debt";
    private static final String DUE = "arcana_eye_forgiving_due";
    /**
     * A fixed modifier id lets modifier test hasModifier, so the Power speed bonus is added at
     * most once and removed by the same id.
     */
    private static final ResourceLocation SPEED = id("ancient_eye_power_speed");

    /**
     * until is an overworld game tick; the silence holds while until is greater than the current
     * tick.
     */
    private record Silence(UUID owner, long until) {}

    private record Hypnosis(UUID owner, long until) {}

    /**
     * Holds the target entity itself so update can hurt it without a lookup; damage is the per-hit
     * amount and execution picks the damage type, both fixed when the eye opens.
     */
    private record Burn(UUID owner, LivingEntity target, long born, long until, float damage, boolean execution, UUID visual) {}

    /**
     * data is the mob's NBT saved at capture time; it restores the NoAI and Invulnerable flags if
     * the capture aborts and becomes the stored Beast when it completes.
     */
    private record Capture(UUID owner, Mob mob, CompoundTag data, long until, UUID visual) {}

    /**
     * SILENCED, HYPNOTIZED, BURNS and CAPTURES are keyed by the affected entity's UUID, so a
     * second cast on the same target replaces the earlier entry.
     */
    private static final Map<UUID, Silence> SILENCED = new HashMap<>();
    private static final Map<UUID, Hypnosis> HYPNOTIZED = new HashMap<>();
    private static final Map<UUID, Burn> BURNS = new HashMap<>();
    private static final Map<UUID, Capture> CAPTURES = new HashMap<>();
    /**
     * Counts Mischief hits per attacker across all victims; only forget and clear reset it.
     */
    private static final Map<UUID, Integer> HITS = new HashMap<>();
    /**
     * POWER and FORGIVING map a player to the id of their running visual, so end can finish it
     * when the eye closes, is lost or changes dimension.
     */
    private static final Map<UUID, UUID> POWER = new HashMap<>();
    private static final Map<UUID, UUID> FORGIVING = new HashMap<>();
    // Accuracy applies to direct projectiles and line spells; field attacks get no mark.
    private record RayHit(UUID attacker, long tick) {}
    /**
     * A mark only matches damage in the same game tick, and update drops marks from earlier ticks.
     */
    private static final Map<UUID, RayHit> RAY_HITS = new HashMap<>();
    /**
     * Keyed "killerUUID>victimUUID" with the tick of a knock-down reward, so the real death that
     * follows grants nothing more.
     */
    private static final Map<String, Long> REAPED = new HashMap<>();
    /**
     * 20 ticks per second times 60 times 5 gives 6000 ticks, five minutes, after which a Reaper
     * record is pruned.
     */
    private static final long REAP_AGAIN = 20L * 60L * 5L;
    /**
     * Keeps register idempotent so validate is hooked into ArtsGates only once.
     */
    private static boolean registered;

    private NewEyePowers() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("arcana", path);
    }

    private static ResourceKey<DamageType> damage(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, id(path));
    }

    /**
     * Uses the overworld clock rather than the player's own level, so deadlines set in one
     * dimension are compared on the same clock everywhere.
     */
    static long now(ServerPlayer player) {
        return player.server.overworld().getGameTime();
    }

    /**
     * Set by releaseBeast on the restored mob; entityTick and retarget treat flagged mobs as the
     * owner's Beast.
     */
    public static boolean beast(Entity entity) {
        return entity.getPersistentData().getBoolean("arcana_eye_beast");
    }

    /**
     * side of at least zero means the eye sits in one of the player's eye slots; dead or
     * spectating players and those for whom EyeLimits.over is true count as not wearing it.
     */
    public static boolean equipped(ServerPlayer player, String eye) {
        return player.isAlive()
                && !player.isSpectator()
                && EyeService.state(player).side(eye) >= 0
                && !EyeLimits.over(player);
    }

    /**
     * True only for a player other than the king owner, when that owner is online in the same
     * level, has the king eye equipped, stands within 24 blocks (compared squared against 576) and
     * is allied with the player.
     */
    static boolean court(ServerPlayer player) {
        var king = EyeRegistry.get(player.server).entry("king");
        if (king.where() != EyeRegistry.Where.OWNED || king.owner() == null || king.owner().equals(player.getUUID())) {
            return false;
        }
        var source = player.server.getPlayerList().getPlayer(king.owner());
        return source != null
                && source.level() == player.level()
                && equipped(source, "king")
                && source.distanceToSqr(player) <= 24.0D * 24.0D
                && PartyService.areAllied(player.server, source.getUUID(), player.getUUID());
    }

    /**
     * Shortens a duration when the target wears the king eye; for instance a factor of 0.5 turns
     * 240 ticks into 120, and the result never drops below one tick.
     */
    private static int guarded(ServerPlayer user, LivingEntity target, int ticks) {
        if (target instanceof ServerPlayer guarded && equipped(guarded, "king")) {
            return Math.max(1, (int) Math.round(ticks * NewEyeRules.kingGuard(eyeCount(user))));
        }
        return ticks;
    }

    /**
     * The eye must be both equipped and currently open; merely wearing it is not enough for Power
     * or Forgiving.
     */
    static boolean opened(ServerPlayer player, String eye) {
        return equipped(player, eye) && EyeService.state(player).hasOpen(eye);
    }

    public static void register() {
        if (!registered) {
            registered = true;
            ArtsGates.register(NewEyePowers::validate);
        }
    }

    /**
     * A projectile is resolved to its combat owner first, so arrows and thrown spells count for an
     * Accuracy holder who fired them.
     */
    public static boolean accurate(@Nullable Entity entity) {
        if (entity instanceof Projectile projectile) {
            entity = DeflectingAura.combatOwner(projectile);
        }
        return entity instanceof ServerPlayer shooter && equipped(shooter, "accuracy");
    }

    /** Marks a non-field hit by an Accuracy holder; field attacks clear any earlier mark. */
    public static void rayHit(ServerPlayer user, LivingEntity target, AuraAttack attack) {
        if (target == null) return;
        // The stored tick comes from the target's level clock, matching the clock accurateDamage
        // reads, so the mark only pairs with damage landing in the same tick.
        if (attack.kind() == AuraAttack.Kind.FIELD || !accurate(user)) RAY_HITS.remove(target.getUUID());
        else RAY_HITS.put(target.getUUID(), new RayHit(user.getUUID(), target.level().getGameTime()));
    }

    /**
     * Direct projectile hits are judged by their shooter alone; spell damage needs a same-tick ray
     * mark from the same attacker, who must still hold Accuracy.
     */
    public static boolean accurateDamage(DamageSource source, LivingEntity target) {
        if (source.getDirectEntity() instanceof Projectile projectile) {
            return accurate(projectile);
        }
        if (!ArtsDamage.isSpell(source)) return false;
        var ray = RAY_HITS.get(target.getUUID());
        return ray != null && ray.tick == target.level().getGameTime()
                && source.getEntity() != null && ray.attacker.equals(source.getEntity().getUUID())
                && accurate(source.getEntity());
    }

    /**
     * A combo counts as attacking when any of its steps does; an unknown combo name counts as not
     * attacking.
     */
    public static boolean attacking(String spellOrCombo) {
        if (ComboRecipe.isCombo(spellOrCombo)) {
            var combo = ComboLibrary.find(spellOrCombo);
            return combo != null && combo.recipe().steps().stream().anyMatch(step -> NewEyeRules.attacking(step.spell()));
        }
        return NewEyeRules.attacking(spellOrCombo);
    }

    /** Refuses attacking spells while the caster is silenced. */
    public static void validate(ServerPlayer player, String spell) {
        // Ability ids are mapped to catalog ids when the catalog knows them; otherwise the raw
        // string is checked.
        var definition = MagicCatalog.INSTANCE.forAbility(spell);
        String key = definition == null ? spell : definition.id();
        if (!attacking(key)) return;
        // Any attacking cast counts as aggression for the Time eye even when the silence check
        // below then refuses it.
        AncientEyeTime.attacked(player);
        var silence = SILENCED.get(player.getUUID());
        if (silence != null && silence.until > now(player)) throw Refusal.of("arcana.eye.silence.sealed");
    }

    /**
     * Returns an empty string when the eye may open, otherwise the English form of the reason.
     */
    public static String refusal(ServerPlayer player, Eyes.Kind kind) {
        var why = refusalText(player, kind);
        return why == null ? "" : ArcanaText.english(why);
    }

    /**
     * Checks the preconditions that opened depends on: opened re-aims and casts the result to
     * LivingEntity or Mob, assuming the aim checks here have passed.
     */
    @Nullable
    public static Component refusalText(ServerPlayer player, Eyes.Kind kind) {
        if (kind.id().equals("time")) return AncientEyeTime.refusal(player);
        if (kind.id().equals("forgiving") && player.getPersistentData().getFloat(DEFERRED) > 0.0F) {
            return ArcanaText.tr("arcana.eye.forgiving.refusal.debt");
        }
        if (kind.id().equals("beast")) {
            // Only one Beast can be stored, in the server-wide registry, so a filled slot blocks
            // every player.
            if (!EyeRegistry.get(player.server).beast().isEmpty()) return ArcanaText.tr("arcana.eye.beast.refusal.full");
            var aim = DemonEyeExpansion.aimed(player, 16.0D);
            if (!(aim instanceof Mob mob) || !capturable(player, mob)) return ArcanaText.tr("arcana.eye.beast.refusal.aim");
            // CAPTURES is global, so a capture in progress by anyone blocks a new one.
            if (!CAPTURES.isEmpty()) return ArcanaText.tr("arcana.eye.beast.refusal.busy");
        }
        if (Set.of("silence", "fire", "hypnosis").contains(kind.id())) {
            // Hypnosis reaches 24 blocks, Silence and Fire 32; the range is also shown in the
            // refusal text.
            double range = kind.id().equals("hypnosis") ? 24.0D : 32.0D;
            if (!(DemonEyeExpansion.aimed(player, range) instanceof LivingEntity target) || !hostile(player, target, range)) {
                return ArcanaText.tr("arcana.eye.refusal.aim_enemy", ArcanaText.num((int) range));
            }
            // Hypnosis needs someone for the target to turn on, so a target with no eligible ally
            // nearby is refused.
            if (kind.id().equals("hypnosis") && hypnosisAlly(target) == null) {
                return ArcanaText.tr("arcana.eye.hypnosis.refusal.no_ally");
            }
        }
        if (kind.id().equals("change")) return EyeChange.refusal(player);
        return null;
    }

    /** Recasting rewinds Time or releases a stored Beast; other eyes reject recasts. */
    public static boolean recast(ServerPlayer player, Eyes.Kind kind) {
        // A successful Time rewind consumes the recast; otherwise the Beast release is tried.
        if (kind.id().equals("time") && AncientEyeTime.rewind(player)) return true;
        // Releasing needs a stored Beast and a caster who is neither stunned nor frozen by time
        // stop.
        if (kind.id().equals("beast") && !EyeRegistry.get(player.server).beast().isEmpty()
                && !ArtsStatus.has(player, ArtsStatus.Kind.STUN) && !TimeStop.frozen(player)) {
            releaseBeast(player);
            return true;
        }
        return false;
    }

    public static void opened(ServerPlayer player, Eyes.Kind kind) {
        // Offensive eyes count as aggression for the Time eye before their effect applies.
        if (Set.of("fire", "silence", "hypnosis", "change").contains(kind.id())) {
            AncientEyeTime.attacked(player);
        }
        switch (kind.id()) {
            case "silence" -> {
                // 12 seconds gives 240 ticks before the king guard shortens it.
                LivingEntity target = (LivingEntity) DemonEyeExpansion.aimed(player, 32.0D);
                int ticks = guarded(player, target, 12 * 20);
                SILENCED.put(target.getUUID(), new Silence(player.getUUID(), now(player) + ticks));
                // Players are also stripped of attacking passives and arrow enchantments, then the
                // profile is saved and synced, so the silence shows at once.
                if (target instanceof ServerPlayer victim) {
                    var profile = MagicServer.INSTANCE.profile(victim);
                    // End attacking passives and arrow enchantments.
                    for (String passive : List.copyOf(profile.passives)) {
                        if (attacking(passive)) MagicServer.INSTANCE.endPassiveWith(victim, passive, false, ArcanaText.tr("arcana.eye.silence.silenced"));
                    }
                    profile.arrowEnchantments.removeIf(NewEyePowers::attacking);
                    profile.save(victim);
                    MagicServer.INSTANCE.silenceAttacks(victim);
                    MagicServer.INSTANCE.sync(victim, false);
                }
                visual(player, target, 1, ticks, kind.color());
            }
            case "fire" -> {
                LivingEntity target = (LivingEntity) DemonEyeExpansion.aimed(player, 32.0D);
                // Recasting Fire replaces any earlier burn on the same target and fades its visual
                // first.
                Burn previous = BURNS.remove(target.getUUID());
                if (previous != null) ArtsVisuals.finish(previous.visual, 18);
                // Duration, per-hit damage and the execution flag are all computed from the
                // target's health at cast time and do not change as it loses health.
                int ticks = NewEyeRules.fireSeconds(target.getHealth(), target.getMaxHealth()) * 20;
                UUID visual = visual(player, target, 2, ticks, kind.color());
                BURNS.put(target.getUUID(), new Burn(player.getUUID(), target, now(player), now(player) + ticks,
                        NewEyeRules.fireDamage(target.getMaxHealth()),
                        NewEyeRules.execution(target.getHealth(), target.getMaxHealth()), visual));
            }
            case "forgiving" -> {
                // Opening Forgiving resets the deferred total and sets the deadline 200 ticks
                // ahead; the visual runs one tick longer, 201.
                player.getPersistentData().putFloat(DEFERRED, 0.0F);
                player.getPersistentData().putLong(DUE, now(player) + 10 * 20L);
                FORGIVING.put(player.getUUID(), visual(player, player, 3, 10 * 20 + 1, kind.color()));
            }
            case "power" -> {
                // Power grants the speed bonus and a 1201-tick visual tinted with the player's
                // soul colour rather than the eye colour.
                modifier(player, true);
                POWER.put(player.getUUID(), visual(player, player, 4, 60 * 20 + 1,
                        MagicServer.INSTANCE.profile(player).soulColor));
            }
            case "change" -> EyeChange.start(player);
            case "hypnosis" -> {
                LivingEntity target = (LivingEntity) DemonEyeExpansion.aimed(player, 24.0D);
                // Hypnosis lasts 8 seconds, 160 ticks, before the king guard.
                int ticks = guarded(player, target, 8 * 20);
                HYPNOTIZED.put(target.getUUID(), new Hypnosis(player.getUUID(), now(player) + ticks));
                if (target instanceof ServerPlayer mind) {
                    AbilityManager.INSTANCE.cancel(mind, ArcanaText.tr("arcana.eye.hypnosis.interrupts"));
                    // Hypnotizing a player cancels their current ability, and combat-tags the pair
                    // only when PvP is enabled.
                    if (player.server.isPvpAllowed()) CombatTag.tag(player, mind);
                }
                visual(player, target, 5, ticks, kind.color());
            }
            case "beast" -> captureBeast(player, (Mob) DemonEyeExpansion.aimed(player, 16.0D));
            case "time" -> AncientEyeTime.open(player);
            default -> {
            }
        }
    }

    /**
     * Closing Forgiving only ends its visual; the debt itself is settled by update once the eye is
     * no longer open.
     */
    public static void closed(ServerPlayer player, Eyes.Kind kind) {
        if (kind.id().equals("forgiving")) end(FORGIVING, player.getUUID());
        if (kind.id().equals("power")) {
            modifier(player, false);
            end(POWER, player.getUUID());
        }
        if (kind.id().equals("time")) AncientEyeTime.close(player);
    }

    /**
     * Losing the eye undoes the same state as closing it, for Forgiving and Power only.
     */
    public static void lost(ServerPlayer player, String eye) {
        if (eye.equals("forgiving")) end(FORGIVING, player.getUUID());
        if (eye.equals("power")) {
            modifier(player, false);
            end(POWER, player.getUUID());
        }
    }

    /**
     * All must hold: not the caster, alive, same level, within range (compared squared), an enemy,
     * visible, and not sheltered by a protection shield from the caster's eye position.
     */
    static boolean hostile(ServerPlayer user, LivingEntity target, double range) {
        return target != user && target.isAlive() && target.level() == user.level()
                && target.distanceToSqr(user) <= range * range && ArtsTargets.enemy(user, target)
                && user.hasLineOfSight(target)
                && !ProtectionShields.shelters(target, user.getEyePosition(), user);
    }

    /**
     * Only a mob at the execution health threshold, not a boss or training shadow, not riding or
     * ridden, and either unowned or owned by the caster can be captured.
     */
    private static boolean capturable(ServerPlayer user, Mob mob) {
        UUID owner = PartyService.ownerId(mob);
        return mob.isAlive()
                && !ArtsTargets.boss(mob)
                && NewEyeRules.execution(mob.getHealth(), mob.getMaxHealth())
                && mob.level() == user.level()
                && !mob.isPassenger()
                && !mob.isVehicle()
                && (owner == null || owner.equals(user.getUUID()))
                && !(mob instanceof TrainingShadow)
                && user.hasLineOfSight(mob)
                && !ProtectionShields.shelters(mob, user.getEyePosition(), user);
    }

    /**
     * Saving comes first so a mob that cannot be serialized is refused before any capture state is
     * created.
     */
    private static void captureBeast(ServerPlayer player, Mob mob) {
        var data = new CompoundTag();
        if (!mob.save(data)) throw Refusal.of("arcana.eye.beast.cannot_store");
        // The capture completes 20 ticks later in update; meanwhile the mob is frozen, made
        // invulnerable and, through CAPTURES, immune in incoming.
        var visual = visual(player, mob, 6, 21, Eyes.get("beast").color());
        CAPTURES.put(mob.getUUID(), new Capture(player.getUUID(), mob, data, now(player) + 20L, visual));
        mob.setNoAi(true);
        mob.setInvulnerable(true);
        mob.setDeltaMovement(Vec3.ZERO);
        NewEyePackets.morph(mob, true);
    }

    /**
     * Rebuilds the stored Beast from registry NBT; every failure path returns before the registry
     * is cleared, so the stored Beast stays available for another recast.
     */
    private static void releaseBeast(ServerPlayer player) {
        var registry = EyeRegistry.get(player.server);
        var data = registry.beast();
        Entity restored = EntityType.loadEntityRecursive(data, player.serverLevel(), entity -> entity);
        if (!(restored instanceof Mob mob)) {
            player.displayClientMessage(ArcanaText.tr("arcana.eye.beast.cannot_release"), true);
            return;
        }
        // multiply(1, 0, 1) flattens the look direction, so the Beast appears 3 blocks ahead
        // horizontally at the player's height.
        Vec3 release = player.position().add(player.getLookAngle().multiply(1.0D, 0.0D, 1.0D).normalize().scale(3.0D));
        mob.moveTo(release.x, release.y, release.z, player.getYRot(), 0.0F);
        // The spot must be in a loaded chunk, inside the world border, free of collisions and
        // allowed by protection shields.
        if (!player.serverLevel().hasChunkAt(mob.blockPosition())
                || !player.serverLevel().getWorldBorder().isWithinBounds(mob.blockPosition())
                || !player.serverLevel().noCollision(mob)
                || !ProtectionShields.permits(player.level(), mob.blockPosition(), player)) {
            player.displayClientMessage(ArcanaText.tr("arcana.eye.beast.no_space"), true);
            return;
        }
        // Ownership and the Beast flag are set before the add, so entityTick and retarget treat
        // the mob as a Beast from its first tick.
        mob.getPersistentData().putUUID("arcana_owner", player.getUUID());
        mob.getPersistentData().putBoolean("arcana_eye_beast", true);
        // A failed add leaves the stored Beast intact for retry.
        if (!player.serverLevel().addFreshEntity(mob)) return;
        registry.beast(new CompoundTag());
        NewEyePackets.morph(mob, false);
        // The release shows a 24-tick visual at the Beast's new position.
        visual(player, mob, 6, 24, Eyes.get("beast").color());
        // The release starts the eye's cooldown.
        ManaPool.cooldown(player, Eyes.get("beast").ability(), 20 * 20);
    }

    @Nullable
    static LivingEntity hypnosisAlly(LivingEntity mind) {
        if (!(mind.level() instanceof ServerLevel level)) return null;
        UUID ownMob = PartyService.ownerId(mind);
        return level.getEntitiesOfClass(LivingEntity.class, mind.getBoundingBox().inflate(32.0D), entity -> {
            if (entity == mind || !entity.isAlive() || entity.isSpectator() || entity instanceof Player p && p.isCreative()
                    || !mind.hasLineOfSight(entity)) return false;
            // A player's ally must also be harmable; an owned creature's ally shares or is allied with its owner.
            if (mind instanceof ServerPlayer player) {
                return ArtsTargets.ally(player, entity)
                        && (!(entity instanceof Player ally) || (player.server.isPvpAllowed() && player.canHarmPlayer(ally)));
            }
            if (ownMob != null) {
                UUID otherOwner = PartyService.ownerId(entity);
                return ownMob.equals(otherOwner)
                        || (otherOwner != null && PartyService.areAllied(level.getServer(), ownMob, otherOwner));
            }
            return PartyService.ownerId(entity) == null && mind.getType() == entity.getType();
        }).stream().min(Comparator.comparingDouble(mind::distanceToSqr)).orElse(null);
    }

    /** Null when the player is not hypnotized; otherwise whether the target is the ally they are turned against. */
    @Nullable
    public static Boolean hypnotizedEnemy(ServerPlayer mind, LivingEntity target) {
        var hold = HYPNOTIZED.get(mind.getUUID());
        // Returns null once hypnosis has expired, so callers can tell "not hypnotized" from "not
        // the ally".
        if (hold == null || hold.until <= now(mind)) return null;
        return hypnosisAlly(mind) == target && target != mind
                && !ProtectionShields.shelters(target, mind.getEyePosition(), mind);
    }

    /**
     * Creative, spectating and PvP-disabled player targets are never allowed, and the caster must
     * be online because shield shelter is checked against them.
     */
    public static boolean hypnotizedMob(LivingEntity mind, LivingEntity target) {
        var hold = HYPNOTIZED.get(mind.getUUID());
        if (hold == null || target == null || hold.until <= mind.level().getServer().overworld().getGameTime()
                || hypnosisAlly(mind) != target) return false;
        if (target instanceof Player player && (player.isCreative() || player.isSpectator()
                || !mind.level().getServer().isPvpAllowed())) return false;
        var owner = mind.level().getServer().getPlayerList().getPlayer(hold.owner);
        return owner != null && !ProtectionShields.shelters(target, mind.position(), owner);
    }

    public static boolean hypnotized(LivingEntity mind) {
        var hold = HYPNOTIZED.get(mind.getUUID());
        // The server check keeps this usable on entities whose level has no server.
        return hold != null && mind.level().getServer() != null
                && hold.until > mind.level().getServer().overworld().getGameTime();
    }

    // The hypnotized mob's nearest ally, if it may attack it.
    private static LivingEntity mindTarget(Mob mob) {
        // Returns null when the nearest ally fails hypnotizedMob, which makes controlledFamiliar
        // stand the mob down.
        LivingEntity target = hypnosisAlly(mob);
        return hypnotizedMob(mob, target) ? target : null;
    }

    /**
     * Owned familiars are steered directly: look, sensing and navigation are ticked by hand, then
     * attacks are timed by game time.
     */
    private static void controlledFamiliar(Mob mob, LivingEntity target, long now) {
        if (target == null) {
            mob.setTarget(null);
            mob.getNavigation().stop();
            return;
        }
        mob.setTarget(target);
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        mob.getLookControl().tick();
        mob.getSensing().tick();
        mob.getNavigation().moveTo(target, 1.15D);
        mob.getNavigation().tick();
        if (!mob.hasLineOfSight(target)) return;
        // Ranged mobs fire every 40 ticks within 15 blocks; others strike every 20 ticks when
        // distanceToSqr is below 7, about 2.6 blocks.
        if (mob instanceof RangedAttackMob ranged && mob.distanceToSqr(target) < 15.0D * 15.0D) {
            if (now % 40L == 0L) ranged.performRangedAttack(target, 1.0F);
        } else if (now % 20L == 0L && mob.distanceToSqr(target) < 7.0D) {
            // Mobs without an attack-damage attribute deal a flat 4 damage instead of
            // doHurtTarget.
            if (mob.getAttribute(Attributes.ATTACK_DAMAGE) == null) {
                target.hurt(mob.damageSources().mobAttack(mob), 4.0F);
            } else {
                mob.doHurtTarget(target);
            }
        }
    }

    /**
     * Turns a hypnotized player to face their nearest ally and makes them cast at it.
     */
    private static void hypnosis(ServerPlayer player) {
        if (!player.isAlive()) return;
        LivingEntity target = hypnosisAlly(player);
        if (target == null) return;
        Vec3 direction = target.getBoundingBox().getCenter().subtract(player.getEyePosition());
        // Yaw is atan2(-dx, dz) in degrees: an ally straight along +z gives 0, along -x gives 90.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(direction.y,
                Math.sqrt(direction.x * direction.x + direction.z * direction.z)));
        player.setYRot(yaw);
        player.setXRot(pitch);
        // Every 5 ticks the rotation is pushed to the client with a teleport in place, since the
        // server-side rotation alone is not sent.
        if (player.tickCount % 5 == 0) player.connection.teleport(player.getX(), player.getY(), player.getZ(), yaw, pitch);
        // Every half second, cast the first ready attacking spell the player knows.
        if (player.tickCount % 10 != 0 || !AbilityManager.INSTANCE.canStart(player, "arcana:arc_bolt")) return;
        var profile = MagicServer.INSTANCE.profile(player);
        for (String id : profile.spells) {
            var spell = MagicCatalog.INSTANCE.spell(id);
            if (spell == null || spell.kind() != MagicCatalog.Kind.ACTIVE || !NewEyeRules.attacking(id)
                    || ManaPool.remaining(player, spell.ability()) > 0L
                    || Set.of("arcana:time_stop", "arcana:prison_capture", "arcana:genesis",
                    "arcana:the_duel").contains(id)) continue;
            // Walks the profile's spell list in order and stops at the first one beginComboStep
            // accepts.
            try {
                MagicServer.INSTANCE.beginComboStep(player, id);
                return;
            } catch (IllegalStateException ignored) {
                // Try the next spell.
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void incoming(LivingIncomingDamageEvent event) {
        // Runs at highest priority so captures, silence and Forgiving cancel damage before other
        // handlers see it.
        if (event.getEntity().level().isClientSide) return;
        DamageSource source = event.getSource();
        // A mob being captured cannot be damaged by anything.
        if (CAPTURES.containsKey(event.getEntity().getUUID())) {
            event.setCanceled(true);
            return;
        }
        // A silenced mob deals no damage.
        if (source.getEntity() instanceof LivingEntity attacker) {
            var silence = SILENCED.get(attacker.getUUID());
            // Only mob attackers are cancelled here; silenced players are blocked earlier by
            // validate.
            if (silence != null && silence.until > attacker.level().getServer().overworld().getGameTime()
                    && attacker instanceof Mob) {
                event.setCanceled(true);
                return;
            }
        }
        // Damage of the Forgiving and Sins debt types and generic kill damage pass through, so
        // debt settlement and kill commands still land.
        if (event.getEntity() instanceof ServerPlayer player && opened(player, "forgiving")
                && !source.is(DEBT) && !source.is(Sins.DEBT) && !source.is(DamageTypes.GENERIC_KILL)) {
            var data = player.getPersistentData();
            // Negative amounts add nothing and the total caps at 1,000,000.
            data.putFloat(DEFERRED, Math.min(1_000_000.0F, data.getFloat(DEFERRED) + Math.max(0.0F, event.getAmount())));
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void bonuses(LivingIncomingDamageEvent event) {
        // Runs at low priority after earlier handlers and skips damage that bypasses
        // invulnerability.
        if (event.getEntity().level().isClientSide || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        float amount = event.getAmount();
        if (event.getSource().getEntity() instanceof ServerPlayer attacker && attacker != event.getEntity()) {
            // The king bonus applies to any target; the court bonus only when the target holds at
            // least one eye.
            int target = eyeCount(event.getEntity());
            if (equipped(attacker, "king")) amount *= (float) NewEyeRules.kingBonus(target);
            else if (target > 0 && court(attacker)) amount *= (float) NewEyeRules.courtBonus(target);
            if (opened(attacker, "power")) {
                // Power multiplies spells by 1.5 and melee by 1.25; a Power holder being hit takes
                // 0.75, so 10 spell damage between two open Power holders with no king or court
                // involved becomes 10 × 1.5 × 0.75 = 11.25.
                amount *= ArtsDamage.isSpell(event.getSource()) ? 1.5F : ArtsDamage.melee(event.getSource()) ? 1.25F : 1.0F;
            }
            if (event.getEntity() instanceof ServerPlayer victim) {
                // Player victims wearing the king eye, or in a king's court, reduce damage
                // according to how many eyes the attacker holds.
                int guard = eyeCount(attacker);
                if (guard > 0 && equipped(victim, "king")) amount *= (float) NewEyeRules.kingGuard(guard);
                else if (guard > 0 && court(victim)) amount *= (float) NewEyeRules.courtGuard(guard);
            }
        }
        if (event.getEntity() instanceof ServerPlayer victim && opened(victim, "power")) {
            amount *= 0.75F;
        }
        event.setAmount(amount);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void critical(CriticalHitEvent event) {
        // Accuracy makes every melee hit a critical, with at least a 1.5 multiplier.
        if (event.getEntity() instanceof ServerPlayer player && equipped(player, "accuracy")) {
            event.setCriticalHit(true);
            event.setDamageMultiplier(Math.max(1.5F, event.getDamageMultiplier()));
        }
    }

    /** Melee attacks count as aggression for the Time eye. */
    @SubscribeEvent
    public static void attacked(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) AncientEyeTime.attacked(player);
    }

    /** Fired projectiles count as aggression for the Time eye. */
    @SubscribeEvent
    public static void shot(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide && event.getEntity() instanceof Projectile shot
                && shot.getOwner() instanceof ServerPlayer player) AncientEyeTime.attacked(player);
    }

    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post event) {
        // Only damaging hits by a Mischief holder on an enemy player count.
        if (event.getNewDamage() <= 0.0F || !(event.getSource().getEntity() instanceof ServerPlayer attacker)
                || !equipped(attacker, "mischief")
                || !(event.getEntity() instanceof ServerPlayer target)
                || !ArtsTargets.enemy(attacker, target)) return;
        int hits = HITS.merge(attacker.getUUID(), 1, Integer::sum);
        // Every third counted hit (3, 6, 9 …) rolls a 35% chance to steal.
        if (hits % 3 != 0 || attacker.getRandom().nextDouble() >= 0.35D) return;
        var inventory = target.getInventory();
        var candidates = new ArrayList<Integer>();
        // Candidates are the 36 main inventory slots and the offhand, which the inventory
        // addresses as slot 40.
        for (int i = 0; i < 36; i++) if (!inventory.getItem(i).isEmpty()) candidates.add(i);
        if (!inventory.offhand.getFirst().isEmpty()) candidates.add(40);
        if (candidates.isEmpty()) return;
        ItemStack stolen = inventory.removeItem(candidates.get(attacker.getRandom().nextInt(candidates.size())), 1);
        inventory.setChanged();
        target.containerMenu.broadcastChanges();
        // A full attacker inventory drops the stolen item at their feet instead.
        if (!attacker.getInventory().add(stolen)) attacker.drop(stolen, false);
        attacker.containerMenu.broadcastChanges();
        visual(attacker, target, 7, 25, Eyes.get("mischief").color());
        target.displayClientMessage(ArcanaText.tr("arcana.eye.mischief.stole"), true);
    }

    public static int eyeCount(LivingEntity entity) {
        // Non-players hold no eyes. Known eyes and authentic eye items in the inventory or offhand
        // are merged in a set, so an eye both known and carried counts once.
        if (!(entity instanceof ServerPlayer player)) return 0;
        var owned = new HashSet<>(EyeService.state(player).known);
        for (var stack : player.getInventory().items) if (stack.getItem() instanceof EyeItem item && authentic(player, stack)) owned.add(item.eye());
        for (var stack : player.getInventory().offhand) if (stack.getItem() instanceof EyeItem item && authentic(player, stack)) owned.add(item.eye());
        return owned.size();
    }

    static boolean authentic(ServerPlayer player, ItemStack stack) {
        if (!(stack.getItem() instanceof EyeItem item)) return false;
        Eyes.Kind kind = Eyes.get(item.eye());
        UUID token = EyeItem.token(stack);
        if (kind == null || token == null) return false;
        // Heavenly eyes are checked against their own token store; others must be loose in the
        // registry with a matching token.
        if (kind.heavenly()) return HeavenEyeData.get(player.server).validToken(kind.id(), token);
        var entry = EyeRegistry.get(player.server).entry(kind.id());
        return entry.where() == EyeRegistry.Where.LOOSE && token.equals(entry.token());
    }

    /** Reaper: a player kill fully restores the killer; any other kill heals a little. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void killed(LivingDeathEvent event) {
        // Runs last and also receives cancelled deaths, because a knock-down arrives as a
        // cancelled death.
        if (!(event.getSource().getEntity() instanceof ServerPlayer user)
                || !equipped(user, "reaper")
                || user == event.getEntity()
                || SaintTargets.ally(user, event.getEntity())
                || event.getEntity() instanceof TrainingShadow) return;
        // A cancelled death only counts when the victim was knocked down; the later real death then gives nothing more.
        if (event.isCanceled() && (!(event.getEntity() instanceof ServerPlayer knocked) || !HeavenRevival.knocked(knocked))) return;
        if (event.getEntity() instanceof ServerPlayer base) {
            long time = user.server.overworld().getGameTime();
            // A knock-down records and rewards; the later real death finds the record, removes it
            // and gives nothing. A real death after the record has been pruned rewards again.
            String victim = user.getUUID() + ">" + base.getUUID();
            REAPED.values().removeIf(at -> time - at > REAP_AGAIN);
            if (event.isCanceled()) REAPED.put(victim, time);
            else if (REAPED.remove(victim) != null) return;
            // A player kill fully heals and cleanses, grants a 2400-tick absorption effect at
            // amplifier 4, then sets absorption to the earlier amount plus 5, capped at 20.
            user.setHealth(user.getMaxHealth());
            ArtsTargets.cleanse(user);
            float existing = user.getAbsorptionAmount();
            user.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 2 * 60 * 20, 4, false, false));
            user.setAbsorptionAmount(Math.min(20.0F, existing + 5.0F));
            visual(user, user, 8, 35, Eyes.get("reaper").color());
        } else {
            // Any other kill heals 6 health.
            user.heal(6.0F);
        }
    }

    private static void settle(ServerPlayer player) {
        // Disconnected players are skipped, so their keys remain for a later settlement.
        if (player.hasDisconnected()) return;
        var data = player.getPersistentData();
        // The keys are removed before the hurt, so settlement cannot run twice; the DEBT damage
        // type is not deferred by incoming.
        float total = NewEyeRules.debt(data.getFloat(DEFERRED));
        data.remove(DEFERRED);
        data.remove(DUE);
        end(FORGIVING, player.getUUID());
        if (total > 0.0F && player.isAlive()) {
            visual(player, player, 9, 30, Eyes.get("forgiving").color());
            player.hurt(new DamageSource(player.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                    .getHolderOrThrow(DEBT)), total);
        }
    }

    private static void modifier(ServerPlayer player, boolean open) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        // Adds a 20% multiplier on total movement speed; both branches do nothing when the state
        // already matches, so calling this every tick is harmless.
        if (open && !speed.hasModifier(SPEED)) {
            speed.addTransientModifier(new AttributeModifier(SPEED, 0.20D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!open && speed.hasModifier(SPEED)) {
            speed.removeModifier(SPEED);
        }
    }

    static UUID visual(ServerPlayer player, LivingEntity center, int part, int ticks, int color) {
        // The 0xRRGGBB colour is split into 0 to 1 channels, e.g. 0xFF8000 gives (1.0, 0.502,
        // 0.0), and sent as one point.
        return ArtsVisuals.make(player.serverLevel(), STYLE)
                .owner(player).target(center).part(part).at(center.position()).radius(1)
                .points(List.of(new Vec3((color >> 16 & 255) / 255.0D, (color >> 8 & 255) / 255.0D,
                        (color & 255) / 255.0D)))
                .duration(ticks).live().id();
    }

    private static void end(Map<UUID, UUID> map, UUID owner) {
        // Finishing only happens when a visual was registered, so ending twice does nothing.
        UUID id = map.remove(owner);
        if (id != null) ArtsVisuals.finish(id, 30);
    }

    // Silenced mobs may not pick a new target.
    @SubscribeEvent
    public static void retarget(LivingChangeTargetEvent event) {
        // A Beast only targets its owner's enemies, or its hypnosis ally while hypnotized.
        if (beast(event.getEntity()) && event.getEntity().level() instanceof ServerLevel level) {
            // The caster is looked up only when online; an offline owner makes every
            // non-hypnotized Beast target rejected.
            UUID owner = PartyService.ownerId(event.getEntity());
            ServerPlayer caster = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
            boolean protectedTarget = hypnotized(event.getEntity())
                    ? hypnotizedMob(event.getEntity(), event.getNewAboutToBeSetTarget())
                    : caster != null && ArtsTargets.enemy(caster, event.getNewAboutToBeSetTarget());
            // A rejected target is replaced with null rather than cancelling the event, so the
            // Beast drops the target it was about to take.
            if (!protectedTarget) {
                event.setNewAboutToBeSetTarget(null);
                return;
            }
        }
        // Silence blocks any new non-null target on the server side, whether or not the entity is
        // a Beast.
        var silence = SILENCED.get(event.getEntity().getUUID());
        if (!event.getEntity().level().isClientSide && event.getNewAboutToBeSetTarget() != null
                && silence != null && silence.until > event.getEntity().level().getServer().overworld().getGameTime()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        Guard.run("0.1.6 Eyes", () -> update(event.getServer()));
    }

    private static void update(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // Ray marks from earlier ticks are dropped; those of the current tick survive for damage
        // later in the same tick.
        RAY_HITS.entrySet().removeIf(entry -> entry.getValue().tick < now);
        SILENCED.values().removeIf(s -> s.until <= now);
        HYPNOTIZED.values().removeIf(s -> s.until <= now);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Debt is settled when its deadline passes or as soon as Forgiving is no longer open,
            // whichever comes first.
            if (player.getPersistentData().contains(DUE) && (!opened(player, "forgiving")
                    || now >= player.getPersistentData().getLong(DUE))) {
                settle(player);
            }
            if (HYPNOTIZED.containsKey(player.getUUID())) hypnosis(player);
            // Reapplied every tick so the speed bonus follows the Power eye's open state even when
            // no close event fires.
            modifier(player, opened(player, "power"));
        }
        // Silenced mobs drop their targets; hypnotized mobs turn on their nearest ally.
        for (ServerLevel level : server.getAllLevels()) {
            // Silenced mobs lose their target, path and attack-target memory every tick in every
            // level.
            for (UUID silenced : SILENCED.keySet()) if (level.getEntity(silenced) instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop();
                mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            }
            for (UUID controlled : HYPNOTIZED.keySet()) if (level.getEntity(controlled) instanceof Mob mob) {
                LivingEntity desired = mindTarget(mob);
                // Owned mobs that are not Beasts are driven by controlledFamiliar; others only
                // have their target set and rely on their own AI.
                if (mob.getPersistentData().hasUUID("arcana_owner") && !beast(mob)) controlledFamiliar(mob, desired, now);
                else mob.setTarget(desired);
            }
        }
        var burns = BURNS.values().iterator();
        while (burns.hasNext()) {
            Burn burn = burns.next();
            ServerPlayer user = server.getPlayerList().getPlayer(burn.owner);
            // A burn ends when it expires, its target dies or is removed, or its caster goes
            // offline.
            if (now > burn.until || !burn.target.isAlive() || burn.target.isRemoved() || user == null) {
                ArtsVisuals.finish(burn.visual, 22);
                burns.remove();
            } else if (now > burn.born && (now - burn.born) % 20L == 0L) {
                burn.target.hurt(ArtsDamage.of(user, burn.execution ? EXECUTION : FIRE), burn.damage);
            }
        }
        var captures = CAPTURES.values().iterator();
        while (captures.hasNext()) {
            Capture captured = captures.next();
            ServerPlayer user = server.getPlayerList().getPlayer(captured.owner);
            // An aborted capture restores the mob's own NoAI and Invulnerable flags from its saved
            // data.
            if (user == null || !equipped(user, "beast") || !captured.mob.isAlive()
                    || captured.mob.level() != user.level()) {
                captured.mob.setNoAi(captured.data.getBoolean("NoAI"));
                captured.mob.setInvulnerable(captured.data.getBoolean("Invulnerable"));
                ArtsVisuals.finish(captured.visual, 18);
                NewEyePackets.morph(captured.mob, false);
                captures.remove();
            } else {
                captured.mob.setDeltaMovement(Vec3.ZERO);
                // After 20 ticks the saved data becomes the stored Beast and the live mob is
                // discarded.
                if (now >= captured.until) {
                    EyeRegistry.get(server).beast(captured.data);
                    captured.mob.discard();
                    ArtsVisuals.finish(captured.visual, 20);
                    captures.remove();
                }
            }
        }
        EyeChange.tick(server, now);
        AncientEyeTime.tick(server, now);
    }

    /** A released Beast fights its owner's enemies and otherwise stays near its owner. */
    @SubscribeEvent
    public static void entityTick(EntityTickEvent.Post event) {
        // Only server-side mobs carrying the Beast flag are handled.
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)
                || !mob.getPersistentData().getBoolean("arcana_eye_beast")) return;
        UUID ownerId = PartyService.ownerId(mob);
        ServerPlayer owner = ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
        // Nothing happens while the owner is offline or elsewhere, while the mob has no AI (as
        // during capture) or while it is silenced.
        if (owner == null || owner.level() != level || mob.isNoAi() || SILENCED.containsKey(mob.getUUID())) return;
        LivingEntity target = hypnotized(mob) ? mindTarget(mob)
                : ArtsTargets.enemies(owner, mob.position(), 24.0D, 1).stream().findFirst().orElse(null);
        if (target == null) {
            // With no target the Beast walks back once it is more than 6 blocks from its owner.
            if (mob.distanceToSqr(owner) > 6.0D * 6.0D) mob.getNavigation().moveTo(owner, 1.1D);
            return;
        }
        mob.setTarget(target);
        mob.getNavigation().moveTo(target, 1.15D);
        // Mobs implementing Enemy get no manual strike here; others hit every 20 ticks within
        // about 2.6 blocks, using their attack damage or a flat 4.
        if (!(mob instanceof Enemy) && mob.tickCount % 20 == 0 && mob.distanceToSqr(target) < 7.0D
                && mob.hasLineOfSight(target)
                && !ProtectionShields.shelters(target, mob.position(), owner)) {
            float damage = mob.getAttribute(Attributes.ATTACK_DAMAGE) == null ? 4.0F
                    : (float) mob.getAttributeValue(Attributes.ATTACK_DAMAGE);
            target.hurt(mob.damageSources().mobAttack(mob), damage);
        }
    }

    /**
     * Clears a leaving player's own state; curses they cast on others stay until they expire.
     */
    public static void forget(UUID player) {
        HITS.remove(player);
        end(POWER, player);
        end(FORGIVING, player);
        EyeChange.forget(player);
        AncientEyeTime.forget(player);
    }

    public static void clear() {
        SILENCED.clear();
        HYPNOTIZED.clear();
        BURNS.values().forEach(burn -> ArtsVisuals.finish(burn.visual, 22));
        BURNS.clear();
        HITS.clear();
        RAY_HITS.clear();
        POWER.values().forEach(visual -> ArtsVisuals.finish(visual, 30));
        POWER.clear();
        FORGIVING.values().forEach(visual -> ArtsVisuals.finish(visual, 30));
        FORGIVING.clear();
        // Restore creatures that are still mid-capture.
        for (Capture captured : CAPTURES.values()) {
            // Restores creatures still mid-capture, since they would otherwise stay frozen and
            // invulnerable.
            captured.mob.setNoAi(captured.data.getBoolean("NoAI"));
            captured.mob.setInvulnerable(captured.data.getBoolean("Invulnerable"));
        }
        CAPTURES.clear();
        EyeChange.clear();
        AncientEyeTime.clear();
    }

    /** Carries a pending Forgiving debt and its deadline over to the replacement player. */
    public static void copyDebt(ServerPlayer original, ServerPlayer replacement) {
        CompoundTag old = original.getPersistentData();
        // Copies only when a deadline is pending, so a settled player passes no debt on.
        if (old.contains(DUE)) {
            replacement.getPersistentData().putLong(DUE, old.getLong(DUE));
            replacement.getPersistentData().putFloat(DEFERRED, old.getFloat(DEFERRED));
        }
    }

    /** Recreates the open Power and Forgiving visuals in the new dimension. */
    public static void changedDimension(ServerPlayer player) {
        // Old visuals are finished first and rebuilt only for eyes still open in the new level.
        end(POWER, player.getUUID());
        end(FORGIVING, player.getUUID());
        for (var entry : Map.of("power", POWER, "forgiving", FORGIVING).entrySet()) {
            if (!opened(player, entry.getKey())) continue;
            EyeState state = EyeService.state(player);
            int side = state.side(entry.getKey());
            // The new visual runs for the eye's remaining open time: closesAt 5000 at tick 4400
            // gives 600 ticks, never less than one.
            int ticks = (int) Math.max(1L, state.closesAt[side] - now(player));
            entry.getValue().put(player.getUUID(), visual(player, player,
                    entry.getKey().equals("power") ? 4 : 3, ticks,
                    entry.getKey().equals("power") ? MagicServer.INSTANCE.profile(player).soulColor
                            : Eyes.get(entry.getKey()).color()));
        }
    }

    /**
     * Reports whether the player is silenced or hypnotized, their deferred debt, whether a Beast
     * is stored, and the Change and Time debug data.
     */
    public static Map<String, Object> debug(ServerPlayer player) {
        return Map.of("silenced", SILENCED.containsKey(player.getUUID()), "hypnotized", HYPNOTIZED.containsKey(player.getUUID()),
                "debt", player.getPersistentData().getFloat(DEFERRED),
                "beast", !EyeRegistry.get(player.server).beast().isEmpty(),
                "change", EyeChange.debug(player), "time", AncientEyeTime.debug(player));
    }
}
