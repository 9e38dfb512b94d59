/*
 * Merges the race traits of every member of a Soul Concord into one body, where each member
 * contributes its race's drawbacks but only the one benefit it has picked. The picked trait is
 * stored in the player's persistent data, and the traits a member may pick are found by running
 * RacePassives.apply in a capture mode that records the attribute modifiers instead of applying
 * them. refresh folds the recorded values into one transient modifier per attribute on the body.
 * The damage, cost, regeneration, breathing and effect hooks each scan all members in the same
 * way.
 */
package dev.arcana.race;

import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.newspells.SoulConcord;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/** Mixed-race Soul Concord gifts and the player's chosen trait from the available union. */
public final class ConcordRaces {
    /**
     * Persistent-data key for the member's picked trait; an absent key reads back as an empty
     * string, which selected maps to "none".
     */
    private static final String CHOICE = "arcana_concord_trait";
    private record Value(Holder<Attribute> attribute, String name,
            double amount, AttributeModifier.Operation operation) {}
    /**
     * Non-null only inside values, so capture records modifiers only while that method is
     * collecting them.
     */
    private static final ThreadLocal<List<Value>> CAPTURE = new ThreadLocal<>();
    /**
     * True only while dealt or taken are querying RaceTraits and SecondPaths; reset in a finally
     * block so an exception cannot leave it set.
     */
    private static final ThreadLocal<Boolean> RAW = ThreadLocal.withInitial(() -> false);
    /**
     * Maps each pickable trait key to the race modifier name it unlocks; choices matches by value
     * and refresh looks up by key.
     */
    private static final Map<String, String> ATTRIBUTES = Map.ofEntries(
            Map.entry("speed", "race_speed"), Map.entry("jump", "race_jump"), Map.entry("safe_fall", "race_fall"),
            Map.entry("armor", "race_armor"), Map.entry("knockback", "race_knockback"), Map.entry("swim", "race_swim"),
            Map.entry("sneak", "race_sneak"), Map.entry("mining", "race_gnaw"), Map.entry("water_mining", "race_underwater_mining"),
            Map.entry("water_stride", "race_water_walk"), Map.entry("flight", "race_flight"), Map.entry("melee", "race_damage"));

    public static boolean reading() { return RAW.get(); }
    /**
     * Returns true when the modifier was recorded rather than applied, and false outside values,
     * where the list is null.
     */
    public static boolean capture(Holder<Attribute> attribute,
            String name, double amount, AttributeModifier.Operation operation) {
        var values = CAPTURE.get();
        if (values == null) return false;
        values.add(new Value(attribute, name, amount, operation));
        return true;
    }
    /**
     * While the concord is active, every race modifier except health and scale is zeroed, so
     * refresh alone supplies the merged bonuses.
     */
    public static double nativeAmount(ServerPlayer p, String name, double amount) {
        return !SoulConcord.active(p) || name.equals("race_health") || name.equals("race_scale") ? amount : 0;
    }

    private static List<Value> values(ServerPlayer p) {
        List<Value> out = new ArrayList<>();
        CAPTURE.set(out);
        // The finally block clears the capture list even if apply throws, so later apply calls go
        // back to applying modifiers.
        try { RacePassives.apply(p); } finally { CAPTURE.remove(); }
        return out;
    }
    private static RaceData.Character raw(ServerPlayer p) {
        RaceData.Character c = RaceData.get(p.server).character(p.getUUID());
        return c.race() == null || !c.active() ? null : c;
    }

