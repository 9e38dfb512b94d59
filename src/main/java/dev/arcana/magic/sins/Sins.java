/*
 * Ties each of seven Deadly Sins to server game events and keeps one client view of the held sin
 * up to date. Each player's held sin and saved per-player tag come from SinData, and the event
 * handlers read and change that tag. The per-player tick is the main loop. It runs queued debt
 * payments, ends Wrath rages, drives each sin's periodic effects, and every 10 ticks sends the
 * client a state packet and refreshes an aura visual. Short-lived data lives in static maps keyed
 * by UUID. The maps are trimmed on death, logout, sin change and dimension change, and emptied
 * when the server stops.
 */
package dev.arcana.magic.sins;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.data.MobExistence;
import dev.arcana.magic.eyes.NewEyeRules;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.progression.SkillTraining;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "arcana")
/// ## English
///
/// Deadly Sin runtime. The sin table decides parameters; this class wires them to survival events and sends the client only the current truth.
///
/// ---
///
/// 死罪運行時。罪表決定參數；本類接線生存事件並只向客戶端傳送當前真相。
public final class Sins {
    /// ## English
    /// Style id used by all Deadly Sin effect visuals.
    ///
    /// ---
    /// 所有原罪視覺所用的風格編號。
    public static final int STYLE = 997;
    /// ## English
    /// Damage type marking Wrath's death debt payment.
    ///
    /// ---
    /// 標記憤怒死亡負債支付的傷害種類。
    public static final ResourceKey<DamageType> DEBT = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.parse("arcana:sin_wrath_debt"));
    /**
     * Last known position of each Sloth player, used by tick to detect standing still; act and
     * tick overwrite it and several lifecycle handlers drop it.
     */
    private static final Map<UUID, Vec3> STILL = new HashMap<>();
    /**
     * The live aura visual for each player, replaced or updated by aura and removed by endAura.
     */
    private static final Map<UUID, ArtsVisuals.Effect> AURAS = new HashMap<>();
    /**
     * Per-player payment factor for each recently cast spell id, kept in insertion order and
     * capped at 64 entries by spell.
     */
    private static final Map<UUID, Map<String, Double>> CASTS = new HashMap<>();
    /**
     * Sloth multiplier captured when a melee attack starts, read by the damage handler and cleared
     * at the end of each player tick.
     */
    private static final Map<UUID, Float> SWINGS = new HashMap<>();
    /**
     * Lure goal added to each attracted mob, keyed by mob UUID; the server tick removes expired
     * goals from their mobs and from this map.
     */
    private static final Map<UUID, LustAttraction> ATTRACTION = new HashMap<>();

    /**
     * Builds attribute modifier ids under the arcana namespace, e.g. "health" becomes
     * arcana:sin_health, so each modifier can be found and replaced by key.
     */
    private static ResourceLocation attribute(String name) {
        return ResourceLocation.parse("arcana:sin_" + name);
    }

    /**
     * Uses overworld game time as one clock for every dimension, so deadlines stored in a player's
     * tag compare the same wherever the player is.
     */
    private static long now(ServerPlayer p) {
        return p.server.overworld().getGameTime();
    }

    /// ## English
    /// Returns one player's single active sin, or no sin.
    ///
    /// ---
    /// 回傳某玩家唯一啟用的原罪，或沒有原罪。
    public static Sin held(ServerPlayer p) {
        return SinData.get(p.server).held(p.getUUID());
    }

    /// ## English
    /// Reports whether one player holds a sin.
    ///
    /// ---
    /// 回報某玩家是否持有指定原罪。
    public static boolean is(ServerPlayer p, Sin sin) {
        return held(p) == sin;
    }

    /**
     * Mutable saved tag for one player's sin state; code here calls SinData.setDirty after writes
     * so the changes are saved.
     */
    private static CompoundTag state(ServerPlayer p) {
        return SinData.get(p.server).state(p.getUUID());
    }

    /// ## English
    /// Returns material gain after Greed. A missing player or another sin leaves the scale unchanged.
    ///
    /// ---
    /// 回傳貪婪的取得倍率。無玩家或其他原罪時維持 1。
    public static double gain(ServerPlayer p) {
        // Greed scales gains by 1.5, e.g. 4 items become 6; every other case returns 1.
        return p != null && is(p, Sin.GREED) ? 1.5 : 1;
    }

    /// ## English
    /// Returns becoming's experience scale after Greed. A missing player or another sin leaves the scale unchanged.
    ///
    /// ---
    /// 回傳貪婪的成為經驗倍率。無玩家或其他原罪時維持 1。
    public static double epGain(ServerPlayer p) {
        return p != null && is(p, Sin.GREED) ? 1.25 : 1;
    }

    /// ## English
    /// Returns the mana regeneration factor granted by Pride's sunshine.
    ///
    /// ---
    /// 回傳傲慢日照賦予的魔力恢復係數。
    public static double manaRegen(ServerPlayer p) {
        // Pride's factor rises from 1 at no sun to 3 at full sun, e.g. sun 0.5 gives 2.
        return is(p, Sin.PRIDE) ? 1 + 2 * sun(p) : 1;
    }

    /// ## English
    /// Returns current sunshine from the player's level, weather, dimension, surface, and clock.
    ///
    /// ---
    /// 依玩家世界、天氣、維度、地表與時鐘回傳目前日照。
    public static double sun(ServerPlayer p) {
        // Counts as open sky only in the overworld with sky visible above the head block; weather
        // scales the light to 0.35 in thunder or 0.6 in rain before SinRules.sunshine combines it
        // with the day time.
        return SinRules.sunshine(p.level().getDayTime(), p.level().dimension().equals(Level.OVERWORLD) && p.level().canSeeSky(p.blockPosition().above()), p.level().isThundering() ? 0.35 : p.level().isRaining() ? 0.6 : 1);
    }

    private static double ep(LivingEntity e) {
        // Players use their profile's existence value; a mob uses a positive stored arcana_mob_ep
        // override, else the default from MobExistence for its type.
        if (e instanceof ServerPlayer p) return MagicServer.INSTANCE.profile(p).existence();
        int ep = e.getPersistentData().getInt("arcana_mob_ep");
        return ep > 0 ? ep : MobExistence.INSTANCE.ep(e.getType());
    }

    /// ## English
    /// Returns the localized personal name of one sin.
    ///
    /// ---
    /// 回傳某原罪的本地化個人名稱。
    public static Component titleText(Sin sin) {
        // The switch expression covers all seven sins with no default, so adding a sin will not
        // compile until it gets a key here and in descriptionText.
        return ArcanaText.tr(switch (sin) {
            case WRATH -> "arcana.sin.wrath";
            case GREED -> "arcana.sin.greed";
            case PRIDE -> "arcana.sin.pride";
            case ENVY -> "arcana.sin.envy";
            case SLOTH -> "arcana.sin.sloth";
            case LUST -> "arcana.sin.lust";
            case GLUTTONY -> "arcana.sin.gluttony";
        });
    }

    /// ## English
    /// Returns the localized mechanical description of one sin.
    ///
    /// ---
    /// 回傳某原罪的本地化機制說明。
    public static Component descriptionText(Sin sin) {
        return ArcanaText.tr(switch (sin) {
            case WRATH -> "arcana.sin.wrath.description";
            case GREED -> "arcana.sin.greed.description";
            case PRIDE -> "arcana.sin.pride.description";
            case ENVY -> "arcana.sin.envy.description";
            case SLOTH -> "arcana.sin.sloth.description";
            case LUST -> "arcana.sin.lust.description";
            case GLUTTONY -> "arcana.sin.gluttony.description";
        });
    }

    /// ## English
    /// Breaks Sloth's charge, erases prepared weapon power, and records measurable movement.
    ///
    /// ---
    /// 打斷懶惰蓄力、清除已備妥的武器威力，並記錄可量測移動。
    public static void act(ServerPlayer p) {
        // Only Sloth players are affected; resetting charge and storing the current position means
        // the next tick's idle check starts again from here.
        if (!is(p, Sin.SLOTH)) return;
        state(p).putInt("charge", 0);
        state(p).remove("weaponPower");
        STILL.put(p.getUUID(), p.position());
        SinData.get(p.server).setDirty();
    }

    /// ## English
    /// Spends the accumulated Sloth multiplier on a trusted Arcana spell id. Non-Sloth casters are ignored.
    ///
    /// ---
    /// 將累積的懶惰倍率花在可信的 Arcana 法術編號上。非懶惰施法者不受影響。
    public static void spell(ServerPlayer p, String id) {
        if (!is(p, Sin.SLOTH)) return;
        // The bonus is read before act clears the charge at the end of this method; swapping the
        // order would always pay the zero-charge value.
        double bonus = SinRules.sloth(state(p).getInt("charge"));
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.forAbility(id);
        if (spell != null) {
            var casts = CASTS.computeIfAbsent(p.getUUID(), k -> new java.util.LinkedHashMap<>());
            // Only attacking spells receive the Sloth bonus; other spells are recorded as 1 so
            // spellFactor finds a neutral factor for them.
            casts.put(spell.id(), NewEyeRules.attacking(spell.id()) ? bonus : 1);
            // The LinkedHashMap keeps insertion order, so the first key is the oldest cast and is
            // evicted once 65 entries exist; re-casting an existing id keeps its old position.
            if (casts.size() > 64) casts.remove(casts.keySet().iterator().next());
        }
        act(p);
    }

    /// ## English
    /// Returns one spell slot's cast payment. Unknown or non-participating data gives exactly 1.
    ///
    /// ---
    /// 回傳某法術槽本次施放的支付倍率。未知或非參與資料精確給予 1。
    public static double spellFactor(ServerPlayer p, String id) {
        // Returns the factor stored by spell for this id, or 1 for a null player or id, a
        // non-Sloth player, or an id never recorded.
        return p != null && id != null && is(p, Sin.SLOTH) ? CASTS.getOrDefault(p.getUUID(), Map.of()).getOrDefault(id, 1.0) : 1;
    }

    /**
     * Lowest priority runs after other listeners; the multiplier is captured before act resets the
     * charge, and damage later reads it from SWINGS for melee hits.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void swing(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && is(p, Sin.SLOTH)) {
            SWINGS.put(p.getUUID(), (float) SinRules.sloth(state(p).getInt("charge")));
            act(p);
        }
    }

    /**
     * Handles right-clicked items for Greed, Pride, Gluttony and Sloth in that order, letting an
     * earlier cancel stop the later steps.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void click(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // touch returns true only when it turned the held stack into gold, and only then is the
        // use cancelled.
        if (is(p, Sin.GREED) && touch(p, event.getHand())) event.setCanceled(true);
        // Pride may not raise shields or equip armor by right click.
        if (is(p, Sin.PRIDE) && (event.getItemStack().getUseAnimation() == UseAnim.BLOCK || event.getItemStack().getItem() instanceof ArmorItem)) event.setCanceled(true);
        if (event.isCanceled()) return;
        // A Gluttony player with a full food bar may still eat when health or mana is below
        // maximum; canEat(false) is false only when the bar is full, so this branch forces the use
        // that vanilla would refuse.
        if (is(p, Sin.GLUTTONY) && event.getItemStack().has(DataComponents.FOOD) && !p.canEat(false) && (p.getHealth() < p.getMaxHealth() || ManaPool.refresh(p) < ManaPool.maximum(p))) {
            p.startUsingItem(event.getHand());
            event.setCancellationResult(InteractionResult.CONSUME);
            event.setCanceled(true);
            return;
        }
        // Power is read before act clears the charge; act does nothing for non-Sloth players.
        double power = SinRules.sloth(state(p).getInt("charge"));
        act(p);
        if (is(p, Sin.SLOTH) && (event.getItemStack().getItem() instanceof ProjectileWeaponItem || event.getItemStack().getItem() instanceof TridentItem)) {
            // The bow or trident keeps the stored power for 72000 ticks, one hour at 20 ticks per
            // second, and shot applies it to projectiles fired in that window.
            state(p).putDouble("weaponPower", power);
            state(p).putLong("weaponUntil", now(p) + 72000);
        }
    }

    /**
     * Highest priority strips a Pride player's armor as soon as incoming damage is reported.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void armor(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && is(p, Sin.PRIDE)) strip(p);
    }

    @SubscribeEvent
    public static void shot(EntityJoinLevelEvent event) {
        // Skips non-projectiles, projectiles already tagged, which keeps the multiplier from being
        // applied twice when an entity rejoins a level, and projectiles not owned by a player.
        if (!(event.getEntity() instanceof Projectile shot) || shot.getPersistentData().contains("arcana_sin_sloth") || !(shot.getOwner() instanceof ServerPlayer p)) return;
        // Only vanilla projectile types fired before the deadline are tagged; the power is clamped
        // to 1 to 5, so a missing value of 0 becomes 1.
        if (is(p, Sin.SLOTH) && BuiltInRegistries.ENTITY_TYPE.getKey(shot.getType()).getNamespace().equals("minecraft") && state(p).getLong("weaponUntil") >= now(p)) shot.getPersistentData().putDouble("arcana_sin_sloth", Math.clamp(state(p).getDouble("weaponPower"), 1, 5));
    }

    @SubscribeEvent
    public static void blockClick(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        act(p);
        CompoundTag s = state(p);
        // During a rage with no target entity, striking the hazard block, the block under the
        // player when the rage began, counts as hitting the target.
        if (is(p, Sin.WRATH) && s.getLong("rageUntil") > now(p) && !s.hasUUID("target") && s.getLong("hazard") == event.getPos().asLong()) hitTarget(p);
    }

    @SubscribeEvent
    public static void blockUse(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer p) act(p);
    }

    @SubscribeEvent
    public static void entityUse(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer p) act(p);
    }

    /**
     * Marks the target hit and clears the debt, so the rage's end triggers neither the debt
     * payment nor the survival punishment.
     */
    private static void hitTarget(ServerPlayer p) {
        CompoundTag s = state(p);
        s.putBoolean("targetHit", true);
        s.putFloat("deathDebt", 0);
        SinData.get(p.server).setDirty();
        sync(p);
    }

    /**
     * Starts a 400-tick rage, 20 seconds, with full frustration and no debt, and aims it at the
     * attacker or else the direct entity of the damage.
     */
    private static void rage(ServerPlayer p, DamageSource source) {
        CompoundTag s = state(p);
        s.putInt("frustration", 10);
        s.putLong("rageUntil", now(p) + 400);
        s.putFloat("deathDebt", 0);
        s.putBoolean("targetHit", false);
        Entity target = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        // The old target is removed first so an entity-less source leaves no stale target behind.
        s.remove("target");
        if (target != null) s.putUUID("target", target.getUUID());
        // Without a target the marked position is the player's own.
        Vec3 at = target != null ? target.position() : p.position();
        s.putDouble("x", at.x);
        s.putDouble("y", at.y);
        s.putDouble("z", at.z);
        s.putString("dimension", p.level().dimension().location().toString());
        s.putLong("hazard", p.blockPosition().below().asLong());
        // With no entity the damage message id stands as the caption, and both a plain and a JSON
        // form are saved for targetName.
        Component named = target == null ? Component.literal(source.getMsgId()) : target.getName();
        s.putString("targetName", ArcanaText.english(named));
        s.putString("targetNameJson", ArcanaText.json(named, p.registryAccess()).toString());
        s.putBoolean("targetSurvived", target != null && target.isAlive());
        // Starting a rage heals half of maximum health, e.g. 10 for a player with 20 maximum.
        p.heal(p.getMaxHealth() * 0.5F);
        SinData.get(p.server).setDirty();
        sync(p);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingDamageEvent.Pre event) {
        // Ignores other players, non-positive damage, and debt or generic-kill sources, so a debt
        // payment can never feed new debt.
        if (!(event.getEntity() instanceof ServerPlayer p) || !is(p, Sin.WRATH) || event.getNewDamage() <= 0 || event.getSource().is(DEBT) || event.getSource().is(DamageTypes.GENERIC_KILL)) return;
        CompoundTag s = state(p);
        if (s.getLong("rageUntil") <= now(p)) {
            // Falls and creeper explosions add 2 frustration and all other hits add 1, capped at
            // 10; e.g. 9 plus a fall gives 10 and starts the rage on this same hit.
            int points = event.getSource().is(DamageTypeTags.IS_FALL) || event.getSource().is(DamageTypeTags.IS_EXPLOSION) && (event.getSource().getEntity() instanceof Creeper || event.getSource().getDirectEntity() instanceof Creeper) ? 2 : 1;
            s.putInt("frustration", Math.min(10, s.getInt("frustration") + points));
            SinData.get(p.server).setDirty();
            if (s.getInt("frustration") == 10) rage(p, event.getSource());
        }
        // This check follows the rage step, so the hit that starts a rage can already be absorbed;
        // damage that would use up health plus absorption is zeroed and added to the debt, capped
        // at 1,000,000.
        if (s.getLong("rageUntil") > now(p) && event.getNewDamage() >= p.getHealth() + p.getAbsorptionAmount()) {
            s.putFloat("deathDebt", Math.min(1000000, s.getFloat("deathDebt") + event.getNewDamage()));
            event.setNewDamage(0);
            SinData.get(p.server).setDirty();
            sync(p);
        }
    }

    /**
     * During an active rage a Wrath player's death is cancelled, health is kept at 1 or more, and
     * the debt becomes at least maximum health, so the later payment is lethal.
     */
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !is(p, Sin.WRATH) || event.getSource().is(DEBT) || event.getSource().is(DamageTypes.GENERIC_KILL)) return;
        CompoundTag s = state(p);
        if (s.getLong("rageUntil") <= now(p)) return;
        s.putFloat("deathDebt", Math.max(p.getMaxHealth(), s.getFloat("deathDebt")));
        p.setHealth(Math.max(1, p.getHealth()));
        event.setCanceled(true);
        SinData.get(p.server).setDirty();
        sync(p);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingIncomingDamageEvent event) {
        // Skips client events, non-positive amounts and damage that bypasses invulnerability.
        if (event.getEntity().level().isClientSide || event.getAmount() <= 0 || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        // A mob whose party owner is shielded by Lust deals no damage to the Lust player at all.
        if (event.getSource().getEntity() instanceof Mob mob && lustPacifies(mob, event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        // A missing tag reads as 0, and max with 1 keeps untagged projectiles unchanged; the
        // result is capped at the float range before the cast.
        if (event.getSource().getDirectEntity() instanceof Projectile shot) event.setAmount((float) Math.min(Float.MAX_VALUE, event.getAmount() * Math.max(1, shot.getPersistentData().getDouble("arcana_sin_sloth"))));
        if (!(event.getSource().getEntity() instanceof ServerPlayer p)) return;
        double m = 1;
        Sin sin = held(p);
        CompoundTag s = state(p);
        // Wrath adds 0.5 during rage, otherwise 0.05 per frustration point, e.g. 6 points give
        // 1.3.
        if (sin == Sin.WRATH) m += s.getLong("rageUntil") > now(p) ? 0.5 : Math.clamp(s.getInt("frustration"), 0, 10) * 0.05;
        if (sin == Sin.PRIDE) {
            strip(p);
            m *= SinRules.prideDamage(sun(p));
        }
        if (sin == Sin.ENVY) {
            // The Envy bonus also goes into the tag so power and the aura reflect the last hit.
            double bonus = SinRules.envy(ep(p), ep(event.getEntity()));
            s.putDouble("envy", bonus);
            m += bonus;
            SinData.get(p.server).setDirty();
        }
        // Gluttony deals 30 percent more only at a full food bar of 20.
        if (sin == Sin.GLUTTONY && p.getFoodData().getFoodLevel() == 20) m *= 1.3;
        if (ArtsDamage.melee(event.getSource())) {
            if (sin == Sin.SLOTH) m *= SWINGS.getOrDefault(p.getUUID(), 1F);
            // A living Lust holder in the same level within 8 blocks of the attacker (64 is 8
            // squared) cuts melee damage by 40 percent, including the holder's own hits; e.g. a
            // raging Wrath melee hit there is 1.5 × 0.6 = 0.9.
            SinData.Holder h = SinData.get(p.server).holder(Sin.LUST);
            var lust = h == null ? null : p.server.getPlayerList().getPlayer(h.player());
            if (lust != null && lust.isAlive() && lust.level() == p.level() && lust.distanceToSqr(p) <= 64) m *= 0.6;
        }
        // The product is computed in double and capped at the float maximum so very large
        // multipliers do not become infinity.
        event.setAmount((float) Math.min(Float.MAX_VALUE, event.getAmount() * m));
    }

    @SubscribeEvent
    public static void landed(LivingDamageEvent.Post event) {
        // Any damage landed by a raging Wrath player on the stored target entity counts as hitting
        // it.
        if (event.getNewDamage() <= 0 || event.getEntity().level().isClientSide || !(event.getSource().getEntity() instanceof ServerPlayer p) || !is(p, Sin.WRATH)) return;
        CompoundTag s = state(p);
        if (s.getLong("rageUntil") > now(p) && s.hasUUID("target") && s.getUUID("target").equals(event.getEntity().getUUID())) hitTarget(p);
    }

    @SubscribeEvent
    public static void died(LivingDeathEvent event) {
        // The Wrath holder's target dying clears targetSurvived, so the rage end will not punish
        // for a survivor.
        if (event.getEntity().level().isClientSide) return;
        var server = event.getEntity().getServer();
        SinData.Holder h = SinData.get(server).holder(Sin.WRATH);
        if (h != null && h.state().hasUUID("target") && h.state().getUUID("target").equals(event.getEntity().getUUID())) {
            h.state().putBoolean("targetSurvived", false);
            SinData.get(server).setDirty();
        }
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // A dying player loses Sloth charge and recorded casts; a Wrath player also loses rage,
        // frustration and debt, so nothing is paid after respawn.
        act(p);
        CASTS.remove(p.getUUID());
        if (is(p, Sin.WRATH)) {
            state(p).putLong("rageUntil", 0);
            state(p).putInt("frustration", 0);
            state(p).putFloat("deathDebt", 0);
            SinData.get(p.server).setDirty();
        }
    }

    @SubscribeEvent
    public static void debuff(MobEffectEvent.Applicable event) {
        // Pride blocks each harmful effect with chance 0.8 × sun, e.g. 40 percent at half sun.
        if (event.getEntity() instanceof ServerPlayer p && is(p, Sin.PRIDE) && event.getEffectInstance().getEffect().value().getCategory() == MobEffectCategory.HARMFUL && p.getRandom().nextDouble() < 0.8 * sun(p)) event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
    }

    /// ## English
    /// Reports whether a mob must treat a player as allied under Lust. The owner is exempt only for its own creations.
    ///
    /// ---
    /// 回報妖魔是否必須將玩家視為盟友。擁有者只對自己的創造物免疫。
    public static boolean lustPacifies(Mob mob, LivingEntity victim) {
        // True only for a Lust player facing a mob that has a party owner who is neither that
        // player nor allied with them; ownerless mobs are never pacified.
        return victim instanceof ServerPlayer p && is(p, Sin.LUST) && PartyService.ownerId(mob) != null && !p.getUUID().equals(PartyService.ownerId(mob)) && !PartyService.areAllied(p.server, p.getUUID(), PartyService.ownerId(mob));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void target(LivingChangeTargetEvent event) {
        // Drops a new target that lustPacifies forbids, so the mob keeps no aim on the Lust
        // player.
        if (event.getEntity() instanceof Mob mob && lustPacifies(mob, event.getNewAboutToBeSetTarget())) event.setNewAboutToBeSetTarget(null);
    }

    private static void attract(ServerPlayer p) {
        // The lure range comes from the player's existence; mobs without AI, bosses, mobs beyond
        // the range and mobs sheltered by a protection shield are skipped.
        int range = SinRules.lustRange(ep(p));
        List<Mob> mobs = p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(range), m -> m.isAlive() && !m.isNoAi() && !ArtsTargets.boss(m) && m.distanceToSqr(p) <= (double) range * range && !ProtectionShields.shelters(p, m.position(), m));
        // Sorting by distance makes the 128-mob cap keep the nearest ones.
        mobs.sort(Comparator.comparingDouble(p::distanceToSqr));
        for (Mob mob : mobs.subList(0, Math.min(128, mobs.size()))) {
            if (lustPacifies(mob, p)) {
                // Pacified mobs lose their target and stop moving.
                mob.setTarget(null);
                mob.getNavigation().stop();
            } else {
                // Only hostile mobs are made to target the player, but every lured mob gets the
                // goal.
                if (mob instanceof Enemy) mob.setTarget(p);
                // Each mob receives at most one lure goal, added at priority -1 ahead of its other
                // goals; later passes only refresh it with this player.
                ATTRACTION.computeIfAbsent(mob.getUUID(), id -> {
                    LustAttraction g = new LustAttraction(mob);
                    mob.goalSelector.addGoal(-1, g);
                    return g;
                }).refresh(p);
            }
        }
    }

    /// ## English
    /// Reports whether an item belongs to the neutral exemption classes.
    ///
    /// ---
    /// 回報物品是否屬於中立豁免類別。
    public static boolean exempt(ItemStack stack) {
        // Exempt stacks are empty stacks, gold ingots, nuggets and blocks, golden apples and
        // carrots, and vanilla golden swords and digging tools.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return stack.isEmpty() || stack.is(Items.GOLD_INGOT) || stack.is(Items.GOLD_NUGGET) || stack.is(Items.GOLD_BLOCK) || stack.is(Items.GOLDEN_APPLE) || stack.is(Items.ENCHANTED_GOLDEN_APPLE) || stack.is(Items.GOLDEN_CARROT) || id.getNamespace().equals("minecraft") && id.getPath().startsWith("golden_") && (stack.getItem() instanceof net.minecraft.world.item.SwordItem || stack.getItem() instanceof net.minecraft.world.item.DiggerItem);
    }

    private static boolean touch(ServerPlayer p, InteractionHand hand) {
        ItemStack old = p.getItemInHand(hand);
        if (exempt(old)) return false;
        // Swaps the held stack for the same count of gold ingots and plays visual part 7.
        p.setItemInHand(hand, new ItemStack(Items.GOLD_INGOT, old.getCount()));
        ArtsVisuals.make(p.serverLevel(), STYLE).owner(p).target(p).part(7).at(p.position()).radius(0.7).duration(24).send();
        return true;
    }

    /// ## English
    /// Reports whether a block belongs to the low-yield Midas class.
    ///
    /// ---
    /// 回報方塊是否屬於低產出邁達斯類別。
    public static boolean lowValue(String id) {
        // Matches block path names, so end_stone and purpur prefixes also cover their brick, slab
        // and stair variants.
        return Set.of("dirt", "coarse_dirt", "rooted_dirt", "grass_block", "podzol", "mycelium", "mud", "muddy_mangrove_roots", "netherrack").contains(id) || id.startsWith("end_stone") || id.startsWith("purpur");
    }

    private static ItemStack midas(ItemStack old, boolean low) {
        if (exempt(old)) return old;
        String path = BuiltInRegistries.ITEM.getKey(old.getItem()).getPath();
        // Metal, gem and mineral storage blocks become gold blocks, low-value blocks give nuggets
        // and all else gives ingots, keeping the count; e.g. 3 dirt become 3 gold nuggets.
        return new ItemStack(Set.of("iron_block", "diamond_block", "emerald_block", "netherite_block", "copper_block", "coal_block", "lapis_block", "redstone_block").contains(path) ? Items.GOLD_BLOCK : low ? Items.GOLD_NUGGET : Items.GOLD_INGOT, old.getCount());
    }

    private static boolean valuable(ItemStack stack) {
        return stack.is(Tags.Items.GEMS) || stack.is(Tags.Items.INGOTS) || stack.is(Tags.Items.RAW_MATERIALS) || stack.is(Items.NETHERITE_SCRAP) || stack.is(Items.GOLD_BLOCK) || BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals("arcana:magicule_crystal");
    }

    private static void fortune(Collection<ItemEntity> drops, ServerPlayer p) {
        // Loops over a copy because the extra drops are added to the same collection; only the
        // original entities are scanned, so copies are never doubled again.
        for (ItemEntity entity : List.copyOf(drops)) {
            ItemStack stack = entity.getItem();
            if (!valuable(stack)) continue;
            // Adds half the count, with an odd remainder rounding up on a coin flip, e.g. 5 gives
            // 2 or 3 extra and 1 gives 0 or 1.
            int extra = stack.getCount() / 2 + (stack.getCount() % 2 != 0 && p.getRandom().nextBoolean() ? 1 : 0);
            if (extra > 0) {
                ItemEntity copy = new ItemEntity(entity.level(), entity.getX(), entity.getY(), entity.getZ(), stack.copyWithCount(extra));
                copy.setDefaultPickUpDelay();
                drops.add(copy);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void mined(BlockDropsEvent event) {
        if (!(event.getBreaker() instanceof ServerPlayer p)) return;
        // Mining breaks Sloth charge before the Greed check.
        act(p);
        if (!is(p, Sin.GREED)) return;
        boolean low = lowValue(BuiltInRegistries.BLOCK.getKey(event.getState().getBlock()).getPath());
        // Drops are turned to gold first, so fortune then sees the gold: ingots and gold blocks
        // are doubled, nuggets from low-value blocks are not.
        for (ItemEntity entity : event.getDrops()) entity.setItem(midas(entity.getItem(), low));
        fortune(event.getDrops(), p);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        // Summoned mobs killed by a Greed player get no extra drops.
        if (event.getSource().getEntity() instanceof ServerPlayer p && is(p, Sin.GREED) && !SummonAction.owned(event.getEntity())) fortune(event.getDrops(), p);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void xp(PlayerXpEvent.XpChange event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !is(p, Sin.GREED) || event.getAmount() <= 0) return;
        CompoundTag s = state(p);
        // Greed adds half of each gain and carries the fraction, e.g. 3 XP gives 1 extra and
        // carries 0.5, and the next 3 XP gives 2 extra and carries 0.
        double total = event.getAmount() * 0.5 + s.getDouble("xpFraction");
        // The extra is capped so amount plus extra cannot pass the int range.
        int extra = (int) Math.min(Integer.MAX_VALUE - event.getAmount(), Math.floor(total));
        s.putDouble("xpFraction", total - extra);
        event.setAmount(event.getAmount() + extra);
        SinData.get(p.server).setDirty();
    }

    /// ## English
    /// Reports whether the player who caused this loot context is Greedy.
    ///
    /// ---
    /// 回報造成此掉落內容的玩家是否為貪婪。
    public static boolean fortunate(LootContext context) {
        // The last player to deal damage counts first, else the context's own entity.
        Entity e = context.getParamOrNull(LootContextParams.LAST_DAMAGE_PLAYER);
        if (e == null) e = context.getParamOrNull(LootContextParams.THIS_ENTITY);
        return e instanceof ServerPlayer p && is(p, Sin.GREED);
    }

    /// ## English
    /// Applies Greed's independent rare-loot trial without changing ordinary trials.
    ///
    /// ---
    /// 對貪婪施加獨立稀有掉落試驗，不改變一般試驗。
    public static double rare(ServerPlayer p, double chance) {
        // Acts as two independent tries at the same chance, e.g. 0.2 becomes 1 − 0.8² = 0.36; the
        // chance is clamped to 0..1 first.
        return p != null && is(p, Sin.GREED) ? 1 - Math.pow(1 - Math.clamp(chance, 0, 1), 2) : chance;
    }

    /// ## English
    /// Applies Greed's rare-loot trial to one loot context.
    ///
    /// ---
    /// 對一個掉落內容套用貪婪稀有掉落試驗。
    public static double rare(LootContext context, double chance) {
        return fortunate(context) ? 1 - Math.pow(1 - Math.clamp(chance, 0, 1), 2) : chance;
    }

    @SubscribeEvent
    public static void eating(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Drawing a bow, crossbow or trident does not call act, so the weapon power stored by
        // click survives until release.
        if (!(event.getItem().getItem() instanceof ProjectileWeaponItem) && !(event.getItem().getItem() instanceof TridentItem)) act(p);
        // Gluttony finishes any food after 1 tick.
        if (is(p, Sin.GLUTTONY) && event.getItem().has(DataComponents.FOOD)) event.setDuration(1);
        if (is(p, Sin.PRIDE) && event.getItem().getUseAnimation() == UseAnim.BLOCK) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void ate(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !is(p, Sin.GLUTTONY)) return;
        FoodProperties food = event.getItem().get(DataComponents.FOOD);
        if (food == null) return;
        // Heals 2 health per nutrition point and restores 2 percent of maximum mana per point,
        // e.g. nutrition 6 heals 12 and restores 12 percent.
        p.heal(food.nutrition() * 2);
        ManaPool.restore(p, ManaPool.maximum(p) * food.nutrition() * 0.02);
        ArtsVisuals.make(p.serverLevel(), STYLE).owner(p).target(p).part(8).at(p.position()).radius(0.7).duration(24).send();
        sync(p);
    }

    /**
     * Replaces this player's sin modifier for one attribute by key; an unchanged amount is left
     * alone, and 0 only removes it.
     */
    private static void modifier(ServerPlayer p, Holder<Attribute> attribute, String id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance a = p.getAttribute(attribute);
        if (a == null) return;
        ResourceLocation key = attribute(id);
        AttributeModifier old = a.getModifier(key);
        if (old != null && old.amount() == amount) return;
        a.removeModifier(key);
        // Transient modifiers are not saved with the player, so joined and changed reset them and
        // Pride's tick rebuilds them.
        if (amount != 0) a.addTransientModifier(new AttributeModifier(key, amount, operation));
    }

    private static void removeAttributes(ServerPlayer p) {
        modifier(p, Attributes.MAX_HEALTH, "health", 0, AttributeModifier.Operation.ADD_VALUE);
        modifier(p, Attributes.MOVEMENT_SPEED, "speed", 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modifier(p, Attributes.KNOCKBACK_RESISTANCE, "knockback", 0, AttributeModifier.Operation.ADD_VALUE);
        // Health is cut to the new maximum after Pride's bonus health is removed.
        p.setHealth(Math.min(p.getHealth(), p.getMaxHealth()));
    }

    private static void strip(ServerPlayer p) {
        for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            ItemStack item = p.getItemBySlot(slot);
            if (item.isEmpty()) continue;
            p.setItemSlot(slot, ItemStack.EMPTY);
            // Each removed armor piece goes to the inventory, or is dropped when it does not fit.
            if (!p.getInventory().add(item)) p.drop(item, false);
        }
        // A raised shield is lowered too.
        if (p.isUsingItem() && p.getUseItem().getUseAnimation() == UseAnim.BLOCK) p.stopUsingItem();
    }

    /// ## English
    /// Rebuilds caches and attributes after one player's held sin changes.
    ///
    /// ---
    /// 在某玩家持有原罪改變後重建快取與屬性。
    public static void changed(net.minecraft.server.MinecraftServer server, UUID id) {
        // Drops every cached entry for the player; an online player then loses sin attributes and
        // is ticked and synced at once with the new sin.
        endAura(id);
        STILL.remove(id);
        CASTS.remove(id);
        SWINGS.remove(id);
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p != null) {
            removeAttributes(p);
            tick(p);
            sync(p);
        }
    }

    private static void endAura(UUID id) {
        ArtsVisuals.Effect effect = AURAS.remove(id);
        // The aura is ended through ArtsVisuals.finish with its effect id.
        if (effect != null) ArtsVisuals.finish(effect.id(), 28);
    }

    private static void payment(ServerPlayer p, float amount) {
        if (!p.isAlive()) return;
        // A positive debt deals at least current health, with the debt capped at 1,000,000, so it
        // kills; a negative amount is a fraction of maximum health, e.g. −0.15 with 20 maximum
        // deals 3.
        float damage = amount > 0 ? Math.max(p.getHealth(), Math.min(amount, 1000000)) : p.getMaxHealth() * -amount;
        float absorption = p.getAbsorptionAmount();
        // Absorption is zeroed and invulnerability cleared so the full hit lands, and absorption
        // is restored if the player lives.
        p.setAbsorptionAmount(0);
        try {
            p.invulnerableTime = 0;
            // The DEBT damage type is skipped by hurt and death, so the payment cannot be turned
            // into new debt or cancelled.
            p.hurt(new DamageSource(p.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DEBT)), damage);
        } finally {
            if (p.isAlive()) p.setAbsorptionAmount(absorption);
        }
    }

    /**
     * Gives each sin's 0..1 strength for the client and aura, e.g. Sloth charge 600 gives 0.5 and
     * Lust divides its range by 256.
     */
    private static float power(ServerPlayer p, Sin sin) {
        CompoundTag s = state(p);
        return switch (sin) {
            case WRATH -> s.getLong("rageUntil") > now(p) ? 1 : (float) Math.clamp(s.getInt("frustration") / 10.0, 0, 1);
            case GREED -> 0.55F;
            case PRIDE -> (float) sun(p);
            case ENVY -> (float) Math.clamp(s.getDouble("envy") / 1.2, 0, 1);
            case SLOTH -> (float) Math.clamp(s.getInt("charge") / 1200.0, 0, 1);
            case LUST -> (float) (SinRules.lustRange(ep(p)) / 256.0);
            case GLUTTONY -> p.getFoodData().getFoodLevel() == 20 ? 1F : 0.15F;
        };
    }

    private static Component targetName(ServerPlayer p, CompoundTag s) {
        // Prefers the saved JSON caption and accepts it only when it is not blank and at most 64
        // characters in English; parse failures fall through to the plain name.
        if (s.contains("targetNameJson")) try {
            Component named = ArcanaText.read(com.google.gson.JsonParser.parseString(s.getString("targetNameJson")), p.registryAccess());
            if (!ArcanaText.blank(named) && ArcanaText.english(named).length() <= 64) return named;
        } catch (RuntimeException ignored) {
        }
        String name = s.getString("targetName");
        // The plain name is cut to 64 characters.
        return Component.literal(name.length() > 64 ? name.substring(0, 64) : name);
    }

    /// ## English
    /// Sends one compact client view of the current sin, power, rage, debt, hazard, dimension, and translatable target caption.
    ///
    /// ---
    /// 傳送目前原罪、威力、憤怒、負債、危險、維度與可本地化目標標題的精簡客戶端視圖。
    public static void sync(ServerPlayer p) {
        Sin sin = held(p);
        CompoundTag s = state(p);
        Component name = targetName(p, s);
        // Sends ordinal −1 and power 0 when no sin is held, rage ticks clamped to 0..400, whether
        // debt is owed, the marked position, and whether it lies in the player's current
        // dimension.
        PacketDistributor.sendToPlayer(p, new SinPackets.State(sin == null ? -1 : sin.ordinal(), sin == null ? 0 : power(p, sin), Math.clamp(s.getLong("rageUntil") - now(p), 0, 400), s.getFloat("deathDebt") > 0, new Vec3(s.getDouble("x"), s.getDouble("y"), s.getDouble("z")), s.getString("dimension").equals(p.level().dimension().location().toString()), name));
    }

    private static void aura(ServerPlayer p, Sin sin) {
        float power = power(p, sin);
        // Near-zero power or a position 4096 or more blocks from Y 0 ends the aura.
        if (power < 0.02 || Math.abs(p.getY()) >= 4096.0) {
            endAura(p.getUUID());
            return;
        }
        ArtsVisuals.Effect old = AURAS.get(p.getUUID());
        // Recreates the effect after a dimension or sin change, or after 70000 ticks so it is
        // renewed before its 72000-tick duration runs out; otherwise only position and power are
        // updated.
        if (old == null || !old.dimension().equals(p.level().dimension().location()) || old.part() != sin.ordinal() || now(p) - old.born() > 70000) {
            endAura(p.getUUID());
            old = ArtsVisuals.make(p.serverLevel(), STYLE).owner(p).target(p).part(sin.ordinal()).at(p.position()).radius(1).duration(72000).points(List.of(new Vec3(power, 0, 0))).live();
            AURAS.put(p.getUUID(), old);
        } else {
            old = old.with(1, p.position(), Vec3.ZERO, old.born(), 72000, List.of(new Vec3(power, 0, 0)));
            AURAS.put(p.getUUID(), old);
            ArtsVisuals.update(old, p.serverLevel());
        }
    }

    /// ## English
    /// Advances one player's active sin, overflow debt, attributes, visual state, and client truth. Missing sin clears visuals.
    ///
    /// ---
    /// 推進某玩家的現行原罪、溢出負債、屬性、視覺狀態與客戶端真相。無原罪時清除視覺。
    public static void tick(ServerPlayer p) {
        SinData data = SinData.get(p.server);
        // Queued payments are paid first, even for players with no sin or who are dead.
        Float due = data.payment(p.getUUID());
        if (due != null) payment(p, due);
        Sin sin = held(p);
        if (sin == null || !p.isAlive() || p.isSpectator()) {
            endAura(p.getUUID());
            return;
        }
        CompoundTag s = state(p);
        long now = now(p);
        if (sin == Sin.WRATH && s.getLong("rageUntil") > 0) {
            // The target is searched in every level each tick so the marked position, dimension
            // and survival follow it.
            if (s.hasUUID("target")) for (ServerLevel level : p.server.getAllLevels()) {
                Entity e = level.getEntity(s.getUUID("target"));
                if (e != null) {
                    s.putDouble("x", e.getX());
                    s.putDouble("y", e.getY());
                    s.putDouble("z", e.getZ());
                    s.putString("dimension", level.dimension().location().toString());
                    s.putBoolean("targetSurvived", e.isAlive());
                    break;
                }
            }
            if (s.getLong("rageUntil") <= now) {
                float debt = s.getFloat("deathDebt");
                // Punishment applies only when the target was neither hit nor killed.
                boolean punish = !s.getBoolean("targetHit") && s.getBoolean("targetSurvived");
                // State is cleared before paying, so a lethal debt hit finds no active rage and
                // death does not cancel it.
                s.putLong("rageUntil", 0);
                s.putInt("frustration", 0);
                s.putFloat("deathDebt", 0);
                data.setDirty();
                if (debt > 0) payment(p, debt);
                else if (punish) payment(p, -0.15F);
            }
        }
        if (sin == Sin.GREED) {
            // Greed turns both held stacks into gold every tick.
            touch(p, InteractionHand.MAIN_HAND);
            touch(p, InteractionHand.OFF_HAND);
        }
        if (sin == Sin.PRIDE) {
            strip(p);
            // Pride's attributes update every 10 ticks: up to 40 health, 30 percent speed and 0.8
            // knockback resistance at full sun, with a 1 percent max-health heal every 20 ticks.
            if (now % 10 == 0) {
                double sun = sun(p);
                modifier(p, Attributes.MAX_HEALTH, "health", 40 * sun, AttributeModifier.Operation.ADD_VALUE);
                modifier(p, Attributes.MOVEMENT_SPEED, "speed", 0.3 * sun, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
                modifier(p, Attributes.KNOCKBACK_RESISTANCE, "knockback", 0.8 * sun, AttributeModifier.Operation.ADD_VALUE);
                p.setHealth(Math.min(p.getHealth(), p.getMaxHealth()));
                if (now % 20 == 0 && sun > 0) p.heal((float) (p.getMaxHealth() * 0.01 * sun));
            }
        }
        if (sin == Sin.ENVY && now % 5 == 0) {
            // Envy is re-read every 5 ticks from the aimed entity within 64 blocks, and is 0 when
            // that is not an enemy.
            LivingEntity target = ArtsTargets.aimed(p, 64);
            s.putDouble("envy", ArtsTargets.enemy(p, target) ? SinRules.envy(ep(p), ep(target)) : 0);
        }
        if (sin == Sin.SLOTH) {
            Vec3 previous = STILL.put(p.getUUID(), p.position());
            // Idle means no move since the last tick, no horizontal motion, no active ability, no
            // item use and no training focus.
            boolean idle = previous != null && previous.distanceToSqr(p.position()) < 1.0E-4 && p.getDeltaMovement().horizontalDistanceSqr() < 1.0E-4 && !AbilityManager.INSTANCE.isActive(p.getUUID()) && !p.isUsingItem() && !SkillTraining.focusing(p);
            // Charge grows 1 per idle tick up to 1200, 60 seconds, and resets to 0 on any motion;
            // it is marked for saving once a second.
            s.putInt("charge", idle ? Math.min(1200, s.getInt("charge") + 1) : 0);
            if (now % 20 == 0) data.setDirty();
        }
        if (sin == Sin.LUST && now % 10 == 0) attract(p);
        // At a full food bar Gluttony heals 1 per second at a cost of 0.2 exhaustion.
        if (sin == Sin.GLUTTONY && now % 20 == 0 && p.getFoodData().getFoodLevel() == 20 && p.getHealth() < p.getMaxHealth()) {
            p.heal(1);
            p.causeFoodExhaustion(0.2F);
        }
        if (now % 10 == 0) {
            sync(p);
            aura(p, sin);
        }
        // The swing multiplier is discarded each tick so a later hit cannot reuse it.
        SWINGS.remove(p.getUUID());
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Players without a sin are ticked only every 20 server ticks, which still pays queued
        // debt and ends stale auras.
        for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) if (held(p) != null || event.getServer().getTickCount() % 20 == 0) Guard.run("Deadly Sins", p, () -> tick(p));
        ATTRACTION.values().removeIf(g -> {
            // Expired lure goals are removed from their mobs as well as from the map.
            if (!g.expired(event.getServer().overworld().getGameTime())) return false;
            g.mob.goalSelector.removeGoal(g);
            return true;
        });
    }

    @SubscribeEvent
    public static void joined(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Login clears sin attributes and the idle position, then rebuilds both through tick
            // before syncing.
            removeAttributes(p);
            STILL.remove(p.getUUID());
            tick(p);
            sync(p);
        }
    }

    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Logout breaks Sloth charge and drops the player's aura and cached data.
        act(p);
        endAura(p.getUUID());
        STILL.remove(p.getUUID());
        CASTS.remove(p.getUUID());
        SWINGS.remove(p.getUUID());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // The aura is ended first so tick can create one in the new dimension.
        endAura(p.getUUID());
        act(p);
        tick(p);
        sync(p);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Empties every static cache, since the maps would otherwise keep entries into a later
        // server run.
        AURAS.clear();
        STILL.clear();
        CASTS.clear();
        SWINGS.clear();
        ATTRACTION.clear();
    }

    /// ## English
    /// Returns server-side Deadly Sin diagnostics for debug tools.
    ///
    /// ---
    /// 回傳供除錯工具使用的伺服器端原罪診斷。
    public static Map<String, Object> debug(ServerPlayer p) {
        Sin sin = held(p);
        // Map.of rejects null values, so a missing sin is reported as "none" and power as 0.
        return Map.of("sin", sin == null ? "none" : sin.id(), "power", sin == null ? 0 : power(p, sin), "charge", state(p).getInt("charge"), "frustration", state(p).getInt("frustration"), "rageRemaining", Math.max(0, state(p).getLong("rageUntil") - now(p)), "deathDebt", state(p).getFloat("deathDebt"));
    }
}
