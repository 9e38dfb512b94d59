package dev.arcana.magic.spirit;

import dev.arcana.magic.butterfly.ButterflyAegis;
import dev.arcana.magic.mobspells.MobSpellcasting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Hollow Wraith's beam attack: a charge orb held at the jaw, a beam traced up to {@link #RANGE},
 * and a small burst where it lands. Butterflies, clashing spells, protection domes, barriers and
 * deflecting or absorbing auras can each stop or turn the beam on its way.
 *
 * <p>The outcome of the last fired beam is recorded in {@code LAST}.
 */
public final class WraithCero {
    /** The /arts style carrying charge(0) / beam(1) / impact(2). */
    public static final int STYLE = 668;
    public static final int CHARGE = 0, BEAM = 1, IMPACT = 2;
    /** How far the beam carries. */
    public static final double RANGE = 40.0D;
    /** Beam radius for the entity ray. */
    public static final double WIDTH = 0.5D;
    /** Radius of the burst where the beam lands. */
    public static final double BURST_RADIUS = 2.6D;
    /** Damage of the beam itself and of its burst. */
    public static final float DAMAGE = 16.0F;
    public static final float BURST = 6.0F;
    public static final String SPELL = "arcana:wraith_cero";
    public static final int BEAM_TICKS = 8, BEAM_FADE = 10;

    private WraithCero() {}

    /** Outcome of the last fired beam, for inspection. */
    static final java.util.Map<String, Object> LAST = new java.util.LinkedHashMap<>();

    /**
     * Rewrites every key on each call, so a reading never mixes two beams; coordinates are rounded
     * to one decimal, e.g. 12.345 becomes 12.3.
     */
    private static void outcome(String how, LivingEntity on, Vec3 from, Vec3 at) {
        LAST.clear();
        LAST.put("outcome", how);
        // An empty string, not null, marks a beam that met no creature.
        LAST.put("target", on == null ? "" : dev.arcana.text.ArcanaText.english(on.getName()));
        LAST.put("from", java.util.List.of(Math.round(from.x * 10) / 10.0, Math.round(from.y * 10) / 10.0,
                Math.round(from.z * 10) / 10.0));
        LAST.put("at", java.util.List.of(Math.round(at.x * 10) / 10.0, Math.round(at.y * 10) / 10.0,
                Math.round(at.z * 10) / 10.0));
    }

    /** Where the beam leaves the jaw. */
    static Vec3 mouth(HollowWraith w) {
        // Uses the head yaw, not the body yaw, so the beam leaves along where the head points even
        // while the body is still turning.
        Vec3 look = Vec3.directionFromRotation(w.getXRot(), w.getYHeadRot());
        // Moves 0.45 forward along the look and 0.55 down from the eyes to sit at the jaw; the orb
        // and the beam both start from here.
        return w.getEyePosition().add(look.scale(0.45)).add(0.0D, -0.55D, 0.0D);
    }

    /** Begin charging at the jaw; returns the orb's handle for {@link #release}. */
    static java.util.UUID charge(HollowWraith w) {
        ServerLevel level = (ServerLevel) w.level();
        return dev.arcana.magic.arts.ArtsVisuals.make(level, STYLE).part(CHARGE).owner(w).at(mouth(w))
                .radius(0.9D).duration(70).seed(w.getRandom().nextInt()).live().id();
    }

    /** Release a charge — fade the orb. {@code fired} plays it out; else it unwinds. */
    static void release(java.util.UUID charge, boolean fired) {
        // A fired charge fades in 3 ticks; one that unwinds without firing fades over 12. A null
        // handle is ignored.
        if (charge != null) dev.arcana.magic.arts.ArtsVisuals.finish(charge, fired ? 3 : 12);
    }

