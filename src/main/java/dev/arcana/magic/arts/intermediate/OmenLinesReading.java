package dev.arcana.magic.arts.intermediate;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.mobspells.MobSpellGoal;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.magic.server.MagicServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.breeze.Breeze;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.Vec3;

/**
 * Reads which entities are winding up an attack on a player, and where and when it would land.
 * Pure queries over vanilla state plus a few small per-entity tables.
 */
final class OmenLinesReading {

    private OmenLinesReading() {}

    // -- aim ----------------------------------------------------------------

    /** Aim cone for drawn ranged weapons: base tolerance and its growth with distance. */
    static final double AIM = 1.6, AIM_SLOPE = 0.06;

    /** Aim cone for a player's spell cast: base tolerance and its growth with distance. */
    static final double SPELL_AIM = 2.5, SPELL_AIM_SLOPE = 0.08;

    // -- melee --------------------------------------------------------------

    /** How many ticks ahead a predicted melee landing is reported. */
    static final int MELEE_LEAD = 24;

    /** Assumed ticks between two blows of a mob without a cooldown memory. */
    static final int MELEE_INTERVAL = 20;

    static final double ATTACK_REACH = 0.83;
    static final double MELEE_GAP = 4.0;

    /** A read wind-up: its kind, the spell being cast if any, the spell's wind-up, whether the
     *  caster is a mob, the landing tick if known (else -1), and a creeper's blast radius. */
    record Windup(int kind, @Nullable String spell, int windup, boolean mobCaster,
            long landing, double ring) {}

    /** Per evoker: the tick until which it is summoning rather than casting fangs. */
    private static final Map<UUID, Long> SUMMONING = new HashMap<>();

    /** Records an evoker's summoning until the given tick; {@code until < 0} clears it. */
    static void summoning(UUID evoker, long until) {
        // The table stops taking new evokers at 1024 entries; existing entries can still be
        // removed, and prune() drops ended ones.
        if (until < 0) SUMMONING.remove(evoker);
        else if (SUMMONING.size() < 1024) SUMMONING.put(evoker, until);
    }

    private static final Map<UUID, Long> LAST_BLOW = new HashMap<>();

    /** Remembers the tick of an attacker's last blow. */
    static void blow(LivingEntity attacker, long now) {
        // New blows are dropped once 4096 attackers are held, until prune() frees room.
        if (LAST_BLOW.size() < 4096) LAST_BLOW.put(attacker.getUUID(), now);
    }

    static boolean summons(LivingEntity evoker, long now) {
        Long until = SUMMONING.get(evoker.getUUID());
        return until != null && until >= now;
    }

    /** Drops blows older than 200 ticks and summonings that have ended. */
    static void prune(long now) {
        // Both prunes depend on a steady tick clock; a blow 201 ticks old is dropped, one exactly
        // 200 old is kept.
        LAST_BLOW.values().removeIf(t -> now - t > 200);
        SUMMONING.values().removeIf(t -> t < now);
    }

    static void clear() { LAST_BLOW.clear(); SUMMONING.clear(); RADII.clear(); }

    static int remembered() { return LAST_BLOW.size(); }

