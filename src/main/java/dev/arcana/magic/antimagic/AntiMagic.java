/*
 * Holds a per-player Anti-Magic bond, kept in AntiMagicData souls, and applies its effects. become
 * and release switch the bond and rewrite the magic profile. The gate registered with ArtsGates at
 * server start refuses casts. A pool (held, capped by depth) is filled by eat and by a
 * once-per-second seep in tick, and is drained by spend; anything eaten past the depth bursts
 * outward through overflow. Melee hits (struck) and the first tick of a swing (swung) unmake
 * foreign magic, and each unmaking feeds the pool and counts toward learning. sync sends the bond
 * and pool to the client, and the SENT cache stops a packet being sent when the rounded state has
 * not changed.
 */
package dev.arcana.magic.antimagic;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.arrows.ArrowEnchantments;
import dev.arcana.magic.arts.ArtsGates;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.newspells.SoulConcord;
import dev.arcana.magic.buffs.BuffSpells;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.mending.SelfRegen;
import dev.arcana.magic.rebirth.RebirthUnique;
import dev.arcana.magic.server.ArcanaTornado;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Anti-Magic bond: the gate on spellcasting, the held pool and its refill,
 * unmaking of hostile magic on hit and on swing, and the client sync.
 */
@EventBusSubscriber(modid = "arcana")
public final class AntiMagic {

    /**
     * Label passed to every Guard.run call in this class.
     */
    public static final String FEATURE = "Anti-Magic";
    /**
     * DEVOUR is both a discipline technique and the only starter.
     */
    public static final String DEVOUR = "arcana:devour";

    /** Every technique that belongs to the Anti-Magic discipline. */
    public static final Set<String> TECHNIQUES;
    /** Techniques granted outright when the bond is taken. */
    public static final Set<String> STARTERS;

    /**
     * Style id passed to ArtsVisuals.make for every effect this class sends.
     */
    public static final int STYLE = 1401;
    public static final int STYLE_DEVOUR = 1402;
    // visual parts for make()
    public static final int UNMAKE = 1;
    public static final int BURST = 2;
    public static final int TAKE = 3;

    /** Aura colours under a bond. */
    public static final int AURA = 0x6E0A12;
    public static final int MARK_AURA = 0x3A0610;

    /** Damage factor for spells cast by a Marked soul. */
    public static final double MARK_DAMAGE = 1.2;
    /** The slow refill: this fraction of the depth per second while bonded. */
    public static final double SEEP = 0.01;
    /** The overfill burst's radius. */
    public static final double BURST_RADIUS = 5.0;
    /** Burst damage per 100 points of overflow, and its ceiling. */
    public static final double BURST_PER_100 = 4.0;
    /**
     * Burst damage is BURST_PER_100 * spill / 100 + 2, capped here; a spill of 200 gives 4 * 2 + 2
     * = 10, and any spill of 400 or more reaches the cap of 18.
     */
    public static final double BURST_MAX = 18.0;
    /** The swing's reach for unmaking. */
    public static final double REACH = 4.5;
    /** Cosine of the swing's cone; unmaking reaches only what you actually face. */
    public static final double CONE = 0.45;
    /** The pool's floor when the bond is taken. */
    public static final double MIN_DEPTH = 500.0;
    /** Least fuel an unmade spell feeds. */
    public static final double DEFAULT_FEED = 30.0;

    /** Statuses an Anti-Mage's strike can strip from its target. */
    private static final java.util.Set<ArtsStatus.Kind> BLESSINGS = java.util.EnumSet.of(
            ArtsStatus.Kind.WARD_ALL,
            ArtsStatus.Kind.WARD_SPELL, ArtsStatus.Kind.WARD_PHYSICAL, ArtsStatus.Kind.ABSORB,
            ArtsStatus.Kind.THORNS, ArtsStatus.Kind.LIFESTEAL, ArtsStatus.Kind.DEATHLESS,
            ArtsStatus.Kind.IMMUNE, ArtsStatus.Kind.SPELL_IMMUNE, ArtsStatus.Kind.HASTE,
            ArtsStatus.Kind.POWER, ArtsStatus.Kind.TETHER, ArtsStatus.Kind.PURE,
            ArtsStatus.Kind.STEADFAST, ArtsStatus.Kind.REGEN, ArtsStatus.Kind.QUICKSHOT);
    /** The ONE door. */
    private static final ArtsGates.Gate GATE = AntiMagic::gate;

