/*
 * Runs a held elemental beam per caster. `release` records the caster in `ACTIVE`, slows them and
 * starts a task of up to 600 ticks. Each tick the task eases the aim toward the look direction and
 * traces from a hand offset. A named barrier, then a beam clash, then a defensive ward may cut the
 * beam short before damage. Every 5 ticks it spends mana, and it applies damage plus a debuff that
 * strengthens with contact time on one target. A ward that sends the beam back is followed by
 * `redirect` for up to four segments. Styles 1202 to 1204 select flame, frost and storm; any other
 * style is void.
 */
package dev.arcana.magic.arts.newspells;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.butterfly.ButterflyAegis;
import dev.arcana.magic.clash.SpellClash;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.SpellRays;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.text.Refusal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/* Held elemental beams (flame, frost, storm, void) that can be deflected and
 * redirected by defenses, and that apply an element-specific debuff on contact. */
public final class ElementalChannels {
    /**
     * Id of the transient speed modifier; reusing it lets the end handler remove it and stops
     * casts from stacking it.
     */
    private static final ResourceLocation SLOW =
            ResourceLocation.parse("arcana:elemental_channel");
    /**
     * Holds one entry per caster while a channel runs; `check` refuses a second one, and the end
     * handler removes the entry.
     */
    private static final Map<UUID, String> ACTIVE = new HashMap<>();

    /** @return the spell id for the given element style. */
    public static String spell(int style) {
        return NewSpells.id(switch (style) {
            case 1202 -> "cinder_torrent";
            case 1203 -> "rime_ray";
            case 1204 -> "storm_thread";
            default -> "gloom_ray";
        });
    }

    public static void check(ServerPlayer p, ArtsCast c) {
        if (ACTIVE.containsKey(p.getUUID())) throw Refusal.of("arcana.elemental_channel.busy");
    }

    /**
     * For example, mastery 10 at tier 1 gives 24 + 12 + 6 = 42 blocks.
     */
    public static double reach(int mastery, int tier) { return 24 + mastery * 1.2 + tier * 6; }

    /** Beam origin: slightly below the eyes, offset to the right and forward. */
    public static Vec3 hand(ServerPlayer p, Vec3 direction) {
        Vec3 side = new Vec3(-direction.z, 0, direction.x).normalize();
        return p.getEyePosition().add(0, -.35, 0).add(side.scale(.28))
                .add(direction.scale(.35));
    }

