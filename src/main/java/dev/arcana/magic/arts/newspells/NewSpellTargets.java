/*
 * Decides whether a caster's spell may harm an entity, and deals spell damage to entities that
 * pass. enemies gathers and ranks such targets around a point, and hit checks enemy and shields
 * before dealing damage scaled by arcane armour.
 */
package dev.arcana.magic.arts.newspells;

import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsProxies;
import dev.arcana.magic.eyes.NewEyePowers;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.wizard.WizardArmor;
import dev.arcana.race.Vampires;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NewSpellTargets {
    public static boolean enemy(ServerPlayer p, LivingEntity e) {
        if (e == null || e == p || !e.isAlive() || e.isRemoved() || e.isSpectator()
                || e.isInvulnerable() || e.level() != p.level() || SoulConcord.co(e)) return false;
        // While the caster acts through a proxy body or the target is a hypnotized enemy,
        // SaintTargets alone decides.
        if (ArtsProxies.body(p) != null || NewEyePowers.hypnotizedEnemy(p, e) != null)
            return SaintTargets.enemy(p, e);
        if (SaintTargets.ally(p, e)) return false;
        UUID keeper = SaintTargets.owner(e);
        // The player in question is the target itself or, for an owned entity, its owner if that
        // owner is online; harming them requires PvP, a player who is not in creative or spectator
        // mode, and canHarmPlayer.
        Player player = e instanceof Player pp ? pp : keeper == null ? null : p.server.getPlayerList().getPlayer(keeper);
        if (player != null) return !player.isCreative() && !player.isSpectator()
                && p.server.isPvpAllowed() && p.canHarmPlayer(player);
        // An owner who is offline still shields the entity when PvP is off; with PvP on, the
        // entity falls through to the mob test.
        if (keeper != null && !p.server.isPvpAllowed()) return false;
        // Any remaining mob is an enemy; other living entities are left to SaintTargets.
        return e instanceof Mob || SaintTargets.enemy(p, e);
    }

    public static List<LivingEntity> enemies(ServerPlayer p, Vec3 at, double range, int limit) {
        return p.level().getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(range),
                e -> enemy(p, e) && e.getBoundingBox().distanceToSqr(at) <= range * range).stream()
                .sorted(Comparator.comparingDouble(e -> e.distanceToSqr(at)))
                .limit(limit).toList();
    }

    public static boolean hit(ServerPlayer p, String spell, LivingEntity e, Vec3 origin, float amount,
            ResourceKey<DamageType> type) {
        if (!enemy(p, e) || amount <= 0 || ProtectionShields.shelters(e, origin, p)) return false;
        // Clearing the hurt cooldown lets spell hits in quick succession all land.
        e.invulnerableTime = 0;
        boolean hurt = Vampires.during(spell, () -> e.hurt(ArtsDamage.of(p, type),
                amount * WizardArmor.arcaneDamage(p, spell)));
        // Mastery is credited only when the damage actually went through.
        if (hurt) SpellMastery.combat(p, spell);
        return hurt;
    }

    private NewSpellTargets() {}
}
