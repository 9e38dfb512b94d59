/*
 * Spawns hostile summons that climb out of cracks, either for a player's rupture field or for an
 * environmental castle rupture, and then runs their whole life. A spawn method tags each mob's
 * persistent data with its field, its timing and its crack geometry, and registers it in the
 * shared LOADED map. tick slides a newly born mob out of its crack, then turns its AI on. ai picks
 * targets and attacks for it. When its time runs out or its field disappears, ash freezes it and
 * discards it later. The entity events keep LOADED in step with the world, turn deaths of bound
 * mobs into ash and send visual state to new viewers.
 */
package dev.arcana.magic.king;

import dev.arcana.magic.beginner.BeginnerTargets;
import dev.arcana.magic.blockmimic.BlockMimicAggro;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.skycastle.SkyCastleRupture;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "arcana")
public final class RuptureSummons {
    /**
     * A mob counts as bound only when this key holds a UUID. That UUID is the field id for a
     * player field or the rupture id for an environmental one.
     */
    public static final String FIELD = "arcana_rupture";
    public static final String BORN = "arcana_rupture_born";
    /**
     * Absolute game time at which tick turns the mob to ash.
     */
    public static final String UNTIL = "arcana_rupture_until";
    /**
     * Holds the game time crumbling began. While present, the mob is left out of combatCount and
     * ai does nothing.
     */
    public static final String ASH = "arcana_rupture_ash";
    /**
     * The slide out of the crack starts OPEN_TICKS after BORN and lasts 28 ticks, so it ends at
     * tick 36. That is the same tick at which ai starts acting (EMERGE_TICKS).
     */
    public static final int OPEN_TICKS = 8;
    public static final int EMERGE_TICKS = 36;
    public static final int GATE_TICKS = 56;
    /**
     * Ticks between becoming ash and being discarded.
     */
    public static final int ASH_TICKS = 40;

    /**
     * Server-side registry of bound mobs keyed by entity UUID. It is filled by both spawn methods
     * and by joined, and emptied by left and clear. The 160-entry cap checked on spawning covers
     * every field together.
     */
    private static final Map<UUID, Mob> LOADED = new HashMap<>();
    /**
     * Order matters: spawnEnvironmental indexes by slot modulo four, so slot 5 gives SKELETON.
     * spawn indexes by a random draw.
     */
    private static final List<EntityType<? extends Monster>> TYPES = List.of(
        EntityType.ZOMBIE,
        EntityType.SKELETON,
        EntityType.SPIDER,
        EntityType.ENDERMAN
    );

    private RuptureSummons() {}

    public static boolean bound(Entity entity) {
        return entity.getPersistentData().hasUUID(FIELD);
    }

    /**
     * True only for bound mobs flagged as coming from a castle rupture; these use SkyCastleRupture
     * for field liveness and targeting.
     */
    public static boolean environmental(Entity entity) {
        return bound(entity) && entity.getPersistentData().getBoolean("arcana_castle_rupture");
    }

    /**
     * Like count, but mobs already crumbling to ash are excluded.
     */
    public static long combatCount(UUID field) {
        return LOADED.values().stream()
            .filter(m -> !m.isRemoved() && m.isAlive() && !m.getPersistentData().contains(ASH)
                && m.getPersistentData().getUUID(FIELD).equals(field))
            .count();
    }

