/*
 * Implements a passive spell that, on the server, catches projectiles and hitscan rays aimed at a
 * player and sends them out on a new course, charging mana for each hit. Two lowest-priority
 * handlers work together. The pre-tick handler sweeps each projectile's next step for a qualifying
 * player's inflated box before the projectile moves. The impact handler catches hits the sweep
 * missed. Both give the absorbing aura the first chance and then call reflect, which tags the
 * projectile's persistent data with the deflecting player, the game tick and the dimension. Those
 * tags transfer combat ownership to the deflector, let the projectile pass through that player and
 * their friendlies, and make both handlers cancel further processing for that tick.
 */
package dev.arcana.magic.deflectingaura;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.mixin.ProjectileCollisionAccess;
import dev.arcana.magic.explosionshot.ExplosionShotProjectile;
import dev.arcana.magic.eyes.NewEyePowers;
import dev.arcana.magic.king.RuptureSummons;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.server.ArcanaTornado;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.skills.SkillUpgrades;
import dev.arcana.magic.watershot.WaterShotProjectile;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class DeflectingAura
{
    public static final String SPELL = "arcana:deflecting_aura";
    /**
     * Persistent-data key holding the UUID of the last player who deflected the projectile;
     * reflectedOwner and wasDeflectedThisTick read it.
     */
    private static final String DEFLECTOR = "arcana_deflected_by";
    /**
     * Game time of the last deflection; together with DIMENSION it lets wasDeflectedThisTick
     * recognise a projectile already turned during the current tick.
     */
    private static final String TICK = "arcana_deflection_tick";
    /**
     * Dimension id stored next to TICK, so a deflection recorded in another dimension at the same
     * game time does not count.
     */
    private static final String DIMENSION = "arcana_deflection_dimension";
    /**
     * True only while interceptProjectile posts its own probe impact event, so interceptImpact
     * does not act on that probe a second time; it is removed in a finally block so an exception
     * cannot leave it set.
     */
    private static final ThreadLocal<Boolean> PROBING = ThreadLocal.withInitial(() -> false);

    private DeflectingAura() { }

    /**
     * Lifecycle callbacks for the passive: visuals and sounds on enable, disable and dimension
     * change, a periodic visual refresh, and the per-second mana upkeep.
     */
    public static final PassiveHooks HOOKS = new PassiveHooks()
    {
        @Override
        public void changedDimension(ServerPlayer player)
        {
            DeflectingAuraVisuals.presence(player, true);
        }

        @Override
        public void enable(ServerPlayer player, MagicCatalog.Spell spell)
        {
            DeflectingAuraVisuals.presence(player, true);
            MagicSounds.at(player, "deflecting_aura_on");
        }

        @Override
        public boolean tick(ServerPlayer player)
        {
            if (Guard.off("Deflecting Aura"))
                return false;
            // Refreshes the presence visual every 40 ticks, which is every two seconds at the
            // normal 20 ticks per second.
            if (player.tickCount % 40 == 0)
                DeflectingAuraVisuals.presence(player, true);
            return true;
        }

        @Override
        public boolean second(ServerPlayer player, MagicCatalog.Spell spell)
        {
            // Upkeep is the catalog rate times the evolution upgrade's upkeep multiplier; for
            // example, 2.0 per second with a 0.75 multiplier gives 1.5.
            // DeflectingAuraBalance.upkeep combines this with the player's cost for one mana, and
            // the result of spendQuoted is returned to the caller.
            double upkeep = spell.upkeepPerSecond()
                * SpellEvolution.upgrade(player, SPELL).upkeep();
            return ManaPool.spendQuoted(player,
                DeflectingAuraBalance.upkeep(upkeep, ManaPool.cost(player, 1.0)));
        }

        @Override
        public void disable(ServerPlayer player, boolean recoil, boolean quiet)
        {
            DeflectingAuraVisuals.presence(player, false);
            if (!quiet)
                MagicSounds.at(player, "deflecting_aura_off");
        }

        @Override
        public Component releasedText(MagicCatalog.Spell spell, boolean recoil)
        {
            return ArcanaText.tr("arcana.deflecting_aura.released");
        }
    };

    /**
     * The aura counts only for a living, non-spectator player whose profile lists this spell among
     * its passives.
     */
    public static boolean active(ServerPlayer player)
    {
        return player.isAlive()
            && !player.isSpectator()
            && MagicServer.INSTANCE.profile(player).passives.contains(SPELL);
    }

    /**
     * All three checks must pass: the aura is active, the attacker is hostile by the rules in
     * hostile, and the attacker's owner holds no bypass for this aura.
     */
    public static boolean canDeflect(ServerPlayer player, Entity attacker)
    {
        return active(player)
            && hostile(player, attacker)
            && !bypassed(player, attacker, SPELL);
    }

    /**
     * A projectile attacker resolves to its combat owner, so a reflected projectile is judged by
     * its deflector. An anti-mage owner always bypasses. Otherwise the bypass check needs a server
     * player: either the owner itself or the online player that PartyService names as its owner.
     * The defender's evolution tier for this aura is passed along. A null attacker, a null owner,
     * or no such online player gives false.
     */
    public static boolean bypassed(ServerPlayer defender, @Nullable Entity attacker, String auraId)
    {
        if (attacker == null)
            return false;
        Entity owner = attacker instanceof Projectile projectile
            ? combatOwner(projectile) : attacker;
        if (owner == null)
            return false;
        if (AntiMagic.antiMage(owner))
            return true;
        UUID keeper = PartyService.ownerId(owner);
        ServerPlayer player = owner instanceof ServerPlayer source
            ? source : keeper == null ? null
            : defender.server.getPlayerList().getPlayer(keeper);
        return player != null && SkillUpgrades.bypasses(
            player, auraId, SpellEvolution.tier(defender, auraId));
    }

    /**
     * Returns the stored deflector only on the server and only while that player is online, alive
     * and in the projectile's level. Otherwise it returns null, so a deflector who died, logged
     * out or changed level no longer owns the projectile.
     */
    @Nullable
    public static ServerPlayer reflectedOwner(Projectile projectile)
    {
        CompoundTag data = projectile.getPersistentData();
        if (projectile.level() instanceof ServerLevel level
            && data.hasUUID(DEFLECTOR))
        {
            ServerPlayer player = level.getServer().getPlayerList()
                .getPlayer(data.getUUID(DEFLECTOR));
            return player != null && player.isAlive()
                && player.level() == level ? player : null;
        }
        return null;
    }

    /**
     * A reflected projectile passes through its deflector and any target that
     * SummonAction.friendly treats as friendly to that deflector.
     */
    public static boolean ignores(Projectile projectile, Entity target)
    {
        ServerPlayer defender = reflectedOwner(projectile);
        return defender != null
            && (target == defender || SummonAction.friendly(defender, target));
    }

    /**
     * True only when the deflector tag exists and both the stored tick and dimension match the
     * projectile's current level. For example, a projectile deflected at game time 5000 in one
     * dimension is true at 5000 there and false at 5001.
     */
    public static boolean wasDeflectedThisTick(Projectile projectile)
    {
        CompoundTag data = projectile.getPersistentData();
        return data.hasUUID(DEFLECTOR)
            && data.getLong(TICK) == projectile.level().getGameTime()
            && data.getString(DIMENSION).equals(projectile.level()
                .dimension().location().toString());
    }

    /**
     * Lowest priority lets other handlers act first. After the guarded interception, the entity's
     * own tick is canceled if the projectile was removed or turned during this tick, so it does
     * not also run its normal tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void beforeProjectile(EntityTickEvent.Pre event)
    {
        if (!(event.getEntity() instanceof Projectile projectile)
            || projectile.level().isClientSide)
            return;
        Guard.run("Deflecting Aura", () -> interceptProjectile(event));
        if (projectile.isRemoved() || wasDeflectedThisTick(projectile))
            event.setCanceled(true);
    }

    private static void interceptProjectile(EntityTickEvent.Pre event)
    {
        // Skips tornadoes, fishing hooks, projectiles already turned this tick, and custom
        // projectiles whose DeflectionStatus refuses deflection.
        if (!(event.getEntity() instanceof Projectile projectile)
            || !(projectile.level() instanceof ServerLevel level)
            || projectile.isRemoved()
            || projectile instanceof ArcanaTornado
            || projectile instanceof FishingHook
            || wasDeflectedThisTick(projectile)
            || projectile instanceof DeflectionStatus status
                && !status.arcanaCanDeflect())
            return;
        // Projectiles from accurate eyes are never intercepted.
        if (NewEyePowers.accurate(projectile))
            return;
        // Entity ticking precedes the movement tick, so deltaMovement is
        // the step this projectile is about to travel.
        Vec3 velocity = projectile.getDeltaMovement();
        // With zero or non-finite motion there is nothing to sweep; a squared length of 1e-8
        // corresponds to a speed of 1e-4 per tick.
        if (!finite(velocity) || velocity.lengthSqr() < 1.0E-8)
            return;

        Vec3 from = projectile.position();
        // The sweep covers one movement step, capped at 64 blocks. A velocity of 100 per tick
        // scales by 0.64 to a 64-block segment, while a velocity of 2 scales by 1.
        Vec3 to = from.add(velocity.scale(
            Math.min(1, 64.0 / velocity.length())));
        // Reach is half the projectile's larger dimension, capped at 1.2; a 0.5-wide projectile
        // gives 0.25.
        double reach = Math.min(1.2,
            Math.max(projectile.getBbWidth(), projectile.getBbHeight()) * .5);
        // The first block collider on the segment sets a squared wall distance. If nothing is hit,
        // the wall distance is MAX_VALUE, so any player contact can win.
        BlockHitResult wall = level.clip(new ClipContext(from, to,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        double wallDistance = wall.getType() == HitResult.Type.BLOCK
            ? from.distanceToSqr(wall.getLocation()) : Double.MAX_VALUE;

        ServerPlayer selected = null;
        DeflectingAuraBalance.Contact contact = null;
        // Holds the squared distance to the best contact found so far.
        double best = Double.MAX_VALUE;
        Entity attacker = combatOwner(projectile);
        boolean absorbable = AbsorbingAura.accepts(projectile);
        // Both auras claim fired projectiles; the admitted aura with the
        // nearer surface intercepts it, so each pays and attunes for its own.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
            new AABB(from, to).inflate(reach + .2),
            candidate -> (absorbable
                    && AbsorbingAura.accepts(candidate, projectile)
                    && AbsorbingAura.canAbsorb(candidate, attacker)
                || canDeflect(candidate, attacker))
                && !DeflectingAura.ignores(projectile, candidate)))
        {
            // Each candidate's box grows by 0.12 plus reach, so contact happens on a shell around
            // the body; with a reach of 0.25 the shell lies 0.37 outside the box.
            AABB bounds = player.getBoundingBox().inflate(.12 + reach);
            DeflectingAuraBalance.Contact found = DeflectingAuraBalance.intercept(
                vector(from), vector(to),
                new DeflectingAuraBalance.Vec(bounds.minX, bounds.minY, bounds.minZ),
                new DeflectingAuraBalance.Vec(bounds.maxX, bounds.maxY, bounds.maxZ));
            if (found == null)
                continue;
            double distance = from.distanceToSqr(vector(found.position()));
            // A contact at or beyond the wall is skipped, since equal distance counts as blocked.
            // A contact that is not strictly nearer than the best is also skipped, so on a tie the
            // first player found keeps it.
            if (distance >= wallDistance || distance >= best)
                continue;
            selected = player;
            contact = found;
            best = distance;
        }
        if (selected == null)
            return;
        Vec3 at = vector(contact.position());
        // An entity lying between the projectile and the aura surface would take the hit first, so
        // the aura does not act.
        if (blockedByEntity(projectile, selected, from, at))
            return;

        // This probe lets other handlers veto or consume the hit as if the projectile struck the
        // selected player at the contact point.
        ProjectileImpactEvent impact = new ProjectileImpactEvent(projectile,
            new EntityHitResult(selected, at));
        PROBING.set(true);
        try
        {
            NeoForge.EVENT_BUS.post(impact);
        }
        finally
        {
            PROBING.remove();
        }
        // A canceled probe, or a projectile consumed by another handler, ends the interception.
        if (impact.isCanceled() || projectile.isRemoved())
            return;
        // Absorption is tried first, and reflection only if absorption declines. Either success
        // cancels this entity tick.
        if (AbsorbingAura.absorbProjectile(selected, projectile, at, threat(projectile))
            || reflect(selected, projectile, at, vector(contact.normal())))
            event.setCanceled(true);
    }

    /**
     * With no shield player, every hittable entity on the path can block.
     */
    public static boolean blockedByEntity(Projectile projectile, Vec3 from, Vec3 at)
    {
        return blockedByEntity(projectile, null, from, at);
    }

    /**
     * Returns true if some entity the projectile could hit lies on the path before the shield
     * contact. The filter leaves out the shield, targets the reflected projectile ignores, and
     * players that a player-fired arrow's owner may not harm. The rest of the hit rule is
     * delegated to the adapter or the collision accessor. The search box is inflated by 2 blocks.
     */
    private static boolean blockedByEntity(
        Projectile projectile, @Nullable ServerPlayer shield, Vec3 from, Vec3 at)
    {
        // Custom-sweep projectiles hit at pick-radius distance from a target.
        boolean customSweep = projectile instanceof WaterShotProjectile
            || projectile instanceof ExplosionShotProjectile;
        for (Entity target : projectile.level().getEntities(projectile,
            new AABB(from, at).inflate(2),
            entity -> entity != shield
                && !ignores(projectile, entity)
                && (!(projectile instanceof AbstractArrow)
                    || !(entity instanceof Player targetPlayer)
                    || !(projectile.getOwner() instanceof Player owner)
                    || owner.canHarmPlayer(targetPlayer))
                && (projectile instanceof AuraCollisionAdapter adapter
                    ? adapter.arcanaAuraCanHit(entity)
                    : ((ProjectileCollisionAccess) projectile)
                        .arcana$canHitEntity(entity))))
        {
            // The margin comes from the adapter if there is one. For custom sweeps it is the
            // target's pick radius plus half the projectile width; for example, a radius of 0 and
            // a width of 0.5 give 0.25. Anything else uses 0.3.
            double margin = projectile instanceof AuraCollisionAdapter adapter
                ? adapter.arcanaAuraCollisionMargin()
                : customSweep
                    ? target.getPickRadius() + projectile.getBbWidth() * .5 : .3;
            // Only entities reached before the shield contact block it.
            Optional<Vec3> contact = AuraCollisionOrder
                .beforeShield(from, at, target.getBoundingBox(), margin);
            if (contact.isEmpty())
                continue;
            if (customSweep)
            {
                // The target only blocks if the body point nearest the
                // contact is in direct line of sight.
                AABB box = target.getBoundingBox();
                Vec3 point = contact.get();
                // Clamping the contact point onto the target's box gives the nearest body point.
                Vec3 body = new Vec3(
                    Math.clamp(point.x, box.minX, box.maxX),
                    Math.clamp(point.y, box.minY, box.maxY),
                    Math.clamp(point.z, box.minZ, box.maxZ));
                // If terrain lies between the start and that body point, this target does not
                // block, and the search moves on to the next entity.
                if (projectile.level().clip(new ClipContext(from, body,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    projectile)).getType() != HitResult.Type.MISS)
                    continue;
            }
            // One blocking entity is enough.
            return true;
        }
        return false;
    }

    /**
     * Mirrors beforeProjectile: a guarded interception, then cancellation if the projectile was
     * removed or already turned this tick, so it does not also deliver its hit.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void impact(ProjectileImpactEvent event)
    {
        if (event.getProjectile().level().isClientSide)
            return;
        Guard.run("Deflecting Aura", () -> interceptImpact(event));
        if (event.getProjectile().isRemoved()
            || wasDeflectedThisTick(event.getProjectile()))
            event.setCanceled(true);
    }

    private static void interceptImpact(ProjectileImpactEvent event)
    {
        // Ignores the probe event, non-server levels, and hits that are not on an entity.
        if (PROBING.get()
            || !(event.getProjectile().level() instanceof ServerLevel)
            || !(event.getRayTraceResult() instanceof EntityHitResult hit))
            return;
        Projectile projectile = event.getProjectile();
        // This check runs before the player check, so a reflected projectile also passes through
        // non-player friendlies of its deflector.
        if (DeflectingAura.ignores(projectile, hit.getEntity()))
        {
            event.setCanceled(true);
            return;
        }
        // Only server players can absorb or deflect. The same exclusions as the sweep apply.
        if (!(hit.getEntity() instanceof ServerPlayer player)
            || projectile instanceof ArcanaTornado
            || projectile instanceof FishingHook
            || wasDeflectedThisTick(projectile)
            || projectile instanceof DeflectionStatus status
                && !status.arcanaCanDeflect())
            return;
        // An impact carries no contact normal, so normal estimates one from the player's box face
        // nearest the hit.
        if (AbsorbingAura.absorbProjectile(player, projectile, hit.getLocation(),
                threat(projectile))
            || reflect(player, projectile, hit.getLocation(), normal(player,
                hit.getLocation(), projectile.getDeltaMovement())))
            event.setCanceled(true);
    }

    /**
     * Both interception paths share this method. Checks run in order: eye accuracy, canDeflect,
     * finite inputs, admission, then payment. Any false result leaves the projectile unchanged;
     * true means it has been turned and paid for.
     */
    private static boolean reflect(ServerPlayer player, Projectile projectile,
        Vec3 contact, Vec3 normal)
    {
        if (NewEyePowers.accurate(projectile))
            return false;
        Entity attacker = combatOwner(projectile);
        if (!canDeflect(player, attacker))
            return false;
        Vec3 velocity = projectile.getDeltaMovement();
        if (!finite(velocity) || velocity.lengthSqr() < 1.0E-8
            || !finite(contact) || !finite(normal))
            return false;

        // Check admission before draining mana, then spend the hit's price
        // before the new course is applied.
        AuraAttack attack = AuraAttack.of(projectile);
        if (!AuraAttunement.admit(player, SPELL, attack))
            return false;
        double threat = threat(projectile);
        if (!pay(player, threat))
            return false;

        // The seed mixes the projectile's high UUID bits, the player's low UUID bits and the game
        // time. The direction repeats for the same projectile, player and tick, and varies from
        // hit to hit.
        long seed = projectile.getUUID().getMostSignificantBits()
            ^ player.getUUID().getLeastSignificantBits()
            ^ projectile.level().getGameTime();
        Vec3 outgoing = vector(DeflectingAuraBalance.direction(
            vector(velocity), vector(normal), seed));
        // AuraActivations.aim may replace the reflected direction, given the attacker and the
        // contact point.
        outgoing = AuraActivations.aim(player, attacker, contact, outgoing);
        // The new motion keeps the incoming speed, capped at 64, the same cap the sweep length
        // uses.
        Vec3 motion = outgoing.scale(Math.min(64, velocity.length()));
        // Fireball acceleration power is saved here and restored after deflect, so the deflect
        // call cannot leave it changed.
        double acceleration = projectile instanceof AbstractHurtingProjectile fireball
            ? fireball.accelerationPower : 0;

        // The deflect call sets the prepared motion, names the player as deflector, and passes the
        // current owner.
        projectile.deflect((entity, deflector, random) ->
            entity.setDeltaMovement(motion), player, projectile.getOwner(), false);
        if (projectile instanceof AbstractHurtingProjectile fireball)
            fireball.accelerationPower = acceleration;
        // These tags make combatOwner return this player, let ignores spare them and their
        // friendlies, and make both handlers cancel for the rest of this tick.
        CompoundTag data = projectile.getPersistentData();
        data.putUUID(DEFLECTOR, player.getUUID());
        data.putLong(TICK, projectile.level().getGameTime());
        data.putString(DIMENSION,
            projectile.level().dimension().location().toString());
        // Avoid starting the next sweep exactly on the shield surface.
        projectile.setPos(contact.add(normal.scale(.07)));
        projectile.setDeltaMovement(motion);
        if (projectile instanceof DeflectableProjectile custom)
            custom.arcanaDeflect(player, outgoing);
        // Marks the motion change for syncing; a motion packet is also broadcast directly below.
        projectile.hasImpulse = true;
        projectile.hurtMarked = true;
        // Yaw is atan2(x, z) and pitch is atan2(y, horizontal) in degrees; motion (0, 1, 1) gives
        // yaw 0 and pitch 45.
        projectile.setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        projectile.setXRot((float) Math.toDegrees(
            Math.atan2(motion.y, motion.horizontalDistance())));
        player.serverLevel().getChunkSource().broadcast(projectile,
            new ClientboundSetEntityMotionPacket(projectile));
        burst(player, contact, outgoing, seed, projectile.getUUID().toString(),
            threat);
        // After the turn, the follow-up activations run and attunement records the stopped attack
        // with its threat.
        AuraActivations.amplify(player, projectile);
        AuraActivations.shatterback(player, contact, threat);
        AuraAttunement.stopped(player, SPELL, attack, threat, attacker);
        return true;
    }

    @Nullable
    public static Vec3 deflectRay(ServerPlayer defender, Entity attacker,
        Vec3 incoming, Vec3 hit, double threat)
    {
        // Treats the attack as unknown.
        return deflectRay(defender, attacker, incoming, hit, threat, AuraAttack.UNKNOWN);
    }

    /** Reflects a hitscan ray off the defender's aura. Returns the new ray
     *  direction, or null if the ray is not deflected. */
    @Nullable
    public static Vec3 deflectRay(ServerPlayer defender, Entity attacker,
        Vec3 incoming, Vec3 hit, double threat, AuraAttack attack)
    {
        // Rays from accurate eyes are not deflected, except field attacks, which are still
        // checked.
        if (attack.kind() != AuraAttack.Kind.FIELD
            && NewEyePowers.accurate(attacker))
            return null;
        // A NaN, infinite or negative threat, or a zero or non-finite incoming ray, leaves the ray
        // undeflected.
        if (!canDeflect(defender, attacker) || !finite(incoming)
            || incoming.lengthSqr() < 1.0E-8 || !finite(hit)
            || !Double.isFinite(threat) || threat < 0)
            return null;
        if (!AuraAttunement.admit(defender, SPELL, attack)
            || !pay(defender, threat))
            return null;
        // No projectile UUID goes into this seed, so two rays at the same defender in the same
        // tick share a seed.
        long seed = defender.getUUID().getLeastSignificantBits()
            ^ defender.level().getGameTime();
        Vec3 normal = normal(defender, hit, incoming);
        Vec3 result = vector(DeflectingAuraBalance.direction(
            vector(incoming), vector(normal), seed));
        result = AuraActivations.aim(defender, attacker, hit, result);
        burst(defender, hit, result, seed, "ray", threat);
        AuraActivations.shatterback(defender, hit, threat);
        AuraAttunement.stopped(defender, SPELL, attack, threat, attacker);
        // Only a direction is returned; the defender's state changes are paid, shown and recorded
        // here.
        return result;
    }

    /**
     * The price comes from hitCost with the threat, mastery level and evolution tier, passes
     * through ManaPool.cost, and is floored at 6. If the player cannot pay, the passive ends with
     * the recoil flag and the unpaid message, and false lets the hit through.
     */
    private static boolean pay(ServerPlayer player, double threat)
    {
        double base = DeflectingAuraBalance.hitCost(threat,
            SpellMastery.level(player, SPELL), SpellEvolution.tier(player, SPELL));
        double price = Math.max(6, ManaPool.cost(player, base));
        if (ManaPool.spendQuoted(player, price))
            return true;
        MagicServer.INSTANCE.endPassiveWith(player, SPELL, true,
            ArcanaText.tr("arcana.deflecting_aura.unpaid"));
        return false;
    }

    private static void burst(ServerPlayer player, Vec3 at, Vec3 outgoing,
        long seed, String projectile, double threat)
    {
        // The sound pitch rises by 0.06 per evolution tier: tier 0 gives 1.1 and tier 3 gives
        // 1.28.
        DeflectingAuraVisuals.hit(player, at, outgoing, seed);
        MagicSounds.at(player.serverLevel(), at, "deflecting_aura_hit", .65F,
            1.1F + .06F * SpellEvolution.tier(player, SPELL));
        SpellMastery.combat(player, SPELL);
        MagicServer.INSTANCE.sync(player, false);
        // Records the defender, a projectile label ("ray" for hitscan), the tick, the threat, the
        // refreshed mana and the outgoing direction.
        CombatTrace.record(Map.of(
            "kind", "aura_deflect", "defender", player.getUUID().toString(),
            "projectile", projectile, "tick", player.level().getGameTime(),
            "threat", threat, "mana", ManaPool.refresh(player),
            "direction", List.of(outgoing.x, outgoing.y, outgoing.z)));
    }

    public static boolean hostile(ServerPlayer player, @Nullable Entity owner)
    {
        // An attack with no known owner is treated as hostile and can be deflected.
        if (owner == null)
            return true;
        if (owner == player)
            return false;
        // Environmental forces can threaten anyone.
        if (RuptureSummons.environmental(owner))
            return true;
        UUID keeper = PartyService.ownerId(owner);
        // Unowned attackers are always hostile; owned ones only when not
        // allied, PvP is allowed and their owner may harm the player.
        if (keeper == null)
            return true;
        if (PartyService.areAllied(player.server, player.getUUID(), keeper)
            || !player.server.isPvpAllowed())
            return false;
        // If the owning player is offline, the attack stays hostile; otherwise the owner's
        // canHarmPlayer decides.
        ServerPlayer attacker = player.server.getPlayerList().getPlayer(keeper);
        return attacker == null || attacker.canHarmPlayer(player);
    }

    /**
     * While reflectedOwner holds, the deflector replaces the shooter. A projectile deflected back
     * at its shooter therefore counts as coming from the deflector, not from the shooter itself,
     * which hostile would reject as self.
     */
    @Nullable
    public static Entity combatOwner(Projectile projectile)
    {
        ServerPlayer deflector = reflectedOwner(projectile);
        return deflector == null ? projectile.getOwner() : deflector;
    }

    /** The threat a projectile carries for deflect and absorb costs. */
    public static double threatOf(Projectile projectile)
    {
        return threat(projectile);
    }

    /**
     * Threat is chosen in order: the custom projectile's own value, a stored arcana_damage value,
     * then fixed values by type. The trident check comes before AbstractArrow because
     * ThrownTrident is an arrow. For arrows, threat is base damage times speed rounded up; 2.0 at
     * speed 3.0 gives 6.
     */
    private static double threat(Projectile projectile)
    {
        double value;
        if (projectile instanceof DeflectableProjectile custom)
            value = custom.arcanaDeflectionThreat();
        else if (projectile.getPersistentData().contains("arcana_damage"))
            value = projectile.getPersistentData().getDouble("arcana_damage");
        else if (projectile instanceof ThrownTrident)
            value = 8;
        else if (projectile instanceof AbstractArrow arrow)
            value = Math.ceil(arrow.getBaseDamage()
                * projectile.getDeltaMovement().length());
        else if (projectile instanceof LargeFireball)
            value = 12;
        else if (projectile instanceof WitherSkull)
            value = 8;
        else
            value = 4;
        // Non-finite threat falls back to a fixed value; finite threat is clamped.
        return Double.isFinite(value) ? Math.clamp(value, 0, 1000) : 40;
    }

    /**
     * Among the six box faces whose outward direction opposes the incoming motion, the face whose
     * plane lies nearest the point wins. Incoming (1, 0, -1) leaves only the -x and +z faces. The
     * fallback is reached only when no incoming component is nonzero.
     */
    private static Vec3 normal(ServerPlayer player, Vec3 at, Vec3 incoming)
    {
        AABB box = player.getBoundingBox();
        double[] distance = {Math.abs(at.x - box.minX), Math.abs(at.x - box.maxX),
            Math.abs(at.y - box.minY), Math.abs(at.y - box.maxY),
            Math.abs(at.z - box.minZ), Math.abs(at.z - box.maxZ)};
        Vec3[] directions = {new Vec3(-1, 0, 0), new Vec3(1, 0, 0),
            new Vec3(0, -1, 0), new Vec3(0, 1, 0),
            new Vec3(0, 0, -1), new Vec3(0, 0, 1)};
        int best = -1;
        for (int i = 0; i < distance.length; i++)
            if (incoming.dot(directions[i]) < 0
                && (best < 0 || distance[i] < distance[best]))
                best = i;
        return best < 0 ? incoming.normalize().scale(-1) : directions[best];
    }

    /**
     * The squared-length check also rejects components whose squares overflow to infinity, such as
     * x = 1e200.
     */
    private static boolean finite(Vec3 vector)
    {
        return Double.isFinite(vector.x)
            && Double.isFinite(vector.y)
            && Double.isFinite(vector.z)
            && Double.isFinite(vector.lengthSqr());
    }

    /**
     * Converts between the game's Vec3 and the balance Vec, component by component.
     */
    private static DeflectingAuraBalance.Vec vector(Vec3 value)
    {
        return new DeflectingAuraBalance.Vec(value.x, value.y, value.z);
    }

    private static Vec3 vector(DeflectingAuraBalance.Vec value)
    {
        return new Vec3(value.x(), value.y(), value.z());
    }
}