    /** The wind-up {@code e} is aiming at {@code p}, or null if there is none. */
    @Nullable
    static Windup read(ServerPlayer p, LivingEntity e, long now) {
        if (e instanceof Creeper c) {
            if (c.getSwellDir() <= 0 && !c.isIgnited()) return null; // not charging
            double ring = ringRadius(c);
            // An untargeted creeper only counts when the player is near its blast.
            if (targetOf(c) != p && flat(c.position(), p.position()) > ring * 2 + 1) return null;
            return new Windup(OmenLinesThread.RING, null, 0, false, -1, ring);
        }
        if (e instanceof Warden w
                && targetOf(w) == p && w.getBrain().hasMemoryValue(MemoryModuleType.SONIC_BOOM_SOUND_DELAY)) {
            // The sonic boom lands once the remaining delay runs out.
            long left = Math.clamp(w.getBrain().getTimeUntilExpiry(MemoryModuleType.SONIC_BOOM_SOUND_DELAY), 0, 60);
            return new Windup(OmenLinesThread.BOOM, null, 0, false, now + left + 1, 0);
        }
        if (e instanceof Mob mob) {
            MobSpellGoal goal = MobSpellcasting.goal(mob);
            MobSpellcasting.Spell spell = goal == null ? null : goal.charging();
            // Only spells aimed at an enemy, and only when that enemy is this player.
            if (spell != null && spell.aim == MobSpellcasting.Aim.ENEMY
                    && targetOf(mob) == p)
                return new Windup(OmenLinesThread.SPELLCAST, spell.catalog, spell.windup, true, -1, 0);
            // A vanilla evoker cast that is not a summoning is a fangs volley.
            if (e instanceof Evoker evoker && evoker.isCastingSpell()
                    && !MobSpellcasting.casting(evoker) && !summons(evoker, now)
                    && targetOf(evoker) == p)
                return new Windup(OmenLinesThread.FANGS, null, 0, false, -1, 0);
        }
        if (e instanceof ServerPlayer a) {
            String id = castingSpell(a);
            if (id != null && aimed(a, p, SPELL_AIM, SPELL_AIM_SLOPE))
                return new Windup(OmenLinesThread.SPELLCAST, id, 0, false, -1, 0);
        }
        // A mob needs to target the player; a player only needs to aim within the drawn-weapon
        // cone.
        if (drawing(e) && (targetOf(e) == p
                || (e instanceof Player a && aimed(a, p, AIM, AIM_SLOPE))))
            return new Windup(OmenLinesThread.SHOT, null, 0, false, -1, 0);
        if (e instanceof Blaze b && b.isOnFire() && targetOf(b) == p)
            return new Windup(OmenLinesThread.SHOT, null, 0, false, -1, 0);
        if (e instanceof Ghast g && g.isCharging() && targetOf(g) == p)
            return new Windup(OmenLinesThread.SHOT, null, 0, false, -1, 0);
        // A breeze shows its shot by its pose.
        if (e instanceof Breeze b && b.getPose() == Pose.SHOOTING && targetOf(b) == p)
            return new Windup(OmenLinesThread.SHOT, null, 0, false, -1, 0);
        long landing = meleeLanding(p, e, now);
        if (landing >= 0 && landing - now <= MELEE_LEAD)
            return new Windup(OmenLinesThread.MELEE, null, 0, false, landing, 0);
        return null;
    }

    /** The active spell a player is channeling or holding unreleased, other than Omen Lines
     *  itself; null if none. */
    @Nullable
    static String castingSpell(ServerPlayer a) {
        String id = MagicServer.INSTANCE.channelOf(a);
        // A blank channel id means no channel, and the ability path is tried next.
        if (id.isBlank()) id = null;
        if (id == null) {
            String ability = AbilityManager.INSTANCE.abilityOf(a.getUUID());
            if (ability.isBlank() || AbilityManager.INSTANCE.hasReleased(a.getUUID())) return null;
            var spell = MagicCatalog.INSTANCE.forAbility(ability);
            if (spell == null) return null;
            id = spell.id();
        }
        var spell = MagicCatalog.INSTANCE.spell(id);
        // Only ACTIVE spells count, and Omen Lines itself is excluded.
        return spell != null && spell.kind() == MagicCatalog.Kind.ACTIVE
                && !"arcana:omen_lines".equals(id) ? id : null;
    }

    static boolean released(ServerPlayer a) {
        return AbilityManager.INSTANCE.hasReleased(a.getUUID());
    }

    static boolean casting(ServerPlayer a) {
        return !MagicServer.INSTANCE.channelOf(a).isBlank()
                || AbilityManager.INSTANCE.isActive(a.getUUID());
    }

    /** Drawing a bow or trident, or holding a charged crossbow in either hand. */
    static boolean drawing(LivingEntity e) {
        if (e.isUsingItem()) {
            Item item = e.getUseItem().getItem();
            if (item instanceof ProjectileWeaponItem || item instanceof TridentItem) return true;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = e.getItemInHand(hand);
            if (stack.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(stack))
                return true;
        }
        return false;
    }

