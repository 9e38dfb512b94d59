/*
 * Defines the fireball spell's projectile, launched by a mob through launchMob or by a player cast
 * through execute. Each launch stores its numbers in the entity's persistent data: damage and
 * range always, and, for player casts, explosion radius, tier and distance flown. tick, the hit
 * handlers and onHit read those values back. On the server, tick removes the ball once its owner
 * is gone or dead, after 100 ticks, or once the distance flown passes the range. At impact,
 * damage, friendliness and fire use the player from DeflectingAura.reflectedOwner when there is
 * one, else the original owner.
 */
package dev.arcana.magic.server;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.RayAbilityAction;
import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.DeflectableProjectile;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.util.Guard;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class ArcanaFireball extends SmallFireball implements DeflectableProjectile
{
    /**
     * Set at launch on the server and from the spawn packet on the client; while null,
     * launchPosition() falls back to the current position.
     */
    private net.minecraft.world.phys.Vec3 launchPosition;

    @Override public String arcanaSpell() { return "arcana:fireball"; }
    @Override public void arcanaDeflect(ServerPlayer defender,
                                        net.minecraft.world.phys.Vec3 outgoing) { }
    /**
     * The threat is the stored damage, read as 0 when the key was never written.
     */
    @Override public double arcanaDeflectionThreat() { return getPersistentData().getFloat("arcana_damage"); }

    /**
     * Swaps in the reflecting player after a deflection, so the hit, the fire and the explosion
     * are credited to that player instead of the caster.
     */
    private LivingEntity impactOwner(LivingEntity original)
    {
        ServerPlayer reflected = DeflectingAura.reflectedOwner(this);
        return reflected == null ? original : reflected;
    }

    public ArcanaFireball(EntityType<? extends SmallFireball> type, Level level)
    {
        super(type, level);
    }
    /**
     * The point the ball was launched from, or its current position if none was recorded.
     */
    public net.minecraft.world.phys.Vec3 launchPosition()
    {
        return launchPosition == null ? position() : launchPosition;
    }

    @Override
    public void recreateFromPacket(net.minecraft.network.protocol.game.ClientboundAddEntityPacket packet)
    {
        super.recreateFromPacket(packet);
        // The client sets the spawn position from the packet as the launch point, so client code
        // calling launchPosition() gets where the ball appeared.
        launchPosition = position();
    }

    /**
     * The direction argument is used as a target point: velocity is the unit vector from origin
     * towards it, times 0.9. Mob balls store no explosion, tier or travel, so onHit reads radius 0
     * and shows the small effect, and tick reads travel as 0 and adds to it.
     */
    public static void launchMob(Mob owner, net.minecraft.world.phys.Vec3 origin,
                                 net.minecraft.world.phys.Vec3 direction, float damage, double range)
    {
        ArcanaFireball ball = new ArcanaFireball(MagicContent.FIREBALL, owner.level());
        ball.setOwner(owner);
        ball.setPos(origin);
        ball.launchPosition = origin;
        ball.setDeltaMovement(direction.subtract(origin).normalize().scale(0.9));
        ball.accelerationPower = 0.02;
        ball.getPersistentData().putFloat("arcana_damage", damage);
        ball.getPersistentData().putDouble("arcana_range", range);
        owner.level().addFreshEntity(ball);
        MagicSounds.at(owner, "fireball_release");
    }
    /**
     * Finds an aim point, picks a launch point at the caster's hand and spawns
     * upgrade.projectiles() balls that share one aim and origin; if that count is 0 only the
     * release sound plays.
     */
    public static void execute(AbilityInstance cast, AbilityDefinition.Action action, int eventIndex)
    {
        ServerPlayer owner = cast.caster;
        ServerLevel level = owner.serverLevel();
        Vec3 look = owner.getLookAngle().normalize();
        Vec3 eye = owner.getEyePosition();
        // Aim starts at full range along the look ray and is cut short at the first solid block
        // collider; fluids are ignored.
        Vec3 aim = eye.add(look.scale(action.range()));
        BlockHitResult block = level.clip(new ClipContext(
                eye, aim, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        if (block.getType() == HitResult.Type.BLOCK)
            aim = block.getLocation();
        // Aim at the nearest non-friendly living entity along the look ray, if it is closer than the block.
        double nearest = eye.distanceToSqr(aim);
        // The search box is the caster's box stretched along the look ray by the range and grown
        // by 1 on every side, so it covers the whole ray.
        for (net.minecraft.world.entity.Entity target : level.getEntities(owner,
                owner.getBoundingBox().expandTowards(look.scale(action.range())).inflate(1.0),
                e -> e instanceof LivingEntity && e.isAlive() && e.isPickable() && !e.isSpectator()
                        && !SummonAction.friendly(owner, e)))
        {
            // Clipping against the shortened eye-to-aim segment means a target behind the blocking
            // wall, or behind an earlier closer target, is never picked.
            java.util.Optional<Vec3> intersection = target.getBoundingBox()
                    .inflate(target.getPickRadius()).clip(eye, aim);
            if (intersection.isPresent() && eye.distanceToSqr(intersection.get()) < nearest)
            {
                aim = intersection.get();
                nearest = eye.distanceToSqr(aim);
            }
        }
        // Launch from the caster's right hand, scaled with the caster.  If a block lies between the eye
        // and the hand, the origin is pulled back to just in front of that block.
        double yaw = Math.toRadians(owner.getYRot());
        // Right-hand vector from yaw: at yaw 0 the caster faces +z and right is (-1, 0, 0).
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        // At scale 1 the origin is 0.36 right, 0.42 below and 0.5 forward of the eye; all three
        // offsets grow with the caster's scale.
        Vec3 origin = eye
                .add(right.scale(0.36 * owner.getScale()))
                .add(0, -0.42 * owner.getScale(), 0)
                .add(look.scale(0.50 * owner.getScale()));
        BlockHitResult muzzleBlock = level.clip(new ClipContext(
                eye, origin, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        boolean obstructed = muzzleBlock.getType() == HitResult.Type.BLOCK;
        if (obstructed)
            origin = muzzleBlock.getLocation().add(eye.subtract(origin).normalize().scale(0.18));
        // The first bolt flies straight at the aim point; any further bolts are spread evenly on a ring
        // around that direction at the upgrade's spread angle.
        Vec3 direction = aim.subtract(origin).normalize();
        // The cross product with up is near zero when the aim is almost straight up or down, so
        // the caster's right vector stands in as the ring's first axis.
        Vec3 horizontal = direction.cross(new Vec3(0, 1, 0));
        if (horizontal.lengthSqr() < 0.001) horizontal = right;
        horizontal = horizontal.normalize();
        Vec3 vertical = horizontal.cross(direction).normalize();
        MagicCatalog.Upgrade upgrade = SpellEvolution.upgrade(owner, "arcana:fireball");
        for (int i = 0; i < upgrade.projectiles(); i++)
        {
            ArcanaFireball ball = new ArcanaFireball(MagicContent.FIREBALL, level);
            Vec3 flight = direction;
            if (i > 0)
            {
                // Extra balls share the ring evenly: with 5 projectiles, balls 1 to 4 sit at 0,
                // 90, 180 and 270 degrees. With 1 projectile this branch never runs, so the
                // divisor is never zero.
                double angle = (i - 1) * Math.PI * 2 / (upgrade.projectiles() - 1);
                // Adding tan(spread) of the unit side axes to the unit direction tilts each extra
                // ball exactly spread degrees off the centre line before normalizing.
                double spread = Math.tan(Math.toRadians(upgrade.spread()));
                flight = direction.add(horizontal.scale(Math.cos(angle) * spread))
                        .add(vertical.scale(Math.sin(angle) * spread)).normalize();
            }
            ball.setOwner(owner);
            ball.setPos(origin);
            ball.launchPosition = origin;
            // Player bolts start at 1.35 blocks per tick, faster than the 0.9 of mob launches.
            ball.setDeltaMovement(flight.scale(1.35));
            ball.accelerationPower = 0.02;
            // Damage is the action's base damage times the caster's mastery multiplier; the
            // explosion radius is the upgrade's radius times the output factor.
            ball.getPersistentData().putFloat("arcana_damage", (float) (action.damage()
                    * SpellMastery.damage(owner, "arcana:fireball")));
            ball.getPersistentData().putDouble("arcana_explosion",
                    upgrade.explosion() * SpellOutput.factor(owner, "arcana:fireball"));
            ball.getPersistentData().putInt("arcana_tier", SpellEvolution.tier(owner, "arcana:fireball"));
            ball.getPersistentData().putDouble("arcana_range", action.range());
            // Travel starts at zero here and is added to each tick in tick until it passes the
            // stored range.
            ball.getPersistentData().putDouble("arcana_travel", 0);
            owner.serverLevel().addFreshEntity(ball);
            CombatTrace.record(Map.of("kind", "fireball_launch", "caster", owner.getUUID().toString(),
                    "projectile", ball.getUUID().toString(), "tick", owner.level().getGameTime(),
                    "damage", ball.getPersistentData().getFloat("arcana_damage"),
                    "origin", List.of(origin.x, origin.y, origin.z),
                    "eye", List.of(eye.x, eye.y, eye.z),
                    "aim", List.of(aim.x, aim.y, aim.z),
                    "muzzleObstructed", obstructed));
            // If the path from eye to hand was already blocked, impact immediately at that block face.
            if (obstructed) ball.onHit(muzzleBlock);
        }
        MagicSounds.at(owner, "fireball_release");
    }
    @Override
    protected boolean canHitEntity(Entity entity)
    {
        // Owner is null only when the ball has neither a reflecting player nor a living owner;
        // then the friendliness check is skipped.
        LivingEntity owner = DeflectingAura.reflectedOwner(this);
        if (owner == null && getOwner() instanceof LivingEntity original) owner = original;
        // After a deflection, friendliness is judged from the deflecting player rather than the caster.
        return !DeflectingAura.ignores(this, entity) && super.canHitEntity(entity)
                && (owner == null || !MobSpellcasting.friendly(owner, entity));
    }

    @Override
    protected void onHitEntity(EntityHitResult hit)
    {
        // Damage is dealt only on the server and only with a living owner, since the fireball
        // damage source and the friendliness test both need one.
        if (!(level() instanceof ServerLevel) || !(getOwner() instanceof LivingEntity original)) return;
        LivingEntity owner = impactOwner(original);
        Entity target = hit.getEntity();
        if (MobSpellcasting.friendly(owner, target)) return;
        boolean damaged = target.hurt(damageSources().fireball(this, owner),
                getPersistentData().getFloat("arcana_damage"));
        // Ignition for 3 seconds follows only when hurt reports the damage was applied, so blocked
        // hits do not set the target alight.
        if (damaged) target.igniteForSeconds(3f);
        CombatTrace.record(Map.of("kind", "fireball_hit", "caster", owner.getUUID().toString(),
                "hit", target.getUUID().toString(), "tick", level().getGameTime(),
                "damaged", damaged));
    }
    @Override
    protected void onHitBlock(BlockHitResult hit)
    {
        if (!(getOwner() instanceof LivingEntity original)) return;
        LivingEntity owner = impactOwner(original);
        // Players set fire through RayAbilityAction.ignite; other owners need mob griefing allowed
        // and the fire-tick rule on.
        if (owner instanceof ServerPlayer player) RayAbilityAction.ignite(player, hit);
        else if (level() instanceof ServerLevel level && EventHooks.canEntityGrief(level, owner)
                && level.getGameRules().getBoolean(GameRules.RULE_DOFIRETICK))
        {
            // Fire goes in the cell next to the struck face, which must be loaded, inside build
            // height and the world border, empty and not shielded.
            BlockPos pos = hit.getBlockPos().relative(hit.getDirection());
            if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)
                    || !level.getWorldBorder().isWithinBounds(pos)
                    || !level.isEmptyBlock(pos) || ProtectionShields.protects(level, pos)) return;
            BlockState fire = BaseFireBlock.getState(level, pos);
            if (!fire.canSurvive(level, pos)) return;
            // Non-player owners place fire through a cancellable place event, so protection handlers can veto it.
            BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
            // The event reports fire as both the placed block and the state, with the struck block
            // as the one placed against, so handlers see a fire placement.
            BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(
                    snapshot, level.getBlockState(hit.getBlockPos()), owner) {
                @Override public BlockState getPlacedBlock() { return fire; }
                @Override public BlockState getState() { return fire; }
            };
            if (!NeoForge.EVENT_BUS.post(event).isCanceled()) level.setBlockAndUpdate(pos, fire);
        }
    }

    @Override
    protected void onHit(HitResult hit)
    {
        // The parent call runs first and passes the hit on to onHitEntity or onHitBlock, so damage
        // and fire are applied before the effects below.
        super.onHit(hit);
        if (!(level() instanceof ServerLevel level)) return;
        Vec3 at = hit.getLocation();
        int tier = getPersistentData().getInt("arcana_tier");
        // Only tier 2 counts as maximum and uses the larger particle burst and the deeper, louder
        // sound.
        boolean maximum = tier == 2;
        double radius = getPersistentData().getDouble("arcana_explosion");
        // Only a player-owned ball with a positive radius explodes; the cast holds because
        // impactOwner returns either the reflecting player or this original player.
        if (radius > 0 && getOwner() instanceof ServerPlayer owner)
            ArcanaExplosions.explode((ServerPlayer) impactOwner(owner), this, at, radius, Math.clamp(tier, 0, 2));
        else
        {
            level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, maximum ? 48 : 10,
                    maximum ? .8 : .16, maximum ? .8 : .16, maximum ? .8 : .16, maximum ? .15 : .035);
            level.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, maximum ? 12 : 3,
                    .2, .2, .2, .03);
        }
        // The hit sound plays only when no radius is stored.
        if (radius <= 0) MagicSounds.at(level, at, "fireball_hit", maximum ? 1f : .5f, maximum ? .75f : 1.2f);
    }
    /**
     * Flight velocity is multiplied by 0.99 each tick.
     */
    @Override protected float getInertia() { return 0.99f; }
    /**
     * Returning null removes the built-in trail; tick draws a flame trail on the client instead.
     */
    @Override protected ParticleOptions getTrailParticle() { return null; }
    @Override protected boolean shouldBurn() { return false; }
    @Override public boolean isOnFire() { return false; }
    @Override
    public void tick()
    {
        // The feature name differs by side so client and server failures are reported apart.
        String feature = level().isClientSide ? "Fireball (effects)" : "Fireball";
        try
        {
            // When Guard refuses this feature the ball is removed at once instead of flying.
            if (!Guard.enter(feature))
            {
                discard();
                return;
            }
            // The owner, age and range checks run only on the server, so the server decides when
            // the ball ends.
            if (!level().isClientSide && (getOwner() == null || !getOwner().isAlive()
                    || tickCount > 100 || getPersistentData().getDouble("arcana_travel")
                            > getPersistentData().getDouble("arcana_range")))
            {
                discard();
                return;
            }
            // Accumulate the distance flown so the range limits the actual path length.
            getPersistentData().putDouble("arcana_travel", getPersistentData().getDouble("arcana_travel")
                    + getDeltaMovement().length());
            super.tick();
            // Client-side flame trail, starting a few ticks after spawn.
            if (level().isClientSide && !isRemoved() && tickCount > 2)
                level().addParticle(ParticleTypes.FLAME, getX(), getY(), getZ(), 0, 0, 0);
        }
        catch (Throwable failure)
        {
            // Any failure removes the ball before it is reported, so a faulty ball cannot keep
            // failing on later ticks.
            discard();
            Guard.caught(feature, failure, getOwner() instanceof ServerPlayer player ? player : null);
        }
    }
}
