/*
 * Works out an anti-mage's transformation tier from which of three form passives is active, and
 * applies what that tier grants. Each form is a toggle Art whose hooks keep only one form active
 * at a time, charge upkeep every second, keep one live aura visual per player in AURAS, and push
 * the tier to tracking clients through broadcast. The wings are a separate toggle that drains
 * flight cost every tick and is ended when the tier falls below 2. Damage handlers add a melee
 * bonus, soften or devour incoming spells, and record anti-mages who hit a Lucifer so that its
 * death can teach new arts through learn. Both static maps are cleared when the server stops.
 */
package dev.arcana.magic.antimagic;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.lucifer.Lucifer;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.race.Vampires;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.HashSet;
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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "arcana")
public final class AntiMagicForms {
    public static final String BLACK_ARM = "arcana:black_arm";
    public static final String BLACK_FORM = "arcana:black_form";
    public static final String DEVIL_UNION = "arcana:devil_union";
    public static final String DEVIL_WINGS = "arcana:devil_wings";
    /**
     * Order matters: the entry at index i is tier i+1, and every per-form array below is indexed
     * by that tier, with slot 0 meaning no form.
     */
    public static final List<String> FORMS = List.of(BLACK_ARM, BLACK_FORM, DEVIL_UNION);

    /**
     * aura() picks its style as STYLE_ARM + form - 1, so tiers 1 to 3 map to 1403, 1404 and 1405;
     * these three values must stay consecutive.
     */
    public static final int STYLE_ARM = 1403;
    public static final int STYLE_FORM = 1404;
    public static final int STYLE_UNION = 1405;
    public static final int STYLE_WINGS = 1406;
    public static final int AURA = 1;

    /**
     * Maps a player's UUID to the id of their live aura effect. aura() replaces the entry and
     * endAura() removes it, so each player has at most one aura.
     */
    private static final Map<UUID, UUID> AURAS = new HashMap<>();

    /** Upkeep spent each second, per form. */
    static final double[] UPKEEP = {0, 4, 12, 30};
    /** Cost multiplier per form. */
    static final double[] THRIFT = {1.0, 0.75, 0.6, 0.5};
    /** Spell damage multiplier per form. */
    static final double[] TAKEN = {1.0, 1.0, 0.5, 0.0};
    /** Wing power per form. */
    public static final double[] WINGS = {0, 0, 5, 6};
    /** Flat melee damage bonus per form. */
    static final float[] MELEE = {0, 3, 5, 8};
    /** Flight upkeep per second, per form. */
    static final double[] FLIGHT = {0, 0, 6, 10};
    /** Kick power per form. */
    public static final double[] KICK = {0, 0, 10, 14};

    /** Souls eaten needed to learn the Black Arm. */
    public static final long ARM_EATEN = 5000L;

    /** Anti-mages who struck each Lucifer, keyed by the Lucifer's UUID. */
    private static final Map<UUID, Set<UUID>> LUCIFER_FOES = new HashMap<>();

    /**
     * The tier passed to hooks() is fixed per Art, so upkeep and visuals use this constant tier
     * rather than calling form().
     */
    public static final Art ARM_ART = Art.toggle(BLACK_ARM, STYLE_ARM, hooks(1));
    public static final Art FORM_ART = Art.toggle(BLACK_FORM, STYLE_FORM, hooks(2));
    public static final Art UNION_ART = Art.toggle(DEVIL_UNION, STYLE_UNION, hooks(3));
    public static final Art WINGS_ART = Art.toggle(DEVIL_WINGS, STYLE_WINGS, wingHooks());

    private AntiMagicForms() {}

    /** The bond path's tier, 0–3. */
    public static int form(@Nullable Player player) {
        // Non-server players, null and non-anti-mages all get 0, so the array lookups below fall
        // back to index 0 (thrift 1.0, no wings, no kick).
        if (!(player instanceof ServerPlayer sp) || !AntiMagic.antiMage(sp)) return 0;
        LinkedHashSet<String> p = MagicServer.INSTANCE.profile(sp).passives;
        // Scanning from the end returns the highest form present. For example, if both black_arm
        // and devil_union are in the passives, the result is 3.
        for (int i = FORMS.size() - 1; i >= 0; i--) if (p.contains(FORMS.get(i))) return i + 1;
        return 0;
    }

