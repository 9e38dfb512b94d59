/*
 * Runs the lifecycle of summoned mobs bound to a player, tracked by markers in each mob's
 * persistent NBT and by a UUID list in the owner's profile. prepare and emerge create an inert,
 * invulnerable body tagged with owner and spell; awaken clears the emerging flag and adds its UUID
 * to the profile list; tick and ai then drive it every tick. Most entry points first check
 * registered, which needs both the profile entry and matching tags. Departure always goes through
 * depart, which freezes the body and records a descent that returning plays out before discarding
 * it. removed and sustain keep the profile list in step with live bodies, and leave imprisoned
 * summons listed.
 */
package dev.arcana.magic.server;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.blockmimic.BlockMimicAggro;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.data.MobExistence;
import dev.arcana.magic.eyes.NewEyePowers;
import dev.arcana.magic.king.RuptureSummons;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.sins.Sins;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Owned summon registry and the shared duration, combat, spawn, and soul-color path. */
public final class SummonAction {
    /**
     * Length of the dissolve in ticks. returning discards the body once its age reaches this
     * value. farewell sends it together with the elapsed fraction.
     */
    private static final int RETURN_TICKS = 36;
    /**
     * Persistent flag for a former unique shadow; once it is set, tick only moves the body through
     * its return.
     */
    private static final String RETIRED_SHADOW = "arcana_retired_shadow";
    /**
     * Dissolve color used for a retired shadow whose owner is not online.
     */
    private static final int SHADOW_SMOKE = 0x5E5670;