    /** Last sent sync state per player, so an unchanged state sends no packet. */
    private static final java.util.Map<java.util.UUID, String> SENT = new HashMap<>();
    /** Diagnostics only. */
    private static int unmakings;
    /**
     * Both counters are shared by all players and are reported by debug; stopped clears SENT but
     * not these.
     */
    private static int bursts;

    static {
        // Insertion order keeps DEVOUR first when TECHNIQUES is iterated, and ids repeated in
        // AntiMagicVersions.IDS collapse into one entry.
        LinkedHashSet<String> t = new LinkedHashSet<>(java.util.List.of(
                DEVOUR, "arcana:black_arm", "arcana:black_form", "arcana:devil_union", "arcana:devil_wings"));
        t.addAll(AntiMagicVersions.IDS);
        t.add("arcana:black_sun");
        t.add("arcana:null_orbs");
        t.add("arcana:silence");
        t.add("arcana:dark_rapture");
        // The wrapped set exists only in this block, so TECHNIQUES cannot be changed after class
        // initialisation.
        TECHNIQUES = java.util.Collections.unmodifiableSet(t);
        STARTERS = Set.of(DEVOUR);
    }

    private AntiMagic() {
    }

    /**
     * A null id is never a technique, so callers may pass unchecked spell ids.
     */
    public static boolean isTechnique(@Nullable String spell) {
        return spell != null && TECHNIQUES.contains(spell);
    }

    // --- bond ----------------------------------------------------------------

    public static AntiMagicData.Bond bond(ServerPlayer player) {
        // peek may return null for a player with no record; that reads as Bond.NONE.
        AntiMagicData.Soul soul = AntiMagicData.get(player.server).peek(player.getUUID());
        return soul == null ? AntiMagicData.Bond.NONE : soul.bond;
    }

    /** Live verdict; the pool is not consulted. */
    public static boolean antiMage(@Nullable Entity entity) {
        // Only server players can hold a bond; any other entity, or null, is never an Anti-Mage.
        return entity instanceof ServerPlayer p && bond(p) == AntiMagicData.Bond.ANTI;
    }

    public static boolean marked(@Nullable Entity entity) {
        return entity instanceof ServerPlayer p && bond(p) == AntiMagicData.Bond.MARKED;
    }

    /**
     * Unlike peek, this result is used without a null check by every method that writes to a soul.
     */
    static AntiMagicData.Soul soul(ServerPlayer player) {
        return AntiMagicData.get(player.server).soul(player.getUUID());
    }

    // --- transitions -----------------------------------------------------------------

    /** Takes the bond: sets the pool, seals everything running and grants the starters. */
    static void become(ServerPlayer player) {
        // Example of the depth rule: an old depth of 300 and a maximum magicule of 800 give a
        // depth of 800, and if both are under 500 the depth is 500.
        AntiMagicData sd = AntiMagicData.get(player.server);
        AntiMagicData.Soul soul = sd.soul(player.getUUID());
        soul.bond = AntiMagicData.Bond.ANTI;
        soul.depth = Math.max(MIN_DEPTH, Math.max(soul.depth,
                MagicServer.INSTANCE.profile(player).maxMagicule()));
        // The new Anti-Mage starts empty and fills through the seep in tick or by eating.
        soul.held = 0;
        sd.changed();
        // seal runs after the bond is set, so anything it ends is ended for a player who is
        // already an Anti-Mage.
        seal(player);
        // the starter techniques are granted outright, and slotted where there is room
        // (slot 0 is overwritten when every slot is taken)
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        for (String id : STARTERS) {
            // Starters missing from the catalog are neither granted nor slotted.
            if (MagicCatalog.INSTANCE.spell(id) == null) continue;
            profile.spells.add(id);
            // A starter that is already slotted is not slotted a second time.
            if (java.util.Arrays.asList(profile.slots).contains(id)) continue;
            int slot = 0;
            // Only the first six slots are searched for a blank one.
            for (int i = 0; i < 6; i++) {
                if (profile.slots[i] == null || profile.slots[i].isBlank()) {
                    slot = i;
                    break;
                }
            }
            profile.slots[slot] = id;
        }
        profile.save(player);
        MagicServer.INSTANCE.sync(player, false);
        MagicServer.INSTANCE.presence(player);
        // A forced sync is used because a change of bond must reach the client even if the SENT
        // key happens to match.
        sync(player, true);
        AntiMagicForms.bondChanged(player);
    }

