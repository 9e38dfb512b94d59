package dev.arcana.magic.stats;

import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellDamage;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The account a player's Character stats are read from, and the way they are changed.
 *
 * <p>A stat's level is kept on the {@linkplain MagicProfile profile}. Health and Defense are applied as
 * attribute modifiers on the server; Spell Damage and Defense also scale spell damage dealt and taken.
 */
@EventBusSubscriber(modid = "arcana")
public final class PlayerStats {

    public static final String FEATURE = "Character stats";
    private static final ResourceLocation HEALTH =
            ResourceLocation.fromNamespaceAndPath("arcana", "stat_health");
    private static final ResourceLocation DEFENSE =
            ResourceLocation.fromNamespaceAndPath("arcana", "stat_defense");

    private PlayerStats() {}

    /** The level {@code stat} is held at: whatever the profile says, kept inside the range this build knows. */
    public static int level(MagicProfile profile, StatBalance.Stat stat) {
        // A stored level outside 0 to max is read as the nearest bound. Both raising and applying
        // work from this clamped value.
        return Math.clamp(profile.stats.getOrDefault(stat.key, 0), 0, stat.max);
    }

    public static int level(ServerPlayer player, StatBalance.Stat stat) {
        return level(MagicServer.INSTANCE.profile(player), stat);
    }

    /** A copy of every stat above level 0 that {@code profile} holds. */
    public static Map<String, Integer> snapshot(MagicProfile profile) {
        // A LinkedHashMap keeps the enum's declaration order, so the copy always lists stats in
        // the same sequence.
        var out = new LinkedHashMap<String, Integer>();
        for (StatBalance.Stat stat : StatBalance.Stat.values()) {
            int level = level(profile, stat);
            if (level > 0) {
                out.put(stat.key, level);
            }
        }
        return out;
    }