    public static void release(ServerPlayer p, ArtsCast cast) {
        // The caster is recorded before the task starts, so a recast is refused at once.
        check(p, cast); ACTIVE.put(p.getUUID(), cast.spell);
        // Held in an array so the tick lambda can keep the smoothed aim between ticks.
        Vec3[] aim = { p.getLookAngle() };
        int style = cast.art.style();
        var beam = NewSpells.visual(p, cast, 10, hand(p, aim[0]), .16 + cast.tier * .05, 650).live();
        var speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
        // `ADD_MULTIPLIED_TOTAL` at -0.35 leaves the caster at 65% movement speed while
        // channeling.
        if (speed != null) speed.addOrUpdateTransientModifier(new AttributeModifier(
                SLOW, -.35, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        // Accumulated contact ticks on the current target; reset when the beam leaves it.
        Map<UUID, Integer> contacts = new HashMap<>();
        ArtsTasks.start(p, cast.spell, 600, (task, pl, age) -> {
            // The first 10 ticks are a grace period before a released hold ends the channel.
            if (age >= 10 && !MagicServer.INSTANCE.holding(pl, cast.spell)) return false;
            // Mana is spent every 5 ticks; at tier 1 with factor 1 that is 8 / 4 = 2 per charge,
            // and a failed spend ends the task.
            if (age % 5 == 0 && !ManaPool.spend(pl,
                    (6 + cast.tier * 2) / 4.0 * SpellOutput.factor(pl, cast.spell))) return false;
            // The aim moves only part of the way toward the look direction each tick, so fast
            // turns sweep rather than snap.
            Vec3 wanted = pl.getLookAngle(); aim[0] = aim[0].lerp(wanted, cast.scale(.16, .5)).normalize();
            Vec3 from = hand(pl, aim[0]);
            Vec3 to = from.add(aim[0].scale(reach(cast.mastery, cast.tier)));
            var hit = SpellRays.traceTargets(pl, from, to, .18 + cast.tier * .05,
                    e -> NewSpellTargets.enemy(pl, e), true);
            Vec3 impact = hit.at();
            var named = ButterflyAegis.travel(pl, from, impact, .18);
            // Order of precedence: named barrier, then beam clash, then (only every 5 ticks) ward
            // or damage.
            if (named != null) impact = named; else {
                var clash = SpellClash.beam(pl, cast.spell, from, impact, .4 + cast.tier * .1, damage(cast));
                if (clash != null) impact = clash; else if (age % 5 == 0) {
                    var ward = SpellRays.defend(pl, hit.target(), aim[0], impact, damage(cast),
                            AuraAttack.beam(cast.spell));
                    if (ward == null && hit.target() != null) {
                        // Adds 5 per pulse, so the value counts contact ticks: 60 after twelve
                        // pulses on the same target.
                        int duration = contacts.merge(hit.target().getUUID(), 5, Integer::sum);
                        float base = damage(cast);
                        if (NewSpellTargets.hit(pl, cast.spell, hit.target(), from, base, switch (style) {
                            case 1202 -> ArtsDamage.FLAME; case 1203 -> ArtsDamage.FROST;
                            case 1204 -> ArtsDamage.STORM; default -> ArtsDamage.VOID; })) {
                            debuff(pl, cast, hit.target(), duration);
                            NewSpells.visual(pl, cast, 30, impact, .4, 12).vector(aim[0]).send();
                        }
                    } else if (ward != null && ward.outgoing() != null)
                        redirect(cast, ward, impact, reach(cast.mastery, cast.tier) - from.distanceTo(impact));
                    // Keeps only the current target's count; a miss or a target change resets
                    // contact to zero.
                    contacts.entrySet().removeIf(e -> hit.target() == null || !e.getKey().equals(hit.target().getUUID()));
                }
            }
            if (age % 2 == 0) ArtsVisuals.update(NewSpells.visual(pl, cast, 10, from,
                    .16 + cast.tier * .05, 12).id(beam.id()).seed(cast.seed()).phase(1)
                    .vector(impact.subtract(from)).build(), pl.serverLevel());
            if (age % 24 == 0) ArtsTargets.sound(pl, from, switch (style) {
                case 1202 -> SoundEvents.BLAZE_SHOOT; case 1203 -> SoundEvents.GLASS_BREAK;
                case 1204 -> SoundEvents.LIGHTNING_BOLT_IMPACT;
                // Style 1205 plays at pitch 0.65, every other style at 1.4.
                default -> SoundEvents.SCULK_CATALYST_BLOOM; }, .25f, style == 1205 ? .65f : 1.4f);
            return true;
        }, (task, pl, reason) -> {
            ACTIVE.remove(task.owner);
            if (pl != null && pl.getAttribute(Attributes.MOVEMENT_SPEED) != null)
                pl.getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(SLOW);
            ArtsVisuals.finish(beam.id(), 12);
        });
    }

    private static float damage(ArtsCast cast) {
        // Flame ranges from 2 to 3.5, other elements from 1.5 to 2.5, plus 0.65 per tier.
        return (float) cast.scale(cast.art.style() == 1202 ? 2 : 1.5,
                cast.art.style() == 1202 ? 3.5 : 2.5) + cast.tier * .65f;
    }

    private static void redirect(ArtsCast cast, SpellRays.Defense block, Vec3 origin, double budget) {
        var owner = block.owner();
        var aim = block.outgoing().normalize(); double power = block.amplify();
        // Each segment starts 0.08 past the previous end, which is charged to the budget, so the
        // trace does not start on the surface it left.
        for (int i = 1; i <= 4 && budget > .1; i++) {
            Vec3 from = origin.add(aim.scale(.08)); budget -= .08;
            // A fixed copy of `owner`, because the lambda cannot capture the reassigned variable.
            var owned = owner;
            var hit = SpellRays.traceTargets(owner, from, from.add(aim.scale(budget)), .18 + cast.tier * .05,
                    e -> NewSpellTargets.enemy(owned, e), true);
            origin = hit.at();
            var named = ButterflyAegis.travel(owner, from, origin, .18);
            if (named != null) origin = named;
            var clash = named == null ? SpellClash.beam(owner, cast.spell, from, origin, .4 + cast.tier * .1, damage(cast)) : null;
            if (clash != null) origin = clash;
            NewSpells.visual(owner, cast, 10, from, .16 + cast.tier * .05, 8)
                    .vector(origin.subtract(from)).send();
            // A named barrier or clash absorbs the redirected beam and ends it.
            if (named != null || clash != null) return;
            budget -= from.distanceTo(origin);
            var next = SpellRays.defend(owner, hit.target(), aim, origin, damage(cast),
                    AuraAttack.beam(cast.spell));
            if (next == null) {
                if (hit.target() != null && NewSpellTargets.hit(owner, cast.spell, hit.target(),
                        from, damage(cast) * (float) power, switch (cast.art.style()) {
                    case 1202 -> ArtsDamage.FLAME; case 1203 -> ArtsDamage.FROST;
                    case 1204 -> ArtsDamage.STORM; default -> ArtsDamage.VOID; }))
                    debuff(owner, cast, hit.target(), 5);
                return;
            }
            if (next.outgoing() == null) return;
            owner = next.owner(); aim = next.outgoing().normalize();
            power = Math.min(4, power * next.amplify());
        }
    }

    private static void debuff(ServerPlayer owner, ArtsCast cast, LivingEntity target, int duration) {
        switch (cast.art.style()) {
            // Burn time is 1 + duration / 20 + tier seconds, capped at 6: 40 ticks of contact at
            // tier 1 gives 4.
            case 1202 -> target.igniteForSeconds(Math.min(6, 1 + duration / 20 + cast.tier));
            case 1203 -> {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        30 + cast.tier * 10, Math.min(2, duration / 30)));
                target.setTicksFrozen(Math.min(180, target.getTicksFrozen() + 12));
                // From tier 1, every 60 ticks of contact roots a non-boss target.
                if (cast.tier >= 1 && duration % 60 == 0 && !ArtsTargets.boss(target))
                    ArtsStatus.apply(target, ArtsStatus.Kind.ROOT, cast.spell,
                            owner.getUUID(), 10 + cast.tier * 5, 0);
            }
            // Stuns on every 30th contact tick, unless the target is a boss.
            case 1204 -> { if (duration % 30 == 0 && !ArtsTargets.boss(target))
                ArtsStatus.apply(target, ArtsStatus.Kind.STUN, cast.spell,
                        owner.getUUID(), 3 + cast.tier, 0); }
            default -> ArtsStatus.apply(target, ArtsStatus.Kind.FRAIL, cast.spell,
                    owner.getUUID(), 30 + cast.tier * 20, cast.scale(.1, .2) + cast.tier * .05);
        }
    }

    public static Map<String, Object> debug(ServerPlayer p) {
        // Empty string when the player has no running channel.
        return Map.of("active", ACTIVE.getOrDefault(p.getUUID(), ""));
    }

    private ElementalChannels() {}
}