    /**
     * Loose the beam: travel, meet whatever stands in it, become a reishi burst where it
     * lands.
     */
    static void fire(HollowWraith w, Vec3 from, Vec3 toward) {
        // A near-zero aim vector cannot be normalized into a direction, so the beam is not fired
        // at all.
        if (toward.lengthSqr() < 1.0E-6D) return;
        ServerLevel level = (ServerLevel) w.level();
        Vec3 direction = toward.normalize();
        dev.arcana.magic.arts.ArtsTargets.sound(level, from, net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM, 3.0F,
                1.25F);
        dev.arcana.magic.arts.ArtsTargets.sound(level, from, net.minecraft.sounds.SoundEvents.GHAST_SHOOT, 2.0F, 0.5F);

        // The trace already applies domes and barriers; the checks below only shorten the beam
        // before contact.at() and can never lengthen it.
        Contact contact = trace(level, w, from, from.add(direction.scale(RANGE)));
        // Butterflies in the beam's path stop it where they meet it.
        Vec3 transmuted = ButterflyAegis.travel(w, from, contact.at(), WIDTH);
        // Butterflies come before clashes and auras, so a beam they stop never reaches a spell or
        // a defender.
        if (transmuted != null) {
            beam(level, w, from, transmuted);
            outcome("butterflies", null, from, transmuted);
            return;
        }
        // A spell crossing the beam can clash with it and end it there.
        Vec3 clashed = dev.arcana.magic.clash.SpellClash.beam(w, SPELL, from, contact.at(), WIDTH, DAMAGE);
        if (clashed != null) { beam(level, w, from, clashed); outcome("clashed", null, from, clashed); return; }
        // The beam reaches its mark. An absorbing aura swallows it; a deflecting one turns it
        // into a new ray going the other way. Otherwise it strikes where it ended.
        beam(level, w, from, contact.at());
        // Absorbing is tried before deflecting; when both auras are present, the absorbing one
        // wins.
        if (contact.target() instanceof ServerPlayer defender
                && dev.arcana.magic.absorbingaura.AbsorbingAura.absorbRay(defender, w, direction,
                        contact.at(), DAMAGE,
                        dev.arcana.magic.deflectingaura.AuraAttack.beam(null))) {
            outcome("absorbed", defender, from, contact.at());
            return;
        }
        if (contact.target() instanceof ServerPlayer defender) {
            Vec3 outgoing = dev.arcana.magic.deflectingaura.DeflectingAura.deflectRay(defender, w,
                    direction, contact.at(), DAMAGE,
                    dev.arcana.magic.deflectingaura.AuraAttack.beam(null));
            if (outgoing != null) {
                outcome("deflected", defender, from, contact.at());
                // The deflected ray gets only the range left over, e.g. a hit 15 blocks out leaves
                // 25; it never drops below 1 even at the very edge of range.
                double left = Math.max(1.0D, RANGE - from.distanceTo(contact.at()));
                // The start is nudged 0.08 along the new direction so the ray does not begin
                // inside the defender it turned from.
                Vec3 start = contact.at().add(outgoing.scale(0.08D));
                dev.arcana.magic.deflectingaura.SpellRays.fire(defender, start, start.add(outgoing.scale(left)),
                        WIDTH, DAMAGE,
                        segment -> beam(level, segment.owner(), segment.from(), segment.to()),
                        impact -> {
                            // Adds to the outcome written just above rather than replacing it,
                            // since "deflected" must stay recorded.
                            LAST.put("turnedInto", impact.contact().target() == null
                                    ? (impact.contact().terrain() ? "terrain" : "air")
                                    : dev.arcana.text.ArcanaText.english(impact.contact().target().getName()));
                            // The defender becomes the owner here, so the burst damages and picks
                            // foes as that player.
                            strike(level, w, impact.owner(), impact.from(),
                                    impact.contact().at(), impact.contact().target(),
                                    impact.contact().terrain());
                        });
                return;
            }
        }
        // "spent" means the beam ran its full range with no creature and no block in the way.
        outcome(contact.target() != null ? "struck" : (contact.terrain() ? "terrain" : "spent"), contact.target(), from, contact.at());
        strike(level, w, null, from, contact.at(), contact.target(), contact.terrain());
    }

    private record Contact(Vec3 at, LivingEntity target, boolean terrain) {}

