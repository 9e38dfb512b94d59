package dev.arcana.magic.arts;

import dev.arcana.magic.beginner.BeginnerTargets;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.wizard.WizardArmor;
import dev.arcana.race.Vampires;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Targeting, damage and helper effects shared by Arcana Arts spells. */
public final class ArtsTargets {
    // Friend and foe checks reuse Saint's targeting rules.
    public static boolean enemy(ServerPlayer p, LivingEntity e) {
        return e != null && SaintTargets.enemy(p, e);
    }
    public static boolean ally(ServerPlayer p, Entity e) {
        return e instanceof LivingEntity l && l.isAlive()
                && !l.isSpectator() && l.level() == p.level()
                && (l == p || SaintTargets.ally(p, l));
    }

    /** Damages an enemy not sheltered by a protection shield, scaled by the
     *  caster's arcane damage; returns whether the hit landed. */
    public static boolean hit(ServerPlayer p, String spell, LivingEntity e, Vec3 from,
                               float amount, ResourceKey<DamageType> type) {
        // Non-enemies, non-positive amounts and shielded targets are rejected before the hurt
        // cooldown is touched.
        if (!enemy(p, e) || amount <= 0 || ProtectionShields.shelters(e, from, p)) {
            return false;
        }
        // Clear the hurt cooldown so several spell hits in one tick all land.
        e.invulnerableTime = 0;
        // Damage is the base amount times the caster's arcane damage multiplier; for example 6 ×
        // 1.5 deals 9.
        var hurt = Vampires.during(spell, () -> e.hurt(
                ArtsDamage.of(p, type), amount * WizardArmor.arcaneDamage(p, spell)));
        if (hurt) {
            // Only hits that land count toward mastery.
            SpellMastery.combat(p, spell);
        }
        return hurt;
    }

    public static List<LivingEntity> enemies(ServerPlayer p, Vec3 c, double r, int limit) {
        return SaintTargets.enemies(p, c, r, limit);
    }
    // Allies within range of a point, nearest first.
    public static List<LivingEntity> allies(ServerPlayer p, Vec3 c, double r, boolean includeSelf, int limit) {
        var box = new AABB(c, c).inflate(r);
        // The box is only a coarse filter; the squared-distance test keeps the search spherical.
        // Entities are sorted before the limit so the nearest ones are kept.
        return p.level().getEntitiesOfClass(LivingEntity.class, box, e ->
                (includeSelf || e != p) && ally(p, e) && e.distanceToSqr(c) <= r * r).stream()
                .sorted(Comparator.comparingDouble(e -> e.distanceToSqr(c))).limit(limit).toList();
    }

    /** Living entity under the caster's crosshair. */
    @Nullable public static LivingEntity aimed(ServerPlayer p, double range) {
        return BeginnerTargets.living(p, range);
    }

    /** The aimed, visible ally, otherwise the caster.  Sneaking or a self
     *  combo always picks the caster. */
    public static LivingEntity allyOrSelf(ServerPlayer p, double range) {
        // Sneaking or a self combo skips aiming entirely.
        if (p.isShiftKeyDown() || ComboContext.self(p)) {
            return p;
        }
        LivingEntity aimed = aimed(p, range);
        if (aimed != null && ally(p, aimed) && p.hasLineOfSight(aimed)) {
            return aimed;
        }
        return p;
    }

    /** The aimed, visible enemy; refuses the cast otherwise. */
    public static LivingEntity aimedEnemy(ServerPlayer p, double range) {
        LivingEntity aimed = aimed(p, range);
        if (aimed == null || !enemy(p, aimed) || !p.hasLineOfSight(aimed)) {
            throw Refusal.of("arcana.arts.refusal.aim_enemy",
                    ArcanaText.num((int) range));
        }
        return aimed;
    }

    public static Vec3 aimedSurface(ServerPlayer p, double range) {
        BlockHitResult hit = BeginnerTargets.block(p, range);
        if (hit.getType() != HitResult.Type.BLOCK) {
            throw Refusal.of("arcana.arts.refusal.aim_surface", ArcanaText.num((int) range));
        }
        // Pushed 0.08 blocks out along the hit face's normal so the point sits just outside the
        // block, not on its surface.
        return hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(0.08));
    }

    public static Vec3 aimedPoint(ServerPlayer p, double range) {
        BlockHitResult hit = BeginnerTargets.block(p, range);
        // On a miss, falls back to the point exactly range blocks along the look direction from
        // the eyes, so this never refuses.
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation()
                : p.getEyePosition().add(p.getLookAngle().scale(range));
    }

    /** Whether the entity is a boss or part of one. */
    public static boolean boss(Entity e) {
        // Dragon body parts count as well as the dragon itself.
        return e instanceof EnderDragon || e instanceof EnderDragonPart
                || e instanceof WitherBoss || e instanceof Warden
                || e instanceof ElderGuardian
                || e.getType().is(TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("c", "bosses")));
    }

    /** Heals a living entity, ignoring non-positive amounts. */
    public static void heal(LivingEntity e, float amount) {
        if (amount > 0 && e.isAlive()) {
            e.heal(amount);
        }
    }

    /** Heals scaled by the caster's spell output. */
    public static void heal(ServerPlayer caster, String spell, LivingEntity target, float base) {
        // Non-positive scaled results are still ignored by the overload above.
        heal(target, base * (float) SpellOutput.factor(caster, spell));
    }

    public static void cleanse(LivingEntity e) {
        // Iterates over a copy because removing effects changes the live effect collection.
        for (var instance : List.copyOf(e.getActiveEffects())) {
            if (instance.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                e.removeEffect(instance.getEffect());
            }
        }
        // Freezing and fire are cleared as well.
        e.setTicksFrozen(0);
        e.clearFire();
    }

    public static void shield(LivingEntity e, float amount, float ceiling) {
        ArtsStatus.shield(e, amount, ceiling);
    }

    public static void effect(LivingEntity e, MobEffectInstance instance) {
        e.addEffect(instance);
    }

    public static boolean safeBlock(ServerPlayer p, BlockPos pos) {
        return SaintTargets.safeBlock(p, pos);
    }

    // Played to every nearby player, the caster included.
    public static void sound(ServerPlayer p, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // A null player argument makes the sound play for the caster too.
        p.serverLevel().playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    // Variant for effects that have a level but no casting player.
    public static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    private ArtsTargets() {}
}