    public static double thrift(ServerPlayer sp) {
        return THRIFT[form(sp)];
    }

    public static boolean eatsGods(ServerPlayer sp) {
        return form(sp) >= 2;
    }

    public static double reach(ServerPlayer sp) {
        // Only the Devil Union tier widens reach.
        return form(sp) >= 3 ? 1.5 : 1.0;
    }

    public static double wingPower(ServerPlayer sp) {
        return WINGS[form(sp)];
    }

    /** Whether the wings passive is active. */
    public static boolean flying(ServerPlayer sp) {
        // This checks only the passive set. Neither the bond nor the tier is consulted.
        return MagicServer.INSTANCE.profile(sp).passives.contains(DEVIL_WINGS);
    }

    public static double kick(ServerPlayer sp) {
        return KICK[form(sp)];
    }

    // --- upkeep machinery ---------------------------------------------------------

    private static PassiveHooks hooks(int form) {
        return new PassiveHooks() {
            @Override
            public void enable(ServerPlayer sp, MagicCatalog.Spell spell) {
                // Only one form manifests at a time.
                for (String other : FORMS)
                    if (!other.equals(spell.id()) && MagicServer.INSTANCE.profile(sp).passives.contains(other))
                        MagicServer.INSTANCE.endPassiveWith(sp, other, false, Component.empty());
                // The new tier is broadcast first. aura() then ends any existing aura before
                // creating one, so switching forms swaps the visual instead of stacking it.
                broadcast(sp, form);
                aura(sp, form);
                ServerLevel lvl = sp.serverLevel();
                // A one-shot burst whose radius grows with the tier: 1.6, 2.2 and 2.8 for tiers 1
                // to 3.
                ArtsVisuals.make(lvl, 1401).part(3).owner(sp).target(sp)
                        .at(sp.position().add(0, sp.getBbHeight() * 0.5, 0))
                        .radius(1.0 + form * 0.6).duration(26).seed(lvl.random.nextInt()).send();
                lvl.playSound(null, sp.getX(), sp.getY(), sp.getZ(), SoundEvents.WARDEN_HEARTBEAT,
                        SoundSource.PLAYERS, 1.2f, 0.6f);
                lvl.playSound(null, sp.getX(), sp.getY(), sp.getZ(), SoundEvents.SCULK_CATALYST_BLOOM,
                        SoundSource.PLAYERS, 1.4f, 0.5f + form * 0.05f);
                if (form == 3) lvl.playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                        SoundEvents.WITHER_AMBIENT, SoundSource.PLAYERS, 0.7f, 0.5f);
            }

            @Override
            public boolean tick(ServerPlayer sp) {
                // Dormant with the bond.
                return AntiMagic.antiMage(sp);
            }

            @Override
            public boolean second(ServerPlayer sp, MagicCatalog.Spell spell) {
                // The cost is charged once per second from UPKEEP, for example 30 for the Devil
                // Union. If spend fails, the player sees the dry message and false is returned.
                if (AntiMagic.spend(sp, UPKEEP[form])) {
                    // Recreate a lost aura, or move it along after a dimension change.
                    UUID id = AURAS.get(sp.getUUID());
                    // current() returning null means the aura no longer exists, so a fresh one is
                    // made for this tier. If it exists in another dimension, it is moved to the
                    // player.
                    ArtsVisuals.Effect cur = id == null ? null : ArtsVisuals.current(id);
                    if (cur == null)
                        aura(sp, form);
                    else if (!cur.dimension().equals(sp.level().dimension().location()))
                        ArtsVisuals.rehome(id, sp.serverLevel(), sp.position());
                    return true;
                }
                sp.displayClientMessage(ArcanaText.tr("arcana.anti_magic.form.dry").withStyle(s -> s.withColor(0xE0283A)), true);
                return false;
            }

            @Override
            public boolean survivesRiding(ServerPlayer sp) {
                return true;
            }

            @Override
            public void disable(ServerPlayer sp, boolean recoil, boolean quiet) {
                // Tier is recomputed here, so now reflects whatever form is still active. When now
                // is nonzero and the call is not quiet, the aura and the client's tier are left
                // for that remaining form.
                int now = form(sp);
                if (now == 0) broadcast(sp, 0);
                if (now == 0 || quiet) endAura(sp);
                // Wings need at least form 2.
                if (now < 2 && flying(sp))
                    MagicServer.INSTANCE.endPassiveWith(sp, DEVIL_WINGS, false,
                            quiet ? Component.empty() : ArcanaText.tr("arcana.anti_magic.wings.gone"));
                // The shriek plays only when the player ends up with no form at all and the
                // disable is not quiet.
                if (!quiet && now == 0) {
                    ServerLevel lvl = sp.serverLevel();
                    lvl.playSound(null, sp.getX(), sp.getY(), sp.getZ(), SoundEvents.SCULK_SHRIEKER_SHRIEK,
                            SoundSource.PLAYERS, 0.35f, 1.4f);
                }
            }

            @Override
            public Component releasedText(MagicCatalog.Spell spell, boolean fell) {
                // The fell flag is ignored, so release always uses the same message.
                return ArcanaText.tr("arcana.anti_magic.form.released", ArcanaText.spell(spell));
            }
        };
    }

    private static PassiveHooks wingHooks() {
        return new PassiveHooks() {
            @Override
            public boolean tick(ServerPlayer sp) {
                // Fall damage is forgiven while flying; needs form 2 or above and
                // drains the flight upkeep every tick.
                sp.resetFallDistance();
                // Tier is read every tick, so losing the form ends flight on the next tick. The
                // fall distance above is cleared even on that final tick.
                int form = form(sp);
                if (form < 2) return false;
                // The per-second flight cost is split over 20 ticks: tier 3 charges 10/20 = 0.5
                // each tick, and tier 2 charges 0.3.
                return AntiMagic.spend(sp, FLIGHT[form] / 20.0);
            }

            @Override
            public boolean second(ServerPlayer sp, MagicCatalog.Spell spell) {
                return true; // the drain happens in tick
            }

            @Override
            public Component releasedText(MagicCatalog.Spell spell, boolean fell) {
                return ArcanaText.tr("arcana.anti_magic.wings.released");
            }
        };
    }

    // --- the aura -----------------------------------------------------------------

    /** Sends the player's form to everyone tracking them. */
    static void broadcast(ServerPlayer sp, int form) {
        // Each packet carries the entity id, the tier, the current game time and whether the bond
        // is held, so a tier of 0 still tells clients about the bond.
        AntiMagicPackets.trackers(sp, new AntiMagicPackets.Form(sp.getId(), form, sp.level().getGameTime(), AntiMagic.antiMage(sp)));
    }

    /** Replaces the player's aura with a live one for the given form. */
    private static void aura(ServerPlayer sp, int form) {
        endAura(sp);
        // The live aura lasts 72000 ticks. Its radius is 1.5, 2.0 or 2.5 for tiers 1 to 3.
        ArtsVisuals.Effect e = ArtsVisuals.make(sp.serverLevel(), STYLE_ARM + form - 1)
                .part(1).owner(sp).target(sp).at(sp.position()).radius(1.0 + form * 0.5)
                .duration(72000).live();
        AURAS.put(sp.getUUID(), e.id());
    }

    private static void endAura(ServerPlayer sp) {
        // The entry is removed before finishing, so a second call does nothing.
        UUID id = AURAS.remove(sp.getUUID());
        if (id != null) ArtsVisuals.finish(id, 14);
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // Both the tracked entity and the viewer must be server players.
        if (!(event.getTarget() instanceof ServerPlayer target) || !(event.getEntity() instanceof ServerPlayer viewer)) return;
        int form = form(target);
        // A viewer receives the packet when the target has a form or simply holds the bond. This
        // packet's time stamp is set 200 ticks in the past, unlike broadcast, which uses the
        // current time.
        if (form > 0 || AntiMagic.antiMage(target))
            AntiMagicPackets.send(viewer, new AntiMagicPackets.Form(target.getId(), form, target.level().getGameTime() - 200, AntiMagic.antiMage(target)));
    }

    @SubscribeEvent
    public static void joined(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // The broadcast runs inside Guard.run with the "Anti-Magic" label.
        if (form(sp) > 0 || AntiMagic.antiMage(sp))
            Guard.run("Anti-Magic", sp, () -> broadcast(sp, form(sp)));
    }

    /** Resends the player's form after the bond changes. */
    static void bondChanged(ServerPlayer sp) {
        broadcast(sp, form(sp));
    }

    // --- the combat arms ----------------------------------------------------------

    @SubscribeEvent
    public static void incoming(LivingIncomingDamageEvent event) {
        // Requiring the direct entity to be the attacker limits the bonus to hits the player lands
        // in person. Self-inflicted damage is excluded.
        DamageSource source = event.getSource();
        // Flat bonus on direct, non-projectile hits.
        if (source.getEntity() instanceof ServerPlayer attacker
                && source.getDirectEntity() == attacker && event.getEntity() != attacker) {
            int form = form(attacker);
            // Example: a tier-2 punch of 4 becomes 4 + 5 = 9. Projectile-tagged sources get no
            // bonus.
            if (form > 0 && !source.is(DamageTypeTags.IS_PROJECTILE))
                event.setAmount(event.getAmount() + MELEE[form]);
        }
        // From form 2, spells land softer or are devoured outright.
        if (event.getEntity() instanceof ServerPlayer victim) {
            int form = form(victim);
            if (form >= 2 && spell(source)) {
                // This is the id of the spell currently landing, or null when none is known.
                String spellId = Vampires.spellLanding();
                // A spell counts as mighty only when its id is known and it is not unmakeable.
                // Only mighty spells can be devoured.
                boolean mighty = spellId != null && !AntiMagic.unmakeable(spellId);
                if (mighty && devours(victim, spellId, event.getAmount())) {
                    // A cancelled hit deals no damage, and returning skips the scaling below.
                    event.setCanceled(true);
                    return;
                }
                // At tier 3, an ordinary spell is multiplied by 0.0, while a mighty one is floored
                // at max(0.50, 0.0) = 0.5. At tier 2, both take 0.5.
                event.setAmount((float) (event.getAmount() * (mighty ? Math.max(0.50, TAKEN[form]) : TAKEN[form])));
            }
        }
    }

    /** Eats an incoming spell while devouring with a god-eating form.
     *  True when the cast was devoured (damage cancelled). */
    private static boolean devours(ServerPlayer p, String spellId, float amount) {
        // Devouring needs a god-eating tier, a running arcana:devour task, and a spell that
        // AntiMagic.edible accepts. If any of these fails, the hit falls through to scaling.
        if (!eatsGods(p)
                || !ArtsTasks.running(p.getUUID(), "arcana:devour")
                || !AntiMagic.edible(p, spellId)) return false;
        // The amount eaten is the spell's feed value, capped at ten times the damage with a
        // minimum of 30. For example, 8 damage allows up to 80, and 2 damage still allows 30.
        AntiMagic.eat(p, Math.min(AntiMagic.feed(spellId), Math.max(30.0, amount * 10.0)),
                p.position().add(0, p.getBbHeight() * 0.6, 0));
        AntiMagic.counted(p, 1);
        AntiMagic.deed(p, "devoured", 1);
        AntiMagic.deed(p, "devoured_god", 1);
        // Every devoured mighty spell calls this. learn() returns early once the Devil Union is
        // known, so repeats do nothing.
        devouredGod(p);
        return true;
    }

    /** Witch-resistant damage, or any damage type of this mod, counts as a spell. */
    static boolean spell(DamageSource source) {
        if (source.is(DamageTypeTags.WITCH_RESISTANT_TO)) return true;
        // Otherwise, a damage type registered under the arcana namespace also counts. A type with
        // no key does not count.
        return source.typeHolder().unwrapKey()
                .map(key -> key.location().getNamespace().equals("arcana"))
                .orElse(false);
    }

    /** Teaches the Black Arm once enough souls have been eaten. */
    static void ate(ServerPlayer p, AntiMagicData.Soul soul) {
        // This may be called on every meal after the threshold. learn() ignores a spell that is
        // already known.
        if (soul.eaten >= ARM_EATEN)
            learn(p, BLACK_ARM, ArcanaText.tr("arcana.anti_magic.learn.black_arm"));
    }

    /** Devouring a god's spell teaches the Devil Union. */
    static void devouredGod(ServerPlayer p) {
        learn(p, DEVIL_UNION, ArcanaText.tr("arcana.anti_magic.learn.devil_union"));
    }

    // --- Lucifer -----------------------------------------------------------------

    @SubscribeEvent
    public static void struckLucifer(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof Lucifer enemy)
                || !(event.getSource().getEntity() instanceof ServerPlayer attacker)
                || !AntiMagic.antiMage(attacker)) return;
        // Attackers are recorded per Lucifer, and the set dedupes repeated hits by the same
        // player.
        LUCIFER_FOES.computeIfAbsent(enemy.getUUID(), id -> new HashSet<>()).add(attacker.getUUID());
    }

    static boolean hasStruckLucifer(ServerPlayer p) {
        // The search runs across every recorded Lucifer, so hitting any one of them counts.
        for (Set<UUID> attackers : LUCIFER_FOES.values())
            if (attackers.contains(p.getUUID())) return true;
        return false;
    }

    /** Anti-mages who struck a Lucifer learn the Black Form and the wings when it dies. */
    @SubscribeEvent
    public static void luciferFell(LivingDeathEvent event) {
        // A cancelled death returns before the removal below, so the recorded attackers are kept
        // for a later death.
        if (!(event.getEntity() instanceof Lucifer enemy) || event.isCanceled()) return;
        // The record is removed before the rewards are handed out, so it cannot be reused.
        Set<UUID> foes = LUCIFER_FOES.remove(enemy.getUUID());
        if (foes == null || enemy.getServer() == null) return;
        for (UUID id : foes) {
            // Attackers who are offline, or who have lost the bond, are skipped. Their credit is
            // gone with the removed record.
            ServerPlayer p = enemy.getServer().getPlayerList().getPlayer(id);
            if (p == null || !AntiMagic.antiMage(p)) continue;
            Guard.run("Anti-Magic", p, () -> {
                learn(p, BLACK_FORM, ArcanaText.tr("arcana.anti_magic.learn.black_form"));
                // Passing a null whisper teaches the wings silently.
                learn(p, DEVIL_WINGS, null);
            });
        }
    }

    static boolean learn(ServerPlayer p, String spellId, @Nullable Component whisper) {
        // The spell is not added when the player lacks the bond or the id is missing from the
        // catalog.
        if (!AntiMagic.antiMage(p) || MagicCatalog.INSTANCE.spell(spellId) == null) return false;
        MagicProfile profile = MagicServer.INSTANCE.profile(p);
        // Set.add returns false for a spell already known. Slots, saving, syncing and notices are
        // then all skipped.
        if (!profile.spells.add(spellId)) return false;
        // An empty slot when one is free, else the first slot not holding a
        // technique; the book keeps whatever no longer fits.
        int free = -1;
        // There are six slots. The first pass takes the first null or blank slot. The second pass
        // runs only if none was found and takes the first slot not holding a technique,
        // overwriting it.
        for (int i = 0; i < 6 && free < 0; i++)
            if (profile.slots[i] == null || profile.slots[i].isBlank()) free = i;
        for (int i = 0; i < 6 && free < 0; i++)
            if (!AntiMagic.TECHNIQUES.contains(profile.slots[i])) free = i;
        // When all six slots hold techniques, free stays -1 and the spell is only added to the
        // known set.
        if (free >= 0) profile.slots[free] = spellId;
        // The profile is saved before the client is synced and notified of the new spell.
        profile.save(p);
        MagicServer.INSTANCE.sync(p, false);
        MagicServer.notice(p, "LEARNED", ArcanaText.spell(spellId));
        if (whisper != null)
            AntiMagicPact.whisper(p, whisper);
        return true;
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Both maps are keyed by UUIDs that are only meaningful while the server runs, so they are
        // emptied when it stops.
        LUCIFER_FOES.clear();
        AURAS.clear();
    }

    public static Map<String, Object> debug(ServerPlayer p) {
        // A LinkedHashMap keeps the keys in the order they are inserted.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("form", form(p));
        out.put("flying", flying(p));
        out.put("thrift", thrift(p));
        out.put("wingPower", wingPower(p));
        return out;
    }
}