    /** Drops the bond and takes every discipline technique out of the profile. */
    static void release(ServerPlayer player) {
        // the bond's own variant techniques end while the bond is still held
        MagicProfile held = MagicServer.INSTANCE.profile(player);
        // The list is copied because endPassive changes profile.passives while the loop runs.
        for (String id : java.util.List.copyOf(held.passives))
            if (AntiMagicVersions.versionOf(id) != null)
                MagicServer.INSTANCE.endPassive(player, id, false, null);
        // toggle flips the state, so it is called only when the toggle is on and the bond's
        // versions allow it, and the result is that it is turned off.
        if (held.toggles.contains("arcana:self_regeneration")
                && AntiMagicVersions.allows(player, "arcana:self_regeneration"))
            SelfRegen.toggle(player);
        AntiMagicData sd = AntiMagicData.get(player.server);
        AntiMagicData.Soul soul = sd.soul(player.getUUID());
        // The depth is left as it is, so taking the bond again keeps the larger of the old depth
        // and the new bound.
        soul.bond = AntiMagicData.Bond.NONE;
        soul.held = 0;
        sd.changed();
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        for (String id : TECHNIQUES) {
            profile.spells.remove(id);
            for (int i = 0; i < profile.slots.length; i++) {
                // Cleared slots become blank strings, which the slot search in become treats as
                // free.
                if (id.equals(profile.slots[i])) profile.slots[i] = "";
            }
        }
        profile.save(player);
        // Running abilities are cancelled with the leaving message before the profile and bond are
        // synced.
        AbilityManager.INSTANCE.cancel(player, ArcanaText.tr("arcana.anti_magic.leaves_you"));
        MagicServer.INSTANCE.sync(player, false);
        MagicServer.INSTANCE.presence(player);
        sync(player, true);
        AntiMagicForms.bondChanged(player);
    }