    /** Raises one stat by a level, paying {@link StatBalance#cost(int)}. */
    public static void raise(ServerPlayer player, String key) {
        StatBalance.Stat stat = StatBalance.Stat.of(key);
        if (stat == null) {
            throw new IllegalArgumentException("Unknown stat");
        }
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        int level = level(profile, stat);
        // Also covers stored levels above max, because level() has already clamped them down to
        // max.
        if (level >= stat.max) {
            throw Refusal.of("arcana.stats.refusal.max", stat.labelText());
        }
        // The price depends on the level held now: going from 0 to 1 costs 10, and going from 10
        // to 11 costs 110.
        int cost = StatBalance.cost(level);
        if (profile.knowledge < cost) {
            throw Refusal.of("arcana.stats.refusal.cost", stat.labelText(),
                    ArcanaText.num(level + 1), ArcanaText.num(cost));
        }
        // The balance is charged before the new level is written. Both changes are saved together,
        // before the attributes are reapplied.
        profile.knowledge -= cost;
        profile.stats.put(stat.key, level + 1);
        profile.save(player);
        apply(player);
        // Names the payoff, so the raise is not silent.
        MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.stats.raised",
                stat.labelText(), ArcanaText.num(level + 1),
                StatBalance.effectText(stat, level + 1)));
        MagicServer.INSTANCE.sync(player, false);
    }

    /** Sets a level silently, without a cost. */
    public static void set(ServerPlayer player, StatBalance.Stat stat, int level) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        int value = Math.clamp(level, 0, stat.max);
        // Level 0 is stored as absence, so profiles never keep zero entries. snapshot() leaves
        // them out as well.
        if (value == 0) {
            profile.stats.remove(stat.key);
        } else {
            profile.stats.put(stat.key, value);
        }
        profile.save(player);
        apply(player);
        MagicServer.INSTANCE.sync(player, false);
    }

    /** A cooldown worn down by the player's own Speed. */
    public static int cooldown(ServerPlayer player, int ticks) {
        if (ticks <= 0 || player == null) {
            return ticks;
        }
        // A one-element array lets the lambda write its result. If Guard.run does not complete the
        // call, the uncut ticks are returned.
        int[] out = {ticks};
        Guard.run(FEATURE, () -> out[0] = StatBalance.cooldown(ticks, level(player, StatBalance.Stat.SPEED)));
        return out[0];
    }

    /**
     * Writes the player's stats onto their attributes. Idempotent, so it is safe to run on every login,
     * respawn and tick without accumulating anything.
     */
    public static void apply(ServerPlayer player) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        modifier(player, Attributes.MAX_HEALTH, HEALTH,
                StatBalance.health(level(profile, StatBalance.Stat.HEALTH)));
        modifier(player, Attributes.ARMOR, DEFENSE,
                StatBalance.armor(level(profile, StatBalance.Stat.DEFENSE)));
        // A lower Health level can shrink max health below current health, so current health is
        // pulled down to match.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    private static void modifier(ServerPlayer player, Holder<Attribute> attribute,
                                 ResourceLocation id, double amount) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        // Zero or less means no bonus, so the modifier is removed instead of being kept at zero.
        if (amount <= 0) {
            if (instance.getModifier(id) != null) {
                instance.removeModifier(id);
            }
            return;
        }
        AttributeModifier current = instance.getModifier(id);
        // The modifier is replaced only when its amount or operation differs, so calling this on
        // every tick makes no change while nothing has changed.
        if (current == null || current.amount() != amount
                || current.operation() != AttributeModifier.Operation.ADD_VALUE) {
            instance.addOrReplacePermanentModifier(
                    new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Striking harder: spell damage a player deals to others is scaled by their Damage stat. Runs at the
     * highest priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void incoming(LivingIncomingDamageEvent event) {
        // Runs at HIGHEST priority, so the Damage bonus is applied to the amount before other
        // listeners see it.
        if (event.getEntity().level().isClientSide) {
            return;
        }
        DamageSource source = event.getSource();
        if (!(source.getEntity() instanceof ServerPlayer player) || player == event.getEntity()) {
            return;
        }
        Guard.run(FEATURE, () -> {
            // Splash potions and lingering clouds are excluded, even when their damage counts as a
            // spell.
            if (source.getDirectEntity() instanceof ThrownPotion || source.getDirectEntity() instanceof AreaEffectCloud) {
                return;
            }
            if (!ArtsDamage.isSpell(source)) {
                return;
            }
            // A player target whose damage SpellDamage.power handles gets no Damage bonus here.
            if (event.getEntity() instanceof ServerPlayer && SpellDamage.power(source, event.getEntity())) {
                return;
            }
            int level = level(player, StatBalance.Stat.DAMAGE);
            if (level > 0) {
                event.setAmount((float) (event.getAmount() * StatBalance.damage(level)));
            }
        });
    }

    /**
     * Standing against spells: spell damage a player takes is cut by their Defense stat. Damage that bypasses
     * resistance or invulnerability is left alone.
     */
    @SubscribeEvent
    public static void guarded(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide) {
            return;
        }
        DamageSource source = event.getSource();
        // Damage that ignores resistance or invulnerability is checked first, so Defense never
        // lowers it.
        if (source.is(DamageTypeTags.BYPASSES_RESISTANCE) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        Guard.run(FEATURE, () -> {
            int level = level(player, StatBalance.Stat.DEFENSE);
            if (level <= 0 || !SpellDamage.spell(source)) {
                return;
            }
            event.setNewDamage((float) (event.getNewDamage() * StatBalance.spellGuard(level)));
        });
    }

    // -------------------------------------------------------------- keeping the buff on the player

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Guard.always(FEATURE, player, () -> apply(player));
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Guard.always(FEATURE, player, () -> {
                // apply runs first, so the full health set below uses the maximum that includes
                // the Health bonus.
                apply(player);
                // Returned from the End through a portal rather than over its death screen keeps the health
                // it arrived with; every other way back is a fresh start.
                if (!event.isEndConquered()) {
                    player.setHealth(player.getMaxHealth());
                }
            });
        }
    }

    @SubscribeEvent
    public static void changed(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Guard.always(FEATURE, player, () -> apply(player));
        }
    }

    /** Once a second, puts back a modifier something else has stripped. */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Runs once every 20 ticks, on the tick where the count leaves remainder 7.
        if (event.getServer().getTickCount() % 20 != 7) {
            return;
        }
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            Guard.always(FEATURE, player, () -> apply(player));
        }
    }
}