    /** Whether {@code a} looks at {@code p}'s chest within a tolerance that widens with
     *  distance. */
    static boolean aimed(LivingEntity a, ServerPlayer p, double base, double slope) {
        Vec3 eye = a.getEyePosition();
        Vec3 look = a.getLookAngle();
        Vec3 to = chest(p).subtract(eye);
        double along = to.dot(look);
        // Anything less than half a block in front of the eye, or behind it, is never aimed.
        if (along <= 0.5) return false;
        // Perpendicular miss from the look ray must be within base + along * slope. Example: AIM
        // 1.6, AIM_SLOPE 0.06 at 20 blocks ahead allows 2.8.
        return to.subtract(look.scale(along)).length() <= base + along * slope;
    }

    /** A mob's target, falling back to its brain's attack target memory. */
    @Nullable
    static LivingEntity targetOf(LivingEntity e) {
        if (e instanceof Mob mob) {
            LivingEntity target = mob.getTarget();
            if (target != null) return target;
            Brain<?> brain = mob.getBrain();
            return brain.hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                    ? brain.getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null) : null;
        }
        return null;
    }

    /** The tick a melee blow from {@code e} would land on {@code p}, or -1 when none is
     *  expected. */
    static long meleeLanding(ServerPlayer p, LivingEntity e, long now) {
        if (e instanceof Player a) {
            if (a.getAttributeValue(Attributes.ATTACK_DAMAGE) <= 0) return -1;
            // A player must be within interaction range plus one block and closely aimed (0.9
            // base, 0.15 slope).
            if (a.distanceTo(p) > a.entityInteractionRange() + 1) return -1;
            if (!aimed(a, p, 0.9, 0.15)) return -1;
            // Lands once the attack charge is full.
            double charge = a.getAttackStrengthScale(0);
            double delay = a.getCurrentItemAttackStrengthDelay();
            // Remaining ticks to full charge, rounded up and never negative. Example: charge 0.5
            // with delay 12.5 gives 7 ticks.
            return now + Math.max(0, (long) Math.ceil((1 - charge) * delay));
        }
        if (e instanceof Mob mob && targetOf(mob) == p) {
            // These attack without a melee swing.
            if (mob instanceof Creeper || mob instanceof Ghast || mob instanceof Shulker
                    || mob instanceof Breeze) return -1;
            if (mob.getMainHandItem().getItem() instanceof ProjectileWeaponItem) return -1;
            AttributeInstance damage = mob.getAttribute(Attributes.ATTACK_DAMAGE);
            if (damage == null || damage.getValue() <= 0) return -1;
            Brain<?> brain = mob.getBrain();
            boolean goal = meleeGoal(mob);
            // A mob needs either a running melee goal or an attack target memory to count.
            if (!goal && !brain.hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) return -1;
            // Ready when the cooldown runs out, or one interval after the last remembered blow.
            long ready = now;
            if (brain.hasMemoryValue(MemoryModuleType.ATTACK_COOLING_DOWN)) {
                // Cooldown is clamped to 0-100 ticks.
                ready = now + Math.clamp(brain.getTimeUntilExpiry(MemoryModuleType.ATTACK_COOLING_DOWN), 0, 100);
            } else {
                Long last = LAST_BLOW.get(mob.getUUID());
                // Without a cooldown memory, the next blow is assumed MELEE_INTERVAL ticks after
                // the last remembered one, and never before now.
                if (last != null) ready = Math.max(now, last + MELEE_INTERVAL);
            }
            // Out of range: estimate the ticks needed to close the gap.
            long reach = 0;
            if (!mob.isWithinMeleeAttackRange(p)) {
                // Gap is the horizontal distance minus both half widths and ATTACK_REACH; beyond
                // MELEE_GAP (4) blocks no blow is predicted.
                double gap = flat(mob.position(), p.position())
                        - (mob.getBbWidth() * 0.5 + p.getBbWidth() * 0.5 + ATTACK_REACH);
                if (gap > MELEE_GAP) return -1;
                Vec3 toward = p.position().subtract(mob.position()).multiply(1, 0, 1);
                // If the mob sits on the player horizontally, the direction is zero, so closing
                // speed falls back to the attribute estimate.
                toward = toward.lengthSqr() < 1e-6 ? Vec3.ZERO : toward.normalize();
                Vec3 v = mob.getDeltaMovement();
                double closing = v.x * toward.x + v.z * toward.z;
                // Uses the larger of the actual closing speed and 0.45 × movement speed; the floor
                // of 0.05 per tick caps the estimate at 80 ticks for a 4-block gap.
                double speed = Math.max(closing, mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * 0.45);
                reach = (long) Math.ceil(Math.max(0, gap) / Math.max(speed, 0.05));
            }
            // The blow lands when both the cooldown is over and the gap is closed, whichever is
            // later.
            return now + Math.max(ready - now, reach);
        }
        return -1;
    }

    /** Whether a melee attack goal is running on the mob. */
    private static boolean meleeGoal(Mob mob) {
        for (WrappedGoal goal : mob.goalSelector.getAvailableGoals()) {
            if (goal.isRunning() && goal.getGoal() instanceof MeleeAttackGoal) return true;
        }
        return false;
    }

    /** Stops the attack at its source: item use, a player's channel or unreleased ability, or a
     *  mob's running goals and breeze shot memory. Creepers keep their goals. */
    static void cancelAtSource(LivingEntity e, String message) {
        e.stopUsingItem();
        if (e instanceof ServerPlayer a) {
            if (!MagicServer.INSTANCE.channelOf(a).isBlank()) {
                MagicServer.INSTANCE.cancelChannel(a, message);
            }
            String ability = AbilityManager.INSTANCE.abilityOf(a.getUUID());
            if (!ability.isBlank() && !AbilityManager.INSTANCE.hasReleased(a.getUUID())) {
                AbilityManager.INSTANCE.cancel(a, message);
            }
        } else if (e instanceof Mob mob && !(mob instanceof Creeper)) {
            // Iterates over a copy because stopping a goal may change the goal set.
            for (var wrapped : List.copyOf(mob.goalSelector.getAvailableGoals()))
                if (wrapped.isRunning()) wrapped.stop();
            Brain<?> brain = mob.getBrain();
            if (brain.hasMemoryValue(MemoryModuleType.BREEZE_SHOOT))
                brain.eraseMemory(MemoryModuleType.BREEZE_SHOOT);
        }
    }

    /** Each creeper's explosion radius, read once from its save data. */
    private static final Map<UUID, Double> RADII = new HashMap<>();

    static double ringRadius(Creeper c) {
        Double radius = RADII.get(c.getUUID());
        if (radius == null) {
            var tag = new CompoundTag();
            c.addAdditionalSaveData(tag);
            // Missing tag defaults to 3; the value is clamped to 1-16 and cached per UUID, so
            // later radius changes are not seen.
            radius = Math.clamp(tag.contains("ExplosionRadius")
                    ? tag.getByte("ExplosionRadius") : 3, 1, 16) / 1.0;
            // The cache is wiped once it exceeds 512 entries, not trimmed.
            if (RADII.size() > 512) RADII.clear();
            RADII.put(c.getUUID(), radius);
        }
        // A charged creeper's blast is twice as wide.
        return radius * (c.isPowered() ? 2 : 1);
    }

    // -- geometry --------------------------------------------------------

    static Vec3 chest(LivingEntity e) {
        return e.position().add(0, e.getBbHeight() * 0.6, 0);
    }

    static Vec3 reachable(OmenLinesThread t) {
        // A ring's anchor is at the creeper's feet; the reachable point is raised 0.8.
        return t.kind == OmenLinesThread.RING ? t.anchor.add(0, 0.8, 0) : t.anchor;
    }

    /** Where a line of the given kind starts on its attacker. */
    static Vec3 anchor(LivingEntity e, int kind) {
        return switch (kind) {
            case OmenLinesThread.BOOM -> e.position().add(0, e.getBbHeight() * 0.62, 0);
            case OmenLinesThread.FANGS -> e.position().add(0, e.getBbHeight() * 0.78, 0);
            case OmenLinesThread.RING -> e.position();
            // Default anchor sits slightly below the eyes, scaled to body height with 1.8 as a
            // normal player, and 0.4 forward along the look.
            default -> e.getEyePosition().add(0, -0.28 * e.getBbHeight() / 1.8, 0)
                    .add(e.getLookAngle().scale(0.4));
        };
    }

    static double flat(Vec3 a, Vec3 b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

}
