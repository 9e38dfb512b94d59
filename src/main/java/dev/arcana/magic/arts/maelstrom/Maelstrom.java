/*
 * Runs a channeled area spell whose element comes from the player's chosen variant. release
 * replaces any running channel and slows the caster. It also shows a halo and plays opening
 * sounds, then starts a per-tick task. Each tick the task charges upkeep, pulls enemies for void,
 * pulses damage and loops sound. The task stops early if the spell is no longer held after
 * MIN_TICKS or if mana runs out. Its end handler removes the slow and fades the halo; at tier 2 or
 * higher after a voluntary release it also fires a stronger final burst.
 */
package dev.arcana.magic.arts.maelstrom;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellVariants;
import dev.arcana.text.ArcanaText;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** Channeled elemental maelstrom; the chosen spell variant picks the element. */
public final class Maelstrom {
    public static final String SPELL = "arcana:maelstrom";
    public static final String FEATURE = "Maelstrom";
    /**
     * STYLE is the visual style passed to ArtsVisuals. STORM, HIT and BURST are base part indices,
     * each offset by the element ordinal, so a FROST hit uses part 21. STORM also doubles as the
     * pulse period in ticks.
     */
    public static final int STYLE = 115, STORM = 10, HIT = 20, BURST = 30;
    /**
     * MIN_TICKS is the earliest age at which letting go ends the channel. MAX_TICKS is the task
     * length handed to ArtsTasks and the base of the halo duration. FADE is the fade length passed
     * when the halo finishes.
     */
    public static final int MIN_TICKS = 20, MAX_TICKS = 1200, FADE = 14;
    /**
     * A fixed id lets the end handler remove exactly this speed modifier, and lets a recast update
     * it instead of stacking a second one.
     */
    private static final ResourceLocation SLOW = ResourceLocation.fromNamespaceAndPath("arcana", "maelstrom_channel");
    /**
     * Each element carries the damage type handed to ArtsTargets.hit. The declaration order
     * matters because ordinals pick the visual parts.
     */
    public enum Element { FIRE(ArtsDamage.FLAME), FROST(ArtsDamage.FROST), STORM(ArtsDamage.STORM), VOID(ArtsDamage.VOID);final ResourceKey<DamageType> damage;Element(ResourceKey<DamageType> damage) { this.damage = damage; } }
    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0, Maelstrom::release);
    private Maelstrom() { }

    /**
     * Tiers 1 and 2 use fixed radii. Tier 0 grows with mastery clamped to 0..10, so mastery 5
     * gives 8.0 and mastery 10 or more caps at 9.0.
     */
    public static double radius(int mastery, int tier) { return tier >= 2 ? 14 : tier == 1 ? 11 : 7 + .2 * Math.clamp(mastery, 0, 10); }
    /**
     * Same shape as radius: at tier 0, mastery 5 gives 5.0 damage per pulse, capped at 6.0.
     */
    public static float damage(int mastery, int tier) { return tier >= 2 ? 9 : tier == 1 ? 7 : 4 + .2F * Math.clamp(mastery, 0, 10); }
    /**
     * Mana charged once per 20 ticks of channeling.
     */
    public static double upkeep(int tier) { return tier >= 2 ? 10 : tier == 1 ? 8 : 6; }

    /** Current chosen element; defaults to fire. */
    public static Element element(ServerPlayer p) {
        // Falls back to FIRE when the spell is missing from the catalog, no variant is chosen, or
        // the variant id is not one of the three named cases.
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(SPELL);
        MagicCatalog.Variant variant = spell == null ? null : SpellVariants.chosen(MagicServer.INSTANCE.profile(p), spell);
        return variant == null ? Element.FIRE : switch (variant.id()) { case "frost" -> Element.FROST; case "storm" -> Element.STORM; case "void" -> Element.VOID; default -> Element.FIRE; };
    }

    private static void release(ServerPlayer p, ArtsCast cast) {
        // Clears any earlier channel of this spell, so one player never runs two maelstroms at
        // once.
        ArtsTasks.cancel(p.getUUID(), SPELL);
        var level = p.serverLevel();
        Element e = element(p);
        double radius = radius(cast.mastery, cast.tier), upkeep = upkeep(cast.tier);
        float hit = damage(cast.mastery, cast.tier);
        // The halo lives until the channel ends.
        ArtsVisuals.Effect halo = ArtsVisuals.make(level, STYLE)
            .part(STORM + e.ordinal()).owner(p).target(p).at(p.position()).radius(radius)
            .power(cast.mastery, cast.tier).duration(MAX_TICKS + 40).live();
        // ADD_MULTIPLIED_TOTAL at -0.33 scales final movement speed to 67 percent; a transient
        // modifier is not saved with the player.
        AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.addOrUpdateTransientModifier(new AttributeModifier(SLOW, -.33, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        start(level, p.position(), e);
        // A one-element array lets the tick lambda record a voluntary release for the end handler,
        // because captured locals must be effectively final.
        boolean[] released = { false };
        ArtsTasks.start(p, SPELL, MAX_TICKS, (task, caster, age) -> {
            // Before age 20, releasing the key is ignored, so the channel lasts at least that long
            // unless upkeep fails.
            if (age >= MIN_TICKS && !MagicServer.INSTANCE.holding(caster, SPELL)) { released[0] = true; return false; }
            // Upkeep is charged at ages 19, 39, 59 and so on, so the first second is free. An
            // unpaid stop leaves released false, so no burst follows.
            if (age % 20 == 19 && !ManaPool.spend(caster, upkeep)) { caster.displayClientMessage(ArcanaText.tr("arcana.maelstrom.unpaid"), true); return false; }
            // Void pulls every tick, unlike the pulse, which fires only every 10 ticks.
            if (e == Element.VOID) drag(caster, radius);
            // A pulse every STORM (10) ticks, starting at age 0.
            if (age % STORM == 0) pulse(caster, cast, e, radius, hit, 1);
            // The loop sound fires every 24 ticks from age 0, so it overlaps the opening sounds on
            // the first tick.
            if (age % 24 == 0) loop(caster.serverLevel(), caster.position(), e);
            return true;
        }, (task, caster, why) -> {
            // The end handler can run without a caster, so each use of the caster is null-guarded.
            if (caster != null) { var a = caster.getAttribute(Attributes.MOVEMENT_SPEED); if (a != null) a.removeModifier(SLOW); }
            ArtsVisuals.finish(halo.id(), FADE);
            if (cast.tier >= 2 && released[0] && caster != null && caster.isAlive()) {
                ArtsVisuals.make(caster.serverLevel(), STYLE).part(BURST + e.ordinal()).owner(caster).at(caster.position())
                    .radius(radius).power(cast.mastery, cast.tier).duration(24).send();
                // The burst reaches 1.15 times the radius at double damage; at tier 2 that is 16.1
                // blocks and 18 damage. Void's negative knock pulls inward, and every other
                // element pushes out.
                pulse(caster, cast, e, radius * 1.15, hit * 2, e == Element.VOID ? -1.4 : 1.4);
                sound(caster.serverLevel(), caster.position(), SoundEvents.GENERIC_EXPLODE.value(), 1.6F, e == Element.VOID ? .5F : .8F);
            }
            if (caster != null) sound(caster.serverLevel(), caster.position(), SoundEvents.BREEZE_DEFLECT, .8F, .6F);
        });
    }

    /**
     * Effects, knockback and visuals apply only to targets for which ArtsTargets.hit returns true.
     * Each successful hit increments the count, and one impact sound plays per pulse if anything
     * was hit.
     */
    private static void pulse(ServerPlayer p, ArtsCast cast, Element e, double radius, float damage, double knock) {
        var level = p.serverLevel();
        Vec3 center = p.position().add(0, 1, 0);
        int recipients = 0;
        for (LivingEntity t : ArtsTargets.enemies(p, p.position(), radius, 48)) {
            if (!ArtsTargets.hit(p, SPELL, t, center, damage, e.damage)) continue;
            switch (e) {
                case FIRE -> t.igniteForSeconds(4);
                case FROST -> {
                    t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1));
                    // Adds 40 frozen ticks per pulse, capped at 60 past the freeze threshold, so
                    // the target stays frozen without growing without bound.
                    t.setTicksFrozen(Math.min(t.getTicksRequiredToFreeze() + 60, t.getTicksFrozen() + 40));
                }
                case STORM -> t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, 0));
                default -> { }
            }
            // Bosses take the damage and status effects but are never knocked.
            if (knock != 0 && !ArtsTargets.boss(t)) {
                Vec3 away = t.position().subtract(p.position()).multiply(1, 0, 1);
                // A target exactly over the caster would normalize a zero vector, so it is pushed
                // along +x instead.
                away = away.lengthSqr() < .0001 ? new Vec3(1, 0, 0) : away.normalize();
                // Horizontal knock plus a fixed 0.35 lift; hurtMarked makes the server send the
                // new velocity to clients.
                t.setDeltaMovement(t.getDeltaMovement().add(away.scale(knock)).add(0, .35, 0));
                t.hurtMarked = true;
            }
            // Only the first 12 hits get a hit visual, which bounds the packets sent per pulse.
            if (recipients++ < 12) ArtsVisuals.make(level, STYLE).part(HIT + e.ordinal()).owner(p).target(t)
                .at(center).power(cast.mastery, cast.tier).duration(12).send();
        }
        if (recipients > 0) switch (e) {
            case FIRE -> sound(level, center, SoundEvents.FIRECHARGE_USE, .7F, 1.2F);
            case FROST -> sound(level, center, SoundEvents.GLASS_BREAK, .6F, 1.5F);
            case STORM -> sound(level, center, SoundEvents.LIGHTNING_BOLT_IMPACT, .7F, 1.6F);
            case VOID -> sound(level, center, SoundEvents.ENDERMAN_TELEPORT, .5F, .5F);
        }
    }

    private static void drag(ServerPlayer p, double radius) {
        // Reaches 1.3 times the pulse radius, so enemies are drawn in from beyond damage range.
        for (LivingEntity t : ArtsTargets.enemies(p, p.position(), radius * 1.3, 48)) {
            if (ArtsTargets.boss(t)) continue;
            Vec3 toward = p.position().subtract(t.position());
            // Enemies within 1.5 blocks are left alone, which also keeps the division away from a
            // near-zero distance.
            double d = toward.length(); if (d < 1.5) continue;
            // Damps current velocity by 10 percent and adds a pull of 0.075 toward the caster, the
            // same strength at any distance: at d = 10, toward/10 is a unit vector.
            t.setDeltaMovement(t.getDeltaMovement().scale(.9).add(toward.scale(.075 / d)));
            t.hurtMarked = true;
        }
    }

    private static void start(ServerLevel level, Vec3 at, Element e) {
        switch (e) {
            case FIRE -> { sound(level, at, SoundEvents.BLAZE_SHOOT, 1, .7F); sound(level, at, SoundEvents.FIRE_AMBIENT, 1.2F, .8F); }
            case FROST -> { sound(level, at, SoundEvents.POWDER_SNOW_PLACE, 1.2F, .6F); sound(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 1, 1.6F); }
            case STORM -> { sound(level, at, SoundEvents.LIGHTNING_BOLT_THUNDER, .6F, 1.4F); sound(level, at, SoundEvents.BREEZE_IDLE_AIR, 1.2F, .8F); }
            case VOID -> { sound(level, at, SoundEvents.PORTAL_TRIGGER, .5F, 1.4F); sound(level, at, SoundEvents.WARDEN_SONIC_CHARGE, .6F, 1.6F); }
        }
    }
    private static void loop(ServerLevel level, Vec3 at, Element e) { switch (e) {
        case FIRE -> sound(level, at, SoundEvents.FIRE_AMBIENT, 1, .7F);
        case FROST -> sound(level, at, SoundEvents.SNOW_STEP, 1, .5F);
        case STORM -> sound(level, at, SoundEvents.BREEZE_IDLE_AIR, 1, 1.1F);
        case VOID -> sound(level, at, SoundEvents.AMBIENT_BASALT_DELTAS_MOOD.value(), .6F, 1.5F);
    }}
    /**
     * A null player means the sound is sent to everyone nearby, the caster included.
     */
    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }
    /**
     * A LinkedHashMap keeps the keys in insertion order for display.
     */
    public static Map<String, Object> debug(ServerPlayer p) { var out = new LinkedHashMap<String, Object>(); out.put("active", ArtsTasks.running(p.getUUID(), SPELL)); out.put("element", element(p).name()); out.put("holding", MagicServer.INSTANCE.holding(p, SPELL)); return out; }
}