    public static List<String> choices(ServerPlayer p) {
        RaceData.Character c = raw(p);
        // A member without an active race can pick only "none".
        if (c == null) return List.of("none");
        List<String> out = new ArrayList<>();
        // Each captured modifier that counts as a benefit contributes its trait key, so a race
        // with a positive race_speed offers "speed".
        for (Value v : values(p)) if (benefit(v)) for (var e : ATTRIBUTES.entrySet()) if (e.getValue().equals(v.name)) out.add(e.getKey());
        String r = c.race().getPath();
        if (Set.of("elemental", "archon", "primordial", "siren", "tidecaller", "wraith", "seraph", "banshee", "krakenborn", "shadowcat").contains(r)) out.add("power");
        if (Set.of("golem", "titan", "metascroom", "elemental", "archon", "primordial").contains(r)) out.add("resistance");
        if (Set.of("elemental", "archon", "primordial").contains(r)) out.add("efficiency");
        if (Set.of("fairy", "fae_monarch", "pixie_trickster", "scroom", "metascroom", "sporemother", "mermaid", "siren", "tidecaller", "archon", "primordial").contains(r)) out.add("regeneration");
        if (breathes(c)) out.add("breathing");
        if (Set.of("scroom", "metascroom", "sporemother", "naga", "rat_lord", "seraph", "fenrir").contains(r)) out.add("immunity");
        // Keys are sorted alphabetically and "none" is appended last, so with any trait available
        // the first entry is a real trait.
        out.sort(String::compareTo);
        out.add("none");
        return List.copyOf(out);
    }
    /**
     * Lower fall values count as gains, so race_fall at -2 is a benefit while race_speed at -0.1
     * is a drawback; zero is never a benefit.
     */
    private static boolean benefit(Value v) { return v.name.equals("race_fall") ? v.amount < 0 : v.amount > 0; }
    public static void prepare(ServerPlayer p) {
        List<String> options = choices(p);
        String picked = p.getPersistentData().getString(CHOICE);
        // Resets a missing or no-longer-granted pick to the first option, for example "armor" out
        // of ["armor", "speed", "none"], before the passives are reapplied.
        if (!options.contains(picked)) p.getPersistentData().putString(CHOICE, options.getFirst());
        RacePassives.apply(p);
    }
    public static String selected(ServerPlayer p) { String v = p.getPersistentData().getString(CHOICE); return v.isEmpty() ? "none" : v; }
    public static void choose(ServerPlayer p, String trait) {
        // Rejects any trait outside the member's current choices, leaving the stored pick
        // unchanged.
        if (!choices(p).contains(trait)) throw Refusal.of("arcana.soul_concord.trait_not_granted");
        p.getPersistentData().putString(CHOICE, trait);
    }
    private static boolean selected(ServerPlayer p, String trait) { return selected(p).equals(trait); }

    /** Recomputes all members' passive-derived modifiers for whichever union subset they selected. */
    public static void refresh(ServerPlayer body) {
        if (!SoulConcord.active(body)) return;
        List<ServerPlayer> members = SoulConcord.members(body);
        Map<String, List<Value>> both = new LinkedHashMap<>();
        for (ServerPlayer p : members) {
            // Drawbacks are always kept, but a benefit is kept only when it belongs to the
            // member's picked trait; picks such as "power" have no ATTRIBUTES entry, so those
            // members add drawbacks only.
            for (Value v : values(p)) if (ATTRIBUTES.containsValue(v.name)) {
                if (!benefit(v) || v.name.equals(ATTRIBUTES.get(selected(p)))) both.computeIfAbsent(v.name, x -> new ArrayList<>()).add(v);
            }
            RacePassives.apply(p);
            // The old concord_ modifiers are removed in this loop, before the merged ones are
            // added to the body below.
            clearModifiers(p);
        }
        for (List<Value> group : both.values()) {
            Value first = group.getFirst(); double good = 0, bad = 0;
            // Benefits keep only the strongest value and drawbacks only the worst, and the two are
            // summed: speeds of 0.2 and 0.1 with a -0.05 drawback give 0.2 + -0.05 = 0.15.
            for (Value v : group) if (benefit(v)) good = first.name.equals("race_fall") ? Math.min(good, v.amount) : Math.max(good, v.amount);
            else bad = first.name.equals("race_fall") ? Math.max(bad, v.amount) : Math.min(bad, v.amount);
            var a = body.getAttribute(first.attribute);
            // A net of zero adds nothing; the modifier id includes the race modifier name, so each
            // attribute group gets its own id.
            if (a != null && good + bad != 0) a.addOrUpdateTransientModifier(new AttributeModifier(ResourceLocation.parse("arcana:concord_" + first.name), good + bad, first.operation));
        }
    }
    private static void clearModifiers(ServerPlayer p) {
        for (Value v : values(p)) {
            var a = p.getAttribute(v.attribute);
            if (a != null) a.removeModifier(ResourceLocation.parse("arcana:concord_" + v.name));
        }
    }
    /**
     * Removes the concord modifiers, then reapplies the member's own passives.
     */
    public static void clear(ServerPlayer p) { clearModifiers(p); RacePassives.apply(p); }