    /** The seal: ends every passive, arrow enchantment, buff, ability and summon the player has running. */
    private static void seal(ServerPlayer player) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // Copied for the same reason as in release: ending a passive changes the live list.
        for (String passive : List.copyOf(profile.passives)) {
            MagicServer.INSTANCE.endPassive(player, passive, false, null);
        }
        for (String enchantment : List.copyOf(profile.arrowEnchantments)) {
            try {
                // Calling toggle on an active enchantment turns it off; if that throws, the id is
                // removed directly so it cannot stay active.
                ArrowEnchantments.toggle(player, enchantment);
            } catch (RuntimeException cannotEnd) {
                profile.arrowEnchantments.remove(enchantment);
            }
        }
        // A predicate that is always true removes every buff.
        BuffSpells.dispel(player, id -> true);
        AbilityManager.INSTANCE.cancel(player, ArcanaText.tr("arcana.anti_magic.sealed"));
        SummonAction.dismissAll(player, false);
        profile.save(player);
    }

    // --- the gate -------------------------------------------------------------

    private static void gate(ServerPlayer player, String spell) {
        // An Anti-Mage may cast only discipline techniques, spells already running (passives,
        // toggles or arrow enchantments) and spells AntiMagicVersions allows; anything else gets
        // the sealed refusal. A player without the bond gets a refusal for any technique. The
        // checks are ordered, so a spell that fails the first check never reaches the Devil Wings
        // check.
        boolean anti = antiMage(player);
        if (anti && !isTechnique(spell) && !running(player, spell) && !AntiMagicVersions.allows(player, spell))
            throw Refusal.of("arcana.anti_magic.refusal.sealed");
        if (!anti && isTechnique(spell))
            throw Refusal.of("arcana.anti_magic.refusal.only_anti_mage");
        // Devil Wings need the second form unless they are already running
        if ("arcana:devil_wings".equals(spell) && !running(player, spell)
                && AntiMagicForms.form(player) < 2)
            throw Refusal.of("arcana.anti_magic.refusal.wings");
    }

    /**
     * Has the same rule as the first check in gate, used before a request is made. Blank ids and
     * players without the bond pass silently, the wings form check is not applied, and only the
     * sealed refusal can be thrown.
     */
    public static void validateRequest(ServerPlayer player, String aspiring) {
        if (aspiring == null || aspiring.isBlank() || !antiMage(player)
                || isTechnique(aspiring) || running(player, aspiring)
                || AntiMagicVersions.allows(player, aspiring)) {
            return;
        }
        throw Refusal.of("arcana.anti_magic.refusal.sealed");
    }

    /**
     * "Running" means the id is in the passives, the toggles or the arrow enchantments of the
     * profile.
     */
    private static boolean running(ServerPlayer player, String spell) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        return profile.passives.contains(spell)
                || profile.toggles.contains(spell)
                || profile.arrowEnchantments.contains(spell);
    }

    // --- immunity ---------------------------

    /** An Anti-Mage refuses magic cast on him by anyone else. */
    public static boolean refuses(@Nullable LivingEntity target, @Nullable java.util.UUID source) {
        // Magic the player cast on himself, or magic with no known source, is not refused.
        return target instanceof ServerPlayer p
                && source != null && !source.equals(p.getUUID()) && antiMage(p);
    }

    public static boolean blessing(ArtsStatus.Kind kind) {
        return BLESSINGS.contains(kind);
    }

    public static int auraColour(ServerPlayer player, int soul) {
        AntiMagicData.Bond bond = bond(player);
        // ANTI and MARKED replace the player's own aura colour; with no bond the given soul colour
        // is returned unchanged.
        return bond == AntiMagicData.Bond.ANTI ? AURA : bond == AntiMagicData.Bond.MARKED ? MARK_AURA : soul;
    }

    public static double markFactor(@Nullable LivingEntity caster) {
        // Marked casters deal 1.2 times spell damage; everyone else uses a factor of 1.0.
        return marked(caster) ? MARK_DAMAGE : 1.0;
    }

    public static boolean unreadable(@Nullable Entity entity) {
        // Only an Anti-Mage is unreadable; the test is the same live bond check.
        return antiMage(entity);
    }

    // --- the pool -------------------------------------------------------------

    public static double held(ServerPlayer player) {
        AntiMagicData.Soul soul = AntiMagicData.get(player.server).peek(player.getUUID());
        // A Marked or unbonded soul reports an empty pool even if values are stored for it.
        return soul != null && soul.bond == AntiMagicData.Bond.ANTI ? soul.held : 0.0;
    }

    public static double depth(ServerPlayer player) {
        AntiMagicData.Soul soul = AntiMagicData.get(player.server).peek(player.getUUID());
        return soul != null && soul.bond == AntiMagicData.Bond.ANTI ? soul.depth : 0.0;
    }

    public static boolean circleless(ServerPlayer player, @Nullable String id) {
        // True for any technique id, and for every id while the player is an Anti-Mage.
        return isTechnique(id) || antiMage(player);
    }

    public static boolean spend(ServerPlayer player, double amount) {
        AntiMagicData sd = AntiMagicData.get(player.server);
        AntiMagicData.Soul soul = sd.soul(player.getUUID());
        // The 1e-06 margin lets rounding drift pass, so a held value of 99.9999999 can still pay
        // 100. The result is clamped at zero. A failed spend changes nothing and returns false.
        if (soul.bond == AntiMagicData.Bond.ANTI && !(soul.held + 1e-06 < amount)) {
            soul.held = Math.max(0.0, soul.held - amount);
            sd.changed();
            sync(player, false);
            return true;
        }
        return false;
    }

    /** Feeds the pool; whatever spills over the depth bursts outward. */
    public static void eat(ServerPlayer player, double amount, Vec3 at) {
        // Zero or negative amounts, and any player who is not an Anti-Mage, leave the soul and the
        // forms untouched.
        if (amount <= 0.0) return;
        AntiMagicData sd = AntiMagicData.get(player.server);
        AntiMagicData.Soul soul = sd.soul(player.getUUID());
        if (soul.bond != AntiMagicData.Bond.ANTI) return;
        // The eaten tally counts the whole amount, including the part that spills over the depth.
        soul.eaten += Math.round(amount);
        AntiMagicForms.ate(player, soul);
        double next = soul.held + amount;
        // Example: depth 500, held 480, amount 200 gives next 680, a spill of 180, and held
        // clamped to 500. overflow then deals 4 * 180 / 100 + 2 = 9.2. A spill of 1 or less is
        // lost without a burst.
        double spill = next - soul.depth;
        soul.held = Math.min(soul.depth, next);
        sd.changed();
        if (spill > 1.0) overflow(player, spill);
        sync(player, false);
    }

    private static void overflow(ServerPlayer player, double spill) {
        ServerLevel level = player.serverLevel();
        float damage = (float) Math.min(BURST_MAX, BURST_PER_100 * spill / 100.0 + 2.0);
        // Enemies sheltered by a protection shield between them and the player's eyes are skipped.
        for (LivingEntity e : ArtsTargets.enemies(player, player.position(), BURST_RADIUS, 24)) {
            if (ProtectionShields.shelters(e, player.getEyePosition(), player)) continue;
            // Resetting invulnerableTime lets the burst land even right after another hit on the
            // same target.
            e.invulnerableTime = 0;
            e.hurt(level.damageSources().indirectMagic(player, player), damage);
            Vec3 away = e.position().subtract(player.position()).multiply(1.0, 0.0, 1.0);
            // A target standing at the player's horizontal position has no direction to push
            // along, so it takes damage without knockback instead of normalising a near-zero
            // vector.
            if (away.lengthSqr() > 0.0001) {
                away = away.normalize().scale(0.9);
                e.push(away.x, 0.35, away.z);
                // hurtMarked makes the server send the new velocity to clients.
                e.hurtMarked = true;
            }
        }
        ArtsVisuals.make(level, STYLE).part(BURST).owner(player)
                .at(player.position().add(0.0, player.getBbHeight() * 0.5, 0.0)).radius(BURST_RADIUS)
                .duration(22).seed(level.random.nextInt()).send();
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 0.7F, 0.6F);
        bursts++;
        player.displayClientMessage(ArcanaText.tr("arcana.anti_magic.overflow")
                .withStyle(s -> s.withColor(14690362)), true);
    }

    // --- unmaking on hit -------------------------------------------------------

    @SubscribeEvent
    public static void struck(LivingDamageEvent.Post event) {
        // Only direct hits count: the player must be both the source and the direct entity, so
        // damage he deals through projectiles or other entities does not unmake anything.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        if (event.getSource().getDirectEntity() != player || event.getEntity() == player || !antiMage(player)) return;
        LivingEntity target = event.getEntity();
        // Each qualifying hit unmakes at most one piece of magic; a null result means nothing was
        // found, and then no effect, sound or message is produced.
        Guard.run(FEATURE, player, () -> {
            Component taken = unmakeOne(player, target);
            if (taken == null) return;
            unmakings++;
            ServerLevel level = player.serverLevel();
            ArtsVisuals.make(level, STYLE).part(UNMAKE).owner(player)
                    .at(target.position().add(0.0, target.getBbHeight() * 0.6, 0.0))
                    .radius(Math.max(0.6F, target.getBbWidth())).duration(16).seed(level.random.nextInt()).send();
            level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.GLASS_BREAK,
                    SoundSource.PLAYERS, 0.7F, 0.5F);
            player.displayClientMessage(taken.copy().withStyle(s -> s.withColor(14690362)), true);
        });
    }

    /** Unmakes one piece of magic on the target, in order: a foreign summon, a Soul Concord
     *  fusion, a running passive, a buff, a status. Returns the message, or null if nothing was unmade. */
    static Component unmakeOne(ServerPlayer player, LivingEntity target) {
        // A summon owned by someone else is killed outright and always feeds a fixed 60, whatever
        // spell made it.
        if (target instanceof Mob mob && SummonAction.owned(mob)
                && !player.getUUID().equals(mob.getPersistentData().getUUID("arcana_owner"))) {
            counted(player, 1);
            eat(player, 60.0, mob.position());
            Component summoned = mob.getName();
            mob.kill();
            return ArcanaText.tr("arcana.anti_magic.unmade.summoned", summoned);
        }
        // A Soul Concord fusion is split only if that spell is unmakeable under the catalog rules.
        if (target instanceof ServerPlayer fused && SoulConcord.active(fused) && unmakeable("arcana:soul_concord")) {
            SoulConcord.split(SoulConcord.session(fused), false,
                    ArcanaText.tr("arcana.anti_magic.fused_torn", player.getName()));
            counted(player, 1);
            eat(player, feed("arcana:soul_concord"), fused.position());
            return ArcanaText.tr("arcana.anti_magic.unmade", name("arcana:soul_concord"));
        }
        if (target instanceof ServerPlayer victim) {
            MagicProfile profile = MagicServer.INSTANCE.profile(victim);
            List<String> passives = new ArrayList<>(profile.passives);
            // Passives are scanned from the end of the list, so the last one listed that is
            // unmakeable is the one ended.
            for (int i = passives.size() - 1; i >= 0; i--) {
                String id = passives.get(i);
                if (unmakeable(id)) {
                    MagicServer.INSTANCE.endPassiveWith(victim, id, false,
                            ArcanaText.tr("arcana.anti_magic.unmade_your", player.getName(), name(id)));
                    counted(player, 1);
                    eat(player, feed(id), victim.position());
                    return ArcanaText.tr("arcana.anti_magic.unmade", name(id));
                }
            }
        }
        // only the first unmakeable buff is dispelled
        boolean[] first = {true};
        List<String> buffs = BuffSpells.dispel(target, id -> {
            if (unmakeable(id) && first[0]) {
                first[0] = false;
                return true;
            }
            return false;
        });
        if (!buffs.isEmpty()) {
            counted(player, 1);
            eat(player, feed(buffs.get(0)), target.position());
            if (target instanceof ServerPlayer victim) {
                MagicServer.notice(victim, "ERROR",
                        ArcanaText.tr("arcana.anti_magic.unmade_your", player.getName(), name(buffs.get(0))));
            }
            return ArcanaText.tr("arcana.anti_magic.unmade", name(buffs.get(0)));
        }
        // The first status in ArtsStatus order that is both a blessing and unmakeable is removed;
        // the list is copied because remove changes it.
        for (ArtsStatus.Status status : List.copyOf(ArtsStatus.of(target))) {
            if (BLESSINGS.contains(status.kind) && unmakeable(status.spell)) {
                ArtsStatus.remove(target, status.kind, status.spell);
                counted(player, 1);
                eat(player, feed(status.spell), target.position());
                if (target instanceof ServerPlayer victim) {
                    MagicServer.notice(victim, "ERROR",
                            ArcanaText.tr("arcana.anti_magic.unmade_your", player.getName(), name(status.spell)));
                }
                return ArcanaText.tr("arcana.anti_magic.unmade", name(status.spell));
            }
        }
        return null;
    }

    /**
     * Called for a spell swallowed somewhere other than struck or swung. It feeds at least
     * DEFAULT_FEED, and a null or unknown spell id gets the generic message.
     */
    public static void swallowed(ServerPlayer player, double magicule, Vec3 at, @Nullable String spell) {
        counted(player, 1);
        eat(player, Math.max(DEFAULT_FEED, magicule), at);
        unmakings++;
        ServerLevel level = player.serverLevel();
        MagicCatalog.Spell catalog = spell == null ? null : MagicCatalog.INSTANCE.spell(spell);
        ArtsVisuals.make(level, STYLE).part(UNMAKE).owner(player).at(at).radius(2.5).duration(16)
                .seed(level.random.nextInt()).send();
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.2F, 0.6F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.4F, 0.5F);
        player.displayClientMessage((catalog == null ? ArcanaText.tr("arcana.anti_magic.swallows.unknown")
                : ArcanaText.tr("arcana.anti_magic.swallows", ArcanaText.spell(catalog)))
                .withStyle(s -> s.withColor(14690362)), true);
    }

    /** Counts unmakings; fifty of them teach the Null Orbs. */
    static void counted(ServerPlayer player, int n) {
        // The tally counts even while the soul is not an Anti-Mage, but learning is attempted only
        // under the ANTI bond.
        AntiMagicData sd = AntiMagicData.get(player.server);
        AntiMagicData.Soul soul = sd.soul(player.getUUID());
        soul.unmade += (long) n;
        sd.changed();
        if (soul.unmade >= 50L && soul.bond == AntiMagicData.Bond.ANTI) {
            // This runs again on every later unmaking once the tally is 50 or more, so handling of
            // repeats is left to AntiMagicForms.learn.
            AntiMagicForms.learn(player, "arcana:null_orbs", ArcanaText.tr("arcana.anti_magic.learn.null_orbs"));
        }
    }

    static void deed(ServerPlayer player, String key, int n) {
        AntiMagicData sd = AntiMagicData.get(player.server);
        // merge starts the key at n and adds n on each later call.
        sd.soul(player.getUUID()).deeds.merge(key, n, Integer::sum);
        sd.changed();
    }

    /** Unmakeable magic, plus god-rank spells once the forms allow eating them. */
    static boolean edible(ServerPlayer player, @Nullable String id) {
        // A god-rank spell becomes edible only when the forms allow it, and never if it is a
        // technique or a unique rebirth spell.
        if (unmakeable(id)) return true;
        MagicCatalog.Spell spell = id == null ? null : MagicCatalog.INSTANCE.spell(id);
        return spell != null && spell.rank() == MagicCatalog.Rank.GOD && !isTechnique(id)
                && !RebirthUnique.isUniqueSpell(id) && AntiMagicForms.eatsGods(player);
    }

    public static boolean unmakeable(@Nullable String id) {
        // Discipline techniques and null ids are never unmakeable.
        if (id == null || isTechnique(id)) return false;
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(id);
        // Ids missing from the catalog are treated as unmakeable.
        if (spell == null) return true;
        return spell.rank() != MagicCatalog.Rank.GOD && !RebirthUnique.isUniqueSpell(id);
    }

    static double feed(@Nullable String id) {
        MagicCatalog.Spell spell = id == null ? null : MagicCatalog.INSTANCE.spell(id);
        // Example: a mana cost of 12 feeds 30, and a cost of 80 feeds 80.
        return spell == null ? DEFAULT_FEED : Math.max(DEFAULT_FEED, spell.manaCost());
    }

    static Component name(@Nullable String id) {
        MagicCatalog.Spell spell = id == null ? null : MagicCatalog.INSTANCE.spell(id);
        return spell == null ? ArcanaText.tr("arcana.anti_magic.magic") : ArcanaText.spell(spell);
    }

    // --- unmaking on swing -----------------------------------------------------

    @SubscribeEvent
    public static void swung(net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // swingTime is still -1 only on the tick a swing starts, so each swing is handled once,
        // not on every tick it lasts.
        if (!player.swinging || player.swingTime != -1 || !antiMage(player)) return;
        Guard.run(FEATURE, player, () -> {
            Vec3 eye = player.getEyePosition();
            Vec3 look = player.getLookAngle();
            int cut = 0;
            for (Prey prey : prey(player, eye, REACH, false)) {
                Vec3 to = prey.at().subtract(eye);
                // Prey outside the cone is skipped. Prey within 0.001 of the eye has no direction
                // and is always taken.
                if (to.lengthSqr() > 1e-06 && to.normalize().dot(look) < CONE) continue;
                // Each prey is eaten on its own, so one swing can cause several overflow bursts.
                eat(player, unmake(prey), prey.at());
                // At most six unmaking visuals are sent per swing, but every prey in the cone is
                // unmade and eaten.
                if (cut < 6) {
                    ArtsVisuals.make(player.serverLevel(), STYLE).part(UNMAKE).owner(player).at(prey.at())
                            .radius(0.7).duration(16).seed(player.getRandom().nextInt()).send();
                }
                cut++;
            }
            if (cut > 0) {
                unmakings += cut;
                // The swing's total is counted once, and the same count is added to the "midair"
                // deed.
                counted(player, cut);
                deed(player, "midair", cut);
                ServerLevel level = player.serverLevel();
                ArtsVisuals.make(level, STYLE).part(UNMAKE).owner(player).at(eye.add(look.scale(1.6))).radius(0.9)
                        .duration(14).seed(level.random.nextInt()).send();
                level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GLASS_BREAK,
                        SoundSource.PLAYERS, 0.8F, 0.4F);
            }
        });
    }

    /**
     * Built by prey with either a shot or a projectile and the other null; strength is the amount
     * fed when it is unmade.
     */
    public record Prey(@Nullable ArtsShots.Shot shot, @Nullable Projectile projectile, Vec3 at, double strength) {
    }

    /** Live shots and spell projectiles within the radius that the player may unmake. */
    public static List<Prey> prey(ServerPlayer player, Vec3 at, double radius, boolean fields) {
        List<Prey> out = new ArrayList<>();
        ServerLevel level = player.serverLevel();
        for (ArtsShots.Shot shot : ArtsShots.live()) {
            // The !(>) test keeps shots exactly on the radius. The player's own shots and anything
            // not edible for him are excluded.
            if (!shot.ended() && shot.level == level && !(shot.pos.distanceToSqr(at) > radius * radius)
                    && !player.getUUID().equals(shot.owner) && edible(player, shot.spell)) {
                // A shot's strength is the larger of its feed and ten times its threat; a threat
                // of 5 gives at least 50.
                out.add(new Prey(shot, null, shot.pos, Math.max(feed(shot.spell), shot.threat * 10.0F)));
            }
        }
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class,
                new AABB(at, at).inflate(radius), e -> e.isAlive() && spellProjectile(e, fields))) {
            if (projectile.position().distanceToSqr(at) > radius * radius || projectile.getOwner() == player) continue;
            String spell = AuraAttack.of(projectile).spell();
            // A projectile with no spell id is still taken, and it feeds DEFAULT_FEED.
            if (spell != null && !edible(player, spell)) continue;
            out.add(new Prey(null, projectile, projectile.position(), feed(spell)));
        }
        return out;
    }

    public static double unmake(Prey prey) {
        // A shot is stopped with the ABSORBED ending, and a projectile entity is removed from the
        // world.
        if (prey.shot() != null) ArtsShots.stop(prey.shot(), ArtsShots.Ending.ABSORBED);
        if (prey.projectile() != null) prey.projectile().discard();
        return prey.strength();
    }

    /** Tornadoes count only when fields are asked for; otherwise any mod projectile or enchanted arrow. */
    static boolean spellProjectile(Projectile projectile, boolean fields) {
        // The class-name prefix covers every projectile class under this mod's package; vanilla
        // arrows count only when they carry enchantment data.
        if (projectile instanceof ArcanaTornado) return fields;
        if (projectile.getClass().getName().startsWith("dev.arcana.")) return true;
        return projectile instanceof AbstractArrow arrow
                && arrow.getPersistentData().contains("arcana_arrow_enchantments");
    }

    // --- tick and sync ---------------------------------------------------------

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Runs once every 20 ticks, so the seep adds SEEP times the depth per second at the normal
        // tick rate; with a depth of 500 that is 5 per second, about 100 seconds to fill from
        // empty.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) return;
        AntiMagicData.Soul soul = AntiMagicData.get(player.server).peek(player.getUUID());
        if (soul != null && soul.bond != AntiMagicData.Bond.NONE) {
            Guard.run(FEATURE, player, () -> {
                if (soul.bond == AntiMagicData.Bond.ANTI) {
                    if (soul.held < soul.depth) {
                        soul.held = Math.min(soul.depth, soul.held + soul.depth * SEEP);
                        AntiMagicData.get(player.server).changed();
                    }
                    // passives that slipped past the gate are ended
                    MagicProfile profile = MagicServer.INSTANCE.profile(player);
                    // Each run also ends any passive that is neither a technique nor allowed, in
                    // case one was started without passing through the gate.
                    for (String id : List.copyOf(profile.passives)) {
                        if (!isTechnique(id) && !AntiMagicVersions.allows(player, id)) {
                            MagicServer.INSTANCE.endPassive(player, id, false, null);
                        }
                    }
                }
                // Marked souls get only this sync, with no refill and no passive check.
                sync(player, false);
            });
            return;
        }
        // A player with no bond who had state sent before gets a forced sync so the client
        // receives the cleared state.
        if (SENT.containsKey(player.getUUID())) sync(player, true);
    }

    static void sync(ServerPlayer player, boolean force) {
        AntiMagicData.Soul soul = AntiMagicData.get(player.server).peek(player.getUUID());
        int bond = soul == null ? 0 : soul.bond.ordinal();
        AntiMagicPackets.State state = new AntiMagicPackets.State(bond, soul == null ? 0.0F : (float) soul.held,
                soul == null ? 0.0F : (float) soul.depth, soul == null ? 0 : soul.stage);
        // Held and depth are rounded, so a move from 100.2 to 100.4 makes the same key and sends
        // nothing unless forced.
        String key = bond + ":" + Math.round(state.held()) + ":" + Math.round(state.depth()) + ":" + state.stage();
        if (!force && key.equals(SENT.get(player.getUUID()))) return;
        // A player with no soul record is dropped from the cache instead of storing a key for him.
        if (bond == 0 && soul == null) {
            SENT.remove(player.getUUID());
        } else {
            SENT.put(player.getUUID(), key);
        }
        AntiMagicPackets.send(player, state);
    }

    @SubscribeEvent
    public static void joined(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) Guard.run(FEATURE, player, () -> {
            // Forced, because the client has no state yet after logging in.
            sync(player, true);
        });
    }

    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry means the next sync for this player is always sent.
        SENT.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void starting(net.neoforged.neoforge.event.server.ServerStartingEvent event) {
        // Until this runs, the gate rules in this class are not applied to casts.
        ArtsGates.register(GATE);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SENT.clear();
    }

    public static Map<String, Object> debug(ServerPlayer player) {
        // A LinkedHashMap keeps the keys in the order they are added; missing souls report zeros
        // and "NONE".
        Map<String, Object> out = new LinkedHashMap<>();
        AntiMagicData.Soul soul = AntiMagicData.get(player.server).peek(player.getUUID());
        out.put("bond", soul == null ? "NONE" : soul.bond.name());
        out.put("stage", soul == null ? 0 : soul.stage);
        out.put("held", soul == null ? 0L : Math.round(soul.held));
        out.put("depth", soul == null ? 0L : Math.round(soul.depth));
        out.put("unmade", soul == null ? 0L : soul.unmade);
        out.put("eaten", soul == null ? 0L : soul.eaten);
        out.put("torn", soul == null ? 0 : soul.torn);
        out.put("unmakings", unmakings);
        out.put("bursts", bursts);
        out.put("orbs", NullOrbs.free(player));
        out.put("silenced", Silence.silenced(player));
        out.putAll(AntiMagicForms.debug(player));
        if (!BlackSun.last.isEmpty()) out.put("sun", BlackSun.last);
        return out;
    }

}