    public static EntityType<?> type(MagicCatalog.Spell spell) {
        return BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(spell.summon().entity()));
    }

    /**
     * Radius for a spell before any body exists. The existence EP of the entity type is multiplied
     * by the upgrade's EP factor and truncated to int, then scaled by the summon and upgrade
     * scales. For example, EP 10 with factor 1.5 passes 15 to circleScale.
     */
    public static float radius(ServerPlayer owner, MagicCatalog.Spell spell) {
        MagicCatalog.Upgrade upgrade = SpellEvolution.upgrade(owner, spell.id());
        if (spell.summon().count() > 1) {
            // Group summons share one fixed-size circle.
            return 3.8f;
        }
        int ep = (int) (MobExistence.INSTANCE.ep(type(spell)) * upgrade.ep());
        return (float) (1.02 * MobExistence.circleScale(ep) * spell.summon().scale() * upgrade.scale());
    }

    /** Circle radius of a live summon, from its stored EP and current scale. */
    public static float radius(Mob mob) {
        // An absent arcana_mob_ep key reads as 0, and circleScale receives that 0 as it is.
        int ep = mob.getPersistentData().getInt("arcana_mob_ep");
        return 1.02F * MobExistence.circleScale(ep) * mob.getScale();
    }

    /**
     * Any entity carrying an arcana_owner UUID counts, whoever the owner is; callers compare the
     * UUID themselves.
     */
    public static boolean owned(Entity mob) {
        return mob.getPersistentData().hasUUID("arcana_owner");
    }

    /**
     * True from the moment depart writes arcana_return_start until the body is discarded.
     */
    public static boolean departing(Entity mob) {
        return mob.getPersistentData().contains("arcana_return_start");
    }

    public static boolean registered(ServerPlayer owner, Mob mob) {
        // Borrowed beast bodies never count as registered summons.
        return !NewEyePowers.beast(mob) && mob.isAlive() && mob.level() == owner.level()
                && owned(mob) && mob.getPersistentData().getUUID("arcana_owner").equals(owner.getUUID())
                && !mob.getPersistentData().getBoolean("arcana_emerging") && !departing(mob)
                && MagicServer.INSTANCE.profile(owner).summons.contains(mob.getUUID().toString());
    }

    /**
     * Resolves each profile UUID only in the owner's current level and keeps those that pass
     * registered. Bodies that are unloaded, in other levels or imprisoned are skipped here but
     * stay in the profile. The profile's iteration order sets the list order, which the hover
     * orbit uses as each body's phase index.
     */
    public static List<Mob> active(ServerPlayer owner) {
        ArrayList<Mob> result = new ArrayList<>();
        for (String id : MagicServer.INSTANCE.profile(owner).summons) {
            Entity entity = owner.serverLevel().getEntity(UUID.fromString(id));
            if (entity instanceof Mob mob && registered(owner, mob)) result.add(mob);
        }
        return result;
    }

    /**
     * Sums the raw stored upkeep values, without the per-owner pricing that upkeepCost applies
     * through ManaPool.costFor.
     */
    public static int upkeep(ServerPlayer owner) {
        return active(owner).stream().mapToInt(mob -> mob.getPersistentData().getInt("arcana_upkeep")).sum();
    }

    /** Upkeep for every active summon tethered to the owner's pool. */
    public static double upkeepCost(ServerPlayer owner) {
        return active(owner).stream()
                .mapToDouble(mob -> ManaPool.costFor(owner, mob,
                        mob.getPersistentData().getInt("arcana_upkeep")))
                .sum();
    }

    /**
     * Prunes vanished summons from the profile and charges upkeep for the active ones;
     * imprisoned summons stay registered.
     */
    public static void sustain(ServerPlayer owner) {
        MagicProfile data = MagicServer.INSTANCE.profile(owner);
        List<Mob> mobs = active(owner);
        // The keep-set holds live active summons plus any profile entry that PrisonRealms reports
        // as captured. retainAll drops everything else, including bodies that are only unloaded or
        // in another level, and the profile is saved only when something was removed.
        HashSet<String> ids = new HashSet<>(mobs.stream().map(mob -> mob.getUUID().toString()).toList());
        for (String id : data.summons) {
            if (PrisonRealms.captured(owner.server, UUID.fromString(id))) ids.add(id);
        }
        if (data.summons.retainAll(ids)) {
            data.save(owner);
        }
        // With no active summons nothing is charged, even when imprisoned entries remain.
        if (mobs.isEmpty()) {
            return;
        }
        if (!ManaPool.spendQuoted(owner, upkeepCost(owner))) {
            // Out of mana: empty the pool and send every summon back.
            ManaPool.set(owner, 0.0);
            dismissAll(owner, false);
            MagicServer.notice(owner, "INFO", ArcanaText.tr("arcana.summon.magicule_out"));
        }
    }

    /**
     * Each active summon receives the entity the owner struck; command filters out the roles and
     * targets it rejects.
     */
    public static void ownerHit(ServerPlayer owner, LivingEntity target) {
        for (Mob mob : active(owner)) command(owner, mob, target);
    }

    public static void command(ServerPlayer owner, Mob mob, LivingEntity target) {
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(mob.getPersistentData().getString("arcana_spell"));
        // Only GUARD and ASSAULT summons take commands. The target must be alive, vulnerable and
        // non-friendly, in the owner's level, and within 40 blocks of the owner (1600 is 40
        // squared). Otherwise the call does nothing.
        if (!registered(owner, mob) || spell == null || spell.summon() == null
                || (spell.summon().role() != MagicCatalog.Role.GUARD
                && spell.summon().role() != MagicCatalog.Role.ASSAULT)
                || target == mob || !target.isAlive() || target.isInvulnerable()
                || target.level() != owner.level() || target.distanceToSqr(owner) > 1600.0
                || friendly(owner, target)) {
            return;
        }
        // A command expires after 30 seconds.
        CompoundTag tag = mob.getPersistentData();
        tag.putUUID("arcana_command_target", target.getUUID());
        // The expiry is 600 ticks ahead. Every tick, ai re-checks it along with the same 40-block
        // range and drops the command when either check fails.
        tag.putLong("arcana_command_until", owner.serverLevel().getGameTime() + 30L * 20L);
        mob.setTarget(target);
    }

    /**
     * Dismisses the owner's summon under the crosshair and returns true; refuses when another
     * entity is aimed at, and returns false when nothing is.
     */
    public static boolean dismissAimed(ServerPlayer owner) {
        Vec3 from = owner.getEyePosition();
        Vec3 end = from.add(owner.getLookAngle()
                .scale(Math.max(owner.blockInteractionRange(), owner.entityInteractionRange())));
        // The ray stops at the first block outline, and distance starts at that hit's squared
        // distance. Only entities nearer than the wall can therefore be chosen.
        BlockHitResult block = owner.level().clip(new ClipContext(
                from, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, owner));
        Entity nearest = null;
        double distance = from.distanceToSqr(block.getLocation());
        // Candidates come from the owner's box swept along the ray and grown by one block. Each
        // candidate's box is grown by its pick radius. An eye already inside the box counts as
        // distance zero, and the nearest hit wins.
        for (Entity entity : owner.level().getEntities(owner,
                owner.getBoundingBox().expandTowards(end.subtract(from)).inflate(1.0),
                candidate -> candidate.isPickable() && !candidate.isSpectator())) {
            AABB box = entity.getBoundingBox().inflate(entity.getPickRadius());
            Optional<Vec3> hit = box.contains(from) ? Optional.of(from) : box.clip(from, block.getLocation());
            if (hit.isPresent() && from.distanceToSqr(hit.get()) < distance) {
                distance = from.distanceToSqr(hit.get());
                nearest = entity;
            }
        }
        if (nearest instanceof Mob mob && registered(owner, mob)) {
            dismiss(owner, mob, true);
            MagicServer.notice(owner, "INFO", ArcanaText.tr("arcana.summon.returns", mob.getName()));
            return true;
        }
        // Any other entity under the crosshair raises a Refusal rather than returning false. This
        // includes the owner's own summon while it is emerging or departing. The caller only gets
        // false when the ray meets no entity.
        if (nearest != null) {
            throw Refusal.of("arcana.summon.aim_familiar");
        }
        return false;
    }

    /**
     * Walks a fresh active() list. dismiss removes entries from the profile as it goes, which does
     * not disturb this separate list.
     */
    public static void dismissAll(ServerPlayer owner, boolean gesture) {
        boolean playGesture = gesture;
        for (Mob mob : active(owner)) {
            dismiss(owner, mob, playGesture);
            // Only the first dismissal plays the gesture.
            playGesture = false;
        }
    }

    /** Removes every loaded summon of the owner and unregisters all but imprisoned ones. */
    public static void clear(ServerPlayer owner) {
        MagicProfile data = MagicServer.INSTANCE.profile(owner);
        // Iterates a copy because endCustom calls removed, which can take entries out of the
        // profile list during the loop.
        for (String id : List.copyOf(data.summons)) {
            // Unlike active(), every level is searched, so summons left in other dimensions are
            // also removed.
            for (ServerLevel level : owner.server.getAllLevels()) {
                if (PrisonRealms.captured(owner.server, UUID.fromString(id))) {
                    // Imprisoned summons are left in place and stay registered.
                    continue;
                }
                Entity entity = level.getEntity(UUID.fromString(id));
                if (entity instanceof Mob mob && owned(mob)
                        && mob.getPersistentData().getUUID("arcana_owner").equals(owner.getUUID())) {
                    mob.ejectPassengers();
                    // Custom summons leave through the shared dissolve; others vanish at once.
                    if (SummonBehaviours.custom(mob)) endCustom(mob, data.soulColor);
                    else mob.discard();
                }
            }
        }
        // Imprisoned entries survive. Every other entry is dropped whether or not a body was
        // found, and the profile is saved in every case.
        data.summons.removeIf(entry -> !PrisonRealms.captured(owner.server, UUID.fromString(entry)));
        data.save(owner);
    }

    /**
     * depart must run before farewell, because farewell reads the return tags depart has just
     * written, giving progress 0. The body is also unregistered at once, so registered and
     * active() stop seeing it within this same tick.
     */
    private static void dismiss(ServerPlayer owner, Mob mob, boolean gesture) {
        if (!registered(owner, mob)) {
            return;
        }
        depart(mob, MagicServer.INSTANCE.profile(owner).soulColor);
        removed(mob);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(mob, farewell(mob, gesture));
        MagicSounds.at(mob, "summon_dismiss");
    }

    /** Shared dissolve immobilisation for voluntary, failed, and custom departures. */
    private static void depart(Mob mob, int color) {
        CompoundTag tag = mob.getPersistentData();
        Vec3 from = mob.position().add(0.0, 0.05, 0.0);
        // The ray starts 0.05 above the feet and runs 64 blocks down against collision shapes,
        // ignoring fluids. The floor is set 0.02 above the hit.
        BlockHitResult ground = mob.level().clip(new ClipContext(from,
                from.add(0.0, -64.0, 0.0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, mob));
        // The summon sinks into the ground below it, or stays at its height if none is found.
        double floor = ground.getType() == HitResult.Type.BLOCK
                ? ground.getLocation().y + 0.02 : mob.getY();
        // Start time, position, floor, color and radius are stored once, so returning and every
        // later farewell packet replay the same path.
        tag.putLong("arcana_return_start", mob.level().getGameTime());
        tag.putDouble("arcana_return_x", mob.getX());
        tag.putDouble("arcana_return_y", mob.getY());
        tag.putDouble("arcana_return_z", mob.getZ());
        tag.putDouble("arcana_return_floor", floor);
        tag.putInt("arcana_return_color", color);
        // The radius is read here from the current scale and the stored EP.
        tag.putFloat("arcana_return_radius", radius(mob));
        mob.ejectPassengers();
        mob.setTarget(null);
        mob.getNavigation().stop();
        // Drop timed attack and command state.
        tag.remove("arcana_sonic_at");
        tag.remove("arcana_command_target");
        tag.remove("arcana_command_until");
        // With AI, gravity and physics off and invulnerability on, the body cannot wander, fall or
        // die. From here on only returning moves it, until it is discarded.
        mob.setNoAi(true);
        mob.setNoGravity(true);
        mob.setInvulnerable(true);
        mob.noPhysics = true;
        mob.setDeltaMovement(Vec3.ZERO);
    }

    /** Sends a custom summon away through the same dissolve wave and unregisters it. */
    private static void endCustom(Mob mob, int color) {
        if (departing(mob)) {
            return;
        }
        depart(mob, color);
        removed(mob);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(mob, farewell(mob, false));
    }

    /**
     * Progress is elapsed ticks over RETURN_TICKS. It is 0 right after depart, and a body 18 ticks
     * into its return gives 0.5. The vertical coordinate sent is the stored floor, not the
     * starting height.
     */
    public static MagicPackets.Farewell farewell(Mob mob, boolean gesture) {
        CompoundTag tag = mob.getPersistentData();
        return new MagicPackets.Farewell(mob.getUUID(), tag.getUUID("arcana_owner"),
                tag.getDouble("arcana_return_x"), tag.getDouble("arcana_return_floor"),
                tag.getDouble("arcana_return_z"), tag.getFloat("arcana_return_radius"),
                tag.getInt("arcana_return_color"),
                (mob.level().getGameTime() - tag.getLong("arcana_return_start")) / (float) RETURN_TICKS,
                RETURN_TICKS, gesture);
    }

    private static void returning(Mob mob) {
        CompoundTag tag = mob.getPersistentData();
        long age = mob.level().getGameTime() - tag.getLong("arcana_return_start");
        // Five-tick lead-in, then a twenty-seven-tick smoothstep descent.
        double progress = Math.clamp((age - 5.0) / 27.0, 0.0, 1.0);
        // Smoothstep 3p² − 2p³. Age 5 or less gives 0, and age 18.5 gives p = 0.5 and ease 0.5.
        // From age 32 the body rests at end for four ticks until age 36 discards it.
        double ease = progress * progress * (3.0 - 2.0 * progress);
        double start = tag.getDouble("arcana_return_y");
        // Sink the whole body slightly below the floor anchor.
        double end = tag.getDouble("arcana_return_floor") - mob.getBbHeight() - 0.15;
        // Every tick sets an absolute position; no velocity is kept.
        mob.setDeltaMovement(Vec3.ZERO);
        mob.setPos(tag.getDouble("arcana_return_x"), start + (end - start) * ease,
                tag.getDouble("arcana_return_z"));
        if (age >= RETURN_TICKS) {
            mob.discard();
        }
    }

    /**
     * Builds the body without adding it to the world, and throws not_living unless the type is a
     * Mob. Max health is set before setHealth, so the body starts full. arcana_damage is written
     * before the attack attribute reads it back.
     */
    public static Mob prepare(ServerPlayer owner, MagicCatalog.Spell spell) {
        Entity entity = type(spell).create(owner.serverLevel());
        if (entity instanceof Mob mob) {
            // Only zombie types take the spell's baby flag.
            if (mob instanceof Zombie zombie) zombie.setBaby(spell.summon().baby());
            MagicCatalog.Upgrade upgrade = SpellEvolution.upgrade(owner, spell.id());
            AttributeInstance scale = mob.getAttribute(Attributes.SCALE);
            // The base scale is the product of the spell and upgrade scales, for example 1.2 × 1.5
            // = 1.8. radius(Mob) later uses getScale, which includes this attribute.
            if (scale != null) scale.setBaseValue(spell.summon().scale() * upgrade.scale());
            mob.setNoAi(true);
            mob.setNoGravity(true);
            mob.setPersistenceRequired();
            // Inert and intangible until it has fully emerged.
            mob.setInvulnerable(true);
            mob.noPhysics = true;
            int tier = SpellEvolution.tier(owner, spell.id());
            // Names are cleared here, and tick keeps clearing any name that appears later.
            mob.setCustomName(null);
            mob.setCustomNameVisible(false);
            mob.setCanPickUpLoot(false);
            CompoundTag tag = mob.getPersistentData();
            tag.putUUID("arcana_owner", owner.getUUID());
            // Not registered in the owner's army until it awakens.
            tag.putBoolean("arcana_emerging", true);
            tag.putString("arcana_spell", spell.id());
            SummonBehaviours.prepare(owner, mob, spell);
            // A body implementing WardenMount records the owner's UUID and has its step height
            // raised to one block.
            if (mob instanceof WardenMount warden) {
                warden.arcana$owner(owner.getUUID());
                AttributeInstance stepHeight = mob.getAttribute(Attributes.STEP_HEIGHT);
                if (stepHeight != null) stepHeight.setBaseValue(1.0);
            }
            int mastery = SpellMastery.level(owner, spell.id());
            double power = SpellMastery.damage(owner, spell.id());
            tag.putInt("arcana_mastery", mastery);
            // Stored damage is the catalog damage times the mastery multiplier, for example 6 ×
            // 1.25 = 7.5. Melee reaches it through the attack attribute, and arrows use it divided
            // by 1.6.
            tag.putDouble("arcana_damage", spell.summon().damage() * power);
            tag.putInt("arcana_tier", tier);
            tag.putInt("arcana_upkeep", SpellEvolution.upkeep(owner, spell));
            // Upgrade values are stored on the body so it keeps them for its lifetime.
            tag.putDouble("arcana_ep_multiplier", upgrade.ep());
            tag.putDouble("arcana_power", power);
            tag.putDouble("arcana_explosion", upgrade.explosion());
            tag.putInt("arcana_attack_ticks", upgrade.attackTicks());
            tag.putDouble("arcana_scouting", upgrade.scouting());
            tag.putDouble("arcana_heal", upgrade.heal());
            AttributeInstance health = mob.getAttribute(Attributes.MAX_HEALTH);
            if (health != null) {
                // Health gains 3% per mastery level on top of the upgrade factor. Base 20 at
                // mastery 10 with factor 1.5 gives 20 × 1.3 × 1.5 = 39.
                health.setBaseValue(spell.summon().health() * (1.0 + 0.03 * mastery) * upgrade.health());
                mob.setHealth(mob.getMaxHealth());
            }
            AttributeInstance damage = mob.getAttribute(Attributes.ATTACK_DAMAGE);
            if (damage != null) damage.setBaseValue(tag.getDouble("arcana_damage"));
            // Skeleton types get a default weapon here; equip replaces it when the upgrade names
            // gear.
            if (mob instanceof AbstractSkeleton) {
                mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(
                        mob instanceof WitherSkeleton ? Items.STONE_SWORD : Items.BOW));
            }
            // Upgrade gear never drops.
            equip(mob, upgrade.equipment());
            return mob;
        }
        throw Refusal.of("arcana.summon.not_living");
    }

    /**
     * An empty gear string changes nothing. "netherite" selects the netherite set, and any other
     * non-empty value gives iron armor. Every piece is given drop chance 0.
     */
    private static void equip(Mob mob, String gear) {
        if (gear.isEmpty()) return;
        boolean maximum = gear.equals("netherite");
        Item[] items = maximum ? new Item[]{Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE,
                Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS}
                : new Item[]{Items.IRON_HELMET, Items.IRON_CHESTPLATE,
                Items.IRON_LEGGINGS, Items.IRON_BOOTS};
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET};
        for (int i = 0; i < slots.length; i++) {
            mob.setItemSlot(slots[i], new ItemStack(items[i]));
            mob.setDropChance(slots[i], 0.0f);
        }
        // Only Skeleton, not every AbstractSkeleton, counts as an archer, so wither skeletons get
        // a sword.
        boolean archer = mob instanceof Skeleton;
        ItemStack weapon = new ItemStack(archer ? Items.BOW
                : maximum ? Items.NETHERITE_SWORD : Items.DIAMOND_SWORD);
        // Archers get Power 5 with netherite or Power 2 with iron. Non-archers get Sharpness 2 on
        // a netherite sword, and the diamond sword stays unenchanted.
        if (archer || maximum) {
            weapon.enchant(mob.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                            .getOrThrow(archer ? Enchantments.POWER : Enchantments.SHARPNESS),
                    archer ? (maximum ? 5 : 2) : 2);
        }
        mob.setItemSlot(EquipmentSlot.MAINHAND, weapon);
        mob.setDropChance(EquipmentSlot.MAINHAND, 0.0f);
    }

    /**
     * Places the body one body-height below the point, so it starts buried, and turns it 180
     * degrees from the owner's yaw. The stored emerge data is what arrival reports. The body stays
     * in the emerging state, and tick discards it unless MagicServer still expects it, until
     * awaken is called.
     */
    public static Mob emerge(ServerPlayer owner, Vec3 at, MagicCatalog.Spell spell, int duration) {
        Mob mob = prepare(owner, spell);
        mob.moveTo(at.x, at.y - mob.getBbHeight(), at.z, owner.getYRot() + 180.0F, 0.0F);
        CompoundTag tag = mob.getPersistentData();
        tag.putLong("arcana_emerge_start", owner.level().getGameTime());
        tag.putInt("arcana_emerge_duration", duration);
        tag.putDouble("arcana_emerge_x", at.x);
        tag.putDouble("arcana_emerge_y", at.y);
        tag.putDouble("arcana_emerge_z", at.z);
        tag.putInt("arcana_emerge_color", MagicServer.INSTANCE.profile(owner).soulColor);
        // A body the level refuses to add is reported as the no_room refusal.
        if (!owner.serverLevel().addFreshEntity(mob)) {
            throw Refusal.of("arcana.summon.no_room");
        }
        MagicSounds.at(owner.serverLevel(), at, "summon_rise", 0.8f, 1.0f);
        return mob;
    }

    /**
     * Reports the stored emerge point, the current circle radius, the soul color, ticks elapsed
     * since the emerge started and the total duration. When sent late, the elapsed count tells how
     * far the rise already is.
     */
    public static MagicPackets.Arrival arrival(Mob mob) {
        CompoundTag t = mob.getPersistentData();
        return new MagicPackets.Arrival(mob.getUUID(), t.getDouble("arcana_emerge_x"),
                t.getDouble("arcana_emerge_y"), t.getDouble("arcana_emerge_z"),
                radius(mob), t.getInt("arcana_emerge_color"),
                mob.level().getGameTime() - t.getLong("arcana_emerge_start"),
                t.getInt("arcana_emerge_duration"));
    }

    /**
     * Follows emerge and assumes the stored spell still resolves; it does not check the owner tags
     * itself. A summon that hovers without flying keeps its AI off, because tick moves it along an
     * orbit. Hovering or flying disables gravity.
     */
    public static void awaken(ServerPlayer owner, Mob mob) {
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(mob.getPersistentData().getString("arcana_spell"));
        mob.getPersistentData().remove("arcana_emerging");
        // The summon becomes tangible and, unless it hovers without flying, gets its AI back.
        mob.setInvulnerable(false);
        mob.noPhysics = false;
        mob.setNoAi(spell.summon().hover() > 0.0 && !spell.summon().flying());
        mob.setNoGravity(spell.summon().hover() > 0.0 || spell.summon().flying());
        // Only hits taken after awakening count as threats.
        mob.getPersistentData().putInt("arcana_awakened", owner.tickCount);
        MagicProfile data = MagicServer.INSTANCE.profile(owner);
        // Adding the UUID is what lets registered, active and sustain see the body from now on.
        data.summons.add(mob.getUUID().toString());
        data.save(owner);
        MagicSounds.at(mob, "summon_awaken");
        // Group summons awaken without a notice.
        if (spell.summon().count() == 1) {
            MagicServer.notice(owner, "INFO", ArcanaText.tr("arcana.summon.awakened", ArcanaText.spell(spell)));
        }
    }

    /** Remove dead or vanished summons from their owner's stored army and persist the correction. */
    public static void removed(Mob mob) {
        // Imprisoned summons keep their registration.
        if (PrisonRealms.captured(mob)) {
            return;
        }
        // Only an online owner's list is corrected. An offline owner's entry stays until sustain
        // drops entries whose body is not active.
        if (!(mob.level() instanceof ServerLevel level) || !owned(mob)) return;
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(mob.getPersistentData().getUUID("arcana_owner"));
        if (owner == null) return;
        MagicProfile data = MagicServer.INSTANCE.profile(owner);
        if (data.summons.remove(mob.getUUID().toString())) data.save(owner);
    }

    public static void execute(AbilityInstance cast, AbilityDefinition.Action action, int eventIndex) {
        // Summons can only be created through a contract, never as an ability action.
        throw Refusal.of("arcana.summon.contract_only");
    }

    private static void forgetRemovedThrall(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag tag = mob.getPersistentData();
        boolean shadow = tag.getBoolean("arcana_unique_shadow");
        // The key set is copied because the loop removes keys from the same tag.
        List<String> keys = List.copyOf(tag.getAllKeys());
        for (String key : keys) {
            if (key.startsWith("arcana_unique_")) {
                tag.remove(key);
            }
        }
        // A shadow with an owner tag is flagged retired and dissolves. Tick then only runs
        // returning for it, and it is not unregistered here. Any other thrall loses its owner tag,
        // so owned fails and tick stops managing it.
        if (shadow && owned(mob)) {
            // A former shadow is retired and sent away through the dissolve.
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(tag.getUUID("arcana_owner"));
            tag.putBoolean(RETIRED_SHADOW, true);
            depart(mob, owner == null ? SHADOW_SMOKE : MagicServer.INSTANCE.profile(owner).soulColor);
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(mob, farewell(mob, false));
            MagicSounds.at(mob, "summon_dismiss");
            return;
        }
        tag.remove("arcana_owner");
    }

    /**
     * Stages run in a fixed priority: mending, borrowed beast and rupture bodies exit first, then
     * thrall cleanup and imprisonment. After those come retired shadows, emerging, departing and
     * invalid summons, and finally active ones. Each early return means later stages never run for
     * that state.
     */
    public static void tick(Mob mob) {
        if (mob.getPersistentData().getBoolean("arcana_mending_familiar")) {
            return;
        }
        if (NewEyePowers.beast(mob)) {
            // A borrowed body is not an ordinary familiar.
            return;
        }
        if (RuptureSummons.bound(mob)) {
            // Rupture summons have their own lifecycle.
            RuptureSummons.tick(mob);
            return;
        }
        // This runs before the capture and owner checks, so even a captured thrall loses its
        // unique tags.
        if (mob.getPersistentData().contains("arcana_unique_thrall")) {
            forgetRemovedThrall(mob);
        }
        // Imprisoned summons are left untouched.
        if (PrisonRealms.captured(mob)) {
            return;
        }
        if (!(mob.level() instanceof ServerLevel level) || !owned(mob)) return;
        CompoundTag tag = mob.getPersistentData();
        if (tag.getBoolean(RETIRED_SHADOW)) {
            // Retired shadows only finish their return.
            returning(mob);
            return;
        }
        if (mob.hasCustomName()) {
            // Summons never carry custom names.
            mob.setCustomName(null);
        }
        if (mob.isCustomNameVisible()) {
            mob.setCustomNameVisible(false);
        }
        // The owner is null while offline. Each branch below treats that as the owner being gone.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(tag.getUUID("arcana_owner"));
        if (tag.getBoolean("arcana_emerging")) {
            // An emerging summon whose owner is gone or no longer awaits it is sent away.
            if (owner == null || !MagicServer.INSTANCE.ownsEmerging(owner, mob.getUUID())) {
                if (SummonBehaviours.custom(mob)) {
                    // The emerging flag is cleared first, so later ticks reach the departing
                    // branch instead of coming back here.
                    tag.remove("arcana_emerging");
                    endCustom(mob, 0xBCC9E8);
                } else {
                    mob.discard();
                }
            }
            return;
        }
        if (departing(mob)) {
            // Ordinary summons vanish at once if the owner is gone, dead, or in another level;
            // custom summons always finish their return.
            if (!SummonBehaviours.custom(mob) && (owner == null || !owner.isAlive()
                    || owner.serverLevel() != level)) {
                mob.discard();
            } else {
                returning(mob);
            }
            return;
        }
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(tag.getString("arcana_spell"));
        // Any failed check ends the summon. Custom bodies dissolve through endCustom, which also
        // unregisters them. Others are unregistered and discarded at once.
        if (owner == null || !owner.isAlive() || owner.serverLevel() != level
                || spell == null || spell.summon() == null || !registered(owner, mob)) {
            MagicSounds.at(mob, "summon_dismiss");
            if (SummonBehaviours.custom(mob)) {
                endCustom(mob, 0xBCC9E8);
            } else {
                removed(mob);
                mob.discard();
            }
            return;
        }
        WardenRiding.tick(mob, owner);
        if (spell.summon().hover() > 0.0 && !spell.summon().flying()) {
            // Hovering summons orbit the owner, each at its own phase.
            List<Mob> flock = active(owner);
            int index = flock.indexOf(mob);
            double time = level.getGameTime() * 0.04 + index * Math.PI * 2.0 / Math.max(1, flock.size());
            double orbit = 1.15 + Math.min(1.5, flock.size() * 0.12);
            Vec3 target = owner.position().add(Math.cos(time) * orbit,
                    spell.summon().hover() + 0.15 + Math.sin(time * 1.7) * 0.15,
                    Math.sin(time) * orbit);
            Vec3 delta = target.subtract(mob.position());
            // Beyond 16 blocks (256 squared) the body teleports; otherwise it covers 15% of the
            // gap per tick through move, which respects collisions.
            if (delta.lengthSqr() > 256.0) {
                mob.teleportTo(target.x, target.y, target.z);
            } else {
                mob.move(MoverType.SELF, delta.scale(0.15));
            }
            mob.setYRot(owner.getYRot());
            mob.setDeltaMovement(0, 0, 0);
        }
        // Every 40 ticks a scout heals the owner if within 12 blocks, and makes non-friendly mobs
        // glow for 45 ticks. The glow box grows 6 blocks times 5% per mastery level times the
        // scouting factor; mastery 4 with scouting 1.0 gives 7.2. The tick also records combat
        // mastery.
        if (spell.summon().role() == MagicCatalog.Role.SCOUT && level.getGameTime() % 40 == 0) {
            if (tag.getDouble("arcana_heal") > 0.0 && owner.distanceToSqr(mob) < 144.0) {
                owner.heal((float) tag.getDouble("arcana_heal"));
            }
            for (Mob near : level.getEntitiesOfClass(Mob.class,
                    mob.getBoundingBox().inflate(6.0 * (1.0 + 0.05 * tag.getInt("arcana_mastery"))
                            * tag.getDouble("arcana_scouting")), target -> target.isAlive()
                            && target != mob && !friendly(owner, target))) {
                near.addEffect(new MobEffectInstance(MobEffects.GLOWING, 45, 0, false, false));
            }
            SpellMastery.combat(owner, spell.id());
        }
    }

    /**
     * A target whose party owner is allied is friendly. Otherwise, a player target, or the online
     * owner of an owned target, is friendly when in creative or spectator mode, when the owner
     * cannot harm them, or when PvP is off. Non-player targets with no keeper are never friendly.
     */
    public static boolean friendly(ServerPlayer owner, Entity target) {
        UUID keeper = PartyService.ownerId(target);
        if (keeper != null && PartyService.areAllied(owner.server, owner.getUUID(), keeper)) return true;
        Player player = target instanceof Player p ? p : keeper == null ? null : owner.server.getPlayerList().getPlayer(keeper);
        return player != null && (player.isCreative() || player.isSpectator()
                || !owner.canHarmPlayer(player) || !owner.server.isPvpAllowed());
    }

    /**
     * A target must be within 16 blocks of the owner, in the same level and not hidden as a block
     * mimic. It must also have hurt the owner within 200 ticks and after this summon awakened, or
     * hurt the summon within 200 ticks, or be a mob targeting either of them.
     */
    private static boolean threat(ServerPlayer owner, Mob summon, LivingEntity target) {
        if (target == null || !target.isAlive() || target == summon || target.isInvulnerable()
                || BlockMimicAggro.hidden(target)
                || target.level() != owner.level() || target.distanceToSqr(owner) > 256.0
                || friendly(owner, target)) return false;
        int awakened = summon.getPersistentData().getInt("arcana_awakened");
        return target == owner.getLastHurtByMob() && owner.getLastHurtByMobTimestamp() >= awakened
                && owner.tickCount - owner.getLastHurtByMobTimestamp() < 200
                || target == summon.getLastHurtByMob() && summon.tickCount - summon.getLastHurtByMobTimestamp() < 200
                || target instanceof Mob attacker && (attacker.getTarget() == owner || attacker.getTarget() == summon);
    }

    /**
     * GUARD and ASSAULT summons pick targets in this order: a valid command target, the owner's
     * attacker, the summon's attacker, then the nearest threat near the owner. ASSAULT alone falls
     * back to the nearest visible non-friendly entity within 24 blocks. Other roles get a null
     * target, then the behaviour, flying and default movement code runs.
     */
    public static void ai(Mob mob) {
        if (NewEyePowers.hypnotized(mob)) {
            return;
        }
        if (RuptureSummons.bound(mob)) {
            RuptureSummons.ai(mob);
            return;
        }
        // Imprisoned summons do not act.
        if (PrisonRealms.captured(mob)) {
            return;
        }
        if (!(mob.level() instanceof ServerLevel level)) return;
        CompoundTag tag = mob.getPersistentData();
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(tag.getUUID("arcana_owner"));
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(tag.getString("arcana_spell"));
        if (owner == null || !owner.isAlive() || spell == null
                || spell.summon() == null || !registered(owner, mob)) return;
        LivingEntity target = null;
        // When the owner is the controlling passenger, look and pathing requests are skipped and
        // navigation is stopped at the end.
        boolean ridden = mob.getControllingPassenger() == owner;
        if (spell.summon().role() == MagicCatalog.Role.GUARD || spell.summon().role() == MagicCatalog.Role.ASSAULT) {
            // A still valid command target takes priority; an invalid one is cleared.
            if (tag.hasUUID("arcana_command_target")) {
                Entity commanded = level.getEntity(tag.getUUID("arcana_command_target"));
                if (commanded instanceof LivingEntity living && living.isAlive()
                        && !living.isInvulnerable() && !BlockMimicAggro.hidden(living)
                        && !friendly(owner, living)
                        && living.distanceToSqr(owner) <= 1600.0
                        && level.getGameTime() < tag.getLong("arcana_command_until")) {
                    target = living;
                } else {
                    tag.remove("arcana_command_target");
                    tag.remove("arcana_command_until");
                }
            }
            if (target == null) {
                if (threat(owner, mob, owner.getLastHurtByMob())) target = owner.getLastHurtByMob();
                else if (threat(owner, mob, mob.getLastHurtByMob())) target = mob.getLastHurtByMob();
                else target = level.getEntitiesOfClass(LivingEntity.class,
                        owner.getBoundingBox().inflate(16.0), entity -> threat(owner, mob, entity))
                        .stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
            }
            if (target == null && spell.summon().role() == MagicCatalog.Role.ASSAULT) {
                // Assault summons also seek the nearest visible non-friendly entity.
                target = level.getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(24.0),
                                entity -> entity != mob && entity.isAlive() && !entity.isSpectator()
                                        && !entity.isInvulnerable() && !BlockMimicAggro.hidden(entity)
                                        && !friendly(owner, entity)
                                        && mob.hasLineOfSight(entity))
                        .stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
            }
        }
        if (Sins.lustPacifies(mob, target)) {
            mob.setTarget(null);
            mob.getNavigation().stop();
            return;
        }
        mob.setTarget(target);
        // Sensing is refreshed here so the line-of-sight checks below use this tick's results.
        mob.getSensing().tick();
        if (SummonBehaviours.ai(owner, mob, target, ridden)) {
            // Role-specific AI handled this tick.
            return;
        }
        if (spell.summon().flying()) {
            WitherRiding.ai(mob, owner, target, ridden);
            return;
        }
        if (target != null) {
            if (!ridden) mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
            if (!ridden && mob.tickCount % 10 == 0) {
                mob.getNavigation().moveTo(target, 1.1);
            }
            // Only Skeleton shoots, within 15 blocks (225). Arrows use arcana_damage / 1.6 and aim
            // 20% of the horizontal distance high. The delay is attack_ticks if set, else max(15,
            // 36 − mastery), so mastery 10 gives 26 ticks.
            boolean ranged = mob instanceof Skeleton;
            if (ranged && mob.distanceToSqr(target) < 225.0 && mob.getSensing().hasLineOfSight(target)) {
                if (!ridden) mob.getNavigation().stop();
                if (level.getGameTime() >= tag.getLong("arcana_next_attack")) {
                    Arrow arrow = new Arrow(level, mob, new ItemStack(Items.ARROW), mob.getMainHandItem());
                    Vec3 delta = target.getEyePosition().subtract(arrow.position());
                    arrow.setBaseDamage(tag.getDouble("arcana_damage") / 1.6);
                    arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
                    arrow.shoot(delta.x, delta.y + delta.horizontalDistance() * 0.2, delta.z, 1.6f, 2.0f);
                    level.addFreshEntity(arrow);
                    mob.playSound(SoundEvents.SKELETON_SHOOT, 1.0f, 1.0f);
                    // An upgrade's attack speed overrides the mastery-based cadence.
                    tag.putLong("arcana_next_attack", level.getGameTime()
                            + (tag.getInt("arcana_attack_ticks") > 0
                            ? tag.getInt("arcana_attack_ticks")
                            : Math.max(15, 36 - tag.getInt("arcana_mastery"))));
                }
            } else if (mob.isWithinMeleeAttackRange(target) && mob.getSensing().hasLineOfSight(target)
                    && level.getGameTime() >= tag.getLong("arcana_next_attack")) {
                // Melee needs reach, sight and an expired cooldown; the next swing waits
                // attack_ticks, or 30 ticks when none is set.
                mob.doHurtTarget(target);
                mob.swing(InteractionHand.MAIN_HAND);
                tag.putLong("arcana_next_attack", level.getGameTime()
                        + (tag.getInt("arcana_attack_ticks") > 0 ? tag.getInt("arcana_attack_ticks") : 30));
            }
        } else if (!ridden && mob.distanceToSqr(owner) > 9.0) {
            if (mob.tickCount % 10 == 0) mob.getNavigation().moveTo(owner, 1.0);
            if (mob.distanceToSqr(owner) > 1024.0) {
                // Far behind: teleport to a free spot with solid ground around the owner.
                for (int i = 0; i < 8; i++) {
                    Vec3 at = owner.position().add(Math.cos(i * Math.PI / 4.0) * 3.0, 0.0, Math.sin(i * Math.PI / 4.0) * 3.0);
                    AABB box = mob.getBoundingBox().move(at.subtract(mob.position()));
                    if (level.noCollision(mob, box) && !level.getBlockState(BlockPos.containing(at).below())
                            .getCollisionShape(level, BlockPos.containing(at).below()).isEmpty()) {
                        mob.teleportTo(at.x, at.y, at.z);
                        break;
                    }
                }
            }
        } else {
            mob.getNavigation().stop();
        }
        if (ridden) {
            mob.getNavigation().stop();
            return;
        }
        // Navigation and the move, look and jump controls are ticked here directly, so the
        // requests made above take effect this tick.
        mob.getNavigation().tick();
        mob.getMoveControl().tick();
        mob.getLookControl().tick();
        mob.getJumpControl().tick();
    }
}