    public static float dealt(ServerPlayer p, DamageSource source, LivingEntity victim) {
        if (!SoulConcord.active(p)) return 1;
        float benefit = 1, weakness = 1;
        RAW.set(true);
        try {
            for (ServerPlayer o : SoulConcord.members(p)) {
                RaceData.Character c = raw(o); if (c == null) continue;
                // Each member's race is evaluated against the shared body, not against the member.
                float f = RaceTraits.dealt(SoulConcord.body(p), c, source)
                        * SecondPaths.dealt(SoulConcord.body(p), c, source, victim);
                // Multipliers below 1 always count as weaknesses; one of 1 or more counts only if
                // that member picked "power". Thus 0.8 from one member and 1.3 from a power member
                // give 1.04.
                if (f < 1) weakness = Math.min(weakness, f);
                else if (selected(o, "power")) benefit = Math.max(benefit, f);
            }
        } finally { RAW.set(false); }
        // A weakness is never cancelled by choosing unrelated power.
        return benefit * weakness;
    }
    public static float taken(ServerPlayer p, DamageSource source) {
        if (!SoulConcord.active(p)) return 1;
        float benefit = 1, weakness = 1;
        RAW.set(true);
        try {
            for (ServerPlayer o : SoulConcord.members(p)) {
                RaceData.Character c = raw(o); if (c == null) continue;
                float f = RaceTraits.taken(SoulConcord.body(p), c, source)
                        * SecondPaths.taken(SoulConcord.body(p), c, source);
                // The metascroom lightning factor is split off as a fixed 1.25 weakness, so a
                // combined 1.0 (1.25 × 0.8) leaves 0.8 to be judged as a resistance.
                if (c.race().getPath().equals("metascroom") && RaceTraits.element(source).equals("lightning")) {
                    weakness = Math.max(weakness, 1.25F); // keep the metascroom lightning weakness regardless of choice.
                    f /= 1.25F;
                }
                // Mirrors dealt: raised damage is always kept, and reduced damage only for members
                // who picked "resistance".
                if (f > 1) weakness = Math.max(weakness, f);
                else if (selected(o, "resistance")) benefit = Math.min(benefit, f);
            }
        } finally { RAW.set(false); }
        return benefit * weakness;
    }
    public static double costFactor(ServerPlayer p) {
        // Spells with no element leave every member skipped, so the factor stays 1.
        String spell = MagicServer.INSTANCE.castingSpell(p); String e = RaceTraits.element(MagicCatalog.INSTANCE.spell(spell));
        double best = 1;
        for (ServerPlayer o : SoulConcord.members(p)) {
            RaceData.Character c = raw(o);
            if (c == null || !selected(o, "efficiency") || e.isEmpty()) continue;
            // Primordial gives 0.80 for any element, while archon (0.70) and elemental (0.85)
            // apply only when their variant matches the spell's element; the lowest factor among
            // the members wins.
            double f = c.is(RaceCatalog.PRIMORDIAL) ? 0.80F : c.variant().equals(e) ? c.is(RaceCatalog.ARCHON) ? 0.70F : c.is(RaceCatalog.ELEMENTAL) ? 0.85F : 1 : 1;
            best = Math.min(best, f);
        }
        return best;
    }
    public static double regenFactor(ServerPlayer p) {
        for (ServerPlayer o : SoulConcord.members(p)) {
            // Returns on the first fairy-type member who picked regeneration; other regeneration
            // races heal through tick instead.
            RaceData.Character c = raw(o); if (c != null && selected(o, "regeneration") && Set.of("fairy", "fae_monarch", "pixie_trickster").contains(c.race().getPath())) return 1.25;
        }
        return 1;
    }
    private static boolean breathes(RaceData.Character c) {
        return Set.of("waterbourn", "mermaid", "tidecaller", "siren", "krakenborn", "naga").contains(c.race().getPath()) || (c.is(RaceCatalog.ARCHON) || c.is(RaceCatalog.PRIMORDIAL)) && c.variant().equals("water");
    }
    public static void tick(ServerPlayer p) {
        if (SoulConcord.co(p)) return;
        // Integer.MAX_VALUE means that no regeneration condition holds.
        boolean breathing = false; int healEvery = Integer.MAX_VALUE;
        for (ServerPlayer o : SoulConcord.members(p)) {
            RaceData.Character c = raw(o); if (c == null) continue;
            if (selected(o, "breathing") && breathes(c)) breathing = true;
            if (!selected(o, "regeneration")) continue;
            String r = c.race().getPath();
            // Conditions are tested on the body p, while the race comes from member o; the
            // shortest interval wins, so a siren (40) and a mermaid (60) both in water heal every
            // 40 ticks.
            if (r.equals("scroom") && p.level().isNight()) healEvery = Math.min(healEvery, 60);
            if (r.equals("metascroom") && p.isShiftKeyDown()) healEvery = Math.min(healEvery, 20);
            if (r.equals("sporemother") && p.level().getMaxLocalRawBrightness(p.blockPosition()) <= 7) healEvery = Math.min(healEvery, 80);
            if (r.equals("mermaid") && p.isInWater()) healEvery = Math.min(healEvery, 60);
            if (r.equals("siren") && p.isInWater()) healEvery = Math.min(healEvery, 40);
            if (r.equals("tidecaller") && RaceTraits.inRain(p)) healEvery = Math.min(healEvery, 50);
            if ((c.is(RaceCatalog.ARCHON) || c.is(RaceCatalog.PRIMORDIAL)) && c.variant().equals("water") && (p.isInWater() || RaceTraits.inRain(p))) healEvery = Math.min(healEvery, 40);
        }
        if (breathing && p.isEyeInFluid(FluidTags.WATER)) p.setAirSupply(p.getMaxAirSupply());
        // Heals 2 health on ticks that are a multiple of the interval, unless the body has the
        // NO_HEAL status.
        if (healEvery != Integer.MAX_VALUE && p.tickCount % healEvery == 0 && !ArtsStatus.has(p, ArtsStatus.Kind.NO_HEAL)) p.heal(2);
    }
    public static void effect(ServerPlayer p, MobEffectEvent.Applicable e) {
        for (ServerPlayer o : SoulConcord.members(p)) {
            RaceData.Character c = raw(o); if (c == null || !selected(o, "immunity")) continue;
            String r = c.race().getPath(); var fx = e.getEffectInstance().getEffect();
            // Blocks poison, wither or hunger when any member who picked "immunity" has one of the
            // listed races for that effect.
            if (fx.equals(MobEffects.POISON) && Set.of("scroom", "metascroom", "sporemother", "naga", "rat_lord").contains(r)
                    || fx.equals(MobEffects.WITHER) && Set.of("metascroom", "seraph").contains(r)
                    || fx.equals(MobEffects.HUNGER) && r.equals("rat_lord")) e.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }
    private ConcordRaces() {}
}
