/*
 * Decides which entities Saint spells may help or harm, and deals their damage. owner follows
 * projectile owners back to a controlling id, and ally compares that id with the caster and the
 * caster's party. enemy applies its rules in a fixed order: soul and prison exemptions, then a
 * controlled proxy body, then hypnosis, then basic liveness and level checks, then PvP rules, then
 * hostile mobs. hit and enemies both go through enemy, so damage and area queries follow the same
 * rules. safeBlock and surface check block positions for spells that act on the world.
 */
package dev.arcana.magic.saint;

import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsProxies;
import dev.arcana.magic.arts.newspells.SoulConcord;
import dev.arcana.magic.arts.shadowclone.ShadowClones;
import dev.arcana.magic.beginner.BeginnerTargets;
import dev.arcana.magic.eyes.NewEyePowers;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.sins.Sins;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SaintTargets {
  private SaintTargets() {}

  public static UUID owner(Entity entity) {
    // Recurses through nested projectile owners. Entities that are not projectiles resolve through
    // PartyService.ownerId.
    return entity instanceof Projectile projectile && projectile.getOwner() != null ? owner(projectile.getOwner()) : PartyService.ownerId(entity);
  }

  public static boolean ally(ServerPlayer player, Entity entity) {
    LivingEntity body = ArtsProxies.body(player);
    // While the caster controls a proxy body, only that body counts as an ally.
    if (body != null) return entity == body;
    UUID owner = owner(entity);
    return owner != null && (owner.equals(player.getUUID()) || PartyService.areAllied(player.server, player.getUUID(), owner));
  }

  public static boolean enemy(ServerPlayer player, LivingEntity target) {
    return enemy(player, target, player.level());
  }

  public static boolean enemy(ServerPlayer player, LivingEntity target, Level level) {
    // These two exemptions are checked before everything else, including proxy control and
    // hypnosis.
    if (SoulConcord.co(target)) return false;
    if (PrisonRealms.untouchable(target)) return false;
    LivingEntity body = ArtsProxies.body(player);
    if (body != null) return ArtsProxies.enemy(body, target);
    // null means hypnosis has no say. A non-null answer decides the result but still requires a
    // live, present, vulnerable target in the same level, and it skips the ally check.
    Boolean hypnotized = NewEyePowers.hypnotizedEnemy(player, target);
    if (hypnotized != null) return target != player && target.isAlive() && !target.isRemoved()
        && !target.isSpectator() && !target.isInvulnerable() && target.level() == level && hypnotized;
    if (target == player || !target.isAlive() || target.isRemoved() || target.isSpectator() || target.isInvulnerable()
        || target.level() != level || ally(player, target)) return false;
    UUID owner = owner(target);
    // The target player is either the entity itself or the online player who owns it. An offline
    // or absent owner gives null and falls through to the mob rules.
    Player targetPlayer = target instanceof Player direct ? direct : owner == null ? null : player.server.getPlayerList().getPlayer(owner);
    // Players, and entities owned by players, are enemies only when they are not in creative or
    // spectator mode, the server allows PvP and the caster can harm them.
    if (targetPlayer != null) return !targetPlayer.isCreative() && !targetPlayer.isSpectator()
        && player.server.isPvpAllowed() && player.canHarmPlayer(targetPlayer);
    // Other entities qualify if they are hostile, if they are a mob whose current target is the
    // caster's ally, or if they are a marked shadow clone.
    return target instanceof Enemy || target instanceof Mob mob && mob.getTarget() != null
        && ally(player, mob.getTarget()) || ShadowClones.marked(player, target);
  }

  public static boolean hit(ServerPlayer player, LivingEntity target, Vec3 source, float amount, String spell) {
    // Both spell factors multiply the base amount. For example, 6 × 1.5 × 1.0 deals 9.
    return hit(player, target, source, amount * (float) SpellOutput.factor(player, spell) * (float) Sins.spellFactor(player, spell));
  }

  public static boolean hit(ServerPlayer player, LivingEntity target, Vec3 source, float amount) {
    // The shield is consulted only for enemies, and the result is true only if hurt reports that
    // the damage landed.
    return enemy(player, target) && !ProtectionShields.shelters(target, source, player)
        && target.hurt(ArtsDamage.magic(player), amount);
  }

  public static List<LivingEntity> enemies(ServerPlayer player, Vec3 origin, double radius, int limit) {
    // The cube inflated by radius is narrowed to a true sphere, so with radius 4 an entity offset
    // (3,3,3) is dropped (27 > 16). The rest are sorted nearest first and cut to limit.
    return player.level().getEntitiesOfClass(LivingEntity.class, new AABB(origin, origin).inflate(radius),
        entity -> enemy(player, entity) && entity.distanceToSqr(origin) <= radius * radius)
        .stream().sorted(Comparator.comparingDouble(entity -> entity.distanceToSqr(origin))).limit(limit).toList();
  }

  public static boolean safeBlock(ServerPlayer player, BlockPos position) {
    ServerLevel level = player.serverLevel();
    // Requires a loaded chunk, build height, the world border and the caster's use permission.
    if (!level.hasChunkAt(position) || !level.isInWorldBounds(position) || !level.getWorldBorder().isWithinBounds(position)
        || !BeginnerTargets.usable(player, position)) return false;
    BlockState state = level.getBlockState(position);
    // A negative destroy speed marks unbreakable blocks. Block entities and portal blocks are also
    // refused.
    return !state.hasBlockEntity() && state.getDestroySpeed(level, position) >= 0
        && !state.is(Blocks.NETHER_PORTAL) && !state.is(Blocks.END_PORTAL) && !state.is(Blocks.END_PORTAL_FRAME);
  }

  public static Vec3 surface(ServerPlayer player, double range) {
    BlockHitResult result = BeginnerTargets.block(player, range);
    // The refusal shows the range truncated to a whole number.
    if (result.getType() != HitResult.Type.BLOCK)
      throw Refusal.of("arcana.saint.surface_out_of_range", ArcanaText.num((int) range));
    // Moves the point 0.12 out along the hit face's normal, so it sits just outside the block.
    return result.getLocation().add(Vec3.atLowerCornerOf(result.getDirection().getNormal()).scale(.12));
  }
}