    /**
     * The aim is first limited to loaded ground, so the block clip never reaches into unloaded
     * chunks.
     */
    private static Contact trace(ServerLevel level, HollowWraith w, Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        Vec3 loaded = dev.arcana.magic.fire.FireWorld.loadedAim(level, from, delta.normalize(), delta.length());
        net.minecraft.world.phys.BlockHitResult wall = level.clip(new net.minecraft.world.level.ClipContext(
                from, loaded, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, w));
        Vec3 end = wall.getLocation();
        double nearest = from.distanceToSqr(end);
        LivingEntity target = null;
        // The box is padded 1.5 so creatures whose bounds only lean into the path are still
        // tested.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(from, end).inflate(1.5D),
                e -> e != w && e.isAlive() && MobSpellcasting.enemy(w, e))) {
            // A player who can deflect or absorb the beam is tested slightly thicker.
            double padding = WIDTH + (e instanceof ServerPlayer p
                    && (dev.arcana.magic.deflectingaura.DeflectingAura.canDeflect(p, w)
                            || dev.arcana.magic.absorbingaura.AbsorbingAura.canAbsorb(p, w)) ? 0.12D : 0.0D);
            AABB bounds = e.getBoundingBox().inflate(padding);
            // A source inside a creature's box counts as a hit at distance zero; a plain clip
            // would miss it, because it starts inside the box.
            java.util.Optional<Vec3> hit = bounds.contains(from) ? java.util.Optional.of(from) : bounds.clip(from, end);
            // Only hits strictly nearer than the current end count, so a creature behind a wall,
            // or behind a closer creature, is skipped.
            if (hit.isPresent() && from.distanceToSqr(hit.get()) < nearest) {
                nearest = from.distanceToSqr(hit.get());
                end = hit.get();
                target = e;
            }
        }
        // A protection dome stops the beam at its shell.
        dev.arcana.magic.shield.ProtectionShields.Contact dome =
                dev.arcana.magic.shield.ProtectionShields.clip(level, from, end, w);
        // A dome or barrier hit counts as terrain with no target, so it produces a burst but no
        // direct damage.
        if (dome != null) return new Contact(dome.at(), null, true);
        // Barriers can stop the beam too, judged against its damage.
        dev.arcana.magic.arts.ArtsBarriers.threat(DAMAGE);
        Vec3 barrier = dev.arcana.magic.arts.ArtsBarriers.blocks(level, w, from, end);
        if (barrier != null) return new Contact(barrier, null, true);
        // A creature hit wins over a wall, so terrain is true only when the beam landed on a block
        // with no creature in front.
        return new Contact(end, target, target == null && wall.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK);
    }

    private static void beam(ServerLevel level, LivingEntity owner, Vec3 from, Vec3 to) {
        dev.arcana.magic.arts.ArtsVisuals.make(level, STYLE).part(BEAM).owner(owner).at(from)
                .vector(to.subtract(from)).radius(WIDTH).duration(18).seed(level.random.nextInt())
                .send();
    }

    private static void strike(ServerLevel level, HollowWraith w, ServerPlayer owner, Vec3 from,
            Vec3 at, LivingEntity target, boolean terrain) {
        // Nothing was hit: no burst.
        if (target == null && !terrain) return;
        // When a deflecting player owns the impact, damage, the burst visual and foe choice all go
        // to that player instead of the wraith.
        LivingEntity attacker = owner != null ? owner : w;
        net.minecraft.world.damagesource.DamageSource source = owner != null
                ? owner.damageSources().indirectMagic(owner, owner)
                : w.damageSources().indirectMagic(w, w);
        // A zero-length beam gives a zero direction instead of normalizing a zero vector.
        Vec3 direction = at.subtract(from).lengthSqr() < 1.0E-8D
                ? Vec3.ZERO : at.subtract(from).normalize();
        // The burst is oriented along the beam's direction.
        dev.arcana.magic.arts.ArtsVisuals.make(level, STYLE).part(IMPACT).owner(attacker).at(at)
                .vector(direction).radius(BURST_RADIUS).duration(18).seed(level.random.nextInt())
                .send();
        dev.arcana.magic.arts.ArtsTargets.sound(level, at, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 1.6F, 1.35F);
        dev.arcana.magic.arts.ArtsTargets.sound(level, at, net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM, 1.2F,
                1.8F);
        // The direct hit is checked for shelter from the beam's origin; the burst below checks
        // from the impact point.
        if (target != null && !dev.arcana.magic.shield.ProtectionShields.shelters(target, from, attacker)) {
            target.hurt(source, DAMAGE);
        }
        // The burst splashes every foe in reach other than the one the beam already hit.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(BURST_RADIUS + 1.0D),
                e -> e != target && e.isAlive())) {
            boolean foe = owner != null
                    ? dev.arcana.magic.saint.SaintTargets.enemy(owner, e)
                    : e != w && MobSpellcasting.enemy(w, e);
            Vec3 center = e.getBoundingBox().getCenter();
            if (!foe || center.distanceTo(at) > BURST_RADIUS + e.getBbWidth() / 2.0F) continue;
            if (dev.arcana.magic.shield.ProtectionShields.shelters(e, at, attacker)) continue;
            // Knockback is applied only when the damage actually landed.
            if (!e.hurt(source, BURST)) continue;
            Vec3 out = center.subtract(at);
            out = out.lengthSqr() < 1.0E-4D ? Vec3.ZERO : out.normalize().scale(0.45D);
            // Pushes 0.45 outward horizontally and adds a fixed 0.22 lift; hurtMarked makes the
            // new velocity reach clients.
            e.setDeltaMovement(e.getDeltaMovement().add(out.x, 0.22D, out.z));
            e.hurtMarked = true;
        }
    }
}