    /**
     * Returns false on any rejection; a created mob that fails a check is never added and simply
     * dropped. floorMod keeps negative slots in range, so slot -1 picks ENDERMAN. Here `at` is the
     * final exit point, validated before the mob is pushed behind it.
     */
    public static boolean spawnEnvironmental(ServerLevel level, UUID field, int slot, Vec3 at, Vec3 normal, long until) {
        if (LOADED.size() >= 160) return false;
        Monster mob = TYPES.get(Math.floorMod(slot, TYPES.size())).create(level);
        if (mob == null) return false;
        var feet = BlockPos.containing(at);
        // Yaw from atan2(-nx, nz) faces the mob along the normal: normal (0,0,1) gives 0°, normal
        // (1,0,0) gives -90°.
        mob.moveTo(at.x, at.y, at.z, (float)Math.toDegrees(Math.atan2(-normal.x, normal.z)), 0);
        if (!FireWorld.loaded(level, mob.getBoundingBox())
            || !level.getWorldBorder().isWithinBounds(feet)
            || !level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)
            || !level.getBlockState(feet).getFluidState().isEmpty()
            || !level.noCollision(mob)) return false;
        // Passing ZombieGroupData(false, false) stops finalizeSpawn from rolling a baby or jockey
        // zombie.
        EventHooks.finalizeMobSpawn(
            mob, level, level.getCurrentDifficultyAt(feet),
            MobSpawnType.MOB_SUMMONED,
            mob instanceof Zombie ? new Zombie.ZombieGroupData(false, false) : null
        );
        // Finalizing can cancel the spawn or change the mob's size, so collision is checked again.
        if (mob.isSpawnCancelled() || !level.noCollision(mob)) return false;
        // Riders added during finalizing are removed; the list is copied because discarding alters
        // it.
        for (Entity passenger : List.copyOf(mob.getPassengers())) passenger.discard();
        mob.ejectPassengers();
        // Zeroed so a summoned zombie cannot call in vanilla reinforcements when hurt.
        var reinforcement = mob.getAttribute(Attributes.SPAWN_REINFORCEMENTS_CHANCE);
        if (reinforcement != null) {
            reinforcement.removeModifiers();
            reinforcement.setBaseValue(0.0);
        }
        // Starts behind the crack and slides out along the normal while emerging.
        var from = at.subtract(normal.scale(1.8));
        // from = at − 1.8·normal, the start of the 1.8-block slide that tick performs.
        mob.setPos(from);
        mob.setPersistenceRequired();
        mob.setCanPickUpLoot(false);
        // Invulnerable, AI-less and physics-free only while emerging; tick restores all four once
        // the slide finishes.
        mob.setInvulnerable(true);
        mob.setNoAi(true);
        mob.setNoGravity(true);
        mob.noPhysics = true;
        if (mob instanceof Zombie zombie) zombie.setBaby(false);
        if (mob instanceof Skeleton) mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        for (var part : EquipmentSlot.values()) mob.setDropChance(part, 0.0f);
        var data = mob.getPersistentData();
        data.putBoolean("arcana_castle_rupture", true);
        data.putUUID("arcana_owner", field);
        data.putUUID(FIELD, field);
        data.putString("arcana_spell", "arcana:spatial_rupture");
        data.putLong(BORN, level.getGameTime());
        data.putLong(UNTIL, until);
        // Mastery 0 means a ranged cooldown of max(20, 36) = 36 ticks in ai.
        data.putInt("arcana_mastery", 0);
        vector(data, "arcana_rupture_from", from);
        vector(data, "arcana_rupture_direction", normal);
        // Unscaled damage; a skeleton's arrows deal 3.5 / 1.6 ≈ 2.19 of it.
        data.putDouble("arcana_rupture_damage", 3.5);
        // LOADED is only written after the world accepts the mob; joined may already have put it,
        // and putting it again is harmless.
        if (!level.addFreshEntity(mob)) return false;
        LOADED.put(mob.getUUID(), mob);
        RuptureVisuals.send(mob);
        level.playSound(
            null, mob.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
            SoundSource.HOSTILE, 0.75f, 0.65f + slot * 0.035f
        );
        return true;
    }

    /**
     * Integer division halves mastery. Mastery 7, tier 1 gives 8 + 3 + 4 = 15; the ceiling is 8 +
     * 5 + 8 = 21.
     */
    public static int limit(int mastery, int tier) {
        return 8 + Math.clamp(mastery, 0, 10) / 2 + Math.clamp(tier, 0, 2) * 4;
    }

    /**
     * Counts crumbling mobs as well, since only removal or death drops a mob from this count.
     */
    public static long count(UUID field) {
        return LOADED.values().stream()
            .filter(m -> !m.isRemoved() && m.isAlive()
                && m.getPersistentData().getUUID(FIELD).equals(field))
            .count();
    }

    /**
     * Matches on the owner key alone, so ashing mobs and mobs already dead but not removed still
     * count.
     */
    public static long ownerCount(ServerPlayer owner) {
        return LOADED.values().stream()
            .filter(m -> !m.isRemoved()
                && m.getPersistentData().getUUID("arcana_owner").equals(owner.getUUID()))
            .count();
    }

    /**
     * Acts only from age 24 on and only on every 12th tick, with at least 100 ticks of field left.
     * All choices come from seed + age·173 with fixed offsets, so the same field and age repeat
     * the same crack, side, type and positions.
     */
    public static void spawn(ServerPlayer owner, KingFields.Field field) {
        long age = field.level.getGameTime() - field.born;
        if (age < 24 || age % 12 != 0 || field.summons >= limit(field.mastery, field.tier)
            || field.duration - age < 100 || LOADED.size() >= 160) return;
        List<KingFields.Crack> open = field.cracks.stream().filter(c -> c.open).toList();
        if (open.isEmpty()) return;
        long seed = field.seed + age * 173L;
        var crack = open.get((int)(KingShapes.random(seed) * open.size()));
        // Which side of the crack the mob comes out of is decided by a coin draw that flips the
        // normal.
        var normal = KingShapes.right(crack.b.subtract(crack.a).normalize())
            .scale(KingShapes.random(seed + 1) < 0.5 ? -1 : 1);
        var type = TYPES.get((int)(KingShapes.random(seed + 2) * TYPES.size()));
        Monster mob = type.create(field.level);
        if (mob == null) return;
        // One mob is created up front and reused; it is positioned only when one of six candidate
        // points passes.
        for (int attempt = 0; attempt < 6; attempt++) {
            var at = KingWorld.ground(
                owner,
                crack.a.lerp(crack.b, 0.24 + 0.52 * KingShapes.random(seed + 3 + attempt))
            ).add(0, 0.05, 0);
            // Unlike spawnEnvironmental, `at` is the start inside the crack and the checks below
            // test the exit point 1.8 blocks out.
            var exit = at.add(normal.scale(1.8));
            var feet = BlockPos.containing(exit);
            if (!field.level.hasChunkAt(feet)
                || !field.level.getWorldBorder().isWithinBounds(feet)
                || !field.level.isInWorldBounds(feet)
                || !BeginnerTargets.usable(owner, feet)
                || !field.level.getBlockState(feet.below()).isFaceSturdy(field.level, feet.below(), Direction.UP)
                || !field.level.noCollision(mob, mob.getBoundingBox().move(exit.subtract(mob.position())))
                || !field.level.getBlockState(feet).getFluidState().isEmpty()) continue;
            mob.moveTo(at.x, at.y, at.z, (float)Math.toDegrees(Math.atan2(-normal.x, normal.z)), 0);
            mob.setPersistenceRequired();
            mob.setCanPickUpLoot(false);
            mob.setInvulnerable(true);
            mob.setNoAi(true);
            mob.setNoGravity(true);
            mob.noPhysics = true;
            if (mob instanceof Zombie z) z.setBaby(false);
            if (mob instanceof Skeleton) mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
            for (var slot : EquipmentSlot.values()) mob.setDropChance(slot, 0.0f);
            // Mastery 10 and tier 2 give 1 + 0.45 + 0.3 = 1.75, so a base health of 20 becomes 35.
            var power = 1.0 + field.mastery * 0.045 + field.tier * 0.15;
            var health = mob.getAttribute(Attributes.MAX_HEALTH);
            // Health is refilled after the base is raised so the mob starts full.
            if (health != null) { health.setBaseValue(health.getBaseValue() * power); mob.setHealth(mob.getMaxHealth()); }
            var damage = mob.getAttribute(Attributes.ATTACK_DAMAGE);
            if (damage != null) damage.setBaseValue(damage.getBaseValue() * power);
            var data = mob.getPersistentData();
            data.putUUID("arcana_owner", owner.getUUID());
            data.putUUID(FIELD, field.id);
            data.putString("arcana_spell", "arcana:spatial_rupture");
            data.putLong(BORN, field.level.getGameTime());
            // Tied to the field's end, not to this mob's birth, so late summons live for less
            // time.
            data.putLong(UNTIL, field.born + field.duration);
            data.putInt("arcana_mastery", field.mastery);
            vector(data, "arcana_rupture_from", at);
            vector(data, "arcana_rupture_direction", normal);
            data.putDouble("arcana_rupture_damage", 3.5 * power);
            // A rejected add ends this call without retrying or counting it.
            if (!field.level.addFreshEntity(mob)) return;
            // Only successful spawns advance the count that limit caps.
            field.summons++;
            LOADED.put(mob.getUUID(), mob);
            RuptureVisuals.send(mob);
            field.level.playSound(null, mob.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS,
                0.75f, 0.65f + (float)KingShapes.random(seed + 12) * 0.25f);
            return;
        }
    }

    /**
     * Stores a vector as three doubles under prefix_x, prefix_y and prefix_z.
     */
    static void vector(CompoundTag data, String prefix, Vec3 value) {
        data.putDouble(prefix + "_x", value.x);
        data.putDouble(prefix + "_y", value.y);
        data.putDouble(prefix + "_z", value.z);
    }

    /**
     * Missing keys read as 0, giving a zero vector.
     */
    static Vec3 vector(CompoundTag data, String prefix) {
        return new Vec3(data.getDouble(prefix + "_x"), data.getDouble(prefix + "_y"), data.getDouble(prefix + "_z"));
    }

    /**
     * A player field counts as present only while KingFields reports it alive and its owner is
     * alive in this level. Once UNTIL passes or the field is gone, the mob turns to ash, is held
     * still, and is discarded ASH_TICKS later.
     */
    public static void tick(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level) || mob.isRemoved()) return;
        var data = mob.getPersistentData();
        var owner = level.getServer().getPlayerList().getPlayer(data.getUUID("arcana_owner"));
        long now = level.getGameTime();
        var fieldPresent = environmental(mob)
            ? SkyCastleRupture.active(level, data.getUUID(FIELD))
            : KingFields.alive(data.getUUID(FIELD))
                && owner != null && owner.isAlive() && owner.level() == level;
        if (!data.contains(ASH) && (now >= data.getLong(UNTIL) || !fieldPresent)) ash(mob);
        if (data.contains(ASH)) {
            mob.setDeltaMovement(Vec3.ZERO);
            if (now - data.getLong(ASH) >= ASH_TICKS) mob.discard();
            return;
        }
        // Progress is 0 at OPEN_TICKS after birth and 1 at 36 ticks; 22 ticks after birth gives
        // 0.5.
        double progress = (now - data.getLong(BORN) - OPEN_TICKS) / 28.0;
        if (progress < 1.0) {
            var pos = vector(data, "arcana_rupture_from")
                .add(vector(data, "arcana_rupture_direction").scale(1.8 * KingShapes.smooth(progress)));
            mob.setPos(pos);
            mob.setDeltaMovement(Vec3.ZERO);
            return;
        }
        // isNoAi acts as a one-time "still emerging" flag. The mob snaps to the exact exit point,
        // then physics, gravity, damage and AI come back.
        if (mob.isNoAi()) {
            mob.setPos(vector(data, "arcana_rupture_from").add(vector(data, "arcana_rupture_direction").scale(1.8)));
            mob.setNoAi(false);
            mob.setNoGravity(false);
            mob.setInvulnerable(false);
            mob.noPhysics = false;
        }
        // Drops any target, including one set by vanilla goals, that canAttack rejects.
        if (mob.getTarget() != null && !canAttack(owner, mob, mob.getTarget())) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
        // Visual state is sent again every 40 ticks.
        if (now % 40 == 0) RuptureVisuals.send(mob);
    }

    /**
     * Player summons never target their owner, themselves, spectators, invulnerable, hidden or
     * allied entities, and target nothing once the owner is gone. A null target yields false.
     */
    public static boolean canAttack(ServerPlayer owner, Mob self, LivingEntity target) {
        if (environmental(self)) return SkyCastleRupture.canAttack(self, target);
        return owner != null && owner.isAlive() && owner.level() == self.level()
            && target != null && target != owner && target != self && target.isAlive()
            && !target.isRemoved() && target.level() == self.level() && !target.isSpectator()
            && !target.isInvulnerable() && target.isAttackable()
            && !BlockMimicAggro.hidden(target)
            && !SaintTargets.ally(owner, target)
            && !SummonAction.friendly(owner, target);
    }

    /**
     * Does nothing unless the field is present, the mob is neither ash nor past UNTIL, and
     * EMERGE_TICKS have passed since birth.
     */
    public static void ai(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)) return;
        var data = mob.getPersistentData();
        long now = level.getGameTime();
        var owner = level.getServer().getPlayerList().getPlayer(data.getUUID("arcana_owner"));
        boolean fieldPresent = environmental(mob)
            ? SkyCastleRupture.active(level, data.getUUID(FIELD))
            : owner != null && owner.isAlive() && owner.level() == level
                && KingFields.alive(data.getUUID(FIELD));
        if (!fieldPresent
            || data.contains(ASH) || now >= data.getLong(UNTIL)
            || now - data.getLong(BORN) < EMERGE_TICKS) return;
        var target = mob.getTarget();
        // canAttack rejects null first, so the distance is only measured for a real target;
        // targets beyond 48 blocks are dropped.
        if (!canAttack(owner, mob, target) || mob.distanceToSqr(target) > 48.0 * 48.0) target = null;
        // Retargeting is staggered by entity id so summons don't all scan on the same tick.
        if (target == null && mob.tickCount % 10 == Math.floorMod(mob.getId(), 10)) {
            // Picks the nearest visible valid entity within a box inflated by 36 blocks.
            target = level.getEntitiesOfClass(
                    LivingEntity.class,
                    mob.getBoundingBox().inflate(36),
                    e -> canAttack(owner, mob, e) && mob.hasLineOfSight(e)
                )
                .stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        }
        mob.setTarget(target);
        // Refreshes the line-of-sight cache that the checks below read.
        mob.getSensing().tick();
        if (target != null) {
            mob.getLookControl().setLookAt(target, 30, 30);
            if (mob.tickCount % 10 == 0) mob.getNavigation().moveTo(target, 1.15);
            boolean ranged = mob instanceof Skeleton;
            // 400 is 20 squared: a skeleton within 20 blocks that can see its target stops and
            // shoots. Otherwise it falls through to the melee check.
            if (ranged && mob.distanceToSqr(target) < 400 && mob.getSensing().hasLineOfSight(target)) {
                mob.getNavigation().stop();
                if (now >= data.getLong("arcana_rupture_attack")) {
                    var arrow = new Arrow(level, mob, new ItemStack(Items.ARROW), mob.getMainHandItem());
                    arrow.setBaseDamage(data.getDouble("arcana_rupture_damage") / 1.6);
                    arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
                    var shot = target.getEyePosition().subtract(arrow.position());
                    // The aim is lifted by 15% of the horizontal distance, so at 10 blocks it is
                    // raised 1.5 blocks.
                    arrow.shoot(shot.x, shot.y + shot.horizontalDistance() * 0.15, shot.z, 1.6f, 2f);
                    level.addFreshEntity(arrow);
                    mob.playSound(SoundEvents.SKELETON_SHOOT, 1.0f, 0.85f);
                    // The cooldown shrinks with mastery but never below 20 ticks: mastery 10 gives
                    // 26.
                    data.putLong("arcana_rupture_attack", now + Math.max(20, 36 - data.getInt("arcana_mastery")));
                }
            } else if (mob.isWithinMeleeAttackRange(target)
                && mob.getSensing().hasLineOfSight(target)
                && now >= data.getLong("arcana_rupture_attack")) {
                // Mastery is credited only when the hit lands and the owner is online.
                if (mob.doHurtTarget(target) && owner != null) SpellMastery.combat(owner, "arcana:spatial_rupture");
                mob.swing(InteractionHand.MAIN_HAND);
                // The melee cooldown of 24 ticks shares its key with the ranged one.
                data.putLong("arcana_rupture_attack", now + 24);
            }
        } else if (owner != null && mob.distanceToSqr(owner) > 8 * 8) {
            if (mob.tickCount % 20 == 0) mob.getNavigation().moveTo(owner, 1);
        } else {
            mob.getNavigation().stop();
        }
        // Navigation and the move, look and jump controls are advanced here, after the orders
        // above.
        mob.getNavigation().tick();
        mob.getMoveControl().tick();
        mob.getLookControl().tick();
        mob.getJumpControl().tick();
    }

    /**
     * Calling it again has no effect. It records the start time that tick uses to discard the mob
     * ASH_TICKS later.
     */
    public static void ash(Mob mob) {
        var data = mob.getPersistentData();
        if (data.contains(ASH) || mob.isRemoved()) return;
        data.putLong(ASH, mob.level().getGameTime());
        mob.ejectPassengers();
        mob.setTarget(null);
        mob.getNavigation().stop();
        mob.setNoAi(true);
        mob.setNoGravity(true);
        mob.setInvulnerable(true);
        mob.setDeltaMovement(Vec3.ZERO);
        mob.noPhysics = true;
        RuptureVisuals.send(mob);
        mob.playSound(SoundEvents.SOUL_ESCAPE.value(), 0.7f, 0.7f);
    }

    /**
     * Iterates a snapshot of LOADED. Mobs stay in the map until their discard fires left.
     */
    public static void end(UUID field) {
        for (Mob mob : List.copyOf(LOADED.values())) {
            if (mob.getPersistentData().getUUID(FIELD).equals(field)) ash(mob);
        }
    }

    /**
     * Forgets every mob without turning any of them to ash.
     */
    public static void clear() { LOADED.clear(); }

    /**
     * Map.of rejects null values, so a missing target is reported as an empty string.
     */
    public static List<Map<String, Object>> debug(ServerPlayer owner) {
        return LOADED.values().stream()
            .filter(m -> m.getPersistentData().getUUID("arcana_owner").equals(owner.getUUID()))
            .map(m -> Map.<String, Object>of(
                "id", m.getUUID().toString(),
                "type", BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString(),
                "at", List.of(m.getX(), m.getY(), m.getZ()),
                "ash", m.getPersistentData().contains(ASH),
                "until", m.getPersistentData().getLong(UNTIL),
                "target", m.getTarget() == null ? "" : m.getTarget().getUUID().toString()
            ))
            .toList();
    }

    // Bound summons never die normally; they crumble to ash instead.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent event) {
        // LOWEST priority lets other handlers cancel first. Health is set to 1 so the mob is not
        // left at zero health while it crumbles.
        if (!event.isCanceled() && event.getEntity() instanceof Mob mob && bound(mob)) {
            event.setCanceled(true);
            mob.setHealth(1);
            ash(mob);
        }
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Re-registers bound mobs when they are loaded from saved chunks, so LOADED follows the
        // server world.
        if (!event.getLevel().isClientSide && event.getEntity() instanceof Mob mob && bound(mob)) {
            LOADED.put(mob.getUUID(), mob);
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        // Covers discards after ash and chunk unloads alike.
        if (!event.getLevel().isClientSide && bound(event.getEntity())) {
            LOADED.remove(event.getEntity().getUUID());
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // A player who starts tracking a bound mob gets its current visual state at once, rather
        // than waiting for the next 40-tick resend.
        if (event.getEntity() instanceof ServerPlayer player
            && event.getTarget() instanceof Mob mob && bound(mob)) {
            PacketDistributor.sendToPlayer(player, RuptureVisuals.state(mob));
        }
    }
}
